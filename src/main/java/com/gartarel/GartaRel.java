/*
 * Bootstraps the plugin: onEnable builds the settings, state, log, messages, catalog and service
 * objects, settles work left from a previous run, wires the xd command and listeners, and
 * schedules update checks. Each accessor returns whatever instance its field holds at that moment,
 * so after reloadPlugin callers get the rebuilt catalog-backed services. onDisable stops
 * downloads, runs shutdown reconciliation and saves state, and skips any step whose field was
 * never assigned.
 */
package com.gartarel;

import com.gartarel.catalog.CatalogService;
import com.gartarel.cleanup.CleanupQueue;
import com.gartarel.command.CommandRouter;
import com.gartarel.config.AccessControl;
import com.gartarel.config.Messages;
import com.gartarel.config.PluginSettings;
import com.gartarel.deps.DependencyService;
import com.gartarel.download.DownloadService;
import com.gartarel.download.StartupReconciler;
import com.gartarel.history.HistoryStore;
import com.gartarel.link.LinkResolver;
import com.gartarel.listener.ConfigureInputListener;
import com.gartarel.listener.JoinListener;
import com.gartarel.log.OperationLog;
import com.gartarel.repair.RepairService;
import com.gartarel.state.StateStore;
import com.gartarel.ui.Screens;
import com.gartarel.undo.UndoService;
import com.gartarel.update.UpdateService;
import com.gartarel.util.Schedules;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class GartaRel extends JavaPlugin {

    private PluginSettings settings;
    private StateStore state;
    private Messages messages;
    private OperationLog log;
    private AccessControl access;
    private CatalogService catalog;
    private HistoryStore history;
    private CleanupQueue cleanup;
    private UndoService undo;
    private DependencyService deps;
    private DownloadService downloads;
    private UpdateService updates;
    private RepairService repairs;
    private LinkResolver links;
    private Screens screens;

    /**
     * Construction order matters because each constructor receives objects created on earlier
     * lines. The log takes its buffer size from settings, and messages and access control read the
     * state store, so moving a line above its inputs would pass null.
     */
    @Override
    public void onEnable() {
        // Writes the bundled default config only when none exists yet, so later reads of the
        // plugin config find a file.
        saveDefaultConfig();
        state = new StateStore(this);
        settings = new PluginSettings(this);
        log = new OperationLog(getLogger(), settings.logBufferLines());
        messages = Messages.load(this, state.language());
        access = new AccessControl(state);
        catalog = new CatalogService(settings, log);
        history = new HistoryStore(this);
        cleanup = new CleanupQueue(this, settings, log);
        undo = new UndoService(this, settings, state, messages, log);
        deps = new DependencyService(this, settings, state, catalog, log);
        screens = new Screens(messages, settings);
        downloads = new DownloadService(this, settings, state, messages, log);
        updates = new UpdateService(this, settings, state, catalog, messages, log, access);
        repairs = new RepairService(this, settings, state, catalog, messages, log);
        links = new LinkResolver(settings, catalog);

        // Reconciliation receives the cleanup queue and runs before applyAll and before the
        // command is registered, so whatever it queues is applied before any command can start new
        // work.
        new StartupReconciler(this, state, log, cleanup).reconcile();
        cleanup.applyAll();

        CommandRouter router = new CommandRouter(this);
        // getCommand returns null when the command is not declared in the plugin descriptor. In
        // that case the plugin disables itself and returns early, skipping listener registration
        // and update scheduling.
        PluginCommand command = getCommand("xd");
        if (command == null) {
            log.error("Command xd is missing from plugin.yml; disabling");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // One router instance serves as both executor and tab completer, and the same instance is
        // passed to ConfigureInputListener below.
        command.setExecutor(router);
        command.setTabCompleter(router);
        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(new ConfigureInputListener(router), this);

        if (settings.automaticUpdateChecks()) {
            // The interval is in server ticks at 20 per second, with a floor of 20. For example,
            // 30 minutes gives 30 × 60 × 20 = 36000, while a setting of 0 or below yields 20.
            long interval = Math.max(20L, settings.updateIntervalMinutes() * 60L * 20L);
            // One check runs after the 100 delay on the main thread. Only then is the repeating
            // async timer started, with interval passed as both its delay and its period.
            Schedules.syncLater(this, () -> {
                updates.checkAsync(null);
                Schedules.asyncTimer(this, () -> updates.checkAsync(null), interval, interval);
            }, 100L);
        }
        log.info("GartaRel enabled; setup " + (state.completed() ? "complete" : "pending") + ".");
    }

    /**
     * Each step is guarded because onEnable may have stopped before assigning these fields.
     * Downloads shut down first, so the reconciliation and the state save both run after them.
     */
    @Override
    public void onDisable() {
        if (downloads != null) {
            downloads.shutdown();
        }
        if (state != null) {
            // A fresh reconciler is built because none is kept from onEnable; it receives the same
            // state, log and cleanup queue.
            new StartupReconciler(this, state, log, cleanup).applyOnShutdown();
            state.save();
        }
        if (log != null) {
            log.info("GartaRel disabled.");
        }
    }

    /**
     * Must run only after onEnable has completed, since it dereferences settings, messages and
     * state. It re-reads settings and rebuilds the catalog, every service built from it, and
     * screens; the new catalog starts with an empty search cache. State, log, access, history,
     * cleanup, undo and downloads keep their existing instances, and references taken before the
     * reload still point at the old objects.
     */
    public void reloadPlugin() {
        settings.reload();
        // Switches the existing Messages object instead of loading a new one, so undo, downloads
        // and the rebuilt services keep sharing one instance.
        messages.setActive(state.language());
        catalog = new CatalogService(settings, log);
        deps = new DependencyService(this, settings, state, catalog, log);
        updates = new UpdateService(this, settings, state, catalog, messages, log, access);
        repairs = new RepairService(this, settings, state, catalog, messages, log);
        links = new LinkResolver(settings, catalog);
        screens = new Screens(messages, settings);
        log.info("Configuration reloaded.");
    }

    public PluginSettings settings() {
        return settings;
    }

    public StateStore state() {
        return state;
    }

    public Messages messages() {
        return messages;
    }

    public OperationLog log() {
        return log;
    }

    public AccessControl access() {
        return access;
    }

    public CatalogService catalog() {
        return catalog;
    }

    public HistoryStore history() {
        return history;
    }

    public CleanupQueue cleanup() {
        return cleanup;
    }

    public UndoService undo() {
        return undo;
    }

    public DependencyService deps() {
        return deps;
    }

    public DownloadService downloads() {
        return downloads;
    }

    public UpdateService updates() {
        return updates;
    }

    public RepairService repairs() {
        return repairs;
    }

    public LinkResolver links() {
        return links;
    }

    public Screens screens() {
        return screens;
    }
}
