package com.gartarel.cleanup;

import com.gartarel.config.PluginSettings;
import com.gartarel.log.OperationLog;
import com.gartarel.util.YamlFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Deletions of replaced jars and of data folders of renamed plugins. They are queued while the old
 * jar may still be loaded and carried out by {@link #applyAll()} at the next start. The queue is
 * mirrored to cleanup.yml in the data folder after every change, so it lasts across restarts. A
 * deletion that fails stays queued for the next start.
 */
public final class CleanupQueue {

    private static final String FILE_NAME = "cleanup.yml";
    private static final String JAR = "jar";
    private static final String FOLDER = "data-folder";

    /** One queued deletion; path is absolute and normalized so cancels compare equal. */
    private record Entry(String kind, Path path, String reason, long queuedAt) {
    }

    private final OperationLog log;
    private final File file;
    /**
     * Single monitor for the queue and the file; callers queue and cancel from worker threads as
     * well as the main thread.
     */
    private final Object lock = new Object();
    private final List<Entry> entries = new ArrayList<>();

    public CleanupQueue(JavaPlugin plugin, PluginSettings settings, OperationLog log) {
        this.log = log;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        load();
    }

    public void enqueueJar(Path jar, String reason) {
        enqueue(JAR, jar, reason);
    }

    public void enqueueDataFolder(Path folder, String reason) {
        enqueue(FOLDER, folder, reason);
    }

    /** Withdraws a queued deletion of this jar, as callers do before writing a new jar there. */
    public void cancelJar(Path jar) {
        cancel(JAR, jar);
    }

    public void cancelDataFolder(Path folder) {
        cancel(FOLDER, folder);
    }

    /**
     * Deletes everything queued. A path that is already gone counts as deleted; a deletion that
     * fails is logged and kept for the next start.
     */
    public void applyAll() {
        synchronized (lock) {
            if (entries.isEmpty()) {
                return;
            }
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                try {
                    if (entry.kind().equals(JAR)) {
                        Files.deleteIfExists(entry.path());
                    } else {
                        deleteTree(entry.path());
                    }
                    iterator.remove();
                    log.info("Deleted " + entry.path() + " (" + entry.reason() + ")");
                } catch (IOException | RuntimeException failure) {
                    log.warn("Could not delete " + entry.path() + "; kept for the next start: "
                            + failure.getMessage());
                }
            }
            save();
        }
    }

    private void enqueue(String kind, Path path, String reason) {
        Path normalized = normalize(path);
        synchronized (lock) {
            // Queuing a path again only refreshes its reason, so it is deleted once.
            entries.removeIf(entry -> entry.kind().equals(kind) && entry.path().equals(normalized));
            entries.add(new Entry(kind, normalized, reason == null ? "" : reason,
                    System.currentTimeMillis()));
            save();
        }
    }

    private void cancel(String kind, Path path) {
        Path normalized = normalize(path);
        synchronized (lock) {
            if (entries.removeIf(entry -> entry.kind().equals(kind) && entry.path().equals(normalized))) {
                save();
            }
        }
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    /** Deletes the deepest entries first, so each folder is empty when its turn comes. */
    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path path : paths) {
            Files.deleteIfExists(path);
        }
    }

    private void load() {
        synchronized (lock) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            entries.clear();
            // Rows without a known kind or a string path are skipped.
            for (Map<?, ?> row : yaml.getMapList("queue")) {
                Object kind = row.get("kind");
                Object path = row.get("path");
                if (!(JAR.equals(kind) || FOLDER.equals(kind)) || !(path instanceof String pathText)) {
                    continue;
                }
                Object reason = row.get("reason");
                Object queuedAt = row.get("queued-at");
                entries.add(new Entry((String) kind, normalize(Paths.get(pathText)),
                        reason instanceof String reasonText ? reasonText : "",
                        queuedAt instanceof Number queuedMillis ? queuedMillis.longValue() : 0));
            }
        }
    }

    /** Called with the lock held. A failed save is only logged; memory stays ahead of the file. */
    private void save() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Entry entry : entries) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("kind", entry.kind());
            row.put("path", entry.path().toString());
            row.put("reason", entry.reason());
            row.put("queued-at", entry.queuedAt());
            rows.add(row);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("queue", rows);
        try {
            YamlFiles.save(yaml, file);
        } catch (IOException failure) {
            log.warn("Could not save " + FILE_NAME + ": " + failure.getMessage());
        }
    }
}
