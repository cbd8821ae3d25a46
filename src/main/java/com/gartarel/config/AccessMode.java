/*
 * Access modes, parsed case-insensitively after trimming, so " selected " gives SELECTED; null or
 * unknown text falls back to DEFAULT.
 */
package com.gartarel.config;

import java.util.Locale;

public enum AccessMode {
  DEFAULT,
  SELECTED;

  public static AccessMode parse(String raw) {
    if (raw == null) {
      return DEFAULT;
    }
    String normalized = raw.trim().toUpperCase(Locale.ROOT);
    for (AccessMode m : values()) {
      if (m.name().equals(normalized)) {
        return m;
      }
    }
    return DEFAULT;
  }
}
