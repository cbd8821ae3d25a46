package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import org.bukkit.command.CommandSender;

/**
 * {@code /xd history [page]} &mdash; the recorded operations, newest first, one page at a time.
 *
 * <p>Without a number the first page is shown; a number past the last page shows the last
 * page.</p>
 */
public final class HistoryCommand implements SubCommand {

    private final GartaRel plugin;

    public HistoryCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "history"; }
    @Override public String usageKey() { return "usage.history"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        int page = 1;
        // Only one argument is taken, and it must be a whole number; anything else shows the
        // usage line.
        if (args.length > 1) {
            Chat.send(sender, Chat.text(plugin.messages().get(usageKey()), Theme.WARN));
            return;
        }
        if (args.length == 1) {
            try {
                page = Integer.parseInt(args[0].trim());
            } catch (NumberFormatException notANumber) {
                Chat.send(sender, Chat.text(plugin.messages().get(usageKey()), Theme.WARN));
                return;
            }
        }
        // The rows are held in memory, so the page is read and shown on the calling thread.
        plugin.screens().history(sender, plugin.history().page(page, plugin.settings().historyPageSize()));
    }
}
