/*
 * Link-only source that makes no network calls. It reports itself as not searchable, so
 * CatalogService's search skips it. lookup and versions always throw an IOException that points
 * the user to the link command.
 */
package com.gartarel.catalog.providers;

import com.gartarel.catalog.CatalogEntry;
import com.gartarel.catalog.PluginProvider;
import com.gartarel.catalog.VersionRef;

import java.io.IOException;
import java.util.List;

/** Link-only provider; MC-TR has no public programmatic API in this integration. */
public final class McTrProvider implements PluginProvider {

    private final boolean enabled;

    /**
     * CatalogService constructs it with true, so lookup requests pass the enabled check and reach
     * the exceptions below with their hint.
     */
    public McTrProvider(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String id() {
        return "mctr";
    }

    @Override
    public String displayName() {
        return "MC-TR";
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public boolean searchable() {
        return false;
    }

    @Override
    public List<CatalogEntry> search(String query, int limit) throws IOException {
        throw new IOException("MC-TR has no public search API; use /xd link with a thread URL");
    }

    @Override
    public CatalogEntry lookup(String slugOrId) throws IOException {
        throw new IOException("MC-TR is link-only; use /xd link with a thread URL");
    }

    @Override
    public List<VersionRef> versions(CatalogEntry entry) throws IOException {
        throw new IOException("MC-TR is link-only; use /xd link with a thread URL");
    }
}
