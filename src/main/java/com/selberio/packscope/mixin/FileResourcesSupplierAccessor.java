/*
 * Mixin-generated getter for the File held in the private content field of
 * FilePackResources.FileResourcesSupplier.
 */
package com.selberio.packscope.mixin;

import java.io.File;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.FileResourcesSupplier.class)
public interface FileResourcesSupplierAccessor {
    @Accessor("content")
    File packscope$getContent();
}
