package nl.valnoren.igrow;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nl.valnoren.igrow";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "full";
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "1.9.2";
}
