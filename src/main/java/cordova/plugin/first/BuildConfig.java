package cordova.plugin.first;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cordova.plugin.first";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.0";
}
