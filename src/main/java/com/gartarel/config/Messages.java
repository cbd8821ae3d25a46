package com.gartarel.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads per-language message bundles from {@code lang/<code>.yml} on the classpath and exposes
 * lookups by dot-separated key. Before a language is chosen, {@link #dual} shows both Turkish and
 * English.
 */
public final class Messages {

  private final EnumMap<Language, Map<String, String>> bundles;
  /**
   * Volatile so a language change made on one thread is seen by readers on others; null means none
   * chosen yet.
   */
  private volatile Language active;

  private Messages(EnumMap<Language, Map<String, String>> bundles, Language active) {
    this.bundles = bundles;
    this.active = active;
  }

  /** Loads every language bundle from the plugin jar. */
  public static Messages load(JavaPlugin plugin, Language active) {
    EnumMap<Language, Map<String, String>> loaded = new EnumMap<>(Language.class);
    for (Language language : Language.values()) {
      // Every language gets an entry, empty when its resource is missing, so lookups fall through
      // to English.
      loaded.put(language, read(plugin, language));
    }
    return new Messages(loaded, active);
  }

  private static Map<String, String> read(JavaPlugin plugin, Language language) {
    String resource = "lang/" + language.code() + ".yml";
    try (InputStream stream = plugin.getResource(resource)) {
      if (stream == null) {
        plugin.getLogger().warning("Missing language resource " + resource);
        return Collections.emptyMap();
      }
      YamlConfiguration yaml =
          YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
      Map<String, String> flat = new LinkedHashMap<>();
      // getValues(true) flattens nested sections into dotted keys; only string leaves are kept, so
      // lists and numbers are dropped.
      for (Map.Entry<String, Object> entry : yaml.getValues(true).entrySet()) {
        if (entry.getValue() instanceof String text) {
          flat.put(entry.getKey(), text);
        }
      }
      return flat;
    } catch (Exception failure) {
      plugin.getLogger().warning("Could not load " + resource + ": " + failure.getMessage());
      return Collections.emptyMap();
    }
  }

  public void setActive(Language language) {
    this.active = language;
  }

  public Language active() {
    return active;
  }

  /** Whether a language has actually been chosen. */
  public boolean selected() {
    return active != null;
  }

  /** Returns a message in the active language, with {@code {name}} placeholders substituted. */
  public String get(String key, Object... placeholders) {
    // Unlike dual, this uses English alone while no language is chosen.
    Language language = active == null ? Language.EN : active;
    return lookup(language, key, placeholders);
  }

  /** Returns a message in a specific language. */
  public String get(Language language, String key, Object... placeholders) {
    return lookup(language, key, placeholders);
  }

  /**
   * Before a language is selected this yields the Turkish and the English message on separate
   * lines. After selection it is the single active language.
   */
  public String dual(String key, Object... placeholders) {
    if (active != null) {
      return lookup(active, key, placeholders);
    }
    String turkish = lookup(Language.TR, key, placeholders);
    String english = lookup(Language.EN, key, placeholders);
    return turkish + "\n" + english;
  }

  private String lookup(Language language, String key, Object... placeholders) {
    Map<String, String> bundle = bundles.getOrDefault(language, Collections.emptyMap());
    String value = bundle.get(key);
    // Falls back to English, then to a fixed text, so the result is never null.
    if (value == null) {
      value = bundles.getOrDefault(Language.EN, Collections.emptyMap()).get(key);
    }
    if (value == null) {
      return "Message unavailable.";
    }
    String result = value;
    // Placeholders come as name, value pairs, and an odd trailing name is ignored. get("k",
    // "count", 3) turns {count} into 3. Pairs apply in order, so a value holding another {name}
    // may be replaced by a later pair.
    for (int index = 0; index + 1 < placeholders.length; index += 2) {
      result = result.replace("{" + placeholders[index] + "}", String.valueOf(placeholders[index + 1]));
    }
    return result;
  }
}
