package com.meldelin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldelin.MeldeLin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meldelin";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "1.6.2_build13";
}
