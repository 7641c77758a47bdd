package evdato.lib;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String packageName = "evdato.lib";
}
