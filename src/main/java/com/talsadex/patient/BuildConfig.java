package com.talsadex.patient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talsadex.blueridgept.patient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "blueridgeptpatient";
  public static final int VERSION_CODE = 380;
  public static final String VERSION_NAME = "2.0.31";
  public static final boolean allowLeadGenerationRequest = true;
  public static final boolean loginTextWhite = false;
  public static final boolean showMyProgress = false;
}
