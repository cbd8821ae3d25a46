/*
 * Before each test, starts a JDK HttpServer on a free loopback port, and stops it afterwards. For
 * every path it answers 200 with zero bytes: 2048 for /big and 1000 otherwise, sent chunked
 * whenever the URL has a query string. The tests run Http.get, Http.download and the Json
 * accessors against that server. They check the default policy against an open one, a download cap
 * of 1024 bytes, and reads that return only values of the asked type.
 */
package com.gartarel.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules every request rests on: which hosts may be reached, the size cap, and typed JSON reads. */
class HttpTest {

    private static final HttpPolicy OPEN = new HttpPolicy(5_000, 5_000, 1024, true);

    @TempDir
    Path dir;

    private HttpServer server;
    private String base;

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[exchange.getRequestURI().getPath().equals("/big") ? 2048 : 1000];
            // Length 0 sends the body chunked, without a Content-Length.
            exchange.sendResponseHeaders(200,
                    exchange.getRequestURI().getQuery() == null ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void onlyHttpToPublicHostsUnlessPrivateHostsAreAllowed() throws IOException {
        IOException refused = assertThrows(IOException.class,
                () -> Http.get(base + "/", Map.of(), HttpPolicy.defaults()));
        assertTrue(refused.getMessage().startsWith("Refusing private address"));
        assertEquals(200, Http.get(base + "/", Map.of(), OPEN).status());
        // Even the open policy refuses a file: URL.
        assertThrows(IOException.class, () -> Http.get("file:///plugin.jar", Map.of(), OPEN));
    }

    @Test
    void downloadsAboveTheCapFailWithOrWithoutADeclaredLength() throws IOException {
        Path target = dir.resolve("file.jar");
        // 1000 bytes stay under the 1024 cap, so a chunked body with no declared length still
        // downloads in full.
        Http.download(base + "/small?chunked", target, Map.of(), OPEN, null);
        assertEquals(1000, Files.size(target));
        // The 2048-byte body is rejected when its length is declared up front, and again below
        // when it only shows while streaming.
        IOException declared = assertThrows(IOException.class,
                () -> Http.download(base + "/big", target, Map.of(), OPEN, null));
        assertTrue(declared.getMessage().contains("download limit"));
        IOException streamed = assertThrows(IOException.class,
                () -> Http.download(base + "/big?chunked", target, Map.of(), OPEN, null));
        assertTrue(streamed.getMessage().contains("download limit"));
    }

    @Test
    void jsonReadsOnlyValuesOfTheAskedType() {
        // JSON numbers come back as Long (12345L), so a string read of id gives null.
        Map<String, Object> mod = Json.object(Json.parse("{\"id\": 12345, \"size\": \"7\", \"slug\": \"x\"}"));
        assertNull(Json.string(mod, "id"));
        assertEquals(12345L, mod.get("id"));
        // The size value "7" is a string, so the long read falls back to 0, while slug is a real
        // string and beats the fallback.
        assertEquals(0, Json.longValue(mod, "size", 0));
        assertEquals("x", Json.string(mod, "slug", "fallback"));
    }
}
