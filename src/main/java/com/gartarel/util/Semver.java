package com.gartarel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight, dependency-free version ordering. It compares up to six numeric components
 * (for example, {@code 2.1.4.1}) and ranks a release above a same-numbered version containing letters
 * (for example, {@code 2.1.4-beta}); remaining ties fall back to plain text order.
 */
public final class Semver {
    /**
     * At most nine digits so parseInt cannot overflow; "1234567890" reads as 123456789 then 0.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,9}");
    private static final int MAX_CHUNKS = 6;
    /** The first letter after a digit starts a prerelease or build suffix: the "b" of "1.0-beta2". */
    private static final Pattern SUFFIX = Pattern.compile("\\d\\P{L}*(\\p{L})");

    private Semver() {}

    /** Whether {@code candidate} is strictly newer than {@code current}. Unknown current is always older. */
    public static boolean isNewer(String candidate, String current) {
        if (candidate == null || candidate.isBlank()) return false;
        // Any non-blank candidate beats an unknown installed version.
        if (current == null || current.isBlank()) return true;
        return compare(candidate, current) > 0;
    }

    /** Returns a negative, zero, or positive value like {@link Comparable#compareTo}. */
    public static int compare(String a, String b) {
        String left = normalize(a), right = normalize(b);
        boolean leftPre = hasLetters(left), rightPre = hasLetters(right);
        // Against a release, a prerelease's own digits ("beta2") do not count as a component.
        List<Integer> leftNumbers = numbers(leftPre == rightPre ? left : release(left));
        List<Integer> rightNumbers = numbers(leftPre == rightPre ? right : release(right));
        int count = Math.max(leftNumbers.size(), rightNumbers.size());
        for (int i = 0; i < count; i++) {
            // Missing components count as zero, so "1.2" and "1.2.0" tie numerically and text
            // order decides.
            int l = i < leftNumbers.size() ? leftNumbers.get(i) : 0;
            int r = i < rightNumbers.size() ? rightNumbers.get(i) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        // Letters rank lower: "2.1.4-beta" is older than "2.1.4".
        if (leftPre != rightPre) return leftPre ? -1 : 1;
        // Final tiebreak is lowercase text, e.g. "1.0-beta" before "1.0-rc".
        return left.compareTo(right);
    }

    private static String normalize(String value) {
        String result = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Strips "v" only before a digit, so "v1.2" is not treated as a prerelease.
        while (result.startsWith("v") && result.length() > 1 && Character.isDigit(result.charAt(1))) {
            result = result.substring(1);
        }
        return result;
    }

    private static String release(String value) {
        Matcher matcher = SUFFIX.matcher(value);
        return matcher.find() ? value.substring(0, matcher.start(1)) : value;
    }

    private static List<Integer> numbers(String value) {
        List<Integer> result = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(value);
        while (matcher.find() && result.size() < MAX_CHUNKS) result.add(Integer.parseInt(matcher.group()));
        return result;
    }

    private static boolean hasLetters(String value) {
        for (int i = 0; i < value.length(); i++) if (Character.isLetter(value.charAt(i))) return true;
        return false;
    }
}
