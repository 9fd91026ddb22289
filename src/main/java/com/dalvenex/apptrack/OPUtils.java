package com.dalvenex.apptrack;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OPUtils {
	
	/*
	 * Method used to encode received data into a String.
	 * 
	 */
	private static String convertToHex(byte[] data) {
	    // Each byte becomes two lowercase hex digits, high nibble first; for example, 0x3A gives
	    // "3a".
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) {
	        // >>> on a negative byte works on the sign-extended int, and the mask brings the
	        // result back to 0–15. For example, -1 (0xFF) gives 15, which is 'f'.
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        // The loop runs exactly twice, first for the high nibble and then for the low one.
	        do {
	            if ((0 <= halfbyte) && (halfbyte <= 9))
	                buf.append((char) ('0' + halfbyte));
	            else
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    }
	    return buf.toString();
	}

	/*
	 * Hash string using MD5 algorithm
	 * 
	 */	
	public static String md5(String text) {
	    MessageDigest md;
	    String md5 = "";
		try {
			// A null input gives "" rather than a hash. The caught exceptions also return "".
			if(text == null)
			{
				return("");
			}
		    md = MessageDigest.getInstance("MD5");
		    // ISO-8859-1 uses one byte per char, so text.length() equals the byte count.
		    // Characters outside that charset are encoded as '?'.
		    md.update(text.getBytes("iso-8859-1"), 0, text.length());
		    byte[] md5hash = null;
		    md5hash = md.digest();
		    md5 = convertToHex(md5hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return md5;
    }

	
	/**
	 * Returns the MAC address of the device without whitespace.
	 * @param context context used to reach the WifiManager
	 * @return  mac address or null if none was found
	 */
	protected static String getMacAddress(Context context){
	
		// A null default means an empty or whitespace-only address comes back as null.
		return sanitizeString(getRawMacAddress(context), null);
	
	}
	protected static String getRawMacAddress(Context context){
	
		String value = null;
		
		//First try Android's system files
	    value = loadAddress("wlan0");
	    if(value != null)
	    	return value;
	    value = loadAddress("eth0");
	    if(value != null)
	    	return value;
	    
	    //if those fail try using the wifiManger to see if it returns anything
	    try {
	        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInf = wifiMan.getConnectionInfo();

	        String mac = wifiInf.getMacAddress();
	        if(mac != null)
	        	return mac;
	    }catch (Exception e) {}
	    
	    // Returns "" rather than null when every source fails. getMacAddress turns that into null.
	    return "";
	}
	
	/**
	 * Loads the address from the provided interface's sys/class file
	 * @param interfaceName name of the network interface
	 * @return the file content, or null if it cannot be read
	 */
	protected static String loadAddress(String interfaceName){
        try {
            String filePath = "/sys/class/net/" + interfaceName + "/address";
                StringBuilder fileData = new StringBuilder(1000);
            BufferedReader reader = new BufferedReader(new FileReader(filePath), 1024);
            char[] buf = new char[1024];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            reader.close();
            // The raw file content is returned, usually with a trailing newline. sanitizeString
            // strips it.
            return fileData.toString();
        } catch (IOException e) {
        }
        return null;
    }
	
	/**
	 * Returns sanitizeString without whitespace if not null or empty, otherwise returns default value
	 * @param sanitizeString string to clean
	 * @param defaultValue value returned when the string is empty
	 * @return  SanitizeString or default value
	 */
	private static String sanitizeString(String sanitizeString, String defaultValue) {
		// Null or empty input gives defaultValue. So does input that is empty once whitespace is
		// removed.
		String returnString = defaultValue;
		
		if(!TextUtils.isEmpty(sanitizeString)){
			returnString = sanitizeString;
		}
		if(returnString == null)
			return defaultValue;
		returnString = returnString.replaceAll("\\s","");
		returnString = returnString.replaceAll("\\r","");
		returnString = returnString.replaceAll("\\n","");
		if(TextUtils.isEmpty(returnString))
			return defaultValue;
		return returnString;
		
	}
	
	
	
}
