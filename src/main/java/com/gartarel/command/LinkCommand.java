/*
 * Handles the link subcommand: the arguments are joined into one link, resolved by the link
 * resolver on an async task, and then passed back to the main thread. There the source and file
 * name are reported, and the resolved download URL and file name go to the download service. If
 * resolution throws an I/O or runtime exception, the failure is reported on the main thread
 * instead, using the reason from DetailCommand.describe.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.link.LinkResolver;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.util.Schedules;

import java.io.IOException;

import org.bukkit.command.CommandSender;

/** {@code link <url>} — resolves a pasted link and downloads the file it points to. */
public final class LinkCommand implements SubCommand {

    private final GartaRel plugin;

    public LinkCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "link";
    }

    @Override
    public String usageKey() {
        return "usage.link";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments there is nothing to resolve, so only the usage line is shown and
        // nothing is scheduled.
        if (args.length == 0) {
            Chat.send(sender, Chat.text(plugin.messages().get(usageKey()), Theme.WARN));
            return;
        }
        // The arguments are rejoined with single spaces, so a link split at spaces arrives whole;
        // for example, args {"a", "b"} become "a b".
        String raw = String.join(" ", args).trim();
        Chat.send(sender, Chat.text(plugin.messages().get("link.resolving"), Theme.MUTED));

        // Resolution may block on the network, so it runs async; the chat output and the start of
        // the download are both scheduled back through Schedules.sync.
        Schedules.async(plugin, () -> {
            try {
                LinkResolver.Resolved resolved = plugin.links().resolve(raw);
                Schedules.sync(plugin, () -> {
                    Chat.send(sender, Chat.text(plugin.messages().get("link.resolved",
                            "source", resolved.source(), "file", resolved.fileName()), Theme.TEXT));
                    plugin.downloads().direct(sender, resolved.downloadUrl(), resolved.fileName());
                });
            } catch (IOException | RuntimeException failure) {
                Schedules.sync(plugin, () ->
                        Chat.send(sender, Chat.text(plugin.messages().get("link.failed",
                                "reason", DetailCommand.describe(failure)), Theme.ERROR)));
            }
        });
    }
}
