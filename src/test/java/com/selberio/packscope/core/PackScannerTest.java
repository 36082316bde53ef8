/*
 * Tests how PackScanner indexes packs stored as zip files, folders, jar subfolders, fallback
 * content and mod lookups, and when IndexCache reuses the results. Each test builds packs with the
 * Packs helpers in a JUnit temp directory. It scans them through PackScanner.scan,
 * PackScanner.zipAt or PackEvaluator.evaluate, then checks the index's keys, entry fields, filter,
 * warnings and approximate flag. Several tests share one IndexCache across scans and count opens
 * and has() queries on Packs.Content to show which work is reused and which is redone after
 * clearDynamic or clear. The last test gives IndexCache a disk folder and edits the stored
 * checksum file to show when it is read, rewritten or ignored.
 */
package com.selberio.packscope.core;

import static com.selberio.packscope.core.Packs.folder;
import static com.selberio.packscope.core.Packs.mod;
import static com.selberio.packscope.core.Packs.rp;
import static com.selberio.packscope.core.Packs.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackScannerTest {
    /**
     * Keys containing ':' are asset locations, which the Packs builders turn into file paths
     * through Packs.entry.
     */
    static final String A = "minecraft:textures/a.png";
    static final String O = "minecraft:textures/o.png";

    @TempDir
    Path dir;

    @Test
    void zipAndFolderIndexesMergeOverlaysOverTheRoot() throws Exception {
        // Pairs of key and text. The root a.png ("root") is shadowed by the ov1 overlay's "over",
        // and ov1 adds o.png. ov2 is not in the pack's overlay list, so z.png must stay out. The
        // "Bad Name.png" file is absent from the expected key set. pack.mcmeta blocks paths
        // matching ^textures/q.
        String[] content = {A, "root", "ov1/assets/minecraft/textures/a.png", "over",
                "ov1/assets/minecraft/textures/o.png", "o", "ov2/assets/minecraft/textures/z.png", "z",
                "assets/minecraft/textures/Bad Name.png", "x",
                "pack.mcmeta", "{\"filter\":{\"block\":[{\"path\":\"^textures/q\"}]}}"};
        // The same content is scanned once as a zip and once as a folder, both with only ov1
        // active, so both storage kinds must give an identical index.
        for (var ref : List.of(rp("Z", ScanKind.ZIP, zip(dir, "z.zip", content), "ov1"),
                rp("F", ScanKind.FOLDER, folder(dir, "f", content), "ov1"))) {
            var index = PackScanner.scan(ref, new IndexCache(null));
            assertEquals(Set.of(A, O), index.files().keySet(), ref.id());
            var a = index.files().get(A);
            // The entry for A comes from the overlay: prefix ov1, size 4 (the length of "over"),
            // and the CRC of "over" rather than of "root".
            assertEquals(List.of("ov1", 4L, PackScanner.crc("over".getBytes())), List.of(a.prefix(), a.size(), a.crc()));
            assertEquals("over", new String(PackFiles.read(ref, index, A), StandardCharsets.UTF_8));
            // z.png exists only under ov2, which is not an active overlay, so reading it yields
            // null.
            assertNull(PackFiles.read(ref, index, "minecraft:textures/z.png"));
            // The filter regex is anchored with ^ on the path part: textures/q.png matches, while
            // a/textures/q.png in the next line does not.
            assertTrue(index.filter().hides("minecraft:textures/q.png"));
            assertFalse(index.filter().hides("minecraft:a/textures/q.png"));
            assertFalse(index.approximate());
        }
        // A filter object with no block list leaves filter null and adds exactly one warning, but
        // the files are still indexed.
        var broken = PackScanner.scan(rp("B", ScanKind.ZIP, zip(dir, "b.zip", A, "x", "pack.mcmeta", "{\"filter\":{}}")),
                new IndexCache(null));
        assertNull(broken.filter());
        assertEquals(List.of("broken filter in pack.mcmeta: filter without block list"), broken.warnings());
        assertEquals(Set.of(A), broken.files().keySet());
    }

    @Test
    void unreadableZipsAndMissingInnerFoldersGiveApproximateIndexes() throws Exception {
        var cache = new IndexCache(null);
        // A zip path that does not exist still returns an index, marked approximate, instead of
        // throwing.
        var missing = PackScanner.scan(rp("M", ScanKind.ZIP, dir.resolve("none.zip")), cache);
        assertTrue(missing.approximate());
        assertTrue(missing.warnings().get(0).startsWith("cannot read "));
        // A file that exists but is not a zip gives an empty approximate index with a different
        // warning prefix than a missing file.
        Path junk = Files.writeString(dir.resolve("junk.zip"), "not a zip");
        var bad = PackScanner.scan(rp("J", ScanKind.ZIP, junk), cache);
        assertTrue(bad.approximate() && bad.files().isEmpty());
        assertTrue(bad.warnings().get(0).startsWith("cannot open zip "));

        Path jar = zip(dir, "mod.jar", "sub/assets/minecraft/textures/a.png", "a", "sub/pack.mcmeta", "{}");
        var ref = rp("S", ScanKind.FALLBACK, null);
        // zipAt treats "sub/" inside the jar as the pack root, so sub/assets/... maps to A. The
        // result takes the kind passed in (JAR), not the ref's FALLBACK.
        var inner = PackScanner.zipAt(ref, jar, "sub/", ScanKind.JAR, cache);
        assertEquals(List.of(ScanKind.JAR, false, Set.of(A)), List.of(inner.kind(), inner.approximate(), inner.files().keySet()));
        assertSame(inner, PackScanner.zipAt(ref, jar, "sub/", ScanKind.JAR, cache), "cached by file, size, time and folder");
        // A second ref over the same jar and folder gets its own result carrying packId T, but
        // shares the cached files map with the first one.
        var other = PackScanner.zipAt(rp("T", ScanKind.FALLBACK, null), jar, "sub/", ScanKind.JAR, cache);
        assertEquals("T", other.packId());
        assertSame(inner.files(), other.files());
        // A folder prefix that is absent from the jar gives an approximate index with one warning
        // that names both the folder and the jar.
        var gone = PackScanner.zipAt(ref, jar, "other/", ScanKind.JAR, cache);
        assertTrue(gone.approximate());
        assertEquals(List.of("folder other/ not found in " + jar), gone.warnings());

        // Rewriting mod.jar with longer content changes its size, so the cached entry no longer
        // matches even if the modification time stays equal within clock resolution. The rescan
        // then sees only o.png.
        zip(dir, "mod.jar", "sub/assets/minecraft/textures/o.png", "longer content");
        assertEquals(Set.of(O), PackScanner.zipAt(ref, jar, "sub/", ScanKind.JAR, cache).files().keySet());
    }

    @Test
    void fallbackScansTheReportedLocationOrListsKnownFolders() throws Exception {
        var cache = new IndexCache(null);
        Path root = folder(dir, "kube", A, "a", "minecraft:lang/en_us.json", "{}", "minecraft:textures/x/b.png", "b");
        var located = new Packs.Content();
        // With a location set, the fallback scan indexes that folder as a FOLDER pack, not
        // approximate. Of the three files only A ends up in the index, so the lang/ and
        // textures/x/ folders given in the location are left out.
        located.location = new PackContent.Location(root, "", false, false, List.of("lang/", "textures/x/"));
        var exact = PackScanner.scan(new PackRef("K", "K", PackRole.RESOURCE_PACK, ScanKind.FALLBACK, null, List.of(),
                null, null, null, located::opened), cache);
        assertEquals(List.of(ScanKind.FOLDER, false, Set.of(A)), List.of(exact.kind(), exact.approximate(), exact.files().keySet()));

        var listed = new Packs.Content(A, "a", "minecraft:sounds.json", "{}", "minecraft:other/c.txt", "c",
                "minecraft:sounds/s.ogg", "s");
        // The location points at a folder that is missing from p.zip, so the scan falls back to
        // Content.listAll. That keeps sounds.json and sounds/s.ogg but not lang or other/c.txt.
        listed.location = new PackContent.Location(zip(dir, "p.zip", A, "a"), "missing/", true, false);
        // The filter here comes from the content's packMeta rather than from a file, and it blocks
        // the whole namespace x.
        listed.packMeta = "{\"filter\":{\"block\":[{\"namespace\":\"x\"}]}}";
        var ref = new PackRef("L", "L", PackRole.RESOURCE_PACK, ScanKind.FALLBACK, null, List.of(), null, null, null,
                listed::opened);
        var approx = PackScanner.scan(ref, cache);
        assertEquals(List.of(ScanKind.FALLBACK, true, Set.of(A, "minecraft:sounds.json", "minecraft:sounds/s.ogg")),
                List.of(approx.kind(), approx.approximate(), approx.files().keySet()));
        assertTrue(approx.filter().hides("x:y"));
        assertTrue(approx.warnings().get(0).startsWith("approximate: only known folders (textures, models"));
        // The second scan returns the same instance. opens is 2 because the location probe and the
        // listing each opened the content once.
        assertSame(approx, PackScanner.scan(ref, cache));
        assertEquals(2, listed.opens, "location probed once, listed once; both cached");
        // clearDynamic drops this fallback result, so the next scan repeats both opens and opens
        // reaches 4.
        cache.clearDynamic();
        assertNotSame(approx, PackScanner.scan(ref, cache));
        assertEquals(4, listed.opens);

        // A ref with no path and no opener cannot be read at all, which gives an approximate index
        // with the "no access" warning.
        var none = PackScanner.scan(rp("N", ScanKind.JAR, null), cache);
        assertEquals(List.of(true, "no access to the pack"), List.of(none.approximate(), none.warnings().get(0)));
    }

    @Test
    void lookupPacksAreAskedOnlyForLocationsTheFullScansFound() {
        var cache = new IndexCache(null);
        // Pack a holds the .mcmeta sidecar of A, plus O and a location in namespace "other". Mod M
        // is asked only about locations that full scans found.
        var a = rp("A", folder(dir, "a", A + ".mcmeta", "{}", O, "o", "other:x.png", "x"));
        var m = new Packs.Content(A, "m", O, "m", "minecraft:textures/c.png", "c");
        // M's own filter blocks paths matching o\.png, so O is hidden inside M's index.
        m.packMeta = "{\"filter\":{\"block\":[{\"path\":\"o\\\\.png\"}]}}";
        var injected = new Packs.Content(A, "i");
        var i = new PackRef("I", "I", PackRole.MOD, ScanKind.LOOKUP, null, List.of(), null, null, null, injected::opened,
                false, true, "kubejs");
        var order = new PackOrder(List.of(a, mod("M", m), i));

        var r = PackEvaluator.evaluate(order, cache, PackscopeSettings.DEFAULTS);
        var idx = r.indexes().get("M");
        // M also contains minecraft:textures/c.png, but no full scan found it, so it is never
        // asked about and is absent from the index.
        assertEquals(Set.of(A, O), idx.files().keySet());
        // Lookup answers carry no size or checksum, only the shared PRESENT marker.
        assertSame(FileEntry.PRESENT, idx.files().get(A));
        assertTrue(idx.filter().hides(O));
        assertEquals(Set.of(A, A + ".mcmeta", O), Set.copyOf(m.asked), "other: is not a namespace of the mod");
        // Only O counts as a mod override, because pack a holds O itself but only the .mcmeta
        // sidecar of A.
        assertEquals(List.of(O), r.modOverrides().stream().map(ScanResult.ModOverride::location).toList());

        PackEvaluator.evaluate(order, cache, PackscopeSettings.DEFAULTS);
        assertEquals(List.of(1, 1, 3, 3), List.of(m.opens, injected.opens, m.asked.size(), injected.asked.size()),
                "known answers and filters are not probed again");
        // A block entry with no fields; the assertion below shows it hides A in I's index.
        injected.packMeta = "{\"filter\":{\"block\":[{}]}}";
        cache.clearDynamic();
        assertTrue(PackEvaluator.evaluate(order, cache, PackscopeSettings.DEFAULTS).indexes().get("I").filter().hides(A));
        assertEquals(List.of(1, 2, 3, 6), List.of(m.opens, injected.opens, m.asked.size(), injected.asked.size()),
                "clearDynamic drops only injected lookups");
        cache.clear();
        m.failing = true;
        // With the opener throwing, M's index is empty and the IOException's message "gone" ends
        // up in the warning.
        var failed = PackEvaluator.evaluate(order, cache, PackscopeSettings.DEFAULTS).indexes().get("M");
        assertEquals(List.of(Set.of(), List.of("cannot read the pack: gone")), List.of(failed.files().keySet(), failed.warnings()));
        m.failing = false;
        // The failed result is not kept, so the next evaluate on the same cache reads M again and
        // finds both files.
        assertEquals(Set.of(A, O), PackEvaluator.evaluate(order, cache, PackscopeSettings.DEFAULTS).indexes().get("M").files().keySet());
    }

    @Test
    void folderChecksumsAreReusedWhileSizeAndTimeMatchAndPersisted() throws Exception {
        Path cacheDir = dir.resolve("cache");
        // The name contains a space and '!', which the assertion below shows become '_' in the
        // cache file name.
        Path root = folder(dir, "My Pack!", A, "a", O, "o");
        var ref = rp("F", root);
        long real = PackScanner.crc("a".getBytes());
        assertEquals(real, PackScanner.scan(ref, new IndexCache(cacheDir)).files().get(A).crc());
        Path file;
        try (var s = Files.list(cacheDir)) {
            // Exactly one file is in the cache folder after the first scan: the checksum file of
            // this folder pack.
            file = s.toList().get(0);
        }
        assertTrue(file.getFileName().toString().startsWith("folder-My_Pack_-"));
        var json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(root.toString(), json.get("path").getAsString());
        var entry = json.getAsJsonObject("files").getAsJsonArray("assets/minecraft/textures/a.png");
        // Index 2 of the file's array is the checksum, as the next assertion proves by reading
        // back 7 from a fresh IndexCache.
        entry.set(2, new com.google.gson.JsonPrimitive(7));
        Files.writeString(file, json.toString());
        assertEquals(7, PackScanner.scan(ref, new IndexCache(cacheDir)).files().get(A).crc(), "read from the cache file");

        Path a = root.resolve("assets/minecraft/textures/a.png");
        // Moving the modification time 5 seconds forward makes the stored entry stale, so the real
        // CRC is computed again.
        Files.setLastModifiedTime(a, FileTime.fromMillis(Files.getLastModifiedTime(a).toMillis() + 5000));
        assertEquals(real, PackScanner.scan(ref, new IndexCache(cacheDir)).files().get(A).crc());

        // A symlink to a missing target makes the folder walk fail part-way, which gives an
        // approximate index with a "cannot list" warning.
        Path dangling = Files.createSymbolicLink(root.resolve("assets/minecraft/textures/gone.png"), dir.resolve("none"));
        var partial = PackScanner.scan(ref, new IndexCache(cacheDir));
        assertTrue(partial.approximate() && partial.warnings().get(0).startsWith("cannot list "), partial.warnings()::toString);
        assertEquals(2, JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("files").size(),
                "a walk that stops early drops no checksum");
        Files.delete(dangling);

        // Unparseable cache content does not stop the scan. The CRC is recomputed and the file is
        // rewritten with both entries.
        Files.writeString(file, "{broken");
        assertEquals(real, PackScanner.scan(ref, new IndexCache(cacheDir)).files().get(A).crc());
        assertEquals(2, JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("files").size(),
                "the broken file is replaced");

        Files.delete(root.resolve("assets/minecraft/textures/o.png"));
        var cache = new IndexCache(cacheDir);
        PackScanner.scan(ref, cache);
        assertEquals(1, JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("files").size(),
                "checksums of deleted files are dropped");
        Files.writeString(cacheDir.resolve("keep.txt"), "k");
        // clear deletes the checksum file it wrote but leaves keep.txt, a file the test wrote into
        // the same folder.
        cache.clear();
        try (var s = Files.list(cacheDir)) {
            assertEquals(List.of("keep.txt"), s.map(p -> p.getFileName().toString()).toList());
        }

        var off = new IndexCache(cacheDir);
        off.setDiskEnabled(false);
        assertNotNull(PackScanner.scan(ref, off).files().get(A));
        try (var s = Files.list(cacheDir)) {
            // The one remaining file is keep.txt, so the scan with disk turned off wrote nothing.
            assertEquals(1, s.count(), "disk disabled: nothing written");
        }
    }
}
