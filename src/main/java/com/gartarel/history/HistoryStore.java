/*
 * Keeps every recorded operation in memory, oldest first, and mirrors the rows to history.yml in
 * the data folder. The constructor loads the file once; each record appends one row and rewrites
 * the whole file under the same lock, so rows written from worker threads and the main thread never
 * interleave. A failed save is only logged, so memory can be ahead of the file until the next save
 * succeeds.
 */
package com.gartarel.history;

import com.gartarel.util.YamlFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class HistoryStore {

    private static final String FILE_NAME = "history.yml";

    private final JavaPlugin plugin;
    private final File file;
    /** Guards rows and the file. */
    private final Object lock = new Object();
    /** Oldest first, in the order the rows were recorded. */
    private final List<HistoryEntry> rows = new ArrayList<>();

    /**
     * One page of rows, newest first. page is 1-based and pages is at least 1, even with no rows.
     */
    public record Page(List<HistoryEntry> entries, int page, int pages, int total) {
    }

    public HistoryStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        load();
    }

    private void load() {
        synchronized (lock) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            rows.clear();
            // A missing time reads as 0, which the history screen shows as "?".
            for (Map<?, ?> row : yaml.getMapList("entries")) {
                rows.add(new HistoryEntry(
                        row.get("time") instanceof Number time ? time.longValue() : 0,
                        text(row, "action"),
                        text(row, "name"),
                        text(row, "version"),
                        text(row, "source"),
                        text(row, "target"),
                        text(row, "status")));
            }
        }
    }

    private static String text(Map<?, ?> row, String key) {
        Object value = row.get(key);
        return value == null ? "" : value.toString();
    }

    /** Appends one row stamped with the current time and saves the file. */
    public void record(String action, String name, String version, String source, String target, String status) {
        synchronized (lock) {
            rows.add(new HistoryEntry(System.currentTimeMillis(), action, name, version, source, target, status));
            save();
        }
    }

    /**
     * Returns the requested page of {@code size} rows, newest first. A page below 1 gives the first
     * page and one past the last gives the last page.
     */
    public Page page(int page, int size) {
        int perPage = Math.max(1, size);
        synchronized (lock) {
            int total = rows.size();
            int pages = Math.max(1, (total + perPage - 1) / perPage);
            int current = Math.max(1, Math.min(pages, page));
            List<HistoryEntry> entries = new ArrayList<>();
            // Row total-1 is the newest, so page 1 starts there and walks backwards.
            int first = total - 1 - (current - 1) * perPage;
            for (int index = first; index >= 0 && index > first - perPage; index--) {
                entries.add(rows.get(index));
            }
            return new Page(List.copyOf(entries), current, pages, total);
        }
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<Map<String, Object>> list = new ArrayList<>();
        for (HistoryEntry entry : rows) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("time", entry.timestamp());
            row.put("action", entry.action());
            row.put("name", entry.name());
            row.put("version", entry.version());
            row.put("source", entry.source());
            row.put("target", entry.target());
            row.put("status", entry.status());
            list.add(row);
        }
        yaml.set("entries", list);
        try {
            YamlFiles.save(yaml, file);
        } catch (IOException failure) {
            plugin.getLogger().warning("Could not save " + FILE_NAME + ": " + failure.getMessage());
        }
    }
}
