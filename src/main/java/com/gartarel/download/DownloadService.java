/*
 * Accepts install requests from a command sender and turns away a duplicate through a shared set
 * of in-flight keys. Accepted transfers run on a pool of two daemon threads while a progress view
 * reports to the requester. A catalog install goes straight into the target folder, or, when
 * updating or when a record already exists, into a staging folder under this plugin's data folder,
 * with a pending operation saved so the file is moved into place later. A linked URL always goes
 * straight to the target folder. On success each path records state, undo data, history and a log
 * line; on failure it discards the backup handle, records a failed history entry and shows a
 * shortened reason.
 */
package com.gartarel.download;

import com.gartarel.GartaRel;
import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.VersionRef;
import com.gartarel.config.Messages;
import com.gartarel.config.PluginSettings;
import com.gartarel.deps.ManifestReader;
import com.gartarel.deps.PluginManifest;
import com.gartarel.log.OperationLog;
import com.gartarel.state.InstalledPlugin;
import com.gartarel.state.PendingOperation;
import com.gartarel.state.StateStore;
import com.gartarel.ui.Chat;
import com.gartarel.ui.ProgressView;
import com.gartarel.ui.Theme;
import com.gartarel.util.FileNames;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;

/**
 * Runs all installation work off the main thread. Replacing an already installed catalog
 * plugin persists a {@link PendingOperation} so the swap can be finished later.
 */
public final class DownloadService {

    private final GartaRel plugin;
    private final PluginSettings settings;
    private final StateStore state;
    private final Messages messages;
    private final OperationLog log;
    private final DownloadEngine engine;
    private final ExecutorService pool;
    /**
     * Holds the key of every transfer that is queued or running. add returns false for a key
     * already present, so a repeat request is refused until the worker's finally block removes the
     * key.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    public DownloadService(GartaRel plugin, PluginSettings settings, StateStore state,
                           Messages messages, OperationLog log) {
        this.plugin = plugin;
        this.settings = settings;
        this.state = state;
        this.messages = messages;
        this.log = log;
        this.engine = new DownloadEngine(settings);
        // With two worker threads, at most two transfers run at once and later submissions wait in
        // the pool's queue; daemon threads do not keep the JVM alive.
        this.pool = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "GartaRel-IO");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Installs (or updates) a catalog plugin. {@code update==true} forces staging so the
     * currently running jar is never overwritten in place.
     */
    public void install(CommandSender requester, CatalogEntry entry, VersionRef version, boolean update) {
        // A missing or blank download URL ends the request before any in-flight key is claimed or
        // any thread is used.
        if (version == null || version.downloadUrl() == null || version.downloadUrl().isBlank()) {
            Chat.send(requester, Chat.text(messages.get("download.no-version"), Theme.ERROR));
            return;
        }
        InstalledPlugin existing = state.findByKey(entry.provider() + ":" + entry.id());
        // A reinstall is skipped only when update is false, a record exists under "provider:id",
        // its version matches case-insensitively and the recorded file is still a regular file in
        // the target folder.
        if (!update && existing != null && existing.version().equalsIgnoreCase(version.version())) {
            try {
                // A stored file name that cannot be resolved throws an unchecked exception (for
                // example InvalidPathException), which is caught below and treated as "not
                // current".
                Path existingFile = settings.targetFolder(state).resolve(existing.fileName()).normalize();
                if (Files.isRegularFile(existingFile)) {
                    Chat.send(requester, Chat.text(messages.get("update.current",
                            "name", entry.displayName(), "version", existing.version()), Theme.OK));
                    return;
                }
            } catch (RuntimeException ignored) {
                // Not reported as current; continue with the normal install below.
            }
        }
        // Any existing record forces staging, not just update. Example: record 1.0, request 1.0,
        // file deleted, update false gives staged true because existing is non-null.
        boolean staged = update || existing != null;
        // The ":update" suffix gives staged and direct transfers of the same entry different keys,
        // so one of each can run at the same time.
        String key = entry.provider() + ":" + entry.id() + (staged ? ":update" : "");
        if (!inFlight.add(key)) {
            Chat.send(requester, Chat.text(messages.get("download.already-running",
                    "plugin", entry.displayName()), Theme.WARN));
            return;
        }
        String fileName = FileNames.jarName(version.fileName(), entry.slug(), version.version());
        ProgressView view = new ProgressView(plugin, messages, settings, requester,
                entry.displayName(), version.version());
        view.start();
        // The key is released in finally, so a failed or crashed transfer never blocks later
        // requests; transfer catches IOException and RuntimeException itself.
        pool.submit(() -> {
            try {
                transfer(requester, view, entry, version, fileName, staged, update);
            } finally {
                inFlight.remove(key);
            }
        });
    }

    /**
     * Downloads a manually supplied URL into the plugins folder under {@code suggestedName}.
     */
    public void direct(CommandSender requester, String url, String suggestedName) {
        // The raw URL is the in-flight key, while the state record below is keyed by the URL's
        // hash in hex.
        String key = "link:" + url;
        if (!inFlight.add(key)) {
            Chat.send(requester, Chat.text(messages.get("download.already-running",
                    "plugin", suggestedName), Theme.WARN));
            return;
        }
        ProgressView view = new ProgressView(plugin, messages, settings, requester,
                suggestedName, "link");
        view.start();
        pool.submit(() -> {
            Path target = null;
            String displayName = suggestedName;
            String versionLabel = "link";
            String backup = "";
            // The key is "link:" plus the hex of String.hashCode; for a hash of 255 it is
            // "link:ff". The previous record is read before downloading so undo can restore it.
            String linkKey = "link:" + Integer.toHexString(url.hashCode());
            InstalledPlugin previous = state.findByKey(linkKey);
            try {
                Path folder = settings.targetFolder(state);
                Files.createDirectories(folder);
                String fileName = FileNames.jarName(suggestedName, "download", "link");
                target = folder.resolve(fileName).normalize();
                // Any deletion already queued for this path is cancelled first, so the cleanup
                // queue cannot remove the file that is about to be written.
                plugin.cleanup().cancelJar(target);
                // An existing file is backed up before it is overwritten. If there is none, backup
                // stays "", and that empty value is what the failure branches pass to discard.
                if (Files.isRegularFile(target)) {
                    backup = plugin.undo().backup(target);
                }

                // No expected digest is passed, so only the engine's jar validation guards this
                // download.
                DownloadEngine.Fetched fetched = engine.fetch(url, target, null, view::progress);
                // Name and version come from the inspected jar, falling back to the file name
                // without ".jar" and to "linked".
                displayName = fetched.pluginName() == null ? stripExtension(fileName) : fetched.pluginName();
                versionLabel = fetched.pluginVersion() == null ? "linked" : fetched.pluginVersion();
                state.putInstalled(new InstalledPlugin("link",
                        Integer.toHexString(url.hashCode()), stripExtension(fileName),
                        displayName, versionLabel,
                        fileName, fetched.sha256(), fetched.size(), System.currentTimeMillis()));
                // Any queued deletion of the data folder that matches the installed plugin's name
                // is cancelled.
                cancelDataFolder(displayName);
                plugin.undo().recordInstall(target, backup, previous, linkKey, displayName, versionLabel);
                log.info("Linked file installed: " + fileName + " from " + url);
                plugin.history().record("link", displayName, versionLabel, url,
                        target.toString(), "ok");
                view.complete(fileName, fetched.size(), false);
            } catch (IOException failure) {
                plugin.undo().discard(backup);
                log.warn("Link download failed for " + url + ": " + failure.getMessage());
                plugin.history().record("link", displayName, versionLabel, url,
                        target == null ? "-" : target.toString(), "failed");
                view.fail(describe(failure));
            } catch (RuntimeException failure) {
                plugin.undo().discard(backup);
                log.error("Link download crashed for " + url, failure);
                plugin.history().record("link", displayName, versionLabel, url,
                        target == null ? "-" : target.toString(), "failed");
                view.fail(describe(failure));
            } finally {
                inFlight.remove(key);
            }
        });
    }

    private void transfer(CommandSender requester, ProgressView view, CatalogEntry entry,
                          VersionRef version, String fileName, boolean staged, boolean update) {
        Path target = null;
        String backup = "";
        String action = update ? "update" : "download";
        // History records the catalog page URL when there is one, otherwise the download URL.
        String source = entry.pageUrl() != null && !entry.pageUrl().isBlank()
                ? entry.pageUrl() : version.downloadUrl();
        try {
            Path folder = settings.targetFolder(state);
            Files.createDirectories(folder);
            target = folder.resolve(fileName).normalize();
            // Never leave a queued deletion poised to delete a newly installed jar.
            plugin.cleanup().cancelJar(target);
            long now = System.currentTimeMillis();
            if (staged) {
                // Staged downloads land in "staging" under this plugin's data folder, so the jar
                // in the target folder is left untouched until the pending operation is applied.
                Path staging = plugin.getDataFolder().toPath().resolve("staging");
                Files.createDirectories(staging);
                Path stagedFile = staging.resolve(fileName).normalize();
                DownloadEngine.Fetched fetched = engine.fetch(version.downloadUrl(), stagedFile,
                        version.sha256(), view::progress);

                // The record is read again after the download, so it reflects state at this point
                // rather than when the request was accepted.
                InstalledPlugin previous = state.findByKey(entry.provider() + ":" + entry.id());
                String previousFile = previous == null ? null : folder.resolve(previous.fileName()).toString();
                Path queuedJar = null;
                Path queuedFolder = null;
                if (previous != null) {
                    Path previousPath = folder.resolve(previous.fileName()).toAbsolutePath().normalize();
                    // The old jar is queued for deletion only when its path differs from the new
                    // target; a same-named jar is overwritten by the later move instead.
                    if (!previousPath.equals(target)) {
                        plugin.cleanup().enqueueJar(previousPath, "replaced by " + fileName);
                        queuedJar = previousPath;
                        // May queue the old plugin's data folder when the new jar declares a
                        // different plugin name; the returned folder, or null, goes to undo.
                        queuedFolder = queueOldDataFolder(previousPath, fetched.pluginName(), fileName);
                    }
                }
                // The pending operation stores the staged, target and previous paths that
                // StartupReconciler later uses to move the jar and delete the old one.
                state.addPending(new PendingOperation(stagedFile.toString(), target.toString(),
                        previousFile, null, now, 0));
                // The installed record already names the new version and file, although the jar
                // only reaches the target folder when the pending operation is applied.
                state.putInstalled(new InstalledPlugin(entry.provider(), entry.id(), entry.slug(),
                        entry.displayName(), version.version(), fileName, fetched.sha256(),
                        fetched.size(), now));
                cancelDataFolder(entry.displayName());
                plugin.undo().recordStaged(stagedFile, target, previous, queuedJar, queuedFolder,
                        entry.displayName(), version.version());
                plugin.updates().forget(entry.provider() + ":" + entry.id());

                log.info("Staged update for " + entry.displayName() + " " + version.version());
                plugin.history().record(action, entry.displayName(), version.version(),
                        source, target.toString(), "staged");
                // The true flag tells the view that the result is staged and not yet in place.
                view.complete(fileName, fetched.size(), true);
            } else {
                if (Files.isRegularFile(target)) {
                    backup = plugin.undo().backup(target);
                }
                DownloadEngine.Fetched fetched = engine.fetch(version.downloadUrl(), target,
                        version.sha256(), view::progress);
                state.putInstalled(new InstalledPlugin(entry.provider(), entry.id(), entry.slug(),
                        entry.displayName(), version.version(), fileName, fetched.sha256(),
                        fetched.size(), now));
                cancelDataFolder(entry.displayName());
                // Unlike the link path, no previous record is passed to undo here.
                plugin.undo().recordInstall(target, backup, null,
                        entry.provider() + ":" + entry.id(), entry.displayName(), version.version());
                plugin.updates().forget(entry.provider() + ":" + entry.id());

                log.info("Installed " + entry.displayName() + " " + version.version() + " as " + fileName);
                plugin.history().record(action, entry.displayName(), version.version(),
                        source, target.toString(), "ok");
                view.complete(fileName, fetched.size(), false);
            }
        } catch (IOException failure) {
            plugin.undo().discard(backup);
            log.warn("Download failed for " + entry.displayName() + ": " + failure.getMessage());
            plugin.history().record(action, entry.displayName(), version.version(), source,
                    target == null ? "-" : target.toString(), "failed");
            view.fail(describe(failure));
        } catch (RuntimeException failure) {
            plugin.undo().discard(backup);
            log.error("Download crashed for " + entry.displayName(), failure);
            plugin.history().record(action, entry.displayName(), version.version(), source,
                    target == null ? "-" : target.toString(), "failed");
            view.fail(describe(failure));
        }
    }

    /**
     * Builds the path from the name inside the plugins folder, which is the parent of this
     * plugin's data folder; a null or blank name does nothing.
     */
    private void cancelDataFolder(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        Path plugins = plugin.getDataFolder().getParentFile().toPath();
        plugin.cleanup().cancelDataFolder(plugins.resolve(name));
    }

    /**
     * If the currently installed jar will be replaced by a differently-named one and the old
     * one declares a plugin name, queue that name's data folder for deletion.
     */
    public Path queueOldDataFolder(Path oldJar, String newName, String fileName) {
        // Returns the queued folder, or null when nothing was queued: no old jar, no readable
        // plugin name, an unchanged name, or an unsafe path.
        if (!Files.isRegularFile(oldJar)) {
            return null;
        }
        PluginManifest manifest = ManifestReader.read(oldJar);
        if (manifest == null || manifest.name() == null || manifest.name().isBlank()) {
            return null;
        }
        // The new jar's declared name is preferred; otherwise the file name without ".jar" is
        // compared. Example: old "Foo", new jar "foo.jar" with no name gives "foo", which matches,
        // so nothing is queued.
        String replacement = newName == null || newName.isBlank() ? stripExtension(fileName) : newName;
        if (manifest.name().equalsIgnoreCase(replacement)) {
            return null;
        }
        String name = manifest.name();
        // Names containing a separator, or "." or "..", are rejected before any path is built.
        if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return null;
        }
        Path plugins = plugin.getDataFolder().getParentFile().toPath().toAbsolutePath().normalize();
        Path folder = plugins.resolve(name).normalize();
        // The resolved folder must lie strictly inside the plugins folder and must not be this
        // plugin's own data folder.
        if (!folder.startsWith(plugins) || folder.equals(plugins)
                || folder.equals(plugin.getDataFolder().toPath().toAbsolutePath().normalize())) {
            return null;
        }
        plugin.cleanup().enqueueDataFolder(folder, "renamed to " + replacement);
        return folder;
    }

    /**
     * Maps the engine's "invalid-jar" and "checksum-mismatch" messages to localized text. Any
     * other message is cut to 140 characters, so a 200-character message shows its first 140; an
     * empty message shows the exception's class name.
     */
    private String describe(Throwable failure) {
        String message = failure.getMessage();
        if (message == null || message.isBlank()) {
            return failure.getClass().getSimpleName();
        }
        if (message.startsWith("invalid-jar")) {
            return messages.get("download.invalid-jar");
        }
        if (message.startsWith("checksum-mismatch")) {
            return messages.get("download.checksum");
        }
        return message.length() > 140 ? message.substring(0, 140) : message;
    }

    private static String stripExtension(String fileName) {
        // Matches ".jar" anywhere, case-insensitively, and cuts at the last match: "Foo.JAR" gives
        // "Foo" and "a.jar.bak" gives "a". A name starting with ".jar" has dot 0 and is returned
        // unchanged.
        int dot = fileName.toLowerCase(Locale.ROOT).lastIndexOf(".jar");
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public void shutdown() {
        // shutdownNow interrupts running transfers and drops queued ones, then waits up to five
        // seconds; if that wait is interrupted, the interrupt flag is set again.
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
