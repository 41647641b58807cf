// Stand-in for Minecraft's NbtCompound: named values of a few types (byte, int, float, string, compound)
// that copy deeply.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps only byte, int, float, string and compound tags, in insertion order; Minecraft's compound
 * holds every tag type and promises no key order.
 */
public class class_2487 {
    final Map<String, Object> values = new LinkedHashMap<>();

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((key, value) -> copy.values.put(key, value instanceof class_2487 nested ? nested.method_10553() : value));
        return copy;
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void put(String key, class_2487 value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public float getFloat(String key) {
        return values.get(key) instanceof Float value ? value : 0.0f;
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Byte value && value != 0;
    }

    public class_2487 getCompound(String key) {
        return values.get(key) instanceof class_2487 value ? value : new class_2487();
    }
}
