/*
 * Runs pack evaluations and report writing as tasks on one daemon background thread and hands the
 * results back as futures. Every task submitted here goes through the same executor, so scans,
 * report writes and cache clears run one after another in submission order and never overlap. Each
 * scan stores its result in a volatile field that other threads read through last(). The settings
 * choose, per run, between the shared on-disk index cache and a throwaway memory cache.
 */
package com.selberio.packscope.core;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates evaluations on a single background thread and keeps the latest
 * result. Reports are written when asked ({@link #report}) and logged at info
 * level.
 */
public final class PackscopeService {

    private static final Logger LOG = LoggerFactory.getLogger("Packscope");

    private final Path reportDir;
    private final IndexCache cache;
    private final IntendedStore intended;
    private final String versions;
    /**
     * Daemon, so a pending scan does not keep the JVM alive; it runs one step below normal
     * priority.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Packscope-Scan");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Written only on the scan thread and read from any thread; volatile makes the newest result
     * visible to readers without locking. It is null until the first scan finishes and again after
     * clearCache.
     */
    @Nullable
    private volatile ScanResult last;

    /**
     * All state lives under gameDir/packscope: reports in its reports folder and the index cache
     * in its cache folder; paths are made absolute and normalized first.
     */
    public PackscopeService(Path gameDir, Path intendedFile, String versions) {
        Path base = gameDir.toAbsolutePath().normalize().resolve("packscope");
        this.reportDir = base.resolve("reports");
        this.cache = new IndexCache(base.resolve("cache"));
        this.intended = new IntendedStore(intendedFile.toAbsolutePath().normalize());
        this.versions = versions;
    }

    public IntendedStore intended() {
        return intended;
    }

    public Path reportDir() {
        return reportDir;
    }

    @Nullable
    public ScanResult last() {
        return last;
    }

    public CompletableFuture<ScanResult> evaluate(PackOrder order, PackscopeSettings settings, IntendedSet intended) {
        return CompletableFuture.supplyAsync(() -> run(order, settings, intended), executor);
    }

    /**
     * The snapshot is taken on the caller's thread when this method is called, not later when the
     * task runs.
     */
    public CompletableFuture<ScanResult> evaluate(PackOrder order, PackscopeSettings settings) {
        return evaluate(order, settings, intended.snapshot());
    }

    public CompletableFuture<Report> report(PackOrder order, PackscopeSettings settings) {
        return report(order, settings, intended.snapshot());
    }

    /** Evaluates and writes a report without notes. */
    public CompletableFuture<Report> report(PackOrder order, PackscopeSettings settings, IntendedSet intended) {
        return report(order, settings, intended, List.of());
    }

    /**
     * Evaluates with an explicit intended set and writes the report into
     * {@link #reportDir()}, with the given notes.
     */
    public CompletableFuture<Report> report(PackOrder order, PackscopeSettings settings,
                                            IntendedSet intended, List<String> notes) {
        // run updates last before the report is written, so a failed write still leaves the new
        // result in place; the log divides nanoseconds by 1_000_000, e.g. 2_500_000_000 ns shows
        // as 2500 ms.
        return CompletableFuture.supplyAsync(() -> {
            ScanResult r = run(order, settings, intended);
            try {
                Path md = ReportWriter.write(r, settings, versions, notes, reportDir);
                LOG.info("Packscope: report written to {} ({} packs, {} conflicts, scan {} ms)",
                        md, order.resourcePackCount(), r.conflictCount(), r.scanNanos() / 1_000_000L);
                return new Report(r, md);
            } catch (Exception e) {
                // Wrapping the checked failure lets the lambda throw it; the returned future then
                // completes exceptionally with it.
                throw new RuntimeException("cannot write the report: " + e.getMessage(), e);
            }
        }, executor);
    }

    /** Clears the index cache and forgets the latest result. */
    public CompletableFuture<Void> clearCache() {
        return CompletableFuture.runAsync(() -> {
            cache.clear();
            last = null;
        }, executor);
    }

    /** Clears only the dynamic part of the index cache. */
    public CompletableFuture<Void> clearDynamicCache() {
        return CompletableFuture.runAsync(cache::clearDynamic, executor);
    }

    private ScanResult run(PackOrder order, PackscopeSettings settings, IntendedSet intended) {
        IndexCache c = cache;
        // With caching off, each run gets a fresh cache, so no index carries over from an earlier
        // run.
        if (!settings.cacheEnabled()) {
            c = new IndexCache(null); // memory only, nothing on the disk
        }
        c.setDiskEnabled(settings.cacheEnabled());
        ScanResult r = PackEvaluator.evaluate(order, c, settings, intended);
        last = r;
        return r;
    }

    public record Report(ScanResult result, Path markdown) {
    }
}
