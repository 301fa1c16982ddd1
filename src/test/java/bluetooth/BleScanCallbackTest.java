/*
 * Feeds advertising records through Adverts.see into the engine that Engine.startDeviceList
 * starts, then reads the resulting BleTag back by MAC. Each test covers one parsing or filtering
 * rule. Tags and the name lists are reached through static BleUtils members, so Engine.reset runs
 * after every test.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import testing.Adverts;
import testing.Engine;
import testing.Recorder;
import update.BleUtils;

/**
 * The rules the device list rests on: what BleScanCallback reads from a record and which
 * sightings it keeps, and when BleTag reports a new RSSI.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanCallbackTest {
    @Before
    public void setUp() {
        Engine.startDeviceList();
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    static BleTag tag(String mac) {
        return BleUtils.getBluetoothTagByMac(mac);
    }

    @Test
    public void anIBeaconIsReadAtEachStartOffset() {
        // Moves the iBeacon block to start bytes 2 through 5 of the record and varies major, minor
        // and power with the offset, so a parser tied to one position fails on the others.
        for (int start = 2; start <= 5; start++) {
            String mac = "BB:00:00:00:00:0" + start;
            Adverts.see(mac, "B" + start, -50, Adverts.iBeacon(start, 100 + start, 60000 + start, -60 - start));
            BleTag tag = tag(mac);
            assertTrue("start " + start, tag.isIBeacon);
            assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", tag.uuid);
            assertEquals(100 + start, tag.major);
            assertEquals(60000 + start, tag.minor);
            assertEquals(-60 - start, tag.measuredPower);
        }
    }

    @Test
    public void aRecordTooShortForItsContentIsStillSeen() {
        // Cut to 27 bytes, the record ends inside the iBeacon block: the tag is still created, but
        // it is not marked as an iBeacon.
        Adverts.see("BB:00:00:00:00:01", "B", -50, Arrays.copyOf(Adverts.iBeacon(2, 1, 2, -59), 27));
        assertFalse(tag("BB:00:00:00:00:01").isIBeacon);

        byte[] overlong = Adverts.plain();
        // A length byte of 70 points past the end of the record, yet the sighting and its RSSI are
        // kept.
        overlong[3] = 70;
        Adverts.see("BB:00:00:00:00:02", "B", -50, overlong);
        assertEquals(-50, tag("BB:00:00:00:00:02").rssi);
    }

    @Test
    public void eddystoneUrlAndUidFramesAreRead() {
        byte[] url = {'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x00, 'x', 0x0B};
        Adverts.see("BB:00:00:00:00:01", null, -50, Adverts.eddystoneUrl(1, url));
        BleTag tag = tag("BB:00:00:00:00:01");
        assertTrue(tag.isEddystone);
        assertFalse(tag.isIBeacon);
        assertEquals("https://www.example.com/x.info", tag.url);

        // A UID frame from the same MAC fills the UID fields on the same tag object and keeps the
        // URL from the earlier frame.
        Adverts.see("BB:00:00:00:00:01", null, -50, Adverts.eddystoneUid("00010203040506070809", "0A0B0C0D0E0F"));
        assertEquals("00010203040506070809", tag.uidNamespace);
        assertEquals("0A0B0C0D0E0F", tag.uidInstance);
        assertEquals("https://www.example.com/x.info", tag.url);
    }

    @Test
    public void theRssiFloorAndTheNameListsDropSightings() {
        // -100 is dropped and -99 is kept, so the RSSI floor lies between them.
        Adverts.see("BB:00:00:00:00:01", "A", -100, Adverts.plain());
        Adverts.see("BB:00:00:00:00:02", "A", -99, Adverts.plain());
        assertNull(tag("BB:00:00:00:00:01"));
        assertNotNull(tag("BB:00:00:00:00:02"));

        BleUtils.controller.excludedNames.add("BAD");
        Adverts.see("BB:00:00:00:00:03", "BAD", -50, Adverts.plain());
        assertNull(tag("BB:00:00:00:00:03"));

        // Once includedNames holds a name, a sighting with any other name is dropped even though
        // that name is not excluded.
        BleUtils.controller.includedNames.add("GOOD");
        Adverts.see("BB:00:00:00:00:04", "OTHER", -50, Adverts.plain());
        Adverts.see("BB:00:00:00:00:05", "GOOD", -50, Adverts.plain());
        assertNull(tag("BB:00:00:00:00:04"));
        assertNotNull(tag("BB:00:00:00:00:05"));
    }

    @Test
    public void aTagReportsItsRssiOnlyWhenItChanges() {
        Recorder recorder = new Recorder();
        BleUtils.setListenerEnabled(recorder, true);
        BleTag tag = new BleTag("BB:00:00:00:00:01");

        // The repeated value adds no second report. Reports are posted to the main looper, so they
        // appear only after idle.
        tag.updateRssi(-60);
        tag.updateRssi(-60);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("updated:BB:00:00:00:00:01"), recorder.calls);
        assertEquals(-60, tag.reportedRssi);

        tag.updateRssi(-61);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recorder.calls.size());
    }
}
