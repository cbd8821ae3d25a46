/*
 * Extracts a plugin's name, version and dependency names from the YAML descriptor inside a jar
 * without loading any class from it. read opens the jar as a zip, takes plugin.yml or else
 * paper-plugin.yml, and parses it with Bukkit's YamlConfiguration. It then gathers the Bukkit
 * depend and softdepend lists, plus Paper dependencies in list or map form, into ordered sets. A
 * missing descriptor, a missing name, or any parse or I/O failure yields null.
 */
package com.gartarel.deps;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Safe metadata reader for Bukkit and Paper descriptors. Downloaded code is never loaded. */
public final class ManifestReader {
    /**
     * Descriptors larger than 64 KiB are rejected rather than parsed.
     */
    private static final int MAX_DESCRIPTOR_BYTES = 64 * 1024;
    /**
     * addAll caps each set it fills at this many names on its own, while add caps required and
     * optional together.
     */
    private static final int MAX_DEPENDENCIES = 100;

    private ManifestReader() {
    }

    public static PluginManifest read(Path jar) {
        if (jar == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            String text = descriptor(zip, "plugin.yml");
            if (text == null) {
                text = descriptor(zip, "paper-plugin.yml");
            }
            if (text == null) {
                return null;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(new StringReader(text));
            // A descriptor without a non-blank name is treated as unreadable.
            String name = trim(yaml.getString("name"));
            if (name == null) {
                return null;
            }
            Set<String> required = new LinkedHashSet<>();
            Set<String> optional = new LinkedHashSet<>();
            addAll(required, yaml.getStringList("depend"));
            addAll(optional, yaml.getStringList("softdepend"));
            // For a list, getConfigurationSection returns null, and for a map isList is false, so
            // each path is read in only one of the two forms.
            if (yaml.isList("dependencies.server")) {
                addPaperDependencies(required, optional, yaml.getMapList("dependencies.server"));
            }
            if (yaml.isList("dependencies.bootstrap")) {
                addPaperDependencies(required, optional, yaml.getMapList("dependencies.bootstrap"));
            }
            addPaperSections(required, optional, yaml.getConfigurationSection("dependencies.server"));
            addPaperSections(required, optional, yaml.getConfigurationSection("dependencies.bootstrap"));
            // The sets keep first-seen order and drop exact duplicates, though one name can appear
            // in both required and optional.
            return new PluginManifest(name, trim(yaml.getString("version")), List.copyOf(required), List.copyOf(optional));
        } catch (IOException | InvalidConfigurationException | RuntimeException failure) {
            return null;
        }
    }

    private static String descriptor(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // getSize is -1 when the zip entry records no size, so this check alone cannot bound the
        // read.
        if (entry == null || entry.isDirectory() || entry.getSize() > MAX_DESCRIPTOR_BYTES) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // Reading one byte past the limit detects content longer than 65536 bytes even when
            // the declared size was missing or wrong.
            byte[] bytes = in.readNBytes(MAX_DESCRIPTOR_BYTES + 1);
            if (bytes.length > MAX_DESCRIPTOR_BYTES) {
                return null;
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Rows without a non-blank string name are skipped. required counts as true only for a Boolean
     * true or the string "true" in any case, so a missing or other value files the name as
     * optional.
     */
    private static void addPaperDependencies(Set<String> required, Set<String> optional,
                                             List<Map<?, ?>> rows) {
        for (Map<?, ?> row : rows) {
            Object name = row.get("name");
            if (!(name instanceof String text) || text.isBlank()) {
                continue;
            }
            Object requiredValue = row.get("required");
            boolean isRequired = requiredValue instanceof Boolean flag
                    ? flag
                    : requiredValue instanceof String value && value.equalsIgnoreCase("true");
            add(required, optional, text, isRequired);
        }
    }

    /**
     * Each key under the section is a dependency name; unlike the list form, a missing required
     * flag defaults to true here.
     */
    private static void addPaperSections(Set<String> required, Set<String> optional,
                                         ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            boolean isRequired = section.getBoolean(key + ".required", true);
            add(required, optional, key, isRequired);
        }
    }

    private static void addAll(Set<String> target, List<String> values) {
        for (String value : values) {
            if (value != null && !value.isBlank() && target.size() < MAX_DEPENDENCIES) {
                target.add(value.trim());
            }
        }
    }

    /**
     * Once the two sets hold 100 names together, further names are dropped.
     */
    private static void add(Set<String> required, Set<String> optional, String name,
                            boolean isRequired) {
        if (required.size() + optional.size() >= MAX_DEPENDENCIES) {
            return;
        }
        String cleaned = name.trim();
        if (isRequired) {
            required.add(cleaned);
        } else {
            optional.add(cleaned);
        }
    }

    /**
     * Returns null for null or blank text so callers can test for absence with one check.
     */
    private static String trim(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
