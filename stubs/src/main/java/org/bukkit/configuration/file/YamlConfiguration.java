/*
 * Stand-in for the Bukkit/Paper API, written for GartaRel's development from the way the plugin
 * calls it. It is not the real API: only the members the plugin and the stand-in runner use.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration kept as YAML; SnakeYAML does the reading and writing. Mappings become nested
 * sections, except inside lists, where they stay maps.
 */
public class YamlConfiguration extends FileConfiguration {

    /** A file that is missing or unreadable gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException failure) {
                System.err.println("Cannot load " + file + ": " + failure.getMessage());
            }
        }
        return config;
    }

    /** Unreadable text gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException failure) {
            System.err.println("Cannot load configuration: " + failure.getMessage());
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException failure) {
            throw new InvalidConfigurationException(failure.getMessage(), failure);
        }
        map().clear();
        if (root == null) {
            return;
        }
        if (!(root instanceof Map<?, ?> top)) {
            throw new InvalidConfigurationException("The top level is not a mapping");
        }
        fill(this, top);
    }

    private static void fill(MemorySection section, Map<?, ?> source) {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection();
                fill(child, nested);
                section.set(key, child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = plain(this);
        return tree.isEmpty() ? "" : yaml().dump(tree);
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MemorySection child ? plain(child) : value);
        }
        return result;
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }
}
