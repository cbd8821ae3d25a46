package com.gartarel.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** UTF-8 URI encoding helpers for provider requests. */
public final class UrlCodec {
    private UrlCodec() {}

    /** Encodes one query-parameter value, using {@code +} for spaces. */
    public static String query(String value) {
        // Null encodes as an empty string.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** Encodes one URI path segment, using {@code %20} rather than form-encoded {@code +}. */
    public static String segment(String value) {
        // A literal '+' was already encoded as %2B, so only spaces change here.
        return query(value).replace("+", "%20");
    }
}
