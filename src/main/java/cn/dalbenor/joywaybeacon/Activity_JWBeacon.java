/*
 * Configures one beacon over a Bluetooth link whose MAC arrives in the launching intent. onCreate
 * blocks touches, registers the activity as a BleListener and turns on auto-connect. When
 * onStateChanged sees state 2 it posts a background task, and onDataReceived then handles each
 * device reply by the code in byte 1: a password verdict, the parameter block in 15-byte parts, a
 * save acknowledgement and the firmware publish id. paramBuffer is the shared 72-byte parameter
 * image that the read path fills and decodes into the edit fields, while the save button validates
 * those fields, packs a fresh 72-byte image and sends it as five chunks. Once a latest firmware is
 * known, clicking the version text offers an update.
 */
package cn.dalbenor.joywaybeacon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.beacon.ui.BackgroundTask;
import app.beacon.ui.DeferredTask;
import app.beacon.ui.UpdateClickListener;
import app.beacon.ui.UpdateProgressListener;

import app.dfu.DfuManager;
import app.dfu.FirmwareInfo;

import bluetooth.BleListener;
import bluetooth.BleTag;
import bluetooth.TagEvent;

import cn.dalbenor.beacon.R;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import update.BleUtils;

import java.util.ArrayList;

public class Activity_JWBeacon extends AppCompatActivity implements BleListener, View.OnClickListener {
    public TextView titleText, macText, versionText, connectStatusText, noticeText;
    public EditText passwordEdit, nameEdit, uuidEdit, majorEdit, minorEdit, rssiEdit, txPowerEdit, advIntervalEdit;
    public Button saveButton;

    /**
     * Device address from the intent extra "MAC"; the listener callbacks ignore events whose
     * address differs from it.
     */
    public String macAddress;
    /**
     * Set from the intent extra "PASSWORD" in onCreate and not read anywhere else in this class.
     */
    public String password;
    /**
     * Parameter image read back from the device: password 0–11, name 12–23, UUID 24–39, major
     * 40–41, minor 42–43, RSSI 44, Tx power 45, advertising interval 46–47. The save path packs
     * the same offsets into its own 72-byte array.
     */
    public final byte[] paramBuffer = new byte[4 * 18];
    /**
     * Kept until the device reports its id in a 0x08 reply, and passed to every latest-version
     * request.
     */
    public int firmwarePublishId = 11000;
    /**
     * Only read in this class; while it is null, a click on the version text re-requests the
     * latest version instead of offering an update.
     */
    public FirmwareInfo firmwareInfo;

    /**
     * Byte 0 of every command this activity sends; incoming frames are matched only when their
     * byte 0 is also 0.
     */
    public final static int reserved = 0;

    @Override
    public void onDataReceived(String address, String text, byte[] data) {
        // Callbacks arrive for every tag the listener sees, so frames from other addresses are
        // dropped.
        if (!address.equals(macAddress)) {
            return;
        }

        // Every branch below reads bytes 0 to 3, so shorter frames are discarded before any index
        // is taken.
        if (data == null || data.length < 4) {
            return;
        }

        // Code 0x02 with sub-code 0x01 is the password verdict: byte 3 of 0x00 means accepted,
        // 0x01 means rejected.
        if (data[0] == 0 && data[1] == 0x02 && data[2] == 0x01 && data[3] == 0x00) {
            //Password is correct: connect pass
            byte[] buffer = new byte[] {reserved, 0x03};
            // An accepted password is answered with the two-byte command 0x03 to the same address.
            BleUtils.sendCommand(macAddress, buffer);
        }
        else if(data[0] == 0 && data[1] == 0x02 && data[2] == 0x01 && data[3] == 0x01) {
            //Password is incorrect: connect failed

            UpdateClickListener r = new UpdateClickListener(this, 1);

            // The dialog's OK button is handled by an UpdateClickListener in mode 1.
            new AlertDialog.Builder(this)
                    .setTitle("Incorrect password !")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("OK", r).show();
        }

        // Code 0x04 with status 0x00 carries one part of the parameter block: byte 4 is the part
        // index and the payload starts at byte 5.
        if (data[0] == 0 && data[1] == 0x04 && data[3] == 0x00 && data.length > 4) {
            int current_part_id = data[4];
            // Each part covers 15 bytes of paramBuffer, so part 2 lands at offset 30 and part 4 at
            // offset 60.
            int offset = 15 * current_part_id;
            // Byte 4 is signed, so values of 0x80 and above come out negative and are rejected.
            // Any index whose offset falls past the 72-byte buffer, such as part 5, is ignored
            // too.
            if (current_part_id < 0 || offset >= paramBuffer.length) {
                return;
            }
            // The copy is clamped to both the frame's payload and the buffer's end. For example,
            // part 4 in a 20-byte frame has 15 payload bytes but only 12 free bytes from offset
            // 60, so 12 are copied.
            int len = Math.min(data.length - 5, paramBuffer.length - offset);
            System.arraycopy(data, 5, paramBuffer, offset, len);

            Log.d("Dalbenor Beacon", "current_part_id = " + current_part_id);

            // Rounds 72 / 15 up: integer division gives 4, and since 4.8 exceeds 4 the count
            // becomes 5, which makes part 4 the last.
            int parts = paramBuffer.length / 15;
            if ((double) paramBuffer.length / 15.0 > (double) parts) {
                parts += 1;
            }

            // The buffer is decoded as it stands when the last index arrives, whichever earlier
            // parts have been received.
            if (current_part_id == (parts - 1)) {

                // read from buffer
                String newPassword = BleUtils.bytesToString(paramBuffer, 0, 12);
                // Password and name are 12-byte text fields and the UUID is 16 bytes shown as hex,
                // at the same offsets onClick packs.
                String newName = BleUtils.bytesToString(paramBuffer, 12, 12);
                String newUuid = BleUtils.bytesToHex(paramBuffer, 24, 16, null);
                int newMajor = BleUtils.readUInt16(paramBuffer, 40);
                int newMinor = BleUtils.readUInt16(paramBuffer, 42);
                // RSSI and Tx power are single signed bytes, so a stored 0xC4 reads as -60 rather
                // than 196.
                int newRssi = Byte.valueOf(paramBuffer[44]);
                int newTxPower = Byte.valueOf(paramBuffer[45]);
                int newAdvInterval = BleUtils.readUInt16(paramBuffer, 46);

                // update UI
                passwordEdit.setText(newPassword);
                nameEdit.setText(newName);
                uuidEdit.setText(newUuid);

                majorEdit.setText(BleUtils.formatNumber(newMajor));
                minorEdit.setText(BleUtils.formatNumber(newMinor));
                rssiEdit.setText(BleUtils.formatNumber(newRssi));
                txPowerEdit.setText(BleUtils.formatNumber(newTxPower));
                advIntervalEdit.setText(BleUtils.formatNumber(newAdvInterval));

                // notice
                noticeText.setText("Reading done.");
                // Ends the wait started in onCreate: the notice is hidden and touches are accepted
                // again.
                noticeText.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // With the fields filled, the command 0x07 is sent to the same address.
                BleUtils.sendCommand(macAddress, new byte[]{reserved, 0x07});
            }
        }

        // Code 0x06 with 0x01/0x00 confirms a save; a DeferredTask in mode 2 then runs on the main
        // thread after 2000 ms.
        if(data[0] == 0 && data[1] == 0x06 && data[2] == 0x01 && data[3] == 0x00)
        {
            //Saved successfully
            Toast.makeText(this, "Save successfully!", Toast.LENGTH_LONG).show();

            Handler handler = new Handler(Looper.getMainLooper());
            DeferredTask r = new DeferredTask(this, 2);
            handler.postDelayed(r, 2000);
        }

        // Code 0x08 with sub-code 0x05 carries the firmware publish id when byte 3 is 0x00 and the
        // frame has at least eight bytes. When byte 3 is 0x01 it reports a refusal instead.
        if(data[0] == 0 && data[1] == 0x08 && data[2] == 0x05 )
        {
            //got firmware publish id, check for the latest version
            if (data[3] == 0x00 && data.length >= 8) {
                // Bytes 4 to 7 are combined high byte first, each masked to stop sign extension:
                // 00 00 2A F8 gives 0x2AF8 = 11000.
                firmwarePublishId = ((data[4] & 0xFF) << 24) + ((data[5] & 0xFF) << 16) + ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
                versionText.setText(firmwarePublishId + "");
                // The lookup result is reported through an UpdateProgressListener in mode 4.
                DfuManager.requestLatestVersion(firmwarePublishId, new UpdateProgressListener(this, 4));
            }
            else if(data[3] == 0x01) {
                //got no firmware publish id
                Toast.makeText(this, "Gateway rejects to provide firmware publish id.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onStateChanged(String address, int state) {
        if (!address.equals(macAddress)) {
            return;
        }

        // The status label follows the tag's own stored state when the tag is known, not the state
        // argument.
        BleTag tag = BleUtils.getBluetoothTagByMac(address);
        if(tag != null)
        {
            updateConnectStatus(tag.state);
        }
        // On state 2 a BackgroundTask in mode 2 is posted with no delay, so it runs on a later
        // pass of the main looper instead of inside this callback.
        if(state == 2)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            BackgroundTask r = new BackgroundTask(2, this, address);
            handler.postDelayed(r, 0);
        }
    }

    @Override
    public void onTagUpdated(String address) {
        // Filters by address but takes no action for this device.
        if(!address.equals(macAddress))
            return;
    }

    @Override
    public void onTagRemoved(String address) {
        if(!address.equals(macAddress))
            return;
    }

    @Override
    public void onEvent(TagEvent event) {
        // The event payload is cast to String and used as an address; the check is the only action
        // here.
        String address = (String)event.payload;
        if(!address.equals(macAddress))
            return;
    }

    @SuppressLint("SetTextI18n")
    public void updateConnectStatus(int state) {
        // The label is the TagConnectStatus constant name in upper case; only state 2 is coloured
        // green, and every other state is red.
        connectStatusText.setText(TagConnectStatus.of(state).name().toUpperCase());
        if(state == 2) {
            connectStatusText.setTextColor(Color.parseColor("#00AA00"));
        }
        else
        {
            connectStatusText.setTextColor(Color.parseColor("#DD0000"));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        if (v == this.saveButton) {
            // Parse user input
            BleUtils.hideKeyboard(this);

            // Password and name each fill a 12-byte field of the image, so longer input is refused
            // before anything is sent.
            if(passwordEdit.getText().toString().length() > 12)
            {
                new AlertDialog.Builder(this).setTitle("Password can not be more than 12 characters.")
                        .setPositiveButton("OK", null).show();
                return;
            }
            if(nameEdit.getText().toString().length() > 12)
            {
                new AlertDialog.Builder(this).setTitle("Name can not be more than 12 characters.")
                        .setPositiveButton("OK", null).show();
                return;
            }

            // The 32-character check runs on the raw text, before the separators are stripped
            // further down.
            if(uuidEdit.getText().toString().length() != 32)
            {
                new AlertDialog.Builder(this).setTitle("UUID must be 32 characters.")
                        .setPositiveButton("OK", null).show();
                return;
            }
            int major;
            int minor;

            // Values are unboxed at once; the range checks below then pass only values that fit
            // their fields.
            Integer major_obj = BleUtils.parseNumber(majorEdit.getText().toString());
            Integer minor_obj = BleUtils.parseNumber(minorEdit.getText().toString());

            major = major_obj;
            minor = minor_obj;

            // Each is written as a 16-bit value, so 65535 is the highest.
            if(major < 0 || major > 65535 || minor < 0 || minor > 65535)
            {
                new AlertDialog.Builder(this).setTitle("Major ID, Minor ID must be in range 0~65535.")
                        .setPositiveButton("OK", null).show();
                return;
            }

            int rssi;
            Integer rssi_obj = BleUtils.parseNumber(rssiEdit.getText().toString());
            rssi = rssi_obj;
            // RSSI at one metre must lie between -100 and -10 so that it fits the signed byte at
            // offset 44.
            if(rssi > -10 || rssi < -100)
            {
                new AlertDialog.Builder(this).setTitle("Rssi at one meter must be in range -10~-100.")
                        .setPositiveButton("OK", null).show();
                return;
            }

            int txPower;
            Integer txPower_obj = BleUtils.parseNumber(txPowerEdit.getText().toString());
            txPower = txPower_obj;
            // Only these eight levels are accepted; each is stored as a signed byte at offset 45.
            if(txPower != -30 && txPower != -20 && txPower != -16 && txPower != -12 && txPower != -8 && txPower != -4 && txPower != 0 && txPower != 4)
            {
                new AlertDialog.Builder(this).setTitle("Tx Power can only be 4, 0, -4, -8, -12, -16, -20 or -30.")
                        .setPositiveButton("OK", null).show();
                return;
            }
            int advInterval;
            Integer advInterval_obj = BleUtils.parseNumber(advIntervalEdit.getText().toString());
            advInterval = advInterval_obj;
            // The 100 to 10000 ms range fits the two-byte field at offset 46.
            if(advInterval < 100 || advInterval > 10000)
            {
                new AlertDialog.Builder(this).setTitle("Adv Interval can only be in range 100~10000 milliseconds.")
                        .setPositiveButton("OK", null).show();
                return;
            }

            // prepare data
            byte[] data = new byte[4 * 18];
            // Uses the same layout as paramBuffer; any bytes the fields below do not touch,
            // including 48 to 71, stay zero.
            byte tmp[];
            tmp = BleUtils.stringToBytes(passwordEdit.getText().toString().trim());
            // Password goes to offset 0 and name to offset 12; each copy uses the encoded length.
            System.arraycopy(tmp, 0, data, 0, tmp.length);

            tmp = BleUtils.stringToBytes(nameEdit.getText().toString().trim());
            System.arraycopy(tmp, 0, data, 12, tmp.length);

            String strUUID = uuidEdit.getText().toString().trim();
            ArrayList<Byte> seq = new ArrayList<>();
            strUUID = strUUID.replace("-", "");
            strUUID = strUUID.replace(",", "");
            strUUID = strUUID.replace(" ", "");
            // Each pair of hex digits becomes one byte, high digit times 16 plus low digit: "E2"
            // gives 14 * 16 + 2 = 226, stored as byte -30.
            for (int i = 0; i < strUUID.length() / 2; i++) {
                String hex = strUUID.substring(i * 2, i * 2 + 2);
                int high = Character.digit(hex.charAt(0), 16) * 16;
                seq.add((byte) (high + Character.digit(hex.charAt(1), 16)));
            }

            // The UUID bytes occupy offsets 24 to 39.
            tmp = BleUtils.toByteArray(seq.toArray(new Byte[0]));
            System.arraycopy(tmp, 0, data, 24, tmp.length);

            // Major, minor and interval are written as two bytes each, at offsets 40, 42 and 46,
            // through shortToBytes.
            tmp = BleUtils.shortToBytes(major_obj);
            System.arraycopy(tmp, 0, data, 40, 2);
            tmp = BleUtils.shortToBytes(minor_obj);
            System.arraycopy(tmp, 0, data, 42, 2);
            // Both values passed the range checks above, so each fits a signed byte.
            data[44] = Byte.parseByte(rssi_obj.toString());
            data[45] = Byte.parseByte(txPower_obj.toString());
            tmp = BleUtils.shortToBytes(advInterval_obj);
            System.arraycopy(tmp, 0, data, 46, 2);

            // send data
            int i;
            byte[] buffer;

            // Bytes 0 to 63 go out as four 20-byte frames of 16 payload bytes each, tagged with
            // code 0x05, byte 0x11 and chunk index 0 to 3.
            for (i = 0; i < 4; ++i) {
                buffer = new byte[20];
                buffer[0] = reserved;
                buffer[1] = 0x05;
                buffer[2] = 0x11;
                buffer[3] = (byte) i;
                System.arraycopy(data, i * 16, buffer, 4, 16);
                BleUtils.sendCommand(macAddress, buffer);
            }
            // The loop leaves i at 4, so the last, 12-byte frame carries index 4 and image bytes
            // 64 to 71, with byte 2 set to 0x09.
            buffer = new byte[12];
            buffer[0] = reserved;
            buffer[1] = 0x05;
            buffer[2] = 0x09;
            buffer[3] = (byte) i;
            System.arraycopy(data, i * 16, buffer, 4, 8);
            BleUtils.sendCommand(macAddress, buffer);

            noticeText.setText("Saving parameters...");
            noticeText.setVisibility(View.VISIBLE);
            // Touches stay blocked while saving; within this class only the read-done branch of
            // onDataReceived clears the flag.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else if(v == versionText)
        {
            if(firmwareInfo == null)
            {
                //latest version not known yet
                new AlertDialog.Builder(this).setTitle("Can not connect server, please retry later.")
                        .setPositiveButton("OK", null).show();
                DfuManager.requestLatestVersion(firmwarePublishId, new UpdateProgressListener(this, 4));
            }
            else
            {
                // An available version that is equal to or lower than the device's publish id
                // counts as current.
                if(firmwareInfo.version <= firmwarePublishId)
                {
                    new AlertDialog.Builder(this).setTitle("It's already using the latest firmware.")
                            .setPositiveButton("OK", null).show();
                    return;
                }

                // Only a YES click reaches an UpdateClickListener in mode 0; NO just closes the
                // dialog.
                UpdateClickListener l = new UpdateClickListener(this, 0);
                new AlertDialog.Builder(this).setTitle("Update firmware?")
                        .setPositiveButton("YES", l)
                        .setNegativeButton("NO", null).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jwbeacon);
        // Pads the root view by the system bar insets so that content is not drawn under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        titleText = findViewById(R.id.tv_jwbeacon_title);
        macText = findViewById(R.id.tv_jwbeacon_mac);
        versionText = findViewById(R.id.tv_jwbeacon_fwpid_value);
        connectStatusText = findViewById(R.id.tv_jwbeacon_connect_status);
        saveButton = findViewById(R.id.bn_jwbeacon_save);
        passwordEdit = findViewById(R.id.et_jwbeacon_password_for_mobile_to_connect);

        CheckBox showPasswordCheck = ((CheckBox) findViewById(R.id.cb_jwbeacon_show_password_for_mobile_to_connect));
        nameEdit = findViewById(R.id.et_jwbeacon_name);
        uuidEdit = findViewById(R.id.et_jwbeacon_uuid);
        majorEdit = findViewById(R.id.et_jwbeacon_major);
        minorEdit = findViewById(R.id.et_jwbeacon_minor);
        rssiEdit = findViewById(R.id.et_jwbeacon_rssi_at_one_meter);
        txPowerEdit = findViewById(R.id.et_jwbeacon_tx_power);
        advIntervalEdit = findViewById(R.id.et_jwbeacon_adv_interval);

        noticeText = findViewById(R.id.tv_jwbeacon_notice_for_waiting);
        noticeText.setText("Reading parameters...");
        noticeText.setVisibility(View.VISIBLE);
        // block touches until the parameters have been read
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The save button and the version text both route clicks to onClick, which tells them
        // apart by reference.
        saveButton.setOnClickListener(this);
        versionText.setOnClickListener(this);

        Intent intent = getIntent();
        macAddress = intent.getStringExtra("MAC");
        password = intent.getStringExtra("PASSWORD");
        // A tag the engine no longer tracks shows no name, disconnected.
        BleTag tag = BleUtils.getBluetoothTagByMac(macAddress);
        titleText.setText(tag != null ? tag.getDeviceName() : "");
        macText.setText(macAddress);
        updateConnectStatus(tag != null ? tag.state : 4);

        // start listening
        BleUtils.setListenerEnabled(this, true);
        // Auto-connect for this address stays on until onDestroy turns it off, undoing these two
        // calls in reverse order.
        BleUtils.setAutoConnect(macAddress, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop listening
        BleUtils.setAutoConnect(macAddress, false);
        BleUtils.setListenerEnabled(this, false);
    }
}
