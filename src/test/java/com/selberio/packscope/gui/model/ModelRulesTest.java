/*
 * Checks the GUI model layer against real scans and plain inputs. The first test writes three
 * resource-pack folders and one mod folder, evaluates them with a circle of intended markings, and
 * checks that ConflictView groups and DetailModel rows agree with the evaluator's pair totals from
 * both sides of each pair. The other tests check how StatusLook maps each PackStatus, how
 * FileCategory cycles and classifies locations, how counts, numbers and names are formatted, and
 * how OrderWatch detects changes and paces checks. Each test builds its own inputs and shares no
 * state.
 */
package com.selberio.packscope.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.packscope.core.IndexCache;
import com.selberio.packscope.core.IntendedMarking;
import com.selberio.packscope.core.IntendedSet;
import com.selberio.packscope.core.PackEvaluator;
import com.selberio.packscope.core.PackOrder;
import com.selberio.packscope.core.PackRef;
import com.selberio.packscope.core.PackRole;
import com.selberio.packscope.core.PackStatus;
import com.selberio.packscope.core.Packs;
import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.core.ScanKind;
import com.selberio.packscope.core.ScanResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelRulesTest {

    /**
     * Pack ids as the first test builds them, "file/" plus the folder name; markings and lookups
     * only match if these equal the ids given to each PackRef.
     */
    private static final String A = "file/A", B = "file/B", C = "file/C";

    @Test
    void groupsHoldTheItemsTheirPairCounts(@TempDir Path dir) {
        // Every folder, the mod included, has this texture, so it takes part in every pair.
        String stone = "assets/minecraft/textures/block/stone.png";
        // Arguments after the folder name come in path and content pairs. A's pack.mcmeta has a
        // filter block for textures/item/, which B's and C's item/x.png fall under, and A's
        // sounds.json is the only one with replace set.
        Packs.folder(dir, "A", "pack.mcmeta", "{\"filter\":{\"block\":[{\"path\":\"textures/item/\"}]}}",
                stone, "a",
                "assets/minecraft/textures/block/dirt.png", "same",
                "assets/minecraft/blockstates/stone.json", "{\"a\":1}",
                "assets/minecraft/lang/en_us.json", "{\"k1\":\"A\",\"k2\":\"A\"}",
                "assets/minecraft/sounds.json", "{\"ev\":{\"replace\":true,\"sounds\":[\"a\"]}}");
        // B alone adds a .mcmeta beside stone.png, which the test later expects as a dead item in
        // A's group over B.
        Packs.folder(dir, "B", stone, "b",
                stone + ".mcmeta", "{}",
                "assets/minecraft/lang/en_us.json", "{\"k1\":\"B\"}",
                "assets/minecraft/sounds.json", "{\"ev\":{\"sounds\":[\"b\"]}}",
                "assets/minecraft/textures/item/x.png", "b");
        // C's dirt.png has the same content as A's, and C's blockstate differs from A's, giving C
        // one harmless item and A a blockstate item over C.
        Packs.folder(dir, "C", stone, "c",
                "assets/minecraft/textures/block/dirt.png", "same",
                "assets/minecraft/blockstates/stone.json", "{\"c\":1}",
                "assets/minecraft/lang/en_us.json", "{\"k1\":\"C\"}",
                "assets/minecraft/sounds.json", "{\"ev\":{\"sounds\":[\"c\"]}}",
                "assets/minecraft/textures/item/x.png", "c");
        // The mod folder holds only stone.png, so it meets A on a single file.
        Packs.folder(dir, "M", stone, "m");
        List<PackRef> packs = new ArrayList<>();
        // List order puts A first, and the assertions below show the first entry winning over the
        // later ones.
        for (String n : List.of("A", "B", "C")) {
            packs.add(new PackRef("file/" + n, "Pack " + n, PackRole.RESOURCE_PACK, ScanKind.FOLDER,
                    dir.resolve(n), List.of(), null, null, null, null));
        }
        // Owner key "mymod" and name "My Mod" are the values A's modGroups must report.
        packs.add(new PackRef("mod/m", "M", PackRole.MOD, ScanKind.FOLDER, dir.resolve("M"), List.of(),
                "mymod", "My Mod", null, null));
        // The markings form a cycle, A over B, B over C and C over A, so at most two of the three
        // pairs can follow their marking.
        ScanResult r = PackEvaluator.evaluate(new PackOrder(packs), new IndexCache(null), PackscopeSettings.DEFAULTS,
                IntendedSet.of(new IntendedMarking(A, B, null), new IntendedMarking(B, C, null),
                        new IntendedMarking(C, A, null)));

        // A over B and C, and B over C for what both lose to A
        assertEquals(3, r.pairs().size());
        // The same group must look identical from both sides: in the upper pack's overrides and in
        // the lower pack's overriddenBy. counted skips dead items, so the mcmeta that B loses with
        // stone.png does not add to p.files().
        for (ScanResult.PairConflict p : r.pairs()) {
            ConflictView.Group over = group(ConflictView.of(r, p.upper()).overrides(), p.lower());
            ConflictView.Group under = group(ConflictView.of(r, p.lower()).overriddenBy(), p.upper());
            for (ConflictView.Group g : List.of(over, under)) {
                assertEquals(List.of(p.files(), p.langKeys(), p.soundEvents(), p.filtered()), List.of(
                        counted(g, ConflictView.ItemKind.FILE), counted(g, ConflictView.ItemKind.LANG_KEY),
                        counted(g, ConflictView.ItemKind.SOUND_EVENT), counted(g, ConflictView.ItemKind.FILTERED)));
                // Beyond the counts, winner, loser, intended flag, marking index and the
                // against-marking flag must be copied from the pair unchanged.
                assertEquals(List.of(p.upper(), p.lower(), p.intended(), p.markingIndex(), p.againstMarking()),
                        List.of(g.winner(), g.loser(), g.intended(), g.marking(), g.againstMarking()));
            }
        }
        ConflictView a = ConflictView.of(r, A);
        // A's overrides are expected in the order C then B.
        assertEquals(List.of(C, B), a.overrides().stream().map(ConflictView.Group::counterpart).toList());
        // The dead item is located with the namespace prefix "minecraft:" and without the assets
        // folder.
        assertTrue(group(a.overrides(), B).items().stream().anyMatch(it -> it.dead()
                && it.location().equals("minecraft:textures/block/stone.png.mcmeta")));
        assertTrue(group(a.overrides(), C).items().stream().anyMatch(ConflictView.Item::blockstate));
        // Both B and C have only k1 in their language files, so the B-over-C group holds exactly
        // that key.
        assertEquals("k1", group(ConflictView.of(r, B).overrides(), C).items().stream()
                .filter(it -> it.kind() == ConflictView.ItemKind.LANG_KEY).findFirst().orElseThrow().langKey());
        // A carries the only filter in the setup and is expected to have exactly one hides entry.
        assertEquals(1, a.hides().size());
        // Only A's sound event sets replace, giving one replaced-sounds entry.
        assertEquals(1, a.replacedSounds().size());
        // M loses one file to A, so its group reports count 1 and reversed 0.
        assertEquals(List.of("mymod", "My Mod", 1, 0), a.modGroups().stream()
                .flatMap(m -> List.<Object>of(m.ownerKey(), m.ownerName(), m.count(), m.reversed()).stream()).toList());
        assertEquals(1, ConflictView.of(r, C).harmless().size());
        assertTrue(ConflictView.of(r, B).harmless().isEmpty());
        // B's pairs are both marked; C's pair with A goes against the marking "C over A"
        assertFalse(ConflictView.of(r, B).hasOpenPairs());
        assertTrue(ConflictView.of(r, C).hasOpenPairs());
        // The A and C pair is the only one that contradicts a marking, and C's view lists exactly
        // that pair.
        assertEquals(List.of(r.pair(A, C)), ConflictView.of(r, C).againstMarking());

        // the type filter keeps the language rows of A's groups and drops the file rows
        List<DetailModel.Row> rows = DetailModel.forPack(r, A, List.of(), "en_us")
                .flatten(Map.of(), "", FileCategory.LANG);
        // flatten gets no collapsed sections and empty search text, so only the LANG category
        // filters. The second check constrains ITEM rows alone, which leaves headers and other row
        // types free to remain.
        assertTrue(rows.stream().anyMatch(row -> row.id().contains("|LANG_KEY|")));
        assertTrue(rows.stream().noneMatch(row -> row.type() == DetailModel.RowType.ITEM && !row.id().contains("|LANG_KEY|")));
    }

    @Test
    void statusesShowTheirLooks() {
        // These settings leave INTENDED_ONLY without a look, as the loop asserts, while the
        // defaults give it one.
        PackscopeSettings noIntended = new PackscopeSettings(true, true, true, true, List.of(), 64, true, false,
                false, false, false);
        // Adding to both sets fails on a repeat, so every status with a look must have its own
        // look and its own sprite.
        Set<StatusLook> seen = EnumSet.noneOf(StatusLook.class);
        Set<String> sprites = new java.util.HashSet<>();
        for (PackStatus s : PackStatus.values()) {
            StatusLook look = StatusLook.of(s, PackscopeSettings.DEFAULTS);
            // Under the defaults only NO_CONFLICT has no look.
            assertEquals(s == PackStatus.NO_CONFLICT, look == null, s.name());
            if (look != null) {
                assertTrue(seen.add(look) && sprites.add(look.sprite), s.name());
            }
            assertEquals(s == PackStatus.NO_CONFLICT || s == PackStatus.INTENDED_ONLY,
                    StatusLook.of(s, noIntended) == null, s.name());
            // Translation keys are "packscope.status." followed by the status id.
            assertEquals("packscope.status." + s.id(), StatusLook.key(s));
        }
        // No PackStatus maps to CHECKING, and CHECKING's sprite is not shared with any status
        // look.
        assertFalse(seen.contains(StatusLook.CHECKING));
        assertFalse(sprites.contains(StatusLook.CHECKING.sprite));
        assertEquals(Line.Tone.RED, StatusLook.tone(PackStatus.COMPLETELY_COVERED));
        assertEquals(Line.Tone.GREY, StatusLook.tone(PackStatus.INTENDED_ONLY));
    }

    @Test
    void filterCyclesAndMatches() {
        Set<FileCategory> visited = EnumSet.noneOf(FileCategory.class);
        FileCategory c = FileCategory.ALL;
        // The loop starts and ends at ALL; a category reached twice before getting back to ALL
        // fails the add, so next() must visit each category exactly once per cycle.
        do {
            assertTrue(visited.add(c));
            c = c.next();
        } while (c != FileCategory.ALL);
        assertEquals(EnumSet.allOf(FileCategory.class), visited);
        // An animation .mcmeta beside a texture still counts as TEXTURES, and a blockstate counts
        // as MODELS.
        assertEquals(FileCategory.TEXTURES, FileCategory.of("minecraft:textures/block/stone.png.mcmeta"));
        assertEquals(FileCategory.MODELS, FileCategory.of("minecraft:blockstates/stone.json"));
        assertEquals(FileCategory.LANG, FileCategory.of("minecraft:lang/en_us.json"));
        assertEquals(FileCategory.SOUNDS, FileCategory.of("minecraft:sounds.json"));
        assertEquals(FileCategory.OTHER, FileCategory.of("minecraft:font/default.json"));
        for (FileCategory f : FileCategory.values()) {
            assertTrue(FileCategory.ALL.accepts(f));
            assertEquals(f == FileCategory.LANG, FileCategory.LANG.accepts(f));
        }
        // Only the image itself can be previewed, not its .mcmeta.
        assertTrue(FileCategory.isPreviewable("minecraft:textures/block/stone.png"));
        assertFalse(FileCategory.isPreviewable("minecraft:textures/block/stone.png.mcmeta"));
    }

    @Test
    void countsNumbersAndNames() {
        // A count of 1 uses the ".one" key; 0 and larger counts use ".many", and the number is
        // grouped by locale, with a comma for en_us and a dot for de_de.
        assertEquals(Line.of("packscope.count.packs.one", "1"), Counts.count("packs", 1, "en_us"));
        assertEquals(Line.of("packscope.count.packs.many", "0"), Counts.count("packs", 0, "en_us"));
        assertEquals(Line.of("packscope.count.items.many", "12,345"), Counts.count("items", 12345, "en_us"));
        assertEquals("12.345", Numbers.format(12345, "de_de"));
        // Zero counts produce no part. Here the second argument feeds lang_keys and the fourth
        // feeds filtered, in that order.
        assertEquals(new Line.Parts(List.of(Line.of("packscope.count.lang_keys.many", "2"),
                Line.of("packscope.count.filtered.one", "1"))), Counts.parts(0, 2, 0, 1, "en_us"));
        assertTrue(Counts.parts(0, 0, 0, 0, "en_us").parts().isEmpty());
        // With a limit of 5, four characters plus the ellipsis keep the result at exactly five; a
        // string already at the limit is unchanged.
        assertEquals("abcd\u2026", Names.shorten("abcdefgh", 5));
        assertEquals("abcde", Names.shorten("abcde", 5));
    }

    @Test
    void orderWatchSeesChangesAndPacesChecks() {
        OrderWatch w = new OrderWatch();
        // The first list counts as a change, an equal list does not, and the same items in another
        // order do.
        assertTrue(w.changed(List.of("a", "b")));
        assertFalse(w.changed(List.of("a", "b")));
        assertTrue(w.changed(List.of("b", "a")));
        // Times are nanosecond readings. After the check at -5, the call one nanosecond short of
        // INTERVAL_NANOS returns false without restarting the wait, since the call at exactly -5
        // plus INTERVAL_NANOS is due.
        assertTrue(w.due(-5));
        assertFalse(w.due(-5 + OrderWatch.INTERVAL_NANOS - 1));
        assertTrue(w.due(-5 + OrderWatch.INTERVAL_NANOS));
    }

    /**
     * Throws if no group has that counterpart, which fails the test.
     */
    private static ConflictView.Group group(List<ConflictView.Group> groups, String counterpart) {
        return groups.stream().filter(g -> g.counterpart().equals(counterpart)).findFirst().orElseThrow();
    }

    /**
     * Dead items are left out so the result is comparable with the pair's totals.
     */
    private static int counted(ConflictView.Group g, ConflictView.ItemKind kind) {
        return (int) g.items().stream().filter(it -> it.kind() == kind && !it.dead()).count();
    }
}
