package cn.dalbenor.lib.bluetooth;

public enum TagConnectStatus {
    Disconnected, Connecting, Connected, Disconnecting;

    /**
     * The status of an engine tag state: 1 connecting, 2 connected, 3 disconnecting, else
     * disconnected.
     */
    public static TagConnectStatus of(int state) {
        switch (state) {
            case 1:
                return Connecting;
            case 2:
                return Connected;
            case 3:
                return Disconnecting;
            default:
                return Disconnected;
        }
    }
}
