package bluetooth;

import java.util.ArrayList;

public final class TagRegistry {
    public volatile ArrayList items;
    public int count;
    public static TagRegistry instance;

    // 单例
    public static TagRegistry getInstance() {
        if (TagRegistry.instance == null) {
            TagRegistry registry = new TagRegistry();
            registry.items = new ArrayList();
            registry.count = 0;
            TagRegistry.instance = registry;
        }

        return TagRegistry.instance;
    }
}
