package com.galrifen.mobilecapture2;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.dol.mobilecapture";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dol";
  public static final int VERSION_CODE = 20161;
  public static final String VERSION_NAME = "2.0.61";
}
