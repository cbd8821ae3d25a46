/*
 * Starts the repair service and renders its outcomes as one chat line per entry, followed by a
 * count summary. execute sends a checking notice and passes render as the callback to repairAsync.
 * render counts repaired and failed outcomes while printing them. The ok count is whatever
 * remains.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.repair.RepairService;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;

/** {@code repair} — runs the repair service and reports each outcome. */
public final class RepairCommand implements SubCommand {

    private final GartaRel plugin;

    public RepairCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "repair";
    }

    @Override
    public String usageKey() {
        return "usage.repair";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Chat.send(sender, Chat.text(plugin.messages().get("repair.checking"), Theme.MUTED));
        plugin.repairs().repairAsync(outcomes -> render(sender, outcomes));
    }

    private void render(CommandSender sender, List<RepairService.Outcome> outcomes) {
        Chat.send(sender, Chat.header(plugin.messages().get("repair.title")));
        // An empty list still falls through to the summary, which then reports zero for all three
        // counts.
        if (outcomes.isEmpty()) {
            Chat.send(sender, Chat.text(plugin.messages().get("repair.none"), Theme.WARN));
        }
        int repaired = 0;
        int failed = 0;
        for (RepairService.Outcome outcome : outcomes) {
            TextComponent line = Chat.indent();
            String status;
            // Statuses are compared against the RepairService constants. PENDING and any
            // unrecognised status are not counted here, so they land in the ok total below.
            switch (outcome.status()) {
                case RepairService.REPAIRED -> {
                    status = "✔ " + plugin.messages().get("repair.status-repaired");
                    repaired++;
                }
                case RepairService.FAILED -> {
                    status = "✖ " + plugin.messages().get("repair.status-failed");
                    failed++;
                }
                case RepairService.PENDING -> status = "↻ " + plugin.messages().get("repair.status-pending");
                default -> status = "✔ " + plugin.messages().get("repair.status-ok");
            }
            // Only FAILED gets the error colour; repaired, pending and ok lines share the OK
            // colour.
            line.addExtra(Chat.text(status + " ", outcome.status().equals(RepairService.FAILED) ? Theme.ERROR : Theme.OK));
            line.addExtra(Chat.text(outcome.name(), Theme.STRONG));
            if (!outcome.detail().isBlank()) {
                // A blank detail adds nothing; otherwise the detail is cut by Chat.truncate with a
                // limit of 60 to keep each line short.
                line.addExtra(Chat.text("  " + Chat.truncate(outcome.detail(), 60), Theme.MUTED));
            }
            Chat.send(sender, line);
        }
        Chat.send(sender, Chat.text(plugin.messages().get("repair.summary",
                "ok", outcomes.size() - repaired - failed, "repaired", repaired, "failed", failed), Theme.TEXT));
        Chat.send(sender, Chat.footer());
    }
}
