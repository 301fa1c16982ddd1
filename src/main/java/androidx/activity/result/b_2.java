package androidx.activity.result;

import java.util.Objects;

/**
 * Shared helpers: tag state names and string joins.
 */
public abstract class b_2 {
    /**
     * The name of a tag state as BleTag.setState sets it: 1 after connectGatt, 2 once
     * notifications are on, 3 while disconnecting, 4 when not connected.
     */
    public static String D(int state) {
        switch (state) {
            case 1:
                return "Connecting";
            case 2:
                return "Connected";
            case 3:
                return "Disconnecting";
            case 4:
                return "Disconnected";
            default:
                return "Unknown";
        }
    }

    public static String k(String text, int value) {
        return text + value;
    }

    public static String n(String first, String second) {
        return first + second;
    }

    public static void B(Object obj) {
        Objects.requireNonNull(obj);
    }
}
