/*
 * Tests /xd link on a TestServer: Modrinth, Hangar and CurseForge project links, a direct jar URL
 * and a thread page on the local web server, a repeated link, and the failures. link() runs one
 * link and checks both its "Found" line and the saved jar. links() picks the installed records
 * whose provider is "link", and history() picks the link rows from page 1 of the history.
 */
package com.gartarel;

import com.gartarel.history.HistoryEntry;
import com.gartarel.state.InstalledPlugin;
import com.gartarel.util.Digests;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /xd link} against the marketplace stand-in: every kind of link, a repeat and the failures. */
class LinkJobsTest {

    @TempDir
    Path dir;

    @Test
    void linkInstallsFromEveryKindOfLink() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            // CurseForge links need the API key to be configured.
            server.run("xd configure curseforge_api abcd-1234-wxyz");
            link(server, "https://modrinth.com/plugin/warppad", "WarpPad-3.2.0.jar", "Modrinth");
            link(server, "https://hangar.papermc.io/ledgerworks/shopsigns", "ShopSigns-1.0.0.jar", "Hangar");
            link(server, "https://www.curseforge.com/minecraft/bukkit-plugins/landclaims", "LandClaims-4.1.0.jar",
                    "CurseForge");
            // A direct jar URL reports its host as the source.
            link(server, server.web.base() + "/files/HoloLib-2.0.0.jar", "HoloLib-2.0.0.jar", "127.0.0.1");
            // A thread page is scanned for a jar link; when none is found the error names the
            // host, as checked below.
            link(server, server.web.base() + "/thread/chatguard", "ChatGuard-1.1.0.jar", "127.0.0.1");

            assertEquals(Set.of("WarpPad 3.2.0", "ShopSigns 1.0.0", "LandClaims 4.1.0", "HoloLib 2.0.0",
                    "ChatGuard 1.1.0"), links(server).stream()
                    .map(record -> record.name() + " " + record.version()).collect(Collectors.toSet()));
            // Each of the five links adds one history row with status ok.
            assertEquals(5, history(server).stream().filter(entry -> entry.status().equals("ok")).count());
        }
    }

    @Test
    void theSameLinkTwiceReplacesTheFile() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            String url = server.web.base() + "/files/WarpPad-3.1.0.jar";
            Path jar = dir.resolve("plugins/WarpPad-3.1.0.jar");
            server.run("xd link " + url, "Saved WarpPad-3.1.0.jar");
            Files.writeString(jar, "damaged");
            // Linking the same URL again downloads over the damaged jar instead of adding a second
            // record.
            server.run("xd link " + url, "Saved WarpPad-3.1.0.jar");
            assertEquals(1, links(server).size());
            // The single record's digest is updated to match the new file, and both runs appear in
            // the history.
            assertEquals(links(server).get(0).sha256(), Digests.sha256(jar));
            assertEquals(2, history(server).size());
        }
    }

    @Test
    void linkWithoutAUrlOrWithoutAJarFails() throws Exception {
        try (TestServer server = TestServer.ready(dir)) {
            assertTrue(server.run("xd link").contains("Usage: /xd link <url>"));
            // Only http and https links are accepted.
            assertTrue(server.run("xd link notaurl", "Link failed")
                    .contains("Link failed: Not an http(s) link: notaurl"));
            assertTrue(server.run("xd link " + server.web.base() + "/thread/none", "Link failed")
                    .contains("Link failed: No .jar link found on 127.0.0.1"));
            // An error status from the page is reported with its code.
            assertTrue(server.run("xd link " + server.web.base() + "/thread/unknown", "Link failed")
                    .contains("Link failed: The page answered HTTP 404"));
            assertTrue(links(server).isEmpty());
        }
    }

    /** Runs the link and checks the jar it names and the source it found it at. */
    private void link(TestServer server, String url, String file, String source) {
        assertTrue(server.run("xd link " + url, "Saved " + file).contains("Found " + file + " (" + source + ")"));
        assertTrue(Files.isRegularFile(dir.resolve("plugins").resolve(file)), file);
    }

    private static List<InstalledPlugin> links(TestServer server) {
        return server.plugin().state().installed().stream()
                .filter(record -> record.provider().equals("link")).toList();
    }

    private static List<HistoryEntry> history(TestServer server) {
        // One page of 20 rows holds every link row these tests create.
        return server.plugin().history().page(1, 20).entries().stream()
                .filter(entry -> entry.action().equals("link")).toList();
    }
}
