/*
 * Adds a clickable icon to pack list rows, but only for selected packs on a screen that exposes a
 * MenuState. The constructor hook swaps in shortened cached titles for rows the state marks as
 * icon entries. The render hook draws through VanillaMenu and records whether the icon was drawn
 * and where. The click hook reads those recorded values, so a click only counts after a render has
 * set them. Every hook reaches the owning screen through the parent list's screen accessor.
 */
package com.selberio.packscope.mixin;

import com.selberio.packscope.gui.MenuState;
import com.selberio.packscope.gui.MenuStateHolder;
import com.selberio.packscope.gui.VanillaMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Per-row icon on selected packs: shortens the row title to make room, draws the icon and
 * handles its click.
 */
@Mixin(TransferableSelectionList.PackEntry.class)
public abstract class PackEntryMixin {
    @Shadow @Final private TransferableSelectionList parent;
    @Shadow @Final private PackSelectionModel.Entry pack;
    @Shadow @Final protected Minecraft minecraft;
    @Shadow @Final @Mutable private FormattedCharSequence nameDisplayCache;
    @Shadow @Final @Mutable private FormattedCharSequence incompatibleNameDisplayCache;

    /**
     * Written by every render call and read by the click hook; false until the first render, and
     * whenever the last render had no state or drew no icon.
     */
    @Unique private boolean packscope$iconShown;
    @Unique private int packscope$iconX;
    @Unique private int packscope$iconY;

    @Unique
    @Nullable
    private MenuState packscope$state() {
        // Unselected rows, screens that are not a MenuStateHolder, and screens whose state is
        // still null all yield null, and every hook then does nothing.
        if (!this.pack.isSelected()) return null;
        final Object screen = ((TransferableSelectionListAccessor) this.parent).packscope$getScreen();
        return screen instanceof MenuStateHolder h ? h.packscope$state() : null;
    }

    // Rows that get an icon use a narrower cached title so the icon fits.
    @Inject(method = "<init>", at = @At("TAIL"))
    private void packscope$shortenTitle(final Minecraft mc, final TransferableSelectionList list, final PackSelectionModel.Entry entry, final CallbackInfo ci) {
        final MenuState state = this.packscope$state();
        if (state == null) return;
        if (!state.isIconEntry(entry.getId())) return;
        // The normal and incompatible titles are both rebuilt at the same short width, so either
        // cached title leaves room for the icon.
        this.nameDisplayCache = VanillaMenu.cacheName(mc, entry.getTitle(), VanillaMenu.SHORT_TITLE_WIDTH);
        this.incompatibleNameDisplayCache = VanillaMenu.cacheName(mc, Component.translatable("pack.incompatible"), VanillaMenu.SHORT_TITLE_WIDTH);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void packscope$renderIcon(final GuiGraphics g, final int index, final int top, final int left,
                                      final int width, final int height, final int mouseX, final int mouseY,
                                      final boolean hovering, final float partialTick, final CallbackInfo ci) {
        // Reset first, so a render that returns early leaves no stale icon for the click hook to
        // hit.
        this.packscope$iconShown = false;
        final MenuState state = this.packscope$state();
        if (state == null) return;
        // The icon position depends on whether the scrollbar is visible.
        final boolean scrollbar = ((AbstractSelectionListInvoker) this.parent).packscope$scrollbarVisible();
        // VanillaMenu.render reports whether it drew the icon, and the position below is computed
        // from the same left, top, width and scrollbar values, so the click test matches this
        // frame's drawing.
        this.packscope$iconShown = VanillaMenu.render(g, ((TransferableSelectionListAccessor) this.parent).packscope$getScreen(),
                state, this.pack.getId(), left, top, width, scrollbar, mouseX, mouseY, hovering);
        this.packscope$iconX = VanillaMenu.iconX(left, width, scrollbar);
        this.packscope$iconY = VanillaMenu.iconY(top);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void packscope$clickIcon(final double mouseX, final double mouseY, final int button, final CallbackInfoReturnable<Boolean> cir) {
        // Only the primary button counts, and only when the last render drew an icon; any other
        // click falls through to vanilla handling unchanged.
        if (button != 0 || !this.packscope$iconShown) return;
        if (!VanillaMenu.hit(this.packscope$iconX, this.packscope$iconY, mouseX, mouseY)) return;
        // Rechecked here; if the row is no longer selected or the screen has no state, the click
        // falls through to vanilla.
        final MenuState state = this.packscope$state();
        if (state == null) return;
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        VanillaMenu.openDetails(((TransferableSelectionListAccessor) this.parent).packscope$getScreen(), state, this.pack.getId());
        // With cancellable set, giving a return value ends mouseClicked here, so the row's own
        // click handling does not run for an icon click.
        cir.setReturnValue(true);
    }
}
