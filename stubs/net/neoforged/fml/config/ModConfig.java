// Stand-in for NeoForge 21.1's net.neoforged.fml.config.ModConfig: a mod's registered config and its toml file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.spec = spec;
        this.fileName = container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /**
     * STUB: loads {@code <config folder>/<file name>} as the game does at start-up: values missing or of the wrong type
     * get their defaults, out-of-range ones are corrected, the file is written back when it was missing or corrected,
     * and the spec then reads the values.
     */
    public void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        try {
            CommentedConfig read = TomlFormat.newConfig(LinkedHashMap::new);
            boolean exists = Files.isRegularFile(file);
            if (exists) {
                try (Reader r = Files.newBufferedReader(file)) {
                    TomlFormat.instance().createParser().parse(r, read, ParsingMode.REPLACE);
                }
            }
            CommentedConfig corrected = spec.correct(read);
            if (!exists || !corrected.valueMap().equals(read.valueMap())) {
                Files.createDirectories(file.getParent());
                try (Writer w = Files.newBufferedWriter(file)) {
                    TomlFormat.instance().createWriter().write(corrected, w);
                }
            }
            spec.acceptConfig(corrected);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public enum Type {
        CLIENT
    }
}
