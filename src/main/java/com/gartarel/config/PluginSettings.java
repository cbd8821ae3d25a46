/*
 * Holds operator settings from the plugin config, each clamped to a range or given a fallback.
 * They are kept in volatile fields so other threads see the values written by the latest reload.
 * The constructor loads once, and reload() replaces the fields one by one, so a concurrent reader
 * may briefly see a mix of old and new values. The class also resolves download folders and
 * confines them to the server root.
 */
package com.gartarel.config;

import com.gartarel.http.HttpPolicy;
import com.gartarel.state.StateStore;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed view of operator tunables from {@code config.yml}. Numeric values are clamped to fixed
 * ranges. Values are cached; reload replaces them.
 */
public final class PluginSettings {

  private final JavaPlugin plugin;

  /**
   * These initial values match the fallbacks in reload(); the constructor's reload overwrites them
   * straight away.
   */
  private volatile HttpPolicy httpPolicy = HttpPolicy.defaults();
  private volatile int pageSize = 8;
  private volatile int historyPageSize = 7;
  private volatile int progressBarSegments = 20;
  private volatile int progressUpdateMillis = 400;
  private volatile int logBufferLines = 500;
  private volatile String logUploadUrl = "https://api.mclo.gs/1/log";
  private volatile int updateIntervalMinutes = 180;
  private volatile boolean notifyOnJoin = true;
  private volatile boolean automaticUpdateChecks = true;
  private volatile String defaultTargetFolder = "plugins";
  private volatile boolean modrinthEnabled = true;
  private volatile String modrinthBase = "https://api.modrinth.com/v2";
  private volatile boolean hangarEnabled = true;
  private volatile String hangarBase = "https://hangar.papermc.io/api/v1";
  private volatile boolean curseForgeEnabled = true;
  private volatile String curseForgeBase = "https://api.curseforge.com/v1";
  private volatile String curseForgeKey = "";

  public PluginSettings(JavaPlugin plugin) {
    this.plugin = plugin;
    reload();
  }

  /** Re-reads the plugin configuration file. */
  public void reload() {
    // reloadConfig re-reads the file from disk, so getConfig returns current values instead of the
    // cached ones.
    plugin.reloadConfig();
    FileConfiguration config = plugin.getConfig();
    // Out-of-range values are pulled to the nearest bound; a read timeout of 2 becomes 5, and then
    // 5000 ms below.
    int connectSeconds = clamp(config.getInt("http.connect-timeout-seconds", 15), 1, 120);
    int readSeconds = clamp(config.getInt("http.read-timeout-seconds", 60), 5, 600);
    // Megabytes are converted to bytes below, so 200 becomes 209,715,200.
    long maxMegabytes = clamp(config.getLong("http.max-download-mb", 200L), 1L, 2048L);
    boolean allowPrivate = config.getBoolean("http.allow-private-hosts", false);
    httpPolicy =
        new HttpPolicy(
            connectSeconds * 1_000,
            readSeconds * 1_000,
            maxMegabytes * 1024L * 1024L,
            allowPrivate);
    pageSize = clamp(config.getInt("ui.page-size", 8), 3, 20);
    historyPageSize = clamp(config.getInt("ui.history-page-size", 7), 3, 20);
    progressBarSegments = clamp(config.getInt("ui.progress-bar-segments", 20), 8, 40);
    progressUpdateMillis = clamp(config.getInt("ui.progress-update-millis", 400), 150, 5_000);
    logBufferLines = clamp(config.getInt("logging.buffer-lines", 500), 50, 5_000);
    logUploadUrl = config.getString("logging.upload-url", "https://api.mclo.gs/1/log");
    // The interval is limited to between 5 minutes and one day (1,440 minutes).
    updateIntervalMinutes = clamp(config.getInt("updates.check-interval-minutes", 180), 5, 1_440);
    notifyOnJoin = config.getBoolean("updates.notify-on-join", true);
    automaticUpdateChecks = config.getBoolean("updates.enabled", true);
    defaultTargetFolder = config.getString("download.target-folder", "plugins");
    // Both a blank and a missing entry fall back to "plugins".
    if (defaultTargetFolder == null || defaultTargetFolder.isBlank()) {
      defaultTargetFolder = "plugins";
    }
    modrinthEnabled = config.getBoolean("providers.modrinth.enabled", true);
    // Trailing slashes are trimmed so callers can append "/path"; a blank or missing base becomes
    // "".
    modrinthBase = trimSlash(config.getString("providers.modrinth.base-url", "https://api.modrinth.com/v2"));
    hangarEnabled = config.getBoolean("providers.hangar.enabled", true);
    hangarBase = trimSlash(config.getString("providers.hangar.base-url", "https://hangar.papermc.io/api/v1"));
    curseForgeEnabled = config.getBoolean("providers.curseforge.enabled", true);
    curseForgeBase = trimSlash(config.getString("providers.curseforge.base-url", "https://api.curseforge.com/v1"));
    curseForgeKey = config.getString("providers.curseforge.api-key", "");
    // Null is normalized to "" so callers can test the key with isBlank without a null check.
    if (curseForgeKey == null) {
      curseForgeKey = "";
    }
  }

  private static String trimSlash(String value) {
    if (value == null || value.isBlank()) {
      return "";
    }
    String result = value.trim();
    // Removes every trailing slash, so "base//" becomes "base".
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  /**
   * For example, clamp(25, 3, 20) returns 20 and clamp(1, 3, 20) returns 3.
   */
  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static long clamp(long value, long minimum, long maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * The server root. The plugin data folder lives at {@code <root>/plugins/&lt;PluginDir&gt;}, so
   * two levels up from it is the server directory; the data folder itself is used when there is no
   * such parent.
   */
  public Path serverRoot() {
    // The path is made absolute and normalized, so startsWith in resolveFolder compares canonical
    // paths. For "<server>/plugins/X", the root is "<server>".
    Path data = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
    Path plugins = data.getParent();
    Path root = plugins == null ? null : plugins.getParent();
    return root == null ? data : root;
  }

  /**
   * Resolves a target folder relative to {@link #serverRoot()} and enforces that the result stays
   * inside it, rejecting traversal attempts such as {@code ../outside}.
   */
  public Path resolveFolder(String configured) {
    // A null or blank value falls back to the configured default folder; other values are trimmed.
    String value = configured == null || configured.isBlank() ? defaultTargetFolder : configured.trim();
    Path candidate = Paths.get(value);
    Path root = serverRoot();
    // Normalizing collapses "..", so "plugins/../../x" lands outside the root. Absolute paths are
    // accepted only when they point inside the root.
    Path resolved = (candidate.isAbsolute() ? candidate : root.resolve(candidate)).normalize();
    // Path.startsWith compares whole name components, so a sibling such as "<server>2" does not
    // count as inside "<server>".
    if (!resolved.startsWith(root)) {
      // This unchecked exception reaches the caller; nothing here catches it.
      throw new IllegalArgumentException("Target folder escapes the server root");
    }
    return resolved;
  }

  public Path targetFolder(StateStore state) {
    // A blank folder stored in state falls back to the configured default.
    return resolveFolder(state.targetFolder());
  }

  public HttpPolicy httpPolicy() {
    return httpPolicy;
  }

  public int pageSize() {
    return pageSize;
  }

  public int historyPageSize() {
    return historyPageSize;
  }

  public int progressBarSegments() {
    return progressBarSegments;
  }

  public int progressUpdateMillis() {
    return progressUpdateMillis;
  }

  public int logBufferLines() {
    return logBufferLines;
  }

  public String logUploadUrl() {
    return logUploadUrl;
  }

  public int updateIntervalMinutes() {
    return updateIntervalMinutes;
  }

  public boolean notifyOnJoin() {
    return notifyOnJoin;
  }

  public boolean automaticUpdateChecks() {
    return automaticUpdateChecks;
  }

  public String defaultTargetFolder() {
    return defaultTargetFolder;
  }

  public boolean modrinthEnabled() {
    return modrinthEnabled;
  }

  public String modrinthBase() {
    return modrinthBase;
  }

  public boolean hangarEnabled() {
    return hangarEnabled;
  }

  public String hangarBase() {
    return hangarBase;
  }

  public boolean curseForgeEnabled() {
    return curseForgeEnabled;
  }

  public String curseForgeBase() {
    return curseForgeBase;
  }

  public String curseForgeKey() {
    return curseForgeKey;
  }
}
