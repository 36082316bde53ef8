/*
 * Checks that a scan ranks the packs listed first above the ones after them, and turns their
 * overlapping contents into conflicts, filtered entries, dead .mcmeta files, language-key and
 * sound-event losses, mod overrides and marking states. Each test builds throwaway pack folders
 * under the temp directory with the Packs helpers. It scans them with the default settings or a
 * variant, then checks both the per-location entries and the per-pack summaries and pair counts
 * derived from them. Markings are passed to marks as winner–loser id pairs and decide which losses
 * count as intended. Several tests rescan the same packs with and without markings to compare the
 * two.
 */
package com.selberio.packscope.core;

import static com.selberio.packscope.core.Packs.folder;
import static com.selberio.packscope.core.Packs.marks;
import static com.selberio.packscope.core.Packs.mod;
import static com.selberio.packscope.core.Packs.rp;
import static com.selberio.packscope.core.Packs.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConflictResolverTest {
    /**
     * The defaults ignore identical copies: the first scan below puts B's copy into harmless, and
     * only withIgnoreIdentical(false) turns B into a loser.
     */
    static final PackscopeSettings ON = PackscopeSettings.DEFAULTS;
    /**
     * One texture location that several packs in a test share, so they conflict on it.
     */
    static final String X = "minecraft:textures/x.png";

    @TempDir
    Path dir;

    /**
     * Shorthand for the status in the summary of the pack with this id.
     */
    static PackStatus status(ScanResult r, String id) {
        return r.summary(id).status();
    }

    @Test
    void topPackWinsWholeFileAndIdenticalCopiesAreHarmlessOnlyWithIgnoreIdentical() {
        // A and B carry X with the same text "1", C with "2"; A and C each also have a file of
        // their own, so only B can end up completely covered.
        var a = rp("A", folder(dir, "a", X, "1", "minecraft:textures/a.png", "a"));
        var b = rp("B", folder(dir, "b", X, "1"));
        var c = rp("C", folder(dir, "c", X, "2", "minecraft:textures/c.png", "c"));

        var on = scan(ON, IntendedSet.EMPTY, a, b, c);
        assertEquals(1, on.fileConflicts().size());
        var fc = on.fileConflicts().get(0);
        // A is first in the order and wins; C's different text loses, B's identical copy goes to
        // harmless, and nothing is intended without markings.
        assertEquals(List.of(X, "A", List.of("C"), List.of("B"), false),
                List.of(fc.location(), fc.winner(), fc.losers(), fc.harmless(), fc.intended()));
        assertEquals(1, on.conflictCount());
        assertEquals(PackStatus.WINS, status(on, "A"));
        assertEquals(PackStatus.COMPLETELY_COVERED, status(on, "B"));
        assertTrue(on.summary("B").onlyCopies());
        assertEquals(Map.of("A", 1), on.summary("B").copiesOf());
        assertEquals(PackStatus.LOSES, status(on, "C"));
        assertEquals(1, on.pair("A", "C").files());
        assertNull(on.pair("B", "C"), "a copy of the winner is no competitor");
        // The glob names only the path after the namespace and still matches X, so X leaves the
        // scan entirely: B then has no conflict and not even a copy counted.
        var ignored = scan(ON.withIgnoredPaths(List.of("textures/x.*")), IntendedSet.EMPTY, a, b, c);
        assertEquals(List.of(List.of(), PackStatus.NO_CONFLICT, 0), List.of(ignored.fileConflicts(), status(ignored, "B"),
                ignored.summary("B").copies()), "ignored paths enter no conflict and no statistic");

        // With identical copies counted, B's copy becomes a real loss to A and a win over C, so a
        // B–C pair appears.
        var off = scan(ON.withIgnoreIdentical(false), IntendedSet.EMPTY, a, b, c);
        fc = off.fileConflicts().get(0);
        assertEquals(List.of("B", "C"), fc.losers());
        assertEquals(List.of(), fc.harmless());
        assertEquals(1, off.pair("B", "C").files());
        var sb = off.summary("B");
        // covered outranks wins and losses
        assertEquals(List.of(PackStatus.COMPLETELY_COVERED, 1, 1, false),
                List.of(sb.status(), sb.wins(), sb.losses(), sb.onlyCopies()));
    }

    @Test
    void filterHidesFilesOfLowerPacksOnly() {
        var t = rp("T", folder(dir, "t", X, "t"));
        // F's filter names namespace minecraft and path textures/x, and the assertions show it
        // matching X.
        var f = rp("F", folder(dir, "f", X, "f", "minecraft:textures/y.png", "f",
                "pack.mcmeta", "{\"filter\":{\"block\":[{\"namespace\":\"minecraft\",\"path\":\"textures/x\"}]}}"));
        // B's block-all filter hides nothing: no pack lies below it
        var b = rp("B", folder(dir, "b", X, "b", "minecraft:textures/y.png", "b", "other:textures/x.png", "o",
                "pack.mcmeta", "{\"filter\":{\"block\":[{}]}}"));

        // In the order T, F, B, F's filter hides B's X, F's own X still loses to T above it, and
        // B's y plainly loses to F's y.
        var r = scan(ON, IntendedSet.EMPTY, t, f, b);
        assertEquals(1, r.filtered().size());
        var ff = r.filtered().get(0);
        assertEquals(List.of(X, "F", List.of("B"), false),
                List.of(ff.location(), ff.filterPack(), ff.hiddenPacks(), ff.intended()));
        var x = r.fileConflicts().stream().filter(c -> c.location().equals(X)).findFirst().orElseThrow();
        assertEquals("T", x.winner());
        assertEquals(List.of("F"), x.losers(), "the filter pack's own copy stays visible");
        // Two file conflicts (X between T and F, y between F and B) plus one filtered entry; B's
        // other:textures/x.png exists in no other pack and adds nothing.
        assertEquals(3, r.fileConflicts().size() + r.filtered().size());
        // B's hidden X no longer competes with T, so no T–B pair forms, while the F–B pair counts
        // the hiding and the y loss separately.
        assertNull(r.pair("T", "B"));
        assertEquals(1, r.pair("F", "B").filtered());
        assertEquals(1, r.pair("F", "B").files());
        var sb = r.summary("B");
        // B loses twice to F, once by the filter and once on y; F's two wins are the same two
        // items, set against one loss to T.
        assertEquals(List.of(1, 2, Map.of("F", 2), PackStatus.LOSES),
                List.of(sb.hiddenByFilter(), sb.losses(), sb.losesTo(), sb.status()));
        var sf = r.summary("F");
        assertEquals(List.of(1, 2, 1, PackStatus.WINS_AND_LOSES),
                List.of(sf.hidesOthers(), sf.wins(), sf.losses(), sf.status()));

        // Marking F over B covers both of B's losses, the filtered one included.
        var marked = scan(ON, marks("F", "B"), t, f, b);
        assertTrue(marked.filtered().get(0).intended());
        assertEquals(2, marked.summary("B").intendedLosses());
    }

    @Test
    void mcmetaBelowTheWinningResourceIsDead() {
        String a = "minecraft:textures/a.png";
        String b = "minecraft:textures/b.png";
        // A has a.png but no a.png.mcmeta, b.png exists only in B, C's a.png loses to A's, and
        // n.txt.mcmeta has no resource in any pack.
        var pa = rp("A", folder(dir, "a", a, "a", b + ".mcmeta", "2", "minecraft:n.txt.mcmeta", "1"));
        var pb = rp("B", folder(dir, "b", a + ".mcmeta", "1", b, "b", b + ".mcmeta", "1"));
        var pc = rp("C", folder(dir, "c", a, "c", a + ".mcmeta", "3", b + ".mcmeta", "3", "minecraft:n.txt.mcmeta", "2"));

        var r = scan(ON, IntendedSet.EMPTY, pa, pb, pc);
        var byLoc = r.fileConflicts().stream().collect(java.util.stream.Collectors.toMap(
                ScanResult.FileConflict::location, c -> c));
        // The winner of a .mcmeta entry is the pack of the winning resource: A's a.png has no
        // .mcmeta, so B's and C's apply to nothing and are dead rather than losers.
        var ma = byLoc.get(a + ".mcmeta");
        assertEquals(List.of(FileKind.MCMETA, "A", List.of(), List.of("B", "C"), "resource from Pack A, no .mcmeta applies", false),
                List.of(ma.kind(), ma.winner(), ma.losers(), ma.dead(), ma.note(), ma.intended()));
        var mb = byLoc.get(b + ".mcmeta");
        // A's .mcmeta above B's resource wins over B's own, while C's lies below the resource pack
        // and is dead.
        assertEquals(List.of("A", List.of("B"), List.of("C"), "resource from Pack B"),
                List.of(mb.winner(), mb.losers(), mb.dead(), mb.note()));
        var mn = byLoc.get("minecraft:n.txt.mcmeta");
        // Without a matching resource the .mcmeta files are ranked only among themselves, so none
        // is dead.
        assertEquals(List.of("A", List.of("C"), List.of(), "no matching resource"),
                List.of(mn.winner(), mn.losers(), mn.dead(), mn.note()));
        // C's dead ones are a.png.mcmeta and b.png.mcmeta, B's only a.png.mcmeta.
        assertEquals(2, r.summary("C").dead());
        assertEquals(1, r.summary("B").dead());

        // Marking all three pairs makes every entry intended, dead ones included.
        var marked = scan(ON, marks("A", "B", "A", "C", "B", "C"), pa, pb, pc);
        assertTrue(marked.fileConflicts().stream().allMatch(ScanResult.FileConflict::intended));
        var partly = scan(ON, marks("A", "B", "A", "C"), pa, pb, pc);
        assertFalse(partly.fileConflicts().stream().filter(c -> c.location().equals(b + ".mcmeta"))
                .findFirst().orElseThrow().intended(), "C's dead .mcmeta under B's resource is not covered");
    }

    @Test
    void languageFilesMergePerKeyInCountedLanguagesOnly() throws Exception {
        String en = "minecraft:lang/en_us.json";
        String de = "minecraft:lang/de_de.json";
        var a = rp("A", folder(dir, "a", en, "{\"k1\":\"a\",\"k2\":\"same\"}", de, "{\"k1\":\"x\"}",
                "minecraft:lang/sub/en_us.json", "1"));
        // B's English file starts with a byte order mark and still parses; k2 has the same text in
        // both packs, k3 exists only in B.
        var b = rp("B", folder(dir, "b", en, "\uFEFF{\"k1\":\"b\",\"k2\":\"same\",\"k3\":\"b3\"}", de, "{\"k1\":\"y\"}",
                "minecraft:lang/sub/en_us.json", "2"));
        // Evaluated directly, with a cache and an explicit order that counts only en_us.
        var cache = new IndexCache(null);
        var order = new PackOrder(List.of(a, b), List.of("en_us"));
        PackEvaluator.evaluate(order, cache, ON);
        // B's file is rewritten between the two runs at the same path, and the second run must
        // report the new text.
        Files.writeString(b.path().resolve(Packs.entry(en)), "{\"k1\":\"changed\"}");
        assertEquals("changed", PackEvaluator.evaluate(order, cache, ON).langConflicts().get(0).losers().get(0).text(),
                "parsed files are cached per content");
        // Restores B's original English file for the scans that follow.
        folder(dir, "b", en, "\uFEFF{\"k1\":\"b\",\"k2\":\"same\",\"k3\":\"b3\"}");

        var r = scan(List.of("en_us"), ON, IntendedSet.EMPTY, a, b);
        assertEquals(1, r.langConflicts().size());
        var lc = r.langConflicts().get(0);
        assertEquals(List.of(en, "en_us", "k1", "A", "a", List.of(new ScanResult.LangLoser("B", "b"))),
                List.of(lc.location(), lc.language(), lc.key(), lc.winner(), lc.winnerText(), lc.losers()));
        assertEquals(1, r.pair("A", "B").langKeys());
        // B loses k1 and the whole file lang/sub/en_us.json; k2 is a copy
        assertEquals(List.of(2, 1, PackStatus.LOSES),
                List.of(r.summary("B").losses(), r.summary("B").copies(), r.summary("B").status()));
        // a file below lang/ in a sub folder is a whole file
        assertEquals(List.of(FileKind.WHOLE), r.fileConflicts().stream().map(ScanResult.FileConflict::kind).toList());

        // An empty language list counts every language, so de_de's k1 conflict appears next to
        // en_us's.
        var all = scan(List.of(), ON, IntendedSet.EMPTY, a, b);
        assertEquals(List.of("de_de", "en_us"), all.langConflicts().stream().map(ScanResult.LangConflict::language).sorted().toList());
        // With identical copies counted, k2 becomes a second conflict next to k1.
        assertEquals(2, scan(List.of("en_us"), ON.withIgnoreIdentical(false), IntendedSet.EMPTY, a, b).langConflicts().size());

        var broken = rp("C", folder(dir, "c", en, "{broken"));
        // One unparsable file at the location makes the whole location fall back to whole-file
        // rating, so even A's and B's k1 conflict drops out of the key list.
        var rb = scan(List.of("en_us"), ON, IntendedSet.EMPTY, a, b, broken);
        assertEquals(List.of(), rb.langConflicts());
        var whole = rb.fileConflicts().stream().filter(c -> c.location().equals(en)).findFirst().orElseThrow();
        assertEquals(List.of(FileKind.LANG, "A", List.of("B", "C"), "broken JSON, rated as whole file"),
                List.of(whole.kind(), whole.winner(), whole.losers(), whole.note()));
        assertTrue(rb.warnings().stream().anyMatch(w -> w.startsWith("C: broken language file " + en)));
    }

    @Test
    void soundEventWithReplaceSilencesLowerPacks() {
        String s = "minecraft:sounds.json";
        // m0 comes first, so it ranks above A and B; its e2 is marked replace.
        var m0 = mod("m0", new Packs.Content(s, "{\"e2\":{\"replace\":true,\"sounds\":[\"z\"]}}"));
        var a = rp("A", folder(dir, "a", s, "{\"e1\":{\"replace\":true,\"sounds\":[\"a1\"]},\"e2\":{\"sounds\":[\"a2\"]},"
                + "\"e3\":{\"sounds\":[\"a3\"]}}"));
        // B's third sound has no name, and the replaced list below keeps only b1 and b2.
        var b = rp("B", folder(dir, "b", s, "{\"e1\":{\"sounds\":[\"b1\",{\"name\":\"b2\"},{\"stream\":true}]},"
                + "\"e2\":{\"sounds\":[\"b\"]},\"e3\":{\"sounds\":[\"b3\"]}}"));
        var m1 = mod("m1", new Packs.Content(s, "{\"e1\":{\"sounds\":[\"m\"]}}"));

        var r = scan(ON, IntendedSet.EMPTY, m0, a, b, m1);
        // Only A's e1 replace silences a lower pack; e3 without replace gives no entry, and m0's
        // e2 replace shows up as mod overrides instead.
        assertEquals(List.of(new ScanResult.SoundReplacement("minecraft:e1", "A", List.of("B"), List.of("b1", "b2"), false)),
                r.soundReplacements());
        assertEquals(PackStatus.REPLACES_SOUNDS, status(r, "A"));
        // B's one loss to a mod is its e2 under m0's replace.
        assertEquals(List.of(1, 1, 1), List.of(r.summary("B").lostSoundEvents(), r.summary("B").lostToMods(),
                r.pair("A", "B").soundEvents()));
        var overrides = r.modOverrides().stream().map(o -> o.pack() + ">" + o.location() + ">" + o.target() + ">" + o.reversed()).toList();
        // reversed is true where a mod above overrides the pack (m0's e2 over both packs) and
        // false where the pack overrides a mod below (A's e1 over m1).
        assertEquals(List.of("A>minecraft:e2>m0>true", "B>minecraft:e2>m0>true", "A>minecraft:e1>m1>false"), overrides);
        assertEquals(Map.of("m1", 1), r.summary("A").modOverridesByOwner());

        var marked = scan(ON, marks("A", "B"), m0, a, b, m1);
        assertTrue(marked.soundReplacements().get(0).intended());
        // Once marked, A's replacement moves from replacedSoundEvents to intendedSoundEvents, and
        // A is left with intended items only.
        assertEquals(List.of(0, 1, PackStatus.INTENDED_ONLY), List.of(marked.summary("A").replacedSoundEvents(),
                marked.summary("A").intendedSoundEvents(), status(marked, "A")));
    }

    @Test
    void modWinningMakesPacksLoseAndPacksOverModsRecordOverrides() {
        String en = "minecraft:lang/en_us.json";
        String y = "minecraft:textures/y.png";
        var m1 = mod("m1", new Packs.Content(X, "m", en, "{\"k2\":\"m\"}"));
        var a = rp("A", folder(dir, "a", X, "a", y, "a", en, "{\"k1\":\"a\",\"k2\":\"a\"}"));
        var m2 = mod("m2", new Packs.Content(y, "m", en, "{\"k1\":\"m\",\"k9\":\"m\"}"));
        // A vanilla pack at the bottom whose lookup serves only y.
        var vanilla = new PackRef("vanilla", "Minecraft", PackRole.VANILLA, ScanKind.LOOKUP, null, List.of(),
                null, null, null, new Packs.Content(y, "v")::opened);

        // In the order m1, A, m2, vanilla, m1 beats A on X and k2, and A beats m2 on y and k1 and
        // vanilla on y; none of this forms a file conflict.
        var r = scan(ON, IntendedSet.EMPTY, m1, a, m2, vanilla);
        assertEquals(List.of(), r.fileConflicts());
        assertEquals(0, r.conflictCount());
        var overrides = r.modOverrides().stream().map(o -> String.join(">", o.location(), o.target(), o.ownerKey(),
                o.ownerName(), o.type().name(), String.valueOf(o.reversed()), String.valueOf(o.count()))).toList();
        // The vanilla override has target vanilla but owner key minecraft, and modOverridesByOwner
        // below groups by the owner key.
        assertEquals(List.of(
                en + ">m1>m1>Mod m1>LANG_KEY>true>1",
                en + ">m2>m2>Mod m2>LANG_KEY>false>1",
                X + ">m1>m1>Mod m1>FILE>true>1",
                y + ">m2>m2>Mod m2>FILE>false>1",
                y + ">vanilla>minecraft>Minecraft>FILE>false>1"), overrides);
        var sa = r.summary("A");
        // Two losses to m1 and three overrides of the lower mod and vanilla still leave A at
        // NO_CONFLICT.
        assertEquals(List.of(2, 3, Map.of("m2", 2, "minecraft", 1), PackStatus.NO_CONFLICT),
                List.of(sa.lostToMods(), sa.modOverrides(), sa.modOverridesByOwner(), sa.status()));
    }

    @Test
    void markingsCoverALossOnlyWhenEveryCompetitorAboveIsCovered() {
        var a = rp("A", folder(dir, "a", X, "a", "minecraft:textures/a.png", "a"));
        var b = rp("B", folder(dir, "b", X, "b", "minecraft:textures/b.png", "b"));
        var c = rp("C", folder(dir, "c", X, "c", "minecraft:textures/c.png", "c"));
        var d = rp("D", folder(dir, "d", "minecraft:textures/d.png", "d"));

        // Marking only A over C leaves C's loss to B uncovered, so the X conflict and C's loss
        // stay unintended.
        var partial = scan(ON, marks("A", "C"), a, b, c, d);
        assertFalse(partial.fileConflicts().get(0).intended());
        assertEquals(List.of(true, false), List.of(partial.pair("A", "C").intended(), partial.pair("B", "C").intended()));
        assertEquals(List.of(1, 0), List.of(partial.summary("C").losses(), partial.summary("C").intendedLosses()));
        assertEquals(PackStatus.WINS_AND_LOSES, status(partial, "B"));
        assertEquals(PackStatus.LOSES, status(partial, "C"));
        assertEquals(PackStatus.WINS, status(partial, "A"), "A beats B without a marking");

        var empty = rp("E", folder(dir, "e"));
        // E has no files; marking all three pairs covers the X conflict fully.
        var full = scan(ON, marks("A", "B", "A", "C", "B", "C"), a, b, c, d, empty);
        assertTrue(full.fileConflicts().get(0).intended());
        assertEquals(List.of(1, 1), List.of(full.conflictCount(), full.intendedCount()));
        for (String id : List.of("A", "B", "C")) assertEquals(PackStatus.INTENDED_ONLY, status(full, id), id);
        assertEquals(PackStatus.NO_CONFLICT, status(full, "D"));
        assertEquals(List.of(PackStatus.NO_CONFLICT, false), List.of(status(full, "E"), full.summary("E").onlyCopies()),
                "a pack without files is not covered");

        // C over A contradicts the order, A over B holds, Z is no scanned pack, and A over D has
        // no shared file.
        var reversed = scan(ON, marks("C", "A", "A", "B", "Z", "A", "A", "D"), a, b, c, d);
        assertTrue(reversed.pair("A", "C").againstMarking());
        assertEquals(PackStatus.AGAINST_MARKING, status(reversed, "A"));
        assertEquals(PackStatus.AGAINST_MARKING, status(reversed, "C"));
        assertEquals(PackStatus.WINS, status(reversed, "B"));
        var states = reversed.markings().stream().map(m -> m.status() + " " + m.winnerPack() + " " + m.loserPack()
                + " " + m.items()).toList();
        // Marking states keep the order given, and the unknown Z shows a null winner pack with no
        // items.
        assertEquals(List.of("REVERSED C A 1", "WORKS A B 1", "PACK_NOT_ACTIVE null A 0", "NO_CONFLICT A D 0"), states);
    }
}
