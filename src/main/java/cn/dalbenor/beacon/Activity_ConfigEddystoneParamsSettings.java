/*
 * Edits and persists the shared Eddystone parameter settings. onCreate wires the views, adds
 * listeners that normalize fields when they lose focus, and ends with loadSettings filling the
 * form from the cached EddystoneConfigParamSettings. OK runs saveSetting, which writes the form
 * back into that shared instance and its cache. It then asks Activity_ConfigEddystone, through its
 * static getInstance, to rebuild and show its param list before closing. Cancel closes without
 * saving. Tx power is kept as a byte in sign-and-magnitude form, which saveSetting encodes and
 * loadSettings decodes.
 */
package cn.dalbenor.beacon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import cn.dalbenor.lib.ConvertEx;

public class Activity_ConfigEddystoneParamsSettings extends Activity {
    EditText _etUidNamespace;
    EditText _etUidInstance;
    Spinner _spinnerTxPower;
    EditText _etTxInterval;
    RadioButton _rbHttps;
    RadioButton _rbHttp;
    EditText _etUrlPrefix;
    EditText _etUrlPostfixFrom;
    EditText _etUrlPostfixTo;
    Button _bnOK;
    Button _bnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_eddystone_param_settings);

        _etUidNamespace = (EditText)findViewById(R.id.et_config_eddystone_param_uid_namespace);
        _etUidInstance = (EditText)findViewById(R.id.et_config_eddystone_param_uid_instance);
        _spinnerTxPower = (Spinner)findViewById(R.id.spin_config_eddystone_param_tx_power);
        _etTxInterval = (EditText)findViewById(R.id.et_tx_interval);
        _rbHttps = (RadioButton)findViewById(R.id.rb_config_eddystone_param_https);
        _rbHttp = (RadioButton)findViewById(R.id.rb_config_eddystone_param_http);
        _etUrlPrefix = (EditText)findViewById(R.id.et_config_eddystone_param_url_prefix);
        _etUrlPostfixFrom = (EditText)findViewById(R.id.et_config_eddystone_param_url_postfix_from);
        _etUrlPostfixTo = (EditText)findViewById(R.id.et_config_eddystone_param_url_postfix_to);
        _bnOK = (Button)findViewById(R.id.bn_config_eddystone_param_ok);
        _bnCancel = (Button)findViewById(R.id.bn_config_eddystone_param_cancel);


        // On losing focus the text is lowercased first, so that "0X" is also caught, and then
        // "0x", spaces and dashes are stripped: "0xAB-CD EF" becomes "abcdef".
        _etUidNamespace.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    String s = _etUidNamespace.getText().toString().toLowerCase();
                    s = s.replace("0x","");
                    s = s.replace(" ","");
                    s = s.replace("-","");
                    _etUidNamespace.setText(s);
                }
            }
        });

        // The instance field gets the same normalization as the namespace.
        _etUidInstance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    String s = _etUidInstance.getText().toString().toLowerCase();
                    s = s.replace("0x","");
                    s = s.replace(" ","");
                    s = s.replace("-","");
                    _etUidInstance.setText(s);
                }
            }
        });

        // Clamps the interval to 100..10000 when focus leaves, so 50 becomes 100 and 20000 becomes
        // 10000; text that does not parse is left for saveSetting to replace with its default.
        _etTxInterval.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    // Leave empty or non-numeric text for saveSetting to default
                    Integer parsed = ConvertEx.stringToInt(_etTxInterval.getText().toString());
                    if (parsed==null) return;
                    int v = parsed;
                    if (v<100) v=100;
                    if (v>10000) v=10000;
                    _etTxInterval.setText(String.valueOf(v));
                }
            }
        });


        // Each radio button unchecks the other when it becomes checked, so https and http can't
        // both be selected.
        _rbHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    _rbHttp.setChecked(false);
                }
            }
        });
        _rbHttp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    _rbHttps.setChecked(false);
                }
            }
        });

        _bnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSetting();
                // Order matters here: the settings must be in the cache first, because
                // generateParamListFromSavedParamSetting reloads from it.
                Activity_ConfigEddystone.getInstance().generateParamListFromSavedParamSetting();
                Activity_ConfigEddystone.getInstance().displayCurrentParam();
                finish();
            }
        });

        _bnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards the edits, since nothing is written to the shared settings until OK.
                finish();
            }
        });

        loadSettings();
    }

    /**
     * Copies every form field into the shared settings instance and then saves it to the cache.
     */
    void saveSetting(){
        EddystoneConfigParamSettings s = EddystoneConfigParamSettings.sharedInstance();
        s._uidNamespace = _etUidNamespace.getText().toString();
        s._uidInstance = _etUidInstance.getText().toString();

        // Spinner items must be integer strings. Zero and positive powers are stored as they are.
        // A negative power is stored as its magnitude with bit 7 set, so -20 becomes 20 | 0x80 =
        // 0x94.
        int txPower = Integer.valueOf(_spinnerTxPower.getSelectedItem().toString());
        if (txPower>=0) s._txPower = (byte)txPower;
        else s._txPower = (byte)((byte)Math.abs(txPower) | 0x80);

        Integer txInterval = ConvertEx.stringToInt(_etTxInterval.getText().toString());
        // An empty or unparseable interval falls back to 1000.
        if (txInterval==null) s._txInterval = 1000;
        else s._txInterval = txInterval;

        s._https_or_http = _rbHttps.isChecked();

        s._urlPrefix = _etUrlPrefix.getText().toString();


        Integer from = ConvertEx.stringToInt(_etUrlPostfixFrom.getText().toString());
        Integer to = ConvertEx.stringToInt(_etUrlPostfixTo.getText().toString());

        // Empty postfix bounds become 0; when both are 0, the main screen uses the prefix alone as
        // a single URL.
        if (from==null) s._urlPostfix_from = 0;
        else s._urlPostfix_from = from;

        if (to==null) s._urlPostfix_to = 0;
        else s._urlPostfix_to = to;


        s.saveToCache(this);
    }

    void loadSettings(){
        EddystoneConfigParamSettings s = EddystoneConfigParamSettings.sharedInstance();
        s.loadFromCache(this);

        // Saved settings without a 20-character namespace count as absent, leaving the layout's
        // default values in the form.
        if (s._uidNamespace==null || s._uidNamespace.length()!=20) return;

        _etUidNamespace.setText(s._uidNamespace);
        _etUidInstance.setText(s._uidInstance);

        int txPowerValue;
        // Reverses saveSetting's encoding. With bit 7 clear the byte is the value itself;
        // otherwise the low 7 bits are the magnitude, so 0x94 decodes to -20.
        if ((s._txPower&0x80)==0){
            txPowerValue = s._txPower;
        }
        else{
            txPowerValue = -1*(s._txPower&0x7F);
        }
        // Selects the first spinner entry equal to the decoded power; if none matches, the
        // selection is left unchanged.
        for(int i=0;i< _spinnerTxPower.getAdapter().getCount();++i){
            Object obj = _spinnerTxPower.getAdapter().getItem(i);
            Integer iVal = Integer.valueOf(obj.toString());
            if (iVal.equals(txPowerValue)){
                _spinnerTxPower.setSelection(i);
                break;
            }
        }

        _etTxInterval.setText(String.valueOf(s._txInterval));

        // setChecked fires the listener above, which unchecks the other button.
        if(s._https_or_http){
            _rbHttps.setChecked(true);
        }
        else{
            _rbHttp.setChecked(true);
        }

        _etUrlPrefix.setText(s._urlPrefix);

        _etUrlPostfixFrom.setText(String.valueOf(s._urlPostfix_from));
        _etUrlPostfixTo.setText(String.valueOf(s._urlPostfix_to));

    }

}
