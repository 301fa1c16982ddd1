/*
 * Lists Bluetooth tags with their MAC, advertised name, connection state and average RSSI, and
 * gives each row Connect, Config and Disconnect buttons for configuring an Eddystone beacon. Rows
 * are read by index from a Tags collection. Each button carries its row's Tag through setTag, so
 * the click handlers act on whatever tag the recycled row shows when it is clicked. The flow
 * expected by the row note is Connect, then Config, which hands the MAC to the Eddystone
 * configuration activity, then Disconnect, which waits five seconds before asking BT to drop the
 * connection.
 */
package cn.dalbenor.beacon;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.dalbenor.lib.Handler_mainLooper;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.Tags;

public class Adapter_EddystoneTagList extends BaseAdapter {
    Context _context;
    Tags _tags = new Tags();

    public Adapter_EddystoneTagList (Context context) {
        _context = context;
    }

    @Override
    public int getCount() {
        return _tags.count();
    }

    @Override
    public Object getItem(int i) {
        return _tags.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long)i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Tag tag = _tags.get(i);
        // When there is no tag at this index, no view is returned.
        if (tag == null) {return null;}

        if (view==null) {
            view = View.inflate(_context, R.layout.item_tag, null);
        }

        String bgColor = "#ffffdd";
        if (i % 2 != 0) {
            bgColor = "#ddddff";
        }
        view.setBackgroundColor(Color.parseColor(bgColor));

        TextView tv_mac = (TextView)view.findViewById(R.id.tv_mac);
        TextView tv_name = (TextView)view.findViewById(R.id.tv_name);
        final TextView tv_connection = (TextView) view.findViewById(R.id.tv_connection);
        final TextView tv_note = (TextView) view.findViewById(R.id.tv_note);
        TextView tv_beacon_rssi = (TextView)view.findViewById(R.id.tv_beacon_rssiValue);
        Button bn_connect = (Button) view.findViewById(R.id.bn_connect);
        Button bn_config = (Button) view.findViewById(R.id.bn_config);
        Button bn_disconnect = (Button) view.findViewById(R.id.bn_disconnect);

        // The tags are set again on every bind, so the buttons of a recycled row never act on the
        // tag that row showed before.
        bn_connect.setTag(tag);
        bn_config.setTag(tag);
        bn_disconnect.setTag(tag);

        tv_mac.setText(tag._mac);
        tv_name.setText(tag.getDeviceAdvertisingName());
        // Only Disconnected and Connecting clear the note; Connected and Disconnecting keep it, so
        // a "Configuring..." note survives redraws while the tag stays connected.
        if (tag.getConnectStatus() == TagConnectStatus.Disconnected) {
            tv_connection.setText("Disconnected");
            tv_note.setText("");
        } else if (tag.getConnectStatus() == TagConnectStatus.Connecting) {
            tv_connection.setText("Connecting...");
            tv_note.setText("");
        } else if (tag.getConnectStatus() == TagConnectStatus.Connected) {
            tv_connection.setText("Connected!");
        } else if (tag.getConnectStatus() == TagConnectStatus.Disconnecting) {
            tv_connection.setText("Disconnecting...");
        }

        tv_beacon_rssi.setText(Integer.toString(tag.getRssiAverageNew()));

        // Listeners are replaced on every bind, and the captured text views belong to this view,
        // which may later show a different tag.
        bn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan call gets false and zero intervals, and it runs before the connect
                // request.
                BT.setNeedScan_withInterval(false, 0, 0);

                Tag t = (Tag) v.getTag();
                BT.setNeedConnect(t._mac, true);
                // The label changes at once, before BT reports anything; the next bind shows
                // whatever status the tag reports by then.
                tv_connection.setText("Connecting...");
                tv_note.setText("");
            }
        });

        bn_config.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tag t = (Tag) v.getTag();

                // Only the MAC is handed over, and the note tells the user to press Disconnect
                // once the LED double-flashes.
                Activity_ConfigEddystone.getInstance().setConfigureTask(t._mac);
                tv_note.setText("Configuring...Click Disconnect button when led double flashing.");
            }
        });

        bn_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tag is read at click time: by the end of the delay the row may show another.
                final Tag t = (Tag) v.getTag();
                // The note appears at once, while the disconnect request itself is posted to the
                // main-looper handler and runs 5000 ms later.
                tv_note.setText("iBeacon is advertising with NEW parameters now.");

                //wait for beacon work under new settings
                Handler_mainLooper.sharedInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The null check covers a button whose tag was never set.
                        if (t != null) {
                            BT.setNeedConnect(t._mac, false);
                        }
                    }
                }, 5000);
            }
        });

        return view;
    }
}
