/*
 * Undoes the next pending operation held by the undo service. On the main thread, execute rejects
 * extra arguments and an empty queue, then runs undoNext on an async task. The outcome goes to
 * finish, which is scheduled back on the main thread. finish reloads the plugin first when the
 * outcome asks for it, then picks a message from the outcome's status string.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.undo.UndoService;
import com.gartarel.util.Schedules;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * {@code undo} — undoes the next pending operation and reports the result.
 */
public final class UndoCommand implements SubCommand {

    private final GartaRel plugin;

    public UndoCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "undo";
    }

    @Override
    public List<String> aliases() {
        return List.of("geri-al");
    }

    @Override
    public boolean adminOnly() {
        return true;
    }

    /**
     * Returns false so undo can be used while setup is incomplete.
     */
    @Override
    public boolean requiresSetup() {
        return false;
    }

    @Override
    public String usageKey() {
        return "usage.undo";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // undo takes no arguments; any argument only shows the usage line.
        if (args.length > 0) {
            Chat.send(sender, Chat.text(plugin.messages().get("usage.undo"), Theme.WARN));
            return;
        }
        // The pending count is checked before going async, so an empty queue is reported without
        // scheduling any work.
        if (plugin.undo().pending() == 0) {
            Chat.send(sender, Chat.text(plugin.messages().get("undo.none"), Theme.WARN));
            return;
        }
        Chat.send(sender, Chat.text(plugin.messages().get("undo.working"), Theme.MUTED));
        Schedules.async(plugin, () -> {
            UndoService.Outcome outcome = plugin.undo().undoNext();
            Schedules.sync(plugin, () -> finish(sender, outcome));
        });
    }

    private void finish(CommandSender sender, UndoService.Outcome outcome) {
        // The reload runs before the message lookups below, so the report text is fetched after
        // the plugin has reloaded.
        if (outcome.reload()) {
            plugin.reloadPlugin();
        }
        // The label key is built from the outcome kind; for example, a kind of install looks up
        // undo.action.install.
        String action = plugin.messages().get("undo.action." + outcome.kind());
        // A null or blank subject is shown as "-".
        String name = outcome.subject() == null || outcome.subject().isBlank() ? "-" : outcome.subject();
        switch (outcome.status()) {
            case "ok" -> Chat.send(sender, Chat.text(
                    plugin.messages().get("undo.done", "action", action, "name", name), Theme.OK));
            case "restart" -> Chat.send(sender, Chat.text(
                    plugin.messages().get("undo.done-restart", "action", action, "name", name), Theme.WARN));
            case "stale" -> Chat.send(sender, Chat.text(plugin.messages().get("undo.stale"), Theme.WARN));
            case "none" -> Chat.send(sender, Chat.text(plugin.messages().get("undo.none"), Theme.WARN));
            // Any status other than ok, restart, stale or none is reported as a failure, and a
            // null or blank reason is shown as unknown.
            default -> Chat.send(sender, Chat.text(plugin.messages().get("undo.failed",
                    "reason", outcome.reason() == null || outcome.reason().isBlank() ? "unknown" : outcome.reason()),
                    Theme.ERROR));
        }
    }
}
