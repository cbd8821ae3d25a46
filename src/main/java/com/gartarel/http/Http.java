package com.gartarel.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Blocking HTTP helpers for the providers, the log upload and the download engine. Every request
 * honours an {@link HttpPolicy}: its timeouts, its download size cap, and, unless private hosts
 * are allowed, a refusal of hosts that resolve to private, loopback, link-local or wildcard
 * addresses. Redirects are followed here, hop by hop, so each new host passes the same check.
 */
public final class Http {
    private static final String USER_AGENT = "GartaRel";
    /** Redirect hops followed before a request is given up. */
    private static final int MAX_REDIRECTS = 5;

    private Http() {}

    /** A finished request: the status code and the body decoded as UTF-8 ("" when there is none). */
    public record Response(int status, String body) {
        public boolean successful() {
            return status >= 200 && status < 300;
        }
    }

    /** Receives the bytes read so far and the expected total, which is -1 when unknown. */
    @FunctionalInterface
    public interface Progress {
        void update(long read, long total);
    }

    /** Sends a GET and returns whatever status came back; only transport failures throw. */
    public static Response get(String url, Map<String, String> headers, HttpPolicy policy) throws IOException {
        return send(url, headers, null, policy);
    }

    /** Sends an already encoded {@code application/x-www-form-urlencoded} body as a POST. */
    public static Response postForm(String url, String body, HttpPolicy policy) throws IOException {
        return send(url, Map.of("Accept", "application/json"), body, policy);
    }

    /**
     * Streams the body of a GET straight into {@code target}, replacing it. A non-2xx status, a
     * declared or streamed size above the policy's cap, or an interrupted worker thread throws;
     * the partly written file is then left for the caller to delete.
     */
    public static void download(String url, Path target, Map<String, String> headers, HttpPolicy policy,
                                Progress progress) throws IOException {
        HttpURLConnection connection = open(url, headers, null, policy);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("Download failed: HTTP " + status);
            }
            // A missing Content-Length gives -1, so only the streamed count can stop such a body.
            long total = connection.getContentLengthLong();
            if (total > policy.maxDownloadBytes()) {
                throw tooLarge(policy);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(target)) {
                copy(in, out, total, policy, progress);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Response send(String url, Map<String, String> headers, String formBody, HttpPolicy policy)
            throws IOException {
        HttpURLConnection connection = open(url, headers, formBody, policy);
        try {
            int status = connection.getResponseCode();
            // Statuses from 400 up have their body on the error stream, which may be absent.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                return new Response(status, "");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = stream) {
                copy(in, body, -1, policy, null);
            }
            return new Response(status, body.toString(StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Connects, following redirects itself. A 307 or 308 repeats a POST with its body; the other
     * redirects continue as a GET, as browsers do. The returned connection has its response
     * status ready.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers, String formBody,
                                          HttpPolicy policy) throws IOException {
        String current = url;
        String body = formBody;
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) checked(current, policy).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(policy.connectMillis());
            connection.setReadTimeout(policy.readMillis());
            connection.setRequestProperty("User-Agent", USER_AGENT);
            headers.forEach(connection::setRequestProperty);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
            if (!redirect || location == null || location.isBlank()) {
                return connection;
            }
            connection.disconnect();
            if (hop == MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + url);
            }
            // A relative Location is resolved against the address that answered.
            current = new URL(connection.getURL(), location).toString();
            if (status != 307 && status != 308) {
                body = null;
            }
        }
    }

    /** Accepts only http and https URLs whose host passes the policy's address check. */
    private static URL checked(String url, HttpPolicy policy) throws IOException {
        URI uri;
        try {
            // Some marketplace file URLs carry raw spaces, which URI refuses.
            uri = new URI(url.trim().replace(" ", "%20"));
        } catch (URISyntaxException invalid) {
            throw new IOException("Invalid URL: " + url, invalid);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IOException("Only http and https URLs are allowed: " + url);
        }
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IOException("URL has no host: " + url);
        }
        if (!policy.allowPrivateHosts()) {
            // Every address the name resolves to must be public.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (isPrivate(address)) {
                    throw new IOException("Refusing private address " + address.getHostAddress() + " of " + host);
                }
            }
        }
        return uri.toURL();
    }

    private static boolean isPrivate(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()) {
            return true;
        }
        // Unique-local IPv6 (fc00::/7); isSiteLocalAddress covers only the older fec0::/10.
        byte[] bytes = address.getAddress();
        return bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC;
    }

    private static void copy(InputStream in, OutputStream out, long total, HttpPolicy policy, Progress progress)
            throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long read = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            // Socket reads ignore interrupts, so a cancelled worker (shutdownNow) is noticed here.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Transfer interrupted");
            }
            read += count;
            if (read > policy.maxDownloadBytes()) {
                throw tooLarge(policy);
            }
            out.write(buffer, 0, count);
            if (progress != null) {
                progress.update(read, total);
            }
        }
    }

    private static IOException tooLarge(HttpPolicy policy) {
        return new IOException("File is larger than the " + policy.maxDownloadBytes() / (1024L * 1024L)
                + " MB download limit");
    }
}
