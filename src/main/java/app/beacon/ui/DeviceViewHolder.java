/*
 * Caches the child views of one device list row so DeviceListAdapter can refill a recycled row
 * without repeated findViewById calls. The fields are grouped into the basic block and the two
 * optional sections that the adapter shows or hides.
 */
package app.beacon.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class DeviceViewHolder
{
    // 基本信息
    public ImageView icon;
    public TextView name;
    public TextView mac;
    public TextView rssi;
    public TextView txInterval;
    public TextView model;
    public Button connectButton;
    
    // iBeacon信息
    public RelativeLayout ibeaconInfo;
    public TextView uuid;
    public TextView major;
    public TextView minor;
    public TextView rssiAtOneMeter;
    
    // T-Sensor信息
    public RelativeLayout tsensorInfo;
}
