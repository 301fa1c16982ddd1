package app.packet;

public final class SessionConfig {
    public boolean enabled;
    public boolean useLed;
    public String tag;
    public String secretKey;
    public long startTime;
    public long majorMax;
    public long offset;
    public long minorMax;
    public int retryCount;
    public int timeout;

    public static SessionConfig instance;

    /**
     * Defaults are applied only while instance is null. Assigning instance directly bypasses them.
     */
    public static SessionConfig getInstance() {
        if (instance == null) {
            SessionConfig config = new SessionConfig();
            config.tag = "JWTAG";
            config.secretKey = "E2996584A507D240858F7FF47DC3E1CE";
            config.startTime = 0L;
            config.majorMax = 0L;
            config.offset = 0L;
            config.minorMax = 0L;
            config.retryCount = 0;
            config.timeout = 1000;
            config.enabled = true;
            config.useLed = true;
            // instance is published only after every field is set.
            instance = config;
        }
        return instance;
    }
}
