/*
 * Drives each device screen end to end against a FakeTag: the test awaits what the screen writes
 * and sends replies through the engine. The static helpers build the packets both sides exchange:
 * the 72-byte parameter block, the five 15-byte parts a tag returns it in, the five parts Save
 * writes back, the password packet, and the iBeacon screen's text commands. The usual flow is:
 * open a screen, await the password packet, reply with the password result, await the read request
 * and send the parts. The test then checks the fields, clicks Save, awaits the block coming back,
 * and a final reply lets the screen close. Other tests cover leaving a screen, opening one for an
 * untracked MAC, and scrolling each form's save button fully into view.
 */
package cn.dalbenor.joywaybeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import bluetooth.SendQueue;
import cn.dalbenor.beacon.Activity_ConfigEddystoneParamsSettings;
import cn.dalbenor.beacon.Activity_ConfigIBeacon_ParamSettings;
import cn.dalbenor.beacon.Activity_ScanIbeaconFilterSettings;
import cn.dalbenor.beacon.R;
import testing.Adverts;
import testing.Engine;
import testing.FakeTag;
import update.BleUtils;

/**
 * The screens the device list opens, each talking to a stand-in tag through the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    static final String MAC = "CC:00:00:00:00:01";

    @Before
    public void setUp() {
        Engine.startDeviceList();
        Engine.fastCycles();
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    static <T extends Activity> T open(Class<T> screen) {
        // The tag is chosen by MAC, and "123456" is the password the tests expect in the first
        // packet written.
        Intent intent = new Intent().putExtra("MAC", MAC).putExtra("PASSWORD", "123456");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The 72-byte block the tags keep: password, name, UUID, major, minor, RSSI, tx power, interval. */
    static byte[] beaconBlock() {
        // Layout as read back by the JWBeacon test: password at 0, name at 12, UUID bytes at
        // 24..39. From byte 40 come major 0x03E8 = 1000, minor 0x07D0 = 2000, RSSI -59, tx power
        // -4 and interval 0x03E8 = 1000. Bytes 48..71 stay zero.
        byte[] block = new byte[72];
        System.arraycopy("123456".getBytes(), 0, block, 0, 6);
        System.arraycopy("JWB1".getBytes(), 0, block, 12, 4);
        System.arraycopy(Adverts.hex(Adverts.UUID), 0, block, 24, 16);
        byte[] tail = {0x03, (byte) 0xE8, 0x07, (byte) 0xD0, -59, -4, 0x03, (byte) 0xE8};
        System.arraycopy(tail, 0, block, 40, tail.length);
        return block;
    }

    /** The tag answers the read request with the block in five 15-byte parts. */
    static void sendParts(FakeTag tag, byte[] block) {
        // Ids 0..4 start at offsets 0, 15, 30, 45 and 60. The last part copies min(15, 72 − 60) =
        // 12 bytes, so its frame ends in zeros. Each frame has 0x04 and 0x10 at bytes 1 and 2, the
        // id at byte 4 and data from byte 5.
        for (int id = 0; id < 5; id++) {
            byte[] frame = new byte[20];
            frame[1] = 0x04;
            frame[2] = 0x10;
            frame[4] = (byte) id;
            System.arraycopy(block, id * 15, frame, 5, Math.min(15, block.length - id * 15));
            tag.reply(frame);
        }
    }

    /** Save's five parts: 0..3 with 16 bytes each, 4 with the last 8. */
    static void awaitSaved(FakeTag tag, byte[] block) {
        // Save writes 16-byte slices, unlike the 15-byte parts it reads: offsets 0, 16, 32, 48,
        // then 8 bytes at 64 to finish the 72. Byte 2 holds length + 1 (17 or 9), byte 3 the id,
        // and data starts at byte 4, so each awaited packet is 20 or 12 bytes.
        for (int id = 0; id < 5; id++) {
            int length = id < 4 ? 16 : 8;
            byte[] part = new byte[4 + length];
            part[1] = 0x05;
            part[2] = (byte) (length + 1);
            part[3] = (byte) id;
            System.arraycopy(block, id * 16, part, 4, length);
            // Parts are awaited one after another, so Save must write them in id order.
            tag.awaitWritten(part);
        }
    }

    static byte[] passwordPacket(String password) {
        // 15 bytes: 0x01 at byte 1, 0x0C at byte 2, the password from byte 3 and zeros after it.
        // The password must be single-byte text, since length() counts chars.
        byte[] packet = new byte[15];
        packet[1] = 0x01;
        packet[2] = 0x0C;
        System.arraycopy(password.getBytes(), 0, packet, 3, password.length());
        return packet;
    }

    static boolean touchable(Activity activity) {
        // A window carrying FLAG_NOT_TOUCHABLE ignores touches; a screen is expected to keep that
        // flag until its block has been read.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward so posts delayed by up to millis run; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void jwBeaconReadsAndSavesItsParameters() {
        FakeTag tag = new FakeTag(MAC, "JWBeacon-1", Adverts.plain());
        Activity_JWBeacon screen = open(Activity_JWBeacon.class);
        // Before any reply the form must refuse touches.
        assertFalse(touchable(screen));

        tag.awaitWritten(passwordPacket("123456"));
        assertEquals("CONNECTED", screen.connectStatusText.getText().toString());
        // A last byte of 0 accepts the password, while the wrong-password test sends 1. The screen
        // must then write 0, 3 before the parts arrive.
        tag.reply(0, 2, 1, 0);
        tag.awaitWritten(0, 3);
        sendParts(tag, beaconBlock());
        // Fields decoded from beaconBlock: 0x03E8 becomes "1000", 0x07D0 becomes "2000", and the
        // signed bytes -59 and -4 stay negative.
        assertEquals("JWB1", screen.nameEdit.getText().toString());
        assertEquals(Adverts.UUID, screen.uuidEdit.getText().toString());
        assertEquals("1000", screen.majorEdit.getText().toString());
        assertEquals("2000", screen.minorEdit.getText().toString());
        assertEquals("-59", screen.rssiEdit.getText().toString());
        assertEquals("-4", screen.txPowerEdit.getText().toString());
        assertEquals("1000", screen.advIntervalEdit.getText().toString());
        assertEquals(View.GONE, screen.noticeText.getVisibility());
        assertTrue(touchable(screen));
        // Once the block is in, the screen writes 0, 7; the gateway tests answer that with the
        // firmware frame.
        tag.awaitWritten(0, 7);

        screen.saveButton.performClick();
        // Saving unchanged fields writes back exactly the block that was read.
        awaitSaved(tag, beaconBlock());
        // 0, 6, 1, 0 confirms the save. The toast shows at once, but the screen finishes only
        // after a 2000 ms delay.
        tag.reply(0, 6, 1, 0);
        assertEquals("Save successfully!", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWrongPasswordIsToldAndOkClosesTheScreen() {
        FakeTag tag = new FakeTag(MAC, "JWBeacon-1", Adverts.plain());
        Activity_JWBeacon screen = open(Activity_JWBeacon.class);
        tag.awaitWritten(passwordPacket("123456"));

        // A last byte of 1 rejects the password.
        tag.reply(0, 2, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incorrect password !", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the finish posted by the button run.
        idleFor(0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingAScreenReleasesTheTagAndItsListener() {
        FakeTag tag = new FakeTag(MAC, "JWBeacon-1", Adverts.plain());
        // One tag serves all four screens in turn, so each pass also shows that a released tag can
        // be connected again.
        for (Class<? extends Activity> screen : Arrays.asList(Activity_JWBeacon.class, Activity_iBeacon.class,
                Activity_JW1401GU.class, Activity_JW1401GW.class)) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen, new Intent().putExtra("MAC", MAC).putExtra("PASSWORD", "1")).setup();
            Engine.await("the connection", tag::connected);

            // The full pause, stop and destroy path is what makes the screen let the tag go.
            controller.pause().stop().destroy();

            // After destroy the tag must not reconnect on its own, must be disconnected, must no
            // longer have the activity as a listener, and its state must read 4. The GATT link
            // closes later, hence the wait.
            assertFalse(screen.getName(), BleUtils.getBluetoothTagByMac(MAC).autoConnect);
            assertFalse(screen.getName(), tag.connected());
            assertFalse(screen.getName(), BleUtils.controller.listeners.contains(controller.get()));
            assertEquals(4, BleUtils.getBluetoothTagByMac(MAC).state);
            Engine.await("the link closed", () -> shadowOf(tag.gatt).isClosed());
        }
    }

    @Test
    public void aScreenForATagNoLongerTrackedOpensDisconnectedAndCloses() {
        // This MAC is never sighted, so no tracked tag matches it.
        Intent untracked = new Intent().putExtra("MAC", "CC:00:00:00:00:09").putExtra("PASSWORD", "1");
        List<Class<? extends Activity>> screens = Arrays.asList(Activity_JWBeacon.class, Activity_JW1401GU.class,
                Activity_JW1401GW.class, Activity_iBeacon.class);
        // Only the first three screens have a status view listed; Activity_iBeacon is checked only
        // for dropping its listener.
        int[] statuses = {R.id.tv_jwbeacon_connect_status, R.id.tv_jw1401gu_connect_status, R.id.tv_jw1401gw_connect_status};
        for (int i = 0; i < screens.size(); i++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screens.get(i), untracked).setup();
            if (i < statuses.length) {
                assertEquals("DISCONNECTED", ((TextView) controller.get().findViewById(statuses[i])).getText().toString());
            }
            controller.pause().stop().destroy();
            assertFalse(screens.get(i).getName(), BleUtils.controller.listeners.contains(controller.get()));
        }

        // Even with no tag behind it, the iBeacon form still queues its seven commands on Save.
        Activity_iBeacon beacon = Robolectric.buildActivity(Activity_iBeacon.class, untracked).setup().get();
        beacon.nameEdit.setText("B1");
        beacon.saveButton.performClick();
        assertEquals(7, SendQueue.getInstance().queue.size());
    }

    @Test
    public void everyFormScrollsToItsSaveOnASmallScreen() {
        new FakeTag(MAC, "JWBeacon-1", Adverts.plain());
        List<Activity> forms = Arrays.asList(open(Activity_JWBeacon.class), open(Activity_iBeacon.class),
                open(Activity_JW1401GU.class), open(Activity_JW1401GW.class),
                Robolectric.buildActivity(Activity_ConfigIBeacon_ParamSettings.class).setup().get(),
                Robolectric.buildActivity(Activity_ConfigEddystoneParamsSettings.class).setup().get(),
                Robolectric.buildActivity(Activity_ScanIbeaconFilterSettings.class).setup().get());
        // Ids are in the same order as forms, and two of the forms share R.id.btn_save.
        int[] saves = {R.id.bn_jwbeacon_save, R.id.btn_save, R.id.bn_jw1401gu_save, R.id.bn_jw1401gw_save, R.id.btn_save,
                R.id.bn_config_eddystone_param_ok, R.id.bn_scan_ibeacon_filter_settings_ok};
        for (int i = 0; i < saves.length; i++) {
            View save = forms.get(i).findViewById(saves[i]);
            Rect rect = new Rect(0, 0, save.getWidth(), save.getHeight());
            // Passing true asks the scrolling parent to bring the rectangle into view at once;
            // idleFor(0) lets layout settle.
            save.requestRectangleOnScreen(rect, true);
            idleFor(0);
            // Passes only if the button's visible part is its whole height, so a button clipped at
            // the screen's edge fails.
            assertTrue(forms.get(i).getLocalClassName(), save.getGlobalVisibleRect(rect) && rect.height() == save.getHeight());
        }
    }

    /**
     * ASCII text followed by each int as one byte; for example command("INTERVAL+", 0x03, 0xE8) is
     * the nine letters then 0x03 0xE8.
     */
    static byte[] command(String text, int... values) {
        byte[] head = text.getBytes();
        byte[] packet = Arrays.copyOf(head, head.length + values.length);
        System.arraycopy(FakeTag.bytes(values), 0, packet, head.length, values.length);
        return packet;
    }

    @Test
    public void iBeaconScreenSavesTheAdvertisedBeaconAsSevenCommands() {
        FakeTag tag = new FakeTag(MAC, "DALBENOR", Adverts.iBeacon(5, 1000, 2000, -59));
        Activity_iBeacon screen = open(Activity_iBeacon.class);
        // The form is prefilled from the advert before any connection: UUID in upper case with
        // hyphens, major 1000, minor 2000, interval 1000.
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", screen.uuidEdit.getText().toString());
        assertEquals("1000", screen.majorEdit.getText().toString());
        assertEquals("2000", screen.minorEdit.getText().toString());
        assertEquals("1000", screen.intervalEdit.getText().toString());

        // Save is enabled once the status reads "Connected.".
        Engine.await("the connection", () -> "Connected.".equals(screen.statusText.getText().toString()));
        assertTrue(screen.saveButton.isEnabled());
        screen.nameEdit.setText("BEACON1");
        screen.txPowerEdit.setText("-4");
        screen.buzzerCheck.setChecked(false);
        screen.saveButton.performClick();

        // Seven commands arrive in a fixed order. The UUID goes as two 8-byte halves, and major,
        // minor and interval as big-endian pairs (1000 = 0x03E8, 2000 = 0x07D0). With the buzzer
        // unchecked the misc byte is 0x40, and tx power -4 is sent as 1, 4.
        tag.awaitWritten(command("NAME+", 'B', 'E', 'A', 'C', 'O', 'N', '1'));
        tag.awaitWritten(command("UUID1+", 0xE2, 0xC5, 0x6D, 0xB5, 0xDF, 0xFB, 0x48, 0xD2));
        tag.awaitWritten(command("UUID2+", 0xB0, 0x60, 0xD0, 0xF5, 0xA7, 0x10, 0x96, 0xE0));
        tag.awaitWritten(command("MAJORMINOR+", 0x03, 0xE8, 0x07, 0xD0));
        tag.awaitWritten(command("INTERVAL+", 0x03, 0xE8));
        tag.awaitWritten(command("MISCBITS+", 0x40));
        tag.awaitWritten(command("TXPOWER+", 1, 4));
        // Name and tx power are also kept in the BEACON_PARAM_SETTING preferences.
        assertEquals("BEACON1", screen.getSharedPreferences("BEACON_PARAM_SETTING", 0).getString("_tagName", null));
        assertEquals(-4, screen.getSharedPreferences("BEACON_PARAM_SETTING", 0).getInt("_txPower", 0));

        // The tag's "OK" completes the save: toast, finish, then the link is released.
        tag.reply('O', 'K');
        assertEquals("Params saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Engine.await("the release", () -> !tag.connected());
        assertEquals("Disconnected.", screen.statusText.getText().toString());
    }

    /** A gateway's block: its password in bytes 0..11 and its mode at 0x30. */
    static byte[] gatewayBlock(int mode) {
        // The mode sits at byte 48. Byte 70 is nonzero, so the expected saved blocks show whether
        // the rest of the read block is written back.
        byte[] block = new byte[72];
        System.arraycopy("gwpass".getBytes(), 0, block, 0, 6);
        block[0x30] = (byte) mode;
        block[70] = 0x55;
        return block;
    }

    @Test
    public void jw1401guReadsItsPasswordSavesItAndShowsItsFirmwareId() {
        FakeTag tag = new FakeTag(MAC, "JW1401GU-1", Adverts.plain());
        Activity_JW1401GU screen = open(Activity_JW1401GU.class);
        tag.awaitWritten(passwordPacket("123456"));
        tag.reply(0, 2, 1, 0);
        tag.awaitWritten(0, 3);
        // The GU screen shows only the password from this block.
        sendParts(tag, gatewayBlock(0));
        assertEquals("gwpass", screen.et_password.getText().toString());
        assertTrue(touchable(screen));
        tag.awaitWritten(0, 7);
        // Firmware bytes 0x2B, 0x67 give 43 × 256 + 103 = 11111.
        tag.reply(0, 8, 5, 0, 0, 0, 0x2B, 0x67);
        assertEquals("11111", screen.versionText.getText().toString());
        assertEquals(11111, screen.firmwarePublishId);

        screen.et_password.setText("newpw");
        screen.bn_save.performClick();
        // The GU screen's expected write is all zeros apart from the new password, so byte 70 from
        // the read block is not carried back.
        byte[] saved = new byte[72];
        System.arraycopy("newpw".getBytes(), 0, saved, 0, 5);
        awaitSaved(tag, saved);
        tag.reply(0, 6, 1, 0);
        idleFor(2000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void jw1401gwShowsItsProtocolAndSavesTheOnePicked() {
        FakeTag tag = new FakeTag(MAC, "JW1401GW-1", Adverts.plain());
        Activity_JW1401GW screen = open(Activity_JW1401GW.class);
        tag.awaitWritten(passwordPacket("123456"));
        tag.reply(0, 2, 1, 0);
        tag.awaitWritten(0, 3);
        // Mode 1 shows as spinner position 1.
        sendParts(tag, gatewayBlock(1));
        idleFor(0);
        assertEquals("gwpass", screen.et_password.getText().toString());
        assertEquals(1, screen.mqttSpinner.getSelectedItemPosition());
        tag.awaitWritten(0, 7);
        tag.reply(0, 8, 5, 0, 0, 0, 0x2B, 0x67);
        assertEquals("11111", screen.versionText.getText().toString());

        // Position 3 is refused on a gateway read with mode 1. The spinner goes to 0, not back to
        // 1, and a toast explains.
        screen.mqttSpinner.setSelection(3);
        idleFor(0);
        assertEquals(0, screen.mqttSpinner.getSelectedItemPosition());
        assertEquals("This gateway does not support MQTT.", ShadowToast.getTextOfLatestToast());
        screen.mqttSpinner.setSelection(2);
        idleFor(0);

        screen.et_password.setText("newpw");
        screen.bn_save.performClick();
        // The GW screen writes its read block back with the mode byte now 2 and byte 70 kept.
        // "newpw\0" overwrites all six bytes of "gwpass", so no trailing letter is left over.
        byte[] saved = gatewayBlock(2);
        System.arraycopy("newpw\0".getBytes(), 0, saved, 0, 6);
        awaitSaved(tag, saved);
        tag.reply(0, 6, 1, 0);
        idleFor(2000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anMqttGatewayShowsMqttAndKeepsIt() {
        FakeTag tag = new FakeTag(MAC, "JW1401GW-1", Adverts.plain());
        Activity_JW1401GW screen = open(Activity_JW1401GW.class);
        tag.awaitWritten(passwordPacket("123456"));
        tag.reply(0, 2, 1, 0);
        // Mode 3 selects the "MQTT" item at position 3.
        sendParts(tag, gatewayBlock(3));
        idleFor(0);
        assertEquals("MQTT", screen.mqttSpinner.getSelectedItem());

        // On an MQTT gateway, picking position 1 is turned back to 3.
        screen.mqttSpinner.setSelection(1);
        idleFor(0);
        assertEquals(3, screen.mqttSpinner.getSelectedItemPosition());
        assertEquals("This gateway only support MQTT.", ShadowToast.getTextOfLatestToast());
    }
}
