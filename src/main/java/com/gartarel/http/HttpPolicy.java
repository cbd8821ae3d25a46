package com.gartarel.http;

/**
 * Limits applied to every outgoing request: connect and read timeouts in milliseconds, the largest
 * download accepted in bytes, and whether hosts on private, loopback or link-local addresses may be
 * reached.
 */
public record HttpPolicy(int connectMillis, int readMillis, long maxDownloadBytes, boolean allowPrivateHosts) {

    /** The same values PluginSettings falls back to: 15 s, 60 s, 200 MB, public hosts only. */
    public static HttpPolicy defaults() {
        return new HttpPolicy(15_000, 60_000, 200L * 1024L * 1024L, false);
    }
}
