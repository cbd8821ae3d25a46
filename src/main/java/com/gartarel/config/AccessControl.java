/*
 * Decides whether a command sender counts as an admin or may use the plugin. Non-player senders
 * such as the console pass both checks, and admins are always authorized. Other players are
 * checked against a permission node or against the stored allow-list, depending on the access mode
 * held in the state store.
 */
package com.gartarel.config;

import com.gartarel.state.StateStore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Central authorization checks for player and console invocations. */
public final class AccessControl {
  private final StateStore state;

  public AccessControl(StateStore state) {
    this.state = state;
  }

  public boolean isAdmin(CommandSender sender) {
    if (!(sender instanceof Player player)) {
      return true;
    }
    return player.isOp() || player.hasPermission("gartarel.admin");
  }

  public boolean isAuthorized(CommandSender sender) {
    if (!(sender instanceof Player player)) {
      return true;
    }
    if (isAdmin(player)) {
      return true;
    }
    if (state.mode() == AccessMode.DEFAULT) {
      return player.hasPermission("gartarel.use");
    }
    // Any mode other than DEFAULT checks the allow-list by player name.
    return state.isAllowed(player.getName());
  }
}
