/*
 * Shows a pack's status icon on a Packed Packs entry, StatusIcons.SIZE pixels square. Each render
 * polls the shared state, recomputes the pack's look and sets active from it, so the hover tooltip
 * and clicks work only while a look exists. A left click on an active icon plays the button sound
 * and opens the details with this pack preselected.
 */
package com.selberio.packscope.compat.packedpacks;

import com.selberio.packscope.gui.StatusIcons;
import com.selberio.packscope.gui.Texts;
import com.selberio.packscope.gui.VanillaMenu;
import com.selberio.packscope.gui.model.StatusLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;

/**
 * Clickable status icon on a Packed Packs entry. It is active only while the pack has a status to show; a left click
 * opens the details.
 */
final class StatusWidget extends AbstractWidget {
    private final PackedPacksState state;
    private final String packId;

    StatusWidget(PackedPacksState state, String packId, Component packTitle) {
        super(0, 0, StatusIcons.SIZE, StatusIcons.SIZE, packTitle);
        this.state = state;
        this.packId = packId;
        // The widget starts inactive until a render finds a look to show.
        this.active = false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // poll runs sync only when the order watch reports it is due, so reorders are picked up
        // without syncing every frame.
        state.poll();
        // The look is null when the setting is off or the pack dropped out of the selection. The
        // icon is then skipped and the widget disabled.
        StatusLook look = (state.enabled() && state.isSelected(packId)) ? state.look(packId) : null;
        active = look != null;
        if (look == null) return;
        StatusIcons.draw(g, look, getX(), getY());
        // The tooltip is wrapped to VanillaMenu.TOOLTIP_WIDTH and handed to the host screen for
        // its next render pass.
        if (isHovered()) state.screen().setTooltipForNextRenderPass(
                Texts.tooltip(Minecraft.getInstance().font, state.tooltip(packId), VanillaMenu.TOOLTIP_WIDTH),
                DefaultTooltipPositioner.INSTANCE, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Button 0 is the left mouse button. active reflects the look found by the most recent
        // render.
        if (active && visible && button == 0 && clicked(mouseX, mouseY)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            VanillaMenu.openDetails(state.screen(), state, packId);
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The narration wraps the pack title passed in as this widget's message.
        output.add(NarratedElementType.TITLE,
                Component.translatable("packscope.narration.icon", getMessage()));
    }
}
