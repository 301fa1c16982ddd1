/*
 * Checks the rules the device screens apply, using screens opened on a MAC that has already been
 * sighted. Two tests fill every field with a valid value, spoil one field at a time and click
 * Save. Each time they expect that field's message and an empty send queue, then expect a fully
 * valid save to queue a fixed number of packets. The other two tests feed raw frames straight into
 * onDataReceived. Parameter parts are copied into a 72-byte buffer by part id, and a firmware
 * frame is turned into an id that is also shown on screen.
 */
package cn.dalbenor.joywaybeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import bluetooth.SendQueue;
import testing.Adverts;
import testing.Engine;

/**
 * The rules the device screens rest on: Save's field checks, the parameter parts, and the firmware id.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenRulesTest {
    static final String MAC = "DD:00:00:00:00:01";

    @Before
    public void setUp() {
        Engine.startDeviceList();
        // Sighting the MAC before any screen opens makes it a tag the device list knows, so the
        // screens below can find it through the MAC extra.
        Adverts.see(MAC, "JWBeacon-1", -50, Adverts.plain());
    }

    @After
    public void tearDown() {
        // Runs after every test so state held by the engine is not carried into the next test's
        // queue-size assertions.
        Engine.reset();
    }

    /**
     * Runs the screen through its full create, start and resume cycle with the MAC and PASSWORD
     * extras that each device screen reads.
     */
    static <T extends android.app.Activity> T open(Class<T> screen, String password) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("MAC", MAC).putExtra("PASSWORD", password)).setup().get();
    }

    /**
     * Pairs fields and values by index; values must be at least as long as fields.
     */
    static void fill(EditText[] fields, String[] values) {
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
    }

    @Test
    public void jwBeaconSaveStopsAtTheFirstFieldThatFailsAndSendsNothing() {
        Activity_JWBeacon screen = open(Activity_JWBeacon.class, "1");
        EditText[] fields = {screen.passwordEdit, screen.nameEdit, screen.uuidEdit, screen.majorEdit, screen.minorEdit,
                screen.rssiEdit, screen.txPowerEdit, screen.advIntervalEdit};
        // Each valid value sits on the edge of its rule: 12-character password and name, major
        // 65535, minor 0, RSSI -10, tx power 4, interval 10000. A passing Save therefore also
        // shows those bounds are inclusive.
        String[] valid = {"123456789012", "NAME56789012", Adverts.UUID, "65535", "0", "-10", "4", "10000"};
        // Each row is field index, bad value and expected dialog title. Each bad value is one step
        // past its edge: 13 characters, a 31-character UUID, 65536, -9, 3 and 99. Index 4 is the
        // minor field, even though the message names both IDs.
        String[][] failures = {
                {"0", "1234567890123", "Password can not be more than 12 characters."},
                {"1", "NAME567890123", "Name can not be more than 12 characters."},
                {"2", Adverts.UUID.substring(1), "UUID must be 32 characters."},
                {"4", "65536", "Major ID, Minor ID must be in range 0~65535."},
                {"5", "-9", "Rssi at one meter must be in range -10~-100."},
                {"6", "3", "Tx Power can only be 4, 0, -4, -8, -12, -16, -20 or -30."},
                {"7", "99", "Adv Interval can only be in range 100~10000 milliseconds."}};
        for (String[] failure : failures) {
            // Refilling every field with its valid value before spoiling one keeps the previous
            // row's bad value from being the one that trips the check.
            fill(fields, valid);
            fields[Integer.parseInt(failure[0])].setText(failure[1]);
            screen.saveButton.performClick();
            // This screen reports a failed check as a dialog title, while the iBeacon screen below
            // uses a toast.
            assertEquals(failure[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // A rejected form must queue nothing, so the shared send queue is still empty for the
            // next row.
            assertTrue(SendQueue.getInstance().queue.isEmpty());
        }
        fill(fields, valid);
        screen.saveButton.performClick();
        // A valid Save queues five packets, one for each parameter part written back.
        assertEquals(5, SendQueue.getInstance().queue.size());
    }

    @Test
    public void iBeaconSaveStopsAtTheFirstFieldThatFailsAndSendsNothing() {
        Activity_iBeacon screen = open(Activity_iBeacon.class, "1");
        EditText[] fields = {screen.uuidEdit, screen.nameEdit, screen.majorEdit, screen.minorEdit, screen.txPowerEdit, screen.intervalEdit};
        // The valid UUID is lower case with hyphen, space, period and comma between its hex
        // groups, so any of those separators must be accepted. The 7-character name is the longest
        // allowed, and major 65532 and interval 30 sit on their upper and lower bounds.
        String[] valid = {"e2c56db5-dffb-48d2 b060.d0f5,a71096e0", "1234567", "65532", "0", "-30", "30"};
        // A lone 8-digit UUID group fails and so does an 8-character name. 65533 fails for minor,
        // and an empty major gives the same message. -10 is not in the tx list, and 10001 is one
        // past the interval's upper bound.
        String[][] failures = {
                {"0", "E2C56DB5", "_uuid not valid, please check!"},
                {"1", "12345678", "Name must be less than 8 characters!"},
                {"3", "65533", "major and minor should be in range 0~65532 !"},
                {"2", "", "major and minor should be in range 0~65532 !"},
                {"4", "-10", "Tx power should be -30, -20, -16, -12, -8, -4, 0 or +4."},
                {"5", "10001", "Interval should be in range 30ms~10000ms"}};
        for (String[] failure : failures) {
            fill(fields, valid);
            fields[Integer.parseInt(failure[0])].setText(failure[1]);
            screen.saveButton.performClick();
            assertEquals(failure[2], ShadowToast.getTextOfLatestToast());
            assertTrue(SendQueue.getInstance().queue.isEmpty());
        }
        fill(fields, valid);
        screen.saveButton.performClick();
        // A valid Save queues seven packets.
        assertEquals(7, SendQueue.getInstance().queue.size());
    }

    @Test
    public void partsLandAtTheirOffsetsTheLastIsClampedAndStrayIdsAreDropped() {
        Activity_JWBeacon screen = open(Activity_JWBeacon.class, "1");
        // Frame layout: byte 1 is 0x04, byte 4 is the part id and data starts at byte 5. Part 4
        // arrives first, so the order of arrival must not matter.
        byte[] part4 = new byte[20];
        part4[1] = 0x04;
        part4[4] = 4;
        Arrays.fill(part4, 5, 20, (byte) 0x11);
        screen.onDataReceived(MAC, "", part4);
        byte[] part1 = part4.clone();
        part1[4] = 1;
        screen.onDataReceived(MAC, "", part1);
        byte[] stray = part4.clone();
        // Strays carry 0x22 data, so any of it copied into the buffer would break the expected
        // array.
        Arrays.fill(stray, 5, 20, (byte) 0x22);
        stray[4] = 5;
        screen.onDataReceived(MAC, "", stray);
        // 0x80 as a byte is -128, a negative id that must also be dropped.
        stray[4] = (byte) 0x80;
        screen.onDataReceived(MAC, "", stray);

        // Part n lands at offset n × 15, so part 1 fills 15..29. Part 4 starts at 60, where only
        // 12 of its 15 bytes fit in 72, so it fills 60..71 and the rest is cut off. Zeros
        // everywhere else show that ids 5 and -128 wrote nothing.
        byte[] expected = new byte[72];
        Arrays.fill(expected, 15, 30, (byte) 0x11);
        Arrays.fill(expected, 60, 72, (byte) 0x11);
        assertArrayEquals(expected, screen.paramBuffer);
    }

    @Test
    public void theFirmwareIdIsBigEndianAndUnsignedPerByte() {
        Activity_JWBeacon beacon = open(Activity_JWBeacon.class, "1");
        // Bytes 4..7 are read big-endian: 0x00, 0x01, 0x86, 0xA0 gives 65536 + 0x86 × 256 + 0xA0 =
        // 65536 + 34304 + 160 = 100000. The version text shows the same value in decimal.
        beacon.onDataReceived(MAC, "", new byte[]{0, 8, 5, 0, 0x00, 0x01, (byte) 0x86, (byte) 0xA0});
        assertEquals(100000, beacon.firmwarePublishId);
        assertEquals("100000", beacon.versionText.getText().toString());

        Activity_JW1401GU gateway = open(Activity_JW1401GU.class, "1");
        // 0x80 and 0xFF are negative as signed bytes. The expected 0x0080FF01 (8388608 + 65280 + 1
        // = 8453889) holds only if each byte is taken as 0..255 before it is shifted in.
        gateway.onDataReceived(MAC, "", new byte[]{0, 8, 5, 0, 0x00, (byte) 0x80, (byte) 0xFF, 0x01});
        assertEquals(0x0080FF01, gateway.firmwarePublishId);
    }

}
