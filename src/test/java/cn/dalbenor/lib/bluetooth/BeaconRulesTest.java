/*
 * Checks two beacon helpers without any screen: iBeaconConfigParamList, a cursor over the
 * major/minor pairs a setting's ranges allow, and iBeaconFilter's matches rule for a UUID and
 * inclusive major/minor ranges. The list test applies three settings through update in turn: a
 * full-size grid, a single-point range and an empty range. beacon builds an iBeacon from a BleTag
 * carrying the given UUID, major and minor.
 */
package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bluetooth.BleTag;
import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamList;
import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamSetting;

public class BeaconRulesTest {
    @Test
    public void theParamListWalksTheRangesWithoutBuildingThem() {
        iBeaconConfigParamSetting setting = new iBeaconConfigParamSetting();
        setting._majorMax = 65532;
        setting._minorMax = 65532;
        iBeaconConfigParamList list = new iBeaconConfigParamList();
        list.update(setting);
        // Right after update the cursor sits on the first pair, with nothing before it.
        assertFalse(list.havePrev());
        assertFalse(list.moveCursorToPrev());
        // Minor moves fastest over 65533 values (0..65532), so 65533 steps from (0, 0) land on (1,
        // 0) and one step back gives (0, 65532). The whole grid holds 65533² ≈ 4.29 billion pairs,
        // more than an int can count.
        for (int i = 0; i < 65533; i++) {
            assertTrue(list.moveCursorToNext());
        }
        assertEquals(1, list.getCurrentParam()._major);
        assertEquals(0, list.getCurrentParam()._minor);
        assertTrue(list.moveCursorToPrev());
        assertEquals(0, list.getCurrentParam()._major);
        assertEquals(65532, list.getCurrentParam()._minor);

        // Min equal to max leaves one pair, (5, 7), with neither next nor prev.
        setting._majorMin = 5;
        setting._majorMax = 5;
        setting._minorMin = 7;
        setting._minorMax = 7;
        list.update(setting);
        assertFalse(list.haveNext());
        assertFalse(list.havePrev());
        assertEquals(5, list.getCurrentParam()._major);

        // minorMin 8 above minorMax 7 leaves no pair: there is no current pair and the cursor
        // can't move.
        setting._minorMin = 8;
        list.update(setting);
        assertNull(list.getCurrentParam());
        assertFalse(list.moveCursorToNext());
    }

    static iBeacon beacon(String uuid, int major, int minor) {
        // Only the tag's uuid, major and minor matter here; the MAC is arbitrary.
        BleTag tag = new BleTag("AA:BB:CC:DD:EE:FF");
        tag.uuid = uuid;
        tag.major = major;
        tag.minor = minor;
        return new iBeacon(tag);
    }

    @Test
    public void aBeaconFilterKeepsItsUuidAndRangesBoundsIncluded() {
        iBeaconFilter filter = new iBeaconFilter();
        // The filter's UUID is upper-case hex without hyphens while the beacons use lower case
        // with hyphens, so matching must ignore both case and hyphens.
        filter._uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
        filter._majorMin = 10;
        filter._majorMax = 20;
        filter._minorMin = 1;
        filter._minorMax = 1;
        String uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        // Both bounds match (10 and 20) and one past either does not. Minor 2 misses the
        // single-value range 1..1, and a UUID differing only in its last digit misses too.
        assertTrue(filter.matches(beacon(uuid, 10, 1)));
        assertTrue(filter.matches(beacon(uuid, 20, 1)));
        assertFalse(filter.matches(beacon(uuid, 9, 1)));
        assertFalse(filter.matches(beacon(uuid, 21, 1)));
        assertFalse(filter.matches(beacon(uuid, 15, 2)));
        assertFalse(filter.matches(beacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096E1", 15, 1)));
    }
}
