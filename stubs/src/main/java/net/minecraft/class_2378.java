// Stand-in for Minecraft's Registry: entries by id, both ways.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * A repeated id overwrites here, where Minecraft's registry throws.
 */
public class class_2378<T> {
    private final Map<T, class_2960> ids = new HashMap<>();
    private final Map<String, T> entries = new HashMap<>();

    public void register(class_2960 id, T entry) {
        ids.put(entry, id);
        entries.put(id.toString(), entry);
    }

    public class_2960 method_10221(T entry) {
        return ids.get(entry);
    }

    public T get(String id) {
        return entries.get(id);
    }
}
