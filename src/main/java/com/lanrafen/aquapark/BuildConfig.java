package com.lanrafen.aquapark;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrafen.aquapark";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.27.0";
  public static final int VERSION_CODE = 275;
}
