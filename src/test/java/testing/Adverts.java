/*
 * Builds raw advertising records and feeds them, with a shadow device, straight into the scan
 * callback held by BleUtils.controller; each builder ends in pad, so every record is 62 bytes.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;

import update.BleUtils;

/**
 * Advertising records as a beacon sends them (padded to Android's 62 bytes) and a way to feed
 * them to the LeScanCallback the engine registered.
 */
public final class Adverts {
    public static final String UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";

    /** Feeds one record for the device to the engine's scan callback. */
    public static void see(String mac, String name, int rssi, byte[] record) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        if (name != null) {
            shadowOf(device).setName(name);
        }
        // Calls the callback on the caller's thread, so BleUtils.controller must already exist.
        BleUtils.controller.scanCallback.onLeScan(device, rssi, record);
    }

    public static byte[] plain() {
        return pad(new byte[]{2, 1, 6});
    }

    /** An iBeacon whose 0x02 0x15 marker sits at start + 2. */
    public static byte[] iBeacon(int start, int major, int minor, int power) {
        byte[][] prefixes = {{}, {0}, {1, 0x0A}, {2, 1, 6}};
        // start picks a prefix of start − 2 bytes, and four head bytes precede the marker, so it
        // lands at start + 2: start 5 gives 3 + 4 = 7. A start outside 2 to 5 throws.
        byte[] head = concat(prefixes[start - 2], new byte[]{0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        // Big-endian: major 0x1234 gives 0x12 then 0x34. Power is cut to one byte, so -59 becomes
        // 0xC5.
        byte[] tail = {(byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) power};
        return pad(concat(concat(head, hex(UUID)), tail));
    }

    public static byte[] eddystoneUrl(int scheme, byte[] encodedUrl) {
        // The length byte counts the six fixed bytes after it plus the URL bytes.
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, (byte) (6 + encodedUrl.length), 0x16, (byte) 0xAA, (byte) 0xFE, 0x10, (byte) 0xEB, (byte) scheme};
        return pad(concat(head, encodedUrl));
    }

    public static byte[] eddystoneUid(String namespace, String instance) {
        // The fixed length 0x17 (23 = 5 + 16 + 2) fits only when namespace and instance together
        // give 32 hex digits.
        byte[] head = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEB};
        return pad(concat(concat(head, hex(namespace + instance)), new byte[2]));
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Reads pairs of hex digits. An odd trailing digit is dropped, and non-hex text throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static byte[] pad(byte[] record) {
        // Zero-fills short records and truncates longer ones.
        return Arrays.copyOf(record, 62);
    }
}
