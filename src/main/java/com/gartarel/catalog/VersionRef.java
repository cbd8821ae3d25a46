/*
 * One downloadable release as mapped by a provider; sha256 may be null.
 */
package com.gartarel.catalog;

public record VersionRef(
        String version,
        String downloadUrl,
        String fileName,
        String sha256,
        long size,
        String published,
        String gameVersions,
        String loader) {
}
