/*
 * Mixin-generated getter for the private root path of a PathPackResources, reached by casting an
 * instance to this interface.
 */
package com.selberio.packscope.mixin;

import java.nio.file.Path;

import net.minecraft.server.packs.PathPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathPackResources.class)
public interface PathPackResourcesAccessor {
    @Accessor("root")
    Path packscope$getRoot();
}
