/*
 * Handles each BLE scan result for its TagBleController. A result is dropped once the controller
 * is closed, when its RSSI is below the controller's minimum, or when the device name fails the
 * include and exclude lists. A result that passes updates the BleTag stored in the session
 * registry under the device address, creating the tag on first sight. The raw advertising record
 * is then split into length-prefixed structures and checked for an iBeacon layout and an Eddystone
 * service-data header, which fill the tag's beacon fields. Sighting time and RSSI are updated
 * last, and a TagEventTask for the tag is posted to the main looper.
 */
package bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import update.BleUtils;

public final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Controller whose closed flag, RSSI floor, name lists, activity and session every callback
     * reads.
     */
    public final TagBleController owner;

    public BleScanCallback(TagBleController tagBleController) {
        this.owner = tagBleController;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
        BleTag bleTag;
        TagBleController tagBleController = this.owner;
        // After the controller is closed, results are ignored and no tag is created or changed.
        if (!tagBleController.closed) {
            if (device != null && data != null && rssi >= tagBleController.minRssi) {
                // From Android 12 (S), reading the device name needs BLUETOOTH_CONNECT. Without
                // it, a request is made and this result is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(tagBleController.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    String name = device.getName();
                    String address = device.getAddress();
                    if (address != null && !address.isEmpty()) {
                        boolean nameIncluded = !tagBleController.includedNames.isEmpty() && tagBleController.includedNames.contains(name);
                        // A name passes when it is not in a non-empty excluded list and, if the
                        // included list is non-empty, it is in that list. For example, with
                        // included {"A"} and excluded empty, "B" is rejected, while with both
                        // lists empty every name passes.
                        if ((tagBleController.excludedNames.isEmpty() || !tagBleController.excludedNames.contains(name)) && (nameIncluded || tagBleController.includedNames.isEmpty())) {
                            BleSession bleSession = tagBleController.session;
                            TagRegistry registry = bleSession.registry;
                            // Get-or-create keyed by address, so repeated sightings of one device
                            // keep updating a single tag in registry.tags.
                            bleTag = registry.getTag(address);
                            if (bleTag == null) {
                                bleTag = new BleTag(address);
                                registry.tags.put(address, bleTag);
                            }
                            bleTag.address = address;
                            bleTag.device = device;
                            bleTag.lastData = data;
                            byte[] scanRecord;
                            // Split the record into length-prefixed structures
                            synchronized (bleTag.adStructures) {
                                bleTag.adStructures.clear();
                                int offset = 0;
                                while (true) {
                                    scanRecord = bleTag.lastData;
                                    if (offset < scanRecord.length) {
                                        // The length byte counts the bytes after it. With the
                                        // record 02 01 06 03 03 AA FE, the first segment is the
                                        // three bytes 02 01 06, offset moves to 3, and the next
                                        // segment is the four bytes 03 03 AA FE.
                                        int length = scanRecord[offset] & 255;
                                        // A zero length byte ends the parse, so the zero padding
                                        // after the last structure adds no segments.
                                        if (length != 0) {
                                            ArrayList segment = new ArrayList();
                                            int count = 0;
                                            // A structure that claims more bytes than are left ends with the record.
                                            while (count < length + 1 && offset < scanRecord.length) {
                                                segment.add(Byte.valueOf(bleTag.lastData[offset]));
                                                count++;
                                                offset++;
                                            }
                                            bleTag.adStructures.add(segment);
                                        } else {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                            // iBeacon layout: 0x02 0x15 followed by UUID, two 16-bit values and the power byte
                            boolean iBeaconFrame = false;
                            // Uses scanRecord, which holds lastData after the loop above. The
                            // furthest byte read is start + 24, which is 29 when start is 5, so a
                            // record of at least 30 bytes keeps every probe in range.
                            if (scanRecord.length >= 30) {
                                for (int start = 2; start <= 5; start++) {
                                    byte[] record = bleTag.lastData;
                                    if ((record[start + 2] & 255) == 2 && (record[start + 3] & 255) == 21) {
                                        // Major and minor are big-endian: high bytes 0x01 and low
                                        // bytes 0x02 give 1 * 256 + 2 = 258.
                                        bleTag.major = (record[start + 21] & 255) + ((record[start + 20] & 255) * 256);
                                        bleTag.minor = (record[start + 23] & 255) + ((record[start + 22] & 255) * 256);
                                        // Stored as the signed byte, not masked like the bytes
                                        // above.
                                        bleTag.measuredPower = record[start + 24];
                                        byte[] uuidBytes = new byte[16];
                                        System.arraycopy(record, start + 4, uuidBytes, 0, 16);
                                        String hex = BleUtils.bytesToHex(uuidBytes, 0, 16, null);
                                        // The 32 hex characters are grouped 8-4-4-4-12 with
                                        // dashes, in the usual UUID form.
                                        bleTag.uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
                                        BluetoothDevice bluetoothDevice = bleTag.device;
                                        if (bluetoothDevice != null) {
                                            bleTag.address = bluetoothDevice.getAddress();
                                            // The device name needs the same Android 12 permission
                                            // as above. When it is missing, the search stops here
                                            // before the frame is marked.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(BleUtils.controller.activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                                BleUtils.requestPermission(0, Manifest.permission.BLUETOOTH_CONNECT);
                                                break;
                                            }
                                            bleTag.deviceName = bleTag.device.getName();
                                        }
                                        iBeaconFrame = true;
                                        break;
                                    }
                                }
                            }
                            bleTag.isIBeacon = iBeaconFrame;
                            // Service data for the 16-bit UUID 0xFEAA
                            boolean eddystoneFrame = false;
                            // Fixed header: a flags structure (02 01 06), a 16-bit UUID list
                            // holding AA FE, then at byte 8 the service-data type (22) for the
                            // same UUID. Byte 7, that structure's length, is not checked here.
                            if (bleTag.lastData[0] == 2 && bleTag.lastData[1] == 1 && bleTag.lastData[2] == 6 && bleTag.lastData[3] == 3 && bleTag.lastData[4] == 3 && bleTag.lastData[5] == -86 && bleTag.lastData[6] == -2 && bleTag.lastData[8] == 22 && bleTag.lastData[9] == -86 && bleTag.lastData[10] == -2) {
                                byte frameType = bleTag.lastData[11];
                                // Frame type 16 is decoded as a URL: the scheme byte is at 13 and
                                // the URL bytes start at 14. Their count is lastData[7] - 6,
                                // because the length L covers bytes 8 through 7 + L. For example,
                                // L = 14 gives 8 URL bytes at 14..21.
                                if (frameType == 16) {
                                    // The service data length at byte 7 ends the URL; Android pads the record with zeros.
                                    byte[] encodedUrl = BleUtils.copyRange(bleTag.lastData, 14, Math.min(bleTag.lastData[7] - 6, bleTag.lastData.length - 14));
                                    bleTag.url = decodeUrl(bleTag.lastData[13], encodedUrl);
                                } else if (frameType == 0) {
                                    // UID frame: a 10-byte namespace from byte 13 and a 6-byte
                                    // instance from byte 23, both stored as hex.
                                    bleTag.uidNamespace = BleUtils.bytesToHex(bleTag.lastData, 13, 10, null);
                                    bleTag.uidInstance = BleUtils.bytesToHex(bleTag.lastData, 23, 6, null);
                                }
                                // Set for every record with the header, including frame types
                                // other than 16 and 0, which leave url and the UID fields
                                // unchanged.
                                eddystoneFrame = true;
                            }
                            bleTag.isEddystone = eddystoneFrame;
                            long currentTimeMillis = System.currentTimeMillis();
                            long interval = currentTimeMillis - bleTag.lastSeenAt;
                            // txInterval keeps the shortest gap seen between sightings. Gaps under
                            // 20 ms are ignored. For example, sightings at 1000 and 1100 give 100,
                            // which replaces a stored 200.
                            if (interval >= 20 && interval < bleTag.txInterval) {
                                bleTag.txInterval = interval;
                            }
                            bleTag.lastSeenAt = currentTimeMillis;
                            bleTag.updateRssi(rssi);
                            // Listeners are reached on the main thread through TagEventTask, not
                            // on the scan callback thread.
                            new Handler(Looper.getMainLooper()).post(new TagEventTask(bleSession, address, bleTag));
                        }
                    }
                }
            }
        }
    }

    static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * Indexed by the encoded byte: 0 is ".com/" and 7 is ".com", without the slash.
     */
    static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * Eddystone-URL: the scheme byte picks the prefix, and bytes 0..13 of the rest stand for the
     * common domain endings.
     */
    static String decodeUrl(int scheme, byte[] encoded) {
        StringBuilder url = new StringBuilder(scheme >= 0 && scheme < URL_SCHEMES.length ? URL_SCHEMES[scheme] : "");
        for (byte b : encoded) {
            url.append(b >= 0 && b < URL_EXPANSIONS.length ? URL_EXPANSIONS[b] : String.valueOf((char) (b & 0xFF)));
        }
        return url.toString();
    }
}
