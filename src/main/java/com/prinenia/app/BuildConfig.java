package com.prinenia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prinenia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "2.5.8";
  public static final String AUDD_TOKEN = "test";
  /** update.json 直链 */
  public static final String UPDATE_MANIFEST_URL = "https://gitee.com/example-user/example-repo/raw/master/update.json";
}
