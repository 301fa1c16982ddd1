/*
 * Displays a list of Bluetooth device addresses reported through the BleListener callback,
 * filtered by signal strength and by device name. onCreate fills the static BleUtils fields,
 * shortens the scan settings, binds views to listener objects that each receive this activity, and
 * starts a timer task. onEvent adds addresses to the adapter's list, and the other listener
 * callbacks do nothing. Each onResume requests whichever runtime permissions are not yet granted.
 * onStart builds one UpdateManager and runs it on a new thread, and onDestroy stops the timer and
 * detaches the listener.
 */
package cn.dalbenor.joywaybeacon;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.beacon.ui.ActionClickListener;
import app.beacon.ui.BackgroundTask;
import app.beacon.ui.DeviceListAdapter;
import app.beacon.ui.InputTextWatcher;
import app.beacon.ui.ScanTask;
import app.beacon.ui.SeekBarListener;
import app.beacon.ui.ToggleCheckListener;

import bluetooth.BleListener;
import bluetooth.BleTag;
import bluetooth.ScanStateTask;
import bluetooth.TagEvent;

import cn.dalbenor.beacon.R;

import update.BleUtils;
import update.UpdateManager;

import java.util.ArrayList;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements BleListener {
    /**
     * Set in onCreate to the activity being created.
     */
    public static MainActivity instance;

    public UpdateManager updateChecker;

    public TextView deviceCountText;
    public Button scanButton;
    public Button clearButton;
    public EditText nameFilterEdit;

    public CheckBox noNameFilterBox;
    public TextView rssiValueText;
    public SeekBar rssiSeekBar;

    public ListView deviceList;

    public DeviceListAdapter deviceAdapter;


    public boolean scanning = false;

    /**
     * onEvent drops a tag whose rssi is strictly below this value, so with the default -120 a tag
     * at -120 is kept and one at -121 is dropped.
     */
    public int rssiThreshold = -120;
    /**
     * Lowercased when read in onCreate. A null or blank value disables name matching, but a
     * non-blank value is matched untrimmed.
     */
    public String nameFilter = null;

    /**
     * A single Timer thread runs the scheduled task. After cancel() in onDestroy, this Timer
     * cannot schedule anything again.
     */
    public final Timer timer = new Timer();

    @Override
    public final void onEvent(TagEvent event) {
       // Inactive events are ignored.
       if (event.active) {
          if (event.tag.rssi < rssiThreshold)
             return;
          // When the box is checked, only devices with an empty name pass, and the typed filter is
          // skipped.
          if (noNameFilterBox.isChecked() && event.tag.getDeviceName().length() > 0)
             return;
          // Matching is case-insensitive because the name is lowercased here. For example, the
          // filter "tag" accepts "MyTAG-1".
          if (!noNameFilterBox.isChecked() && nameFilter != null && nameFilter.trim().length() > 0) {
             if (!event.tag.getDeviceName().toLowerCase().contains(nameFilter))
                return;
          }
          BleTag tag = event.tag;
          // The list is the adapter's own list and is changed in place. This method does not
          // notify the adapter itself.
          ArrayList devices = deviceAdapter.devices;
          // Each device address is listed only once
          if (!devices.contains(tag.address)) {
             devices.add(tag.address);
          } else {
             // For a duplicate address, only a debug line is logged under the AcmeBeacon tag.
             Log.d("AcmeBeacon", "\u5df2\u7ecf\u6dfb\u52a0\u8fc7\uff0c\u4e0d\u518d\u6dfb\u52a0\uff01");
          }
       }
    }

    /**
     * These four callbacks are required by BleListener and do nothing. A removed tag is therefore
     * not taken out of the list here.
     */
    @Override
    public final void onStateChanged(String address, int state) {
    }

    @Override
    public final void onTagUpdated(String address) {
    }

    @Override
    public final void onDataReceived(String address, String text, byte[] data) {
    }

    @Override
    public final void onTagRemoved(String address) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_device_list);
       instance = this;
       // The static BleUtils fields are filled in before setup runs, and this activity serves as
       // both context fields.
       BleUtils.key = "YOUR_APP_KEY";
       BleUtils.context = this;
       BleUtils.applicationContext = this;
       BleUtils.setup(this, true);
       BleUtils.setListenerEnabled(this, true);
       // The controller or its scan config may be null, and then the default scan timing stays.
       // Otherwise each scan lasts 5000 ms, and the cycle duration is 0.
       if (BleUtils.controller != null) {
          ScanStateTask scanConfig = BleUtils.controller.scanConfig;
          if (scanConfig != null) {
             scanConfig.scanDuration = 5000L;
             scanConfig.cycleDuration = 0L;
          }
       }
       this.deviceCountText = findViewById(R.id.tv_device_count_value);
       this.scanButton = findViewById(R.id.bn_scan);
       this.clearButton = findViewById(R.id.bn_clear);
       this.nameFilterEdit = findViewById(R.id.et_name_filter_value);
       this.noNameFilterBox = findViewById(R.id.cb_name_filter_no_name);
       this.rssiValueText = findViewById(R.id.tv_rssi_filter_value);
       this.rssiSeekBar = findViewById(R.id.sb_rssi_filter_seekbar);
       this.deviceList = findViewById(R.id.lv_device_list);
       // The adapter's fields are set directly. Its devices list is the one onEvent appends to.
       DeviceListAdapter adapter = new DeviceListAdapter();
       adapter.devices = new ArrayList<>();
       adapter.context = this;
       adapter.inflater = LayoutInflater.from(this);
       this.deviceAdapter = adapter;
       this.deviceList.setAdapter(this.deviceAdapter);
       // Every listener gets this activity, so the listeners can read and write its public fields.
       this.nameFilterEdit.addTextChangedListener(new InputTextWatcher(this, 0));
       this.rssiValueText.addTextChangedListener(new InputTextWatcher(this, 1));
       this.rssiSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
       this.scanButton.setOnClickListener(new ActionClickListener(this, 0));
       this.clearButton.setOnClickListener(new ActionClickListener(this, 1));
       this.noNameFilterBox.setOnCheckedChangeListener(new ToggleCheckListener(this));
       // The seek bar progress is negated to give an RSSI value, so progress 80 shows "-80". The
       // watcher is attached above, so this setText also passes through it.
       int rssiValue = -this.rssiSeekBar.getProgress();
       this.rssiValueText.setText("" + rssiValue);
       this.nameFilter = this.nameFilterEdit.getText().toString().toLowerCase();
       // The task first runs at once and then every 1000 ms on the timer thread, not the UI
       // thread.
       this.timer.schedule(new ScanTask(this, 0), 0L, 1000L);
    }

    @Override
    public final void onPause() {
       super.onPause();
    }

    @Override
    public final void onDestroy() {
       super.onDestroy();
       timer.cancel();
       // Stops further BLE callbacks into this destroyed activity.
       BleUtils.setListenerEnabled(this, false);
    }

    @Override
    public final void onResume() {
       super.onResume();
       // Below API 23 and from 23 to 30 the lists are the same. From 31, BLUETOOTH_SCAN and
       // BLUETOOTH_CONNECT are added. From 33, READ_MEDIA_IMAGES replaces the external-storage
       // permissions.
       String[] requiredPermissions;
       if (Build.VERSION.SDK_INT < 23) {
          requiredPermissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
          };
       } else if (Build.VERSION.SDK_INT < 31) {
          requiredPermissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
          };
       } else if (Build.VERSION.SDK_INT < 33) {
          requiredPermissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
          };
       } else {
          requiredPermissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.INTERNET
          };
       }
       if (requiredPermissions.length > 0) {
          ArrayList deniedPermissions = new ArrayList();
          if (requiredPermissions.length > 0) {
             for (String str : requiredPermissions) {
                // An empty permission name counts as not granted.
                if (str.isEmpty()
                        || ContextCompat.checkSelfPermission(BleUtils.applicationContext, str) != PackageManager.PERMISSION_GRANTED) {
                   deniedPermissions.add(str);
                }
             }
          }
          // Only missing permissions are requested, with code 99. Because this runs in onResume,
          // the check repeats each time the activity returns to the foreground, including after
          // the permission dialog closes.
          if (deniedPermissions.size() > 0) {
             String[] requestPermissions = (String[]) deniedPermissions.toArray(new String[0]);
             if (requestPermissions.length > 0)
                ActivityCompat.requestPermissions(MainActivity.this, requestPermissions, 99);
          }
       }
       // On HMS-branded Huawei devices at API 28 or above, an extra permission is checked and
       // requested through BleUtils with code 100.
       if (android.os.Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
                   && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                   && "HMS".equalsIgnoreCase(Build.BRAND)) {
          int checkSelfPermission = ContextCompat.checkSelfPermission(BleUtils.applicationContext, "ohos.permission.INTERNET");
          if (checkSelfPermission != PackageManager.PERMISSION_GRANTED)
             BleUtils.requestPermission(100, "ohos.permission.INTERNET");
       }
    }

    @Override
    public final void onStart() {
       super.onStart();
       // The null check keeps one UpdateManager for the life of this activity across start and
       // stop cycles.
       if (updateChecker == null) {
          UpdateManager mgr = new UpdateManager();
          mgr.cancelled = false;
          mgr.context = this;
          // Sets the XML source and the package name that the manager is given.
          mgr.xmlDataUrl = "https://updates.example/download/android_app_version_info/BeaconApp.xml";
          mgr.packageName = "cn.dalbenor.beacon";
          // Dialog texts come from string resources. The progress dialog uses the given layout and
          // progress view id.
          mgr.dialogTitle = getString(R.string.auto_update_app_dlg_title);
          mgr.messageFormat = getString(R.string.auto_update_app_dlg_msg);
          mgr.positiveText = getString(R.string.auto_update_app_dlg_ok_button);
          mgr.negativeText = getString(R.string.auto_update_app_dlg_later_button);
          mgr.downloadTitle = getString(R.string.auto_update_app_dlg_updating_progress_title);
          mgr.cancelText = getString(R.string.auto_update_app_dlg_updating_progress_cancal_button);
          mgr.dialogLayoutRes = R.layout.alert_softupdate_progress;
          mgr.progressId = R.id.update_progress;
          updateChecker = mgr;
          final int level = 3;
          // The check runs on its own thread, off the main thread. The same manager is passed as
          // both of the last two constructor arguments.
          new Thread(new BackgroundTask(level, updateChecker, updateChecker)).start();

       }
    }
 }
