package com.selberio.packscope.gui.model;

import com.selberio.packscope.core.FileKind;
import com.selberio.packscope.core.ScanResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * One pack's share of a result. Groups follow the result's pairs: one per counterpart pack, with
 * the pair's counts and the items behind them. Lists are built on first use.
 */
public final class ConflictView {

    public enum ItemKind { FILE, LANG_KEY, SOUND_EVENT, FILTERED }

    /**
     * A file, language key, sound event or filtered file behind a pair. {@code source} is the
     * result entry it came from; {@code dead} marks a .mcmeta without effect.
     */
    public record Item(ItemKind kind, String location, @Nullable String langKey, boolean dead,
            boolean blockstate, Object source, FileCategory category, String searchText) {
    }

    /** The pack's overrides of one mod's (or vanilla's) resources; counts add up the items' counts. */
    public record ModGroup(String ownerKey, String ownerName, int count, int reversed,
            List<ScanResult.ModOverride> items) {
    }

    /** The conflicts between this pack and one counterpart, upper (winner) over lower (loser). */
    public static final class Group {
        private final ScanResult result;
        private final ScanResult.PairConflict pair;
        private final boolean overrides;
        @Nullable private List<Item> items;

        Group(ScanResult result, ScanResult.PairConflict pair, boolean overrides) {
            this.result = result;
            this.pair = pair;
            this.overrides = overrides;
        }

        /** Whether this pack is the upper one. */
        public boolean overrides() { return overrides; }
        public String counterpart() { return overrides ? pair.lower() : pair.upper(); }
        public String winner() { return pair.upper(); }
        public String loser() { return pair.lower(); }
        public boolean intended() { return pair.intended(); }
        /** Index of the covering marking, negative when none. */
        public int marking() { return pair.markingIndex(); }
        public boolean againstMarking() { return pair.againstMarking(); }
        public int total() { return pair.total(); }
        public int files() { return pair.files(); }
        public int langKeys() { return pair.langKeys(); }
        public int soundEvents() { return pair.soundEvents(); }
        public int filtered() { return pair.filtered(); }

        /**
         * The entries the resolver counted for this pair: a loss counts against every differing
         * owner above the loser, not only the winner. Dead .mcmeta files under the winner are
         * listed as well, uncounted like in the pair.
         */
        public List<Item> items() {
            if (items == null) {
                items = List.copyOf(build());
            }
            return items;
        }

        private List<Item> build() {
            String up = winner();
            String low = loser();
            List<Item> out = new ArrayList<>();
            for (ScanResult.FileConflict fc : result.fileConflicts()) {
                int at = fc.losers().indexOf(low);
                boolean lost = at >= 0 && (fc.winner().equals(up) || fc.losers().subList(0, at).contains(up));
                if (lost || (fc.winner().equals(up) && fc.dead().contains(low))) {
                    out.add(new Item(ItemKind.FILE, fc.location(), null, !lost,
                            fc.kind() == FileKind.BLOCKSTATE, fc, FileCategory.of(fc.location()), fc.location()));
                }
            }
            for (ScanResult.LangConflict lc : result.langConflicts()) {
                if (lostTo(lc, up, low)) {
                    out.add(new Item(ItemKind.LANG_KEY, lc.location(), lc.key(), false, false, lc,
                            FileCategory.LANG, lc.key() + " " + lc.winnerText() + " " + lc.location()));
                }
            }
            for (ScanResult.SoundReplacement sr : result.soundReplacements()) {
                if (sr.pack().equals(up) && sr.replacedPacks().contains(low)) {
                    out.add(new Item(ItemKind.SOUND_EVENT, sr.event(), null, false, false, sr,
                            FileCategory.SOUNDS, sr.event() + " " + String.join(" ", sr.lostSounds())));
                }
            }
            for (ScanResult.FilteredFile ff : result.filtered()) {
                if (ff.filterPack().equals(up) && ff.hiddenPacks().contains(low)) {
                    out.add(new Item(ItemKind.FILTERED, ff.location(), null, false, false, ff,
                            FileCategory.of(ff.location()), ff.location()));
                }
            }
            return out;
        }

        private static boolean lostTo(ScanResult.LangConflict lc, String up, String low) {
            if (lc.winner().equals(up)) {
                return lc.losers().stream().anyMatch(l -> l.pack().equals(low));
            }
            // The upper pack lost the key as well, but still sits above the lower one.
            boolean upperSeen = false;
            for (ScanResult.LangLoser l : lc.losers()) {
                if (l.pack().equals(low)) {
                    return upperSeen;
                }
                upperSeen |= l.pack().equals(up);
            }
            return false;
        }
    }

    private final ScanResult result;
    private final String packId;
    @Nullable private List<Group> overrides;
    @Nullable private List<Group> overriddenBy;
    @Nullable private List<ModGroup> modGroups;

    private ConflictView(ScanResult result, String packId) {
        this.result = result;
        this.packId = packId;
    }

    public static ConflictView of(ScanResult result, String packId) {
        return new ConflictView(result, packId);
    }

    /** Groups where this pack wins, the largest first. */
    public List<Group> overrides() {
        if (overrides == null) {
            overrides = groups(true);
        }
        return overrides;
    }

    /** Groups where this pack loses, the largest first. */
    public List<Group> overriddenBy() {
        if (overriddenBy == null) {
            overriddenBy = groups(false);
        }
        return overriddenBy;
    }

    private List<Group> groups(boolean upper) {
        List<Group> out = new ArrayList<>();
        for (ScanResult.PairConflict p : result.pairs()) {
            if ((upper ? p.upper() : p.lower()).equals(packId)) {
                out.add(new Group(result, p, upper));
            }
        }
        // Stable: equal totals keep the result's pair order.
        out.sort(Comparator.comparingInt(Group::total).reversed());
        return List.copyOf(out);
    }

    /** The pack's pairs that go against a marking, in either direction. */
    public List<ScanResult.PairConflict> againstMarking() {
        return pairs(ScanResult.PairConflict::againstMarking);
    }

    /** Whether a pair of this pack is not yet intended. */
    public boolean hasOpenPairs() {
        return !pairs(p -> !p.intended()).isEmpty();
    }

    private List<ScanResult.PairConflict> pairs(Predicate<ScanResult.PairConflict> test) {
        return result.pairs().stream()
                .filter(p -> (p.upper().equals(packId) || p.lower().equals(packId)) && test.test(p)).toList();
    }

    /** Sound events this pack replaces. */
    public List<ScanResult.SoundReplacement> replacedSounds() {
        return result.soundReplacements().stream().filter(s -> s.pack().equals(packId)).toList();
    }

    /** Files this pack's filter hides in lower packs. */
    public List<ScanResult.FilteredFile> hides() {
        return result.filtered().stream().filter(f -> f.filterPack().equals(packId)).toList();
    }

    /** File conflicts with identical copies where this pack is the winner or a copy. */
    public List<ScanResult.FileConflict> harmless() {
        return result.fileConflicts().stream().filter(c -> !c.harmless().isEmpty()
                && (c.winner().equals(packId) || c.harmless().contains(packId))).toList();
    }

    /** The pack's mod overrides per owner, the largest first; the first name seen per owner is kept. */
    public List<ModGroup> modGroups() {
        if (modGroups == null) {
            Map<String, List<ScanResult.ModOverride>> byOwner = new LinkedHashMap<>();
            for (ScanResult.ModOverride mo : result.modOverrides()) {
                if (mo.pack().equals(packId)) {
                    byOwner.computeIfAbsent(mo.ownerKey(), k -> new ArrayList<>()).add(mo);
                }
            }
            List<ModGroup> out = new ArrayList<>();
            byOwner.forEach((owner, list) -> {
                int count = 0;
                int reversed = 0;
                for (ScanResult.ModOverride mo : list) {
                    count += mo.count();
                    reversed += mo.reversed() ? mo.count() : 0;
                }
                out.add(new ModGroup(owner, list.get(0).ownerName(), count, reversed, List.copyOf(list)));
            });
            out.sort(Comparator.comparingInt(ModGroup::count).reversed());
            modGroups = List.copyOf(out);
        }
        return modGroups;
    }
}
