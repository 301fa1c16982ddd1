/*
 * Edits the iBeacon parameters of a tag whose MAC arrives in the launching intent, and writes them
 * to the tag as prefixed command packets. onCreate reloads the SessionConfig singleton from the
 * BEACON_PARAM_SETTING preferences and fills the form from it. If the tag is known, its name,
 * UUID, major and minor replace the stored ones, and auto-connect is then enabled. onStateChanged
 * enables saving while connected. onClick validates the form, stores it in SessionConfig and
 * preferences, builds the raw packet with PacketBuilder and sends it in seven slices. The first
 * data frame received afterwards is taken as confirmation: the activity closes and auto-connect
 * stops.
 */
package cn.dalbenor.joywaybeacon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.packet.PacketBuilder;
import app.packet.SessionConfig;

import bluetooth.BleListener;
import bluetooth.BleTag;
import bluetooth.TagEvent;

import cn.dalbenor.beacon.R;
import cn.dalbenor.lib.ConvertEx;

import update.BleUtils;

import java.util.ArrayList;

public class Activity_iBeacon extends AppCompatActivity implements View.OnClickListener, BleListener {
    public EditText nameEdit, uuidEdit, majorEdit, minorEdit, txPowerEdit, intervalEdit;
    public CheckBox buzzerCheck;
    public TextView statusText;
    public Button saveButton;
    /**
     * Looked up by MAC in onCreate; null when the address is not known, in which case the stored
     * settings stay in the form.
     */
    public BleTag beaconInfo;
    public final static int reserved = 0;

    @Override
    public void onDataReceived(String address, String text, byte[] data) {
        // Any frame, from any address and with any content, is treated as the save confirmation.
        Toast.makeText(this, "Params saved.", Toast.LENGTH_SHORT).show();
        finish();
        // finish only schedules closing, so this call still runs.
        BleUtils.setAutoConnect(address, false);
    }

    @Override
    public void onStateChanged(String address, int state) {
        // Events are not filtered by address. State 2 enables saving and state 4 disables it;
        // other states leave the button and text as they were.
        if (state == 2) {
            statusText.setText("Connected.");
            statusText.setTextColor(Color.BLUE);
            saveButton.setEnabled(true);
        }
        else if (state == 4) {
            statusText.setText("Disconnected.");
            statusText.setTextColor(Color.RED);
            saveButton.setEnabled(false);
        }
    }

    @Override
    public void onTagUpdated(String address) {

    }

    @Override
    public void onTagRemoved(String address) {

    }

    @Override
    public void onEvent(TagEvent event) {

    }

    @Override
    public void onClick(View v) {
        // Compares view ids, so only the save button is handled.
        if(v.getId() == R.id.btn_save)
        {
            // Parse User Input
            String uuid=null;
            String strUUID = uuidEdit.getText().toString();

            // Dashes, spaces, dots and commas are removed and the text lowercased, so
            // "00112233-4455-6677-8899-AABBCCDDEEFF" (36 characters) becomes 32 hex characters.
            if(strUUID!=null && !strUUID.isEmpty())
            {
                strUUID = strUUID.replace("-", "");
                strUUID = strUUID.replace(" ", "");
                strUUID = strUUID.replace(".", "");
                strUUID = strUUID.replace(",", "");
                strUUID = strUUID.toLowerCase();

                if(strUUID.length() == 32)
                uuid = strUUID;
            }
            // Covers both empty input and text whose normalized length is not 32.
            if(uuid == null || uuid.length() != 32)
            {
                Toast.makeText(this, "_uuid not valid, please check!", Toast.LENGTH_LONG).show();
                return;
            }

            String name = nameEdit.getText().toString();

            // At most seven characters, matching the seven name bytes (25 to 31) cut from the
            // packet below.
            if(name.length() > 7)
            {
                Toast.makeText(this,"Name must be less than 8 characters!", Toast.LENGTH_LONG).show();
                return;
            }
            // An empty or non-numeric field is read as Integer.MIN_VALUE, so its range check fails.
            int major = BleUtils.parseNumber(majorEdit.getText().toString());
            int minor = BleUtils.parseNumber(minorEdit.getText().toString());
            int txPower = BleUtils.parseNumber(txPowerEdit.getText().toString());
            int interval = BleUtils.parseNumber(intervalEdit.getText().toString());
            boolean enabled = buzzerCheck.isChecked();

            // Each failed check shows a toast and returns before SessionConfig, preferences or the
            // tag are touched.
            if(major < 0 || major > 65532 || minor < 0 || minor > 65532)
            {
                Toast.makeText(this,"major and minor should be in range 0~65532 !", Toast.LENGTH_LONG).show();
                return;
            }

            if(txPower != -30 && txPower != -20 && txPower != -16 && txPower != -12 && txPower != -8 && txPower != -4 && txPower != 0 && txPower != 4)
            {
                Toast.makeText(this,"Tx power should be -30, -20, -16, -12, -8, -4, 0 or +4.", Toast.LENGTH_LONG).show();
                return;
            }

            // The lower bound is 30 ms, below the 100 ms that the JWBeacon screen allows.
            if(interval < 30 || interval > 10000)
            {
                Toast.makeText(this,"Interval should be in range 30ms~10000ms", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, "Please wait, sending data to tag.", Toast.LENGTH_SHORT).show();

            // uuid gets the raw text, not the normalized uuid.
            SessionConfig.getInstance().tagName = nameEdit.getText().toString();
            // SessionConfig numbers are reparsed from the field text with Integer.parseInt,
            // separately from the values validated above.
            SessionConfig.getInstance().uuid = uuidEdit.getText().toString();
            SessionConfig.getInstance().majorMin = Integer.parseInt(majorEdit.getText().toString());
            SessionConfig.getInstance().minorMin = Integer.parseInt(minorEdit.getText().toString());
            SessionConfig.getInstance().txPower = Integer.parseInt(txPowerEdit.getText().toString());
            SessionConfig.getInstance().interval =  Integer.parseInt(intervalEdit.getText().toString());
            SessionConfig.getInstance().useBuzzer = buzzerCheck.isChecked();

            // store the beacon params
            SessionConfig config = SessionConfig.getInstance();
            // commit writes synchronously, so the values are in storage before the packets are
            // sent.
            SharedPreferences.Editor editor = getSharedPreferences("BEACON_PARAM_SETTING", MODE_PRIVATE).edit();
            editor.putString("_tagName", config.tagName);
            editor.putString("_uuid", config.uuid);
            editor.putLong("_majorMin", config.majorMin);
            // majorMax and minorMax are not edited on this screen and are written back unchanged.
            editor.putLong("_majorMax", config.majorMax);
            editor.putLong("_minorMin", config.minorMin);
            editor.putLong("_minorMax", config.minorMax);
            editor.putInt("_txPower", config.txPower);
            editor.putInt("_interval", config.interval);
            editor.putBoolean("_useBuzzer", config.useBuzzer);
            editor.putBoolean("_useLed", config.useLed);
            editor.commit();

			// Every default set here is overwritten from the form below before any packet is
			// built.
			PacketBuilder builder = new PacketBuilder();

			//default values
			builder.uuid = "E2996584A507D240858F7FF47DC3E1CE";
			builder.major = 0L;
			builder.minor = 0L;
			builder.txPower = 0;
			builder.interval = 1000;
			builder.useBuzzer = true;
			builder.useLed = true;
			builder.text = "DALBENOR";

			// The target address is read from the intent again rather than kept in a field.
			String address = getIntent().getStringExtra("MAC");

			builder.text = nameEdit.getText().toString();
			// uuid gets the UUID text as typed, not the normalized uuid.
			builder.uuid = uuidEdit.getText().toString();
			builder.major = Long.parseLong(majorEdit.getText().toString());
			builder.minor = Long.parseLong(minorEdit.getText().toString());
			builder.txPower = Integer.parseInt(txPowerEdit.getText().toString());
			builder.interval = Integer.parseInt(intervalEdit.getText().toString());
			builder.useBuzzer = buzzerCheck.isChecked();
			builder.useLed = true;

            // Packets are sent in the order they are added: NAME, UUID1, UUID2, MAJORMINOR,
            // INTERVAL, MISCBITS, TXPOWER.
            ArrayList<byte[]> packets = new ArrayList<>();
            int i = 0;
			// Each packet is the byte list of a text prefix followed by a slice of the raw packet.
			ArrayList<Byte> subarray = PacketBuilder.stringToBytes("NAME+");
            ArrayList<Byte> rawdata = builder.toPacket();
			// Going by their prefixes, the slices are UUID 0–7 and 8–15, major and minor 16–19, Tx
			// power 20–21, interval 22–23, misc bits 24 and name 25–31.
			for(i = 25; i < 32; i++)//name
			{
                subarray.add(rawdata.get(i));
			}
            packets.add(ConvertEx.ByteListTobyteArray(subarray));

			subarray = PacketBuilder.stringToBytes("UUID1+");
            // toPacket is called again for each slice, but the builder is not changed in between,
            // so every call starts from the same fields.
            rawdata = builder.toPacket();
			for(i = 0; i < 8; i++)
			{
                subarray.add(rawdata.get(i));
			}
            packets.add(ConvertEx.ByteListTobyteArray(subarray));

			subarray = PacketBuilder.stringToBytes("UUID2+");
            rawdata = builder.toPacket();
			for(i = 8; i < 16; i++)
			{
                subarray.add(rawdata.get(i));
			}
            packets.add(ConvertEx.ByteListTobyteArray(subarray));

			subarray = PacketBuilder.stringToBytes("MAJORMINOR+");
            rawdata = builder.toPacket();
			for(i = 16; i < 20; i++)
			{
                subarray.add(rawdata.get(i));
			}
            packets.add(ConvertEx.ByteListTobyteArray(subarray));

			subarray = PacketBuilder.stringToBytes("INTERVAL+");
            rawdata = builder.toPacket();
			for(i = 22; i < 24; i++)
			{
                subarray.add(rawdata.get(i));
			}
			packets.add(ConvertEx.ByteListTobyteArray(subarray));

			subarray = PacketBuilder.stringToBytes("MISCBITS+");
            rawdata = builder.toPacket();
			subarray.add(rawdata.get(24));
			packets.add(ConvertEx.ByteListTobyteArray(subarray));

			subarray = PacketBuilder.stringToBytes("TXPOWER+");
			rawdata = builder.toPacket();
			for(i = 20; i < 22; i++)
			{
                subarray.add(rawdata.get(i));
			}
			packets.add(ConvertEx.ByteListTobyteArray(subarray));

            // Each packet goes to sendCommand in turn, with no wait for a reply.
            for(byte[] packet : packets)
            {
                BleUtils.sendCommand(address, packet);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibeacon);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // start listening
        BleUtils.setListenerEnabled(this, true);

        nameEdit = findViewById(R.id.et_Name);
        uuidEdit = findViewById(R.id.et_UUID);
        majorEdit =  findViewById(R.id.et_MajorID);
        minorEdit =  findViewById(R.id.et_MinorId);
        txPowerEdit =  findViewById(R.id.et_txPower);
        intervalEdit =  findViewById(R.id.et_Interval);
        buzzerCheck = findViewById(R.id.cb_Buzzer);
        statusText = findViewById(R.id.tv_connect_status);
        saveButton= findViewById(R.id.btn_save);

        // load the stored beacon params
        SessionConfig config = SessionConfig.getInstance();
        // Missing keys fall back to the defaults given here. A key stored with another type makes
        // its getter throw, and the catch then clears the whole preference file.
        SharedPreferences preferences = getSharedPreferences("BEACON_PARAM_SETTING", MODE_PRIVATE);
        try {
            config.tagName = preferences.getString("_tagName", "DALBENOR");
            config.uuid = preferences.getString("_uuid", "E2996584A507D240858F7FF47DC3E1CE");
            config.majorMin = preferences.getLong("_majorMin", 0L);
            config.majorMax = preferences.getLong("_majorMax", 0L);
            config.minorMin = preferences.getLong("_minorMin", 0L);
            config.minorMax = preferences.getLong("_minorMax", 0L);
            config.txPower = preferences.getInt("_txPower", 0);
            config.interval = preferences.getInt("_interval", 1000);
            config.useBuzzer = preferences.getBoolean("_useBuzzer", true);
            config.useLed = preferences.getBoolean("_useLed", true);
        } catch (Exception e) {
            // After clearing, the next load uses every default; fields assigned before the failure
            // keep their loaded values in SessionConfig.
            preferences.edit().clear().commit();
        }

        nameEdit.setText(SessionConfig.getInstance().tagName);
        uuidEdit.setText(SessionConfig.getInstance().uuid);
        majorEdit.setText(String.valueOf(SessionConfig.getInstance().majorMin));
        minorEdit.setText(String.valueOf(SessionConfig.getInstance().minorMin));
        txPowerEdit.setText(String.valueOf(SessionConfig.getInstance().txPower));
        intervalEdit.setText(String.valueOf(SessionConfig.getInstance().interval));
        buzzerCheck.setChecked(SessionConfig.getInstance().useBuzzer);
        // Stays until onStateChanged reports state 2 or 4.
        statusText.setText("Not Connected. Please re-power the beacon to enter configure mode, if it is a long time showing Not Connected.");
        saveButton.setOnClickListener(this);

        // connection
        Intent intent = getIntent();
        String address = intent.getStringExtra("MAC");
        beaconInfo = BleUtils.getBluetoothTagByMac(address);

        // When the tag is known, its device name, uuid, major and minor replace the stored
        // name, UUID, major and minor.
        if(beaconInfo != null)
        {
            nameEdit.setText(beaconInfo.getDeviceName());
            uuidEdit.setText(beaconInfo.uuid );
            majorEdit.setText("" + beaconInfo.major);
            minorEdit.setText("" + beaconInfo.minor);
        }

        // Auto-connect stays on until onDataReceived or onDestroy turns it off.
        BleUtils.setAutoConnect(address, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The MAC is read from the intent again here.
        BleUtils.setAutoConnect(getIntent().getStringExtra("MAC"), false);
        BleUtils.setListenerEnabled(this, false);
    }
}
