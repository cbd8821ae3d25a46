/*
 * Reports dependency health. With no argument it scans all installed plugins through
 * plugin.deps().scan(); otherwise it inspects the one named. The result is rendered by
 * plugin.screens(). The lookup runs in a task given to Schedules.async, and every reply, including
 * errors, is sent from a task given to Schedules.sync.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.deps.DependencyService;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.util.Schedules;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * {@code /xd deps [plugin]} &mdash; dependency health for what is installed.
 *
 * <p>Without a name, every installed plugin is scanned; with a name, that one plugin is
 * inspected.</p>
 */
public final class DepsCommand implements SubCommand {

    private final GartaRel plugin;

    public DepsCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "deps"; }
    @Override public List<String> aliases() { return List.of("dependencies", "bagimlilik"); }
    @Override public String usageKey() { return "usage.deps"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // All arguments are joined with spaces, so "/xd deps Some Plugin" inspects "Some Plugin".
        // No arguments gives an empty query and a full scan.
        String query = String.join(" ", args).trim();
        Chat.send(sender, Chat.text(plugin.messages().get("deps.checking"), Theme.MUTED));
        Schedules.async(plugin, () -> {
            try {
                if (query.isEmpty()) {
                    List<DependencyService.Summary> rows = plugin.deps().scan();
                    Schedules.sync(plugin, () -> plugin.screens().dependencies(sender, rows));
                } else {
                    DependencyService.Report report = plugin.deps().inspect(query);
                    Schedules.sync(plugin, () -> {
                        // inspect returns null for a name it does not know, and that case gets its
                        // own screen rather than an error.
                        if (report == null) plugin.screens().dependencyUnknown(sender, query);
                        else plugin.screens().dependencies(sender, report);
                    });
                }
            } catch (RuntimeException failure) {
                // A null message falls back to the exception's class name. The log gets the full
                // reason, but the chat copy is cut to 120 characters.
                String reason = failure.getMessage() == null
                        ? failure.getClass().getSimpleName() : failure.getMessage();
                plugin.log().error("Dependency scan failed: " + reason);
                Schedules.sync(plugin, () -> Chat.send(sender, Chat.text(
                        plugin.messages().get("deps.failed", "reason", Chat.truncate(reason, 120)),
                        Theme.ERROR)));
            }
        });
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // Names are offered only for the first word, and the router narrows the list by the typed
        // prefix.
        if (args.length <= 1) return plugin.deps().knownNames();
        return List.of();
    }
}
