package cn.dalbenor.lib.bluetooth;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import bluetooth.BleListener;
import bluetooth.BleTag;
import bluetooth.ScanStateTask;
import bluetooth.TagEvent;
import bluetooth.SendQueue;
import update.BleUtils;

/**
 * The beacon tool's front on the BLE engine in bluetooth.*, the engine update.BleUtils fronts for
 * the device list: one engine start, one tag registry, one send queue. What the engine reports
 * reaches the handlers registered here, on the main thread.
 */
public class BT {
    static final ArrayList<OnTagEventHandler> _tagHandlers = new ArrayList<>();
    static final ArrayList<OniBeaconEventHandler> _beaconHandlers = new ArrayList<>();
    static final ArrayList<OnEddystoneEventHandler> _eddystoneHandlers = new ArrayList<>();
    static final ArrayList<String> _tagNames = new ArrayList<>();
    static final ArrayList<iBeaconFilter> _beaconFilters = new ArrayList<>();
    static final HashMap<String, TagConnectStatus> _connectStatus = new HashMap<>();
    static final Events _events = new Events();

    /**
     * Starts the engine, if it does not run yet, and scans for scanTimeLength ms.
     */
    public static void init(Activity activity, boolean enabled, int scanTimeLength) {
        BleUtils.context = activity;
        BleUtils.applicationContext = activity.getApplicationContext();
        BleUtils.setup(activity, enabled);
        BleUtils.scan(scanTimeLength);
        BleUtils.setListenerEnabled(_events, true);
    }

    /**
     * Tag events then come only for tags with one of the names added.
     */
    public static void addScanFilter_tagNameEqual(String name) {
        if (!_tagNames.contains(name)) {
            _tagNames.add(name);
        }
    }

    /**
     * iBeacon events then come only for beacons that one of the filters added lets through.
     */
    public static void addScanFilter_beaconFilter(iBeaconFilter filter) {
        _beaconFilters.add(filter);
    }

    public static void clearBeaconScanFilter() {
        _beaconFilters.clear();
    }

    public static void listenTagEvent(OnTagEventHandler handler, boolean listen) {
        listen(_tagHandlers, handler, listen);
    }

    public static void listenBeaconEvent(OniBeaconEventHandler handler, boolean listen) {
        listen(_beaconHandlers, handler, listen);
    }

    public static void listenEddystoneEvent(OnEddystoneEventHandler handler, boolean listen) {
        listen(_eddystoneHandlers, handler, listen);
    }

    static <T> void listen(ArrayList<T> handlers, T handler, boolean listen) {
        handlers.remove(handler);
        if (listen) {
            handlers.add(handler);
        }
    }

    /**
     * Scans in windows of scanTimeLength ms with pauses of pauseTimeLength ms between them, until
     * called with need false.
     */
    public static void setNeedScan_withInterval(boolean need, int scanTimeLength, int pauseTimeLength) {
        ScanStateTask config = BleUtils.controller.scanConfig;
        if (need && config != null) {
            config.scanDuration = scanTimeLength;
            config.cycleDuration = pauseTimeLength;
        }
        BleUtils.scan(need ? -1 : 0);
    }

    /**
     * A tag or beacon not seen for this long is reported gone.
     */
    public static void setTagBeaconNotScannedTimeoutTimeLength(int timeLength) {
        BleUtils.controller.expiryMs = timeLength;
    }

    public static void setNeedConnect(String mac, boolean need) {
        BleUtils.setAutoConnect(mac, need);
    }

    /**
     * Queues the bytes; the engine writes them once the tag is connected.
     */
    public static void appendDataToSend(String mac, byte[] data) {
        BleUtils.sendCommand(mac, data);
    }

    public static void clearSendingBuffer() {
        SendQueue.getInstance().queue.clear();
        SendQueue.getInstance().cursor = 0;
    }

    public static void removeTag(String mac) {
        BleUtils.removeDevice(mac);
    }

    static boolean named(BleTag tag) {
        return _tagNames.isEmpty() || _tagNames.contains(tag.getDeviceName());
    }

    static boolean passes(iBeacon beacon) {
        for (iBeaconFilter filter : _beaconFilters) {
            if (filter.matches(beacon)) {
                return true;
            }
        }
        return _beaconFilters.isEmpty();
    }

    /**
     * Turns the engine's listener calls into tag, iBeacon and Eddystone events.
     */
    static final class Events implements BleListener {
        @Override
        public void onEvent(TagEvent event) {
            BleTag tag = event.tag;
            if (tag.isIBeacon) {
                iBeacon beacon = new iBeacon(tag);
                if (passes(beacon)) {
                    for (OniBeaconEventHandler handler : new ArrayList<>(_beaconHandlers)) {
                        handler.onBeaconScanned(tag.address, beacon);
                    }
                }
            }
            if (tag.isEddystone) {
                EddystoneScanEvent scanned = new EddystoneScanEvent(new Eddystone(tag));
                for (OnEddystoneEventHandler handler : new ArrayList<>(_eddystoneHandlers)) {
                    handler.onEddystoneScanStatusChanged(scanned);
                }
            }
            if (named(tag)) {
                TagScanEvent scanned = new TagScanEvent(tag.address, new Tag(tag), true);
                for (OnTagEventHandler handler : new ArrayList<>(_tagHandlers)) {
                    handler.onTagScanStatusChanged(scanned);
                }
            }
        }

        @Override
        public void onTagRemoved(String mac) {
            for (OniBeaconEventHandler handler : new ArrayList<>(_beaconHandlers)) {
                handler.onBeaconNotScanned(mac);
            }
            BleTag tag = BleUtils.getBluetoothTagByMac(mac);
            if (tag != null && named(tag)) {
                TagScanEvent lost = new TagScanEvent(mac, new Tag(tag), false);
                for (OnTagEventHandler handler : new ArrayList<>(_tagHandlers)) {
                    handler.onTagScanStatusChanged(lost);
                }
            }
        }

        @Override
        public void onStateChanged(String mac, int state) {
            TagConnectStatus status = TagConnectStatus.of(state);
            TagConnectStatus before = _connectStatus.put(mac, status);
            for (OnTagEventHandler handler : new ArrayList<>(_tagHandlers)) {
                handler.onTagConnectStatusChanged(mac, before != null ? before : TagConnectStatus.Disconnected, status);
            }
        }

        @Override
        public void onDataReceived(String mac, String text, byte[] data) {
            for (OnTagEventHandler handler : new ArrayList<>(_tagHandlers)) {
                handler.onTagData(mac, data, text);
            }
        }

        @Override
        public void onTagUpdated(String mac) {
        }
    }
}
