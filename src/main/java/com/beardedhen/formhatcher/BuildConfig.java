package com.beardedhen.formhatcher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.formsonmobile.lite.custom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liteCustom";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.2.22";
}
