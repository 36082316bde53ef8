// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLPaths: the game and config folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    /** STUB signature as the loader's: sets the game folder and its config/ folder. */
    public static void loadAbsolutePaths(Path rootPath) {
        Path game = rootPath.toAbsolutePath().normalize();
        GAMEDIR.path = game;
        CONFIGDIR.path = game.resolve("config");
    }

    public Path get() {
        return path;
    }
}
