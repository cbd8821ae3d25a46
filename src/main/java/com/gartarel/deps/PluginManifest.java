/*
 * Holds a descriptor's name, version and dependency names; the constructor copies both lists into
 * unmodifiable ones.
 */
package com.gartarel.deps;

import java.util.List;

/** Dependency metadata from a plugin descriptor. */
public record PluginManifest(String name, String version,
                             List<String> required, List<String> optional) {
    public PluginManifest {
        required = List.copyOf(required);
        optional = List.copyOf(optional);
    }
}
