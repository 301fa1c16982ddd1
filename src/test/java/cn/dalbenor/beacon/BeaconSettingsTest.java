/*
 * Drives the iBeacon and Eddystone parameter screens by setting their fields and pressing their
 * buttons. It then checks the toasts, the SharedPreferences files the screens write and what the
 * matching config screens show. Each config screen is opened first, so its display can be read
 * after a save.
 */
package cn.dalbenor.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testing.Adverts;
import testing.Engine;

/**
 * The two settings screens of the beacon configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSettingsTest {
    @Before
    public void setUp() {
        Engine.startBeaconTool();
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void iBeaconSettingsRejectTheFirstBadFieldAndSaveRebuildsTheList() {
        Activity_ConfigIBeacon config = Robolectric.buildActivity(Activity_ConfigIBeacon.class).setup().get();
        Activity_ConfigIBeacon_ParamSettings settings = Robolectric.buildActivity(Activity_ConfigIBeacon_ParamSettings.class).setup().get();
        // The order of these fields matches valid, and the first column of failures indexes into
        // this array.
        EditText[] fields = {settings._edUUID, settings._edName, settings._edMajorMin, settings._edMajorMax, settings._edMinorMin,
                settings._edMinorMax, settings._etTxPower, settings._etInterval};
        String[] valid = {Adverts.UUID, "BEACON7", "3", "4", "7", "7", "-8", "30"};
        // Each row holds a field index, a bad value and the expected toast. 65533 is one past the
        // range, an empty major min fails the same range check, and minor min 7 over max 6 fails
        // the ordering check.
        String[][] failures = {
                {"0", "E2C56DB5-DFFB", "_uuid not valid, please check!"},
                {"1", "BEACON78", "Name must be less than 8 characters!"},
                {"3", "65533", "_major and minor should be in range 0~65532 !"},
                {"2", "", "_major and minor should be in range 0~65532 !"},
                {"5", "6", "For _major and minor, Min value should be less or equal to Max"},
                {"6", "-10", "Tx power should be -30, -20, -16, -12, -8, -4, 0 or +4."},
                {"7", "29", "_txInterval should be in range 30ms~10000ms"}};
        // Every field is reset to its valid value before one is broken. The toast can then only
        // come from that field's check, and the screen must stay open.
        for (String[] failure : failures) {
            for (int i = 0; i < fields.length; i++) {
                fields[i].setText(valid[i]);
            }
            fields[Integer.parseInt(failure[0])].setText(failure[1]);
            settings._bnSave.performClick();
            assertEquals(failure[2], ShadowToast.getTextOfLatestToast());
            assertFalse(settings.isFinishing());
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(valid[i]);
        }
        // With every field valid, the screen closes and stores the values. The config screen then
        // shows major 3 and minor 7, the low ends of the saved ranges.
        settings._bnSave.performClick();

        assertTrue(settings.isFinishing());
        SharedPreferences stored = settings.getSharedPreferences("BEACON_PARAM_SETTING", 0);
        assertEquals("BEACON7", stored.getString("_tagName", null));
        assertEquals(4L, stored.getLong("_majorMax", 0));
        assertEquals(-8, stored.getInt("_txPower", 0));
        assertEquals("3/7", config._tvMajor.getText() + "/" + config._tvMinor.getText());
    }

    @Test
    public void eddystoneSettingsNormaliseClampAndSaveOrCancel() {
        Activity_ConfigEddystone config = Robolectric.buildActivity(Activity_ConfigEddystone.class).setup().get();
        Activity_ConfigEddystoneParamsSettings settings = Robolectric.buildActivity(Activity_ConfigEddystoneParamsSettings.class).setup().get();
        settings._etUidNamespace.setText("0xAB-CD EF0011223344556677");
        settings._etTxInterval.setText("50");
        // The fields are normalised when their focus listener reports focus lost: the 0x prefix,
        // dash and space are dropped and the hex is lowered. The interval 50 is raised to 100, and
        // later 20000 is lowered to 10000.
        settings._etUidNamespace.getOnFocusChangeListener().onFocusChange(settings._etUidNamespace, false);
        settings._etTxInterval.getOnFocusChangeListener().onFocusChange(settings._etTxInterval, false);
        assertEquals("abcdef0011223344556677", settings._etUidNamespace.getText().toString());
        assertEquals("100", settings._etTxInterval.getText().toString());
        settings._etTxInterval.setText("20000");
        settings._etTxInterval.getOnFocusChangeListener().onFocusChange(settings._etTxInterval, false);
        assertEquals("10000", settings._etTxInterval.getText().toString());

        // HTTPS is checked by default, and the two buttons exclude each other.
        assertTrue(settings._rbHttps.isChecked());
        settings._rbHttp.setChecked(true);
        assertFalse(settings._rbHttps.isChecked());
        settings._spinnerTxPower.setSelection(4);
        assertEquals("-12", settings._spinnerTxPower.getSelectedItem().toString());
        settings._etUidNamespace.setText("00112233445566778899");
        settings._etUrlPrefix.setText("x.io");
        settings._etUrlPostfixFrom.setText("3");
        settings._etUrlPostfixTo.setText("5");
        settings._bnOK.performClick();

        assertTrue(settings.isFinishing());
        // Spinner position 4, shown as "-12", is stored as an int whose low byte is 0x8C.
        assertEquals((byte) 0x8C, (byte) settings.getSharedPreferences("EddystoneConfigParamSettings", 0).getInt("_txPower", 0));
        // The config screen shows the prefix, a slash and the postfix start. For the range 3 to 5
        // it holds two parameter sets.
        assertEquals("x.io/3", config._tvUrl.getText().toString());
        assertEquals(2, config._params.size());

        // A reopened screen loads the saved values. Cancel closes it without storing y.io and
        // without changing the config screen.
        Activity_ConfigEddystoneParamsSettings again = Robolectric.buildActivity(Activity_ConfigEddystoneParamsSettings.class).setup().get();
        assertEquals("-12", again._spinnerTxPower.getSelectedItem().toString());
        assertTrue(again._rbHttp.isChecked());
        again._etUrlPrefix.setText("y.io");
        again._bnCancel.performClick();
        assertTrue(again.isFinishing());
        assertEquals("x.io", again.getSharedPreferences("EddystoneConfigParamSettings", 0).getString("_urlPrefix", null));
        assertEquals("x.io/3", config._tvUrl.getText().toString());
    }
}
