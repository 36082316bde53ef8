/*
 * Mixin-generated getters for the private shared zip access and path prefix fields of
 * FilePackResources, reached by casting an instance.
 */
package com.selberio.packscope.mixin;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.class)
public interface FilePackResourcesAccessor {
    @Accessor("zipFileAccess")
    FilePackResources.SharedZipFileAccess packscope$getZipFileAccess();

    @Accessor("prefix")
    String packscope$getPrefix();
}
