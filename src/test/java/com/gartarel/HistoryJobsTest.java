/*
 * Tests /xd history on a TestServer: rows listed newest first with their target and source, an
 * empty screen and usage errors, and paging with seven rows per page whose entries outlast a
 * restart. Each test fills the history with allow, undo, configure, download or link commands and
 * then checks where rows and page buttons appear in the printed screen.
 */
package com.gartarel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code /xd history [page]}: the rows newest first, the page controls and the rows after a restart. */
class HistoryJobsTest {

    @Test
    void listsOperationsNewestFirst(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            // Four commands give three rows: the undone allow-add is not a row of its own, and the
            // undo row names it as its source.
            server.run("xd allow add Alex");
            server.run("xd undo", "Undone");
            server.run("xd configure curseforge_api someKey-1234");
            server.run("xd download warppad", "Saved");

            String screen = server.run("xd history");
            int download = screen.indexOf("  download  WarpPad 3.2.0");
            int configure = screen.indexOf("  configure  CurseForge API key -");
            int undo = screen.indexOf("  undo  Alex -");
            // Rows are found by position in the screen text: download, then configure, then undo,
            // newest first.
            assertTrue(download >= 0 && download < configure && configure < undo, screen);
            // A download row shows the jar path it wrote to and the project page it came from.
            assertTrue(screen.contains("ok · to " + dir.resolve("plugins/WarpPad-3.2.0.jar")
                    + " · from https://modrinth.com/plugin/warppad"), screen);
            assertTrue(screen.contains("ok · to allow-list · from allow-add"), screen);
            assertTrue(screen.contains("Page 1/1 (3 entries)"), screen);
        }
    }

    @Test
    void emptyScreenAndUsage(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            String empty = server.run("xd history");
            assertTrue(empty.contains("No history yet."), empty);
            // With no rows there is no page footer.
            assertFalse(empty.contains("Page "), empty);
            // A page that is not a number, or more than one argument, gives the usage line.
            assertTrue(server.run("xd history abc").contains("Usage: /xd history [page]"));
            assertTrue(server.run("xd history 1 2").contains("Usage: /xd history [page]"));
        }
    }

    @Test
    void pagesAtTheirEdgesAndRowsLastAcrossARestart(@TempDir Path dir) throws IOException {
        try (TestServer server = TestServer.ready(dir)) {
            // The oldest row is the undo of Alex; seven configure rows fill page 1 (page size 7).
            // Buttons show only in a player's chat.
            server.run("xd allow add Alex");
            server.run("xd undo", "Undone");
            // Seven configure rows and the undo make 8 entries; at 7 a page, that gives two pages.
            for (int i = 1; i <= 7; i++) {
                server.run("xd configure curseforge_api pagingKey-" + i);
            }

            server.run("join Steve op");
            String first = server.run("as Steve xd history");
            assertTrue(first.contains("Page 1/2 (8 entries)") && first.contains("<run: /xd history 2>"), first);
            // Page 1 has no previous button, and the oldest row (the undo of Alex) falls on page
            // 2.
            assertFalse(first.contains("Alex") || first.contains("<run: /xd history 0>"), first);

            // The restart shows the rows are read back from storage rather than kept only in
            // memory.
            server.restart();
            server.run("join Steve op");
            String last = server.run("as Steve xd history 2");
            assertTrue(last.contains("undo  Alex") && last.contains("Page 2/2 (8 entries)"), last);
            assertTrue(last.contains("<run: /xd history 1>") && !last.contains("<run: /xd history 3>"), last);
            // Out-of-range pages are clamped: 99 shows the last page, 0 the first.
            assertTrue(server.run("xd history 99").contains("Page 2/2"));
            assertTrue(server.run("xd history 0").contains("Page 1/2"));
        }
    }
}
