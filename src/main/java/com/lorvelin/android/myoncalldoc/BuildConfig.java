package com.lorvelin.android.myoncalldoc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.doctorgratisplus";
  public static final String BUILD_TYPE = "gratis";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "3.0.10";
  // Fields from build type: gratis
  public static final String HOCKEY_APP_ID = "";
  public static final String SERVER_ADDRESS = "http://telehealth.example/";
  public static final String NODE_ADDRESS = "http://telehealth.example:";
  public static final int NODE_PORT_NUMBER = 8081;
  public static final String STRIPE_PUBLISHABLE_KEY = "STRIPE_PUBLISHABLE_KEY_PLACEHOLDER";
}
