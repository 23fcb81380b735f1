package com.vallavel.hdllinphonesdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vallavel.hdllinphonesdk";
  public static final String BUILD_TYPE = "release";
}
