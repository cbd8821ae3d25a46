/*
 * Reads YAML values through YamlConfiguration, but edits a key by scanning raw lines so that
 * comments and layout survive. The edit walks the dotted path one segment at a time. Each
 * segment's search is bounded by its parent's indentation. It then replaces or inserts a single
 * line and writes the whole file through a temporary file and a move.
 */
package com.gartarel.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads and rewrites a single scalar in a YAML config file while preserving the surrounding
 * comments and layout.
 */
public final class ConfigFile {

  private ConfigFile() {}

  /**
   * Returns the current value of a dotted key such as {@code download.target-folder}, or an empty
   * string when the key is absent or the file does not exist.
   */
  public static String getString(Path configFile, String dottedKey) throws IOException {
    // A missing file reads as "" instead of failing; malformed YAML surfaces as an IOException.
    if (configFile == null || !Files.isRegularFile(configFile)) {
      return "";
    }
    YamlConfiguration yaml = new YamlConfiguration();
    try {
      yaml.load(configFile.toFile());
    } catch (InvalidConfigurationException failure) {
      throw new IOException("config-invalid: " + failure.getMessage(), failure);
    }
    Object value = yaml.get(dottedKey);
    // Non-string values are converted with String.valueOf, so a numeric 180 comes back as "180".
    return value == null ? "" : String.valueOf(value);
  }

  /**
   * Replaces the line holding a dotted key with a quoted value. A missing leaf key under an
   * existing parent is inserted at the end of that parent's block; any other missing key fails.
   */
  public static void setString(Path configFile, String dottedKey, String value) throws IOException {
    if (configFile == null || dottedKey == null || dottedKey.isBlank()) {
      throw new IOException("invalid-config-key");
    }
    // Keys are split on every dot, so a key name that contains a dot cannot be addressed.
    String[] parts = dottedKey.split("\\.");
    List<String> lines = new ArrayList<>(Files.readAllLines(configFile, StandardCharsets.UTF_8));
    // -1 marks top level: every line has an indent of at least 0, so the first segment is searched
    // through the whole file.
    int parentIndent = -1;
    int searchFrom = 0;
    int leafLine = -1;
    int leafIndent = 0;

    for (int index = 0; index < parts.length; index++) {
      String segment = parts[index];
      int foundLine = -1;
      int foundIndent = 0;
      for (int line = searchFrom; line < lines.size(); line++) {
        String raw = lines.get(line);
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
          continue;
        }
        int indent = indentOf(raw);
        // Leaving the parent's block ends the search for this segment.
        if (indent <= parentIndent) {
          break;
        }
        if (isKey(trimmed, segment)) {
          foundLine = line;
          foundIndent = indent;
          break;
        }
      }
      if (foundLine < 0) {
        // Only the last segment may be missing, and only under a found parent. For example,
        // "download:" at indent 0 with no "target-folder" line gets a new line indented by 2
        // spaces at the end of that block.
        if (index == parts.length - 1 && parentIndent >= 0) {
          leafLine = -1;
          leafIndent = parentIndent + 2;
          searchFrom = insertionPoint(lines, searchFrom, parentIndent);
          break;
        }
        // A missing top-level key or a missing intermediate section cannot be created and fails
        // here.
        throw new IOException("config-key-not-found: " + dottedKey);
      }
      parentIndent = foundIndent;
      searchFrom = foundLine + 1;
      if (index == parts.length - 1) {
        leafLine = foundLine;
        leafIndent = foundIndent;
      }
    }

    // The rewritten line drops any inline comment or original quoting and always double-quotes the
    // value.
    String replacement =
        " ".repeat(Math.max(0, leafIndent))
            + parts[parts.length - 1]
            + ": "
            + quote(value);
    if (leafLine >= 0) {
      lines.set(leafLine, replacement);
    } else {
      // Keeps the insertion index within 0..size so that add() cannot throw.
      if (searchFrom < 0 || searchFrom > lines.size()) {
        searchFrom = lines.size();
      }
      lines.add(searchFrom, replacement);
    }
    writeAtomic(configFile, lines);
  }

  /**
   * Skips blank and comment lines as well as deeper lines, stopping at the first line at or above
   * the parent's indent. Comments directly before the next sibling therefore end up above the
   * inserted line.
   */
  private static int insertionPoint(List<String> lines, int start, int parentIndent) {
    int index = start;
    while (index < lines.size()) {
      String raw = lines.get(index);
      String trimmed = raw.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        index++;
        continue;
      }
      if (indentOf(raw) <= parentIndent) {
        break;
      }
      index++;
    }
    return index;
  }

  /**
   * The colon must end the line or be followed by whitespace. "key: x" matches, while "key:x" and
   * "key-two: x" do not match "key".
   */
  private static boolean isKey(String trimmed, String segment) {
    if (!trimmed.startsWith(segment + ":")) {
      return false;
    }
    if (trimmed.length() == segment.length() + 1) {
      return true;
    }
    char next = trimmed.charAt(segment.length() + 1);
    return Character.isWhitespace(next);
  }

  /**
   * Only spaces count, so a tab-indented line measures 0.
   */
  private static int indentOf(String raw) {
    int count = 0;
    while (count < raw.length() && raw.charAt(count) == ' ') {
      count++;
    }
    return count;
  }

  private static String quote(String value) {
    String safe = value == null ? "" : value;
    // Backslashes are escaped before quotes so the added escapes are not doubled; a"b\c becomes
    // "a\"b\\c".
    String escaped = safe.replace("\\", "\\\\").replace("\"", "\\\"");
    return "\"" + escaped + "\"";
  }

  private static void writeAtomic(Path configFile, List<String> lines) throws IOException {
    Path directory = configFile.toAbsolutePath().getParent();
    if (directory == null) {
      throw new IOException("config-has-no-parent");
    }
    // The temp file sits in the same directory so the move can be a rename; a leftover ".tmp" from
    // an earlier run is overwritten.
    Path temp = directory.resolve(configFile.getFileName().toString() + ".tmp");
    // Lines are rejoined with the platform separator, so the file's original line endings may
    // change.
    Files.writeString(temp, String.join(System.lineSeparator(), lines) + System.lineSeparator(), StandardCharsets.UTF_8);
    try {
      Files.move(
          temp,
          configFile,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException fallback) {
      // When the file system cannot move atomically, it still replaces the file, but without the
      // atomic guarantee.
      Files.move(
          temp,
          configFile,
          StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Returns true when {@code dottedKey} is defined in the given file, nested sections included. */
  public static boolean contains(Path configFile, String dottedKey) {
    // Any read or parse failure counts as the key being absent.
    try {
      YamlConfiguration yaml = new YamlConfiguration();
      yaml.load(configFile.toFile());
      return yaml.get(dottedKey) != null;
    } catch (IOException | InvalidConfigurationException failure) {
      return false;
    }
  }
}
