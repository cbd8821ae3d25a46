package com.gartarel.download;

import com.gartarel.config.PluginSettings;
import com.gartarel.http.Http;
import com.gartarel.util.Digests;
import com.gartarel.util.JarInspector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;

/**
 * Performs a single verified file transfer. The target is always
 * staged in a temporary file and only moved into place after the shared jar inspector has
 * confirmed that it is a valid plugin artifact (and its SHA-256 matches when an expected
 * digest was given).
 */
public final class DownloadEngine {

    /**
     * file is the normalized absolute target. size, pluginName and pluginVersion come from the jar
     * inspection, and sha256 is computed from the bytes that were actually downloaded.
     */
    public record Fetched(Path file, long size, String sha256, String pluginName, String pluginVersion) {
    }

    private final PluginSettings settings;

    public DownloadEngine(PluginSettings settings) {
        this.settings = settings;
    }

    /**
     * Downloads {@code resolvedUrl} into {@code destination}.
     *
     * @param expectedSha256 optional digest to enforce; {@code null} / blank skips the check
     */
    public Fetched fetch(String resolvedUrl, Path destination, String expectedSha256, Http.Progress progress)
            throws IOException {
        // A bare root path has no parent, so it is rejected before anything is written.
        Path target = destination.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Destination has no parent folder");
        }
        Files.createDirectories(parent);
        // The temporary file sits beside the target so that the final move stays in one directory,
        // which is what lets an atomic rename succeed.
        Path temporary = parent.resolve(target.getFileName().toString() + ".download");
        try {
            Http.download(resolvedUrl, temporary, Map.of(), settings.httpPolicy(), progress);

            // Inspection runs before hashing, so a non-jar fails with "invalid-jar:" even when a
            // digest was given. DownloadService maps these message prefixes to user-facing text.
            JarInspector.Result inspection = JarInspector.inspect(temporary);
            if (!inspection.valid()) {
                throw new IOException("invalid-jar:" + inspection.reason());
            }
            String actualHash = Digests.sha256(temporary);
            if (expectedSha256 != null && !expectedSha256.isBlank()
                    && !expectedSha256.equalsIgnoreCase(actualHash)) {
                throw new IOException("checksum-mismatch");
            }
            replace(temporary, target);
            return new Fetched(target, inspection.size(), actualHash, inspection.pluginName(), inspection.pluginVersion());
        } finally {
            // After a successful move the temporary file is already gone. After an in-place
            // overwrite or any failure, this removes it.
            Files.deleteIfExists(temporary);
        }
    }

    private static void replace(Path temporary, Path target) throws IOException {
        try {
            // AtomicMoveNotSupportedException is a subclass of IOException, so its catch must come
            // first. Otherwise every unsupported atomic move would go straight to the in-place
            // overwrite.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return;
        } catch (AtomicMoveNotSupportedException ignored) {
            // Atomic move unsupported; fall back to a normal replacement move.
        } catch (IOException lockedTarget) {
            // The target may be locked; overwrite it in place with verification.
            overwrite(temporary, target);
            return;
        }
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        } catch (IOException ignored) {
            // Keep a rollback copy, overwrite the bytes in place, and restore that copy if
            // verification or writing fails.
        }
        overwrite(temporary, target);
    }

    private static void overwrite(Path temporary, Path target) throws IOException {
        // A missing target has nothing to roll back, so a plain copy is enough.
        if (!Files.isRegularFile(target)) {
            Files.copy(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Path rollback = target.resolveSibling(target.getFileName().toString() + ".rollback");
        Files.copy(target, rollback, StandardCopyOption.REPLACE_EXISTING);
        String expected = Digests.sha256(temporary);
        try {
            try (InputStream in = Files.newInputStream(temporary);
                 OutputStream out = Files.newOutputStream(target, StandardOpenOption.WRITE,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                in.transferTo(out);
            }
            if (!expected.equalsIgnoreCase(Digests.sha256(target))) {
                throw new IOException("overwrite-verification-failed");
            }
        } catch (IOException failure) {
            // The restore opens without CREATE, so it only succeeds if the target still exists. A
            // restore failure is attached as suppressed, and the original failure is rethrown.
            try (InputStream in = Files.newInputStream(rollback);
                 OutputStream out = Files.newOutputStream(target, StandardOpenOption.WRITE,
                         StandardOpenOption.TRUNCATE_EXISTING)) {
                in.transferTo(out);
            } catch (IOException restoreFailure) {
                failure.addSuppressed(restoreFailure);
            }
            throw failure;
        } finally {
            // Errors while deleting the rollback copy are swallowed so they never mask the outcome
            // of the overwrite.
            try {
                Files.deleteIfExists(rollback);
            } catch (IOException ignored) {
            }
        }
    }
}
