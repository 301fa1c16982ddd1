package app.packet;

public final class SessionConfig {
    public boolean enabled;
    public boolean active;
    public String tag;
    public String secretKey;
    public long startTime;
    public long endTime;
    public long offset;
    public long total;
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
            config.endTime = 0L;
            config.offset = 0L;
            config.total = 0L;
            config.retryCount = 0;
            config.timeout = 1000;
            config.enabled = true;
            config.active = true;
            // instance is published only after every field is set.
            instance = config;
        }
        return instance;
    }
}
