package com.dalvenex.dealbunny.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalvenex.dealbunny.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "dealbunny";
    public static final int VERSION_CODE = 67;
    public static final String VERSION_NAME = "7.1.9.4";
}
