/*
 * Callers cast a Pack to this interface, and Mixin implements each getter to return the private
 * field named in its Accessor annotation.
 */
package com.selberio.packscope.mixin;

import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the pack's private resources supplier and metadata.
@Mixin(Pack.class)
public interface PackAccessor {
    @Accessor("resources")
    Pack.ResourcesSupplier packscope$getResources();

    @Accessor("metadata")
    Pack.Metadata packscope$getMetadata();
}
