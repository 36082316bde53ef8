// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.FilePackResources: a pack read from a zip, below an optional inner folder.
package net.minecraft.server.packs;

import com.selberio.packscope.mixin.FilePackResourcesAccessor;
import com.selberio.packscope.mixin.FileResourcesSupplierAccessor;
import com.selberio.packscope.mixin.SharedZipFileAccessAccessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public class FilePackResources extends AbstractPackResources implements FilePackResourcesAccessor {
    private final SharedZipFileAccess zipFileAccess;
    private final String prefix;

    FilePackResources(PackLocationInfo location, SharedZipFileAccess zipFileAccess, String prefix) {
        super(location);
        this.zipFileAccess = zipFileAccess;
        this.prefix = prefix;
    }

    private String addPrefix(String path) {
        return this.prefix.isEmpty() ? path : this.prefix + "/" + path;
    }

    @Nullable
    private IoSupplier<InputStream> getResource(String path) {
        ZipFile zip = this.zipFileAccess.getOrCreateZipFile();
        if (zip == null) return null;
        ZipEntry entry = zip.getEntry(this.addPrefix(path));
        return entry == null || entry.isDirectory() ? null : IoSupplier.create(zip, entry);
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return this.getResource(String.join("/", elements));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType packType, ResourceLocation location) {
        return this.getResource(packType.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    @Override
    public void listResources(PackType packType, String namespace, String path, ResourceOutput resourceOutput) {
        ZipFile zip = this.zipFileAccess.getOrCreateZipFile();
        if (zip == null) return;
        String base = this.addPrefix(packType.getDirectory() + "/" + namespace + "/");
        String under = base + path + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().startsWith(under)) continue;
            ResourceLocation location = ResourceLocation.tryBuild(namespace, entry.getName().substring(base.length()));
            if (location != null) resourceOutput.accept(location, IoSupplier.create(zip, entry));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        ZipFile zip = this.zipFileAccess.getOrCreateZipFile();
        if (zip == null) return namespaces;
        String base = this.addPrefix(type.getDirectory() + "/");
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(base)) continue;
            int slash = name.indexOf('/', base.length());
            if (slash <= base.length()) continue;
            String namespace = name.substring(base.length(), slash);
            if (ResourceLocation.isValidNamespace(namespace)) namespaces.add(namespace);
        }
        return namespaces;
    }

    @Override
    public void close() {
        this.zipFileAccess.close();
    }

    @Override
    public SharedZipFileAccess packscope$getZipFileAccess() {
        return this.zipFileAccess;
    }

    @Override
    public String packscope$getPrefix() {
        return this.prefix;
    }

    /** One lazily opened zip, shared by a pack and its overlays. */
    public static class SharedZipFileAccess implements AutoCloseable, SharedZipFileAccessAccessor {
        final File file;
        @Nullable
        private ZipFile zipFile;
        private boolean failedToLoad;

        SharedZipFileAccess(File file) {
            this.file = file;
        }

        @Nullable
        ZipFile getOrCreateZipFile() {
            if (this.zipFile == null && !this.failedToLoad) {
                try {
                    this.zipFile = new ZipFile(this.file);
                } catch (IOException e) {
                    // A failed open is only remembered here, so later calls return null at once;
                    // Minecraft's version also logs the error.
                    this.failedToLoad = true;
                }
            }
            return this.zipFile;
        }

        @Override
        public void close() {
            if (this.zipFile != null) {
                try {
                    this.zipFile.close();
                } catch (IOException ignored) {
                }
                this.zipFile = null;
            }
        }

        @Override
        public File packscope$getFile() {
            return this.file;
        }
    }

    public static class FileResourcesSupplier implements Pack.ResourcesSupplier, FileResourcesSupplierAccessor {
        private final File content;

        public FileResourcesSupplier(Path content) {
            this(content.toFile());
        }

        public FileResourcesSupplier(File content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new FilePackResources(location, new SharedZipFileAccess(this.content), "");
        }

        /** Overlays are not stacked here: the project reads them through Pack.Metadata itself. */
        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return this.openPrimary(location);
        }

        @Override
        public File packscope$getContent() {
            return this.content;
        }
    }
}
