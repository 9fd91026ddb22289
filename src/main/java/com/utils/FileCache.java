/*
 * Maps image addresses to files in one cache directory, naming each file by the address's hash
 * code. A name that already parses as an int is used as is, so names returned by getFiles can be
 * passed back to getFile or deleteFile.
 */
package com.utils;

import java.io.File;
import java.util.ArrayList;

public class FileCache {

	private File cacheDir;

	public FileCache(File dir) {
		this.cacheDir = dir;
	}

	public File getFile(String url) {
		// Images are identified by hashcode.

		String filename;

		if (!isHashCode(url)) {
			// For example, a name "123" is kept, while a URL becomes its hash code, which may be
			// negative.
			filename = String.valueOf(url.hashCode());
		} else {
			filename = url;
		}

		return new File(this.cacheDir, filename);
	}

	private boolean isHashCode(String s) {
		try {
			Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;

	}

	public ArrayList<String> getFiles() {

		File[] files = cacheDir.listFiles();

		ArrayList<String> result = new ArrayList<String>();

		if (files == null) {
			// listFiles gives null when the directory is missing or unreadable, and that null is
			// passed on to the caller.
			return null;
		}

		for (File file : files) {

			result.add(file.getName());

		}
		return result;
	}

	public boolean deleteFile(String filename) {
		File file = new File(cacheDir, filename);
		boolean ret = false;

		try {
			if (file.exists()) {
				file.delete();
				// True means the file existed; the result of delete is not checked.
				ret = true;
			}
		} catch (Exception e) {

			ret = false;
		}

		return ret;

	}
}
