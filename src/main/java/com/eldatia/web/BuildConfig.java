package com.eldatia.web;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eldatia.web";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.8.4 - Beta";
  public static final int VERSION_CODE = 2832;
}
