package cn.dalbenor.lib.bluetooth;

public class UUIDHelper {
    /**
     * The normal form of a UUID: its 32 hex digits in upper case, without separators.
     */
    public static String formatNormal(String uuid) {
        return uuid == null ? "" : uuid.replaceAll("[-\\s.,]", "").toUpperCase();
    }

    public static boolean isValidUUID(String uuid) {
        return formatNormal(uuid).matches("[0-9A-F]{32}");
    }
}
