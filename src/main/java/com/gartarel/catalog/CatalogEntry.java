/*
 * Immutable result of a provider search or lookup; displayName returns the slug when the name is
 * null or blank.
 */
package com.gartarel.catalog;

public record CatalogEntry(
        String provider,
        String id,
        String slug,
        String name,
        String description,
        long downloads,
        double rating,
        String iconUrl,
        String pageUrl,
        String latestVersion,
        String author) {

    public String displayName() {
        return name != null && !name.isBlank() ? name : slug;
    }
}
