package com.misatix.mtga;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.misatix.mtga";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6262;
  public static final String VERSION_NAME = "2026.59.20.6262";
}
