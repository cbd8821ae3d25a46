package com.gartarel.undo;

import com.gartarel.GartaRel;
import com.gartarel.config.ConfigFile;
import com.gartarel.config.Messages;
import com.gartarel.config.PluginSettings;
import com.gartarel.deps.ManifestReader;
import com.gartarel.deps.PluginManifest;
import com.gartarel.log.OperationLog;
import com.gartarel.state.InstalledPlugin;
import com.gartarel.state.PendingOperation;
import com.gartarel.state.StateStore;
import com.gartarel.util.Digests;
import com.gartarel.util.YamlFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Journal of undoable operations, newest first, that {@code /xd undo} takes back one at a time.
 * Each record keeps what its undo must find unchanged (a file's size and hash, the installed
 * record, the pending operation, the setting or the allow list); when that is no longer so, the
 * record is stale and is dropped without changing anything. The journal is mirrored to undo.yml in
 * the data folder, and copies taken by {@link #backup(Path)} are kept in its undo-backups folder.
 */
public final class UndoService {

    /**
     * Status is "ok", "restart" (done, but in force only after a restart), "stale", "none" (the
     * journal is empty) or "failed" with a reason. Reload asks the caller to reload the plugin.
     */
    public record Outcome(String kind, String subject, String status, String reason, boolean reload) {
    }

    private static final String FILE_NAME = "undo.yml";
    private static final String BACKUP_FOLDER = "undo-backups";

    private static final String ALLOW_ADD = "allow-add";
    private static final String ALLOW_REMOVE = "allow-remove";
    private static final String CONFIG = "config";
    private static final String INSTALL = "install";
    private static final String STAGED = "staged";
    private static final Set<String> KINDS = Set.of(ALLOW_ADD, ALLOW_REMOVE, CONFIG, INSTALL, STAGED);

    private final GartaRel plugin;
    private final StateStore state;
    private final OperationLog log;
    private final File file;
    private final Path backups;
    /**
     * Single monitor for the journal and its file; records arrive from worker threads and undo runs
     * off the main thread.
     */
    private final Object lock = new Object();
    /** Newest first. Each row is written to the file as it is. */
    private final List<Map<String, Object>> journal = new ArrayList<>();

    public UndoService(GartaRel plugin, PluginSettings settings, StateStore state, Messages messages,
                       OperationLog log) {
        this.plugin = plugin;
        this.state = state;
        this.log = log;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        this.backups = plugin.getDataFolder().toPath().resolve(BACKUP_FOLDER);
        load();
    }

    /**
     * Copies a file into the backup folder and returns the copy's path, or "" when there is no
     * file. A failed copy throws, so the caller does not overwrite a file it could not restore.
     */
    public String backup(Path source) throws IOException {
        if (source == null || !Files.isRegularFile(source)) {
            return "";
        }
        Files.createDirectories(backups);
        Path copy = Files.createTempFile(backups, "", "-" + source.getFileName());
        try {
            Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            Files.deleteIfExists(copy);
            throw failure;
        }
        return copy.toAbsolutePath().toString();
    }

    /** Deletes a copy made by {@link #backup(Path)}; blank means none was taken. */
    public void discard(String backup) {
        if (backup == null || backup.isBlank()) {
            return;
        }
        try {
            Files.deleteIfExists(Paths.get(backup));
        } catch (IOException failure) {
            log.warn("Could not delete undo backup " + backup + ": " + failure.getMessage());
        }
    }

    /**
     * Records a file written into place. The caller has already stored the new installed record
     * under key; undo removes the file, or moves the backup back over it, and restores previous
     * (or drops key's record when previous is null).
     */
    public void recordInstall(Path target, String backup, InstalledPlugin previous, String key,
                              String name, String version) {
        Map<String, Object> row = row(INSTALL, name, version);
        row.put("target", absolute(target).toString());
        row.put("backup", backup == null ? "" : backup);
        row.put("key", key);
        fingerprint(row, target);
        putRecord(row, "installed-", state.findByKey(key));
        putRecord(row, "previous-", previous);
        push(row);
    }

    /**
     * Records a staged update. The caller has already added its pending operation and stored the
     * new installed record; undo drops both together with the staged file and withdraws the queued
     * cleanups of the old jar and data folder (either may be null).
     */
    public void recordStaged(Path stagedFile, Path target, InstalledPlugin previous, Path queuedJar,
                             Path queuedFolder, String name, String version) {
        Map<String, Object> row = row(STAGED, name, version);
        row.put("staged", absolute(stagedFile).toString());
        row.put("target", absolute(target).toString());
        if (queuedJar != null) {
            row.put("queued-jar", absolute(queuedJar).toString());
        }
        if (queuedFolder != null) {
            row.put("queued-folder", absolute(queuedFolder).toString());
        }
        // The caller gives no key. A previous record has the same one; otherwise it is the record
        // that the caller has just stored for the target's file name.
        String key = previous != null ? previous.key() : keyOf(target.getFileName().toString());
        row.put("key", key);
        fingerprint(row, stagedFile);
        putRecord(row, "installed-", key.isEmpty() ? null : state.findByKey(key));
        putRecord(row, "previous-", previous);
        push(row);
    }

    public void recordAllowAdd(String name) {
        push(row(ALLOW_ADD, name, "-"));
    }

    public void recordAllowRemove(String name) {
        push(row(ALLOW_REMOVE, name, "-"));
    }

    /** Records a config.yml value written at the dotted path; undo writes previous back. */
    public void recordConfig(String path, String previous, String value) {
        Map<String, Object> row = row(CONFIG, path, "-");
        row.put("previous", previous == null ? "" : previous);
        row.put("value", value == null ? "" : value);
        push(row);
    }

    public int pending() {
        synchronized (lock) {
            return journal.size();
        }
    }

    /**
     * Takes back the newest record. A failed undo changes nothing and stays on top so it can be
     * tried again; any other outcome removes the record, and every outcome but "none" is written
     * to the history.
     */
    public Outcome undoNext() {
        Map<String, Object> row;
        Outcome outcome;
        synchronized (lock) {
            if (journal.isEmpty()) {
                return new Outcome("", "", "none", "", false);
            }
            row = journal.get(0);
            String kind = text(row, "kind");
            String subject = text(row, "subject");
            try {
                outcome = switch (kind) {
                    case ALLOW_ADD -> undoAllow(subject, false);
                    case ALLOW_REMOVE -> undoAllow(subject, true);
                    case CONFIG -> undoConfig(row);
                    case INSTALL -> undoInstall(row);
                    default -> undoStaged(row);
                };
            } catch (IOException | RuntimeException failure) {
                String reason = failure.getMessage() == null
                        ? failure.getClass().getSimpleName() : failure.getMessage();
                outcome = new Outcome(kind, subject, "failed", reason, false);
            }
            if (!outcome.status().equals("failed")) {
                journal.remove(0);
                // A restored backup has been moved away already; a stale record's copy is no
                // longer needed.
                discard(text(row, "backup"));
                save();
            }
        }
        String target = text(row, "target");
        if (target.isEmpty()) {
            target = outcome.kind().equals(CONFIG) ? "config.yml" : "allow-list";
        }
        switch (outcome.status()) {
            case "failed" -> log.warn("Undo of " + outcome.kind() + " " + outcome.subject()
                    + " failed: " + outcome.reason());
            case "stale" -> log.info("Undo of " + outcome.kind() + " " + outcome.subject()
                    + " dropped: it changed since it was recorded");
            default -> log.info("Undid " + outcome.kind() + " " + outcome.subject()
                    + (outcome.status().equals("restart") ? " (in force after a restart)" : ""));
        }
        // The history screen knows ok and failed; a restart-bound undo is done, so it counts as ok.
        plugin.history().record("undo", outcome.subject(), text(row, "version"), outcome.kind(),
                target, outcome.status().equals("restart") ? "ok" : outcome.status());
        return outcome;
    }

    /** Undoes an add by removing the name, or a removal ({@code restore}) by adding it back. */
    private Outcome undoAllow(String name, boolean restore) {
        String kind = restore ? ALLOW_REMOVE : ALLOW_ADD;
        if (state.isAllowed(name) == restore) {
            return stale(kind, name);
        }
        if (restore) {
            state.allow(name);
        } else {
            state.disallow(name);
        }
        return new Outcome(kind, name, "ok", "", false);
    }

    /** The previous value is in force only after a reload, which the outcome asks for. */
    private Outcome undoConfig(Map<String, Object> row) throws IOException {
        String path = text(row, "subject");
        Path config = plugin.getDataFolder().toPath().resolve("config.yml");
        if (!text(row, "value").equals(ConfigFile.getString(config, path))) {
            return stale(CONFIG, path);
        }
        ConfigFile.setString(config, path, text(row, "previous"));
        return new Outcome(CONFIG, path, "ok", "", true);
    }

    private Outcome undoInstall(Map<String, Object> row) throws IOException {
        String name = text(row, "subject");
        String key = text(row, "key");
        Path target = Paths.get(text(row, "target"));
        String backup = text(row, "backup");
        if (!unchanged(row, target)
                || !backup.isEmpty() && !Files.isRegularFile(Paths.get(backup))
                || !same(record(row, "installed-"), state.findByKey(key))) {
            return stale(INSTALL, name);
        }
        // A jar the server has loaded stays in force until a restart, whether it is removed or
        // replaced by its backup.
        boolean restart = running(target) || !backup.isEmpty() && running(Paths.get(backup));
        // The file changes first: if that fails, nothing has changed and the record stays.
        if (backup.isEmpty()) {
            Files.delete(target);
        } else {
            Files.move(Paths.get(backup), target, StandardCopyOption.REPLACE_EXISTING);
            // A repair that renamed the jar queued the old plugin's data folder; that plugin is
            // back, so its data folder is kept.
            PluginManifest manifest = ManifestReader.read(target);
            if (manifest != null) {
                plugin.cleanup().cancelDataFolder(
                        plugin.getDataFolder().getParentFile().toPath().resolve(manifest.name()));
            }
        }
        restoreRecord(row, key);
        return new Outcome(INSTALL, name, restart ? "restart" : "ok", "", false);
    }

    /** The jar in use is untouched until the pending operation runs, so the undo is in force now. */
    private Outcome undoStaged(Map<String, Object> row) throws IOException {
        String name = text(row, "subject");
        String key = text(row, "key");
        Path staged = Paths.get(text(row, "staged"));
        PendingOperation operation = findPending(staged, Paths.get(text(row, "target")));
        if (operation == null || !unchanged(row, staged)
                || !same(record(row, "installed-"), key.isEmpty() ? null : state.findByKey(key))) {
            return stale(STAGED, name);
        }
        Files.deleteIfExists(staged);
        state.removePending(operation);
        if (!text(row, "queued-jar").isEmpty()) {
            plugin.cleanup().cancelJar(Paths.get(text(row, "queued-jar")));
        }
        if (!text(row, "queued-folder").isEmpty()) {
            plugin.cleanup().cancelDataFolder(Paths.get(text(row, "queued-folder")));
        }
        if (!key.isEmpty()) {
            restoreRecord(row, key);
        }
        return new Outcome(STAGED, name, "ok", "", false);
    }

    private static Outcome stale(String kind, String subject) {
        return new Outcome(kind, subject, "stale", "", false);
    }

    private void restoreRecord(Map<String, Object> row, String key) {
        InstalledPlugin previous = record(row, "previous-");
        if (previous != null) {
            state.putInstalled(previous);
        } else {
            state.removeInstalled(key);
        }
    }

    /** The newest pending operation for this staged file and target, or null once it is gone. */
    private PendingOperation findPending(Path staged, Path target) {
        List<PendingOperation> operations = state.pending();
        for (int index = operations.size() - 1; index >= 0; index--) {
            PendingOperation operation = operations.get(index);
            if (absolute(Paths.get(operation.stagedFile())).equals(staged)
                    && absolute(Paths.get(operation.targetFile())).equals(target)) {
                return operation;
            }
        }
        return null;
    }

    /** The key of the last installed record with this file name, or "" when there is none. */
    private String keyOf(String fileName) {
        String key = "";
        for (InstalledPlugin record : state.installed()) {
            if (fileName.equals(record.fileName())) {
                key = record.key();
            }
        }
        return key;
    }

    /** Whether a plugin named as the jar's descriptor says is loaded by the server. */
    private boolean running(Path jar) {
        PluginManifest manifest = ManifestReader.read(jar);
        if (manifest == null) {
            return false;
        }
        for (Plugin loaded : plugin.getServer().getPluginManager().getPlugins()) {
            if (loaded.getName().equalsIgnoreCase(manifest.name())) {
                return true;
            }
        }
        return false;
    }

    /** Stores the file's size and hash; a file that cannot be read is stored without them. */
    private void fingerprint(Map<String, Object> row, Path target) {
        try {
            row.put("size", Files.size(target));
            row.put("sha256", Digests.sha256(target));
        } catch (IOException failure) {
            row.put("size", -1L);
            row.put("sha256", "");
            log.warn("Could not fingerprint " + target + " for undo: " + failure.getMessage());
        }
    }

    /** Whether the file is present with the recorded size and hash (each checked when known). */
    private static boolean unchanged(Map<String, Object> row, Path target) throws IOException {
        if (!Files.isRegularFile(target)) {
            return false;
        }
        long size = number(row, "size");
        if (size >= 0 && Files.size(target) != size) {
            return false;
        }
        String hash = text(row, "sha256");
        return hash.isEmpty() || hash.equalsIgnoreCase(Digests.sha256(target));
    }

    private static Map<String, Object> row(String kind, String subject, String version) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("kind", kind);
        row.put("subject", subject == null ? "" : subject);
        row.put("version", version == null || version.isBlank() ? "-" : version);
        row.put("created-at", System.currentTimeMillis());
        return row;
    }

    private void push(Map<String, Object> row) {
        synchronized (lock) {
            journal.add(0, row);
            save();
        }
    }

    /** Null fields are written as "", as StateStore reads them back, so comparisons hold. */
    private static void putRecord(Map<String, Object> row, String prefix, InstalledPlugin record) {
        if (record == null) {
            return;
        }
        InstalledPlugin clean = clean(record);
        row.put(prefix + "provider", clean.provider());
        row.put(prefix + "project-id", clean.projectId());
        row.put(prefix + "slug", clean.slug());
        row.put(prefix + "name", clean.name());
        row.put(prefix + "version", clean.version());
        row.put(prefix + "file", clean.fileName());
        row.put(prefix + "sha256", clean.sha256());
        row.put(prefix + "size", clean.size());
        row.put(prefix + "installed-at", clean.installedAt());
    }

    private static InstalledPlugin record(Map<String, Object> row, String prefix) {
        if (!row.containsKey(prefix + "provider")) {
            return null;
        }
        return new InstalledPlugin(text(row, prefix + "provider"), text(row, prefix + "project-id"),
                text(row, prefix + "slug"), text(row, prefix + "name"), text(row, prefix + "version"),
                text(row, prefix + "file"), text(row, prefix + "sha256"), number(row, prefix + "size"),
                number(row, prefix + "installed-at"));
    }

    private static boolean same(InstalledPlugin recorded, InstalledPlugin current) {
        return Objects.equals(recorded == null ? null : clean(recorded),
                current == null ? null : clean(current));
    }

    private static InstalledPlugin clean(InstalledPlugin record) {
        return new InstalledPlugin(orEmpty(record.provider()), orEmpty(record.projectId()),
                orEmpty(record.slug()), orEmpty(record.name()), orEmpty(record.version()),
                orEmpty(record.fileName()), orEmpty(record.sha256()), record.size(),
                record.installedAt());
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String text(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static long number(Map<String, Object> row, String key) {
        return row.get(key) instanceof Number number ? number.longValue() : 0;
    }

    private static Path absolute(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private void load() {
        synchronized (lock) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            journal.clear();
            // Rows of an unknown kind are skipped; keys are read back as text.
            for (Map<?, ?> stored : yaml.getMapList("journal")) {
                if (!KINDS.contains(String.valueOf(stored.get("kind")))) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<?, ?> field : stored.entrySet()) {
                    row.put(String.valueOf(field.getKey()), field.getValue());
                }
                journal.add(row);
            }
        }
    }

    /** Called with the lock held. A failed save is only logged; memory stays ahead of the file. */
    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("journal", new ArrayList<>(journal));
        try {
            YamlFiles.save(yaml, file);
        } catch (IOException failure) {
            log.warn("Could not save " + FILE_NAME + ": " + failure.getMessage());
        }
    }
}
