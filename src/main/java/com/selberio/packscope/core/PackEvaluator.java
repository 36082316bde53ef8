package com.selberio.packscope.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Computation stage: from the pack list to the {@link ScanResult}.
 *
 * <p>Works in two passes: every pack that is not {@link ScanKind#LOOKUP LOOKUP} is scanned
 * fully; the LOOKUP packs are then only asked for the locations found in the first pass.
 */
public final class PackEvaluator {
    private PackEvaluator() {}

    /** Evaluates with no intended markings. */
    public static ScanResult evaluate(PackOrder order, IndexCache cache, PackscopeSettings settings) {
        return evaluate(order, cache, settings, IntendedSet.EMPTY);
    }

    /** The intended markings are passed on to {@link ConflictResolver#resolve}. */
    public static ScanResult evaluate(PackOrder order, IndexCache cache, PackscopeSettings settings,
                                      IntendedSet intended) {
        // The scan time covers both phases but not resolve.
        long t0 = System.nanoTime();
        var packs = order.packs();
        // LOOKUP packs stay null until phase 2
        List<PackIndex> indexes = new ArrayList<>(packs.size());

        // Phase 1: scan the fully listed packs and collect their locations as queries
        Set<String> queries = new HashSet<>();
        for (var ref : packs) {
            if (ref.kind() == ScanKind.LOOKUP) {
                // A null placeholder keeps indexes aligned with packs by position.
                indexes.add(null);
                continue;
            }
            var index = PackScanner.scan(ref, cache);
            indexes.add(index);
            for (var loc : index.files().keySet()) {
                // Queries from all fully scanned packs are pooled, so a LOOKUP pack never reports
                // a location that only it contains.
                queries.add(loc);
                // A .mcmeta sidecar also queries the location it belongs to
                if (loc.endsWith(".mcmeta")) {
                    // "ns:x.png.mcmeta" also queries "ns:x.png".
                    queries.add(loc.substring(0, loc.length() - ".mcmeta".length()));
                }
            }
        }
        // Phase 2: look the collected queries up in the LOOKUP packs
        for (int i = 0; i < packs.size(); i++) {
            // Runs only after every full scan, so each lookup sees the complete query set.
            if (indexes.get(i) == null) indexes.set(i, PackScanner.lookup(packs.get(i), queries, cache));
        }
        long t1 = System.nanoTime();

        var result = ConflictResolver.resolve(order, indexes, settings, cache, intended);
        // Scan time is t1 - t0; the resolve time comes from the result itself.
        return result.withTimes(t1 - t0, result.resolveNanos());
    }
}
