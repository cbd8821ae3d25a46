/*
 * Looks up one catalog entry by provider and id in a Schedules.async task. From a Schedules.sync
 * task it then shows the entry's detail screen, or a lookup-failed message built by describe,
 * which other commands also use.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.catalog.CatalogEntry;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.util.Schedules;

import java.io.IOException;

import org.bukkit.command.CommandSender;

/**
 * {@code /xd detail <provider> <id>} &mdash; looks up one catalog entry and shows its
 * detail screen.
 */
public final class DetailCommand implements SubCommand {

    private final GartaRel plugin;

    public DetailCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "detail"; }
    @Override public String usageKey() { return "usage.detail"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Both provider and id are required; any further arguments are ignored.
        if (args.length < 2) {
            Chat.send(sender, Chat.text(plugin.messages().get(usageKey()), Theme.WARN));
            return;
        }
        Schedules.async(plugin, () -> {
            try {
                CatalogEntry entry = plugin.catalog().lookup(args[0], args[1]);
                Schedules.sync(plugin, () -> plugin.screens().detail(sender, entry));
            } catch (IOException | RuntimeException failure) {
                Schedules.sync(plugin, () -> Chat.send(sender, Chat.text(
                        plugin.messages().get("catalog.lookup-failed",
                                "reason", describe(failure)), Theme.ERROR)));
            }
        });
    }

    /**
     * Package-private so sibling commands can share it. A null or blank message yields the
     * exception's simple class name, and a 200-character message is cut to its first 140
     * characters.
     */
    static String describe(Throwable failure) {
        String message = failure.getMessage();
        if (message == null || message.isBlank()) return failure.getClass().getSimpleName();
        return message.length() > 140 ? message.substring(0, 140) : message;
    }
}
