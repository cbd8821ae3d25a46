/*
 * Immutable record of a staged file waiting to replace a target file, with a retry counter;
 * withAttempt returns a copy whose attempts value is one higher.
 */
package com.gartarel.state;

public record PendingOperation(String stagedFile, String targetFile, String previousFile,
                               String dataFolder, long createdAt, int attempts) {

    public PendingOperation withAttempt() {
        return new PendingOperation(stagedFile, targetFile, previousFile, dataFolder,
                createdAt, attempts + 1);
    }
}
