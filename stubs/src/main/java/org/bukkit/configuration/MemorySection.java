/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section kept in memory: an ordered map whose values are leaves or nested sections. Not thread
 * safe; each caller uses its own instance.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The section's own keys and values, in insertion order, for the YAML reader and writer. */
    protected Map<String, Object> map() {
        return values;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        collect("", deep, result);
        return result;
    }

    private void collect(String prefix, boolean deep, Map<String, Object> result) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String path = prefix + entry.getKey();
            result.put(path, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collect(path + ".", true, result);
            }
        }
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" here, whereas Bukkit's MemorySection returns the
        // section itself for an empty path.
        MemorySection section = this;
        // Paths are always split on '.', while Bukkit splits on the root configuration's path
        // separator, which is '.' only by default.
        String[] keys = path.split("\\.", -1);
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(section.values.get(keys[index]) instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] keys = path.split("\\.", -1);
        for (int index = 0; index < keys.length - 1; index++) {
            Object child = section.values.get(keys[index]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                // A leaf in the way is replaced by a section.
                child = new MemorySection();
                section.values.put(keys[index], child);
            }
            section = (MemorySection) child;
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            section.values.remove(last);
        } else {
            section.values.put(last, value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? value.toString()
                : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> row) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection section ? section : null;
    }
}
