/*
 * Gives the screen mixin the screen's model field and a call to its private getPackIcon method,
 * which is passed as a method reference to MenuState.create for icon lookup.
 */
package com.selberio.packscope.mixin;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PackSelectionScreen.class)
public interface PackSelectionScreenAccessor {
    @Accessor("model")
    PackSelectionModel packscope$getModel();

    @Invoker("getPackIcon")
    ResourceLocation packscope$getPackIcon(Pack pack);
}
