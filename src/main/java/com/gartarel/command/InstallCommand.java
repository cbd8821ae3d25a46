/*
 * Installs the newest version of a project named by provider and id. The provider lookup, the
 * version listing and the UpdateService.latest selection run in a Schedules.async task. The
 * install itself, and every message, is issued from a Schedules.sync task through
 * plugin.downloads(), the same call DownloadCommand makes.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.VersionRef;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.update.UpdateService;
import com.gartarel.util.Schedules;

import java.io.IOException;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * {@code /xd install <provider> <id>} &mdash; looks up the project and installs its
 * newest version through the shared download pipeline.
 */
public final class InstallCommand implements SubCommand {

    private final GartaRel plugin;

    public InstallCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "install"; }
    @Override public String usageKey() { return "usage.install"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Chat.send(sender, Chat.text(plugin.messages().get(usageKey()), Theme.WARN));
            return;
        }
        // Arguments are taken by position and extras beyond the id are ignored. The same provider
        // string is passed to both lookup and versions.
        String provider = args[0];
        String id = args[1];
        Chat.send(sender, Chat.text(plugin.messages().get("catalog.resolving"), Theme.MUTED));
        Schedules.async(plugin, () -> {
            try {
                CatalogEntry entry = plugin.catalog().lookup(provider, id);
                List<VersionRef> versions = plugin.catalog().versions(provider, entry);
                VersionRef latest = UpdateService.latest(versions);
                // When no version qualifies, the flow ends with a message rather than an install.
                if (latest == null) {
                    Schedules.sync(plugin, () -> Chat.send(sender,
                            Chat.text(plugin.messages().get("download.no-version"), Theme.ERROR)));
                    return;
                }
                Schedules.sync(plugin, () -> plugin.downloads().install(sender, entry, latest, false));
            } catch (IOException | RuntimeException failure) {
                // Any IOException or runtime failure from lookup or versions is shown through
                // DetailCommand.describe.
                Schedules.sync(plugin, () -> Chat.send(sender, Chat.text(
                        plugin.messages().get("catalog.lookup-failed",
                                "reason", DetailCommand.describe(failure)), Theme.ERROR)));
            }
        });
    }
}
