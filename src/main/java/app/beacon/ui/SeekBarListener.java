/*
 * Mirrors the RSSI seek bar into MainActivity's threshold text field as a negative number. The
 * other listeners then read the threshold from that field.
 */
package app.beacon.ui;

import android.widget.SeekBar;

import cn.dalbenor.joywaybeacon.MainActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    public final MainActivity activity;
    
    public SeekBarListener(MainActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Unary minus binds before the string concatenation, so progress 80 shows "-80".
        activity.rssiValueText.setText(0 - progress + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    	
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    	
    }
}
