package uk.zalnoria.corecontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.zalnoria.corecontrol";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2008;
  public static final String VERSION_NAME = "2.0.1";
}
