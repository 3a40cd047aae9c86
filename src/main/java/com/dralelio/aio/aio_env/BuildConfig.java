package com.dralelio.aio.aio_env;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dralelio.aio.aio_env";
  public static final String BUILD_TYPE = "release";
}
