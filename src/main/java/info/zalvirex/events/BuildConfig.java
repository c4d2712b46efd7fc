package info.zalvirex.events;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "info.zalvirex.events";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4195997;
  public static final String VERSION_NAME = "3.17.15";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
