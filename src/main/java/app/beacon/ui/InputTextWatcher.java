/*
 * Keeps MainActivity's filter values in step with its two input fields as the user types. Mode 0
 * copies the name filter in lowercase, and any other mode parses the RSSI threshold. Only
 * afterTextChanged does any work; the other two callbacks are empty.
 */
package app.beacon.ui;

import android.text.Editable;
import android.text.TextWatcher;

import cn.dalbenor.joywaybeacon.MainActivity;

public final class InputTextWatcher implements TextWatcher
{
    public final MainActivity activity;
    
    public final int mode;
    
    public InputTextWatcher(MainActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    	
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    	
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        switch(mode)
        {
            case 0:
                
                // The same lowercasing as the scan button, so both paths store the filter in one
                // form.
                activity.nameFilter = activity.nameFilterEdit.getText().toString().toLowerCase();
                
                break;
                
            default:
                
                // Parsing runs after every edit, so text in between, such as an empty field or a
                // lone minus sign, makes Integer.parseInt throw NumberFormatException.
                activity.rssiThreshold = Integer.parseInt(activity.rssiValueText.getText().toString().trim());
                
                break;
        }
    }
}
