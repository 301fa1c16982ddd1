/*
 * Keeps the gateway's MQTT spinner consistent with the mode byte at offset 0x30 of the loaded
 * parameter buffer, and undoes a choice that mode does not allow while showing a toast.
 */
package app.beacon.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.dalbenor.joywaybeacon.Activity_JW1401GW;

public final class MqttSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final Activity_JW1401GW activity;

    public MqttSpinnerListener(Activity_JW1401GW activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Before any parameters are loaded, every selection is accepted unchecked.
        if (activity.parameterBuffer.size() == 0) {

            return;
        }

        int mode = 0xFF & activity.parameterBuffer.get(0x30);
        // Mode 3 pins the spinner to position 3, and any other mode moves a choice of 3 back to 0.
        // setSelection fires this listener again, but the new position then passes both checks, so
        // the calls do not loop.
        if (mode == 3 && position != 3) {
            activity.mqttSpinner.setSelection(3);
            Toast.makeText(activity, "This gateway only support MQTT.",
                    Toast.LENGTH_LONG).show();
        } else if (mode != 3 && position == 3) {
            activity.mqttSpinner.setSelection(0);
            Toast.makeText(activity, "This gateway does not support MQTT.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {

    }
}
