package com.gartarel.util;

import java.util.Locale;
import java.util.Set;

/** Makes arbitrary text safe to use as a single filesystem name segment. */
public final class FileNames {
    private static final int MAX_LENGTH = 96;
    private static final Set<String> RESERVED = Set.of("con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    private FileNames() {}

    /** Returns a file name fragment without path separators or control characters; reserved device names get a suffix. */
    public static String sanitize(String raw, String fallback) {
        String value = raw == null ? "" : raw.trim();
        // Path separators, characters Windows forbids, and control characters become '_';
        // whitespace runs shrink to one space.
        value = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("\\s+", " ");
        while (value.startsWith(".")) value = value.substring(1);
        value = value.trim();
        // The fallback is used as given, unsanitized; jarName passes "" to detect an empty result.
        if (value.isEmpty()) value = fallback;
        if (value.length() > MAX_LENGTH) value = value.substring(0, MAX_LENGTH);
        String stem = value.toLowerCase(Locale.ROOT);
        int dot = stem.indexOf('.');
        // Checks the part before the first dot, so "CON.txt" becomes "CON.txt_". The suffix can
        // push length to 97.
        if (RESERVED.contains(dot < 0 ? stem : stem.substring(0, dot))) value += "_";
        return value;
    }

    /** Builds a safe jar name, appending the sanitized version when one is given and the name lacks a .jar suffix. */
    public static String jarName(String preferred, String slug, String version) {
        String base = sanitize(preferred, "");
        if (base.isEmpty()) base = sanitize(slug, "plugin");
        if (!base.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            // Example: jarName(null, "foo", "1.2") gives "foo-1.2.jar". A preferred "x.jar" is
            // kept unchanged.
            base += (version == null || version.isBlank() ? "" : "-" + sanitize(version, "version")) + ".jar";
        }
        return base;
    }
}
