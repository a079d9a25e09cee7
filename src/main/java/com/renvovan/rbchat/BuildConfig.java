package com.renvovan.rbchat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.white.sugar.im";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 663;
  public static final String VERSION_NAME = "6.6.3";
}
