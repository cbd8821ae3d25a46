/*
 * Drives the setup wizard through clickable chat buttons whose commands re-enter execute with a
 * step keyword, so each click updates state and draws the next screen. A language choice sets both
 * the stored state and the active messages, then shows the mode screen. Mode default goes to the
 * folder screen, while mode selected goes to the player list. A folder choice is stored relative
 * to the server root and leads to finish. finish refuses to mark setup complete in selected mode
 * while no players are allowed.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.config.AccessMode;
import com.gartarel.config.Language;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;

/**
 * The button-driven setup wizard shared by {@code setup}
 * and {@code resetup}. Steps:
 * <ol>
 *   <li>language</li>
 *   <li>access mode — everyone / selected players</li>
 *   <li>(if selected) allowed players, typed via the command</li>
 *   <li>default download folder (suggested folders or custom)</li>
 * </ol>
 */
public final class SetupCommand implements SubCommand {

    private final GartaRel plugin;
    /**
     * True for the resetup instance; it changes the command name and makes showStart clear the
     * completed flag before showing the first screen.
     */
    private final boolean reset;

    public SetupCommand(GartaRel plugin, boolean reset) {
        this.plugin = plugin;
        this.reset = reset;
    }

    @Override
    public String name() {
        return reset ? "resetup" : "setup";
    }

    @Override
    public boolean adminOnly() {
        return true;
    }

    /**
     * Returns false so the wizard can run while setup is incomplete, which it has to do for setup
     * ever to complete.
     */
    @Override
    public boolean requiresSetup() {
        return false;
    }

    @Override
    public String usageKey() {
        return "usage.setup";
    }

    /** Starts the wizard, clearing the completed flag when resetting. */
    public void showStart(CommandSender sender) {
        if (reset) {
            plugin.state().setCompleted(false);
        }
        showLanguage(sender);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // A bare command restarts from the language screen; for resetup this also clears the
        // completed flag through showStart.
        if (args.length == 0) {
            showStart(sender);
            return;
        }
        // Step keywords are matched case-insensitively, and any unknown keyword falls back to the
        // language screen.
        switch (args[0].toLowerCase()) {
            case "lang", "language" -> {
                if (args.length < 2) {
                    showLanguage(sender);
                    return;
                }
                // An unknown code gives null; that is reported, and neither the state nor the
                // active messages change.
                Language language = Language.byCode(args[1]);
                if (language == null) {
                    Chat.send(sender, Chat.text(plugin.messages().get("setup.bad-language"), Theme.ERROR));
                    return;
                }
                plugin.state().setLanguage(language);
                // Activating the language here means the mode screen that follows is already drawn
                // in that language.
                plugin.messages().setActive(language);
                showMode(sender);
            }
            case "mode" -> {
                if (args.length < 2) {
                    showMode(sender);
                    return;
                }
                // Any value other than default or selected only redraws the mode screen and leaves
                // the stored mode unchanged.
                if (args[1].equalsIgnoreCase("default")) {
                    plugin.state().setMode(AccessMode.DEFAULT);
                    showFolder(sender);
                } else if (args[1].equalsIgnoreCase("selected")) {
                    plugin.state().setMode(AccessMode.SELECTED);
                    showPlayers(sender);
                } else {
                    showMode(sender);
                }
            }
            case "allow" -> {
                if (args.length < 2) {
                    showPlayers(sender);
                    return;
                }
                // Each allow or remove redraws the player list so the current set is visible;
                // remove with no name only redraws it.
                plugin.state().allow(args[1]);
                showPlayers(sender);
            }
            case "remove", "disallow" -> {
                if (args.length >= 2) {
                    plugin.state().disallow(args[1]);
                }
                showPlayers(sender);
            }
            case "folder" -> {
                if (args.length < 2) {
                    showFolder(sender);
                    return;
                }
                // Everything after folder is rejoined with spaces so a path containing spaces
                // survives; for example, args folder, my, plugins become "my plugins".
                String value = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                try {
                    // Any RuntimeException from resolveFolder is caught below, its message is
                    // shown, and the folder screen is drawn again without storing anything.
                    Path resolved = plugin.settings().resolveFolder(value);
                    // Stored relative to the server root.
                    Path root = plugin.settings().serverRoot();
                    // The root itself is stored as ".", and backslashes become forward slashes;
                    // for example, root /srv with resolved /srv/plugins/update stores
                    // "plugins/update".
                    String stored = resolved.equals(root) ? "."
                            : root.relativize(resolved).toString().replace('\\', '/');
                    plugin.state().setTargetFolder(stored);
                    finish(sender);
                } catch (RuntimeException failure) {
                    Chat.send(sender, Chat.text(plugin.messages().get("setup.bad-folder",
                            "reason", failure.getMessage()), Theme.ERROR));
                    showFolder(sender);
                }
            }
            case "finish", "done" -> finish(sender);
            default -> showLanguage(sender);
        }
    }

    // -- step screens -------------------------------------------------

    private void showLanguage(CommandSender sender) {
        // While no language is active, the fixed title SETUP is used instead of a message lookup.
        String title = plugin.messages().active() == null ? "SETUP"
                : plugin.messages().get("setup.title");
        Chat.send(sender, Chat.header(title));
        // The prompt goes out in both Turkish and English through sendDual, so it can be read
        // whichever language is active.
        sendDual(sender, "setup.language-prompt");
        TextComponent row = Chat.indent();
        int index = 0;
        for (Language language : Language.MENU_ORDER) {
            // Buttons wrap into rows of three: the row is flushed before the fourth and seventh
            // entries, so eight languages would render as 3 + 3 + 2.
            if (index == 3 || index == 6) {
                Chat.send(sender, row);
                row = Chat.indent();
            }
            // Each button runs setup lang with the language code, which re-enters execute at the
            // lang case.
            row.addExtra(Chat.button("[ " + language.nativeName() + " ]",
                    "/xd setup lang " + language.code(),
                    plugin.messages().dual("setup.language-hover")));
            row.addExtra(Chat.text("  ", Theme.MUTED));
            index++;
        }
        Chat.send(sender, row);
        Chat.send(sender, Chat.footer());
    }

    private void showMode(CommandSender sender) {
        Chat.send(sender, Chat.header(plugin.messages().get("setup.title")));
        Chat.send(sender, Chat.text(plugin.messages().get("setup.mode-prompt"), Theme.TEXT));
        TextComponent row = Chat.indent();
        // The two mode buttons map directly onto the mode default and mode selected branches of
        // execute.
        row.addExtra(Chat.button("[ " + plugin.messages().get("setup.mode-default") + " ]",
                "/xd setup mode default", plugin.messages().get("setup.mode-default-hover")));
        row.addExtra(Chat.text("  ", Theme.MUTED));
        row.addExtra(Chat.button("[ " + plugin.messages().get("setup.mode-selected") + " ]",
                "/xd setup mode selected", plugin.messages().get("setup.mode-selected-hover")));
        Chat.send(sender, row);
        Chat.send(sender, Chat.footer());
    }

    private void showPlayers(CommandSender sender) {
        Chat.send(sender, Chat.header(plugin.messages().get("setup.players-title")));
        Chat.send(sender, Chat.text(plugin.messages().get("setup.players-prompt"), Theme.TEXT));
        List<String> allowed = plugin.state().allowedPlayers();
        Chat.send(sender, Chat.text("  " + (allowed.isEmpty()
                ? plugin.messages().get("setup.players-none")
                : String.join(", ", allowed)), Theme.ACCENT));
        Chat.send(sender, Chat.text(plugin.messages().get("setup.players-command"), Theme.MUTED));
        TextComponent row = Chat.indent();
        // The continue button runs setup folder with no value, which shows the folder screen
        // rather than choosing a folder.
        row.addExtra(Chat.button("[ " + plugin.messages().get("setup.players-continue") + " ]",
                "/xd setup folder", plugin.messages().get("setup.folder-default-hover")));
        Chat.send(sender, row);
        Chat.send(sender, Chat.footer());
    }

    private void showFolder(CommandSender sender) {
        Chat.send(sender, Chat.header(plugin.messages().get("setup.folder-title")));
        Chat.send(sender, Chat.text(plugin.messages().get("setup.folder-prompt",
                "folder", plugin.state().targetFolder()), Theme.TEXT));
        String[] candidates = {"plugins", "plugins/update", "plugins/GartaRel/downloads"};
        TextComponent row = Chat.indent();
        for (int index = 0; index < candidates.length; index++) {
            // The third candidate starts a new row, giving two buttons on the first row and one on
            // the second.
            if (index == 2) {
                Chat.send(sender, row);
                row = Chat.indent();
            }
            row.addExtra(Chat.button("[ " + candidates[index] + " ]",
                    "/xd setup folder " + candidates[index],
                    plugin.messages().get("setup.folder-hover")));
            row.addExtra(Chat.text("  ", Theme.MUTED));
        }
        Chat.send(sender, row);
        Chat.send(sender, Chat.text(plugin.messages().get("setup.folder-custom"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    private void finish(CommandSender sender) {
        // Selected mode with an empty allow list is rejected here, and the admin is sent back to
        // the player screen with the completed flag untouched.
        if (plugin.state().mode() == AccessMode.SELECTED && plugin.state().allowedPlayers().isEmpty()) {
            Chat.send(sender, Chat.text(plugin.messages().get("setup.players-required"), Theme.ERROR));
            showPlayers(sender);
            return;
        }
        // Completion is flagged before the summary is drawn; the summary then reads the language,
        // mode and folder back from current state.
        plugin.state().setCompleted(true);
        Chat.send(sender, Chat.header(plugin.messages().get("setup.complete-title")));
        Chat.send(sender, Chat.text(plugin.messages().get("setup.complete"), Theme.OK, true));
        TextComponent language = Chat.indent();
        language.addExtra(Chat.text("  " + plugin.messages().get("setup.summary-language",
                "value", plugin.messages().active() == null ? "-"
                        : plugin.messages().active().nativeName()), Theme.TEXT));
        Chat.send(sender, language);
        TextComponent mode = Chat.indent();
        // Any mode other than DEFAULT is labelled with the selected-mode text.
        String modeLabel = plugin.state().mode() == AccessMode.DEFAULT
                ? plugin.messages().get("setup.mode-default")
                : plugin.messages().get("setup.mode-selected");
        mode.addExtra(Chat.text("  " + plugin.messages().get("setup.summary-mode", "value", modeLabel), Theme.TEXT));
        Chat.send(sender, mode);
        TextComponent folder = Chat.indent();
        folder.addExtra(Chat.text("  " + plugin.messages().get("setup.summary-folder",
                "value", plugin.state().targetFolder()), Theme.TEXT));
        Chat.send(sender, folder);
        Chat.send(sender, Chat.footer());
    }

    /** Renders a dual (Turkish+English) message line by line. */
    private void sendDual(CommandSender sender, String key) {
        // Both translations are joined and then split on newlines, so each line of a multi-line
        // message becomes its own chat line.
        String pair = plugin.messages().get(Language.TR, key) + "\n" + plugin.messages().get(Language.EN, key);
        for (String line : pair.split("\n")) {
            Chat.send(sender, Chat.text(line, Theme.TEXT));
        }
    }
}
