package com.dalvenex.apptrack;

/**
 * <p>
 * Holds the library's settings.
 * </p>
 *
 */
public class OPSettings {
	
	/**
	 * Enables error logging of the library. Default value is false.
	 */                 
	public Boolean DEBUG = false;
	
    public static final String kOPServerURL = "https://analytics.tracker.example/api";
    public static final String kOPDebugServerURL = "https://analytics.tracker.example/api/debug";
	
	public static final String PREFS_NAME = "OPAnalytics";
	/**
	 * Delays are in seconds. startSession drops the fractional part before scheduling.
	 */
	public static final Double kOPStartDelay = 1.5;
	public static final Double kOPRetryDelay = 10.0;
}
