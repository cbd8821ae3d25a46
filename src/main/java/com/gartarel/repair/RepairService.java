/*
 * On an async task, checks each installed record's jar for structural validity, recorded size and
 * recorded SHA-256. Any jar that fails is replaced with the latest version from its catalog
 * provider. A replacement updates the state store, undo data, cleanup queues and history, and
 * outcomes are delivered to the callback on the main thread. Jars that a pending operation targets
 * are reported as pending and left untouched.
 */
package com.gartarel.repair;

import com.gartarel.GartaRel;
import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.CatalogService;
import com.gartarel.catalog.PluginProvider;
import com.gartarel.catalog.VersionRef;
import com.gartarel.config.Messages;
import com.gartarel.config.PluginSettings;
import com.gartarel.download.DownloadEngine;
import com.gartarel.log.OperationLog;
import com.gartarel.state.InstalledPlugin;
import com.gartarel.state.PendingOperation;
import com.gartarel.state.StateStore;
import com.gartarel.update.UpdateService;
import com.gartarel.util.Digests;
import com.gartarel.util.FileNames;
import com.gartarel.util.JarInspector;
import com.gartarel.util.Schedules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Verifies installed files and restores corrupt or missing ones from their catalog source. */
public final class RepairService {
    public static final String OK = "ok";
    public static final String REPAIRED = "repaired";
    public static final String FAILED = "failed";
    public static final String PENDING = "pending";

    /**
     * detail is "" for OK and PENDING, the new version for REPAIRED, and the failure reason for
     * FAILED. fileName holds the new jar name only when the jar was repaired.
     */
    public record Outcome(String name, String fileName, String status, String detail) {}

    private final GartaRel plugin;
    private final PluginSettings settings;
    private final StateStore state;
    private final CatalogService catalog;
    private final Messages messages;
    private final OperationLog log;
    private final DownloadEngine engine;

    public RepairService(GartaRel plugin, PluginSettings settings, StateStore state, CatalogService catalog,
                         Messages messages, OperationLog log) {
        this.plugin = plugin;
        this.settings = settings;
        this.state = state;
        this.catalog = catalog;
        this.messages = messages;
        this.log = log;
        this.engine = new DownloadEngine(settings);
    }

    /**
     * The callback is always invoked through Schedules.sync, even when the folder cannot be
     * opened; in that case it receives an empty list.
     */
    public void repairAsync(Consumer<List<Outcome>> callback) {
        Schedules.async(plugin, () -> {
            List<Outcome> outcomes = new ArrayList<>();
            Path folder;
            try {
                folder = settings.targetFolder(state);
                Files.createDirectories(folder);
            } catch (IOException | RuntimeException failure) {
                log.error("Repair could not open the target folder: " + failure.getMessage());
                Schedules.sync(plugin, () -> callback.accept(outcomes));
                return;
            }
            // Paths are made absolute and normalized so they match repairOne's file path by plain
            // string equality.
            Set<String> pendingTargets = new HashSet<>();
            for (PendingOperation operation : state.pending()) {
                pendingTargets.add(Paths.get(operation.targetFile()).toAbsolutePath().normalize().toString());
            }

            for (InstalledPlugin installed : state.installed()) {
                outcomes.add(repairOne(installed, folder, pendingTargets));
            }
            Schedules.sync(plugin, () -> callback.accept(outcomes));
        });
    }

    private Outcome repairOne(InstalledPlugin installed, Path folder, Set<String> pendingTargets) {
        Path file = folder.resolve(installed.fileName()).toAbsolutePath().normalize();
        if (pendingTargets.contains(file.toString())) {
            return new Outcome(installed.name(), installed.fileName(), PENDING, "");
        }
        JarInspector.Result inspection = JarInspector.inspect(file);
        boolean valid = inspection.valid();
        // A recorded size of 0 means the check is skipped; a recorded 1024 against an actual 1000
        // marks the jar invalid.
        if (valid && installed.size() > 0 && installed.size() != inspection.size()) {
            valid = false;
        }
        if (valid && installed.sha256() != null && !installed.sha256().isBlank()) {
            try {
                // Hashes compare case-insensitively, and a read error counts as a mismatch.
                valid = installed.sha256().equalsIgnoreCase(Digests.sha256(file));
            } catch (IOException failure) {
                valid = false;
            }
        }
        if (valid) {
            return new Outcome(installed.name(), installed.fileName(), OK, "");
        }

        // If the jar itself inspected as valid, the failure must have come from the size or hash
        // check.
        String reason = inspection.valid() ? "checksum-or-size-mismatch" : inspection.reason();
        log.warn("Repairing " + installed.fileName() + " (" + reason + ")");
        // target starts as the old file, so a failure before a new name is chosen still logs a
        // path in history.
        Path target = file;
        String backup = "";
        try {
            PluginProvider provider = catalog.provider(installed.provider());
            if (provider == null || !provider.enabled()) {
                // This exit happens before any backup or history write, so nothing needs undoing.
                return new Outcome(installed.name(), installed.fileName(), FAILED, "source-unavailable");
            }
            CatalogEntry entry = provider.lookup(installed.projectId());
            // Repair installs the provider's latest version, not the version recorded as
            // installed.
            VersionRef latest = UpdateService.latest(provider.versions(entry));
            if (latest == null) {
                // Thrown so the catch block reports "no-download" as the failure detail.
                throw new IOException("no-download");
            }
            String fileName = FileNames.jarName(latest.fileName(), entry.slug(), latest.version());
            target = folder.resolve(fileName).normalize();
            // Cancels any queued deletion of the target path so cleanup does not remove the
            // freshly downloaded jar.
            plugin.cleanup().cancelJar(target);
            if (Files.isRegularFile(file)) {
                // A backup is made only when the old file exists; otherwise backup stays "", and
                // that is what discard receives on failure.
                backup = plugin.undo().backup(file);
            }
            DownloadEngine.Fetched fetched = engine.fetch(latest.downloadUrl(), target, latest.sha256(), null);
            // When the latest jar has a different name, the old jar is queued for cleanup and its
            // data folder is queued against the new plugin name.
            if (!target.equals(file)) {
                plugin.cleanup().enqueueJar(file, "replaced by repair " + fileName);
                plugin.downloads().queueOldDataFolder(file, fetched.pluginName(), fileName);
            }
            state.putInstalled(new InstalledPlugin(installed.provider(), installed.projectId(),
                    installed.slug(), installed.name(), latest.version(), fileName, fetched.sha256(),
                    fetched.size(), System.currentTimeMillis()));
            // Drops any remembered update information for this key, since the installed version
            // has just changed.
            plugin.updates().forget(installed.key());
            cancelDataFolder(installed.name());
            // The undo record pairs the old version, hash, size and install time with the new
            // jar's file name.
            InstalledPlugin previous = new InstalledPlugin(installed.provider(), installed.projectId(),
                    installed.slug(), installed.name(), installed.version(),
                    target.getFileName().toString(), installed.sha256(), installed.size(),
                    installed.installedAt());
            plugin.undo().recordInstall(target, backup, previous, installed.key(), installed.name(),
                    latest.version());
            log.info("Repaired " + installed.name() + " as " + fileName);
            plugin.history().record("repair", installed.name(), latest.version(), latest.downloadUrl(),
                    target.toString(), "repaired");
            return new Outcome(installed.name(), fileName, REPAIRED, latest.version());
        } catch (IOException | RuntimeException failure) {
            // On failure the backup taken above is discarded.
            plugin.undo().discard(backup);
            // The detail falls back to the exception class name when the message is null, for
            // example a bare NullPointerException.
            String detail = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            log.error("Repair failed for " + installed.name() + ": " + detail);
            plugin.history().record("repair", installed.name(), installed.version(),
                    installed.provider() + ":" + installed.projectId(), target.toString(), "failed");
            return new Outcome(installed.name(), installed.fileName(), FAILED, detail);
        }
    }

    /** Cancels any queued cleanup of the named plugin's data folder. */
    private void cancelDataFolder(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        // The data folder is resolved as a sibling of this plugin's own data folder, named after
        // the installed plugin.
        Path plugins = plugin.getDataFolder().getParentFile().toPath();
        plugin.cleanup().cancelDataFolder(plugins.resolve(name));
    }
}
