/*
 * Shows the sender the list of available plugin updates and writes each one to the history log. A
 * fresh check is started first when the sender forces it, or when no check is running and nothing
 * is cached. In that case the list is shown from the check's completion callback rather than right
 * away.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.update.UpdateService;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

public final class UpdateListCommand implements SubCommand {
  private final GartaRel plugin;

  public UpdateListCommand(GartaRel plugin) {
    this.plugin = plugin;
  }

  @Override
  public String name() {
    return "updatelist";
  }

  @Override
  public List<String> aliases() {
    return List.of("updates");
  }

  @Override
  public String usageKey() {
    return "usage.updatelist";
  }

  @Override
  public void execute(CommandSender sender, String[] args) {
    // The first argument "refresh" or "yenile", in any case, forces a new check; any other
    // argument is ignored.
    boolean forceRefresh =
        args.length > 0 && (args[0].equalsIgnoreCase("refresh") || args[0].equalsIgnoreCase("yenile"));
    // && binds tighter than ||, so this reads "forced, or (idle and empty)". If a check is already
    // running and the list is empty, the code falls through and shows the empty list at once.
    if (forceRefresh || !plugin.updates().checking() && plugin.updates().available().isEmpty()) {
      Chat.send(sender, Chat.text(plugin.messages().get("update.checking"), Theme.MUTED));
      // The callback reads available() again after the check completes, so the history and the
      // screen both reflect the new results.
      plugin.updates().checkAsync(() -> {
        record(plugin.updates().available());
        plugin.screens().updates(sender, plugin.updates().available());
      });
      // Returning here keeps the stale list from being shown before the check finishes.
      return;
    }
    record(plugin.updates().available());
    plugin.screens().updates(sender, plugin.updates().available());
  }

  private void record(Collection<UpdateService.AvailableUpdate> updates) {
    // An empty result still writes one "checked" row with count "0"; otherwise there is one
    // "available" row per update.
    if (updates.isEmpty()) {
      plugin.history().record("updatelist", "Update list", "0", "marketplaces", "-", "checked");
      return;
    }
    for (UpdateService.AvailableUpdate update : updates) {
      // The source is the page URL, falling back to the provider name when the URL is null or
      // blank.
      String source = update.entry().pageUrl() == null || update.entry().pageUrl().isBlank()
          ? update.entry().provider()
          : update.entry().pageUrl();
      plugin.history().record("updatelist", update.installed().name(), update.latest().version(),
          source, "-", "available");
    }
  }
}
