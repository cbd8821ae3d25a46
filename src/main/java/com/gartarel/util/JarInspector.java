/*
 * Checks whether a file looks like a plugin jar by going through a fixed series of steps and
 * stopping at the first one that fails. It checks that the file exists, that its size is above
 * zero, and that it starts with a four-byte "PK" signature. It then opens the archive, looks for a
 * descriptor entry, reads it up to a size cap, and pulls name and version lines out with regexes.
 * Each failure returns a Result with a short reason code. A valid Result can still carry a null
 * name or version.
 */
package com.gartarel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Verifies structural plugin metadata of a jar file; detects an empty, truncated, or non-archive body
 * and a missing or unreadable plugin descriptor.
 */
public final class JarInspector {
    /**
     * The cap is checked twice: against the entry's declared size and against the bytes actually
     * read.
     */
    private static final int MAX_DESCRIPTOR_BYTES = 64 * 1024;
    /**
     * With (?m), ^ anchors to any line start, so indented keys do not match. Capture stops at a
     * quote, a line break or '#': `version: '2.1.4' # x` gives "2.1.4".
     */
    private static final Pattern NAME = Pattern.compile("(?m)^name:\\s*['\"]?([^'\"\\r\\n#]+)");
    private static final Pattern VERSION = Pattern.compile("(?m)^version:\\s*['\"]?([^'\"\\r\\n#]+)");

    private JarInspector() {}

    public record Result(boolean valid, String pluginName, String pluginVersion, long size, String reason) {
        public static Result invalid(String reason) {
            // Invalid results made here report size 0. Later failures that happen after the size
            // is known report the real size instead.
            return new Result(false, null, null, 0, reason);
        }
    }

    public static Result inspect(Path archive) {
        if (archive == null || !Files.isRegularFile(archive)) return Result.invalid("missing-file");
        try {
            long size = Files.size(archive);
            if (size <= 0) return Result.invalid("empty-file");
            if (size < 4 || !hasZipHeader(archive)) return Result.invalid("bad-zip-header");

            try (ZipFile zip = new ZipFile(archive.toFile())) {
                ZipEntry descriptor = zip.getEntry("plugin.yml");
                // plugin.yml is checked first, and paper-plugin.yml is used only when plugin.yml
                // is absent.
                if (descriptor == null) descriptor = zip.getEntry("paper-plugin.yml");
                if (descriptor == null) return new Result(false, null, null, size, "no-plugin-descriptor");

                String text = readDescriptor(zip, descriptor);
                if (text == null) return new Result(false, null, null, size, "unreadable-descriptor");
                return new Result(true, match(NAME, text), match(VERSION, text), size, null);
            }
        } catch (IOException io) { return Result.invalid("corrupt-archive"); }
    }

    private static boolean hasZipHeader(Path archive) throws IOException {
        byte[] header = new byte[4];
        try (InputStream in = Files.newInputStream(archive)) {
            // A single read returning fewer than four bytes is treated as "not a zip", with no
            // retry.
            if (in.read(header) < header.length) return false;
        }
        return header[0] == 'P' && header[1] == 'K'
                && ((header[2] == 3 && header[3] == 4) || (header[2] == 5 && header[3] == 6) || (header[2] == 7 && header[3] == 8));
    }

    private static String readDescriptor(ZipFile zip, ZipEntry entry) {
        // getSize returns -1 when the size is unknown, so such entries pass here and are limited
        // by the counting loop instead.
        if (entry.getSize() > MAX_DESCRIPTOR_BYTES) return null;
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int total = 0, read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (total > MAX_DESCRIPTOR_BYTES) return null;
                text.write(buffer, 0, read);
            }
            // Decoded once, so a character split across two reads stays whole.
            return text.toString(StandardCharsets.UTF_8);
        } catch (IOException unreadable) { return null; }
    }

    private static String match(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return null;
        String value = matcher.group(1).trim();
        // A key that is present but blank counts the same as a missing one.
        return value.isEmpty() ? null : value;
    }
}
