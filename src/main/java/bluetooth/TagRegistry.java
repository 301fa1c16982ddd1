package bluetooth;

import java.util.ArrayList;

public final class TagRegistry {
    public volatile ArrayList queue;
    public int cursor;
    public static TagRegistry instance;

    // 单例
    public static TagRegistry getInstance() {
        if (TagRegistry.instance == null) {
            TagRegistry registry = new TagRegistry();
            registry.queue = new ArrayList();
            registry.cursor = 0;
            TagRegistry.instance = registry;
        }

        return TagRegistry.instance;
    }
}
