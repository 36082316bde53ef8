/*
 * Works out, for an ordered list of packs and one file index per pack, which pack's version of
 * each file takes effect in game, and gathers per-pack statistics and conflict records into a
 * ScanResult. Pack index 0 is the top of the in-game order, and every candidate list is in
 * ascending index order, so its first entry wins. run() first maps each location to its candidate
 * packs, then handles the locations in sorted order and dispatches each by FileKind to whole,
 * mcmeta, lang, sounds or merged. Those handlers record their results through settle, lostToMod
 * and modOverride, which update the shared Stats array and the pairCounts table. Once every
 * location is done, pairs(), markingStates() and Stats.summary read that state into the result; an
 * instance serves exactly one run.
 */
package com.selberio.packscope.core;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Der Konfliktbaum: berechnet zu einer Packreihenfolge und den zugehoerigen
 * Pack-Indizes, welches Pack welche Datei in der In-Game-Reihenfolge tatsaechlich
 * gewinnt – inklusive toter .mcmeta-Dateien, Kopienfaellen, Sprachkey-Konflikten,
 * Sound-Event-Ersetzungen und dem filter-bedingten Verstecken von Dateien tieferer Packs.
 *
 * <ol>
 *   <li>Gleiche Datei in mehreren Packs: Erster Kandidat gewinnt (oberstes Pack
 *       der INGAME-Reihenfolge); Copy-Regel – byteweise identisch ⇒ Kopie
 *       (nur wo die Einstellung „Identische Dateien ignorieren" an ist).</li>
 *   <li>Ein Filter eines Packs versteckt passende Dateien aller tieferen Packs.</li>
 *   <li>Ein .mcmeta wirkt nur, wenn es nicht unter dem Pack der gewinnenden
 *       Resource liegt.</li>
 *   <li>Sprachdateien mergen Key-weise (oben gewinnt); ein Sound-Event mit
 *       replace ersetzt die Definitionen tieferer Packs.</li>
 *   <li>Gewinnt ein Mod eine Datei, verlieren die Resource-Packs an ihn.</li>
 *   <li>Ein Pack gilt als verlierend/gewinnend NUR gegen Konkurrenten, mit
 *       denen es tatsaechlich um eine Datei konkurriert.</li>
 * </ol>
 */
public final class ConflictResolver {
    // Positionen der Zaehler je Pack-Paar in pairCounts
    private static final int FILE = 0;
    private static final int LANG = 1;
    private static final int SOUND = 2;
    /**
     * The four slots index the int[4] arrays in pairCounts: files, language keys and sound events
     * the lower pack loses to the upper one, and files of the lower pack hidden by the upper
     * pack's filter.
     */
    private static final int FILTER = 3;

    private final PackOrder order;
    /**
     * A smaller index always outranks a larger one; everything below compares pack indices, not
     * ids.
     */
    private final List<PackRef> packs;
    private final List<PackIndex> indexes;
    private final PackscopeSettings settings;
    private final IndexCache cache;
    private final IntendedSet intended;
    private final Locations.Ignored ignored;
    /** Statistik je Pack, in der In-Game-Reihenfolge. */
    private final Stats[] stats;
    /**
     * Location to the indices of the packs holding it; each list is built in ascending pack order,
     * so it runs from top to bottom.
     */
    private final Map<String, List<Integer>> where = new HashMap<>();
    /**
     * Filled in ascending order, which lets visible() stop at the first filter pack that is not
     * above the lowest candidate.
     */
    private final List<Integer> filterPacks = new ArrayList<>();
    /** {Gewinner}·n+{Verlierer} → Dateien je Konkurrenz-Typ (FILE/LANG/SOUND/FILTER). */
    private final Map<Long, int[]> pairCounts = new LinkedHashMap<>();
    /**
     * Marker lookups are cached per pack pair under the same key as pairCounts; a negative result
     * means no marker covers the pair.
     */
    private final Map<Long, Integer> coverMemo = new HashMap<>();
    private final Map<Long, Integer> reverseMemo = new HashMap<>();
    private final List<ScanResult.FileConflict> fileConflicts = new ArrayList<>();
    private final List<ScanResult.LangConflict> langConflicts = new ArrayList<>();
    private final List<ScanResult.SoundReplacement> soundReplacements = new ArrayList<>();
    private final List<ScanResult.FilteredFile> filtered = new ArrayList<>();
    private final List<ScanResult.ModOverride> modOverrides = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /**
     * Only set while the try block in run() is open, so file contents can be read only from within
     * the location loop.
     */
    private ContentSource content;

    private ConflictResolver(
        PackOrder order, List<PackIndex> indexes, PackscopeSettings settings, IndexCache cache, IntendedSet intended
    ) {
        this.order = order;
        this.packs = order.packs();
        this.indexes = indexes;
        this.settings = settings;
        this.cache = cache;
        // A null marker set is replaced by the empty one, so later covering and reversing calls
        // need no null checks.
        this.intended = intended == null ? IntendedSet.EMPTY : intended;
        this.ignored = new Locations.Ignored(settings.ignoredPaths());
        // One Stats entry per pack, at the same index as packs and indexes.
        this.stats = new Stats[packs.size()];
        for (int i = 0; i < stats.length; i++) {
            this.stats[i] = new Stats();
        }
    }

    /**
     * Berechnet den Konfliktbaum.
     *
     * @param order    die bewertete Packreihenfolge
     * @param indexes  je ein {@link PackIndex} pro Pack, in der Reihenfolge von
     *                 {@code order.packs()}
     * @param settings Bewertungseinstellungen
     * @param cache    geteilter Cache der Sprach-/Sound-Inhalte
     * @param intended Marker-Regeln je Pack-Paar (darf null sein)
     */
    public static ScanResult resolve(
        PackOrder order, List<PackIndex> indexes, PackscopeSettings settings, IndexCache cache, IntendedSet intended
    ) {
        // The position in indexes must match the position in order.packs(); only the sizes can be
        // checked here.
        if (indexes.size() != order.packs().size()) {
            throw new IllegalArgumentException("one index per pack expected");
        }
        // A new resolver is built on every call because all collections on it build up during the
        // run.
        return new ConflictResolver(order, indexes, settings, cache, intended).run();
    }

    /** Wie {@link #resolve(PackOrder, List, PackscopeSettings, IndexCache, IntendedSet)} ohne Marker-Regeln. */
    public static ScanResult resolve(
        PackOrder order, List<PackIndex> indexes, PackscopeSettings settings, IndexCache cache
    ) {
        return resolve(order, indexes, settings, cache, IntendedSet.EMPTY);
    }

    /**
     * Elapsed time is measured from before indexing until just before the result is built.
     */
    private ScanResult run() {
        long start = System.nanoTime();
        // Marker warnings come first, then the index warnings of each pack prefixed with its id.
        warnings.addAll(intended.warnings());
        // Indizieren: Kandidaten-Packs je Lokation sammeln
        for (int i = 0; i < packs.size(); i++) {
            PackIndex idx = indexes.get(i);
            for (String w : idx.warnings()) {
                warnings.add(packs.get(i).id() + ": " + w);
            }
            // Filter packs are collected here, including those whose own files are all ignored.
            if (idx.filter() != null) {
                filterPacks.add(i);
            }
            for (String loc : idx.files().keySet()) {
                // Locations matching an ignored path never reach where, so they count for no pack.
                if (!ignored.isEmpty() && ignored.matches(loc)) {
                    continue;
                }
                // A language file whose language is not rated is dropped before it can become a
                // candidate.
                if (FileKind.of(loc) == FileKind.LANG && !order.countsLanguage(FileKind.language(loc))) {
                    continue; // Sprache wird nicht bewertet
                }
                where.computeIfAbsent(loc, k -> new ArrayList<>(2)).add(i);
            }
        }
        List<String> locations = new ArrayList<>(where.keySet());
        Collections.sort(locations); // deterministische Konflikt- und Merge-Reihenfolge

        // ContentSource is closed at the end of the loop; handlers reach it through the content
        // field.
        try (ContentSource source = new ContentSource(packs, indexes)) {
            this.content = source;
            for (String loc : locations) {
                // record is true here so that filter statistics for a location are counted only
                // once, while that location itself is being handled.
                List<Integer> cand = visible(loc, true);
                if (cand.isEmpty()) {
                    continue; // komplett versteckt durch einen Filter
                }
                switch (FileKind.of(loc)) {
                    case WHOLE -> whole(loc, FileKind.WHOLE, cand, null);
                    case BLOCKSTATE -> whole(loc, FileKind.BLOCKSTATE, cand, "merged per block state in game");
                    case MCMETA -> mcmeta(loc, cand);
                    case LANG -> lang(loc, cand);
                    case SOUNDS -> sounds(loc, cand);
                    case MERGED -> merged(loc, cand);
                }
            }
        }

        // Pair and marker states can be built only after every location has filled pairCounts.
        List<ScanResult.PairConflict> pairs = pairs();
        List<ScanResult.MarkingState> markingStates = markingStates();
        List<ScanResult.PackSummary> summaries = new ArrayList<>();
        Map<String, PackIndex> byId = new LinkedHashMap<>();
        for (int i = 0; i < packs.size(); i++) {
            summaries.add(stats[i].summary(packs.get(i), indexes.get(i)));
            byId.put(packs.get(i).id(), indexes.get(i));
        }
        // The summaries and the id map keep the order of the packs.
        return new ScanResult(
            Instant.now(), order, summaries,
            fileConflicts, langConflicts, soundReplacements, filtered, modOverrides,
            pairs, markingStates, intended.version(), warnings, byId,
            0L, System.nanoTime() - start
        );
    }

    /**
     * Kandidaten einer Datei in der In-Game-Reihenfolge, gefiltert durch
     * Filterregeln: Ein Filter oberhalb eines Kandidaten blendet die Datei
     * in allen Packs unter seinem eigenen aus.
     */
    private List<Integer> visible(String loc, boolean record) {
        // Returns the shared list from where unchanged when there are no candidates or no filter
        // packs.
        List<Integer> cand = where.getOrDefault(loc, List.of());
        if (cand.isEmpty() || filterPacks.isEmpty()) {
            return cand;
        }
        // Example: with candidates [0, 3, 5] only filter packs with an index below 5 can hide
        // anything.
        int lowest = cand.get(cand.size() - 1); // unterster Kandidat
        for (int f : filterPacks) {
            if (f >= lowest) {
                break; // Filter ab dem untersten Kandidaten verstecken keinen Kandidaten mehr
            }
            // Only the first filter pack that hides the location is applied: it keeps the
            // candidates at or above itself, and any later filter pack lies below all of them.
            if (!indexes.get(f).filter().hides(loc)) {
                continue;
            }
            List<Integer> kept = new ArrayList<>();
            List<String> hidden = new ArrayList<>();
            boolean allIntended = true;
            boolean anyRp = false;
            boolean beatPlain = false;
            boolean beatIntended = false;
            for (int c : cand) {
                // The filter pack's own copy of the file stays visible; only packs below it are
                // hidden.
                if (c <= f) {
                    kept.add(c);
                    continue;
                }
                hidden.add(packs.get(c).id());
                // Only resource packs collect hidden-file statistics, and a pair competition
                // counts only when the filter pack is a resource pack as well.
                if (record && rp(c)) {
                    stats[c].hiddenByFilter++;
                    stats[c].items++;
                    if (rp(f)) {
                        anyRp = true;
                        pair(f, c)[FILTER]++;
                        checkReversed(f, c);
                        stats[c].losesTo.merge(packs.get(f).id(), 1, Integer::sum);
                        stats[f].winsAgainst.merge(packs.get(c).id(), 1, Integer::sum);
                        // A hidden file is an intended loss only when a marker covers the filter
                        // pack against the hidden pack.
                        if (covering(f, c) < 0) {
                            allIntended = false;
                            stats[c].losses++;
                            beatPlain = true;
                        } else {
                            stats[c].intendedLosses++;
                            beatIntended = true;
                        }
                    }
                }
            }
            if (record) {
                filtered.add(new ScanResult.FilteredFile(
                    loc, packs.get(f).id(), hidden, anyRp && allIntended));
                if (rp(f)) {
                    // The filter pack earns at most one win per location: a plain win if any loss
                    // was uncovered, otherwise an intended win.
                    stats[f].hidesOthers++;
                    if (beatPlain) {
                        stats[f].wins++;
                    } else if (beatIntended) {
                        stats[f].intendedWins++;
                    }
                }
            }
            // Example: candidates [0, 3, 5] with a hiding filter in pack 2 give [0]; packs 3 and 5
            // are listed as hidden.
            return kept;
        }
        return cand;
    }

    // ---- Gewinnende Datei: oben gewinnt ----

    private void whole(String loc, FileKind kind, List<Integer> cand, String note) {
        // The top visible candidate supplies the file in game.
        int w = cand.get(0);
        // When a mod wins, every resource pack below it loses to the mod and no file conflict
        // between packs is recorded.
        if (!rp(w)) {
            lostToMod(loc, cand, w, ScanResult.OverrideType.FILE);
            return;
        }
        List<Integer> owners = new ArrayList<>();
        Set<Integer> copies = new LinkedHashSet<>();
        Set<Integer> losers = new LinkedHashSet<>();
        for (int c : cand) {
            if (!rp(c)) {
                continue; // Mods werden in recordModOverrides() notiert
            }
            // Owners contains only resource packs, starting with the winner, which is the order
            // settle() expects.
            owners.add(c);
            if (c == w) {
                continue;
            }
            // identical() is always false while ignoreIdentical is off, so then every lower pack
            // counts as a loser.
            if (identical(w, c, loc)) {
                copies.add(c); // byteweise identisch: kein Konflikt
            } else {
                losers.add(c);
            }
        }
        boolean allIntended = settle(owners, w, copies, losers, FILE);
        recordModOverrides(loc, cand, ScanResult.OverrideType.FILE);
        // A file held by one resource pack alone produces no FileConflict, but settle still counts
        // it as effective.
        if (!losers.isEmpty() || !copies.isEmpty()) {
            fileConflicts.add(new ScanResult.FileConflict(
                loc, kind, packs.get(w).id(), ids(losers), ids(copies), List.of(), note, allIntended));
        }
    }

    /** Die Datei gewinnt ein Mod – jedes Resource-Pack unter den Kandidaten verliert an ihn. */
    private void lostToMod(String loc, List<Integer> cand, int w, ScanResult.OverrideType type) {
        // Each resource pack here gets a reversed ModOverride, which is not added to its own
        // override tally.
        for (int c : cand) {
            if (!rp(c)) {
                continue;
            }
            stats[c].lostToMods++;
            stats[c].items++;
            modOverride(c, loc, w, type, true);
        }
    }

    // ---- .mcmeta: haengt an der gewinnenden Resource ----

    private void mcmeta(String loc, List<Integer> cand) {
        // Example: "a/b.png.mcmeta" gives the resource "a/b.png".
        String resource = loc.substring(0, loc.length() - ".mcmeta".length());
        // record is false because filter statistics for the resource are counted when the resource
        // itself is handled.
        List<Integer> resourceCand = visible(resource, false);
        if (resourceCand.isEmpty()) {
            whole(loc, FileKind.MCMETA, cand, "no matching resource"); // keine Resource: wie eigenstaendige Datei
            return;
        }
        // Index of the pack that supplies the resource in game.
        int tw = resourceCand.get(0);
        int eff = -1; // oberstes .mcmeta, das nicht unter der gewinnenden Resource liegt
        for (int c : cand) {
            // Example: .mcmeta candidates [1, 4] with the resource won by pack 2 give eff = 1 and
            // leave pack 4 dead; with candidates [3, 4] no .mcmeta applies.
            if (c <= tw) {
                eff = c;
                break;
            }
        }
        // .mcmeta unter der gewinnenden Resource wirken nie
        List<Integer> dead = new ArrayList<>();
        for (int c : cand) {
            // Dead files are counted for resource packs only; a dead .mcmeta from a mod adds to no
            // statistic.
            if (c > tw && rp(c)) {
                dead.add(c);
                stats[c].dead++;
                stats[c].items++;
            }
        }
        // Only .mcmeta files at or above the resource winner take part in the winner-and-loser
        // decision.
        List<Integer> active = new ArrayList<>();
        for (int c : cand) {
            if (c <= tw) {
                active.add(c);
            }
        }
        boolean allIntended = true;
        List<Integer> losers = List.of();
        List<Integer> copies = List.of();
        // When a mod supplies the effective .mcmeta, only the active resource packs lose to it;
        // dead ones were already counted.
        if (eff >= 0 && !rp(eff)) {
            // Das wirksame .mcmeta stammt von einem Mod
            lostToMod(loc, active, eff, ScanResult.OverrideType.FILE);
        } else if (eff >= 0) {
            List<Integer> owners = new ArrayList<>();
            Set<Integer> copySet = new LinkedHashSet<>();
            Set<Integer> loserSet = new LinkedHashSet<>();
            for (int c : active) {
                if (!rp(c)) {
                    continue;
                }
                owners.add(c);
                if (c == eff) {
                    continue;
                }
                if (identical(eff, c, loc)) {
                    copySet.add(c);
                } else {
                    loserSet.add(c);
                }
            }
            // eff is the first active pack and a resource pack here, so it is at position 0 of
            // owners as settle() requires.
            allIntended = settle(owners, eff, copySet, loserSet, FILE);
            losers = new ArrayList<>(loserSet);
            copies = new ArrayList<>(copySet);
        }
        // Mod overrides are recorded over all candidates, dead ones included.
        recordModOverrides(loc, cand, ScanResult.OverrideType.FILE);
        // Without an effective .mcmeta, the record names the pack that supplies the resource.
        int shownWinner = eff >= 0 ? eff : tw;
        if (!losers.isEmpty() || !copies.isEmpty() || !dead.isEmpty()) {
            // The note names the resource's pack only when dead files exist, and adds that nothing
            // applies when no .mcmeta sits at or above it.
            String note = dead.isEmpty() ? null
                : "resource from " + packs.get(tw).title() + (eff < 0 ? ", no .mcmeta applies" : "");
            // With no losers, only the dead files decide the flag; otherwise the losses and the
            // dead files must both be intended.
            boolean intendedFlag = losers.isEmpty()
                ? deadIntended(tw, dead)
                : allIntended && deadIntended(tw, dead);
            fileConflicts.add(new ScanResult.FileConflict(
                loc, FileKind.MCMETA, packs.get(shownWinner).id(),
                ids(losers), ids(copies), ids(dead), note, intendedFlag));
        }
    }

    /**
     * Tote .mcmeta gelten nur als beabsichtigt, wenn die Resource von einem
     * Resource-Pack gewonnen wird, das einen Marker gegen jedes ihrer Packs hat.
     */
    private boolean deadIntended(int textureWinner, List<Integer> dead) {
        // No dead files means nothing unintended, so the result is true.
        if (dead.isEmpty()) {
            return true;
        }
        // A mod that wins the resource carries no markers, so dead files under it never count as
        // intended.
        if (!rp(textureWinner)) {
            return false;
        }
        for (int d : dead) {
            if (covering(textureWinner, d) < 0) {
                return false;
            }
        }
        return true;
    }

    // ---- Sprachdateien: gemergt, konflikt ist key-genau ----

    private void lang(String loc, List<Integer> cand) {
        // Resource packs and mods are split apart; mods are only compared to packs by shared keys.
        List<Integer> rps = new ArrayList<>();
        List<Integer> lookups = new ArrayList<>();
        for (int c : cand) {
            (rp(c) ? rps : lookups).add(c);
        }
        if (rps.isEmpty()) {
            return; // nur Mods: nichts zu bewerten
        }
        Map<Integer, Map<String, String>> data = new LinkedHashMap<>();
        // Keys are compared only when at least two resource packs hold the file; a pack whose file
        // cannot be read is left out of data.
        if (rps.size() >= 2) {
            for (int r : rps) {
                try {
                    Map<String, String> m = rpLang(r, loc, true);
                    if (m != null) {
                        data.put(r, m);
                    }
                } catch (IOException | RuntimeException e) {
                    warnings.add(packs.get(r).id() + ": broken language file " + loc
                        + " (" + e.getMessage() + "), rated as whole file");
                    // A parse failure in any pack drops key-level rating for the whole location
                    // and also skips the mod key comparison below.
                    whole(loc, FileKind.LANG, cand, "broken JSON, rated as whole file");
                    return;
                }
            }
            langKeys(loc, data);
        } else {
            stats[rps.get(0)].items++; // nur ein Resource-Pack: kein Key-Konflikt
            stats[rps.get(0)].effective++;
        }
        // Geteilte Keys mit Mod-Sprachdateien: darunter ueberschreibt das Pack sie, darueber verliert es
        for (int r : rps) {
            // data.get(r) is null when only one resource pack is present, so langOverlap reads the
            // file itself without caching it.
            for (int l : lookups) {
                int shared = langOverlap(r, l, loc, data.get(r));
                if (shared <= 0) {
                    continue;
                }
                // A mod below the pack has its shared keys overridden by the pack; a mod above
                // takes those keys from the pack, each counted as a lost item.
                if (l > r) {
                    modOverride(r, loc, l, ScanResult.OverrideType.LANG_KEY, false, shared);
                } else {
                    stats[r].lostToMods += shared;
                    stats[r].items += shared;
                    modOverride(r, loc, l, ScanResult.OverrideType.LANG_KEY, true, shared);
                }
            }
        }
    }

    private void langKeys(String loc, Map<Integer, Map<String, String>> data) {
        String language = FileKind.language(loc);
        // The union of keys keeps first-seen order: keys of the top pack first, then new keys from
        // lower packs.
        Set<String> keys = new LinkedHashSet<>();
        for (Map<String, String> m : data.values()) {
            keys.addAll(m.keySet());
        }
        for (String key : keys) {
            List<Integer> owners = new ArrayList<>();
            for (Map.Entry<Integer, Map<String, String>> e : data.entrySet()) {
                if (e.getValue().containsKey(key)) {
                    owners.add(e.getKey());
                }
            }
            // owners follows the order of data, which is top first, and is never empty because
            // each key came from at least one file.
            int w = owners.get(0);
            String wText = data.get(w).get(key);
            Set<Integer> copies = new LinkedHashSet<>();
            Set<Integer> losers = new LinkedHashSet<>();
            List<ScanResult.LangLoser> loserTexts = new ArrayList<>();
            for (int k = 1; k < owners.size(); k++) {
                int o = owners.get(k);
                String text = data.get(o).get(key);
                // Equal texts count as copies only when ignoreIdentical is on; otherwise they are
                // losses like any other text.
                if (settings.ignoreIdentical() && wText.equals(text)) {
                    copies.add(o); // gleicher String fuers Spiel: kein Aufhebens
                } else {
                    losers.add(o);
                    loserTexts.add(new ScanResult.LangLoser(packs.get(o).id(), text));
                }
            }
            // settle runs once per key, so every key adds one item to its winner and to each copy
            // or loser.
            boolean allIntended = settle(owners, w, copies, losers, LANG);
            // Unlike whole files, a key whose other holders are only copies gets no conflict
            // record.
            if (!losers.isEmpty()) {
                langConflicts.add(new ScanResult.LangConflict(
                    loc, language, key, packs.get(w).id(), wText, loserTexts, allIntended));
            }
        }
    }

    private Map<String, String> rpLang(int r, String loc, boolean keep) throws IOException {
        // The cache key includes size and checksum when known, so a changed file is parsed again.
        String key = fileKey(r, loc);
        Map<String, String> m = cache.langFiles.get(key);
        if (m != null) {
            return m;
        }
        byte[] bytes = content.read(r, loc);
        // An unreadable file gives a warning and null; the callers then skip this pack for the
        // file.
        if (bytes == null) {
            warnings.add(packs.get(r).id() + ": cannot read " + loc);
            return null;
        }
        m = JsonMergers.lang(bytes);
        // keep is false for lookups made only to count mod overlaps, which keeps those parses out
        // of the shared cache.
        if (keep) {
            cache.langFiles.put(key, m);
        }
        return m;
    }

    /** Anzahl geteilter Keys zwischen einem Resource-Pack und einer Mod-Sprachdatei. */
    private int langOverlap(int r, int l, String loc, Map<String, String> rData) {
        // The cached count is keyed by the pack's file key plus the mod's id only, not by the mod
        // file's size or checksum.
        String key = fileKey(r, loc) + "|" + packs.get(l).id();
        Integer cached = cache.langOverlap.get(key);
        if (cached != null) {
            return cached;
        }
        int shared = 0;
        try {
            // The pack's keys come from the data already parsed when available, otherwise from a
            // non-caching read.
            Map<String, String> mine = rData != null ? rData : rpLang(r, loc, false);
            byte[] bytes = content.read(l, loc);
            if (mine != null && bytes != null) {
                for (String k : JsonMergers.lang(bytes).keySet()) {
                    if (mine.containsKey(k)) {
                        shared++;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // On a read or parse failure a warning is added, and the count reached so far is still
            // cached and returned.
            warnings.add(packs.get(l).id() + ": cannot read language file " + loc
                + " (" + e.getMessage() + ")");
        }
        cache.langOverlap.put(key, shared);
        return shared;
    }

    private String fileKey(int i, String loc) {
        FileEntry e = indexes.get(i).files().get(loc);
        String base = packs.get(i).id() + "|" + loc;
        // Example: a known entry gives "id|loc|size|crc", an unknown one just "id|loc".
        return e != null && e.known() ? base + "|" + e.size() + "|" + e.crc() : base;
    }

    // ---- sounds.json: Ersetzung je Sound-Event ----

    private void sounds(String loc, List<Integer> cand) {
        // A single holder cannot conflict; it counts as effective only if it is a resource pack.
        if (cand.size() == 1) {
            if (rp(cand.get(0))) {
                stats[cand.get(0)].items++; // eine Version, nichts zu tun
                stats[cand.get(0)].effective++;
            }
            return;
        }
        // Byteweise identische sounds.json sind Kopien, kein Konflikt
        // (nur wo die Einstellung es will)
        List<Integer> withoutCopies = new ArrayList<>();
        for (int c : cand) {
            // Only resource packs can be copies, and only of a higher resource pack; the top
            // candidate is never a copy.
            int original = rp(c) ? higherIdentical(loc, cand, c) : -1;
            if (original < 0) {
                withoutCopies.add(c);
            } else {
                stats[c].items++;
                stats[c].copies++;
                stats[c].copiesOf.merge(packs.get(original).id(), 1, Integer::sum);
            }
        }
        // When all other holders were copies, the one remaining is effective.
        if (withoutCopies.size() == 1) {
            if (rp(withoutCopies.get(0))) {
                stats[withoutCopies.get(0)].items++;
                stats[withoutCopies.get(0)].effective++;
            }
            return;
        }
        cand = withoutCopies;

        Map<Integer, Map<String, JsonMergers.SoundEvent>> data = new LinkedHashMap<>();
        for (int c : cand) {
            try {
                String key = fileKey(c, loc);
                Map<String, JsonMergers.SoundEvent> parsed = cache.soundFiles.get(key);
                if (parsed == null) {
                    byte[] bytes = content.read(c, loc);
                    // An unreadable file is left out of data, so its events take no part in the
                    // comparison.
                    if (bytes == null) {
                        warnings.add(packs.get(c).id() + ": cannot read " + loc);
                        continue;
                    }
                    parsed = JsonMergers.sounds(bytes);
                    cache.soundFiles.put(key, parsed);
                }
                data.put(c, parsed);
            } catch (IOException | RuntimeException e) {
                warnings.add(packs.get(c).id() + ": broken sounds.json " + loc
                    + " (" + e.getMessage() + "), rated as merged file");
                // A parse failure in any pack drops event-level rating for the whole location;
                // merged() then counts the remaining candidates as copies or effective.
                merged(loc, cand);
                return;
            }
        }
        // Event ids are reported as namespace:event, using the namespace of the file's location.
        String ns = Locations.namespace(loc);
        Set<String> events = new LinkedHashSet<>();
        for (Map<String, JsonMergers.SoundEvent> m : data.values()) {
            events.addAll(m.keySet());
        }
        for (String event : events) {
            List<Integer> owners = new ArrayList<>();
            for (Map.Entry<Integer, Map<String, JsonMergers.SoundEvent>> e : data.entrySet()) {
                if (e.getValue().containsKey(event)) {
                    owners.add(e.getKey());
                }
            }
            String eventId = ns + ":" + event;
            // Events are treated as merged downward until the first owner whose definition sets
            // replace; everything below that owner is replaced.
            int killer = -1; // oberstes Pack oder Mod, dessen Event tiefere ersetzt
            List<String> replaced = new ArrayList<>();
            List<String> lostSounds = new ArrayList<>();
            boolean allIntended = true;
            // Example: owners [0, 2, 5] where pack 2 replaces: packs 0 and 2 are effective and
            // pack 5 loses to pack 2; owners above the killer win nothing.
            for (int o : owners) {
                if (killer < 0) {
                    if (rp(o)) {
                        stats[o].items++;
                        stats[o].effective++;
                    }
                    if (data.get(o).get(event).replace()) {
                        killer = o;
                    }
                } else if (rp(killer) && rp(o)) {
                    replaced.add(packs.get(o).id());
                    lostSounds.addAll(data.get(o).get(event).sounds());
                    stats[o].lostSoundEvents++;
                    stats[o].items++;
                    stats[o].losesTo.merge(packs.get(killer).id(), 1, Integer::sum);
                    stats[killer].winsAgainst.merge(packs.get(o).id(), 1, Integer::sum);
                    pair(killer, o)[SOUND]++;
                    checkReversed(killer, o);
                    if (covering(killer, o) >= 0) {
                        stats[o].intendedLosses++;
                    } else {
                        stats[o].losses++;
                        allIntended = false;
                    }
                } else if (rp(killer)) {
                    // Das Pack ersetzt das Event eines Mods
                    modOverride(killer, eventId, o, ScanResult.OverrideType.SOUND_EVENT, false);
                } else if (rp(o)) {
                    // Ein Mod ersetzt das Event des Packs
                    stats[o].lostToMods++;
                    stats[o].items++;
                    modOverride(o, eventId, killer, ScanResult.OverrideType.SOUND_EVENT, true);
                }
            }
            // The killer earns one plain or intended win per replaced event; an event with no
            // replaced packs is not recorded.
            if (!replaced.isEmpty()) {
                if (allIntended) {
                    stats[killer].intendedSoundEvents++;
                    stats[killer].intendedWins++;
                } else {
                    stats[killer].replacedSoundEvents++;
                    stats[killer].wins++;
                }
                soundReplacements.add(new ScanResult.SoundReplacement(
                    eventId, packs.get(killer).id(), replaced, lostSounds, allIntended));
            }
        }
    }

    // ---- Im Spiel zusammengefuehrte Dateien: nur Kopien und Wirksamkeit zaehlen ----

    private void merged(String loc, List<Integer> cand) {
        for (int c : cand) {
            if (!rp(c)) {
                continue;
            }
            // Each resource pack counts one item, as a copy of a higher resource pack or as
            // effective; mods add nothing.
            int original = higherIdentical(loc, cand, c);
            stats[c].items++;
            if (original >= 0) {
                stats[c].copies++;
                stats[c].copiesOf.merge(packs.get(original).id(), 1, Integer::sum);
            } else {
                stats[c].effective++;
            }
        }
    }

    /** Erster Resource-Pack darueber mit identischen Bytes (Kopien-Regel), sonst -1. */
    private int higherIdentical(String loc, List<Integer> cand, int c) {
        // Candidates are in ascending order, so the loop stops at the first one that is not above
        // c.
        for (int h : cand) {
            if (h >= c) {
                break;
            }
            if (rp(h) && identical(h, c, loc)) {
                return h;
            }
        }
        return -1;
    }

    // ---- Konsequenzen einer gewonnenen Datei ----

    /**
     * Bucht Verluste, Siege, Paarkonkurrenzen und Kopien einer entschiedenen
     * Datei zwischen Resource-Packs.
     *
     * <p>Ein Verlust gilt nur als beabsichtigt, wenn jedes darueber liegende
     * Nicht-Kopie-Pack einen Marker gegen den Verlierer hat.
     *
     * @return true, wenn es Verluste gibt und jeder davon beabsichtigt ist
     */
    private boolean settle(List<Integer> owners, int winner, Set<Integer> copies, Set<Integer> losers, int slot) {
        // Starts true only when there are losers, so a file without losses never reports as all
        // intended.
        boolean allIntended = !losers.isEmpty();
        for (int pos = 0; pos < owners.size(); pos++) {
            int l = owners.get(pos);
            if (!losers.contains(l)) {
                continue;
            }
            boolean lossIntended = true;
            // Each non-copy owner above a loser counts a pair competition, losers above it
            // included, so all of them need a marker for the loss to be intended.
            for (int up = 0; up < pos; up++) {
                int u = owners.get(up);
                if (copies.contains(u)) {
                    continue; // Kopien des Gewinners zaehlen nicht als Gegner
                }
                pair(u, l)[slot]++;
                checkReversed(u, l);
                if (covering(u, l) < 0) {
                    lossIntended = false;
                }
            }
            // The loss is booked against the winner alone, even when other owners above also
            // outrank the loser.
            stats[l].items++;
            stats[l].losesTo.merge(packs.get(winner).id(), 1, Integer::sum);
            if (lossIntended) {
                stats[l].intendedLosses++;
            } else {
                stats[l].losses++;
                allIntended = false;
            }
        }
        // Each non-copy owner, a loser included, is credited against every loser below it, with at
        // most one plain or intended win per file.
        for (int pos = 0; pos < owners.size(); pos++) {
            int u = owners.get(pos);
            if (copies.contains(u)) {
                continue;
            }
            boolean beatPlain = false;
            boolean beatIntended = false;
            // Example: owners [0, 1, 3] with copies {1} and losers {3}: pair (0, 3) is counted,
            // pack 1 is skipped, and only pack 0 wins.
            for (int low = pos + 1; low < owners.size(); low++) {
                int l = owners.get(low);
                if (!losers.contains(l)) {
                    continue;
                }
                stats[u].winsAgainst.merge(packs.get(l).id(), 1, Integer::sum);
                if (covering(u, l) >= 0) {
                    beatIntended = true;
                } else {
                    beatPlain = true;
                }
            }
            if (beatPlain) {
                stats[u].wins++;
            } else if (beatIntended) {
                stats[u].intendedWins++;
            }
        }
        // Copies count as items but not as effective, which lets summary() detect packs made only
        // of copies.
        for (int c : copies) {
            stats[c].copies++;
            stats[c].items++;
            stats[c].copiesOf.merge(packs.get(winner).id(), 1, Integer::sum);
        }
        // The winner is assumed to be owners[0]; it counts one effective item per file or key.
        stats[winner].items++;
        stats[winner].effective++;
        return allIntended;
    }

    // ---- Hilfen ----

    private long key(int upper, int lower) {
        // Unique for 0 <= lower < n; the long cast keeps upper * n from overflowing int. Example:
        // n = 5, upper 2, lower 4 give 14.
        return (long) upper * packs.size() + lower;
    }

    private int[] pair(int upper, int lower) {
        // A new pair starts at zero in all four slots.
        return pairCounts.computeIfAbsent(key(upper, lower), k -> new int[4]);
    }

    /**
     * Returns the covering marker's value, negative when none covers upper against lower.
     */
    private int covering(int upper, int lower) {
        return coverMemo.computeIfAbsent(key(upper, lower),
            k -> intended.covering(packs.get(upper).id(), packs.get(lower).id()));
    }

    /**
     * A result of zero or more means a marker expects the pair the other way round.
     */
    private int reversing(int upper, int lower) {
        return reverseMemo.computeIfAbsent(key(upper, lower),
            k -> intended.reversing(packs.get(upper).id(), packs.get(lower).id()));
    }

    /** Markiert beide Packs eines gegen den Marker konkurrierenden Paars. */
    private void checkReversed(int upper, int lower) {
        // Both packs get AGAINST_MARKING in summary() unless one is completely covered.
        if (reversing(upper, lower) >= 0) {
            stats[upper].againstMarking = true;
            stats[lower].againstMarking = true;
        }
    }

    private List<ScanResult.PairConflict> pairs() {
        List<ScanResult.PairConflict> out = new ArrayList<>();
        List<Long> keys = new ArrayList<>(pairCounts.keySet());
        // Sorting the keys orders the pairs by upper pack, then by lower pack.
        Collections.sort(keys);
        for (long k : keys) {
            // Reverses key(): 14 / 5 = 2 and 14 % 5 = 4.
            int u = (int) (k / packs.size());
            int l = (int) (k % packs.size());
            int[] c = pairCounts.get(k);
            // The pair is reported as intended when a covering marker exists, along with that
            // marker's value.
            int m = covering(u, l);
            out.add(new ScanResult.PairConflict(
                packs.get(u).id(), packs.get(l).id(),
                c[FILE], c[LANG], c[SOUND], c[FILTER],
                m >= 0, m, reversing(u, l) >= 0));
        }
        return out;
    }

    private List<ScanResult.MarkingState> markingStates() {
        List<ScanResult.MarkingState> out = new ArrayList<>();
        List<IntendedMarking> list = intended.markings();
        for (int i = 0; i < list.size(); i++) {
            IntendedMarking m = list.get(i);
            List<Integer> winners = new ArrayList<>();
            List<Integer> losers = new ArrayList<>();
            // Only resource packs can match a marker's winner or loser pattern.
            for (int p = 0; p < packs.size(); p++) {
                if (!rp(p)) {
                    continue;
                }
                if (PackNames.matches(m.winner(), packs.get(p).id())) {
                    winners.add(p);
                }
                if (PackNames.matches(m.loser(), packs.get(p).id())) {
                    losers.add(p);
                }
            }
            // A missing side is reported as null; a matched side is reported by its first match.
            if (winners.isEmpty() || losers.isEmpty()) {
                out.add(new ScanResult.MarkingState(i, m, ScanResult.MarkingStatus.PACK_NOT_ACTIVE,
                    winners.isEmpty() ? null : packs.get(winners.get(0)).id(),
                    losers.isEmpty() ? null : packs.get(losers.get(0)).id(), 0));
                continue;
            }
            ScanResult.MarkingState state = null;
            for (int w : winners) {
                for (int l : losers) {
                    if (w == l) {
                        continue;
                    }
                    // If several pairs match, the last one in loop order decides the state and its
                    // count.
                    int[] forward = pairCounts.get(key(w, l));
                    if (forward != null) {
                        state = new ScanResult.MarkingState(i, m, ScanResult.MarkingStatus.WORKS,
                            packs.get(w).id(), packs.get(l).id(), sum(forward));
                    }
                }
            }
            // Pairs competing the other way round are checked only when no pair matches in the
            // marked direction.
            if (state == null) {
                for (int w : winners) {
                    for (int l : losers) {
                        int[] backward = w == l ? null : pairCounts.get(key(l, w));
                        if (backward != null) {
                            state = new ScanResult.MarkingState(i, m, ScanResult.MarkingStatus.REVERSED,
                                packs.get(w).id(), packs.get(l).id(), sum(backward));
                        }
                    }
                }
            }
            // Reported with the first matching winner and loser and a count of zero.
            if (state == null) {
                // Beide Packs aktiv, beruehren sich aber in keiner ihrer Dateien
                state = new ScanResult.MarkingState(i, m, ScanResult.MarkingStatus.NO_CONFLICT,
                    packs.get(winners.get(0)).id(), packs.get(losers.get(0)).id(), 0);
            }
            out.add(state);
        }
        return out;
    }

    /**
     * Totals the file, key, sound event and filter counts of a pair.
     */
    private static int sum(int[] c) {
        int s = 0;
        for (int v : c) {
            s += v;
        }
        return s;
    }

    /**
     * Every pack that is not a resource pack is handled as a mod here.
     */
    private boolean rp(int i) {
        return packs.get(i).isResourcePack();
    }

    private List<String> ids(Collection<Integer> indexes) {
        List<String> out = new ArrayList<>(indexes.size());
        for (int i : indexes) {
            out.add(packs.get(i).id());
        }
        return out;
    }

    private boolean identical(int a, int b, String loc) {
        // With the setting off, no two files are ever treated as copies.
        if (!settings.ignoreIdentical()) {
            return false;
        }
        FileEntry ea = indexes.get(a).files().get(loc);
        FileEntry eb = indexes.get(b).files().get(loc);
        // A pack without an entry for this location is never identical.
        return ea != null && ea.sameContent(eb);
    }

    /**
     * Notiert fuer jedes Resource-Pack unter den Kandidaten die tiefer
     * liegenden Mods, deren Datei es ueberschreibt.
     */
    private void recordModOverrides(String loc, List<Integer> cand, ScanResult.OverrideType type) {
        // Example: candidates [rp 0, mod 1, rp 2, mod 3]: pack 0 overrides mods 1 and 3, and pack
        // 2 overrides mod 3.
        for (int a = 0; a < cand.size(); a++) {
            int r = cand.get(a);
            if (!rp(r)) {
                continue;
            }
            for (int b = a + 1; b < cand.size(); b++) {
                if (!rp(cand.get(b))) {
                    modOverride(r, loc, cand.get(b), type, false);
                }
            }
        }
    }

    private void modOverride(int pack, String location, int target, ScanResult.OverrideType type, boolean reversed) {
        modOverride(pack, location, target, type, reversed, 1);
    }

    private void modOverride(
        int pack, String location, int target, ScanResult.OverrideType type, boolean reversed, int count
    ) {
        PackRef t = packs.get(target);
        modOverrides.add(new ScanResult.ModOverride(packs.get(pack).id(), location, t.id(),
            t.ownerKey(), t.ownerName(), type, reversed, count));
        // Reversed entries, where a mod beats the pack, are recorded but not added to the pack's
        // own override counts.
        if (!reversed) {
            stats[pack].modOverrides += count;
            stats[pack].modOverridesByOwner.merge(t.ownerKey(), count, Integer::sum);
        }
    }

    /** Statistik-Sammelstelle eines Packs. */
    private static final class Stats {
        /**
         * Each file, language key, sound event, hidden file or lost key counts one item for every
         * pack it touches.
         */
        int items;
        int effective;
        int wins;
        int losses;
        int intendedWins;
        int intendedLosses;
        int dead;
        int copies;
        int hiddenByFilter;
        int hidesOthers;
        int replacedSoundEvents;
        int intendedSoundEvents;
        int lostSoundEvents;
        int lostToMods;
        int modOverrides;
        /**
         * Set by checkReversed; it outranks every status except complete coverage.
         */
        boolean againstMarking;
        /**
         * Keyed by pack id and counted per file, key or event.
         */
        final Map<String, Integer> winsAgainst = new LinkedHashMap<>();
        final Map<String, Integer> losesTo = new LinkedHashMap<>();
        final Map<String, Integer> copiesOf = new LinkedHashMap<>();
        /**
         * Sorted by owner key, so the summary lists owners in a fixed order.
         */
        final Map<String, Integer> modOverridesByOwner = new TreeMap<>();

        ScanResult.PackSummary summary(PackRef ref, PackIndex index) {
            PackStatus status = PackStatus.NO_CONFLICT;
            // A resource pack is covered when it had items but none of them took effect.
            boolean covered = ref.isResourcePack() && items > 0 && effective == 0;
            if (ref.isResourcePack()) {
                // The checks are ordered by priority: coverage, marker conflicts, sound
                // replacements, plain wins and losses, then intended-only results.
                if (covered) {
                    status = PackStatus.COMPLETELY_COVERED;
                } else if (againstMarking) {
                    status = PackStatus.AGAINST_MARKING;
                } else if (replacedSoundEvents > 0) {
                    status = PackStatus.REPLACES_SOUNDS;
                } else if (wins > 0 && losses > 0) {
                    status = PackStatus.WINS_AND_LOSES;
                } else if (wins > 0) {
                    status = PackStatus.WINS;
                } else if (losses > 0) {
                    status = PackStatus.LOSES;
                } else if (intendedWins > 0 || intendedLosses > 0 || intendedSoundEvents > 0) {
                    status = PackStatus.INTENDED_ONLY;
                }
            }
            // Covered packs whose every item was a copy are flagged separately.
            boolean onlyCopies = covered && copies == items;
            // The maps are passed as read-only views of this Stats object.
            return new ScanResult.PackSummary(ref.id(), ref.title(), ref.role(), index.kind(),
                index.approximate(), ref.hidden(), index.files().size(), status,
                wins, losses, intendedWins, intendedLosses, dead, copies,
                hiddenByFilter, hidesOthers, replacedSoundEvents, intendedSoundEvents, lostSoundEvents,
                lostToMods, modOverrides, againstMarking, onlyCopies,
                Collections.unmodifiableMap(winsAgainst), Collections.unmodifiableMap(losesTo),
                Collections.unmodifiableMap(copiesOf), Collections.unmodifiableMap(modOverridesByOwner),
                ref.modId(), ref.parentId(), ref.injected(), ref.injectedBy());
        }
    }
}
