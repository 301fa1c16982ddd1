package cn.dalbenor.joywaybeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Engine;
import update.BleUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Engine.grantPermissions();
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void startShowsTheDeviceListAndStartsTheEngine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.deviceList.getVisibility());
        assertEquals("0", activity.deviceCountText.getText().toString());
        assertEquals("SCAN", activity.scanButton.getText().toString());
        assertNotNull(BleUtils.controller);
        assertNotNull(BleUtils.controller.scanConfig);
        assertEquals(5000L, BleUtils.controller.scanConfig.scanDuration);
        assertTrue(BleUtils.controller.listeners.contains(activity));
    }
}
