/*
 * Runs /xd log on a server that has finished setup and checks the upload from both sides. The
 * first test reads the link the console prints, fetches it with the JDK HttpClient, and checks the
 * uploaded text for server info, setup settings, an operations section and a latest.log tail. The
 * second test stops the web server first and checks that the console gives the reason for the
 * failure. Each test gets a fresh server folder from the @TempDir field, and try-with-resources
 * shuts the servers down.
 */
package com.gartarel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /xd log} against the mclo.gs stand-in. */
class LogJobTest {

    @TempDir
    Path dir;

    @Test
    void logUploadsTheBundleBehindTheLinkItShows() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // A download first gives the operations section and the log tail an entry to look for.
            server.run("xd download EconoCore", "Saved EconoCore-1.3.1.jar");
            String out = server.run("xd log", "[ http");
            int start = out.indexOf("[ http") + 2;
            String url = out.substring(start, out.indexOf(" ]", start));
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());

            String bundle = response.body();
            assertTrue(bundle.contains("server: StandIn-1.0 (MC: 1.21.4)\n"));
            assertTrue(bundle.contains("setup: true\nlanguage: en\naccess: DEFAULT\nfolder: plugins\n"));
            int tailAt = bundle.indexOf("--- latest.log tail ---");
            // Cutting at the tail header keeps the install line from being matched inside the log
            // tail instead of the operations section.
            String operations = bundle.substring(bundle.indexOf("--- operations ---"), tailAt);
            assertTrue(operations.contains("[INFO] Installed EconoCore 1.3.1 as EconoCore-1.3.1.jar"));
            String tail = bundle.substring(tailAt);
            assertTrue(tail.contains("Starting StandIn-1.0") && tail.contains("Saved EconoCore-1.3.1.jar (449 B)"));
        }
    }

    @Test
    void logGivesTheReasonWhenTheUploadFails() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // With the web server down the upload connection is refused, and the console line
            // carries that reason.
            server.web.stop();
            assertTrue(server.run("xd log", "Log upload failed")
                    .contains("Log upload failed: Connection refused"));
        }
    }
}
