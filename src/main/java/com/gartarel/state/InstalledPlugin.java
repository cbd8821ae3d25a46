/*
 * Immutable record of one installed plugin file; key() joins provider and project id, so p and 42
 * give p:42.
 */
package com.gartarel.state;

public record InstalledPlugin(String provider, String projectId, String slug, String name,
                              String version, String fileName, String sha256, long size,
                              long installedAt) {
    public String key() {
        return provider + ":" + projectId;
    }
}
