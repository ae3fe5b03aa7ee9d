package nl.valnoren.igrow;

public class ApplicationSettings {
    // IP or dns name of server used in staging environment
    private static final String SERVER_NAME_DEVELOPMENT = "http://admin-staging.childgrowth.example";

    // IP or dns name of server used in production environment
    private static final String SERVER_NAME_PRODUCTION = "http://admin.childgrowth.example";

    /**
     * The system property igrow.server, when set, names the server (e.g. one on this machine).
     * Otherwise debug builds use the staging server and release builds use production; with DEBUG
     * false here, production is returned.
     */
    public static String getServerName() {
        String server = System.getProperty("igrow.server");
        if (server != null) return server;
        return BuildConfig.DEBUG
                ? SERVER_NAME_DEVELOPMENT
                : SERVER_NAME_PRODUCTION;
    }
}
