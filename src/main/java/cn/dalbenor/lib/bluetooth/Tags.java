package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tags by MAC, in the order they were first added.
 */
public class Tags {
    final LinkedHashMap<String, Tag> _tags = new LinkedHashMap<>();

    public void add_or_update(Tag tag) {
        _tags.put(tag._mac, tag);
    }

    public Tag remove(String mac) {
        return _tags.remove(mac);
    }

    public void clear() {
        _tags.clear();
    }

    public int count() {
        return _tags.size();
    }

    /**
     * The tag at the position, or null outside the list.
     */
    public Tag get(int position) {
        List<Tag> all = getAll();
        return position >= 0 && position < all.size() ? all.get(position) : null;
    }

    /**
     * A copy, so callers may change the list while they walk it.
     */
    public List<Tag> getAll() {
        return new ArrayList<>(_tags.values());
    }
}
