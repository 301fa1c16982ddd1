/*
 * Opens a device's settings screen when its connect button is pressed. The prefix of the device
 * name picks the activity class, then a password dialog is shown. The launch itself is left to
 * PasswordDialogListener, which receives this listener, the input box and the intent. The adapter
 * supplies the context for both the intent and the dialog.
 */
package app.beacon.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.dalbenor.joywaybeacon.Activity_JW1401GU;
import cn.dalbenor.joywaybeacon.Activity_JW1401GW;
import cn.dalbenor.joywaybeacon.Activity_JWBeacon;
import cn.dalbenor.joywaybeacon.Activity_iBeacon;

import bluetooth.BleTag;

public final class DeviceClickListener implements View.OnClickListener
{
    public final DeviceListAdapter adapter;
    public final String deviceName;
    public final BleTag device;
    
    public DeviceClickListener(DeviceListAdapter adapter, String deviceName, BleTag device)
    {
        this.adapter = adapter;
        this.deviceName = deviceName;
        this.device = device;
    }
    
    @Override
    public void onClick(View v)
    {
    	Intent intent;
    	
    	// indexOf == 0 is a starts-with test. Branches are tried in order and the first matching
    	// prefix wins. A name that starts with none of the listed prefixes falls through to the
    	// same activity as the long group below.
    	if(0 == deviceName.indexOf("JW1401GW"))
    	{
    		intent = new Intent(adapter.context, Activity_JW1401GW.class);
    	}
    	else if(0 == deviceName.indexOf("JW1401GU"))
    	{
    		intent = new Intent(adapter.context, Activity_JW1401GU.class);
    	}
    	else if(0 == deviceName.indexOf("DALBENOR"))
        {
            intent = new Intent(adapter.context, Activity_iBeacon.class);
        }
        else if(0 == deviceName.indexOf("JWBeacon")
        	|| 0 == deviceName.indexOf("JW1400B")
        	|| 0 == deviceName.indexOf("JW1404B")
            || 0 == deviceName.indexOf("JW1405B")
            || 0 == deviceName.indexOf("JW1407B")
            || 0 == deviceName.indexOf("JW1409B")
            || 0 == deviceName.indexOf("STGBLE-"))
        {
            intent = new Intent(adapter.context, Activity_JWBeacon.class);
        }
        else if(0 == deviceName.indexOf("T-Sensor") || 0 == deviceName.indexOf("G-Sensor") || 0 == deviceName.indexOf("JW1600G2"))
        {
            // A null intent for these three prefixes makes the click do nothing: no dialog is
            // shown and no activity is started.
            intent = null;
        }
        else
        {
            intent = new Intent(adapter.context, Activity_JWBeacon.class);
        }
    	
    	if (intent != null)
        {
		    // The EditText is created here and handed to the dialog listener so the typed password
		    // can be read when OK is pressed. Cancel has a null listener and only dismisses the
		    // dialog.
		    final EditText input = new EditText(adapter.context);
		    
		    DialogInterface.OnClickListener dialogListener = new PasswordDialogListener(this, input, intent);
		
		    new AlertDialog.Builder(adapter.context).setTitle("Password:").setView(input).setPositiveButton("OK", dialogListener).setNegativeButton("Cancel", null).show();
        }
    }
}
