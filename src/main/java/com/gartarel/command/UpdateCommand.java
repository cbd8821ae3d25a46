/*
 * Checks for and installs plugin updates in three ways. With no arguments it runs a full async
 * check, records history and shows the updates screen. With all, it installs each update cached by
 * the previous check. With a name, it installs a cached update directly. Failing that, it checks
 * that one installed plugin off the main thread and installs on the main thread if a newer version
 * is found. History lines are written as checked, available or failed.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.state.InstalledPlugin;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.update.UpdateService;
import com.gartarel.util.Schedules;

import java.io.IOException;
import java.util.Collection;

import org.bukkit.command.CommandSender;

/** {@code update [name]} — checks installed plugins for updates. */
public final class UpdateCommand implements SubCommand {

    private final GartaRel plugin;

    public UpdateCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "update";
    }

    @Override
    public String usageKey() {
        return "usage.update";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            Chat.send(sender, Chat.text(plugin.messages().get("update.checking"), Theme.MUTED));
            // The callback reads the service's available list after checkAsync completes; history
            // is recorded before the screen is drawn from the same list.
            plugin.updates().checkAsync(() -> {
                recordCheck(plugin.updates().available());
                plugin.screens().updates(sender, plugin.updates().available());
            });
            return;
        }

        // "all" installs every update the last check found, each as "update <name>" does below.
        if (args.length == 1 && args[0].equalsIgnoreCase("all")) {
            Collection<UpdateService.AvailableUpdate> updates = plugin.updates().available();
            // This works from the last check's cached results only, starting no new check; with
            // nothing cached, only a notice is sent.
            if (updates.isEmpty()) {
                Chat.send(sender, Chat.text(plugin.messages().get("update.none"), Theme.OK));
            }
            for (UpdateService.AvailableUpdate update : updates) {
                plugin.downloads().install(sender, update.entry(), update.latest(), true);
            }
            return;
        }
        // The remaining arguments are rejoined with spaces so a plugin name containing spaces can
        // be looked up.
        String target = String.join(" ", args).trim();
        // Already known update: install it directly.
        UpdateService.AvailableUpdate cached = plugin.updates().find(target);
        // A cached hit skips the network check and installs straight away.
        if (cached != null) {
            plugin.downloads().install(sender, cached.entry(), cached.latest(), true);
            return;
        }
        // Otherwise check the installed plugin on its own.
        InstalledPlugin installed = plugin.state().findInstalled(target);
        if (installed == null) {
            // The error message echoes the typed text, since no installed plugin matched it.
            Chat.send(sender, Chat.text(plugin.messages().get("update.not-installed", "name", target), Theme.ERROR));
            return;
        }
        Chat.send(sender, Chat.text(plugin.messages().get("update.checking-one", "name", installed.name()), Theme.MUTED));
        Schedules.async(plugin, () -> {
            try {
                // checkOne runs on the async task; a null result is treated as up to date and
                // recorded as a checked history line.
                UpdateService.AvailableUpdate update = plugin.updates().checkOne(installed);
                Schedules.sync(plugin, () -> {
                    if (update == null) {
                        plugin.history().record("update", installed.name(), installed.version(),
                                installed.provider(), "-", "checked");
                        Chat.send(sender, Chat.text(plugin.messages().get("update.current",
                                "name", installed.name(), "version", installed.version()), Theme.OK));
                        return;
                    }
                    // The found update is stored with remember before installation starts on the
                    // main thread.
                    plugin.updates().remember(update);
                    plugin.downloads().install(sender, update.entry(), update.latest(), true);
                });
            } catch (IOException | RuntimeException failure) {
                // The failed history line is written on the async thread, before the error message
                // is scheduled back.
                plugin.history().record("update", installed.name(), installed.version(),
                        installed.provider(), "-", "failed");
                Schedules.sync(plugin, () -> Chat.send(sender, Chat.text(
                        plugin.messages().get("update.check-failed",
                                "reason", DetailCommand.describe(failure)), Theme.ERROR)));
            }
        });
    }

    /** Records one history line per check summary / found update. */
    private void recordCheck(Collection<UpdateService.AvailableUpdate> updates) {
        // An empty check still writes one summary line, with subject Update check, version 0 and
        // source marketplaces.
        if (updates.isEmpty()) {
            plugin.history().record("update", "Update check", "0", "marketplaces", "-", "checked");
            return;
        }
        for (UpdateService.AvailableUpdate update : updates) {
            // The entry's page URL is used as the source when present; a null or blank URL falls
            // back to the provider name.
            String source = update.entry().pageUrl() == null || update.entry().pageUrl().isBlank()
                    ? update.entry().provider() : update.entry().pageUrl();
            plugin.history().record("update", update.installed().name(), update.latest().version(),
                    source, "-", "available");
        }
    }
}
