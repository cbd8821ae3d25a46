/*
 * Admin-only subcommand that calls the plugin's reloadPlugin on the calling thread and then
 * confirms in chat; it is allowed to run before setup completes.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import org.bukkit.command.CommandSender;

/** {@code reload} — reloads the plugin. */
public final class ReloadCommand implements SubCommand {

    private final GartaRel plugin;

    public ReloadCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "reload";
    }

    @Override
    public boolean adminOnly() {
        return true;
    }

    // Reload must work even before setup completes.
    @Override
    public boolean requiresSetup() {
        return false;
    }

    @Override
    public String usageKey() {
        return "usage.reload";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        plugin.reloadPlugin();
        // The confirmation text is looked up only after reloadPlugin returns, so it comes from the
        // messages as they stand after the reload.
        Chat.send(sender, Chat.text(plugin.messages().get("reload.done"), Theme.OK));
    }
}
