/*
 * Builds a plain-text diagnostics bundle, uploads it through McLogsClient and shows the returned
 * URL as a clickable link. execute first sends a waiting line, then on an async task calls
 * buildBundle and uploads the result. buildBundle gathers header fields from the server, plugin
 * and setup state, the operation log dump, and the tail of latest.log read by tail. The upload URL
 * and HTTP policy are read from plugin settings on each run. The link screen or a failure line is
 * sent back on the main thread.
 */
package com.gartarel.command;

import com.gartarel.GartaRel;
import com.gartarel.log.McLogsClient;
import com.gartarel.ui.Chat;
import com.gartarel.ui.Theme;
import com.gartarel.util.Schedules;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * {@code log} — bundles the last operations and the
 * {@code latest.log} tail and uploads them to mclo.gs, offering the
 * shareable link to the requester.
 */
public final class LogCommand implements SubCommand {

    /**
     * Upper bound in bytes on how much of latest.log is read; only the last bytes up to this count
     * are kept, so a 1,000,000-byte log yields bytes 600,000 to the end.
     */
    private static final int MAX_LOG_TAIL = 400_000;

    private final GartaRel plugin;

    public LogCommand(GartaRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "log";
    }

    @Override
    public String usageKey() {
        return "usage.log";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Chat.send(sender, Chat.text(plugin.messages().get("log.uploading"), Theme.MUTED));
        // Building the bundle and the network upload both run async; every chat message after this
        // point is scheduled back through Schedules.sync.
        Schedules.async(plugin, () -> {
            try {
                String content = buildBundle();
                String url = new McLogsClient(plugin.settings().logUploadUrl(),
                        plugin.settings().httpPolicy()).upload(content);
                Schedules.sync(plugin, () -> {
                    Chat.send(sender, Chat.header(plugin.messages().get("log.title")));
                    Chat.send(sender, Chat.text(plugin.messages().get("log.uploaded"), Theme.OK));
                    Chat.send(sender, Chat.link("[ " + url + " ]", url,
                            plugin.messages().get("log.open-hover")));
                    Chat.send(sender, Chat.footer());
                });
            } catch (IOException | RuntimeException failure) {
                Schedules.sync(plugin, () ->
                        Chat.send(sender, Chat.text(plugin.messages().get(
                                "log.failed", "reason", DetailCommand.describe(failure)), Theme.ERROR)));
            }
        });
    }

    private String buildBundle() {
        // The 64 KiB initial capacity is only a sizing hint; the builder grows to fit the log
        // tail, which can be up to MAX_LOG_TAIL bytes.
        StringBuilder bundle = new StringBuilder(64 * 1024);
        bundle.append("GartaRel log bundle\n");
        bundle.append("generated: ").append(Instant.now()).append('\n');
        bundle.append("server: ").append(Bukkit.getVersion()).append('\n');
        bundle.append("plugin: ").append(plugin.getDescription().getVersion()).append('\n');
        bundle.append("setup: ").append(plugin.state().completed()).append('\n');
        // A null language means setup has not stored one yet, so "unset" is written instead of
        // calling code().
        bundle.append("language: ").append(plugin.state().language() == null ? "unset"
                : plugin.state().language().code()).append('\n');
        bundle.append("access: ").append(plugin.state().mode()).append('\n');
        bundle.append("folder: ").append(plugin.state().targetFolder()).append('\n');
        bundle.append("\n--- operations ---\n").append(plugin.log().dump()).append('\n');
        bundle.append("\n--- latest.log tail ---\n").append(tail());
        return bundle.toString();
    }

    /** Reads the tail of the server's latest.log, capped in size. */
    private String tail() {
        Path path = plugin.settings().serverRoot().resolve("logs").resolve("latest.log");
        // A missing or non-regular file yields a placeholder string rather than an error, so the
        // rest of the bundle is still uploaded.
        if (!Files.isRegularFile(path)) {
            return "(latest.log not found)";
        }
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            long length = file.length();
            // Clamped at zero so a log shorter than the cap is read whole; for example, a
            // 120,000-byte file gives start 0 and reads all 120,000 bytes.
            long start = Math.max(0, length - MAX_LOG_TAIL);
            file.seek(start);
            // The int cast stays in range because length minus start never exceeds MAX_LOG_TAIL.
            byte[] bytes = new byte[(int) (length - start)];
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            // A read failure is folded into the bundle text instead of being thrown, so the header
            // and operations sections still get uploaded.
            return "(could not read latest.log: " + failure.getMessage() + ")";
        }
    }
}
