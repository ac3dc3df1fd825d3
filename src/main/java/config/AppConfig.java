package config;

/**
 * The app's configuration object, read by the widget provider.
 */
public final class AppConfig {

    public static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }
}
