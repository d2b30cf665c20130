package com.cybetix.wantedgp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cybetix.wantedgp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3881;
  public static final String VERSION_NAME = "2.1.5";
}
