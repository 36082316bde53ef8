/*
 * Holds pack indexes and per-pack lookup data between scans in concurrent maps, so repeated scans
 * can reuse earlier work. clearDynamic drops only the per-scan parts (fallback indexes, locations
 * and lookups of packs marked dynamic), while clear drops everything and deletes the folder CRC
 * files on disk. Folder CRC caches are made per root on first request by folder, which also
 * decides whether that root is mirrored to a JSON file. Within a FolderCrc, crc answers from
 * recorded size and modification time, put and retain change entries, and save writes them back
 * only after a change.
 */
package com.selberio.packscope.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes kept between scans. Folder CRCs can additionally be persisted as JSON files
 * in a cache directory.
 */
public final class IndexCache {

    private static final Logger LOG = LoggerFactory.getLogger("Packscope");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final @Nullable Path cacheDir;
    private final Map<String, PackIndex> zipIndexes = new ConcurrentHashMap<>();
    /** Fallback indexes by pack id; cleared by {@link #clearDynamic}. */
    private final Map<String, PackIndex> fallbackIndexes = new ConcurrentHashMap<>();
    /**
     * Per-pack maps created empty on demand by lookup and filled by callers; cleared only for
     * packs marked dynamic, or by clear.
     */
    private final Map<String, Map<String, Boolean>> lookups = new ConcurrentHashMap<>();
    /**
     * A null from lookupFilter means no filter was resolved yet, while an empty Optional records
     * that none exists.
     */
    private final Map<String, Optional<PackFilter>> lookupFilters = new ConcurrentHashMap<>();
    private final Map<Path, FolderCrc> folders = new ConcurrentHashMap<>();
    /** Resolved content locations by pack id; cleared by {@link #clearDynamic}. */
    private final Map<String, Optional<PackContent.Location>> locations = new ConcurrentHashMap<>();
    /** Pack ids whose lookups/filters are removed again on {@link #clearDynamic}. */
    private final Set<String> dynamicLookups = ConcurrentHashMap.newKeySet();
    /**
     * Read only when a folder cache is first created, so changing it does not affect caches that
     * already exist.
     */
    private boolean diskEnabled = true;

    public IndexCache(@Nullable Path cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void setDiskEnabled(boolean enabled) {
        this.diskEnabled = enabled;
    }

    @Nullable PackIndex zip(String key) {
        return zipIndexes.get(key);
    }

    void putZip(String key, PackIndex index) {
        zipIndexes.put(key, index);
    }

    @Nullable PackIndex fallback(String packId) {
        return fallbackIndexes.get(packId);
    }

    void putFallback(String packId, PackIndex index) {
        fallbackIndexes.put(packId, index);
    }

    /**
     * Same convention as lookupFilter: null means not resolved yet, an empty Optional means
     * resolved to nothing.
     */
    @Nullable Optional<PackContent.Location> location(String packId) {
        return locations.get(packId);
    }

    void putLocation(String packId, Optional<PackContent.Location> location) {
        locations.put(packId, location);
    }

    void markDynamicLookup(String packId) {
        dynamicLookups.add(packId);
    }

    /** Drops fallback indexes, locations, and the lookups of packs marked dynamic. */
    public void clearDynamic() {
        // Zip indexes and folder CRC caches are kept here; only clear drops those.
        fallbackIndexes.clear();
        locations.clear();
        for (String id : dynamicLookups) {
            lookups.remove(id);
            lookupFilters.remove(id);
        }
        dynamicLookups.clear();
    }

    Map<String, Boolean> lookup(String packId) {
        // Returns the live map stored in the cache, so entries a caller adds are seen by later
        // calls for the same pack.
        return lookups.computeIfAbsent(packId, k -> new ConcurrentHashMap<>());
    }

    /** Parsed-JSON caches; cleared with the rest, never persisted. */
    final Map<String, Map<String, String>> langFiles = new ConcurrentHashMap<>();
    final Map<String, Map<String, JsonMergers.SoundEvent>> soundFiles = new ConcurrentHashMap<>();
    final Map<String, Integer> langOverlap = new ConcurrentHashMap<>();

    @Nullable Optional<PackFilter> lookupFilter(String packId) {
        return lookupFilters.get(packId);
    }

    void putLookupFilter(String packId, Optional<PackFilter> filter) {
        lookupFilters.put(packId, filter);
    }

    FolderCrc folder(Path root) {
        // One FolderCrc per root for the cache's lifetime; its disk file, if any, is picked and
        // read only on this first request.
        return folders.computeIfAbsent(root, r -> FolderCrc.load(r, diskFile(r)));
    }

    public void clear() {
        zipIndexes.clear();
        fallbackIndexes.clear();
        locations.clear();
        dynamicLookups.clear();
        lookups.clear();
        lookupFilters.clear();
        folders.clear();
        langFiles.clear();
        soundFiles.clear();
        langOverlap.clear();
        // Only files with the folder- prefix that diskFile produces are deleted; the folder caches
        // were already dropped from memory above, so unsaved CRCs are lost rather than rewritten.
        if (cacheDir != null && Files.isDirectory(cacheDir)) {
            try (var s = Files.list(cacheDir)) {
                for (Path p : s.filter(p -> p.getFileName().toString().startsWith("folder-")).toList()) {
                    Files.deleteIfExists(p);
                }
            } catch (IOException e) {
                LOG.warn("Packscope: could not clear the cache in {}", cacheDir, e);
            }
        }
    }

    private @Nullable Path diskFile(Path root) {
        // Roots on another file system, such as a zip file system, have no file on disk and are
        // cached in memory only.
        if (!diskEnabled || cacheDir == null || root.getFileSystem() != FileSystems.getDefault()) {
            return null;
        }
        // Characters other than letters, digits, dot, underscore and dash become underscores, so a
        // folder named "My Pack!" gives "My_Pack_"; a root with no file name uses "root".
        String name = root.getFileName() == null ? "root" : root.getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        // The hash of the full root path keeps roots with the same or truncated names apart,
        // though two roots can still share a hash.
        return cacheDir.resolve("folder-" + name + "-" + Integer.toHexString(root.toString().hashCode()) + ".json");
    }

    /** CRC32 results for one folder root, optionally mirrored to a JSON file. */
    static final class FolderCrc {
        private final Path root;
        private final @Nullable Path file;
        /**
         * A CRC is only valid while the file still has the recorded size and modification time.
         */
        private final Map<String, long[]> entries = new HashMap<>(); // path -> {size, mtime, crc}
        private boolean dirty;

        private FolderCrc(Path root, @Nullable Path file) {
            this.root = root;
            this.file = file;
        }

        static FolderCrc load(Path root, @Nullable Path file) {
            FolderCrc c = new FolderCrc(root, file);
            if (file != null && Files.isRegularFile(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    // A file whose stored path is not this root, for example a hash collision, is
                    // ignored and the cache starts empty.
                    if (root.toString().equals(o.get("path").getAsString())) {
                        for (var e : o.getAsJsonObject("files").entrySet()) {
                            JsonArray a = e.getValue().getAsJsonArray();
                            c.entries.put(e.getKey(), new long[]{a.get(0).getAsLong(), a.get(1).getAsLong(), a.get(2).getAsLong()});
                        }
                    }
                } catch (Exception e) {
                    LOG.warn("Packscope: ignoring broken cache file {}", file, e);
                }
            }
            return c;
        }

        synchronized long crc(String relative, long size, long modified) {
            long[] v = entries.get(relative);
            // Returns -1 when the path is unknown or its size or modification time changed, so the
            // caller has to compute the CRC again.
            return v != null && v[0] == size && v[1] == modified ? v[2] : -1;
        }

        synchronized void put(String relative, long size, long modified, long crc) {
            entries.put(relative, new long[]{size, modified, crc});
            dirty = true;
        }

        synchronized void retain(Set<String> present) {
            // retainAll reports whether anything was removed; only then does the file need
            // rewriting.
            if (entries.keySet().retainAll(present)) {
                dirty = true;
            }
        }

        synchronized void save() {
            // Nothing is written until put or retain has changed the entries, and never for
            // memory-only roots.
            if (!dirty || file == null) {
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("path", root.toString());
            JsonObject files = new JsonObject();
            entries.forEach((k, v) -> {
                JsonArray a = new JsonArray();
                a.add(v[0]);
                a.add(v[1]);
                a.add(v[2]);
                files.add(k, a);
            });
            o.add("files", files);
            try {
                Files.createDirectories(file.getParent());
                // The JSON goes to a sibling temp file first and replaces the real file in one
                // move, so a failed write leaves the previous cache file intact.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    GSON.toJson(o, w);
                }
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                // Cleared only after a successful move, so a failed save is tried again on the
                // next call.
                dirty = false;
            } catch (IOException e) {
                LOG.warn("Packscope: could not write cache file {}", file, e);
            }
        }
    }
}
