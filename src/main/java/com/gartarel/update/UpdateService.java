/*
 * Finds installed plugins that have a newer downloadable release and tells authorized players
 * about them. checkAsync walks state.installed() on a background task, skips plugins whose
 * provider id is not one of four repository ids, and asks checkOne for each remaining one.
 * checkOne uses the catalog provider, latest and Semver. The results then replace the available
 * map on the main thread, and notifyNew announces them. The available map and the notified set are
 * shared by every method. The volatile checking flag stops a second scan from starting while one
 * is still running.
 */
package com.gartarel.update;

import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.CatalogService;
import com.gartarel.catalog.PluginProvider;
import com.gartarel.catalog.VersionRef;
import com.gartarel.config.AccessControl;
import com.gartarel.config.Messages;
import com.gartarel.config.PluginSettings;
import com.gartarel.log.OperationLog;
import com.gartarel.state.InstalledPlugin;
import com.gartarel.state.StateStore;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.util.Schedules;
import com.gartarel.util.Semver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Discovers installed plugins with a newer version available upstream. */
public final class UpdateService {
    private final JavaPlugin plugin;
    private final PluginSettings settings;
    private final StateStore state;
    private final CatalogService catalog;
    private final Messages messages;
    private final OperationLog log;
    private final AccessControl access;
    /**
     * Keyed by the installed plugin's key. Each finished check replaces the whole map, and
     * remember and forget change single entries in between.
     */
    private final Map<String, AvailableUpdate> available = new ConcurrentHashMap<>();
    /**
     * Holds "key@version" strings, so each discovered version is announced once. A later, higher
     * version of the same plugin makes a new string and a new notice.
     */
    private final Set<String> notified = ConcurrentHashMap.newKeySet();
    /**
     * Set before the background task starts and cleared only inside the main-thread callback. It
     * is volatile so reads from other threads see the current value.
     */
    private volatile boolean checking;

    public UpdateService(JavaPlugin plugin, PluginSettings settings, StateStore state, CatalogService catalog,
                         Messages messages, OperationLog log, AccessControl access) {
        this.plugin = plugin; this.settings = settings; this.state = state; this.catalog = catalog;
        this.messages = messages; this.log = log; this.access = access;
    }

    /** One installed plugin together with its discovered upstream release. */
    public record AvailableUpdate(InstalledPlugin installed, CatalogEntry entry, VersionRef latest) { }

    public Collection<AvailableUpdate> available() { return List.copyOf(available.values()); }
    public boolean hasUpdates() { return !available.isEmpty(); }
    public boolean checking() { return checking; }

    public void remember(AvailableUpdate update) { this.available.put(update.installed().key(), update); }
    public void forget(String key) {
        if (key == null) return;
        available.remove(key);
        notified.removeIf(entry -> entry.startsWith(key + "@"));
    }

    public AvailableUpdate find(String nameOrKey) {
        for (AvailableUpdate update : available.values()) {
            InstalledPlugin installed = update.installed();
            // Matches key, name or slug with case ignored. The first match in map order wins, and
            // null means nothing matched.
            if (installed.key().equalsIgnoreCase(nameOrKey) || installed.name().equalsIgnoreCase(nameOrKey)
                    || installed.slug().equalsIgnoreCase(nameOrKey)) return update;
        }
        return null;
    }

    /** Checks every repository-installed plugin off the main thread, then notifies admins. */
    public void checkAsync(Runnable after) {
        // While a scan is running, the callback runs at once on the calling thread with the old
        // results, and no second scan starts.
        if (checking) { if (after != null) after.run(); return; }
        checking = true;
        Schedules.async(plugin, () -> {
            // LinkedHashMap keeps updates in the order that state.installed() returned them.
            Map<String, AvailableUpdate> found = new LinkedHashMap<>();
            List<String> failures = new ArrayList<>();
            for (InstalledPlugin installed : state.installed()) {
                if (!"modrinth".equals(installed.provider()) && !"modrinth-black".equals(installed.provider())
                        && !"hangar".equals(installed.provider()) && !"curseforge".equals(installed.provider())) continue;
                try {
                    AvailableUpdate update = checkOne(installed);
                    if (update != null) found.put(installed.key(), update);
                } catch (IOException | RuntimeException failure) {
                    failures.add(installed.name() + ": " + failure.getMessage());
                    log.warn("Update check failed for " + installed.name() + ": " + failure.getMessage());
                }
            }
            Schedules.sync(plugin, () -> {
                // Clearing first drops any update that this run no longer reports, including
                // entries added through remember.
                available.clear(); available.putAll(found);
                // Forget notifications that no longer correspond to a live update.
                notified.removeIf(entry -> {
                    int at = entry.lastIndexOf('@');
                    return at <= 0 || !found.containsKey(entry.substring(0, at));
                });
                // Cleared before the callback runs, so a callback that calls checkAsync starts a
                // new scan.
                checking = false;
                log.info("Update check finished: " + found.size() + " update(s), " + failures.size() + " source error(s)");
                notifyNew();
                if (after != null) after.run();
            });
        });
    }

    /** Checks one plugin; returns the update when the newest version is strictly higher than the installed one. */
    public AvailableUpdate checkOne(InstalledPlugin installed) throws IOException {
        PluginProvider provider = catalog.provider(installed.provider());
        // An unknown or disabled provider counts as "no update", not as a failure.
        if (provider == null || !provider.enabled()) return null;
        CatalogEntry entry = provider.lookup(installed.projectId());
        VersionRef latest = latest(provider.versions(entry));
        if (latest == null) return null;
        // For example, installed 1.4.2 and latest 1.5.0 give an update, while an equal version
        // gives null. A blank installed version loses to any candidate.
        return Semver.isNewer(latest.version(), installed.version()) ? new AvailableUpdate(installed, entry, latest) : null;
    }

    /** Newest version that actually has a downloadable file attached. */
    public static VersionRef latest(List<VersionRef> versions) {
        // Versions without a download URL are ignored, and the remaining ones are ranked by
        // Semver.compare. An empty or fully filtered list yields null.
        return versions.stream().filter(version -> version.downloadUrl() != null && !version.downloadUrl().isBlank())
                .max(Comparator.comparing(VersionRef::version, (a, b) -> Semver.compare(a, b))).orElse(null);
    }

    /** Tells online admins about updates they have not been told about yet (chat + log). */
    private void notifyNew() {
        boolean fresh = false;
        for (AvailableUpdate update : available.values()) {
            // Set.add returns true only for a pair that has not been seen. A single new pair sends
            // one shared notice for the whole batch.
            if (notified.add(update.installed().key() + "@" + update.latest().version())) fresh = true;
        }
        if (!fresh) return;
        String notice = messages.get("update.notify");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (access.isAuthorized(player)) Chat.send(player, Chat.text(notice, Theme.ACCENT));
        }
        log.info(notice);
    }

    /** Re-announces pending updates to an admin when they join and the feature is enabled. */
    public void notifyJoin(Player player) {
        // This ignores the notified set, so an authorized player is reminded on every join while
        // any update is pending.
        if (!settings.notifyOnJoin() || available.isEmpty() || !access.isAuthorized(player)) return;
        Chat.send(player, Chat.text(messages.get("update.notify"), Theme.ACCENT));
    }
}
