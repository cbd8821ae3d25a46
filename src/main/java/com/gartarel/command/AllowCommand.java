/*
 * Handles the admin allowlist subcommand. It parses an add or remove verb and a player name,
 * changes the shared allowlist held by plugin.state(), records each real change with plugin.undo()
 * and then redraws the list. The list view is also what no arguments or "list" shows. Each row
 * carries a button that re-enters this command with the remove verb.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.config.AccessMode;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /xd allow add|remove|list <player>}.
 */
public final class AllowCommand implements SubCommand {

    private final GartaRel plugin;

    public AllowCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "allow"; }
    @Override public List<String> aliases() { return List.of("allowlist", "whitelist"); }
    @Override public boolean adminOnly() { return true; }
    @Override public String usageKey() { return "usage.allow"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            list(sender);
            return;
        }
        // Verbs are lowercased, so "ADD" works. "disallow" is accepted as a synonym for remove,
        // although tab completion only offers add, remove and list.
        String action = args[0].toLowerCase(Locale.ROOT);
        boolean add = action.equals("add");
        boolean remove = action.equals("remove") || action.equals("disallow");
        // Any other verb, or a verb with no name after it, prints the usage line; for example "/xd
        // allow add" reaches here with args ["add"].
        if (!add && !remove || args.length < 2) {
            Chat.send(sender, Chat.text(plugin.messages().get(usageKey()), Theme.WARN));
            return;
        }
        // Only the second argument is used and extra words are ignored. The pattern admits 1 to 16
        // letters, digits or underscores, so "Steve_01" passes while "bad-name" or a 17-character
        // name is rejected before state is touched.
        String name = args[1] == null ? "" : args[1].trim();
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            Chat.send(sender, Chat.text(plugin.messages().get("allow.invalid-name"), Theme.ERROR));
            return;
        }
        if (add) {
            // allow returns false when the name is already present. Undo is recorded only for a
            // real change, so an undo never replays a no-op.
            boolean added = plugin.state().allow(name);
            if (added) plugin.undo().recordAllowAdd(name);
            Chat.send(sender, Chat.text(
                    plugin.messages().get(added ? "allow.added" : "allow.already", "name", name),
                    added ? Theme.OK : Theme.WARN));
            // The list is redrawn after every outcome, so the sender always sees the current
            // allowlist.
            list(sender);
        } else if (remove) {
            // Mirrors the add branch: a name not on the list leaves both state and undo untouched
            // and yields a warning.
            boolean removed = plugin.state().disallow(name);
            if (removed) plugin.undo().recordAllowRemove(name);
            Chat.send(sender, Chat.text(
                    plugin.messages().get(removed ? "allow.removed" : "allow.not-present", "name", name),
                    removed ? Theme.OK : Theme.WARN));
            list(sender);
        }
    }

    /**
     * Render the allowlist with a one-click removal button per entry.
     */
    private void list(CommandSender sender) {
        Chat.send(sender, Chat.header(plugin.messages().get("allow.title")));
        // The mode line only tells DEFAULT apart from every other AccessMode.
        Chat.send(sender, Chat.text(plugin.messages()
                .get(plugin.state().mode() == AccessMode.DEFAULT
                        ? "allow.mode-default" : "allow.mode-selected"), Theme.MUTED));
        List<String> allowed = plugin.state().allowedPlayers();
        if (allowed.isEmpty()) {
            Chat.send(sender, Chat.text("  " + plugin.messages().get("allow.empty"), Theme.WARN));
        } else {
            for (String name : allowed) {
                TextComponent row = Chat.indent();
                row.addExtra(Chat.text("  " + name, Theme.TEXT));
                row.addExtra(Chat.text("  ", Theme.MUTED));
                // The button runs "/xd allow remove <name>", which the router dispatches back into
                // execute as the remove branch.
                row.addExtra(Chat.button("[ " + plugin.messages().get("allow.remove") + " ]",
                        "/xd allow remove " + name,
                        plugin.messages().get("allow.remove-hover", "name", name)));
                Chat.send(sender, row);
            }
        }
        Chat.send(sender, Chat.text(plugin.messages().get("allow.add-hint"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // The router passes args without the subcommand word, so args[0] here is the verb. Online
        // names are offered for the name slot, and the router filters them by the typed prefix.
        if (args.length == 1) return List.of("add", "remove", "list");
        String verb = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && (verb.equals("add") || verb.equals("remove"))) {
            List<String> names = new ArrayList<>();
            for (Player p : plugin.getServer().getOnlinePlayers()) names.add(p.getName());
            return names;
        }
        return List.of();
    }
}
