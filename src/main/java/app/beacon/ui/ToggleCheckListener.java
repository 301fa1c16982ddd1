/*
 * Disables MainActivity's name filter field while the toggle is checked and enables it when
 * unchecked. The stored filter value is left as it is.
 */
package app.beacon.ui;

import android.widget.CompoundButton;

import cn.dalbenor.joywaybeacon.MainActivity;

public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener
{
    public final MainActivity activity;
    
    public ToggleCheckListener(MainActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(isChecked)
            activity.nameFilterEdit.setEnabled(false);
        else
            activity.nameFilterEdit.setEnabled(true);
    }
}
