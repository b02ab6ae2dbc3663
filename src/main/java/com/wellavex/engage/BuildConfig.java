package com.wellavex.engage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellavex.engagePER";
  public static final String BUILD_TYPE = "PLAYSTORE";
  public static final String FLAVOR = "PER_prod";
  public static final int VERSION_CODE = 1017051903;
  public static final String VERSION_NAME = "4.0.0";
}
