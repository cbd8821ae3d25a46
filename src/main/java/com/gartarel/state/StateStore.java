/*
 * Keeps the plugin's persistent settings, its player allow list, its registry of installed plugins
 * and its pending file operations in memory, and mirrors all of them to state.yml in the data
 * folder. The constructor loads the file once. Every mutator changes memory under one lock and
 * then calls save(), which rewrites the whole file from the current state. All reads and writes of
 * the fields go through that same lock, and getters for collections return copies, so later
 * changes do not show through to callers. A failed save is only logged, so memory can be ahead of
 * the file until the next save succeeds.
 */
package com.gartarel.state;

import com.gartarel.config.AccessMode;
import com.gartarel.config.Language;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class StateStore {

    private static final String FILE_NAME = "state.yml";

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Single monitor for every field below; save() holds it while serialising, so the file always
     * reflects one consistent snapshot.
     */
    private final Object lock = new Object();

    private Language language;
    private boolean completed;
    private AccessMode mode = AccessMode.DEFAULT;
    /**
     * Player names are stored trimmed and lower-cased with Locale.ROOT, so lookups ignore case;
     * insertion order is kept for listing and saving.
     */
    private final Set<String> allowed = new LinkedHashSet<>();
    private String targetFolder = "plugins";
    private boolean noticeDelivered;
    /**
     * Keyed by InstalledPlugin.key(), so a second record with the same provider and project id
     * replaces the first.
     */
    private final Map<String, InstalledPlugin> installed = new LinkedHashMap<>();
    /**
     * Order is preserved: replacePending keeps an entry's position, and removal matches entries by
     * record equality.
     */
    private final List<PendingOperation> pending = new ArrayList<>();

    public StateStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        // The store is populated before the constructor returns; any key absent from the file
        // takes the default given in load().
        load();
    }

    private void load() {
        synchronized (lock) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

            this.language = Language.byCode(yaml.getString("language", ""));
            this.completed = yaml.getBoolean("setup-completed", false);
            this.mode = AccessMode.parse(yaml.getString("access-mode", "DEFAULT"));
            // The default covers only an absent key; the check below also maps an explicit empty
            // or blank value back to plugins.
            this.targetFolder = yaml.getString("target-folder", "plugins");
            if (targetFolder == null || targetFolder.isBlank()) {
                targetFolder = "plugins";
            }
            this.noticeDelivered = yaml.getBoolean("first-install-notice-delivered", false);

            allowed.clear();
            for (String name : yaml.getStringList("allowed-players")) {
                if (name != null && !name.isBlank()) {
                    // Normalised the same way isAllowed, allow and disallow normalise names, so
                    // blank entries are dropped and "Steve " and "steve" collapse into one entry.
                    allowed.add(name.trim().toLowerCase(Locale.ROOT));
                }
            }

            installed.clear();
            ConfigurationSection registry = yaml.getConfigurationSection("installed");
            if (registry != null) {
                // Section names are only the safeKey form written by save(); the map key is
                // rebuilt from the provider and project-id fields, and a missing name falls back
                // to the section name.
                for (String key : registry.getKeys(false)) {
                    ConfigurationSection row = registry.getConfigurationSection(key);
                    if (row == null) {
                        continue;
                    }
                    InstalledPlugin record = new InstalledPlugin(
                            row.getString("provider", ""),
                            row.getString("project-id", ""),
                            row.getString("slug", ""),
                            row.getString("name", key),
                            row.getString("version", ""),
                            row.getString("file", ""),
                            row.getString("sha256", ""),
                            row.getLong("size", 0),
                            row.getLong("installed-at", 0));
                    // If two sections yield the same provider:projectId, the later one wins.
                    installed.put(record.key(), record);
                }
            }

            pending.clear();
            // Rows without string staged and target paths are skipped. An absent previous-file or
            // data-folder becomes null, and numeric fields become 0 when absent or not numbers.
            // They are read through Number because YAML may produce either Integer or Long.
            for (Map<?, ?> row : yaml.getMapList("pending")) {
                Object staged = row.get("staged");
                Object target = row.get("target");
                if (!(staged instanceof String stagedFile) || !(target instanceof String targetFile)) {
                    continue;
                }
                Object data = row.get("data-folder");
                Object previous = row.get("previous-file");
                pending.add(new PendingOperation(
                        stagedFile,
                        targetFile,
                        previous instanceof String previousFile ? previousFile : null,
                        data instanceof String dataFolder ? dataFolder : null,
                        row.get("created-at") instanceof Number createdAt ? createdAt.longValue() : 0,
                        row.get("attempts") instanceof Number attempts ? attempts.intValue() : 0));
            }
        }
    }

    public void save() {
        synchronized (lock) {
            YamlConfiguration yaml = new YamlConfiguration();
            // Setting null removes the key, so the next load passes the empty default to
            // Language.byCode.
            yaml.set("language", language == null ? null : language.code());
            yaml.set("setup-completed", completed);
            yaml.set("access-mode", mode.name());
            yaml.set("target-folder", targetFolder);
            yaml.set("first-install-notice-delivered", noticeDelivered);
            // Copied into a list because the YAML writer emits lists, not sets.
            yaml.set("allowed-players", new ArrayList<>(allowed));

            for (InstalledPlugin record : installed.values()) {
                // Dots would be read as path separators, so provider p.x with project 1 is written
                // under installed.p_x_1; load() recomputes the real key from the stored fields.
                String base = "installed." + safeKey(record.key());
                yaml.set(base + ".provider", record.provider());
                yaml.set(base + ".project-id", record.projectId());
                yaml.set(base + ".slug", record.slug());
                yaml.set(base + ".name", record.name());
                yaml.set(base + ".version", record.version());
                yaml.set(base + ".file", record.fileName());
                yaml.set(base + ".sha256", record.sha256());
                yaml.set(base + ".size", record.size());
                yaml.set(base + ".installed-at", record.installedAt());
            }

            List<Map<String, Object>> rows = new ArrayList<>();
            for (PendingOperation operation : pending) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("staged", operation.stagedFile());
                row.put("target", operation.targetFile());
                // Optional paths are left out rather than written as null; load() turns their
                // absence back into null.
                if (operation.previousFile() != null) {
                    row.put("previous-file", operation.previousFile());
                }
                if (operation.dataFolder() != null) {
                    row.put("data-folder", operation.dataFolder());
                }
                row.put("created-at", operation.createdAt());
                row.put("attempts", operation.attempts());
                rows.add(row);
            }
            yaml.set("pending", rows);

            try {
                // A failed mkdirs only warns; the save that follows then fails and is reported by
                // the catch below.
                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    plugin.getLogger().warning("Could not create the plugin data directory");
                }
                // Writing a temporary sibling and moving it over state.yml means an interrupted
                // write leaves the previous file intact.
                File temp = new File(file.getParentFile(), FILE_NAME + ".tmp");
                yaml.save(temp);
                try {
                    Files.move(temp.toPath(), file.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException fallback) {
                    Files.move(temp.toPath(), file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException failure) {
                plugin.getLogger().warning("Could not save state.yml: "
                        + failure.getMessage());
            }
        }
    }

    /**
     * Used only for section names in the file, never as an in-memory map key.
     */
    private static String safeKey(String raw) {
        return raw.replace('.', '_').replace(':', '_');
    }

    public Language language() {
        synchronized (lock) {
            return language;
        }
    }

    /**
     * Setters release the lock before calling save(), which takes it again; save writes whatever
     * the state is at that moment, including changes made by other threads.
     */
    public void setLanguage(Language value) {
        synchronized (lock) {
            language = value;
        }
        save();
    }

    public boolean completed() {
        synchronized (lock) {
            return completed;
        }
    }

    public void setCompleted(boolean value) {
        synchronized (lock) {
            completed = value;
        }
        save();
    }

    public AccessMode mode() {
        synchronized (lock) {
            return mode;
        }
    }

    public void setMode(AccessMode value) {
        synchronized (lock) {
            mode = value;
        }
        save();
    }

    /**
     * Normalises the name like allow() does, so matching ignores case and surrounding whitespace;
     * null is never allowed.
     */
    public boolean isAllowed(String name) {
        if (name == null) {
            return false;
        }
        synchronized (lock) {
            return allowed.contains(name.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Returns true only when the normalised name was new, and only then is the file rewritten;
     * null and blank names are rejected.
     */
    public boolean allow(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        boolean added;
        synchronized (lock) {
            added = allowed.add(name.trim().toLowerCase(Locale.ROOT));
        }
        if (added) {
            save();
        }
        return added;
    }

    /**
     * A blank name trims to an empty string, which is never stored, so it returns false without
     * saving.
     */
    public boolean disallow(String name) {
        if (name == null) {
            return false;
        }
        boolean removed;
        synchronized (lock) {
            removed = allowed.remove(name.trim().toLowerCase(Locale.ROOT));
        }
        if (removed) {
            save();
        }
        return removed;
    }

    /**
     * Immutable copy in insertion order; later changes to the allow list do not affect it.
     */
    public List<String> allowedPlayers() {
        synchronized (lock) {
            return List.copyOf(allowed);
        }
    }

    public String targetFolder() {
        synchronized (lock) {
            return targetFolder;
        }
    }

    /**
     * Stores the value as given; the fallback to plugins for a null or blank value applies only
     * when load() reads it back.
     */
    public void setTargetFolder(String value) {
        synchronized (lock) {
            targetFolder = value;
        }
        save();
    }

    public boolean noticeDelivered() {
        synchronized (lock) {
            return noticeDelivered;
        }
    }

    /**
     * One-way flag; no method in this class clears it.
     */
    public void markNoticeDelivered() {
        synchronized (lock) {
            noticeDelivered = true;
        }
        save();
    }

    /**
     * Immutable copy of the values in registry order.
     */
    public Collection<InstalledPlugin> installed() {
        synchronized (lock) {
            return List.copyOf(installed.values());
        }
    }

    /**
     * Searches in two passes over registry order. The first pass looks for an exact match on name,
     * slug or file name ignoring case, or on the key. Only when nothing matches does the second
     * pass return the first record whose name contains the text. For example, "world" finds a
     * record named WorldEdit only in the second pass.
     */
    public InstalledPlugin findInstalled(String nameOrSlug) {
        if (nameOrSlug == null) {
            return null;
        }
        String needle = nameOrSlug.trim().toLowerCase(Locale.ROOT);
        synchronized (lock) {
            for (InstalledPlugin record : installed.values()) {
                if (record.name().toLowerCase(Locale.ROOT).equals(needle)
                        || record.slug().toLowerCase(Locale.ROOT).equals(needle)
                        || record.fileName().toLowerCase(Locale.ROOT).equals(needle)
                        || record.key().equalsIgnoreCase(needle)) {
                    return record;
                }
            }
            for (InstalledPlugin record : installed.values()) {
                if (record.name().toLowerCase(Locale.ROOT).contains(needle)) {
                    return record;
                }
            }
            return null;
        }
    }

    /**
     * Exact, case-sensitive lookup by provider:projectId; returns null when absent.
     */
    public InstalledPlugin findByKey(String key) {
        synchronized (lock) {
            return installed.get(key);
        }
    }

    /**
     * Replaces any record with the same key; LinkedHashMap keeps the original position of a
     * replaced key.
     */
    public void putInstalled(InstalledPlugin record) {
        synchronized (lock) {
            installed.put(record.key(), record);
        }
        save();
    }

    public void removeInstalled(String key) {
        synchronized (lock) {
            installed.remove(key);
        }
        save();
    }

    public List<PendingOperation> pending() {
        synchronized (lock) {
            return List.copyOf(pending);
        }
    }

    public void addPending(PendingOperation operation) {
        synchronized (lock) {
            pending.add(operation);
        }
        save();
    }

    /**
     * Matches by record equality across all six components, so an operation changed by withAttempt
     * must be removed by its new value.
     */
    public void removePending(PendingOperation operation) {
        synchronized (lock) {
            pending.remove(operation);
        }
        save();
    }

    /**
     * Keeps the entry's position in the list; if the old value is no longer present nothing
     * changes, but the file is still rewritten.
     */
    public void replacePending(PendingOperation operation, PendingOperation replacement) {
        synchronized (lock) {
            int index = pending.indexOf(operation);
            if (index >= 0) {
                pending.set(index, replacement);
            }
        }
        save();
    }

    /**
     * Same contents as installed() but keyed by provider:projectId; the copy is taken under the
     * lock and wrapped as read-only.
     */
    public Map<String, InstalledPlugin> installedSnapshot() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(installed));
        }
    }
}
