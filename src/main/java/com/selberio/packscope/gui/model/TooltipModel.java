package com.selberio.packscope.gui.model;

import com.selberio.packscope.core.PackStatus;
import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.core.ScanResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the hover-tooltip content as {@link Line} data: pack headline (status + "only provides X"
 * detail + conflicts), "overrides"/"overridden by" pack lists, one "intended" line per intended
 * pairing, sorted descending by override count, at most {@link #SHOWN_PACKS} rows, with a
 * "+ N more" line beyond; then (only when showing mod overrides is enabled) the per-pack
 * mod-override detail lines, and finally the click hint.
 */
public final class TooltipModel {

    private TooltipModel() {}

    /** The max number of pack rows shown per direction and the max intended-override rows shown. */
    public static final int SHOWN_PACKS = 3;

    /** Placeholder tooltip while a pack is still being checked. */
    public static List<Line> checking() {
        return List.of(Line.of(Line.Tone.GREY, "packscope.status.checking"));
    }

    /**
     * Returns an empty list when the result has no summary for packId; otherwise the click hint is
     * always the last line.
     */
    public static List<Line> build(
            final ScanResult result,
            final String packId,
            final PackscopeSettings settings,
            final String lang
    ) {
        final ScanResult.PackSummary s = result.summary(packId);
        final List<Line> lines = new ArrayList<>();
        // An unknown pack gets no lines at all, not even the click hint.
        if (s == null) return lines;
        final Names names = new Names(result);
        final ConflictView view = ConflictView.of(result, packId);

        lines.add(Line.of(StatusLook.tone(s.status()), StatusLook.key(s.status())));

        // A completely covered pack either only provides copies of other packs or is simply covered.
        if (s.status() == PackStatus.COMPLETELY_COVERED) {
            if (s.onlyCopies()) {
                lines.add(Line.of(Line.Tone.RED, "packscope.tooltip.only_copies",
                        topNames(s.copiesOf(), names, lang)));
            } else {
                lines.add(Line.of(Line.Tone.RED, "packscope.tooltip.covered"));
            }
        }

        for (ScanResult.PairConflict p : view.againstMarking()) {
            lines.add(Line.of(Line.Tone.YELLOW, "packscope.tooltip.against_marking",
                    names.display(p.lower()), names.display(p.upper())));
        }
        if (s.replacedSoundEvents() > 0) {
            lines.add(Line.of(Line.Tone.YELLOW, "packscope.tooltip.replaces_sounds",
                    Counts.count("sound_events", s.replacedSoundEvents(), lang)));
        }

        // Intended groups are left out here and listed on their own lines below, so no group shows
        // up twice.
        final List<ConflictView.Group> over = view.overrides().stream()
                .filter(group -> !group.intended()).toList();
        final List<ConflictView.Group> under = view.overriddenBy().stream()
                .filter(group -> !group.intended()).toList();
        groupList(lines, "packscope.tooltip.overrides", over, names, lang, Line.Tone.NEUTRAL);
        groupList(lines, "packscope.tooltip.overridden_by", under, names, lang, Line.Tone.NEUTRAL);

        // Intended pairings from both directions, largest first.
        final List<ConflictView.Group> intended = new ArrayList<>();
        view.overrides().stream().filter(ConflictView.Group::intended).forEach(intended::add);
        view.overriddenBy().stream().filter(ConflictView.Group::intended).forEach(intended::add);
        // The sort is stable, so on equal totals the overrides groups stay ahead of the
        // overridden-by groups, each in the view's order.
        intended.sort(Comparator.comparingInt(ConflictView.Group::total).reversed());
        for (int i = 0; i < intended.size() && i < SHOWN_PACKS; i++) {
            final ConflictView.Group g = intended.get(i);
            lines.add(Line.of(Line.Tone.GREY,
                    g.overrides() ? "packscope.tooltip.intended_overrides"
                            : "packscope.tooltip.intended_overridden",
                    Counts.parts(g, lang), names.display(g.counterpart())));
        }
        // Example: 5 intended groups give 3 rows and then a "more" line with 2.
        if (intended.size() > SHOWN_PACKS) {
            lines.add(Line.of(Line.Tone.GREY, "packscope.tooltip.more_packs",
                    Numbers.format(intended.size() - SHOWN_PACKS, lang)));
        }

        // Each mod line also needs a positive count, so turning the setting on does not always add
        // lines.
        if (settings.showModOverridesInTooltip()) {
            if (s.modOverrides() > 0) {
                // Owner display names come from ScanResult.modOverrides(); the first name per owner key wins.
                final Map<String, String> ownerNames = new HashMap<>();
                for (ScanResult.ModOverride mo : result.modOverrides()) {
                    ownerNames.putIfAbsent(mo.ownerKey(), mo.ownerName());
                }
                lines.add(Line.of(Line.Tone.GREY, "packscope.tooltip.mod_overrides",
                        Counts.count("items", s.modOverrides(), lang),
                        topOwners(s.modOverridesByOwner(), ownerNames, lang)));
            }
            if (s.lostToMods() > 0) {
                lines.add(Line.of(Line.Tone.GREY, "packscope.tooltip.lost_to_mods",
                        Counts.count("items", s.lostToMods(), lang)));
            }
        }

        lines.add(Line.of(Line.Tone.DARK_GREY, "packscope.tooltip.click"));
        return lines;
    }

    /**
     * Parent-row rollup: the first present of completely-covered > against-marking >
     * replaces-sounds, else the wins/loses aggregation, else intended-only or no conflict.
     */
    public static PackStatus parentStatus(final List<PackStatus> children) {
        // The order of this list sets the priority: covered beats against-marking, which beats
        // replaces-sounds.
        for (PackStatus w : List.of(PackStatus.COMPLETELY_COVERED, PackStatus.AGAINST_MARKING,
                PackStatus.REPLACES_SOUNDS)) {
            if (children.contains(w)) return w;
        }
        boolean wins = false;
        boolean loses = false;
        for (PackStatus s : children) {
            // WINS_AND_LOSES sets both flags, so one such child makes the parent WINS_AND_LOSES.
            if (s == PackStatus.WINS || s == PackStatus.WINS_AND_LOSES) wins = true;
            if (s == PackStatus.LOSES || s == PackStatus.WINS_AND_LOSES) loses = true;
        }
        if (wins && loses) return PackStatus.WINS_AND_LOSES;
        if (wins) return PackStatus.WINS;
        if (loses) return PackStatus.LOSES;
        // An empty list, or one holding only NO_CONFLICT, gives NO_CONFLICT.
        return children.contains(PackStatus.INTENDED_ONLY)
                ? PackStatus.INTENDED_ONLY : PackStatus.NO_CONFLICT;
    }

    /**
     * Parent section tooltip: the rolled-up status, a children count line, then one line per
     * child (name + its own status label).
     */
    public static List<Line> buildParent(final ScanResult result, final List<String> childIds, final String lang) {
        final List<Line> lines = new ArrayList<>();
        final Names names = new Names(result);
        final List<PackStatus> statuses = new ArrayList<>();
        final List<Line> rows = new ArrayList<>();
        for (String id : childIds) {
            final ScanResult.PackSummary s = result.summary(id);
            // Children with no summary are skipped, so they count toward neither the rollup nor
            // the children line.
            if (s == null) continue;
            statuses.add(s.status());
            rows.add(Line.of(Line.Tone.NEUTRAL, "packscope.tooltip.child", names.display(id),
                    Line.of(StatusLook.tone(s.status()), StatusLook.key(s.status()))));
        }
        final PackStatus status = parentStatus(statuses);
        lines.add(Line.of(StatusLook.tone(status), StatusLook.key(status)));
        // This counts only the children that have a summary, which can be fewer than childIds.
        lines.add(Line.of(Line.Tone.NEUTRAL, "packscope.tooltip.children", Numbers.format(rows.size(), lang)));
        lines.addAll(rows);
        lines.add(Line.of(Line.Tone.DARK_GREY, "packscope.tooltip.click"));
        return lines;
    }

    /**
     * Adds nothing for an empty list. Groups appear in the given order and are not sorted here.
     */
    private static void groupList(
            final List<Line> lines,
            final String header,
            final List<ConflictView.Group> groups,
            final Names names,
            final String lang,
            final Line.Tone tone
    ) {
        if (groups.isEmpty()) return;
        lines.add(Line.of(tone, header));
        for (int i = 0; i < groups.size() && i < SHOWN_PACKS; i++) {
            final ConflictView.Group g = groups.get(i);
            lines.add(Line.of(tone, "packscope.tooltip.pack_line", names.display(g.counterpart()),
                    Counts.parts(g, lang)));
        }
        if (groups.size() > SHOWN_PACKS) {
            lines.add(Line.of(Line.Tone.GREY, "packscope.tooltip.more_packs",
                    Numbers.format(groups.size() - SHOWN_PACKS, lang)));
        }
    }

    /** Top SHOWN_PACKS packs by item count, descending, then by name. */
    static Object topNames(final Map<String, Integer> counts, final Names names, final String lang) {
        final List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        // Equal counts are ordered by key, so the result does not depend on the map's iteration
        // order.
        list.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        final List<Object> parts = new ArrayList<>();
        for (int i = 0; i < list.size() && i < SHOWN_PACKS; i++) {
            parts.add(names.display(list.get(i).getKey()));
        }
        if (list.size() > SHOWN_PACKS) {
            // Example: 5 entries give 3 names and then "more" with 2.
            parts.add(Line.of("packscope.more", Numbers.format(list.size() - SHOWN_PACKS, lang)));
        }
        return new Line.Parts(parts);
    }

    /** Top SHOWN_PACKS mods by mod-override item count: "<owner> <n>". Same "+ N more" elision
     *  as {@link #topNames}. */
    private static Object topOwners(final Map<String, Integer> counts, final Map<String, String> ownerNames, final String lang) {
        final List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        final List<Object> parts = new ArrayList<>();
        for (int i = 0; i < list.size() && i < SHOWN_PACKS; i++) {
            final Map.Entry<String, Integer> e = list.get(i);
            parts.add(Line.of("packscope.owner_count",
                    Names.shorten(ownerNames.getOrDefault(e.getKey(), e.getKey()), 40),
                    Numbers.format(e.getValue(), lang)));
        }
        if (list.size() > SHOWN_PACKS) {
            parts.add(Line.of("packscope.more", Numbers.format(list.size() - SHOWN_PACKS, lang)));
        }
        return new Line.Parts(parts);
    }
}
