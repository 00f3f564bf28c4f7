package com.ixlario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ixlario";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
