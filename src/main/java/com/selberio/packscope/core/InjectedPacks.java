package com.selberio.packscope.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where injected packs (stack entries that are not in the repository) belong in the
 * stack, and how they are inserted into a top-first list of pack references.
 */
public final class InjectedPacks {

    /** Where an injected pack belongs; see {@link #place}. */
    public enum Anchor {
        /** No repository pack above it: the top of the stack. */
        TOP,
        /** Directly above vanilla. */
        ABOVE_VANILLA,
        /** Directly above the topmost zip pack. */
        ABOVE_TOP_ZIP,
        /** Directly above the nearest repository pack below it. */
        NEIGHBOUR
    }

    public record StackPack(String id, boolean zip, boolean aboveTopZip) {
    }

    /** One injected pack: its anchor, the repository packs below it, and whether it sits above the topmost mod. */
    public record Placement(String id, Anchor anchor, List<String> below, boolean aboveMods) {
    }

    /** A pack reference together with its placement; {@link #insert} resolves the real stack position. */
    public record Injected(PackRef ref, Placement placement) {
    }

    /**
     * Place every pack of a bottom-first stack that is not one of the repository packs.
     */
    public static List<Placement> place(List<StackPack> stackBottomFirst, Set<String> repositoryIds, Set<String> modIds) {
        // Topmost mod layer; without a mod, the first vanilla layer.
        int modsTop = -1;
        // Only the first "vanilla" layer counts.
        int vanilla = -1;
        for (int i = 0; i < stackBottomFirst.size(); i++) {
            String id = stackBottomFirst.get(i).id();
            if (modIds.contains(id)) {
                modsTop = i;
            }
            if ("vanilla".equals(id) && vanilla < 0) {
                vanilla = i;
            }
        }
        // With neither a mod nor vanilla, modsTop stays -1 and every injected pack counts as above
        // the mods.
        if (modsTop < 0) {
            modsTop = vanilla;
        }
        List<Placement> out = new ArrayList<>();
        for (int i = 0; i < stackBottomFirst.size(); i++) {
            StackPack p = stackBottomFirst.get(i);
            if (repositoryIds.contains(p.id())) {
                continue;
            }
            List<String> below = new ArrayList<>();
            StackPack nearestBelow = null;
            // below is ordered nearest-first, so a NEIGHBOUR anchor can fall back to the next
            // repository pack further down.
            for (int j = i - 1; j >= 0; j--) {
                StackPack b = stackBottomFirst.get(j);
                if (repositoryIds.contains(b.id())) {
                    if (nearestBelow == null) {
                        nearestBelow = b;
                    }
                    below.add(b.id());
                }
            }
            boolean repoAbove = false;
            for (int j = i + 1; j < stackBottomFirst.size(); j++) {
                if (repositoryIds.contains(stackBottomFirst.get(j).id())) {
                    repoAbove = true;
                    break;
                }
            }
            Anchor anchor;
            // Precedence: no repository pack above wins over vanilla below, which wins over the
            // top zip.
            if (!repoAbove) {
                anchor = Anchor.TOP;
            } else if (nearestBelow != null && "vanilla".equals(nearestBelow.id())) {
                anchor = Anchor.ABOVE_VANILLA;
            } else if (p.aboveTopZip() && nearestBelow != null && nearestBelow.zip()) {
                anchor = Anchor.ABOVE_TOP_ZIP;
            } else {
                anchor = Anchor.NEIGHBOUR;
            }
            out.add(new Placement(p.id(), anchor, List.copyOf(below), i > modsTop));
        }
        return out;
    }

    /**
     * Insert placed packs into a top-first stack. Groups are tracked by anchor and
     * target, so packs standing on the same pack keep their own relative order and
     * nothing else moves.
     */
    public static List<PackRef> insert(List<PackRef> topFirst, List<Injected> injected) {
        // Returns the given list itself, not a copy.
        if (injected.isEmpty()) {
            return topFirst;
        }
        List<PackRef> list = new ArrayList<>(topFirst);
        // Packs at the same spot keep their given order: each new pack goes
        // directly above the pack inserted last into that group.
        Map<String, PackRef> lastOfGroup = new HashMap<>();
        for (Injected inj : injected) {
            Placement p = inj.placement();
            PackRef anchorRef = switch (p.anchor()) {
                case TOP -> null;
                case ABOVE_VANILLA -> find(list, "vanilla");
                case ABOVE_TOP_ZIP -> topZip(list);
                case NEIGHBOUR -> firstPresent(list, p.below());
            };
            // ABOVE_TOP_ZIP with no zip in the list falls back to TOP. A missing vanilla or
            // neighbour is not remapped and ends up at the bottom.
            Anchor anchor = p.anchor() == Anchor.ABOVE_TOP_ZIP && anchorRef == null ? Anchor.TOP : p.anchor();
            String group = anchor + "|" + (anchorRef == null ? "" : anchorRef.id());
            PackRef last = lastOfGroup.get(group);
            int at;
            // Inserting at the last group member's index puts the new pack directly above it. So
            // for anchor V, injecting A then B gives B, A, V: later entries end up higher.
            if (last != null) {
                at = list.indexOf(last);
            } else if (anchor == Anchor.TOP) {
                at = 0;
            } else if (anchorRef != null) {
                at = list.indexOf(anchorRef);
            } else {
                // No anchor pack present: append at the bottom of the top-first list.
                at = list.size();
            }
            list.add(at, inj.ref());
            lastOfGroup.put(group, inj.ref());
        }
        return list;
    }

    private static PackRef find(List<PackRef> list, String id) {
        for (PackRef r : list) {
            // Injected refs are skipped, so anchors always resolve to repository packs, never to
            // packs inserted earlier.
            if (!r.injected() && r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static PackRef firstPresent(List<PackRef> list, List<String> ids) {
        for (String id : ids) {
            PackRef r = find(list, id);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static PackRef topZip(List<PackRef> list) {
        for (PackRef r : list) {
            // The first match in a top-first list is the topmost zip.
            if (!r.injected() && r.kind() == ScanKind.ZIP) {
                return r;
            }
        }
        return null;
    }

    private InjectedPacks() {
    }
}
