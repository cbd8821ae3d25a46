/*
 * Catches "/xd configure …" (also "config" or "ayarla", and the "xd:xd" label) before normal
 * command dispatch, cancels the typed command and hands everything from the subcommand onward to
 * the router as an "xd" command.
 */
package com.gartarel.listener;

import com.gartarel.command.CommandRouter;

import java.util.Arrays;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ConfigureInputListener implements Listener {
    private final CommandRouter router;

    public ConfigureInputListener(CommandRouter router) {
        this.router = router;
    }

    /**
     * LOWEST priority runs this before other handlers, and ignoreCancelled skips commands another
     * handler has already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        if (message == null || !message.startsWith("/")) {
            return;
        }
        // For example, "/xd  config  path" becomes ["xd", "config", "path"], since runs of
        // whitespace count as one separator.
        String[] parts = message.substring(1).trim().split("\\s+");
        // A bare "/xd configure" with no further token falls through to normal command handling.
        if (parts.length < 3) {
            return;
        }
        boolean xd = parts[0].equalsIgnoreCase("xd") || parts[0].equalsIgnoreCase("xd:xd");
        boolean configure = parts[1].equalsIgnoreCase("configure")
                || parts[1].equalsIgnoreCase("config")
                || parts[1].equalsIgnoreCase("ayarla");
        if (!xd || !configure) {
            return;
        }
        event.setCancelled(true);
        // Passing the slice from index 1 gives the router ["config", "path"], so the subcommand is
        // its first argument.
        router.onCommand(event.getPlayer(), null, "xd", Arrays.copyOfRange(parts, 1, parts.length));
    }
}
