/*
 * Backs the device list. The list holds MAC address strings, and the device for each row is looked
 * up from BleUtils by that key when it is needed, so the adapter stores no device objects. getView
 * reuses row views through a DeviceViewHolder kept in the view tag and picks an icon and model
 * line from the name prefix. It then fills the basic and iBeacon fields, shows or hides the
 * optional sections, and attaches a new DeviceClickListener. devices, context and inflater are
 * public and are never assigned here, so they must be set before the list is drawn.
 */
package app.beacon.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.beacon.R;

import bluetooth.BleTag;
import update.BleUtils;

import java.util.ArrayList;

public final class DeviceListAdapter extends BaseAdapter
{
    /**
     * The keys are MAC addresses passed to BleUtils.getBluetoothTagByMac. The row count is the
     * size of this list, so removing a key removes its row even if the tag is still registered.
     */
    public ArrayList<String> devices;
    public Context context;
    public LayoutInflater inflater;
    
    @Override
    public int getCount()
    {
        return devices.size();
    }
    
    @Override
    public Object getItem(int index)
    {
        // Indexes out of range, including negative ones, return null instead of throwing.
        BleTag ret = null;
        
        if((index >= 0) && (index < devices.size()))
        {
            String key = devices.get(index);
            
            ret = BleUtils.getBluetoothTagByMac(key);
        }
        
        return ret;
    }
    
    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids do not follow a device when the list changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DeviceViewHolder holder;
        
        // General ListView optimization code.
        if (convertView == null)
        {
            // Views are inflated and looked up only when no recycled view is passed in. Later
            // calls take the holder from the tag and skip findViewById.
            holder = new DeviceViewHolder();
            
            convertView = inflater.inflate(R.layout.device_list_item, null);
            
            // 基本信息
            RelativeLayout rlBasicInfo = (RelativeLayout) convertView.findViewById(R.id.rl_basic_info);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_basic_type_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_basic_name);
            holder.mac = (TextView) convertView.findViewById(R.id.tv_basic_mac);
            holder.model = (TextView) convertView.findViewById(R.id.tv_basic_model);
            holder.rssi = (TextView) convertView.findViewById(R.id.tv_basic_rssi);
            holder.txInterval = (TextView) convertView.findViewById(R.id.tv_basic_txInterval);
            holder.connectButton = (Button) convertView.findViewById(R.id.bn_basic_connect);
            
            // iBeacon信息
            holder.ibeaconInfo = (RelativeLayout) convertView.findViewById(R.id.rl_ibeacon_info);
            holder.uuid = (TextView) convertView.findViewById(R.id.tv_ibeacon_uuid_value);
            holder.major = (TextView) convertView.findViewById(R.id.tv_ibeacon_major_value);
            holder.minor = (TextView) convertView.findViewById(R.id.tv_ibeacon_minor_value);
            holder.rssiAtOneMeter = (TextView) convertView.findViewById(R.id.tv_ibeacon_rssi_at_one_meter_value);
            
            // T-Sensor信息
            holder.tsensorInfo = (RelativeLayout) convertView.findViewById(R.id.rl_tsensor_info);
            TextView tvTsensorTemperatureValue = (TextView) convertView.findViewById(R.id.tv_tsensor_temperature_value);
            TextView tvTsensorHumidityValue = (TextView) convertView.findViewById(R.id.tv_tsensor_humidity_value);
            TextView tvTsensorAirPressureValue = (TextView) convertView.findViewById(R.id.tv_tsensor_air_pressure_value);
            TextView tvTsensorAltitudeValue = (TextView) convertView.findViewById(R.id.tv_tsensor_altitude_value);
            
            // Storing the holder in the tag is what lets the else branch recover it when this view
            // is recycled.
            convertView.setTag(holder);
        }
        else
        {
            holder = (DeviceViewHolder) convertView.getTag();
    	}
		
    	// Set device info in the views.
    	BleTag device = (BleTag) getItem(position);
    	
    	// The prefix checks run from top to bottom and the first match wins, so their order
    	// decides which icon a name gets.
    	String deviceName = device.getDeviceName();
    	
    	if(0 == deviceName.indexOf("DALBENOR") || 0 == deviceName.indexOf("JWBeacon"))
    	{
    	    holder.icon.setImageResource(R.drawable.ibeacon);
    	    holder.model.setText("iBeacon in configure mode.");
    	}
    	else if(0 == deviceName.indexOf("JW1400A"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1400a);
    	    holder.model.setText("Anti-lost alarm tag.");
    	}
    	else if(0 == deviceName.indexOf("JW1400DA"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1400da);
    	    holder.model.setText("Alarm while entering preset range.");
    	}
    	else if(0 == deviceName.indexOf("JW1401GU"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1401gu);
    	    holder.model.setText("Gateway report scanned data via usb port.");
    	}
        else if(0 == deviceName.indexOf("JW1401GW"))
        {
            holder.icon.setImageResource(R.drawable.jw1401gw);
            holder.model.setText("Gateway report scanned data via wifi.");
        }
    	else if(0 == deviceName.indexOf("JW1404B"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1404b);
    	    holder.model.setText("iBeacon, waterdrop shape.");
    	}
    	else if(0 == deviceName.indexOf("JW1404A"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1404a);
    	    holder.model.setText("Anti-lost alarm tag, waterdrop shape.");
    	}
    	else if(0 == deviceName.indexOf("JW1405B"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1405b);
    	    holder.model.setText("iBeacon, rectangle.");
    	}
    	else if(0 == deviceName.indexOf("JW1405A"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1405a);
    	    holder.model.setText("Anti-lost alarm tag, rectangle.");
    	}
        else if(0 == deviceName.indexOf("JW1407B") || 0 == deviceName.indexOf("STGBLE-"))
        {
            holder.icon.setImageResource(R.drawable.jw1407b);
            holder.model.setText("iBeacon, CR2477 long life.");
        }
        else if(0 == deviceName.indexOf("JW1407HT"))
        {
            holder.icon.setImageResource(R.drawable.jw1407ht);
            holder.model.setText("Bluetooth Hygrothermograph.");
        }
        else if(0 == deviceName.indexOf("JW1407PTA"))
        {
            holder.icon.setImageResource(R.drawable.jw1407pta);
            holder.model.setText("Bluetooth Barometric altitude thermometer.");
        }
        else if(0 == deviceName.indexOf("JW1409B"))
        {
    	    holder.icon.setImageResource(R.drawable.jw1409b);
    	    holder.model.setText("iBeacon, wristband.");
    	}
    	else if(0 == deviceName.indexOf("JW1409DA"))
    	{
    	    holder.icon.setImageResource(R.drawable.jw1409da);
    	    holder.model.setText("Distance alarm, wristband.");
    	}
    	else if(0 == deviceName.indexOf("JW-ALARM"))
    	{
    	    holder.icon.setImageResource(R.drawable.anti_lost_alarm);
    	    holder.model.setText("Anti-lost alarm.");
    	}
        else if(0 == deviceName.indexOf("T-Sensor"))
        {
            // This prefix reuses an icon that an earlier branch also uses, but it has its own
            // model text.
            holder.icon.setImageResource(R.drawable.jw1407ht);
            holder.model.setText("Bluetooth Thermometer.");
        }
    	else
    	{
    	    // Every branch sets both the icon and the model text, because a recycled row would
    	    // otherwise keep the previous device's values. Names that match no prefix get the
    	    // unknown icon and an empty model line.
    	    holder.icon.setImageResource(R.drawable.unknow_device);
    	    holder.model.setText(null);
    	}
        
        holder.name.setText(device.getDeviceName());
        holder.mac.setText(device.address);
        
        // Units are added by string concatenation, e.g. a reportedRssi of -65 shows "-65 dBm".
        holder.rssi.setText(device.reportedRssi + " dBm");
        holder.txInterval.setText(device.txInterval + " ms");
        
        // Visibility is set again on every bind, since a recycled row keeps whatever state it had
        // before.
        holder.connectButton.setVisibility(View.VISIBLE);
        
        if(device.isIBeacon)
        {
            holder.uuid.setText(device.uuid);
            holder.major.setText("" + device.major);
            holder.minor.setText("" + device.minor);
            // measuredPower is cast to int, so it prints as a whole number followed by " dBm".
            holder.rssiAtOneMeter.setText((int) device.measuredPower + " dBm");
            
            // Both branches set the visibility, so a recycled row cannot keep showing an iBeacon
            // section from another device.
            holder.ibeaconInfo.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ibeaconInfo.setVisibility(View.GONE);
        }
        
        // The section is shown only for names starting with this prefix and is hidden otherwise,
        // for the same recycling reason.
        if(device.getDeviceName().indexOf("T-Sensor") == 0)
        	holder.tsensorInfo.setVisibility(View.VISIBLE);
        else
            holder.tsensorInfo.setVisibility(View.GONE);
        
        // A new listener on each bind captures the current name and tag, so a recycled button
        // opens the row's present device.
        holder.connectButton.setOnClickListener(new DeviceClickListener(this, deviceName, device));
        
        return convertView;
    }
}
