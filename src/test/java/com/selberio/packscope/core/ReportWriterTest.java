/*
 * Checks ReportWriter's markdown and JSON output against one scan fixture, and its grouping of
 * warning strings. The fixture orders A, B, mod M and C from top to bottom, with A over C marked
 * as intended. It is built so that each report section gets at least one entry. Markdown checks
 * cut single sections out with section() and compare them whole or by contained lines. JSON checks
 * compare serialized arrays and objects, and a fuller settings object shows the extra mod override
 * listing.
 */
package com.selberio.packscope.core;

import static com.selberio.packscope.core.Packs.folder;
import static com.selberio.packscope.core.Packs.marks;
import static com.selberio.packscope.core.Packs.mod;
import static com.selberio.packscope.core.Packs.rp;
import static com.selberio.packscope.core.Packs.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportWriterTest {
    static final String T = "minecraft:textures/";
    static final String EN = "minecraft:lang/en_us.json";
    static final String SOUNDS = "minecraft:sounds.json";
    /**
     * Both B and C get this filter and so the same warning, which the markdown groups into one
     * line naming both.
     */
    static final String BROKEN_FILTER = "{\"filter\":{}}";

    @TempDir
    Path dir;

    /** A over B (file, key, sound, filter), B over C, A over C marked, C covered, a copy, mod overrides both ways. */
    ScanResult result() {
        // A wins x.png over B and C and y.png over C. It shadows M's m.png, holds key k and a
        // replacing sound event e, and its filter hides B's f.png.
        var a = rp("A", folder(dir, "a", T + "x.png", "a", T + "y.png", "a", T + "m.png", "a", EN, "{\"k\":\"A text\"}",
                SOUNDS, "{\"e\":{\"replace\":true,\"sounds\":[\"a\"]}}",
                "pack.mcmeta", "{\"filter\":{\"block\":[{\"path\":\"textures/f\"}]}}"));
        // B loses x.png and key k to A, has its sound event replaced, and holds dup.png with the
        // same text as C.
        var b = rp("B", folder(dir, "b", T + "x.png", "b", EN, "{\"k\":\"B text\"}", SOUNDS, "{\"e\":{\"sounds\":[\"b\"]}}",
                T + "f.png", "b", T + "dup.png", "same", "pack.mcmeta", BROKEN_FILTER));
        // M's q.png sits above C's q.png, so a mod overrides a resource pack in the reversed
        // direction.
        var m = mod("M", new Packs.Content(T + "m.png", "m", T + "q.png", "m"));
        var c = rp("C", folder(dir, "c", T + "x.png", "c", T + "y.png", "c", T + "dup.png", "same", T + "q.png", "c",
                "pack.mcmeta", BROKEN_FILTER));
        return scan(PackscopeSettings.DEFAULTS, marks("A", "C"), a, b, m, c);
    }

    static String section(String md, String title) {
        int start = md.indexOf("## " + title + "\n");
        assertTrue(start >= 0, title);
        int end = md.indexOf("\n## ", start + 3);
        // Cuts from this heading to just after the newline before the next "## " heading, or to
        // the end of the text. Each section thus ends with its blank line.
        return md.substring(start, end < 0 ? md.length() : end + 1);
    }

    @Test
    void markdownListsEachKindAndLeavesIntendedEntriesOut() throws Exception {
        Path md = ReportWriter.write(result(), PackscopeSettings.DEFAULTS, "Minecraft 1.21.1", List.of("a note"), dir.resolve("out"));
        try (var files = Files.list(md.getParent())) {
            assertEquals(List.of("packscope-report.json", "packscope-report.md"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        String text = Files.readString(md);
        assertTrue(text.contains("> **Note:** a note\n"));
        // A, B and C are resource packs and M is the one mod pack.
        assertTrue(text.contains("- Active packs: 3 resource packs, 1 mod/vanilla packs\n"));
        // The 4 conflicts are x.png and y.png, key k and sound event e. y.png (A over C) is the
        // intended one, and the hidden f.png is not counted here.
        assertTrue(text.contains("- Conflicts: 4 (intended: 1) – files 2, language keys 1, replaced sound events 1\n"));
        assertTrue(text.contains("- Completely covered packs: Pack C\n"));
        assertTrue(text.contains("| 1 | Pack A | `A` | resource pack | folder | 5 | Replaces sounds | 4 | 0 |"));
        assertTrue(text.contains("| 3 | Mod M | `M` | mod `M` | lookup | 2 | – |  |  | part of mod_resources |\n"));
        // For C, x.png and y.png lose to A (2), dup.png is a copy of B's (1), and q.png is
        // overridden by M.
        assertTrue(section(text, "Completely covered packs").contains("- **Pack C** – nothing of this pack reaches the game. "
                + "Overridden by Pack A (2), copies of Pack B (1), 1 overridden by mods.\n"));
        // The A over C pair is missing here because it is marked, so it appears in the Intended
        // section with its 2 files.
        assertEquals("## Pack against pack\n\n"
                + "- **Pack A** over **Pack B**: 1 file, 1 language key, 1 replaced sound event, 1 hidden by filter\n"
                + "- **Pack B** over **Pack C**: 1 file\n\n", section(text, "Pack against pack"));
        String intended = section(text, "Intended (marked as wanted)");
        assertTrue(intended.contains("- **Pack A** over **Pack C**: 2 files\n"));
        assertTrue(intended.contains("| `A` over `C` | works | 2 |  |\n"));
        assertEquals("## File conflicts\n\n- `minecraft:textures/x.png` – **Pack A** over Pack B, Pack C\n\n",
                section(text, "File conflicts"));
        assertEquals("## Language key conflicts\n\n### `minecraft:lang/en_us.json` – **Pack A** over **Pack B** (1 key)\n\n"
                + "- `k`: \"A text\" over \"B text\"\n\n", section(text, "Language key conflicts"));
        assertTrue(section(text, "Replaced sound events").contains(
                "- `minecraft:e` – **Pack A** replaces the sounds of Pack B (silenced: b)\n"));
        assertTrue(section(text, "Hidden by filters").contains(
                "- `minecraft:textures/f.png` – hidden by the filter of **Pack A** in Pack B\n"));
        String dups = section(text, "Harmless duplicates (identical files)");
        assertTrue(dups.contains("- **Pack C** has 1 file identical to **Pack B**\n"));
        assertTrue(dups.contains("  - `minecraft:textures/dup.png` – used from Pack B, identical in Pack C\n"));
        String mods = section(text, "Replaces mod and vanilla resources (info)");
        assertTrue(mods.contains("| Pack A | Mod M (`M`) | 1 | 0 | 0 |\n"));
        assertTrue(mods.contains("- `minecraft:textures/q.png` of **Pack C** is overridden by Mod M (file)\n"));
        assertTrue(mods.contains("Full list: set `reportListModOverrides = true`"));
        // One line for B and C together, since both share the same warning text.
        assertEquals("## Warnings\n\n- broken filter in pack.mcmeta: filter without block list: 2 packs – B, C\n\n",
                section(text, "Warnings"));
    }

    @Test
    void jsonHasEveryConflictWithItsFields() {
        // The last two assertions show these settings add A's override of m.png to the mod
        // override list.
        var full = new PackscopeSettings(true, true, true, true, List.of(), 64, true, false, true, false, true);
        var r = result();
        JsonObject json = ReportWriter.json(r, PackscopeSettings.DEFAULTS, "v");
        assertEquals(List.of(4, 1), List.of(json.get("conflicts").getAsInt(), json.get("intendedConflicts").getAsInt()));
        var order = json.getAsJsonArray("order");
        assertEquals("replaces_sounds", order.get(0).getAsJsonObject().get("status").getAsString());
        // Order entries follow the pack order, so index 0 is A, 2 is M and 3 is C. The mod entry
        // carries no status but names its parent.
        assertEquals("completely_covered", order.get(3).getAsJsonObject().get("status").getAsString());
        var modEntry = order.get(2).getAsJsonObject();
        assertFalse(modEntry.has("status"));
        assertEquals("mod_resources", modEntry.get("parent").getAsString());
        // Pair 1 is A over C: two files, flagged intended.
        assertEquals("{\"upper\":\"A\",\"lower\":\"C\",\"files\":2,\"langKeys\":0,\"soundEvents\":0,\"filtered\":0,"
                + "\"intended\":true,\"againstMarking\":false}", json.getAsJsonArray("pairs").get(1).toString());
        assertEquals("{\"winner\":\"A\",\"loser\":\"C\",\"state\":\"works\",\"winnerPack\":\"A\",\"loserPack\":\"C\","
                + "\"conflicts\":2}", json.getAsJsonArray("markings").get(0).toString());
        var files = json.getAsJsonArray("fileConflicts").toString();
        assertTrue(files.contains("{\"location\":\"minecraft:textures/x.png\",\"kind\":\"whole\",\"winner\":\"A\","
                + "\"losers\":[\"B\",\"C\"],\"harmless\":[],\"deadMcmeta\":[],\"intended\":false}"));
        assertTrue(files.contains("\"location\":\"minecraft:textures/y.png\",\"kind\":\"whole\",\"winner\":\"A\","
                + "\"losers\":[\"C\"],\"harmless\":[],\"deadMcmeta\":[],\"intended\":true}"));
        // dup.png has B as winner with no losers and C listed as harmless, because the files are
        // identical.
        assertTrue(files.contains("\"winner\":\"B\",\"losers\":[],\"harmless\":[\"C\"]"));
        assertEquals("[{\"location\":\"minecraft:lang/en_us.json\",\"language\":\"en_us\",\"key\":\"k\",\"winner\":\"A\","
                + "\"winnerText\":\"A text\",\"losers\":[{\"pack\":\"B\",\"text\":\"B text\"}],\"intended\":false}]",
                json.getAsJsonArray("langConflicts").toString());
        assertEquals("[{\"event\":\"minecraft:e\",\"pack\":\"A\",\"replacedPacks\":[\"B\"],\"lostSounds\":[\"b\"],"
                + "\"intended\":false}]", json.getAsJsonArray("soundReplacements").toString());
        assertEquals("[{\"location\":\"minecraft:textures/f.png\",\"filterPack\":\"A\",\"hiddenPacks\":[\"B\"],"
                + "\"intended\":false}]", json.getAsJsonArray("filtered").toString());
        assertEquals("{\"A\":{\"M\":{\"files\":1,\"langKeys\":0,\"soundEvents\":0}}}", json.get("modOverrides").toString());
        // reversed is true because the resource pack C is the one losing q.png to mod M.
        assertEquals("[{\"pack\":\"C\",\"location\":\"minecraft:textures/q.png\",\"target\":\"M\",\"mod\":\"M\","
                + "\"type\":\"file\",\"reversed\":true,\"count\":1}]", json.getAsJsonArray("modOverrideList").toString());
        // The JSON has two warning entries, while the markdown shows one grouped line.
        assertEquals(2, json.getAsJsonArray("warnings").size());

        assertEquals(2, ReportWriter.json(r, full, "v").getAsJsonArray("modOverrideList").size());
        assertTrue(section(ReportWriter.markdown(r, full, "v"), "Replaces mod and vanilla resources (info)")
                .contains("### Full list\n\n- Pack A: `minecraft:textures/m.png` (Mod M, file)\n"));
    }

    @Test
    void warningsAreGroupedByMessage() {
        // Messages of the form "id: approximate: text" with a known id are merged into one
        // "approximate scan" line listing the ids. "ab" is matched as its own id, not as "a". Text
        // without a known id, and "a: solo", stay as they are, and the merged line takes the place
        // of the first message it absorbs.
        assertEquals(List.of("free text", "approximate scan (fallback, zip gone): 2 packs – a, ab", "a: solo"),
                ReportWriter.groupWarnings(List.of("free text", "a: approximate: zip gone", "a: solo",
                        "ab: approximate: zip gone"), List.of("a", "ab")));
    }
}
