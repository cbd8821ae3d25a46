/*
 * Contract for one catalog source. CatalogService calls search only when enabled and searchable
 * are both true, and lookup or versions only when enabled is true.
 */
package com.gartarel.catalog;

import java.io.IOException;
import java.util.List;

public interface PluginProvider {

    String id();

    String displayName();

    boolean enabled();

    default boolean searchable() {
        return true;
    }

    List<CatalogEntry> search(String query, int limit) throws IOException;

    CatalogEntry lookup(String slugOrId) throws IOException;

    List<VersionRef> versions(CatalogEntry entry) throws IOException;
}
