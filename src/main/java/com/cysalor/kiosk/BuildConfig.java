package com.cysalor.kiosk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cysalor.kiosk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "china";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "1.2.3";
  public static final long BUILD_TIME_MILLIS = 1662562393989L;
  public static final String FARE_0 = "2.59 - 3.49";
  public static final String FARE_1 = "";
  public static final String FARE_2 = "";
  public static final int PIN_VIEW_SECRET = 73452;
}
