/*
 * Searches the catalog for the joined arguments and either installs a result at once or shows the
 * search screen. The search runs in a Schedules.async task, and chooseDirect picks between the two
 * outcomes. A chosen entry goes through install, which resolves its versions in a second async
 * task, picks the newest with UpdateService.latest and hands it to plugin.downloads() from a sync
 * task.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.CatalogService;
import com.gartarel.catalog.VersionRef;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.update.UpdateService;
import com.gartarel.util.Schedules;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;

/**
 * {@code /xd download <plugin>}.
 *
 * <p>A query installs immediately when a result's slug or name matches it, or when the
 * search returns a single result; otherwise the results are shown.</p>
 */
public final class DownloadCommand implements SubCommand {

    private final GartaRel plugin;

    public DownloadCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override public String name() { return "download"; }
    @Override public List<String> aliases() { return List.of("indir"); }
    @Override public String usageKey() { return "usage.download"; }

    @Override
    public void execute(CommandSender sender, String[] args) {
        String query = String.join(" ", args).trim();
        // An empty query is labelled with the popular-listing message; the search still runs with
        // the empty string and the configured page size.
        Chat.send(sender, Chat.text(plugin.messages().get("catalog.searching",
                "query", query.isEmpty() ? plugin.messages().get("catalog.popular") : query),
                Theme.MUTED));
        Schedules.async(plugin, () -> {
            CatalogService.SearchReport report = plugin.catalog().search(query,
                    plugin.settings().pageSize());
            CatalogEntry direct = chooseDirect(query, report.entries());
            Schedules.sync(plugin, () -> {
                if (direct == null) {
                    plugin.screens().search(sender, report);
                } else {
                    install(sender, direct);
                }
            });
        });
    }

    /**
     * The result to install without showing the search screen, or {@code null} when the
     * screen must be shown. An empty query never installs anything.
     */
    private static CatalogEntry chooseDirect(String query, List<CatalogEntry> results) {
        if (query == null || query.isBlank() || results.isEmpty()) return null;
        // An exact match by slug or display name wins over position in the list. Failing that, a
        // lone result is taken, and several unmatched results fall through to the search screen.
        String asked = normalize(query);
        for (CatalogEntry entry : results) {
            if (normalize(entry.slug()).equals(asked)
                    || normalize(entry.displayName()).equals(asked)) {
                return entry;
            }
        }
        return results.size() == 1 ? results.get(0) : null;
    }

    private static String normalize(String value) {
        // Lowercases the value and strips whitespace, underscores and hyphens, so "World Edit",
        // "world_edit" and "world-edit" all become "worldedit". Null becomes the empty string,
        // which never equals a non-blank query.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[\\s_-]+", "");
    }

    private void install(CommandSender sender, CatalogEntry entry) {
        Chat.send(sender, Chat.text(plugin.messages().get("catalog.resolving"), Theme.MUTED));
        Schedules.async(plugin, () -> {
            try {
                // Uses the entry's own provider, since the query named none.
                List<VersionRef> versions = plugin.catalog().versions(entry.provider(), entry);
                VersionRef latest = UpdateService.latest(versions);
                // latest returns null when no version qualifies, which ends the flow with a
                // no-version message instead of an install.
                if (latest == null) {
                    Schedules.sync(plugin, () -> Chat.send(sender,
                            Chat.text(plugin.messages().get("download.no-version"), Theme.ERROR)));
                    return;
                }
                Schedules.sync(plugin, () -> plugin.downloads().install(sender, entry, latest, false));
            } catch (IOException | RuntimeException failure) {
                // Reuses DetailCommand.describe so lookup errors read the same across commands.
                Schedules.sync(plugin, () -> Chat.send(sender, Chat.text(
                        plugin.messages().get("catalog.lookup-failed",
                                "reason", DetailCommand.describe(failure)), Theme.ERROR)));
            }
        });
    }
}
