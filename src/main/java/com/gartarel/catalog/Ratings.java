/*
 * fromPopularity maps downloads and follows onto 3.0–5.0 at one decimal as 3.4 plus the summed
 * log10 values divided by six. For example, 999,999 downloads and no follows give 3.4 + 6/6 = 4.4.
 */
package com.gartarel.catalog;

/** Deterministic 0-5 ratings derived from public download statistics. */
public final class Ratings {

    private Ratings() {
    }

    public static double fromPopularity(long downloads, long follows) {
        double raw = Math.log10(1.0 + Math.max(0L, downloads)) + Math.log10(1.0 + Math.max(0L, follows));
        double value = 3.4 + raw / 6.0;
        return Math.round(Math.max(3.0, Math.min(5.0, value)) * 10.0) / 10.0;
    }

    public static double clamp(double value) {
        return Math.round(Math.max(0.0, Math.min(5.0, value)) * 10.0) / 10.0;
    }
}
