package app.config;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIB_NAME = "evdato.lib";
  public static final String BUILD_TYPE = "release";
}
