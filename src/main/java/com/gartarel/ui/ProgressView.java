/*
 * Reports one download's progress to a command sender as a framed chat box plus throttled
 * action-bar updates. start draws the opening box, progress is called repeatedly with byte counts,
 * and exactly one of complete or fail closes the box; after that, progress is ignored. Atomic
 * fields let progress be called concurrently, and the messages it builds are handed to
 * Schedules.sync for delivery. Only players see intermediate progress; other senders get just the
 * opening box and the final result.
 */
package com.gartarel.ui;

import com.gartarel.config.Messages;
import com.gartarel.config.PluginSettings;
import com.gartarel.util.Schedules;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProgressView {

    private final JavaPlugin plugin;
    private final Messages messages;
    private final PluginSettings settings;
    private final CommandSender sender;
    private final String displayName;
    private final String versionLabel;

    /**
     * Time of the last action-bar update, used to throttle updates to
     * settings.progressUpdateMillis().
     */
    private final AtomicLong lastBarAt = new AtomicLong(0);
    /**
     * Highest quarter already printed as a chat meter line: 1 for 25%, 2 for 50%, 3 for 75%.
     */
    private final AtomicInteger lastMark = new AtomicInteger(0);
    /**
     * Set once by complete or fail; it makes them one-shot and stops further progress output.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public ProgressView(JavaPlugin plugin, Messages messages, PluginSettings settings,
                        CommandSender sender, String displayName, String versionLabel) {
        this.plugin = plugin;
        this.messages = messages;
        this.settings = settings;
        this.sender = sender;
        this.displayName = displayName;
        this.versionLabel = versionLabel == null ? "" : versionLabel;
    }

    /**
     * Sends on the calling thread and shows an empty meter; the -1 total suppresses the "/ total"
     * part.
     */
    public void start() {
        Chat.send(sender, Chat.header(messages.get("download.title")));
        TextComponent line = Chat.indent();
        line.addExtra(Chat.text(messages.get("download.line",
                "plugin", displayName, "version", versionLabel), Theme.TEXT));
        Chat.send(sender, line);
        Chat.send(sender, meter(0, 0, -1));
    }

    public void progress(long read, long total) {
        if (finished.get()) {
            return;
        }
        // Non-player senders have no action bar, so they get no intermediate updates.
        if (!(sender instanceof Player player)) {
            return;
        }
        int percent = percent(read, total);
        long now = System.currentTimeMillis();
        long previous = lastBarAt.get();
        // compareAndSet lets only one concurrent caller claim each interval.
        if (now - previous >= settings.progressUpdateMillis()
                && lastBarAt.compareAndSet(previous, now)) {
            // With an unknown total (percent -1), the bar is empty and shows 0% with "?" as the
            // total.
            String bar = Chat.bar(Math.max(0, percent), settings.progressBarSegments());
            String text = messages.get("download.actionbar",
                    "bar", bar,
                    "percent", Math.max(0, percent),
                    "read", bytes(read),
                    "total", total > 0 ? bytes(total) : "?");
            TextComponent component = Chat.text(text, Theme.BRAND);
            Schedules.sync(plugin, () -> Chat.actionBar(player, component));
        }
        // With an unknown total there are no quarter marks to report.
        if (percent < 0) {
            return;
        }
        // Integer division picks the quarter, so 60% gives mark 2; mark 4 (100%) is left to
        // complete(), which prints the full meter itself.
        int mark = percent / 25;
        int printed = lastMark.get();
        if (mark < 4 && mark > printed && lastMark.compareAndSet(printed, mark)) {
            TextComponent line = meter(Math.max(0, percent), read, total);
            Schedules.sync(plugin, () -> Chat.send(player, line));
        }
    }

    /**
     * Returns quietly if fail or an earlier complete already ran; the final meter uses size as
     * both read and total, which shows 100%.
     */
    public void complete(String fileName, long size, boolean restartRequired) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        TextComponent done = Chat.indent();
        done.addExtra(Chat.text(messages.get("download.done",
                "file", fileName, "size", bytes(size)), Theme.OK, true));
        Schedules.sync(plugin, () -> {
            Chat.send(sender, meter(100, size, size));
            Chat.send(sender, done);
            if (restartRequired) {
                Chat.send(sender, Chat.text(messages.get("download.restart",
                        "plugin", displayName), Theme.WARN));
            }
            Chat.send(sender, Chat.footer());
        });
    }

    /**
     * One-shot like complete; the reason line is followed by the footer that closes the box.
     */
    public void fail(String reason) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        Schedules.sync(plugin, () -> {
            Chat.send(sender, Chat.text(messages.get("download.failed", "reason", reason), Theme.ERROR));
            Chat.send(sender, Chat.footer());
        });
    }

    private TextComponent meter(int percent, long read, long total) {
        TextComponent line = Chat.indent();
        line.addExtra(Chat.text(Chat.bar(Math.max(0, percent), settings.progressBarSegments())
                + " " + Math.max(0, percent) + "%", Theme.BRAND));
        line.addExtra(Chat.text("  ·  " + bytes(read)
                + (total > 0 ? " / " + bytes(total) : ""), Theme.MUTED));
        return line;
    }

    /**
     * Returns -1 for a zero or negative total, otherwise read*100/total clamped to 0..100; 512 of
     * 2048 bytes gives 25.
     */
    private static int percent(long read, long total) {
        if (total <= 0) {
            return -1;
        }
        return (int) Math.max(0, Math.min(100, read * 100 / total));
    }

    /**
     * Uses binary units and Locale.ROOT, so the decimal point is always a dot: 1536 gives 1.5 KB
     * and 1048576 gives 1.0 MB.
     */
    private static String bytes(long value) {
        if (value >= 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f MB", value / (1024.0 * 1024.0));
        }
        if (value >= 1024L) {
            return String.format(Locale.ROOT, "%.1f KB", value / 1024.0);
        }
        return value + " B";
    }
}
