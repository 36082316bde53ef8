package com.selberio.packscope.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.Nullable;

/**
 * Scans a pack's content into a {@link PackIndex}, by kind of access.
 */
public final class PackScanner {

    /** The folders the fallback scanner lists when the full content cannot be reached. */
    static final String[] KNOWN_FOLDERS = {
            "textures", "models", "blockstates", "lang", "sounds", "font", "atlases", "shaders",
            "particles", "texts", "optifine", "emf", "etf", "items", "equipment", "post_effect", "misc",
            "gui", "icons"
    };
    /** The root files the fallback scanner lists as well. */
    static final String[] ROOT_FILES = {"sounds.json", "regional_compliancies.json", "gpu_warnlist.json"};

    private PackScanner() {
    }

    /**
     * The index of a pack by its kind. LOOKUP packs get an empty index here;
     * their files are checked on demand through {@link #lookup}.
     */
    public static PackIndex scan(PackRef ref, IndexCache cache) {
        // A switch expression over the enum with no default: adding a ScanKind fails to compile
        // until it is handled here.
        return switch (ref.kind()) {
            case ZIP -> zip(ref, cache);
            case FOLDER -> folder(ref, cache);
            case FALLBACK, JAR -> fallback(ref, cache);
            // Nothing is read here: no files, no filter, not approximate, zero scan time.
            case LOOKUP -> new PackIndex(ref.id(), ScanKind.LOOKUP, Map.of(), null, false, List.of(), 0L);
        };
    }

    /** Indexes a zip pack as a whole. */
    static PackIndex zip(PackRef ref, IndexCache cache) {
        // An empty inner folder means the whole zip; the path must be present for ZIP packs.
        return zipAt(ref, ref.path(), "", ScanKind.ZIP, cache);
    }

    /**
     * Indexes the assets below {@code inner} inside a zip, for the root and
     * every overlay prefix. Results are cached by file, size, modification
     * time, inner folder and overlays. A missing inner folder or an
     * unreadable zip yields an approximate index with a warning.
     */
    static PackIndex zipAt(PackRef ref, Path file, String inner, ScanKind kind, IndexCache cache) {
        long start = System.nanoTime();
        List<String> warnings = new ArrayList<>();
        String key;
        try {
            var attrs = Files.readAttributes(file, BasicFileAttributes.class);
            // Size and modification time are part of the key, so a changed zip is rescanned;
            // overlays enter as their list text, so their order matters.
            key = file + "|" + attrs.size() + "|" + attrs.lastModifiedTime().toMillis() + "|" + inner
                    + "|" + ref.overlays();
        } catch (IOException e) {
            // Failures are returned without caching, so the next scan tries again.
            return failed(ref, "cannot read " + file + ": " + e.getMessage(), start);
        }
        PackIndex cached = cache.zip(key);
        if (cached != null) {
            // The same key can be reached by another pack id; the cached index is relabelled with
            // this id, sharing its file map and warnings.
            return cached.packId().equals(ref.id()) ? cached
                    : new PackIndex(ref.id(), cached.kind(), cached.files(), cached.filter(),
                    cached.approximate(), cached.warnings(), cached.scanNanos());
        }

        // The root prefix "" always comes first, so in merge an overlay's entry replaces the
        // root's.
        List<String> prefixes = prefixes(ref.overlays());
        List<Map<String, FileEntry>> perPrefix = new ArrayList<>();
        for (int i = 0; i < prefixes.size(); i++) {
            perPrefix.add(new HashMap<>());
        }
        PackFilter filter = null;
        boolean sawInner = false;
        try (ZipFile zip = new ZipFile(file.toFile())) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                var e = en.nextElement();
                if (e.isDirectory()) {
                    continue;
                }
                String name = e.getName();
                if (!name.startsWith(inner)) {
                    continue;
                }
                // Any file under inner counts, even outside an assets folder.
                sawInner = true;
                name = name.substring(inner.length());
                // Each prefix collects the entries below its own assets folder.
                for (int i = 0; i < prefixes.size(); i++) {
                    String base = assetsRoot(prefixes.get(i));
                    if (!name.startsWith(base)) {
                        continue;
                    }
                    String loc = Locations.fromAssetPath(name.substring(base.length()));
                    if (loc != null) {
                        // Zip size and CRC are -1 when the entry does not record them.
                        perPrefix.get(i).put(loc, new FileEntry(e.getSize(), e.getCrc(), prefixes.get(i)));
                    }
                }
            }
            // Only the pack.mcmeta at the inner root is read, never one inside an overlay.
            ZipEntry meta = zip.getEntry(inner + "pack.mcmeta");
            if (meta != null) {
                try (InputStream in = zip.getInputStream(meta)) {
                    filter = PackFilter.parse(in.readAllBytes());
                } catch (RuntimeException ex) {
                    warnings.add("broken filter in pack.mcmeta: " + ex.getMessage());
                }
            }
            // An empty inner folder never fails here, even for a zip without assets.
            if (!inner.isEmpty() && !sawInner) {
                // Not cached: the failure is reported as approximate.
                return failed(ref, "folder " + inner + " not found in " + file, start);
            }
        } catch (IOException e) {
            return failed(ref, "cannot open zip " + file + ": " + e.getMessage(), start);
        }
        PackIndex index = new PackIndex(ref.id(), kind, merge(perPrefix),
                filter, false, warnings, System.nanoTime() - start);
        cache.putZip(key, index);
        return index;
    }

    /** A folder that lies inside a jar is scanned through the jar; if that
     *  comes out approximate, the folder is walked instead. */
    static PackIndex folder(PackRef ref, IndexCache cache) {
        // Non-null only when the folder path lies inside a jar.
        var jar = JarPaths.locate(ref.path());
        if (jar != null) {
            PackIndex index = zipAt(ref, jar.path(), jar.prefix(), ScanKind.JAR, cache);
            if (!index.approximate()) {
                return index;
            }
        }
        return folderAt(ref, ref.path(), cache);
    }

    /**
     * Walks the assets of a folder for the root and every overlay prefix:
     * path, size and CRC32 per file. CRCs come from the per-folder cache when
     * size and modification time are unchanged and are read in full
     * otherwise. The CRC cache is only pruned and saved for folders on the
     * default filesystem.
     */
    static PackIndex folderAt(PackRef ref, Path root, IndexCache cache) {
        long start = System.nanoTime();
        List<String> warnings = new ArrayList<>();
        IndexCache.FolderCrc crcs = cache.folder(root);
        // Paths on another filesystem, such as one opened on a zip, keep their CRCs in memory
        // only.
        boolean realFolder = root.getFileSystem() == FileSystems.getDefault();
        List<String> prefixes = prefixes(ref.overlays());
        List<Map<String, FileEntry>> perPrefix = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Set when a walk stops early: the index is then approximate and no cached CRC is dropped.
        boolean incomplete = false;
        for (String prefix : prefixes) {
            Map<String, FileEntry> files = new HashMap<>();
            perPrefix.add(files);
            // An overlay's assets lie at root/prefix/assets.
            Path assets = prefix.isEmpty() ? root.resolve("assets") : root.resolve(prefix).resolve("assets");
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> tree = Files.walk(assets)) {
                for (Path p : (Iterable<Path>) tree::iterator) {
                    var attrs = Files.readAttributes(p, BasicFileAttributes.class);
                    if (!attrs.isRegularFile()) {
                        continue;
                    }
                    String loc = Locations.fromAssetPath(relative(assets, p));
                    if (loc == null) {
                        continue;
                    }
                    String rel = relative(root, p);
                    long size = attrs.size();
                    long mtime = attrs.lastModifiedTime().toMillis();
                    // A negative value means no cached CRC; CRC32 values are 0 to 2^32-1, so a
                    // real one is never negative.
                    long crc = crcs.crc(rel, size, mtime);
                    if (crc < 0) {
                        try {
                            crc = crc(Files.readAllBytes(p));
                            crcs.put(rel, size, mtime, crc);
                        } catch (IOException e) {
                            // The file is still indexed, keeping the negative CRC.
                            warnings.add("cannot read " + rel + ": " + e.getMessage());
                        }
                    }
                    // Collected across all prefixes, so retain() below only drops CRCs of files
                    // gone from every prefix.
                    seen.add(rel);
                    files.put(loc, new FileEntry(size, crc, prefix));
                }
            } catch (IOException | RuntimeException e) {
                warnings.add("cannot list " + assets + ": " + e.getMessage());
                incomplete = true;
            }
        }
        PackFilter filter = null;
        Path meta = root.resolve("pack.mcmeta");
        if (Files.isRegularFile(meta)) {
            try {
                filter = PackFilter.parse(Files.readAllBytes(meta));
            } catch (IOException | RuntimeException e) {
                warnings.add("broken filter in pack.mcmeta: " + e.getMessage());
            }
        }
        if (realFolder) {
            if (!incomplete) {
                crcs.retain(seen);
            }
            crcs.save();
        }
        // Always FOLDER, also when called for a fallback pack's reported location.
        return new PackIndex(ref.id(), ScanKind.FOLDER, merge(perPrefix), filter, incomplete, warnings,
                System.nanoTime() - start);
    }

    /**
     * Packs without a direct path: if the pack's content reports a location,
     * that location is scanned exactly (minus the skipped locations). Otherwise
     * only the known folders and root files are listed and the index is
     * marked approximate.
     */
    static PackIndex fallback(PackRef ref, IndexCache cache) {
        PackIndex cached = cache.fallback(ref.id());
        if (cached != null) {
            return cached;
        }
        Optional<PackContent.Location> where = cache.location(ref.id());
        // Three states: null means never probed, empty means probed without a location. Caching
        // the empty result keeps the opener from being opened again for it.
        if (where == null) {
            where = Optional.empty();
            if (ref.opener() != null) {
                try (PackContent c = ref.opener().open()) {
                    where = Optional.ofNullable(c.location());
                } catch (Exception ignored) {
                    // no location; the approximate listing below takes over
                }
            }
            cache.putLocation(ref.id(), where);
        }
        if (where.isPresent()) {
            var l = where.get();
            PackIndex exact = l.zip()
                    ? zipAt(ref, l.path(), l.prefix(), l.inJar() ? ScanKind.JAR : ScanKind.ZIP, cache)
                    : folderAt(ref, l.path(), cache);
            // An approximate exact scan falls through to the known-folder listing below.
            if (!exact.approximate()) {
                if (l.skip().isEmpty()) {
                    return exact;
                }
                // A copy without the skipped locations; the cached index stays untouched.
                Map<String, FileEntry> served = new HashMap<>();
                // The filtered copy is rebuilt on every call; it is not put into the fallback
                // cache.
                exact.files().forEach((loc, e) -> { if (!l.skips(loc)) served.put(loc, e); });
                return new PackIndex(exact.packId(), exact.kind(), served,
                        exact.filter(), false, exact.warnings(), exact.scanNanos());
            }
        }
        long start = System.nanoTime();
        List<String> warnings = new ArrayList<>();
        Map<String, FileEntry> files = Map.of();
        PackFilter filter = null;
        // Without an opener the index stays empty but is still marked approximate and cached.
        if (ref.opener() == null) {
            warnings.add("no access to the pack");
        } else {
            try (PackContent c = ref.opener().open()) {
                files = c.listAll(KNOWN_FOLDERS, ROOT_FILES);
                try {
                    filter = PackFilter.parse(c.packMeta());
                } catch (RuntimeException e) {
                    warnings.add("broken filter in pack.mcmeta: " + e.getMessage());
                }
            } catch (Exception e) {
                warnings.add("cannot read the pack: " + e.getMessage());
            }
        }
        // Added in every case, also after a read failure.
        warnings.add("approximate: only known folders (" + String.join(", ", KNOWN_FOLDERS)
                + ") and root files were listed");
        PackIndex index = new PackIndex(ref.id(), ScanKind.FALLBACK, files, filter, true, warnings,
                System.nanoTime() - start);
        // Cached by id even when reading failed, so the same result is returned until the cache
        // entry goes.
        cache.putFallback(ref.id(), index);
        return index;
    }

    /** Lazy existence check: only the requested locations, with results cached per pack. */
    public static PackIndex lookup(PackRef ref, Collection<String> locations, IndexCache cache) {
        long start = System.nanoTime();
        // Marks the pack before probing, even when all locations are already known.
        if (ref.injected()) {
            cache.markDynamicLookup(ref.id());
        }
        // New results are put into this map; locations already in it are not probed again.
        Map<String, Boolean> known = cache.lookup(ref.id());
        List<String> warnings = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String loc : locations) {
            if (!known.containsKey(loc)) {
                missing.add(loc);
            }
        }
        // The filter is cached too, so an already-probed pack is not opened again for it.
        Optional<PackFilter> filter = cache.lookupFilter(ref.id());
        // A null filter means never probed; empty means probed with no or a broken filter. Without
        // an opener missing locations stay unknown and count as absent.
        if ((!missing.isEmpty() || filter == null) && ref.opener() != null) {
            try (PackContent c = ref.opener().open()) {
                Set<String> namespaces = c.namespaces();
                for (String loc : missing) {
                    // The namespace test comes first, so has() is skipped for namespaces the pack
                    // does not contain.
                    known.put(loc, namespaces.contains(Locations.namespace(loc)) && c.has(loc));
                }
                if (filter == null) {
                    try {
                        filter = Optional.ofNullable(PackFilter.parse(c.packMeta()));
                    } catch (RuntimeException e) {
                        warnings.add("broken filter in pack.mcmeta: " + e.getMessage());
                        filter = Optional.empty();
                    }
                    cache.putLookupFilter(ref.id(), filter);
                }
            } catch (Exception e) {
                // On failure nothing new is recorded, so the missing locations are probed again
                // next call.
                warnings.add("cannot read the pack: " + e.getMessage());
            }
        }
        Map<String, FileEntry> files = new HashMap<>();
        for (String loc : locations) {
            // Unknown (null) and false are both absent.
            if (Boolean.TRUE.equals(known.get(loc))) {
                files.put(loc, FileEntry.PRESENT);
            }
        }
        return new PackIndex(ref.id(), ScanKind.LOOKUP, files, filter == null ? null : filter.orElse(null),
                false, warnings, System.nanoTime() - start);
    }

    private static List<String> prefixes(List<String> overlays) {
        List<String> list = new ArrayList<>();
        list.add("");
        list.addAll(overlays);
        return list;
    }

    private static String assetsRoot(String prefix) {
        return prefix.isEmpty() ? "assets/" : prefix + "/assets/";
    }

    /** Merges the per-prefix maps in order; a later prefix replaces an earlier one's entry. */
    private static Map<String, FileEntry> merge(List<Map<String, FileEntry>> perPrefix) {
        // A single prefix returns its map itself, uncopied.
        if (perPrefix.size() == 1) {
            return perPrefix.get(0);
        }
        // putAll keeps a key at its first-seen position while replacing its value.
        Map<String, FileEntry> merged = new LinkedHashMap<>();
        for (var m : perPrefix) {
            merged.putAll(m);
        }
        return merged;
    }

    /**
     * Joined with '/' whatever the filesystem's separator, so keys are the same on every platform.
     */
    private static String relative(Path base, Path p) {
        Path rel = base.relativize(p);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rel.getNameCount(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(rel.getName(i));
        }
        return sb.toString();
    }

    static long crc(byte[] data) {
        var c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    private static PackIndex failed(PackRef ref, String warning, long start) {
        // Approximate, no files, kind from the pack rather than the kind that was attempted.
        return new PackIndex(ref.id(), ref.kind(), Map.of(), null, true, List.of(warning),
                System.nanoTime() - start);
    }

    /** Reads the bytes of one file of a zip or folder pack, or {@code null} when it cannot be read this way. */
    @Nullable
    static byte[] read(PackRef ref, FileEntry entry, String location, @Nullable ZipFile openZip)
            throws IOException {
        // Root entries have an empty prefix: "assets/..." directly.
        String inPack = (entry.prefix().isEmpty() ? "" : entry.prefix() + "/")
                + Locations.assetPath(location);
        // A ZIP without an open zip, and every kind other than ZIP and FOLDER, yields null.
        if (ref.kind() == ScanKind.ZIP && openZip != null) {
            var e = openZip.getEntry(inPack);
            if (e == null) {
                return null;
            }
            try (InputStream in = openZip.getInputStream(e)) {
                return in.readAllBytes();
            }
        }
        if (ref.kind() == ScanKind.FOLDER) {
            Path p = ref.path();
            // Resolved segment by segment so '/' works on any filesystem.
            for (String part : inPack.split("/")) {
                p = p.resolve(part);
            }
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        }
        return null;
    }
}
