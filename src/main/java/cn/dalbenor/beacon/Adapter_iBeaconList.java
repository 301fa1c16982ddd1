/*
 * Shows scanned iBeacons in an Android list, one row per MAC address, with UUID, major, minor,
 * average RSSI, MAC and advertising interval. Callers feed it through add_or_update_beacon,
 * remove_beacon, clear_beacons and filterBeacons, and each of these notifies the list so that it
 * asks getCount, getItem and getView again. Beacons are held in a ConcurrentHashMap keyed by MAC,
 * so a repeat sighting updates the existing row. Positions follow the map's iteration order rather
 * than the order of arrival.
 */
package cn.dalbenor.beacon;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dalbenor.lib.bluetooth.iBeacon;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class Adapter_iBeaconList extends BaseAdapter {
    Context _context;

    /**
     * Keyed by _mac; the order of its values iterator is what maps list positions to beacons.
     */
    ConcurrentHashMap<String, iBeacon> _beacons = new ConcurrentHashMap<>();

    public Adapter_iBeaconList (Context context) {
        _context = context;
    }

    public void add_or_update_beacon(iBeacon beacon) {
        if (beacon == null) {return;}

        // Putting under an existing MAC replaces the earlier beacon object, so a row never appears
        // twice.
        _beacons.put (beacon._mac, beacon);

        notifyDataSetChanged();
    }

    public iBeacon remove_beacon(String mac) {
        iBeacon tag = _beacons.remove(mac);

        // Notifies only when something was actually removed; an unknown MAC returns null without a
        // redraw.
        if (tag != null) {
            notifyDataSetChanged();
        }

        return tag;
    }

    public void clear_beacons() {
        _beacons.clear();

        notifyDataSetChanged();
    }

    public void filterBeacons(int minRssi) {
        Iterator<iBeacon> iterator = _beacons.values().iterator();

        while (iterator.hasNext()) {
            iBeacon beacon = iterator.next();
            // Strictly below the threshold is dropped: with minRssi -70, a beacon averaging -71
            // goes and one at -70 stays.
            if (beacon.getAverageRssi() < minRssi) {
                iterator.remove();
            }
        }

        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return _beacons.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= _beacons.size()) {
            return null;
        }

        Iterator<iBeacon> iterator = _beacons.values().iterator();

        // Steps through the values iterator position+1 times, so position 0 is the first value
        // yielded and later positions cost more.
        iBeacon beacon = iterator.next();
        for (int i=0; i<position; i++) {
            beacon = iterator.next();
        }

        return beacon;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it does not stay with a beacon when the order shifts.
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        iBeacon beacon = (iBeacon)getItem(position);
        if (beacon == null) {return null;}

        if (convertView == null) {
            convertView = View.inflate(_context, R.layout.item_beacon, null);
        }

        // Even rows get yellow and odd rows blue, set on every bind because recycled views keep
        // their old color.
        String bgColor = "#ffffdd";
        if (position % 2 != 0) {
            bgColor = "#ddddff";
        }
        convertView.setBackgroundColor(Color.parseColor(bgColor));

        TextView tv_uuid = (TextView)convertView.findViewById(R.id.tv_uuid);
        TextView tv_major = (TextView)convertView.findViewById(R.id.tv_major);
        TextView tv_minor = (TextView)convertView.findViewById(R.id.tv_minor);
        TextView tv_beacon_rssi = (TextView)convertView.findViewById(R.id.tv_tag_rssiValue);
        TextView tv_interval = (TextView)convertView.findViewById(R.id.tv_interval);
        TextView tv_mac = (TextView)convertView.findViewById(R.id.tv_mac);

        tv_uuid.setText(beacon._uuid);
        // Major and minor are shown as plain decimal integers.
        tv_major.setText(Integer.toString(beacon._major));
        tv_minor.setText(Integer.toString(beacon._minor));
        tv_beacon_rssi.setText(Integer.toString(beacon.getAverageRssi()));
        tv_mac.setText(beacon._mac);
        long interval = beacon.getInterval_ms();
        // A negative interval shows as blank text, while zero and above get an " ms" suffix, so
        // 1000 shows as "1000 ms".
        if (interval >= 0) {
            tv_interval.setText(Long.toString(interval) + " ms");
        } else {
            tv_interval.setText("");
        }

        return convertView;
    }

}
