/*
 * Turns a ScanResult into two reports, a Markdown document for people and a pretty-printed JSON
 * tree for tools, and stores both in one directory. write builds each text with markdown and json
 * and hands it to writeAtomic, which fills a sibling .tmp file and then moves it over the target.
 * markdown appends its sections in a fixed order to one StringBuilder and resolves pack ids to
 * titles through a map that names builds once per call. Most Markdown sections drop entries
 * flagged intended, which appear only in the marking section, while json emits every entry with
 * its flag. Small helpers escape, shorten and rank values for Markdown; strings and counts convert
 * lists and maps to Gson types.
 */
package com.selberio.packscope.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds only static methods, and the private constructor below keeps it from being instantiated.
 */
public final class ReportWriter {

    /**
     * The two file names are also quoted inside the Markdown wherever a list is cut short and the
     * reader is sent to the JSON.
     */
    public static final String MD_NAME = "packscope-report.md";
    public static final String JSON_NAME = "packscope-report.json";

    /** Language keys shown per pack pair in the Markdown report; the full list is in the JSON. */
    static final int LANG_KEYS_SHOWN = 50;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The attached zone lets the formatter render a timestamp that carries no zone of its own in
     * the machine's local time. The JSON writes created() through toString instead.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private ReportWriter() {
    }

    /**
     * Convenience overload that writes without notes.
     */
    public static Path write(ScanResult result, PackscopeSettings settings, String versions, Path dir)
            throws IOException {
        return write(result, settings, versions, List.of(), dir);
    }

    /**
     * Writes the Markdown and JSON reports atomically (temp file + move) to {@code dir}; returns the Markdown path.
     * {@code notes} are shown at the top of the Markdown report and stored in the JSON.
     */
    public static Path write(ScanResult result, PackscopeSettings settings, String versions, List<String> notes,
            Path dir) throws IOException {
        // Does nothing if the directory already exists. The Markdown is written before the JSON,
        // so if the JSON write fails the Markdown has already been replaced.
        Files.createDirectories(dir);
        Path md = dir.resolve(MD_NAME);
        writeAtomic(md, markdown(result, settings, versions, notes));
        writeAtomic(dir.resolve(JSON_NAME), GSON.toJson(json(result, settings, versions, notes)));
        return md;
    }

    /**
     * Writes text as UTF-8 to a sibling file named target plus ".tmp", for example
     * packscope-report.md.tmp. It then moves that file over target. Because the temporary file
     * sits in the same directory, the move stays on one file system, and a reader of the target
     * sees the old report or the new one but never a partly written file.
     */
    private static void writeAtomic(Path target, String text) throws IOException {
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        // The try-with-resources closes and flushes the writer before the move. Moving while still
        // writing could leave an incomplete target.
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            w.write(text);
        }
        // REPLACE_EXISTING is needed because each run overwrites the previous report.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Convenience overload that renders without notes.
     */
    public static String markdown(ScanResult r, PackscopeSettings settings, String versions) {
        return markdown(r, settings, versions, List.of());
    }

    /**
     * Builds the whole Markdown report. The order is: header, load-order table, covered packs,
     * pack pairs, markings, file conflicts, language keys, sound events, filters, identical
     * duplicates, mod overrides and warnings. Every section ends with a blank line so the next
     * heading starts cleanly.
     */
    public static String markdown(ScanResult r, PackscopeSettings settings, String versions, List<String> notes) {
        // Maps pack id to title for every reference below. Several call sites use names.get
        // directly, without the id fallback that list and top apply.
        Map<String, String> names = names(r);
        StringBuilder sb = new StringBuilder();
        // Only resource packs have status, wins and losses. Every other pack is counted in the
        // header as mod/vanilla, so the two numbers add up to r.packs().size().
        List<ScanResult.PackSummary> rps = r.packs().stream().filter(p -> p.role() == PackRole.RESOURCE_PACK).toList();

        sb.append("# Packscope report\n\n");
        // Each note becomes its own blockquote at the very top, before the summary bullets.
        for (String note : notes) {
            sb.append("> **Note:** ").append(note).append("\n\n");
        }
        sb.append("- Generated: ").append(TIME.format(r.created())).append('\n');
        sb.append("- ").append(versions).append('\n');
        sb.append("- Active packs: ").append(rps.size()).append(" resource packs, ")
                .append(r.packs().size() - rps.size()).append(" mod/vanilla packs\n");
        // counts file conflicts with losers or ineffective .mcmeta files
        long fileCount = r.fileConflicts().stream()
                .filter(c -> !c.losers().isEmpty() || !c.dead().isEmpty()).count();
        // The total and intended counts come from ScanResult. fileCount is computed above and
        // includes intended conflicts but leaves out identical-only entries, so it can differ from
        // the number of items in the File conflicts section.
        sb.append("- Conflicts: ").append(r.conflictCount()).append(" (intended: ").append(r.intendedCount())
                .append(") – files ").append(fileCount).append(", language keys ").append(r.langConflicts().size())
                .append(", replaced sound events ").append(r.soundReplacements().size()).append('\n');

        // Covered packs appear here as a title list and again, with reasons, in their own section
        // further down.
        List<ScanResult.PackSummary> covered = r.coveredPacks();
        sb.append("- Completely covered packs: ").append(covered.isEmpty() ? "none"
                : covered.stream().map(ScanResult.PackSummary::title).collect(Collectors.joining(", "))).append('\n');

        // Only resource packs are checked for going against a marking, and the bullet is printed
        // only when at least one does.
        List<ScanResult.PackSummary> against = rps.stream().filter(ScanResult.PackSummary::againstMarking).toList();
        if (!against.isEmpty()) {
            sb.append("- Against marking: ").append(against.stream().map(ScanResult.PackSummary::title)
                    .collect(Collectors.joining(", "))).append('\n');
        }
        // An empty language list means no restriction, so it is printed as "all".
        sb.append("- Languages: ").append(r.order().languages().isEmpty() ? "all"
                : String.join(", ", r.order().languages())).append('\n');
        sb.append("- Scan: ").append(ms(r.scanNanos())).append(" ms, evaluation: ")
                .append(ms(r.resolveNanos())).append(" ms\n");
        // ignoredPaths is printed through its own toString, so its format follows the collection
        // type the settings return.
        sb.append("- Settings: ignoreIdentical=").append(settings.ignoreIdentical())
                .append(", ignoredPaths=").append(settings.ignoredPaths())
                .append(", allLanguages=").append(settings.allLanguages()).append("\n\n");

        // load order table
        sb.append("## Load order (top = highest priority)\n\n");
        // Ten columns. Status, Overrides and Overridden are filled only for resource packs.
        sb.append("| # | Pack | Id | Type | Scan | Files | Status | Overrides | Overridden | Notes |\n");
        sb.append("|---|---|---|---|---|---|---|---|---|---|\n");
        // 1-based position in r.packs(), which is taken as the load order with the highest
        // priority first.
        int n = 1;
        for (ScanResult.PackSummary p : r.packs()) {
            boolean rp = p.role() == PackRole.RESOURCE_PACK;
            // Title, id and notes pass through cell because a raw | or line break would break the
            // table row. The mod id inside roleLabel is not escaped.
            sb.append("| ").append(n++).append(" | ").append(cell(p.title())).append(" | `").append(cell(p.id()))
                    .append("` | ").append(roleLabel(p)).append(" | ")
                    .append(p.kind().id()).append(p.approximate() ? " (approximate)" : "").append(" | ")
                    .append(p.fileCount()).append(" | ")
                    .append(rp ? p.status().label() : "–").append(" | ")
                    .append(rp ? p.wins() : "").append(" | ").append(rp ? p.losses() : "").append(" | ")
                    .append(cell(notes(p, names)))
                    .append(" |\n");
        }
        sb.append('\n');

        // completely covered packs
        if (!covered.isEmpty()) {
            // Each covered pack gets one line giving the reasons none of its files reach the game.
            sb.append("## Completely covered packs\n\n");
            for (ScanResult.PackSummary p : covered) {
                sb.append("- **").append(p.title()).append("** – nothing of this pack reaches the game. ");
                // A pack that only copies others is explained by the copies alone. continue skips
                // the reason list below.
                if (p.onlyCopies()) {
                    sb.append("Only copies of ").append(top(p.copiesOf(), names, 3)).append('\n');
                    continue;
                }
                // Non-empty reasons are joined and then capitalized with a final period. For
                // example, losesTo {A:5, B:2} plus one dead .mcmeta gives "Overridden by A (5), B
                // (2), 1 .mcmeta without effect."
                List<String> parts = new ArrayList<>();
                if (!p.losesTo().isEmpty()) {
                    parts.add("overridden by " + top(p.losesTo(), names, 3));
                }
                if (!p.copiesOf().isEmpty()) {
                    parts.add("copies of " + top(p.copiesOf(), names, 3));
                }
                if (p.hiddenByFilter() > 0) {
                    parts.add(p.hiddenByFilter() + " hidden by filters");
                }
                if (p.dead() > 0) {
                    parts.add(p.dead() + " .mcmeta without effect");
                }
                if (p.lostToMods() > 0) {
                    parts.add(p.lostToMods() + " overridden by mods");
                }
                sb.append(capitalize(String.join(", ", parts))).append('\n');
            }
            sb.append('\n');
        }

        // pack against pack
        sb.append("## Pack against pack\n\n");
        // Intended pairs are left out here; markingSection lists them instead.
        List<ScanResult.PairConflict> open = r.pairs().stream().filter(p -> !p.intended()).toList();
        if (open.isEmpty()) {
            sb.append("No conflicts between resource packs outside the intended pairs.\n");
        }
        for (ScanResult.PairConflict p : open) {
            // Each pair reads as upper over lower, followed by only its non-zero counts from
            // pairCounts.
            sb.append("- **").append(names.get(p.upper())).append("** over **")
                    .append(names.get(p.lower())).append("**: ").append(pairCounts(p));
            if (p.againstMarking()) {
                sb.append(" – **against marking** (intended is the other way round)");
            }
            sb.append('\n');
        }
        sb.append('\n');

        // Placed right after the open pairs so both views of pack against pack appear together.
        markingSection(sb, r, names);

        // file conflicts
        sb.append("## File conflicts\n\n");
        // A file counts as a real conflict when it has a loser or an ineffective .mcmeta and is
        // not intended. Entries with only identical copies go to the duplicates section instead.
        List<ScanResult.FileConflict> real = r.fileConflicts().stream()
                .filter(c -> (!c.losers().isEmpty() || !c.dead().isEmpty()) && !c.intended()).toList();
        if (real.isEmpty()) {
            sb.append("None outside the intended pairs.\n");
        }
        for (ScanResult.FileConflict c : real) {
            // The winner comes first. Losers, dead .mcmeta files, identical copies and the note
            // are then appended, each only when present.
            sb.append("- `").append(c.location()).append("` – **").append(names.get(c.winner())).append("**");
            if (!c.losers().isEmpty()) {
                sb.append(" over ").append(list(c.losers(), names));
            }
            if (!c.dead().isEmpty()) {
                sb.append("; .mcmeta without effect in ").append(list(c.dead(), names));
            }
            if (!c.harmless().isEmpty()) {
                sb.append("; identical in ").append(list(c.harmless(), names));
            }
            if (c.note() != null) {
                sb.append(" _(").append(c.note()).append(")_");
            }
            sb.append('\n');
        }
        sb.append('\n');

        // Language conflicts are grouped per file and pack pair, so they get their own builder
        // method.
        langSection(sb, r, names);

        // replaced sound events
        sb.append("## Replaced sound events\n\n");
        // Only replacements that are not intended are shown.
        List<ScanResult.SoundReplacement> sounds = r.soundReplacements().stream()
                .filter(s -> !s.intended()).toList();
        if (sounds.isEmpty()) {
            sb.append("None outside the intended pairs.\n");
        }
        for (ScanResult.SoundReplacement s : sounds) {
            // lostSounds are sound names, not pack ids, so they are joined as they are instead of
            // going through names.
            sb.append("- `").append(s.event()).append("` – **").append(names.get(s.pack()))
                    .append("** replaces the sounds of ").append(list(s.replacedPacks(), names))
                    .append(" (silenced: ").append(String.join(", ", s.lostSounds())).append(")\n");
        }
        sb.append('\n');

        // filter conflicts
        sb.append("## Hidden by filters\n\n");
        // Files hidden by another pack's filter, leaving out intended ones.
        List<ScanResult.FilteredFile> filtered = r.filtered().stream().filter(f -> !f.intended()).toList();
        if (filtered.isEmpty()) {
            sb.append("None outside the intended pairs.\n");
        }
        for (ScanResult.FilteredFile f : filtered) {
            sb.append("- `").append(f.location()).append("` – hidden by the filter of **")
                    .append(names.get(f.filterPack())).append("** in ")
                    .append(list(f.hiddenPacks(), names)).append('\n');
        }
        sb.append('\n');

        // harmless duplicates
        sb.append("## Harmless duplicates (identical files)\n\n");
        // Every conflict with at least one identical copy is included, intended or not, even when
        // it also has real losers and so is listed above as well.
        List<ScanResult.FileConflict> dups = r.fileConflicts().stream()
                .filter(c -> !c.harmless().isEmpty()).toList();
        if (dups.isEmpty()) {
            // With no duplicates, the text depends on ignoreIdentical: true prints "None.", false
            // prints the not-checked message.
            sb.append(settings.ignoreIdentical() ? "None.\n" : "Not checked (ignoreIdentical is off).\n");
        }
        // Counts identical files per pair of titles, keyed as "copyTitle\0winnerTitle", in
        // first-seen order. For example, three conflicts where B is identical to winner A give "B
        // has 3 files identical to A". The split below assumes titles never contain a NUL
        // character.
        Map<String, Integer> dupPairs = new LinkedHashMap<>();
        for (ScanResult.FileConflict c : dups) {
            for (String h : c.harmless()) {
                dupPairs.merge(names.get(h) + "\0" + names.get(c.winner()), 1, Integer::sum);
            }
        }
        dupPairs.forEach((k, v) -> {
            String[] pair = k.split("\0");
            sb.append("- **").append(pair[0]).append("** has ").append(v).append(" file")
                    .append(v == 1 ? "" : "s").append(" identical to **").append(pair[1]).append("**\n");
        });
        // full enumeration up to 200 entries; beyond that point to the JSON
        if (!dups.isEmpty() && dups.size() <= 200) {
            // Per-file detail is printed only for at most 200 duplicate entries. Larger sets get a
            // pointer to the JSON instead.
            sb.append('\n');
            for (ScanResult.FileConflict c : dups) {
                sb.append("  - `").append(c.location()).append("` – used from ")
                        .append(names.get(c.winner())).append(", identical in ")
                        .append(list(c.harmless(), names)).append('\n');
            }
        } else if (!dups.isEmpty()) {
            sb.append("\nFull list in ").append(JSON_NAME).append(".\n");
        }
        sb.append('\n');

        // mod & vanilla resource overrides
        modSection(sb, r, settings, names);

        // warnings, grouped by message
        if (!r.warnings().isEmpty()) {
            sb.append("## Warnings\n\n");
            // The load-order ids serve as prefixes to recognise which pack a warning belongs to.
            List<String> ids = r.order().packs().stream().map(PackRef::id).toList();
            for (String w : groupWarnings(r.warnings(), ids)) {
                sb.append("- ").append(w).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Lists intended pack pairs with their counts, then a table of every marking with its current
     * state. It returns early with a hint when there are neither intended pairs nor markings,
     * which also skips the final blank line that the normal path appends.
     */
    private static void markingSection(StringBuilder sb, ScanResult r, Map<String, String> names) {
        sb.append("## Intended (marked as wanted)\n\n");
        List<ScanResult.PairConflict> intended = r.pairs().stream().filter(ScanResult.PairConflict::intended).toList();
        if (intended.isEmpty() && r.markings().isEmpty()) {
            sb.append("No markings (`config/packscope-intended.json`).\n\n");
            return;
        }
        for (ScanResult.PairConflict p : intended) {
            sb.append("- **").append(names.get(p.upper())).append("** over **")
                    .append(names.get(p.lower())).append("**: ").append(pairCounts(p)).append('\n');
        }
        if (!r.markings().isEmpty()) {
            // The table appears only when markings exist. Intended pairs alone produce just the
            // bullet list.
            sb.append("\n| Marking | State | Conflicts | Note |\n|---|---|---|---|\n");
            for (ScanResult.MarkingState m : r.markings()) {
                sb.append("| `").append(cell(m.marking().winner())).append("` over `")
                        .append(cell(m.marking().loser())).append("` | ")
                        .append(stateLabel(m)).append(" | ").append(m.items()).append(" | ")
                        .append(cell(m.marking().note() == null ? "" : m.marking().note())).append(" |\n");
            }
        }
        sb.append('\n');
    }

    /**
     * A switch expression over the status enum with no default, so a new constant fails to compile
     * until it gets a label here. REVERSED is bold so a marking that no longer works stands out.
     */
    private static String stateLabel(ScanResult.MarkingState m) {
        return switch (m.status()) {
            case WORKS -> "works";
            case REVERSED -> "**reversed**";
            case PACK_NOT_ACTIVE -> "pack not active";
            case NO_CONFLICT -> "no conflict any more";
        };
    }

    /**
     * Groups non-intended language conflicts by file, winner and loser, key
     * "location\0winner\0loser", in first-seen order. A conflict with two losers adds one row to
     * each of two groups. Each group gets a heading with its key count and at most LANG_KEYS_SHOWN
     * rows.
     */
    private static void langSection(StringBuilder sb, ScanResult r, Map<String, String> names) {
        sb.append("## Language key conflicts\n\n");
        Map<String, List<String[]>> groups = new LinkedHashMap<>();
        for (ScanResult.LangConflict c : r.langConflicts()) {
            if (c.intended()) {
                continue;
            }
            for (ScanResult.LangLoser l : c.losers()) {
                groups.computeIfAbsent(c.location() + "\0" + c.winner() + "\0" + l.pack(),
                        k -> new ArrayList<>()).add(new String[]{c.key(), c.winnerText(), l.text()});
            }
        }
        if (groups.isEmpty()) {
            sb.append("None outside the intended pairs.\n");
        }
        groups.forEach((k, keys) -> {
            String[] g = k.split("\0");
            sb.append("### `").append(g[0]).append("` – **").append(names.get(g[1]))
                    .append("** over **").append(names.get(g[2])).append("** (").append(keys.size())
                    .append(keys.size() == 1 ? " key" : " keys").append(")\n\n");
            // For example, a group of 73 keys prints 50 rows followed by "… 23 more".
            int shown = Math.min(LANG_KEYS_SHOWN, keys.size());
            for (int i = 0; i < shown; i++) {
                String[] e = keys.get(i);
                // Both texts are shortened so one long translation cannot stretch a bullet across
                // the page.
                sb.append("- `").append(e[0]).append("`: \"").append(shorten(e[1]))
                        .append("\" over \"").append(shorten(e[2])).append("\"\n");
            }
            if (keys.size() > shown) {
                sb.append("- … ").append(keys.size() - shown).append(" more (full list in ")
                        .append(JSON_NAME).append(")\n");
            }
            sb.append('\n');
        });
        // Each printed group ends with its own blank line, so this extra newline is needed only
        // for the "None" case.
        if (groups.isEmpty()) {
            sb.append('\n');
        }
    }

    /**
     * Sums the non-reversed overrides into pack → owner → int[3], indexed by OverrideType ordinal,
     * and prints one table row per pack and owner. The columns read indices 0, 1 and 2 as files,
     * language keys and sound events, which holds only while the enum declares them in that order;
     * json looks them up by ordinal instead.
     */
    private static void modSection(StringBuilder sb, ScanResult r, PackscopeSettings settings,
            Map<String, String> names) {
        sb.append("## Replaces mod and vanilla resources (info)\n\n");
        sb.append("Normal for resource packs, not a conflict. Counted per file, language key or sound event.\n\n");
        // The inner TreeMap sorts owners by key. Rows are emitted in r.packs() order, so the outer
        // sorting does not affect the output.
        Map<String, Map<String, int[]>> table = new TreeMap<>();
        // One display name per owner key; a later override with the same key replaces the name.
        Map<String, String> ownerNames = new HashMap<>();
        List<ScanResult.ModOverride> reversed = new ArrayList<>();
        for (ScanResult.ModOverride m : r.modOverrides()) {
            if (m.reversed()) {
                reversed.add(m);
                continue;
            }
            ownerNames.put(m.ownerKey(), m.ownerName());
            table.computeIfAbsent(m.pack(), k -> new TreeMap<>())
                    .computeIfAbsent(m.ownerKey(), k -> new int[3])[m.type().ordinal()] += m.count();
        }
        if (table.isEmpty()) {
            sb.append("None.\n\n");
        } else {
            sb.append("| Pack | Mod | Files | Language keys | Sound events |\n|---|---|---|---|---|\n");
            // Packs in load order. A pack id in the table but not in r.packs() produces no row.
            for (ScanResult.PackSummary p : r.packs()) {
                Map<String, int[]> owners = table.get(p.id());
                if (owners == null) {
                    continue;
                }
                for (Map.Entry<String, int[]> e : owners.entrySet()) {
                    int[] c = e.getValue();
                    sb.append("| ").append(cell(p.title())).append(" | ")
                            .append(cell(ownerNames.get(e.getKey()))).append(" (`")
                            .append(e.getKey()).append("`) | ").append(c[0]).append(" | ")
                            .append(c[1]).append(" | ").append(c[2]).append(" |\n");
                }
            }
            sb.append('\n');
        }

        // Overrides where the pack sits below a mod are always listed, whatever the settings say.
        if (!reversed.isEmpty()) {
            sb.append("### Overridden by mod or vanilla resources (pack placed below them)\n\n");
            for (ScanResult.ModOverride m : reversed) {
                sb.append("- `").append(m.location()).append("` of **")
                        .append(names.get(m.pack())).append("** is overridden by ")
                        .append(m.ownerName()).append(" (").append(typeLabel(m)).append(")\n");
            }
            sb.append('\n');
        }

        // The per-item list appears only when the setting asks for it and there is something to
        // list. Otherwise a hint names the setting.
        if (settings.reportListModOverrides() && !table.isEmpty()) {
            sb.append("### Full list\n\n");
            for (ScanResult.ModOverride m : r.modOverrides()) {
                if (m.reversed()) {
                    continue;
                }
                sb.append("- ").append(names.get(m.pack())).append(": `").append(m.location())
                        .append("` (").append(m.ownerName()).append(", ")
                        .append(typeLabel(m)).append(")\n");
            }
            sb.append('\n');
        } else if (!table.isEmpty()) {
            sb.append("Full list: set `reportListModOverrides = true` in `config/packscope-client.toml`.\n\n");
        }
    }

    /**
     * Only language keys show a count. Files and sound events are labelled by type alone.
     */
    private static String typeLabel(ScanResult.ModOverride m) {
        return switch (m.type()) {
            case FILE -> "file";
            case LANG_KEY -> m.count() + " language key" + (m.count() == 1 ? "" : "s");
            case SOUND_EVENT -> "sound event";
        };
    }

    /**
     * Joins only the non-zero counts with their singular or plural. For example, files 3 and
     * langKeys 1 give "3 files, 1 language key". All zeros give an empty string.
     */
    private static String pairCounts(ScanResult.PairConflict p) {
        List<String> parts = new ArrayList<>();
        if (p.files() > 0) {
            parts.add(p.files() + (p.files() == 1 ? " file" : " files"));
        }
        if (p.langKeys() > 0) {
            parts.add(p.langKeys() + (p.langKeys() == 1 ? " language key" : " language keys"));
        }
        if (p.soundEvents() > 0) {
            parts.add(p.soundEvents() + (p.soundEvents() == 1 ? " replaced sound event" : " replaced sound events"));
        }
        if (p.filtered() > 0) {
            parts.add(p.filtered() + " hidden by filter");
        }
        return String.join(", ", parts);
    }

    /**
     * Built fresh on every markdown call. A duplicate id keeps the title of the later pack.
     */
    private static Map<String, String> names(ScanResult r) {
        Map<String, String> names = new HashMap<>();
        for (ScanResult.PackSummary p : r.packs()) {
            names.put(p.id(), p.title());
        }
        return names;
    }

    /**
     * Resource packs get the full list of flags and counts. Other packs get one note at most, and
     * being injected takes precedence over having a parent.
     */
    private static String notes(ScanResult.PackSummary p, Map<String, String> names) {
        List<String> n = new ArrayList<>();
        if (p.role() == PackRole.RESOURCE_PACK) {
            if (p.hidden()) {
                n.add("hidden (not in the pack screen)");
            }
            if (p.injected()) {
                n.add("injected (not in the pack screen)"
                        + (p.injectedBy() != null ? " by " + p.injectedBy() : ""));
            }
            if (p.parentId() != null) {
                n.add("part of " + p.parentId());
            }
            // "Only copies" replaces the plain copy count, so a pack never shows both notes.
            if (p.onlyCopies()) {
                n.add("only copies of " + top(p.copiesOf(), names, 3));
            } else if (p.copies() > 0) {
                n.add(p.copies() + " identical");
            }
            if (p.againstMarking()) {
                n.add("against marking");
            }
            if (p.intendedWins() + p.intendedLosses() > 0) {
                n.add("intended: overrides " + p.intendedWins() + ", overridden " + p.intendedLosses());
            }
            if (p.hiddenByFilter() > 0) {
                n.add(p.hiddenByFilter() + " hidden by filter");
            }
            if (p.hidesOthers() > 0) {
                n.add("hides " + p.hidesOthers() + " (filter)");
            }
            if (p.dead() > 0) {
                n.add(p.dead() + " .mcmeta without effect");
            }
            if (p.replacedSoundEvents() > 0) {
                n.add("replaces " + p.replacedSoundEvents() + " sound events");
            }
            if (p.intendedSoundEvents() > 0) {
                n.add("replaces " + p.intendedSoundEvents() + " sound events (intended)");
            }
            if (p.lostSoundEvents() > 0) {
                n.add(p.lostSoundEvents() + " sound events replaced");
            }
            if (p.modOverrides() > 0) {
                n.add("replaces " + p.modOverrides() + " mod/vanilla items");
            }
            if (p.lostToMods() > 0) {
                n.add(p.lostToMods() + " overridden by mods");
            }
        } else if (p.injected()) {
            n.add("injected (not in the pack screen)"
                    + (p.injectedBy() != null ? " by " + p.injectedBy() : ""));
        } else if (p.parentId() != null) {
            n.add("part of " + p.parentId());
        }
        return String.join(", ", n);
    }

    /**
     * Injected takes precedence over hidden when a resource pack is both. The switch covers every
     * role, so a new role fails to compile until it gets a label.
     */
    private static String roleLabel(ScanResult.PackSummary p) {
        return switch (p.role()) {
            case RESOURCE_PACK -> p.injected() ? "resource pack (injected)"
                    : p.hidden() ? "resource pack (hidden)" : "resource pack";
            case MOD -> "mod" + (p.modId() != null ? " `" + p.modId() + "`" : "");
            case VANILLA -> "vanilla";
        };
    }

    /**
     * Groups warnings with the same message across packs ("X: m" / "Y: m" become
     * "m: X, Y") and names the cause of "approximate:" warnings instead of carrying the raw prefix.
     */
    static List<String> groupWarnings(List<String> warnings, Collection<String> packIds) {
        // Copied before sorting so the caller's collection is left untouched.
        List<String> ids = new ArrayList<>(packIds);
        // longest ids first, so an id that is a prefix of another does not match too early
        ids.sort((a, b) -> b.length() - a.length());
        // Keyed by the text after "id: ", in first-seen order, and collects the pack ids that
        // reported it.
        Map<String, List<String>> byMessage = new LinkedHashMap<>();
        List<String> other = new ArrayList<>();
        for (String w : warnings) {
            String pack = null;
            for (String id : ids) {
                if (w.startsWith(id + ": ")) {
                    pack = id;
                    break;
                }
            }
            // Warnings that start with no known id are kept as they are and placed before all
            // grouped ones.
            if (pack == null) {
                other.add(w);
            } else {
                // Removes the id plus the two characters ": ". The same pack reporting one message
                // twice is listed twice.
                byMessage.computeIfAbsent(w.substring(pack.length() + 2), k -> new ArrayList<>()).add(pack);
            }
        }
        List<String> out = new ArrayList<>(other);
        for (Map.Entry<String, List<String>> e : byMessage.entrySet()) {
            String msg = e.getKey();
            List<String> packs = e.getValue();
            // A message seen for one pack keeps its original "id: message" form, including any
            // "approximate:" prefix.
            if (packs.size() == 1) {
                out.add(packs.get(0) + ": " + msg);
                continue;
            }
            // Only grouped messages get the prefix rewritten. For example, "p1: approximate: zip
            // unreadable" and "p2: approximate: zip unreadable" become "approximate scan
            // (fallback, zip unreadable): 2 packs – p1, p2". Ids are listed, not titles.
            String label = msg.startsWith("approximate: ")
                    ? "approximate scan (fallback, " + msg.substring("approximate: ".length()) + ")" : msg;
            out.add(label + ": " + packs.size() + " packs – " + String.join(", ", packs));
        }
        return out;
    }

    /**
     * Sorts entries by count, descending, and shows the first max as "title (count)". The rest are
     * summarised. For example, {A:5, B:3, C:2, D:1} with max 3 gives "A (5), B (3), C (2) + 1 more
     * packs".
     */
    private static String top(Map<String, Integer> m, Map<String, String> names, int max) {
        List<Map.Entry<String, Integer>> sorted = m.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).toList();
        String shown = sorted.stream().limit(max)
                .map(e -> names.getOrDefault(e.getKey(), e.getKey()) + " (" + e.getValue() + ")")
                .collect(Collectors.joining(", "));
        return sorted.size() > max ? shown + " + " + (sorted.size() - max) + " more packs" : shown;
    }

    /**
     * Ids missing from names are printed as the raw id.
     */
    private static String list(List<String> ids, Map<String, String> names) {
        return ids.stream().map(i -> names.getOrDefault(i, i)).collect(Collectors.joining(", "));
    }

    /**
     * Makes a value safe for a Markdown table cell: null becomes empty, a pipe is escaped, and a
     * newline becomes a space so the row stays on one line.
     */
    private static String cell(String s) {
        return s == null ? "" : s.replace("|", "\\|").replace("\n", " ");
    }

    /**
     * Uppercases the first character and adds a period. An empty string is returned as is, without
     * a period.
     */
    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1) + ".";
    }

    /**
     * Newlines are escaped first, so each one counts as two characters toward the limit. Longer
     * texts are cut to 77 characters plus "...", exactly 80 in total.
     */
    private static String shorten(String s) {
        String t = s.replace("\n", "\\n");
        return t.length() > 80 ? t.substring(0, 77) + "..." : t;
    }

    /**
     * Locale.ROOT forces a dot as the decimal separator. For example, 1_234_567 ns gives "1.2".
     */
    private static String ms(long nanos) {
        return String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0);
    }

    // ============================================================ JSON

    public static JsonObject json(ScanResult r, PackscopeSettings settings, String versions) {
        return json(r, settings, versions, List.of());
    }

    /**
     * Builds the machine-readable report. It holds every entry, including intended and
     * identical-only ones, each with its flags, so tools can filter the same data the Markdown
     * shows. The notes key is omitted when there are no notes.
     */
    public static JsonObject json(ScanResult r, PackscopeSettings settings, String versions, List<String> notes) {
        JsonObject root = new JsonObject();
        root.addProperty("generated", r.created().toString());
        root.addProperty("versions", versions);
        if (!notes.isEmpty()) {
            root.add("notes", strings(notes));
        }
        // Milliseconds as unrounded doubles, unlike the one-decimal text in the Markdown.
        root.addProperty("scanMillis", r.scanNanos() / 1_000_000.0);
        root.addProperty("evaluationMillis", r.resolveNanos() / 1_000_000.0);
        root.addProperty("conflicts", r.conflictCount());
        root.addProperty("intendedConflicts", r.intendedCount());
        root.add("languages", strings(r.order().languages()));
        JsonObject s = new JsonObject();
        s.addProperty("ignoreIdentical", settings.ignoreIdentical());
        s.add("ignoredPaths", strings(settings.ignoredPaths()));
        s.addProperty("allLanguages", settings.allLanguages());
        root.add("settings", s);

        JsonArray order = new JsonArray();
        for (ScanResult.PackSummary p : r.packs()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id());
            o.addProperty("title", p.title());
            // The role is the lowercase enum constant name, such as "resource_pack".
            o.addProperty("role", p.role().name().toLowerCase(Locale.ROOT));
            o.addProperty("scan", p.kind().id());
            o.addProperty("approximate", p.approximate());
            o.addProperty("hidden", p.hidden());
            o.addProperty("injected", p.injected());
            if (p.injectedBy() != null) {
                o.addProperty("injectedBy", p.injectedBy());
            }
            o.addProperty("files", p.fileCount());
            if (p.modId() != null) {
                o.addProperty("modId", p.modId());
            }
            if (p.parentId() != null) {
                o.addProperty("parent", p.parentId());
            }
            // Conflict statistics and the per-pack maps are written only for resource packs,
            // matching the Markdown table.
            if (p.role() == PackRole.RESOURCE_PACK) {
                o.addProperty("status", p.status().id());
                o.addProperty("wins", p.wins());
                o.addProperty("losses", p.losses());
                o.addProperty("intendedWins", p.intendedWins());
                o.addProperty("intendedLosses", p.intendedLosses());
                o.addProperty("againstMarking", p.againstMarking());
                o.addProperty("deadMcmeta", p.dead());
                o.addProperty("copies", p.copies());
                o.addProperty("onlyCopies", p.onlyCopies());
                o.addProperty("hiddenByFilter", p.hiddenByFilter());
                o.addProperty("hidesOthers", p.hidesOthers());
                o.addProperty("replacedSoundEvents", p.replacedSoundEvents());
                o.addProperty("intendedSoundEvents", p.intendedSoundEvents());
                o.addProperty("lostSoundEvents", p.lostSoundEvents());
                o.addProperty("lostToMods", p.lostToMods());
                o.addProperty("modOverrides", p.modOverrides());
                o.add("winsAgainst", counts(p.winsAgainst()));
                o.add("losesTo", counts(p.losesTo()));
                o.add("copiesOf", counts(p.copiesOf()));
                o.add("modOverridesByMod", counts(p.modOverridesByOwner()));
            }
            order.add(o);
        }
        root.add("order", order);

        // All pairs, intended ones included, with the flag telling them apart.
        JsonArray pairs = new JsonArray();
        for (ScanResult.PairConflict p : r.pairs()) {
            JsonObject o = new JsonObject();
            o.addProperty("upper", p.upper());
            o.addProperty("lower", p.lower());
            o.addProperty("files", p.files());
            o.addProperty("langKeys", p.langKeys());
            o.addProperty("soundEvents", p.soundEvents());
            o.addProperty("filtered", p.filtered());
            o.addProperty("intended", p.intended());
            o.addProperty("againstMarking", p.againstMarking());
            pairs.add(o);
        }
        root.add("pairs", pairs);

        JsonArray markings = new JsonArray();
        for (ScanResult.MarkingState m : r.markings()) {
            JsonObject o = new JsonObject();
            o.addProperty("winner", m.marking().winner());
            o.addProperty("loser", m.marking().loser());
            if (m.marking().note() != null) {
                o.addProperty("note", m.marking().note());
            }
            o.addProperty("state", m.status().id());
            if (m.winnerPack() != null) {
                o.addProperty("winnerPack", m.winnerPack());
            }
            if (m.loserPack() != null) {
                o.addProperty("loserPack", m.loserPack());
            }
            o.addProperty("conflicts", m.items());
            markings.add(o);
        }
        root.add("markings", markings);

        // Every file conflict is listed, including entries that only have identical copies.
        JsonArray files = new JsonArray();
        for (ScanResult.FileConflict c : r.fileConflicts()) {
            JsonObject o = new JsonObject();
            o.addProperty("location", c.location());
            o.addProperty("kind", c.kind().id());
            o.addProperty("winner", c.winner());
            o.add("losers", strings(c.losers()));
            o.add("harmless", strings(c.harmless()));
            o.add("deadMcmeta", strings(c.dead()));
            o.addProperty("intended", c.intended());
            if (c.note() != null) {
                o.addProperty("note", c.note());
            }
            files.add(o);
        }
        root.add("fileConflicts", files);

        JsonArray lang = new JsonArray();
        for (ScanResult.LangConflict c : r.langConflicts()) {
            JsonObject o = new JsonObject();
            o.addProperty("location", c.location());
            o.addProperty("language", c.language());
            o.addProperty("key", c.key());
            o.addProperty("winner", c.winner());
            o.addProperty("winnerText", c.winnerText());
            JsonArray losers = new JsonArray();
            for (ScanResult.LangLoser l : c.losers()) {
                JsonObject x = new JsonObject();
                x.addProperty("pack", l.pack());
                x.addProperty("text", l.text());
                losers.add(x);
            }
            o.add("losers", losers);
            o.addProperty("intended", c.intended());
            lang.add(o);
        }
        root.add("langConflicts", lang);

        JsonArray sounds = new JsonArray();
        for (ScanResult.SoundReplacement x : r.soundReplacements()) {
            JsonObject o = new JsonObject();
            o.addProperty("event", x.event());
            o.addProperty("pack", x.pack());
            o.add("replacedPacks", strings(x.replacedPacks()));
            o.add("lostSounds", strings(x.lostSounds()));
            o.addProperty("intended", x.intended());
            sounds.add(o);
        }
        root.add("soundReplacements", sounds);

        JsonArray filtered = new JsonArray();
        for (ScanResult.FilteredFile f : r.filtered()) {
            JsonObject o = new JsonObject();
            o.addProperty("location", f.location());
            o.addProperty("filterPack", f.filterPack());
            o.add("hiddenPacks", strings(f.hiddenPacks()));
            o.addProperty("intended", f.intended());
            filtered.add(o);
        }
        root.add("filtered", filtered);

        // The same pack → owner aggregation as modSection, but with pack and owner keys sorted by
        // the TreeMaps and counts read by explicit ordinal.
        JsonObject mods = new JsonObject();
        Map<String, Map<String, int[]>> table = new TreeMap<>();
        for (ScanResult.ModOverride m : r.modOverrides()) {
            if (m.reversed()) {
                continue;
            }
            table.computeIfAbsent(m.pack(), k -> new TreeMap<>())
                    .computeIfAbsent(m.ownerKey(), k -> new int[3])[m.type().ordinal()] += m.count();
        }
        table.forEach((pack, owners) -> {
            JsonObject po = new JsonObject();
            owners.forEach((owner, c) -> {
                JsonObject oo = new JsonObject();
                oo.addProperty("files", c[ScanResult.OverrideType.FILE.ordinal()]);
                oo.addProperty("langKeys", c[ScanResult.OverrideType.LANG_KEY.ordinal()]);
                oo.addProperty("soundEvents", c[ScanResult.OverrideType.SOUND_EVENT.ordinal()]);
                po.add(owner, oo);
            });
            mods.add(pack, po);
        });
        root.add("modOverrides", mods);

        // reversed overrides are always listed, the others only when the setting asks for it
        JsonArray modList = new JsonArray();
        for (ScanResult.ModOverride m : r.modOverrides()) {
            if (!m.reversed() && !settings.reportListModOverrides()) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("pack", m.pack());
            o.addProperty("location", m.location());
            // target appears only in the JSON. The Markdown shows the owner name instead.
            o.addProperty("target", m.target());
            o.addProperty("mod", m.ownerKey());
            o.addProperty("type", m.type().name().toLowerCase(Locale.ROOT));
            o.addProperty("reversed", m.reversed());
            o.addProperty("count", m.count());
            modList.add(o);
        }
        root.add("modOverrideList", modList);

        // The raw warnings, without the grouping that the Markdown applies.
        root.add("warnings", strings(r.warnings()));
        return root;
    }

    /**
     * Copies each string into a new JSON array in list order.
     */
    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /**
     * Each entry becomes a numeric property, so a map of pack id to count serialises as a JSON
     * object.
     */
    private static JsonObject counts(Map<String, Integer> m) {
        JsonObject o = new JsonObject();
        m.forEach(o::addProperty);
        return o;
    }
}
