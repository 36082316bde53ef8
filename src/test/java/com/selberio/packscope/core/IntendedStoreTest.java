/*
 * Exercises the JSON file that stores winner–loser markings. Loading tolerates unknown and invalid
 * content and keeps it for the next save, and a broken file is copied to a backup once before it
 * is overwritten. Marking drops the reverse marking and matches file packs by base name, and a
 * reload follows a change in size or modification time. The last test derives one pack's markings
 * from a scan result.
 */
package com.selberio.packscope.core;

import static com.selberio.packscope.core.Packs.folder;
import static com.selberio.packscope.core.Packs.marks;
import static com.selberio.packscope.core.Packs.rp;
import static com.selberio.packscope.core.Packs.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntendedStoreTest {
    @TempDir
    Path dir;

    static List<String> pairs(IntendedStore store) {
        // Writes each marking as winner>loser, with the note after a space when there is one.
        return store.markings().stream().map(m -> m.winner() + ">" + m.loser() + (m.note() == null ? "" : " " + m.note())).toList();
    }

    @Test
    void unknownKeysAndInvalidEntriesSurviveASave() throws Exception {
        Path file = dir.resolve("config/packscope-intended.json");
        Files.createDirectories(file.getParent());
        // Besides one valid marking with an extra color field, the list holds an entry without a
        // loser, a bare string, an object without a winner and one with a blank winner; the file
        // also has an unknown version and an unknown top-level key.
        Files.writeString(file, "{\"version\":2,\"extra\":{\"a\":1},\"intended\":[{\"winner\":\"a\",\"loser\":\"b\","
                + "\"note\":\"n\",\"color\":\"red\"},{\"winner\":\"a\"},\"junk\",{\"value\":3},{\"winner\":\" \",\"loser\":\"b\"}]}");
        var store = new IntendedStore(file);
        store.load();
        assertEquals(List.of("a>b n"), pairs(store));
        var warnings = store.snapshot().warnings();
        // One warning for the unknown version and one for each of the four rejected entries.
        assertEquals(5, warnings.size());
        assertTrue(warnings.get(0).contains("unknown version 2"));
        assertTrue(store.snapshot().markings().get(0).extra().has("color"));

        // The save writes version 1, keeps the unknown top-level key, and lists valid markings
        // first, followed by the rejected entries unchanged and in their old order.
        assertTrue(store.mark("C", "d", null));
        var saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(1, saved.get("version").getAsInt());
        assertEquals("{\"a\":1}", saved.get("extra").toString());
        assertEquals("[{\"winner\":\"a\",\"loser\":\"b\",\"note\":\"n\",\"color\":\"red\"},{\"winner\":\"C\",\"loser\":\"d\"},"
                + "{\"winner\":\"a\"},\"junk\",{\"value\":3},{\"winner\":\" \",\"loser\":\"b\"}]", saved.get("intended").toString());
        // A readable file gets no backup.
        assertFalse(Files.exists(dir.resolve("config/packscope-intended.json.broken")));
    }

    @Test
    void brokenFileIsIgnoredAndKeptAsBrokenOnce() throws Exception {
        Path file = dir.resolve("intended.json");
        Path backup = dir.resolve("intended.json.broken");
        var store = new IntendedStore(file);
        // Four ways the file can be broken: not JSON, a top-level array, a non-numeric version,
        // and intended that is not a list.
        for (String bad : List.of("{not json", "[1]", "{\"version\":\"x\",\"intended\":[{\"winner\":\"a\",\"loser\":\"b\"}]}",
                "{\"intended\":{}}")) {
            Files.writeString(file, bad);
            store.load();
            assertEquals(List.of(), store.markings(), bad);
            assertTrue(store.snapshot().warnings().get(0).startsWith("intended.json is broken ("), bad);
        }
        Files.writeString(file, "{not json");
        store.load();
        // The first save after loading a broken file copies the old text to .broken and clears the
        // warning.
        store.mark("a", "b", null);
        assertEquals("{not json", Files.readString(backup));
        assertEquals(List.of(), store.snapshot().warnings());
        store.mark("c", "d", null);
        assertEquals("{not json", Files.readString(backup), "the backup is made once");
        assertEquals(List.of("a>b", "c>d"), pairs(store));
    }

    @Test
    void markUnmarkRemoveAndReload() throws Exception {
        Path file = dir.resolve("intended.json");
        var store = new IntendedStore(file);
        store.load();
        assertEquals(List.of(), store.snapshot().warnings());
        assertFalse(store.reloadIfChanged());

        // mark returns whether anything changed: a repeat is no change, a new note is.
        assertTrue(store.mark("B", "A", null));
        assertFalse(store.mark("B", "A", null));
        assertTrue(store.mark("B", "A", "why"));
        assertFalse(store.mark("B", "A", null), "a null note keeps the old one");
        assertEquals(List.of("B>A why"), pairs(store));
        // The note "why" goes away together with the reverse marking.
        assertTrue(store.mark("A", "B", null), "the reverse marking is removed");
        assertEquals(List.of("A>B"), pairs(store));
        assertTrue(store.mark("file/Foo 1.0.zip", "X", null));
        assertEquals(List.of("A>B", "file/Foo 1.0.zip>X"), pairs(store));
        assertFalse(store.mark("file/Foo 2.1.zip", "X", null), "covered through the base name");
        // remove compares the exact names, while unmark matches the 2.1 name against the stored
        // 1.0 marking.
        assertFalse(store.remove(new IntendedMarking("file/Foo 2.1.zip", "X", null)), "remove needs the exact names");
        assertTrue(store.unmark("file/Foo 2.1.zip", "X"));
        long version = store.snapshot().version();
        assertTrue(store.remove(new IntendedMarking("A", "B", null)));
        assertEquals(List.of(), store.snapshot().markings());
        // Each change raises the snapshot's version.
        assertTrue(store.snapshot().version() > version);
        assertFalse(store.unmark("A", "B"));
        assertFalse(store.reloadIfChanged(), "our own save is not a change");

        var time = Files.getLastModifiedTime(file);
        Files.writeString(file, "{\"intended\":[{\"winner\":\"x\",\"loser\":\"y\"},{\"winner\":\"p\",\"loser\":\"q\"}]}");
        // Same modification time but longer content, so the reload below rests on the size
        // difference alone.
        Files.setLastModifiedTime(file, time);
        assertTrue(store.reloadIfChanged(), "a new size alone is a change");
        assertEquals(List.of("x>y", "p>q"), pairs(store));
        assertFalse(store.reloadIfChanged());
        Files.setLastModifiedTime(file, FileTime.fromMillis(time.toMillis() + 5000));
        assertTrue(store.reloadIfChanged(), "a new time alone is a change");
    }

    @Test
    void markAllAndUnmarkAllOfAPack() {
        String x = "minecraft:textures/x.png";
        // Scanned with A over C marked; A, B and C share X in that order.
        var result = scan(PackscopeSettings.DEFAULTS, marks("A", "C"), rp("A", folder(dir, "a", x, "a")),
                rp("B", folder(dir, "b", x, "b")), rp("C", folder(dir, "c", x, "c")));
        var store = new IntendedStore(dir.resolve("intended.json"));
        store.load();
        store.mark("A", "C", null);
        store.mark("C", "B", null);
        // markAllOf marks each of B's conflicts by who actually wins, A over B and B over C, the
        // latter replacing C over B; a second call finds nothing left to add.
        assertEquals(2, store.markAllOf("B", result));
        assertEquals(List.of("A>B", "A>C", "B>C"), pairs(store), "C>B is reversed by B>C");
        assertEquals(0, store.markAllOf("B", result));
        // unmarkAllOf removes the markings that name B on either side.
        assertEquals(2, store.unmarkAllOf("B"));
        assertEquals(List.of("A>C"), pairs(store));
    }
}
