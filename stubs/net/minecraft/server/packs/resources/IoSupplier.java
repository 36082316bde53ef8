// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.IoSupplier: opens a resource on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Defers opening a file or zip entry until get is called.
 */
@FunctionalInterface
public interface IoSupplier<T> {
    static IoSupplier<InputStream> create(Path path) {
        return () -> Files.newInputStream(path);
    }

    static IoSupplier<InputStream> create(ZipFile zipFile, ZipEntry entry) {
        return () -> zipFile.getInputStream(entry);
    }

    T get() throws IOException;
}
