/*
 * Completes jar replacements saved as pending operations. At startup, reconcile moves each staged
 * jar onto its target, deletes a differently named previous jar and queues any named data folder
 * for cleanup; then it removes the record, or stores it back with its attempt count raised.
 * applyOnShutdown does the same move for each operation whose staged file still exists, falling
 * back to an in-place copy of the bytes, but leaves every record pending. The next reconcile
 * therefore finds the staged file gone and only finishes the cleanup. Before a target is written,
 * any queued deletion of that jar is cancelled in the shared cleanup queue.
 */
package com.gartarel.download;

import com.gartarel.cleanup.CleanupQueue;
import com.gartarel.log.OperationLog;
import com.gartarel.state.PendingOperation;
import com.gartarel.state.StateStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Finishes persisted staged replacements on the next startup and applies staged updates when
 * the server stops. Operations that fail stay pending with an increased attempt count.
 */
public final class StartupReconciler {

    private final JavaPlugin plugin;
    private final StateStore state;
    private final OperationLog log;
    private final CleanupQueue cleanup;

    public StartupReconciler(JavaPlugin plugin, StateStore state, OperationLog log, CleanupQueue cleanup) {
        this.plugin = plugin;
        this.state = state;
        this.log = log;
        this.cleanup = cleanup;
    }

    /** Finishes staged replacements and drops records whose staged files are already gone. */
    public void reconcile() {
        List<PendingOperation> operations = state.pending();
        if (operations.isEmpty()) {
            return;
        }
        log.info("Applying " + operations.size() + " pending update(s) before startup completes");
        // Operations are handled in list order, and each outcome is written back to the state
        // store right away.
        for (PendingOperation operation : operations) {
            if (apply(operation)) {
                state.removePending(operation);
            } else {
                // A failed operation stays pending with one more attempt counted and is retried at
                // the next startup.
                state.replacePending(operation, operation.withAttempt());
            }
        }
    }

    /** Applies staged jars while the server shuts down. */
    public void applyOnShutdown() {
        for (PendingOperation operation : state.pending()) {
            Path staged = Paths.get(operation.stagedFile()).toAbsolutePath().normalize();
            Path target = Paths.get(operation.targetFile()).toAbsolutePath().normalize();
            // Operations whose staged file is already gone are skipped here; reconcile finishes
            // them later.
            if (!Files.isRegularFile(staged)) {
                continue;
            }
            // The coming replacement supersedes a queued deletion for the same path.
            cleanup.cancelJar(target);
            try {
                try {
                    move(staged, target);
                } catch (IOException locked) {
                    // The old jar may still be locked; replace its bytes in place instead.
                    try (OutputStream out = Files.newOutputStream(target,
                            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                        Files.copy(staged, out);
                    }
                    // The staged file is deleted only after the copy has fully completed.
                    Files.deleteIfExists(staged);
                    log.warn("Staged update was copied over a locked jar; restart is required: "
                            + target.getFileName());
                }
                if (operation.previousFile() != null) {
                    Path previous = Paths.get(operation.previousFile()).toAbsolutePath().normalize();
                    // The previous jar is deleted only when it is a different path from the
                    // target, which has just been rewritten.
                    if (!previous.equals(target)) {
                        Files.deleteIfExists(previous);
                    }
                }
                log.info("Staged update applied on shutdown: " + target.getFileName());
            } catch (IOException failure) {
                // Records stay pending either way, so a staged file left behind after a failure is
                // retried by reconcile.
                log.warn("Could not move staged update on shutdown: " + failure.getMessage());
            }
        }
        state.save();
    }

    private boolean apply(PendingOperation operation) {
        Path staged = Paths.get(operation.stagedFile()).toAbsolutePath().normalize();
        Path target = Paths.get(operation.targetFile()).toAbsolutePath().normalize();
        try {
            // A missing staged file is treated as already moved, so the operation counts as done
            // once its data folder has been queued.
            if (!Files.isRegularFile(staged)) {
                // The staged jar was already moved into place; only the data-folder cleanup
                // remains to be queued.
                queueDataFolder(operation.dataFolder(), target);
                log.info("Staged update was already applied; finished cleanup for " + target.getFileName());
                return true;
            }
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            // The cancel happens before the move, so a queued deletion of this path cannot remove
            // the new jar.
            cleanup.cancelJar(target);
            move(staged, target);
            if (operation.previousFile() != null) {
                Path previous = Paths.get(operation.previousFile()).toAbsolutePath().normalize();
                if (!previous.equals(target)) {
                    Files.deleteIfExists(previous);
                }
            }
            queueDataFolder(operation.dataFolder(), target);
            log.info("Applied staged update: " + target.getFileName());
            return true;
        } catch (IOException failure) {
            // Returning false keeps the record pending with its attempt count raised by reconcile.
            log.error("Could not apply staged update for " + target.getFileName() + ": " + failure.getMessage());
            return false;
        }
    }

    /**
     * Tries an atomic replacing move and falls back to a plain one only when atomic moves are
     * unsupported. Any other IOException reaches the caller: apply then returns false, and
     * applyOnShutdown copies in place.
     */
    private static void move(Path staged, Path target) throws IOException {
        try {
            Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException fallback) {
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void queueDataFolder(String name, Path target) {
        // A blank, path-like, or traversal-style value is never used to locate a folder.
        if (name == null || name.isBlank() || name.contains("/") || name.contains("\\")
                || name.equals(".") || name.equals("..")) {
            if (name != null) {
                log.warn("Refusing unsafe data folder name: " + name);
            }
            return;
        }
        File parent = plugin.getDataFolder().getParentFile();
        if (parent == null) {
            log.warn("No plugins directory; refusing to delete data folder: " + name);
            return;
        }
        Path pluginsFolder = parent.toPath().toAbsolutePath().normalize();
        Path folder = pluginsFolder.resolve(name).normalize();
        // The resolved path must stay inside the plugins folder and must not be this plugin's
        // own data folder.
        if (!folder.startsWith(pluginsFolder)
                || folder.equals(plugin.getDataFolder().toPath().toAbsolutePath().normalize())) {
            log.warn("Refusing to delete data folder outside the plugins directory: " + name);
            return;
        }
        cleanup.enqueueDataFolder(folder, "replaced by " + target.getFileName());
    }
}
