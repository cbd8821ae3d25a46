/*
 * Renders the plugin's chat screens for a command sender: catalog search results, one entry's
 * detail, available updates, dependency overviews and per-plugin reports, install history pages,
 * and the unknown-dependency notice. Each public screen method sends a header first and a footer
 * last. Between them it sends lines built with the Chat helper from indented text pieces colored
 * by Theme. Text comes from Messages lookups with named placeholders. Buttons carry "/xd ..."
 * commands that link the screens together: a search result leads to detail or install, an overview
 * line to its report, and a history page to the page next to it.
 */
package com.gartarel.ui;

import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.CatalogService;
import com.gartarel.config.Messages;
import com.gartarel.config.PluginSettings;
import com.gartarel.deps.DependencyService;
import com.gartarel.history.HistoryEntry;
import com.gartarel.history.HistoryStore;
import com.gartarel.update.UpdateService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;

/**
 * Holds only the two dependencies passed to its constructor. Each call builds fresh components and
 * sends them straight to the given sender.
 */
public final class Screens {

    private final Messages messages;
    private final PluginSettings settings;

    public Screens(Messages messages, PluginSettings settings) {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * With no entries, only a warning that echoes the query is shown. Otherwise each entry gets
     * three lines: title, description and buttons. Source failures are listed after the results in
     * both cases, each cut to 80 characters, so a partly failed search still shows what did
     * arrive.
     */
    public void search(CommandSender sender, CatalogService.SearchReport report) {
        Chat.send(sender, Chat.header(messages.get("catalog.title")));
        if (report.empty()) {
            var empty = Chat.indent();
            empty.addExtra(Chat.text(messages.get("catalog.empty", "query", report.query()), Theme.WARN));
            Chat.send(sender, empty);
        } else {
            // Entries are shown in the report's own order. No sorting or limit is applied here.
            for (CatalogEntry entry : report.entries()) {
                Chat.send(sender, titleLine(entry));
                Chat.send(sender, descriptionLine(entry));
                Chat.send(sender, actionLine(entry));
            }
        }
        // A failure line is sent even when some entries were found, so one failing source does not
        // hide the others' results.
        for (String failure : report.failures()) {
            Chat.send(sender, Chat.text(messages.get("catalog.source-error", "reason", Chat.truncate(failure, 80)),
                    Theme.MUTED));
        }
        Chat.send(sender, Chat.text(messages.get("catalog.prompt"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    /**
     * Unlike the search lines, the description is wrapped into at most three lines of about 40
     * characters. A null latest version shows "?". The icon and page buttons are added only for
     * non-null, non-blank URLs, so the action line holds one to three buttons.
     */
    public void detail(CommandSender sender, CatalogEntry entry) {
        Chat.send(sender, Chat.header(messages.get("catalog.detail-title")));
        Chat.send(sender, titleLine(entry));
        for (String line : wrap(entry.description(), 40, 3)) {
            var body = Chat.indent();
            body.addExtra(Chat.text("  " + line, Theme.TEXT));
            Chat.send(sender, body);
        }
        var stats = Chat.indent();
        stats.addExtra(Chat.text("  ⬇ " + Chat.compactNumber(entry.downloads()), Theme.ACCENT));
        stats.addExtra(Chat.text("   ▲ " + (entry.latestVersion() == null ? "?" : entry.latestVersion()), Theme.TEXT));
        stats.addExtra(Chat.text("   ◆ " + sourceLabel(entry.provider()), Theme.SECONDARY));
        Chat.send(sender, stats);
        var actions = Chat.indent();
        actions.addExtra(Chat.text("  ", Theme.MUTED));
        actions.addExtra(Chat.button("[ ▸ " + messages.get("catalog.install") + " ]",
                "/xd install " + entry.provider() + " " + entry.id(), messages.get("catalog.install-hover")));
        if (entry.iconUrl() != null && !entry.iconUrl().isBlank()) {
            actions.addExtra(Chat.text("  ", Theme.MUTED));
            actions.addExtra(Chat.link("[ ◇ " + messages.get("catalog.icon") + " ]",
                    entry.iconUrl(), messages.get("catalog.icon-hover")));
        }
        if (entry.pageUrl() != null && !entry.pageUrl().isBlank()) {
            actions.addExtra(Chat.text("  ", Theme.MUTED));
            actions.addExtra(Chat.link("[ ◇ " + messages.get("catalog.page") + " ]",
                    entry.pageUrl(), messages.get("catalog.page-hover")));
        }
        Chat.send(sender, actions);
        Chat.send(sender, Chat.text(messages.get("catalog.back-hint"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    /**
     * An empty collection shows a single OK-colored notice instead of any update lines. For each
     * update, the name is cut to 16 characters and the installed and latest versions are joined by
     * an arrow.
     */
    public void updates(CommandSender sender, Collection<UpdateService.AvailableUpdate> updates) {
        Chat.send(sender, Chat.header(messages.get("update.title")));
        if (updates.isEmpty()) {
            Chat.send(sender, Chat.text(messages.get("update.none"), Theme.OK));
        } else {
            for (UpdateService.AvailableUpdate update : updates) {
                var line = Chat.indent();
                line.addExtra(Chat.text("▸ ", Theme.BRAND));
                // The name and version come from the installed plugin, not from the catalog entry.
                // The description and links come from the catalog entry.
                line.addExtra(Chat.text(Chat.truncate(update.installed().name(), 16), Theme.STRONG, true));
                line.addExtra(Chat.text("  " + update.installed().version() + " → " + update.latest().version(),
                        Theme.ACCENT));
                Chat.send(sender, line);
                var body = Chat.indent();
                body.addExtra(Chat.text("  " + Chat.truncate(update.entry().description(), 40), Theme.TEXT));
                Chat.send(sender, body);
                var actions = Chat.indent();
                actions.addExtra(Chat.text("  ", Theme.MUTED));
                // The apply command is keyed by the installed plugin's key, not by the provider
                // and id pair that the install buttons use.
                actions.addExtra(Chat.button("[ ▲ " + messages.get("update.apply") + " ]",
                        "/xd update " + update.installed().key(), messages.get("update.apply-hover")));
                if (update.entry().iconUrl() != null && !update.entry().iconUrl().isBlank()) {
                    actions.addExtra(Chat.text("  ", Theme.MUTED));
                    actions.addExtra(Chat.link("[ ◇ " + messages.get("catalog.icon") + " ]",
                            update.entry().iconUrl(), messages.get("catalog.icon-hover")));
                }
                if (update.entry().pageUrl() != null && !update.entry().pageUrl().isBlank()) {
                    actions.addExtra(Chat.text("  ", Theme.MUTED));
                    actions.addExtra(Chat.link("[ ◇ " + messages.get("catalog.page") + " ]",
                            update.entry().pageUrl(), messages.get("catalog.page-hover")));
                }
                Chat.send(sender, actions);
            }
        }
        Chat.send(sender, Chat.text(messages.get("update.prompt"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    // Word-wraps the text at spaces into at most maxLines lines of about width characters.
    public List<String> wrap(String value, int width, int maxLines) {
        // Line breaks become spaces and the ends are trimmed. So a null, blank or whitespace-only
        // description returns the localized no-description text as one line rather than an empty
        // list.
        String text = (value == null ? "" : value).replace('\n', ' ').replace('\r', ' ').trim();
        if (text.isEmpty()) return List.of(messages.get("catalog.no-description"));
        List<String> result = new ArrayList<>();
        int index = 0;
        // The loop stops at maxLines even if text remains, and the rest is dropped with no marker.
        // If maxLines is zero or less, non-empty text yields an empty list.
        while (index < text.length() && result.size() < maxLines) {
            // Example: "alpha beta gamma" with width 10 first gets end 10, where a space sits,
            // giving "alpha beta". The next pass starts at 11, and end reaches the text length,
            // giving "gamma".
            int end = Math.min(text.length(), index + width);
            if (end < text.length()) {
                // The search back from end includes the character at end itself, so a word that
                // exactly fills the width stays whole. If the only space is at or before index,
                // the word is longer than width and is cut hard at width.
                int space = text.lastIndexOf(' ', end);
                if (space > index) end = space;
            }
            result.add(text.substring(index, end).trim());
            // Skipping the following spaces means the next line never starts with one. That keeps
            // the space > index test meaningful and collapses runs of spaces at a break.
            index = end;
            while (index < text.length() && text.charAt(index) == ' ') index++;
        }
        return result;
    }

    /**
     * Used by both search and detail. The name is cut to 16 characters, then come the star
     * rendering and the rating with one decimal, then the source label. Locale.ROOT keeps the
     * decimal separator a dot on any server locale.
     */
    private TextComponent titleLine(CatalogEntry entry) {
        var line = Chat.indent();
        line.addExtra(Chat.text("▸ ", Theme.BRAND));
        line.addExtra(Chat.text(Chat.truncate(entry.displayName(), 16), Theme.STRONG, true));
        line.addExtra(Chat.text("  " + Chat.stars(entry.rating()) + " "
                + String.format(Locale.ROOT, "%.1f", entry.rating()), Theme.ACCENT));
        line.addExtra(Chat.text("  ◆ " + sourceLabel(entry.provider()), Theme.SECONDARY));
        return line;
    }

    /**
     * Search uses a single line cut to 42 characters, while detail wraps instead.
     */
    private TextComponent descriptionLine(CatalogEntry entry) {
        var line = Chat.indent();
        line.addExtra(Chat.text("  " + Chat.truncate(entry.description(), 42), Theme.TEXT));
        return line;
    }

    /**
     * Both buttons pass the provider and then the id, the same argument order as the install
     * button in detail.
     */
    private TextComponent actionLine(CatalogEntry entry) {
        var line = Chat.indent();
        line.addExtra(Chat.text("  ⬇ " + Chat.compactNumber(entry.downloads()) + "  ", Theme.MUTED));
        line.addExtra(Chat.button("[ ▸ " + messages.get("catalog.install") + " ]",
                "/xd install " + entry.provider() + " " + entry.id(), messages.get("catalog.install-hover")));
        line.addExtra(Chat.text("  ", Theme.MUTED));
        line.addExtra(Chat.button("[ ◇ " + messages.get("catalog.detail") + " ]",
                "/xd detail " + entry.provider() + " " + entry.id(), messages.get("catalog.detail-hover")));
        return line;
    }

    /**
     * One line per installed plugin. Its name is a button running "/xd deps <name>", which leads
     * to that plugin's report, followed by the required, optional and missing counts. The counts
     * turn to the warning color as soon as one dependency is missing.
     */
    public void dependencies(CommandSender sender, List<DependencyService.Summary> summaries) {
        Chat.send(sender, Chat.header(messages.get("deps.title")));
        if (summaries.isEmpty()) {
            Chat.send(sender, Chat.text("  " + messages.get("deps.empty"), Theme.WARN));
        } else {
            for (DependencyService.Summary summary : summaries) {
                var line = Chat.indent();
                line.addExtra(Chat.button("[ " + summary.installed().name() + " ]",
                        "/xd deps " + summary.installed().name(), messages.get("deps.detail-hover")));
                line.addExtra(Chat.text("  " + messages.get("deps.summary",
                        "required", summary.required(),
                        "optional", summary.optional(),
                        "missing", summary.missing()), summary.missing() > 0 ? Theme.WARN : Theme.MUTED));
                Chat.send(sender, line);
            }
        }
        Chat.send(sender, Chat.text(messages.get("deps.overview-prompt"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    /**
     * Shows the target's name, version and source file, then one line per dependency marked
     * present or missing, with its required or optional tag. The closing prompt is sent only when
     * the report counts at least one missing dependency.
     */
    public void dependencies(CommandSender sender, DependencyService.Report report) {
        Chat.send(sender, Chat.header(messages.get("deps.title")));
        var head = Chat.indent();
        head.addExtra(Chat.text("  " + report.target().name(), Theme.ACCENT));
        head.addExtra(Chat.text("  " + report.target().version(), Theme.TEXT));
        Chat.send(sender, head);
        Chat.send(sender, Chat.text("  " + messages.get("deps.source", "file", report.target().fileName()), Theme.MUTED));
        if (report.dependencies().isEmpty()) {
            Chat.send(sender, Chat.text("  " + messages.get("deps.none"), Theme.MUTED));
        } else {
            for (DependencyService.Dependency dependency : report.dependencies()) {
                var line = Chat.indent();
                String label = messages.get(dependency.present() ? "deps.present" : "deps.missing");
                line.addExtra(Chat.text("  [" + label + "] ",
                        dependency.present() ? Theme.OK : Theme.WARN));
                line.addExtra(Chat.text(dependency.name(), Theme.TEXT));
                line.addExtra(Chat.text("  " + messages.get(dependency.required() ? "deps.required" : "deps.optional"), Theme.MUTED));
                // Only missing dependencies get a button. If a catalog candidate provider is
                // known, it installs that candidate by provider and id. Otherwise it runs "/xd
                // download <name>" to search by the dependency's name.
                if (!dependency.present()) {
                    line.addExtra(Chat.text("  ", Theme.MUTED));
                    if (dependency.candidateProvider() != null) {
                        line.addExtra(Chat.button("[ " + messages.get("deps.install") + " ]",
                                "/xd install " + dependency.candidateProvider() + " " + dependency.candidateId(),
                                messages.get("deps.install-hover")));
                    } else {
                        line.addExtra(Chat.button("[ " + messages.get("deps.search") + " ]",
                                "/xd download " + dependency.name(), messages.get("deps.search-hover")));
                    }
                }
                Chat.send(sender, line);
            }
        }
        if (report.missing() > 0) {
            Chat.send(sender, Chat.text(messages.get("deps.prompt"), Theme.MUTED));
        }
        Chat.send(sender, Chat.footer());
    }

    /**
     * Sent when a dependency query matches nothing. It repeats the overview prompt in place of a
     * report.
     */
    public void dependencyUnknown(CommandSender sender, String query) {
        Chat.send(sender, Chat.header(messages.get("deps.title")));
        Chat.send(sender, Chat.text(messages.get("deps.unknown", "name", query), Theme.ERROR));
        Chat.send(sender, Chat.text(messages.get("deps.overview-prompt"), Theme.MUTED));
        Chat.send(sender, Chat.footer());
    }

    /**
     * An empty history (total 0) returns right after header and footer, so no entries or page
     * controls are drawn.
     */
    public void history(CommandSender sender, HistoryStore.Page page) {
        Chat.send(sender, Chat.header(messages.get("history.title")));
        if (page.total() == 0) {
            Chat.send(sender, Chat.text("  " + messages.get("history.empty"), Theme.WARN));
            Chat.send(sender, Chat.footer());
            return;
        }
        // Timestamps are rendered in the server's default time zone. Zero or negative values show
        // "?" rather than a date.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        for (HistoryEntry entry : page.entries()) {
            String time = entry.timestamp() <= 0 ? "?"
                    : Instant.ofEpochMilli(entry.timestamp())
                    .atZone(ZoneId.systemDefault()).format(formatter);
            Chat.send(sender, Chat.text("  " + messages.get("history.entry",
                    "time", time,
                    "action", actionLabel(entry.action()),
                    "name", entry.name(),
                    "version", entry.version()), Theme.TEXT));
            Chat.send(sender, Chat.text("    " + messages.get("history.meta",
                    "status", statusLabel(entry.status()),
                    "target", Chat.truncate(entry.target(), 70),
                    "source", Chat.truncate(entry.source(), 70)), Theme.MUTED));
        }
        var controls = Chat.indent();
        // The previous button appears only from page 2 onward, and the next button only below the
        // last page. Example: page 2 of 3 gets "/xd history 1" and "/xd history 3", while page 1
        // of 1 shows just the page, pages and total text.
        if (page.page() > 1) {
            controls.addExtra(Chat.button("[ " + messages.get("history.prev") + " ]",
                    "/xd history " + (page.page() - 1), messages.get("history.prev-hover")));
            controls.addExtra(Chat.text("  ", Theme.MUTED));
        }
        controls.addExtra(Chat.text("  " + messages.get("history.page",
                "page", page.page(), "pages", page.pages(), "total", page.total()), Theme.SECONDARY));
        if (page.page() < page.pages()) {
            controls.addExtra(Chat.text("  ", Theme.MUTED));
            controls.addExtra(Chat.button("[ " + messages.get("history.next") + " ]",
                    "/xd history " + (page.page() + 1), messages.get("history.next-hover")));
        }
        Chat.send(sender, controls);
        Chat.send(sender, Chat.footer());
    }

    /**
     * Lowercasing with Locale.ROOT makes the match independent of the server locale. A null action
     * and any unmatched action both get the unknown label.
     */
    private String actionLabel(String action) {
        return switch (action == null ? "" : action.toLowerCase(Locale.ROOT)) {
            case "download" -> messages.get("history.action.download");
            case "link" -> messages.get("history.action.link");
            case "update" -> messages.get("history.action.update");
            case "repair" -> messages.get("history.action.repair");
            case "updatelist" -> messages.get("history.action.updatelist");
            case "undo" -> messages.get("history.action-undo");
            case "configure" -> messages.get("history.action-configure");
            default -> messages.get("history.unknown");
        };
    }

    /**
     * Matches the same way as actionLabel and shares its unknown fallback.
     */
    private String statusLabel(String status) {
        return switch (status == null ? "" : status.toLowerCase(Locale.ROOT)) {
            case "ok" -> messages.get("history.status-ok");
            case "failed" -> messages.get("history.status-failed");
            case "staged" -> messages.get("history.status-staged");
            case "repaired" -> messages.get("history.status-repaired");
            case "checked" -> messages.get("history.status-checked");
            case "available" -> messages.get("history.status-available");
            default -> messages.get("history.unknown");
        };
    }

    /**
     * Static, so it needs no instance. The match ignores case, and each known provider id maps to
     * a fixed display name. Any other id is returned as given, not localized, and a null provider
     * shows "?".
     */
    public static String sourceLabel(String provider) {
        if (provider == null) return "?";
        return switch (provider.toLowerCase(Locale.ROOT)) {
            case "modrinth" -> "Modrinth";
            case "modrinth-black" -> "modrinth.black";
            case "hangar" -> "Hangar";
            case "curseforge" -> "CurseForge";
            case "mctr" -> "MC-TR";
            case "link" -> "Link";
            default -> provider;
        };
    }
}
