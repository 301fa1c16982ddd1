/*
 * Holds one shared set of session settings, built lazily with fixed defaults on the first
 * getInstance call and then returned to every later caller.
 */
package app.packet;

public final class SessionConfig {
    public boolean useBuzzer;
    public boolean useLed;
    public String tagName;
    public String uuid;
    /**
     * The major and minor ranges both default to 0..0.
     */
    public long majorMin;
    public long majorMax;
    public long minorMin;
    public long minorMax;
    public int txPower;
    public int interval;

    public static SessionConfig instance;

    public static SessionConfig getInstance() {
        // Setting the public instance field to null makes the next call build fresh defaults.
        if (instance == null) {
            SessionConfig config = new SessionConfig();
            config.tagName = "JWTAG";
            config.uuid = "E2996584A507D240858F7FF47DC3E1CE";
            config.majorMin = 0L;
            config.majorMax = 0L;
            config.minorMin = 0L;
            config.minorMax = 0L;
            config.txPower = 0;
            config.interval = 1000;
            config.useBuzzer = true;
            config.useLed = true;
            instance = config;
        }
        return instance;
    }
}
