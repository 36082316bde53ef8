/*
 * Test helpers that write packs to disk or hold them in memory and wrap them as PackRef records
 * for the scanner and evaluator tests. folder and zip write alternating key and text arguments,
 * and rp and mod build refs around those paths or around a Content. scan runs PackEvaluator on a
 * fresh cache, and marks builds an IntendedSet from winner and loser pairs. Content is an
 * in-memory PackContent whose opened method serves as the opener of a ref; tests read its opens
 * and asked counters and set failing, location and packMeta to steer a scan.
 */
package com.selberio.packscope.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds packs for tests. File keys with ':' are asset locations, others paths from the pack root. */
public final class Packs {
    private Packs() {
    }

    static String entry(String key) {
        // Plain paths such as "pack.mcmeta" or "ov1/assets/..." pass through unchanged.
        return key.contains(":") ? Locations.assetPath(key) : key;
    }

    /**
     * keysAndTexts must have even length; an odd count throws on the missing text at i + 1. Texts
     * are written in UTF-8 by Files.writeString.
     */
    public static Path folder(Path dir, String name, String... keysAndTexts) {
        Path root = dir.resolve(name);
        try {
            Files.createDirectories(root);
            for (int i = 0; i < keysAndTexts.length; i += 2) {
                Path p = root.resolve(entry(keysAndTexts[i]));
                // Each file creates its own parent folders, so nested keys need no separate setup.
                Files.createDirectories(p.getParent());
                Files.writeString(p, keysAndTexts[i + 1]);
            }
        } catch (IOException e) {
            // Wrapped unchecked so that tests can call the builder inside expressions and List.of
            // arguments.
            throw new UncheckedIOException(e);
        }
        return root;
    }

    /**
     * Files.newOutputStream truncates an existing file, so calling zip again with the same name
     * replaces the archive. PackScannerTest relies on this to change mod.jar.
     */
    public static Path zip(Path dir, String name, String... keysAndTexts) {
        Path file = dir.resolve(name);
        try (var out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < keysAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(entry(keysAndTexts[i])));
                out.write(keysAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    static PackRef rp(String id, ScanKind kind, Path path, String... overlays) {
        // The trailing nulls leave unset the positions that mod fills with its id, display name,
        // "mod_resources" and opener.
        return new PackRef(id, "Pack " + id, PackRole.RESOURCE_PACK, kind, path, List.of(overlays), null, null, null, null);
    }

    static PackRef rp(String id, Path folder) {
        return rp(id, ScanKind.FOLDER, folder);
    }

    static PackRef mod(String id, Content content) {
        // A LOOKUP ref with no path, reachable only through content::opened, so every scan that
        // needs the mod bumps Content.opens.
        return new PackRef(id, "Mod " + id, PackRole.MOD, ScanKind.LOOKUP, null, List.of(), id, "Mod " + id,
                "mod_resources", content::opened, true);
    }

    static ScanResult scan(PackscopeSettings settings, IntendedSet intended, PackRef... packs) {
        return scan(List.of(), settings, intended, packs);
    }

    static ScanResult scan(List<String> languages, PackscopeSettings settings, IntendedSet intended, PackRef... packs) {
        // A new IndexCache with no disk folder on each call, so nothing carries over between
        // scans.
        return PackEvaluator.evaluate(new PackOrder(List.of(packs), languages), new IndexCache(null), settings, intended);
    }

    /**
     * Arguments alternate winner and loser pack ids, and each pair becomes one marking with a null
     * third field.
     */
    static IntendedSet marks(String... winnersAndLosers) {
        List<IntendedMarking> list = new ArrayList<>();
        for (int i = 0; i < winnersAndLosers.length; i += 2) {
            list.add(new IntendedMarking(winnersAndLosers[i], winnersAndLosers[i + 1], null));
        }
        return IntendedSet.of(list.toArray(IntendedMarking[]::new));
    }

    /** In-memory content of a non-file pack; counts opens and has() queries. */
    static final class Content implements PackContent {
        /**
         * Insertion order is kept, so iteration follows the order of the constructor arguments.
         */
        final Map<String, String> files = new LinkedHashMap<>();
        /**
         * Records every has() call in order, duplicates included. Tests compare its size across
         * runs to prove that answers were cached.
         */
        final List<String> asked = new ArrayList<>();
        /**
         * Left null unless a test sets it. location() and packMeta() then report no location and
         * no metadata.
         */
        Location location;
        String packMeta;
        int opens;
        boolean failing;

        Content(String... locationsAndTexts) {
            for (int i = 0; i < locationsAndTexts.length; i += 2) files.put(locationsAndTexts[i], locationsAndTexts[i + 1]);
        }

        /**
         * Counts the attempt before the failing check, so a failed open is also counted.
         */
        PackContent opened() throws IOException {
            opens++;
            if (failing) throw new IOException("gone");
            // Returns this same object, so every open shares the counters and files.
            return this;
        }

        @Override
        public Set<String> namespaces() {
            // A TreeSet gives each namespace once, in sorted order.
            Set<String> out = new TreeSet<>();
            files.keySet().forEach(l -> out.add(Locations.namespace(l)));
            return out;
        }

        @Override
        public boolean has(String location) {
            asked.add(location);
            return files.containsKey(location);
        }

        @Override
        public InputStream open(String location) {
            String s = files.get(location);
            return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public byte[] packMeta() {
            return packMeta == null ? null : packMeta.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Map<String, FileEntry> listAll(String[] prefixes, String[] suffixes) {
            Map<String, FileEntry> out = new HashMap<>();
            files.forEach((loc, text) -> {
                String path = Locations.path(loc);
                boolean hit = List.of(suffixes).contains(path);
                for (String p : prefixes) hit |= path.startsWith(p + "/");
                byte[] b = text.getBytes(StandardCharsets.UTF_8);
                if (hit) out.put(loc, new FileEntry(b.length, PackScanner.crc(b), ""));
            });
            return out;
        }

        @Override
        public Location location() {
            return location;
        }

        @Override
        public void close() {
        }
    }
}
