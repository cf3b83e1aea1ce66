package net.zenvevik.evo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "net.zenvevik.evo";
  public static final String VERSION = "0.4.1-SNAPSHOT";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  public static final String BUILD_TIME = "2014-07-08 10:15";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_USER = "builder";
  public static final String GIT_SHA = "cc0890c";
  public static final String FLAVOR = "";
}
