/*
 * Mixin-generated getters for a PackSelectionModel's selected and unselected pack lists and its
 * repository; the screen mixin reads the repository to create its menu state and both lists to
 * update it.
 */
package com.selberio.packscope.mixin;

import java.util.List;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PackSelectionModel.class)
public interface PackSelectionModelAccessor {
    @Accessor("selected")
    List<Pack> packscope$getSelected();

    @Accessor("unselected")
    List<Pack> packscope$getUnselected();

    @Accessor("repository")
    PackRepository packscope$getRepository();
}
