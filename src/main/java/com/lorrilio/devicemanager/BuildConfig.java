package com.lorrilio.devicemanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  @Deprecated
  public static final String APPLICATION_ID = "com.lorrilio.devicemanager";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.02";
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.lorrilio.devicemanager";
}
