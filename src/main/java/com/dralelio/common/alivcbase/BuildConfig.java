package com.dralelio.common.alivcbase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dralelio.common.alivcbase";
  public static final String BUILD_TYPE = "release";
  public static final String NATIVE_LIB_NAME = "all_in_one";
}
