/*
 * On each join, either shows the first-time setup notice or passes the player to the update
 * service's join notification, never both.
 */
package com.gartarel.listener;

import com.gartarel.GartaRel;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class JoinListener implements Listener {
    private final GartaRel plugin;

    public JoinListener(GartaRel plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority reacts only after every other handler has seen the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Until setup completes, update notices are suppressed entirely.
        if (!plugin.state().completed()) {
            if (!plugin.state().noticeDelivered()) {
                String notice = plugin.messages().get("setup.first-notice");
                Chat.send(player, Chat.text(notice, Theme.ACCENT, true));
                // The delivered flag is set right after sending, so only the first player to join
                // while setup is pending sees the notice.
                plugin.state().markNoticeDelivered();
            }
            return;
        }
        plugin.updates().notifyJoin(player);
    }
}
