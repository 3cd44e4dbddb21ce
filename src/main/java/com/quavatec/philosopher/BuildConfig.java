package com.quavatec.philosopher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.quavatec.philosopher";
  public static final String BUILD_TYPE = "release";
}
