/*
 * Routes every /xd invocation. The constructor registers each subcommand under its lowercased name
 * and aliases. onCommand looks up the first argument, applies the access and setup checks in a
 * fixed order, and passes the remaining arguments to the chosen subcommand. onTabComplete applies
 * the same checks before delegating completion. The nodes map serves lookup by name or alias,
 * while ordered keeps registration order for listing suggestions.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Dispatches the {@code /xd} command to its subcommands.
 *
 * <p>Access checks are enforced here, centrally, before a subcommand runs.</p>
 */
public final class CommandRouter implements CommandExecutor, TabCompleter {

    private final GartaRel plugin;
    /**
     * Keys are lowercased names and aliases; a later registration with the same key replaces the
     * earlier mapping.
     */
    private final Map<String, SubCommand> nodes = new LinkedHashMap<>();
    /**
     * Holds nodes in registration order and is used only to order first-word suggestions.
     */
    private final List<SubCommand> ordered = new ArrayList<>();
    private final SetupCommand setup;
    private final HelpCommand help;

    public CommandRouter(GartaRel plugin) {
        this.plugin = plugin;
        // Kept in a field so a bare /xd can open its start screen directly; the same instance is
        // registered below.
        this.setup = new SetupCommand(plugin, false);
        this.help = new HelpCommand(plugin);
        register(setup);
        register(new SetupCommand(plugin, true));
        register(new DownloadCommand(plugin));
        register(new DepsCommand(plugin));
        register(new AllowCommand(plugin));
        register(new UndoCommand(plugin));
        register(new ConfigureCommand(plugin));
        register(new HistoryCommand(plugin));
        register(new DetailCommand(plugin));
        register(new InstallCommand(plugin));
        register(new UpdateCommand(plugin));
        register(new UpdateListCommand(plugin));
        register(new RepairCommand(plugin));
        register(new LogCommand(plugin));
        register(new LinkCommand(plugin));
        register(new ReloadCommand(plugin));
        register(help);
    }

    private void register(SubCommand node) {
        ordered.add(node);
        nodes.put(node.name().toLowerCase(Locale.ROOT), node);
        for (String alias : node.aliases()) nodes.put(alias.toLowerCase(Locale.ROOT), node);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /xd checks setup before authorization. Admins get the setup start screen and
        // everyone else gets a setup-needed notice; only after setup does an authorized sender see
        // help.
        if (args.length == 0) {
            if (!plugin.state().completed()) {
                if (plugin.access().isAdmin(sender)) setup.showStart(sender);
                else Chat.send(sender, Chat.text(plugin.messages().dual("setup.needed"), Theme.WARN));
                return true;
            }
            if (!plugin.access().isAuthorized(sender)) {
                deny(sender);
                return true;
            }
            help.execute(sender, new String[0]);
            return true;
        }

        // Unknown names are reported before any permission check, so even a sender without access
        // learns that the name is unknown.
        SubCommand node = nodes.get(args[0].toLowerCase(Locale.ROOT));
        if (node == null) {
            Chat.send(sender, Chat.text(
                    plugin.messages().get("common.unknown-subcommand", "name", args[0]), Theme.ERROR));
            return true;
        }
        // The admin check comes first, then general authorization, then setup. A subcommand whose
        // requiresSetup returns false, such as configure or help, can therefore run before setup
        // completes.
        if (node.adminOnly() && !plugin.access().isAdmin(sender)) { deny(sender); return true; }
        if (!plugin.access().isAuthorized(sender)) { deny(sender); return true; }
        if (node.requiresSetup() && !plugin.state().completed()) {
            Chat.send(sender, Chat.text(plugin.messages().dual("setup.needed"), Theme.WARN));
            return true;
        }
        // The subcommand never sees its own name: "/xd allow add Steve" hands it ["add", "Steve"].
        node.execute(sender, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    private void deny(CommandSender sender) {
        Chat.send(sender, Chat.text(plugin.messages().get("common.no-permission"), Theme.ERROR));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only primary names are suggested here, not aliases, and admin-only nodes are hidden
            // from non-admins. The typed word is lowercased before the startsWith test against
            // each name.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            for (SubCommand node : ordered) {
                if (node.adminOnly() && !plugin.access().isAdmin(sender)) continue;
                if (!node.name().startsWith(prefix)) continue;
                names.add(node.name());
            }
            return names;
        }
        SubCommand node = nodes.get(args[0].toLowerCase(Locale.ROOT));
        if (node == null) return List.of();
        if (node.adminOnly() && !plugin.access().isAdmin(sender)) return List.of();
        if (!plugin.access().isAuthorized(sender)) return List.of();
        // The last argument is the word being typed, and the subcommand's options are filtered
        // case-insensitively by it. For example, typing "st" after "/xd allow add" keeps "Steve"
        // and drops "Alex".
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = node.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        List<String> filtered = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) filtered.add(option);
        }
        return filtered;
    }
}
