package cl.lormenex.rolalive;

/**
 * Automatic class generation by Android build system.
 */
public final class BuildConfig {

    /**
     * Set to false when installing release builds.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "cl.lormenex.rolalive";

    public static final String BUILD_TYPE = "debug";

    public static final String FLAVOR = "visor";

    public static final int VERSION_CODE = 37;

    public static final String VERSION_NAME = "0.9.4";

    public static final String APP_CANAL = "visor";

    public static final boolean AUTO_ACTUALIZAR = true;

    public static final String TV_URL = "https://streaming.example/tv/?app=android";
}
