package com.valvivik;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvivik";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.0.1";
  public static final int VERSION_CODE = 8;
  public static final String DEFAULT_TCP_HOST = "telemetry.example";
  public static final String DEFAULT_TCP_PORT = "5555";
  public static final String DEFAULT_SERVER_URL = "https://telemetry.example";
  public static final Boolean IS_DEBUG_BUILD = false;
}
