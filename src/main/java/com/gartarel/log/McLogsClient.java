/*
 * Posts text as the single form field "content" to the configured endpoint and reads a JSON reply
 * carrying a success flag and a share URL. Oversized text is cut to its tail first. Every failure
 * path, from blank input to HTTP or JSON rejection, surfaces as an IOException.
 */
package com.gartarel.log;

import com.gartarel.http.Http;
import com.gartarel.http.HttpPolicy;
import com.gartarel.http.Json;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Uploads text to mclo.gs. */
public final class McLogsClient {
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes; the limit applies to raw UTF-8 before URL encoding, so
     * the posted body can be larger.
     */
    private static final int MAX_CONTENT_BYTES = 3 * 1024 * 1024;

    private final String endpoint;
    private final HttpPolicy policy;

    public McLogsClient(String endpoint, HttpPolicy policy) {
        this.endpoint = endpoint;
        this.policy = policy;
    }

    /**
     * Keeps the last maxBytes of UTF-8.
     */
    private static String tailBytes(String value, int maxBytes) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) {
            return value;
        }
        int start = bytes.length - maxBytes;
        // If the cut lands inside a multi-byte character, start skips continuation bytes (top bits
        // 10) up to the next lead byte. For a two-byte "é" split after its first byte, that
        // character is dropped, so the result can be a few bytes under maxBytes.
        while (start < bytes.length && (bytes[start] & 0xC0) == 0x80) {
            start++;
        }
        return new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
    }

    /** Upload and return the share URL. Throws IOException on any failure. */
    public String upload(String content) throws IOException {
        if (content == null || content.isBlank()) {
            throw new IOException("Nothing to upload");
        }
        content = tailBytes(content, MAX_CONTENT_BYTES);
        String body = "content=" + URLEncoder.encode(content, StandardCharsets.UTF_8);
        Http.Response response = Http.postForm(endpoint, body, policy);
        if (!response.successful()) {
            throw new IOException("mclo.gs returned HTTP " + response.status());
        }
        Map<String, Object> root = Json.object(Json.parse(response.body()));
        // A reply with no "success" key counts as a rejection, and the server's "error" text
        // becomes the exception message when present.
        if (!Json.bool(root, "success", false)) {
            throw new IOException(Json.string(root, "error", "mclo.gs rejected the upload"));
        }
        String url = Json.string(root, "url");
        if (url == null || url.isBlank()) {
            throw new IOException("mclo.gs response had no URL");
        }
        return url;
    }
}
