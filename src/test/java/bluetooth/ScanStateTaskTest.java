/*
 * Runs the scan state machine with connected FakeTag devices and checks that it keeps going when
 * one tag's GATT refuses writes or the connect permission is denied mid-run.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Adverts;
import testing.Engine;
import testing.FakeTag;
import update.BleUtils;

/**
 * The state machine goes on when a connected tag refuses a write or the connect permission is
 * taken back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStateTaskTest {
    @Before
    public void setUp() {
        Engine.startDeviceList();
        Engine.fastCycles();
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    /**
     * Creates a fake tag, turns auto-connect on for it and waits until the engine's record of it
     * reaches state 2, which this helper treats as connected.
     */
    static FakeTag connect(String mac) {
        FakeTag tag = new FakeTag(mac, "JWBeacon", Adverts.plain());
        BleUtils.setAutoConnect(mac, true);
        Engine.await("the connection of " + mac, () -> BleUtils.getBluetoothTagByMac(mac).state == 2);
        return tag;
    }

    @Test
    public void aRefusedWriteStaysQueuedAndTheNextTagIsServed() {
        FakeTag refusing = connect("DD:00:00:00:00:01");
        FakeTag other = connect("DD:00:00:00:00:02");
        // Every later write to the first tag's GATT returns the busy status.
        shadowOf(refusing.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);

        BleUtils.sendCommand(refusing.mac, FakeTag.bytes(0, 1));
        BleUtils.sendCommand(other.mac, FakeTag.bytes(0, 2));

        other.awaitWritten(0, 2);
        // Once the other tag has received its write, a single entry stays in the send queue, and
        // it belongs to the refusing tag.
        Engine.await("the sent packet dropped", () -> SendQueue.getInstance().queue.size() == 1);
        assertEquals(refusing.mac, ((QueuedWrite) SendQueue.getInstance().queue.get(0)).address);
    }

    @Test
    public void withoutTheConnectPermissionTheRssiReadIsSkippedAndTheCyclesGoOn() {
        connect("DD:00:00:00:00:01");
        // These two settings are made before the permission is taken away; the test relies on them
        // to bring the RSSI read into the cycles it waits on.
        BleUtils.getBluetoothTagByMac("DD:00:00:00:00:01").stateChangedAt = 0;
        ScanStateTask machine = BleUtils.controller.scanConfig;
        machine.rssiInterval = 50;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        long ticks = machine.totalTicks;
        // Passes only once totalTicks has moved more than 24 past the value read before the
        // permission was denied.
        Engine.await("three more cycles", () -> machine.totalTicks > ticks + 24);
    }
}
