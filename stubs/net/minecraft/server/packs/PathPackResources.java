// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PathPackResources: a pack read from a folder.
package net.minecraft.server.packs;

import com.selberio.packscope.mixin.PathPackResourcesAccessor;
import com.selberio.packscope.mixin.PathResourcesSupplierAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

public class PathPackResources extends AbstractPackResources implements PathPackResourcesAccessor {
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        super(location);
        this.root = root;
    }

    /** Resolves "/"-separated segments below root; null for empty, "." or ".." segments. */
    @Nullable
    private static Path resolve(Path base, String path) {
        Path out = base;
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return null;
            out = out.resolve(segment);
        }
        return out;
    }

    @Nullable
    private static IoSupplier<InputStream> file(@Nullable Path path) {
        return path != null && Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return file(resolve(this.root, String.join("/", elements)));
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType packType, ResourceLocation location) {
        Path namespaceRoot = this.root.resolve(packType.getDirectory()).resolve(location.getNamespace());
        return file(resolve(namespaceRoot, location.getPath()));
    }

    @Override
    public void listResources(PackType packType, String namespace, String path, ResourceOutput resourceOutput) {
        Path namespaceRoot = this.root.resolve(packType.getDirectory()).resolve(namespace);
        Path start = resolve(namespaceRoot, path);
        if (start == null || !Files.isDirectory(start)) return;
        List<Path> files;
        try (Stream<Path> tree = Files.walk(start)) {
            files = tree.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            return;
        }
        for (Path file : files) {
            StringBuilder relative = new StringBuilder();
            for (Path part : namespaceRoot.relativize(file)) {
                if (relative.length() > 0) relative.append('/');
                relative.append(part);
            }
            ResourceLocation location = ResourceLocation.tryBuild(namespace, relative.toString());
            if (location != null) resourceOutput.accept(location, IoSupplier.create(file));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        Path base = this.root.resolve(type.getDirectory());
        if (!Files.isDirectory(base)) return namespaces;
        // On a listing error the namespaces found so far are kept, without the error log Minecraft
        // writes.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(base, Files::isDirectory)) {
            for (Path dir : dirs) {
                String name = dir.getFileName().toString();
                if (ResourceLocation.isValidNamespace(name)) namespaces.add(name);
            }
        } catch (IOException ignored) {
        }
        return namespaces;
    }

    @Override
    public void close() {
    }

    @Override
    public Path packscope$getRoot() {
        return this.root;
    }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier, PathResourcesSupplierAccessor {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, this.content);
        }

        /** Overlays are not stacked here: the project reads them through Pack.Metadata itself. */
        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return this.openPrimary(location);
        }

        @Override
        public Path packscope$getContent() {
            return this.content;
        }
    }
}
