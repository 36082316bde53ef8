/*
 * Hooks the start and end of populateLists on the pack selection screen so that a MenuState tracks
 * what the lists show. The start hook builds the state from the model's repository and the
 * screen's icon lookup. The end hook hands the current selected and unselected lists, together
 * with the model, to that state. Rows reach the state through packscope$state.
 */
package com.selberio.packscope.mixin;

import com.selberio.packscope.gui.MenuState;
import com.selberio.packscope.gui.MenuStateHolder;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Owns the screen's {@link MenuState}, exposed to rows through {@link MenuStateHolder}. The state
 * is created once, before the first {@code populateLists}, and updated with the current selected
 * and unselected packs after every {@code populateLists}.
 */
@Mixin(PackSelectionScreen.class)
public abstract class PackSelectionScreenMixin implements MenuStateHolder {
    @Unique @Nullable private MenuState packscope$menuState;
    @Unique private boolean packscope$checked;

    @Inject(method = "populateLists", at = @At("HEAD"))
    private void packscope$beforePopulate(final CallbackInfo ci) {
        // The flag is set before create runs, so if create throws, no later populateLists retries
        // and the screen stays without state.
        if (this.packscope$checked) return;
        this.packscope$checked = true;
        final PackSelectionScreenAccessor screen = (PackSelectionScreenAccessor) this;
        final PackSelectionModelAccessor model = (PackSelectionModelAccessor) screen.packscope$getModel();
        this.packscope$menuState = MenuState.create(model.packscope$getRepository(), screen::packscope$getPackIcon);
    }

    @Inject(method = "populateLists", at = @At("TAIL"))
    private void packscope$afterPopulate(final CallbackInfo ci) {
        // Without a state this hook does nothing, and rows then see null and draw no icons.
        if (this.packscope$menuState == null) return;
        final PackSelectionModel model = ((PackSelectionScreenAccessor) this).packscope$getModel();
        final PackSelectionModelAccessor acc = (PackSelectionModelAccessor) model;
        this.packscope$menuState.update(acc.packscope$getSelected(), acc.packscope$getUnselected(), model);
    }

    @Override
    @Nullable
    public MenuState packscope$state() {
        return this.packscope$menuState;
    }
}
