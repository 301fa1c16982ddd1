/*
 * Finds BleTag objects by device address in a concurrent map; a null address returns null without
 * querying the map, which rejects null keys.
 */
package bluetooth;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 外围设备注册仓库，按地址查找Tag
 */
public final class TagRegistry {

    public volatile ConcurrentHashMap tags;


    public final BleTag getTag(String address) {
        return address != null ?(BleTag) this.tags.get(address) : null;
    }

}
