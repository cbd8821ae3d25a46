package com.gartarel.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

/** Saves the data folder's YAML files the way StateStore saves state.yml. */
public final class YamlFiles {

    private YamlFiles() {
    }

    /**
     * Writes a temporary sibling and moves it over the file, so an interrupted write leaves the
     * previous file intact.
     */
    public static void save(YamlConfiguration yaml, File file) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        yaml.save(temp);
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException fallback) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
