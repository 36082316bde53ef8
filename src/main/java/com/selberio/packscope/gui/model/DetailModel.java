/*
 * Builds a tree of display rows for a scan result, either for one selected pack (forPack) or
 * across all packs (forAll), and flattens it into the row list the detail area draws. The
 * factories create root section nodes whose children come from suppliers, so rows under a section
 * or group are only built when flatten walks into an expanded parent, or when visible searches it
 * while filtering. flatten takes the caller's expansion toggles, search query and category filter
 * on every call. It changes nothing in the tree except filling each node's child cache, so one
 * model can be flattened repeatedly as the user types or clicks.
 */
package com.selberio.packscope.gui.model;

import com.selberio.packscope.core.IntendedMarking;
import com.selberio.packscope.core.PackRole;
import com.selberio.packscope.core.PackStatus;
import com.selberio.packscope.core.ScanResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** The flat list of rows shown in the detail area, built from the selected summary or a pack view. */
public final class DetailModel {
    /**
     * Only handed back by result(); the supplier lambdas capture the scan result themselves.
     */
    private final ScanResult result;
    /**
     * The selected pack id for forPack, null for the all-packs tree built by forAll.
     */
    @Nullable private final String packId;
    /**
     * Top-level section nodes in display order; flatten walks them in exactly this order.
     */
    private final List<Node> roots;

    /**
     * SECTION and GROUP rows are the expandable ones built here; INFO rows carry messages such as
     * warnings, the no-markings line or the empty placeholder.
     */
    public enum RowType { SECTION, GROUP, ITEM, PACK, PAIR, MARKING, INFO }

    /**
     * id is the key flatten uses to look up expansion toggles, so two parents with the same id
     * would share one toggle. targetPack is the pack a row refers to (a counterpart, the pack
     * itself or a marking's winner). previewLocation is set only when FileCategory reports the
     * location as previewable. status is set only on rows of the packs and covered sections.
     */
    public record Row(RowType type, String id, int depth, Line text, List<Line> tags, List<Line> hover,
            boolean expandable, boolean expanded, @Nullable Action action, @Nullable String targetPack,
            @Nullable String previewLocation, @Nullable PackStatus status) {
        /**
         * Copies every field except expanded. flatten emits this copy, so the row cached in a node
         * keeps expanded=false and the per-call state lives only in the output list.
         */
        Row withExpanded(boolean e) {
            return new Row(type, id, depth, text, tags, hover, expandable, e, action,
                    targetPack, previewLocation, status);
        }
    }

    /** What clicking a row's button does: toggle a marking, or remove one. */
    public record Action(Kind kind, String winner, String loser, @Nullable IntendedMarking marking) {
        public enum Kind { MARK, UNMARK, REMOVE }
        /**
         * mark and unmark carry no marking object; remove takes winner and loser from the marking
         * it carries, so the exact stored entry travels with the action.
         */
        public static Action mark(String winner, String loser) { return new Action(Kind.MARK, winner, loser, null); }
        public static Action unmark(String winner, String loser) { return new Action(Kind.UNMARK, winner, loser, null); }
        public static Action remove(IntendedMarking m) { return new Action(Kind.REMOVE, m.winner(), m.loser(), m); }
        /** Translation key of the button label. */
        public String key() { return "packscope.button." + kind.name().toLowerCase(Locale.ROOT); }
    }

    /**
     * A node of the tree. Parents build their children lazily on first use and cache them.
     * Leaves carry a category so the type filter can match them.
     */
    static final class Node {
        /**
         * Built with expanded=false; add substitutes the effective expansion when emitting it.
         */
        final Row row;
        /**
         * Used only when the toggles map has no entry for this row and the query is empty.
         */
        final boolean defaultExpanded;
        /**
         * Non-null exactly for parents; a parent whose supplier yields an empty list still counts
         * as a parent.
         */
        @Nullable final Supplier<List<Node>> childSupplier;
        /**
         * Null for group headers, sections and rows that have no file type; a null category on an
         * ITEM row hides it under any filter other than ALL.
         */
        @Nullable final FileCategory category;
        final String searchText;
        /**
         * Null until children() first succeeds; built() and countBuilt read this field to tell
         * built parents from unbuilt ones.
         */
        @Nullable private List<Node> children;

        Node(Row row, boolean defaultExpanded, @Nullable Supplier<List<Node>> childSupplier,
                @Nullable FileCategory category, String searchText) {
            this.row = row;
            this.defaultExpanded = defaultExpanded;
            this.childSupplier = childSupplier;
            this.category = category;
            // Lowercased with the ROOT locale, matching how flatten lowercases the query, so "Foo
            // Pack" is stored as "foo pack" and matches the query "foo".
            this.searchText = searchText.toLowerCase(Locale.ROOT);
        }

        boolean parent() { return childSupplier != null; }

        List<Node> children() {
            if (children == null) {
                // The supplier runs once it returns successfully, and later calls reuse the cache.
                // List.copyOf makes the cached list immutable and rejects null elements.
                children = childSupplier == null ? List.of() : List.copyOf(childSupplier.get());
            }
            return children;
        }

        boolean built() { return children != null; }

        /**
         * Category test first, then text. Example: a PAIR row with null category and search text
         * "stone pack" matches the query "stone" under filter ALL, but not the query "grass".
         */
        boolean leafMatches(String query, FileCategory filter) {
            if (category != null && !filter.accepts(category)) {
                return false;
            }
            // An uncategorised ITEM row cannot belong to any one type, so it drops out once a type
            // filter is active; uncategorised PACK, PAIR, MARKING and INFO rows still fall through
            // to the text test.
            if (category == null && filter != FileCategory.ALL && row.type == RowType.ITEM) {
                return false;
            }
            // An empty query lets every leaf that passed the category tests through, which is how
            // a type filter works on its own.
            return query.isEmpty() || searchText.contains(query);
        }
    }

    /**
     * Private: models are only built by forPack and forAll.
     */
    private DetailModel(ScanResult result, @Nullable String packId, List<Node> roots) {
        this.result = result;
        this.packId = packId;
        this.roots = roots;
    }

    public ScanResult result() { return result; }

    @Nullable
    public String packId() { return packId; }

    /** Number of parent nodes whose children have already been built. */
    public int builtParents() {
        // A one-element array serves as a mutable counter shared through the recursion.
        int[] n = {0};
        countBuilt(roots, n);
        return n[0];
    }

    /**
     * Counts a parent only once its children are built, and recurses only into built children, so
     * unbuilt subtrees add nothing.
     */
    private static void countBuilt(List<Node> nodes, int[] n) {
        for (Node node : nodes) {
            if (node.parent() && node.built()) {
                n[0]++;
                // Reads the field rather than children(), so counting never forces a supplier to
                // run.
                countBuilt(node.children, n);
            }
        }
    }

    /**
     * Emits each visible parent with its effective expansion, followed directly by its children
     * when expanded, in depth-first order. The returned list is never empty.
     */
    public List<Row> flatten(Map<String, Boolean> toggles, String query, FileCategory filter) {
        // A null query counts as empty, and trimming means whitespace alone is no search; " Grass
        // " becomes "grass".
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // With filter ALL and an empty query, visible() is never called, so collapsed parents keep
        // their children unbuilt.
        boolean filtering = !q.isEmpty() || filter != FileCategory.ALL;
        List<Row> out = new ArrayList<>();
        for (Node n : roots) {
            add(n, toggles, q, filter, filtering, out);
        }
        // In forAll the packs and markings sections are always present, so there the placeholder
        // only appears while filtering hides everything.
        if (out.isEmpty()) {
            out.add(info("packscope.detail.empty", filtering
                    ? Line.of(Line.Tone.GREY, "packscope.detail.no_results")
                    : Line.of(Line.Tone.GREY, "packscope.detail.no_conflicts")));
        }
        return out;
    }

    private static void add(Node n, Map<String, Boolean> toggles, String q, FileCategory filter,
            boolean filtering, List<Row> out) {
        // Leaves are emitted unchanged; they have no expansion state.
        if (!n.parent()) {
            if (!filtering || n.leafMatches(q, filter)) {
                out.add(n.row);
            }
            return;
        }
        // visible() may build a whole subtree through children(), including collapsed ones; those
        // builds stay cached.
        if (filtering && !visible(n, q, filter)) {
            return;
        }
        Boolean t = toggles.get(n.row.id());
        // A user toggle wins. Otherwise any non-empty query opens every parent so matches are
        // shown, and without a query the node's default applies. Example: the harmless section
        // (default closed) with no toggle opens for the query "x" but stays closed under a type
        // filter alone.
        boolean expanded = t != null ? t : !q.isEmpty() || n.defaultExpanded;
        out.add(n.row.withExpanded(expanded));
        // Children of a collapsed parent are neither emitted nor built here.
        if (!expanded) {
            return;
        }
        // Each child is checked again, so child parents without a match are dropped through
        // visible().
        for (Node c : n.children()) {
            add(c, toggles, q, filter, filtering, out);
        }
    }

    /** While filtering, only parents leading to a matching leaf are shown. */
    private static boolean visible(Node n, String q, FileCategory filter) {
        if (!n.parent()) {
            return n.leafMatches(q, filter);
        }
        // Depth-first search that stops at the first match. A parent with no children returns
        // false, so empty sections vanish while filtering.
        for (Node c : n.children()) {
            if (visible(c, q, filter)) {
                return true;
            }
        }
        return false;
    }

    /** Detail when a pack is selected. */
    public static DetailModel forPack(
            ScanResult r, String packId, List<IntendedMarking> markings, String lang) {
        // One Names instance is shared by all rows and captured by the suppliers below.
        Names names = new Names(r);
        // The grouped conflict data is captured by the section suppliers and read only when they
        // run.
        ConflictView v = ConflictView.of(r, packId);
        List<Node> roots = new ArrayList<>();

        // warnings are few: built eagerly
        ScanResult.PackSummary s = r.summary(packId);
        // Warning rows are INFO leaves without category or search text, so they vanish under a
        // non-empty query but remain under a type filter alone.
        List<Node> warnings = new ArrayList<>();
        // s may be null; then neither the covered nor the sounds warning is added.
        if (s != null && s.status() == PackStatus.COMPLETELY_COVERED) {
            // onlyCopies chooses between the "only copies of" message listing the copied packs and
            // the plain covered message.
            warnings.add(leaf(info("w:covered", s.onlyCopies()
                    ? Line.of(Line.Tone.RED, "packscope.tooltip.only_copies",
                    TooltipModel.topNames(s.copiesOf(), names, lang))
                    : Line.of(Line.Tone.RED, "packscope.tooltip.covered"))));
        }
        for (ScanResult.PairConflict p : v.againstMarking()) {
            // The upper>lower suffix keeps warning ids distinct when several pairs go against
            // markings.
            warnings.add(leaf(info("w:against:" + p.upper() + ">" + p.lower(), Line.of(
                    Line.Tone.YELLOW, "packscope.tooltip.against_marking",
                    names.display(p.lower()), names.display(p.upper())))));
        }
        if (s != null && s.replacedSoundEvents() > 0) {
            warnings.add(leaf(info("w:sounds", Line.of(Line.Tone.YELLOW, "packscope.tooltip.replaces_sounds",
                    Counts.count("sound_events", s.replacedSoundEvents(), lang)))));
        }
        if (!warnings.isEmpty()) {
            // The section is only added when at least one warning exists.
            roots.add(section("warnings", warnings.size(), lang, true, () -> warnings));
        }

        // the other sections build their rows lazily, when (and if) they are needed
        if (!v.overrides().isEmpty()) {
            // The count is the number of counterpart groups, which is why PACK_SECTIONS words it
            // as a number of packs.
            roots.add(section("overrides", v.overrides().size(), lang, true, () -> v.overrides().stream()
                    .map(g -> group(r, g, names, markings, lang)).toList()));
        }
        if (!v.overriddenBy().isEmpty()) {
            roots.add(section("overridden_by", v.overriddenBy().size(), lang, true, () ->
                    v.overriddenBy().stream().map(g -> group(r, g, names, markings, lang)).toList()));
        }
        if (!v.replacedSounds().isEmpty()) {
            roots.add(section("sounds", v.replacedSounds().size(), lang, true, () -> {
                List<Node> list = new ArrayList<>();
                for (ScanResult.SoundReplacement sr : v.replacedSounds()) {
                    // Sound rows use the event as id suffix and search text, and the SOUNDS
                    // category for the type filter.
                    Row row = row(RowType.ITEM, "snd:" + sr.event(), 1, Line.of(
                            "packscope.detail.sound_replaced", sr.event(),
                            displays(sr.replacedPacks(), names), joined(sr.lostSounds())),
                            tags(sr.intended() ? intendedTag() : null), null);
                    list.add(new Node(row, false, null, FileCategory.SOUNDS, sr.event()));
                }
                return list;
            }));
        }
        if (!v.hides().isEmpty()) {
            roots.add(section("hides", v.hides().size(), lang, true, () -> {
                List<Node> list = new ArrayList<>();
                for (ScanResult.FilteredFile ff : v.hides()) {
                    // Hidden-file rows get a preview link only for previewable locations.
                    Row row = row(RowType.ITEM, "hide:" + ff.location(), 1,
                            Line.of("packscope.detail.hides", ff.location(),
                                    displays(ff.hiddenPacks(), names)),
                            tags(ff.intended() ? intendedTag() : null), preview(ff.location()));
                    // The category is derived from the file location so the type filter can match
                    // it.
                    list.add(new Node(row, false, null, FileCategory.of(ff.location()), ff.location()));
                }
                return list;
            }));
        }
        // Two levels: one collapsed header per mod owner, with one row per mod override built when
        // that header first opens.
        if (!v.modGroups().isEmpty()) {
            roots.add(section("mods", v.modGroups().size(), lang, true, () -> {
                List<Node> list = new ArrayList<>();
                for (ConflictView.ModGroup mg : v.modGroups()) {
                    String id = "mod:" + mg.ownerKey();
                    // The reversed-count tag appears only when at least one item in the group has
                    // the mod winning.
                    Row header = new Row(RowType.GROUP, id, 1, Line.of("packscope.detail.mod_group",
                            Names.shorten(mg.ownerName(), 40), Counts.count("items", mg.count(), lang)),
                            mg.reversed() > 0
                                    ? List.of(Line.of(Line.Tone.GREY, "packscope.detail.tag.mod_wins_count",
                                    Numbers.format(mg.reversed(), lang)))
                                    : List.of(), List.of(), true, false, null, null, null, null);
                    // Empty search text means that, while filtering, this header shows only
                    // through matching children.
                    list.add(new Node(header, false, () -> {
                        List<Node> rows = new ArrayList<>();
                        for (ScanResult.ModOverride mo : mg.items()) {
                            rows.add(modRow(mo, lang));
                        }
                        return rows;
                    }, null, ""));
                }
                return list;
            }));
        }
        if (!v.harmless().isEmpty()) {
            // The only section in forPack that starts collapsed.
            roots.add(section("harmless", v.harmless().size(), lang, false, () -> {
                List<Node> list = new ArrayList<>();
                for (ScanResult.FileConflict fc : v.harmless()) {
                    // Chooses the message by whether the selected pack is the winner at this
                    // location: if so it lists the packs holding identical copies, otherwise it
                    // names the winning pack it duplicates.
                    Line text = fc.winner().equals(packId)
                            ? Line.of(Line.Tone.GREY, "packscope.detail.harmless_copied_by",
                            fc.location(), displays(fc.harmless(), names))
                            : Line.of(Line.Tone.GREY, "packscope.detail.harmless_copy_of",
                            fc.location(), names.display(fc.winner()));
                    Row row = row(RowType.ITEM, "dup:" + fc.location(), 1, text, List.of(),
                            preview(fc.location()));
                    list.add(new Node(row, false, null, FileCategory.of(fc.location()), fc.location()));
                }
                return list;
            }));
        }
        return new DetailModel(r, packId, roots);
    }

    private static Node group(ScanResult r, ConflictView.Group g, Names names,
            List<IntendedMarking> markings, String lang) {

        // The prefix keeps the same counterpart under overrides and overridden_by apart; "over:b"
        // and "under:b" have separate toggles.
        String id = (g.overrides() ? "over:" : "under:") + g.counterpart();
        List<Line> tags = new ArrayList<>();
        if (g.intended()) {
            tags.add(intendedTag());
            // The marking index is range-checked, so a negative or stale index yields no note
            // instead of an exception.
            IntendedMarking m = g.marking() >= 0 && g.marking() < markings.size()
                    ? markings.get(g.marking()) : null;
            // Blank notes are skipped; long ones are shortened to 60 characters.
            if (m != null && m.note() != null && !m.note().isBlank()) {
                tags.add(Line.of(Line.Tone.GREY, "packscope.detail.note", Names.shorten(m.note(), 60)));
            }
        }
        if (g.againstMarking()) {
            tags.add(Line.of(Line.Tone.YELLOW, "packscope.detail.tag.against_marking"));
        }
        Line text = Line.of(g.intended() ? Line.Tone.GREY : Line.Tone.NORMAL,
                "packscope.detail.group", names.display(g.counterpart()), Counts.parts(g, lang));
        // The button is unmark for an intended group and mark otherwise.
        Action action = g.intended()
                ? Action.unmark(g.winner(), g.loser()) : Action.mark(g.winner(), g.loser());
        Row header = new Row(RowType.GROUP, id, 1, text, List.copyOf(tags),
                List.of(), true, false, action, g.counterpart(), null, null);
        // defaultExpanded is !intended, so intended groups start collapsed and unresolved ones
        // start open.
        return new Node(header, !g.intended(), () -> {
            List<Node> rows = new ArrayList<>();
            for (ConflictView.Item it : g.items()) {
                rows.add(itemRow(r, g, it, names, lang));
            }
            return rows;
        }, null, "");
    }

    private static Node itemRow(ScanResult r, ConflictView.Group g, ConflictView.Item it,
            Names names, String lang) {

        // The optional langKey and dead suffixes keep items at the same location distinct, such as
        // two language keys from one file.
        String id = (g.overrides() ? "over:" : "under:") + g.counterpart()
                + "|" + it.kind() + "|" + it.location()
                + (it.langKey() == null ? "" : "|" + it.langKey())
                + (it.dead() ? "|dead" : "");
        List<Line> tags = new ArrayList<>();
        List<Line> hover = new ArrayList<>();
        Line text;
        // The cast of it.source() depends on the kind, so a kind must be paired with the matching
        // source type.
        switch (it.kind()) {
            case LANG_KEY -> {
                ScanResult.LangConflict lc = (ScanResult.LangConflict) it.source();
                String loserText = "";
                // Picks the text of this group's loser; the last match wins, and it stays empty if
                // the loser is not listed.
                for (ScanResult.LangLoser l : lc.losers()) {
                    if (l.pack().equals(g.loser())) {
                        loserText = l.text();
                    }
                }
                // Texts are cut to 40 characters in the row and to 200 in the hover lines.
                text = Line.of("packscope.detail.lang", lc.key(),
                        quote(lc.winnerText(), 40), quote(loserText, 40));
                tags.add(Line.of(Line.Tone.DARK_GREY, "packscope.detail.tag.language", lc.language()));
                hover.add(Line.of(Line.Tone.GREY, "packscope.detail.lang_file", lc.location()));
                hover.add(Line.of("packscope.detail.lang_text", names.display(lc.winner()),
                        quote(lc.winnerText(), 200)));
                // The hover lists every loser, not just this group's loser.
                for (ScanResult.LangLoser l : lc.losers()) {
                    hover.add(Line.of(Line.Tone.GREY, "packscope.detail.lang_text",
                            names.display(l.pack()), quote(l.text(), 200)));
                }
            }
            case SOUND_EVENT -> {
                ScanResult.SoundReplacement sr = (ScanResult.SoundReplacement) it.source();
                text = Line.of("packscope.detail.sound", sr.event(), joined(sr.lostSounds()));
            }
            case FILTERED -> {
                text = Line.of("packscope.detail.file", it.location());
                tags.add(Line.of(Line.Tone.GREY, "packscope.detail.tag.filtered"));
            }
            default -> {
                text = Line.of("packscope.detail.file", it.location());
                if (it.blockstate()) {
                    tags.add(Line.of(Line.Tone.GREY, "packscope.detail.tag.blockstate"));
                }
                if (it.dead()) {
                    tags.add(Line.of(Line.Tone.GREY, "packscope.detail.tag.dead"));
                }
            }
        }
        // Intended items are greyed to match their greyed group header.
        if (g.intended()) {
            text = text.withTone(Line.Tone.GREY);
        }
        // Items sit at depth 2 under their group, with previews only for FILE and FILTERED kinds.
        Row row = new Row(RowType.ITEM, id, 2, text, List.copyOf(tags), List.copyOf(hover),
                false, false, null, null,
                it.kind() == ConflictView.ItemKind.FILE || it.kind() == ConflictView.ItemKind.FILTERED
                        ? preview(it.location()) : null, null);
        return new Node(row, false, null, it.category(), it.searchText());
    }

    private static Node modRow(ScanResult.ModOverride mo, String lang) {
        Line text = switch (mo.type()) {
            case LANG_KEY -> Line.of("packscope.detail.mod_lang", mo.location(),
                    Counts.count("lang_keys", mo.count(), lang));
            case SOUND_EVENT -> Line.of("packscope.detail.sound_plain", mo.location());
            case FILE -> Line.of("packscope.detail.file", mo.location());
        };
        // The tag appears only on overrides where the mod wins.
        List<Line> tags = mo.reversed()
                ? List.of(Line.of(Line.Tone.GREY, "packscope.detail.tag.mod_wins")) : List.of();
        // target, type and location form the id, keeping rows from different packs or types
        // distinct.
        Row row = row(RowType.ITEM, "modrow:" + mo.target() + "|" + mo.type() + "|" + mo.location(),
                2, text.withTone(Line.Tone.GREY), tags,
                mo.type() == ScanResult.OverrideType.FILE ? preview(mo.location()) : null);
        FileCategory cat = switch (mo.type()) {
            case LANG_KEY -> FileCategory.LANG;
            case SOUND_EVENT -> FileCategory.SOUNDS;
            case FILE -> FileCategory.of(mo.location());
        };
        return new Node(row, false, null, cat, mo.location());
    }

    /** Detail across all packs: the whole tree. */
    public static DetailModel forAll(ScanResult r, String lang) {
        Names names = new Names(r);
        List<Node> roots = new ArrayList<>();

        // Only resource packs are listed, and this list is reused for the mods section further
        // down.
        List<ScanResult.PackSummary> rps =
                r.packs().stream().filter(p -> p.role() == PackRole.RESOURCE_PACK).toList();
        // Always added, even with no packs, so the packs section row shows whenever nothing is
        // filtered.
        roots.add(section("packs", rps.size(), lang, true, () -> {
            List<Node> list = new ArrayList<>();
            for (ScanResult.PackSummary p : rps) {
                List<Line> tags = new ArrayList<>();
                tags.add(Line.of(StatusLook.tone(p.status()), StatusLook.key(p.status())));
                // The wins/losses tag is shown only when the pack has at least one of either.
                if (p.wins() + p.losses() > 0) {
                    tags.add(Line.of(Line.Tone.GREY, "packscope.detail.pack_numbers",
                            Numbers.format(p.wins(), lang), Numbers.format(p.losses(), lang)));
                }
                Row row = new Row(RowType.PACK, "pack:" + p.id(), 1,
                        Line.of("packscope.detail.pack_row", names.display(p.id())), List.copyOf(tags),
                        List.of(Line.of(Line.Tone.GREY, "packscope.detail.open_pack")),
                        false, false, null, p.id(), null, p.status());
                list.add(new Node(row, false, null, null, p.title() + " " + p.id()));
            }
            return list;
        }));

        // Copied so sorting leaves the scan result's own list untouched.
        List<ScanResult.PairConflict> pairs = new ArrayList<>(r.pairs());
        // Unintended pairs come first (false sorts before true), then larger totals. Example:
        // unintended totals 3 and 10 plus an intended 50 give the order 10, 3, 50.
        pairs.sort(Comparator.comparing(ScanResult.PairConflict::intended)
                .thenComparing(Comparator.comparingInt(ScanResult.PairConflict::total).reversed()));
        if (!pairs.isEmpty()) {
            roots.add(section("pairs", pairs.size(), lang, true, () -> {
                List<Node> list = new ArrayList<>();
                for (ScanResult.PairConflict p : pairs) {
                    List<Line> tags = new ArrayList<>();
                    if (p.intended()) {
                        tags.add(intendedTag());
                    }
                    if (p.againstMarking()) {
                        tags.add(Line.of(Line.Tone.YELLOW, "packscope.detail.tag.against_marking"));
                    }
                    Line text = Line.of(p.intended() ? Line.Tone.GREY : Line.Tone.NORMAL,
                            "packscope.detail.pair", names.display(p.upper()),
                            names.display(p.lower()), Counts.parts(p.files(), p.langKeys(),
                            p.soundEvents(), p.filtered(), lang));
                    // Pair ids use upper>lower, and the action marks or unmarks that same order.
                    Row row = new Row(RowType.PAIR, "pair:" + p.upper() + ">" + p.lower(), 1, text,
                            List.copyOf(tags), List.of(Line.of(Line.Tone.GREY, "packscope.detail.open_pack")),
                            false, false, p.intended() ? Action.unmark(p.upper(), p.lower())
                                    : Action.mark(p.upper(), p.lower()), p.upper(), null, null);
                    list.add(new Node(row, false, null, null,
                            names.title(p.upper()) + " " + names.title(p.lower())));
                }
                return list;
            }));
        }

        List<ScanResult.PackSummary> covered = r.coveredPacks();
        if (!covered.isEmpty()) {
            roots.add(section("covered", covered.size(), lang, true, () -> {
                List<Node> list = new ArrayList<>();
                for (ScanResult.PackSummary p : covered) {
                    // The reason lists either the packs this one only copies or the packs it loses
                    // to.
                    Line reason = p.onlyCopies()
                            ? Line.of(Line.Tone.GREY, "packscope.detail.only_copies_of",
                            TooltipModel.topNames(p.copiesOf(), names, lang))
                            : Line.of(Line.Tone.GREY, "packscope.detail.overridden_by_list",
                            TooltipModel.topNames(p.losesTo(), names, lang));
                    Row row = new Row(RowType.PACK, "covered:" + p.id(), 1,
                            Line.of(Line.Tone.RED, "packscope.detail.pack_row", names.display(p.id())),
                            List.of(reason), List.of(Line.of(Line.Tone.GREY, "packscope.detail.open_pack")),
                            false, false, null, p.id(), null, p.status());
                    list.add(new Node(row, false, null, null, p.title() + " " + p.id()));
                }
                return list;
            }));
        }

        List<ScanResult.PairConflict> against = r.pairs().stream()
                .filter(ScanResult.PairConflict::againstMarking).toList();
        if (!against.isEmpty()) {
            roots.add(section("against", against.size(), lang, true, () -> {
                List<Node> list = new ArrayList<>();
                for (ScanResult.PairConflict p : against) {
                    // targetPack is the lower pack here, while the pairs section targets the upper
                    // pack.
                    Row row = new Row(RowType.PAIR, "against:" + p.upper() + ">" + p.lower(), 1,
                            Line.of(Line.Tone.YELLOW, "packscope.tooltip.against_marking",
                                    names.display(p.lower()), names.display(p.upper())),
                            List.of(), List.of(Line.of(Line.Tone.GREY, "packscope.detail.open_pack")),
                            false, false, null, p.lower(), null, null);
                    list.add(new Node(row, false, null, null,
                            names.title(p.upper()) + " " + names.title(p.lower())));
                }
                return list;
            }));
        }

        // Always added; with no markings it holds a single placeholder row, so it is never empty.
        roots.add(section("markings", r.markings().size(), lang, true, () -> {
            List<Node> list = new ArrayList<>();
            if (r.markings().isEmpty()) {
                list.add(new Node(info("markings:none", Line.of(Line.Tone.GREY, "packscope.detail.no_markings")),
                        false, null, null, ""));
            }
            for (ScanResult.MarkingState m : r.markings()) {
                // When the pack is not found, the raw marking id is shown, cut to 40 characters;
                // Object holds either form.
                Object winner = m.winnerPack() != null ? names.display(m.winnerPack())
                        : Names.shorten(m.marking().winner(), 40);
                Object loser = m.loserPack() != null ? names.display(m.loserPack())
                        : Names.shorten(m.marking().loser(), 40);
                Line.Tone markingTone = switch (m.status()) {
                    case WORKS -> Line.Tone.GREEN;
                    case REVERSED -> Line.Tone.YELLOW;
                    default -> Line.Tone.GREY;
                };
                List<Line> tags = new ArrayList<>();
                // Only WORKS shows an item count; every other status uses the key built from its
                // id.
                tags.add(m.status() == ScanResult.MarkingStatus.WORKS
                        ? Line.of(markingTone, "packscope.marking.works", Counts.count("items", m.items(), lang))
                        : Line.of(markingTone, "packscope.marking." + m.status().id()));
                if (m.marking().note() != null && !m.marking().note().isBlank()) {
                    tags.add(Line.of(Line.Tone.GREY, "packscope.detail.note", Names.shorten(m.marking().note(), 60)));
                }
                List<Line> hover = List.of(Line.of(Line.Tone.GREY, "packscope.detail.marking_ids",
                        m.marking().winner(), m.marking().loser()));
                // The index keeps two markings with the same winner and loser distinct.
                Row row = new Row(RowType.MARKING, "marking:" + m.index() + ":"
                        + m.marking().winner() + ">" + m.marking().loser(), 1,
                        Line.of("packscope.detail.marking_row", winner, loser), List.copyOf(tags),
                        hover, false, false, Action.remove(m.marking()), m.winnerPack(), null, null);
                // The search covers raw ids and titles; a missing pack adds an empty string.
                list.add(new Node(row, false, null, null, m.marking().winner() + " "
                        + m.marking().loser() + " " + (m.winnerPack() == null ? "" : names.title(m.winnerPack()))
                        + " " + (m.loserPack() == null ? "" : names.title(m.loserPack()))));
            }
            return list;
        }));

        List<ScanResult.PackSummary> withMods =
                rps.stream().filter(p -> p.modOverrides() > 0).toList();
        if (!withMods.isEmpty()) {
            // Built eagerly; putIfAbsent keeps the first name seen for each owner key.
            Map<String, String> ownerNames = new HashMap<>();
            for (ScanResult.ModOverride mo : r.modOverrides()) {
                ownerNames.putIfAbsent(mo.ownerKey(), mo.ownerName());
            }
            roots.add(section("mods_all", withMods.size(), lang, false, () -> {
                List<Node> list = new ArrayList<>();
                for (ScanResult.PackSummary p : withMods) {
                    List<Object> owners = new ArrayList<>();
                    // Owners are listed by override count, highest first, and fall back to the key
                    // when no name is known.
                    p.modOverridesByOwner().entrySet().stream()
                            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                            .forEach(e -> owners.add(Line.of("packscope.owner_count",
                                    Names.shorten(ownerNames.getOrDefault(e.getKey(), e.getKey()), 40),
                                    Numbers.format(e.getValue(), lang))));
                    Row row = new Row(RowType.PACK, "modsum:" + p.id(), 1,
                            Line.of(Line.Tone.GREY, "packscope.detail.mod_sum", names.display(p.id()),
                                    Counts.count("items", p.modOverrides(), lang)),
                            List.of(Line.of(Line.Tone.GREY, "packscope.detail.plain", new Line.Parts(owners))),
                            List.of(Line.of(Line.Tone.GREY, "packscope.detail.open_pack")),
                            false, false, null, p.id(), null, null);
                    list.add(new Node(row, false, null, null, p.title() + " " + p.id()));
                }
                return list;
            }));
        }
        // A null packId tells callers this is the all-packs view.
        return new DetailModel(r, null, roots);
    }

    private static final Set<String> PACK_SECTIONS = Set.of(
            "overrides", "overridden_by", "mods_all");

    /**
     * Sections are depth-0 rows with id "section:"+id and the translation key
     * "packscope.section."+id.
     */
    private static Node section(String id, int count, String lang, boolean expanded,
            Supplier<List<Node>> children) {
        // pack-valued sections count packs, the rest plain numbers
        Object n = PACK_SECTIONS.contains(id) ? Counts.count("packs", count, lang) : Numbers.format(count, lang);
        Row row = new Row(RowType.SECTION, "section:" + id, 0,
                Line.of(Line.Tone.HEADER, "packscope.section." + id, n),
                List.of(), List.of(), true, false, null, null, null, null);
        return new Node(row, expanded, children, null, "");
    }

    /**
     * Leaves built here have no category and empty search text.
     */
    private static Node leaf(Row row) {
        return new Node(row, false, null, null, "");
    }

    /**
     * INFO rows sit at depth 1 and are never expandable.
     */
    private static Row info(String id, Line text) {
        return new Row(RowType.INFO, id, 1, text, List.of(), List.of(),
                false, false, null, null, null, null);
    }

    /**
     * Copies tags so callers may pass a mutable list.
     */
    private static Row row(RowType type, String id, int depth, Line text, List<Line> tags,
            @Nullable String preview) {
        return new Row(type, id, depth, text, List.copyOf(tags), List.of(),
                false, false, null, null, preview, null);
    }

    private static Line intendedTag() {
        return Line.of(Line.Tone.GREY, "packscope.detail.tag.intended");
    }

    private static List<Line> tags(@Nullable Line tag) {
        return tag == null ? List.of() : List.of(tag);
    }

    @Nullable
    private static String preview(String location) {
        return FileCategory.isPreviewable(location) ? location : null;
    }

    /**
     * Maps each pack id to its display form for a joined list in the message.
     */
    private static Line.Parts displays(List<String> ids, Names names) {
        List<Object> list = new ArrayList<>();
        for (String id : ids) {
            list.add(names.display(id));
        }
        return new Line.Parts(list);
    }

    /**
     * Copied into a mutable list of Object as Parts expects.
     */
    private static Line.Parts joined(List<String> values) {
        return new Line.Parts(new ArrayList<>(values));
    }

    /**
     * Null becomes an empty quoted string; newlines become spaces before shortening. Example:
     * "a\nb" with max 40 gives "\"a b\"".
     */
    static String quote(String text, int max) {
        String t = text == null ? "" : text.replace('\n', ' ');
        return "\"" + Names.shorten(t, max) + "\"";
    }
}
