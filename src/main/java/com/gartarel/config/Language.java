package com.gartarel.config;

import java.util.List;
import java.util.Locale;

/** The languages the plugin speaks; each has a bundle at {@code lang/<code>.yml}. */
public enum Language {
  TR("tr", "Türkçe"),
  EN("en", "English");

  /** The order in which the setup screen offers the languages. */
  public static final List<Language> MENU_ORDER = List.of(TR, EN);

  private final String code;
  private final String nativeName;

  Language(String code, String nativeName) {
    this.code = code;
    this.nativeName = nativeName;
  }

  public String code() {
    return code;
  }

  /** The language's name in itself, as shown on its setup button. */
  public String nativeName() {
    return nativeName;
  }

  /**
   * Case and surrounding whitespace are ignored; null, blank and unknown codes all yield null.
   */
  public static Language byCode(String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    String normalized = raw.trim().toLowerCase(Locale.ROOT);
    for (Language language : values()) {
      if (language.code.equals(normalized)) {
        return language;
      }
    }
    return null;
  }
}
