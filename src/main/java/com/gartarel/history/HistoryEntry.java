package com.gartarel.history;

/**
 * One recorded operation. timestamp is in epoch milliseconds; the other fields hold the text that
 * the recording code passed in.
 */
public record HistoryEntry(
        long timestamp,
        String action,
        String name,
        String version,
        String source,
        String target,
        String status) {
}
