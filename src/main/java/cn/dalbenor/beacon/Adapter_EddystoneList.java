/*
 * Shows scanned Eddystone beacons in an Android list, one row per MAC address. Callers push
 * beacons through add_or_update, remove, clear and filter, and each of these notifies the list so
 * that it asks getCount, getItem and getView again. The beacons live in a ConcurrentHashMap keyed
 * by MAC, so a repeated MAC replaces that row's data instead of adding a row. Row positions follow
 * the map's iteration order, not the order in which beacons arrived.
 */
package cn.dalbenor.beacon;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dalbenor.lib.bluetooth.Eddystone;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class Adapter_EddystoneList extends BaseAdapter {
    Context _context;
    /**
     * Keyed by the beacon's _mac; the order of its values iterator decides which beacon sits at
     * each list position.
     */
    ConcurrentHashMap<String, Eddystone> _items = new ConcurrentHashMap<>();

    public Adapter_EddystoneList (Context context) {
        _context = context;
    }

    public void add_or_update (Eddystone e) {
        if (e == null) {return;}

        // A beacon already stored under the same MAC is overwritten, so its row is refreshed in
        // place.
        _items.put (e._mac, e);

        notifyDataSetChanged();
    }

    public Eddystone remove (String mac) {
        Eddystone e =  _items.remove(mac);

        // Only a real removal triggers a redraw; an unknown MAC just returns null.
        if (e != null) {
            notifyDataSetChanged();
        }

        return e;
    }

    public void clear () {
        _items.clear();

        notifyDataSetChanged();
    }

    public void filter (int minRssi) {
        Iterator<Eddystone> iterator = _items.values().iterator();

        while (iterator.hasNext()) {
            Eddystone e = iterator.next();
            // Drops beacons whose average RSSI is strictly below the threshold: with minRssi -80,
            // a beacon at -85 is removed and one at -80 stays.
            if (e.getAverageRssi() < minRssi) {
                iterator.remove();
            }
        }

        // Called even when nothing was removed.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= _items.size()) {
            return null;
        }

        // Walks the values iterator position+1 steps, so the cost grows with the position;
        // position 2 returns the third value the iterator yields.
        Iterator<Eddystone> iterator = _items.values().iterator();

        Eddystone e = iterator.next();
        for (int i=0; i<position; i++) {
            e = iterator.next();
        }

        return e;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the row and not the beacon.
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Eddystone e = (Eddystone)getItem(position);
        if (e == null) {return null;}

        if (convertView == null) {
            convertView = View.inflate(_context, R.layout.item_eddystone, null);
        }

        // Even positions get the yellow tint and odd positions the blue one; the color is set on
        // every bind because a recycled view may still carry the other color.
        String bgColor = "#ffffdd";
        if (position % 2 != 0) {
            bgColor = "#ddddff";
        }
        convertView.setBackgroundColor(Color.parseColor(bgColor));

        TextView tv_uid_namespace = (TextView) convertView.findViewById(R.id.tv_uid_namespace);
        TextView tv_uid_instance = (TextView) convertView.findViewById(R.id.tv_uid_instance);
        TextView tv_url = (TextView) convertView.findViewById(R.id.tv_url);
        TextView tv_rssi = (TextView) convertView.findViewById(R.id.tv_rssi);
        TextView tv_interval = (TextView) convertView.findViewById(R.id.tv_interval);

        tv_uid_namespace.setText(e._uidNamespace);
        tv_uid_instance.setText(e._uidInstance);
        tv_url.setText(e._url);
        tv_rssi.setText("RSSI = " + String.valueOf(e.getAverageRssi()));
        tv_interval.setText("Interval = " + e.getInterval_ms());

        return convertView;
    }

}
