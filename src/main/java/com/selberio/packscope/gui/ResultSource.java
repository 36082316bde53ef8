package com.selberio.packscope.gui;

import com.selberio.packscope.core.IntendedStore;
import com.selberio.packscope.core.ScanResult;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * What the detail screen reads: the newest result of one order, its marking store, and the
 * actions that scan or export that order again.
 */
public interface ResultSource {

    /** The newest result, or null while none has arrived. */
    @Nullable
    ScanResult latest();

    /** Changes whenever a new result is shown. */
    int generation();

    /** Whether a scan is running whose result has not arrived yet. */
    boolean pending();

    IntendedStore intended();

    /** Scans the same order again, e.g. after a marking changed. */
    void refresh();

    /** Writes the report of the shown order; completes with the Markdown file. */
    CompletableFuture<Path> exportReport();

    /** Whether the shown order is the one the game has applied. */
    boolean orderApplied();

    @Nullable
    ResourceLocation icon(String packId);
}
