/*
 * Static helpers that build BungeeCord chat components in Theme colours and deliver them to
 * senders. Callers combine the small builders (text, button, link, hoverText) with header, indent
 * and footer to draw framed boxes. bar, stars, compactNumber and truncate produce plain strings to
 * place inside those boxes. send gives players rich components and any other sender flattened
 * text, so the same message also works from the console.
 */
package com.gartarel.ui;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Chat {

    private Chat() {
    }

    public static TextComponent text(String value, ChatColor color) {
        TextComponent component = new TextComponent(value);
        component.setColor(color);
        return component;
    }

    public static TextComponent text(String value, ChatColor color, boolean bold) {
        TextComponent component = text(value, color);
        component.setBold(bold);
        return component;
    }

    /**
     * Clicking runs the command as if the player had typed it; the label is bold in Theme.BUTTON,
     * and hovering shows the explanation.
     */
    public static TextComponent button(String label, String command, String hover) {
        TextComponent component = text(label, Theme.BUTTON, true);
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new BaseComponent[]{text(hover, Theme.TEXT)}));
        return component;
    }

    /**
     * Only http and https URLs become clickable; any other URL, or null, leaves a plain accent
     * label with no hover.
     */
    public static TextComponent link(String label, String url, String hover) {
        TextComponent component = text(label, Theme.ACCENT, false);
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new BaseComponent[]{text(hover, Theme.TEXT)}));
        }
        return component;
    }

    public static TextComponent hoverText(String value, ChatColor color, String hover) {
        TextComponent component = text(value, color);
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new BaseComponent[]{text(hover, Theme.TEXT)}));
        return component;
    }

    /**
     * Pads the top border with Theme.WIDTH (46) minus the label length minus 19 dashes, floored at
     * 0; the label Download, 8 characters long, gives 19 dashes before the corner.
     */
    public static TextComponent header(String label) {
        TextComponent line = text("╭─ ", Theme.MUTED);
        line.addExtra(text("GartaRel", Theme.BRAND, true));
        line.addExtra(text(" ▸ ", Theme.MUTED));
        line.addExtra(text(label, Theme.ACCENT, true));
        line.addExtra(text(" " + rule(Math.max(0, Theme.WIDTH - label.length() - 19)) + "╮", Theme.MUTED));
        return line;
    }

    /**
     * Closes a box opened by header() with a fixed run of 44 dashes.
     */
    public static TextComponent footer() {
        return text("╰" + rule(44) + "╯", Theme.MUTED);
    }

    /**
     * Left border prefix; callers add further parts to the returned component with addExtra.
     */
    public static TextComponent indent() {
        return text("┃ ", Theme.MUTED);
    }

    public static String rule(int length) {
        return "─".repeat(Math.max(0, length));
    }

    /**
     * Percent is clamped to 0..100 and segments to at least 1, and the filled count is rounded:
     * 33% of 10 segments gives 3 filled and 7 empty, while 50% gives 5 and 5.
     */
    public static String bar(int percent, int segments) {
        int clamped = Math.max(0, Math.min(100, percent));
        int safeSegments = Math.max(1, segments);
        int filled = Math.round(clamped * safeSegments / 100.0F);
        return "▰".repeat(filled) + "▱".repeat(safeSegments - filled);
    }

    /**
     * The rating is clamped to 0..5 and rounded to whole stars, so 3.6 gives four filled stars and
     * one empty.
     */
    public static String stars(double rating) {
        int full = (int) Math.round(Math.max(0.0, Math.min(5.0, rating)));
        return "★".repeat(full) + "☆".repeat(5 - full);
    }

    /**
     * Formats with one decimal using the default locale: 1500 gives 1.5K and 2_300_000 gives 2.3M.
     * Values under 1000, negatives included, are printed unchanged.
     */
    public static String compactNumber(long value) {
        if (value >= 1_000_000_000L) {
            return String.format("%.1fB", value / 1_000_000_000.0);
        }
        if (value >= 1_000_000L) {
            return String.format("%.1fM", value / 1_000_000.0);
        }
        if (value >= 1_000L) {
            return String.format("%.1fK", value / 1_000.0);
        }
        return Long.toString(value);
    }

    /**
     * Keeps only the text, dropping colours and click or hover events.
     */
    public static String plain(BaseComponent... parts) {
        StringBuilder builder = new StringBuilder();
        for (BaseComponent part : parts) {
            builder.append(part.toPlainText());
        }
        return builder.toString();
    }

    /**
     * Players receive the components; the console and other senders receive the flattened text.
     */
    public static void send(CommandSender sender, BaseComponent... parts) {
        if (sender instanceof Player player) {
            player.spigot().sendMessage(parts);
        } else {
            sender.sendMessage(plain(parts));
        }
    }

    public static void actionBar(Player player, BaseComponent... parts) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, parts);
    }

    /**
     * Line breaks become spaces before the length is measured. Over-long text keeps limit-1
     * characters plus an ellipsis, so "hello world foo" with limit 10 becomes "hello wor…". A null
     * value gives an empty string.
     */
    public static String truncate(String value, int limit) {
        if (value == null) {
            return "";
        }
        String flattened = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (flattened.length() <= limit) {
            return flattened;
        }
        return flattened.substring(0, Math.max(0, limit - 1)).trim() + "…";
    }
}
