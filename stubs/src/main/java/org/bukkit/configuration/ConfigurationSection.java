/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths: "a.b" is key b inside the section under key a. The
 * typed getters return the fallback (or 0, false, null) when the value is absent or of another
 * type.
 */
public interface ConfigurationSection {

    /** Keys of this section; with deep, also every dotted path below it. */
    Set<String> getKeys(boolean deep);

    /**
     * Values by key; with deep, by every dotted path below, nested sections included both as
     * section objects and through their own values.
     */
    Map<String, Object> getValues(boolean deep);

    Object get(String path);

    /** Sets a value, creating the sections on the way; null removes it. */
    void set(String path, Object value);

    /** A string, or a number or boolean as text. */
    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    boolean isList(String path);

    /** The list's strings, numbers and booleans as text; empty when there is no list. */
    List<String> getStringList(String path);

    /** The list's maps; empty when there is no list. */
    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
