/*
 * Holds fixed release build constants: debugging off, the application id, build type, an empty
 * flavor, and version code and name.
 */
package com.dallavan.weatherapp;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tplay.local.weatherpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.5";
}
