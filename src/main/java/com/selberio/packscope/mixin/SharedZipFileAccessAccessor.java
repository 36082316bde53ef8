/*
 * Mixin-generated getter for the File behind a FilePackResources.SharedZipFileAccess, read through
 * its private file field.
 */
package com.selberio.packscope.mixin;

import java.io.File;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.SharedZipFileAccess.class)
public interface SharedZipFileAccessAccessor {
    @Accessor("file")
    File packscope$getFile();
}
