/*
 * Lets the row mixin reach the PackSelectionScreen that owns a list, for its MenuState and as the
 * target of drawing and details.
 */
package com.selberio.packscope.mixin;

import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TransferableSelectionList.class)
public interface TransferableSelectionListAccessor {
    @Accessor("screen")
    PackSelectionScreen packscope$getScreen();
}
