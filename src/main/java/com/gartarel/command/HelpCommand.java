/*
 * Prints the command reference: a header, a setup-needed notice while setup is incomplete, one
 * clickable line per command and a footer. The lines for allow, undo and configure appear only
 * when plugin.access() reports the sender as an admin. This matches the router's rule that hides
 * those subcommands from others.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;

/**
 * {@code /xd help} &mdash; the command reference, one line per command with its
 * description.
 */
public final class HelpCommand implements SubCommand {

    private final GartaRel plugin;

    public HelpCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "help"; }
    @Override public List<String> aliases() { return List.of("yardim", "?"); }
    @Override public boolean requiresSetup() { return false; }
    @Override public String usageKey() { return "usage.help"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Chat.send(sender, Chat.header(plugin.messages().get("help.title")));
        // The reference stays available before setup because this command overrides requiresSetup
        // to false. The notice tells the sender why other commands will refuse.
        if (!plugin.state().completed()) {
            Chat.send(sender, Chat.text(plugin.messages().dual("setup.needed"), Theme.WARN));
        }
        entry(sender, "/xd setup", "help.setup");
        entry(sender, "/xd download [name]", "help.download");
        entry(sender, "/xd deps [plugin]", "help.deps");
        if (plugin.access().isAdmin(sender)) {
            entry(sender, "/xd allow add|remove|list", "help.allow");
            entry(sender, "/xd undo", "help.undo");
            entry(sender, "/xd configure curseforge_api <key>", "help.configure");
        }
        entry(sender, "/xd history [page]", "help.history");
        entry(sender, "/xd update [plugin|all]", "help.update");
        entry(sender, "/xd updatelist", "help.updatelist");
        entry(sender, "/xd repair", "help.repair");
        entry(sender, "/xd link <url>", "help.link");
        entry(sender, "/xd log", "help.log");
        entry(sender, "/xd reload", "help.reload");
        Chat.send(sender, Chat.text(plugin.messages().get("help.footer"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    /** One reference entry: the command as a button, and what it does. */
    private void entry(CommandSender sender, String usage, String descriptionKey) {
        // The usage text serves as both the button label and its command argument. The description
        // appears twice: once as the button's third argument and once as plain text after it.
        TextComponent line = Chat.indent();
        line.addExtra(Chat.button("[ " + usage + " ]", usage,
                plugin.messages().get(descriptionKey)));
        line.addExtra(Chat.text("  " + plugin.messages().get(descriptionKey), Theme.TEXT));
        Chat.send(sender, line);
    }
}
