/*
 * Builds the Conflicts button for the Packed Packs title row, which opens the details view with no
 * pack preselected. create makes a square icon-only button when the host screen is narrower than
 * NARROW, and otherwise a text button sized to its label. In the icon-only case, renderWidget
 * paints the WINS_AND_LOSES status icon over the empty label.
 */
package com.selberio.packscope.compat.packedpacks;

import com.selberio.packscope.gui.StatusIcons;
import com.selberio.packscope.gui.VanillaMenu;
import com.selberio.packscope.gui.model.StatusLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * The Conflicts button: a labelled button, or icon-only with the icon centered by hand on narrow screens.
 */
final class ConflictsButton extends Button {
    static final int HEIGHT = 20;
    /**
     * Host screens narrower than this many pixels get the icon-only form.
     */
    static final int NARROW = 480;
    private final boolean iconOnly;

    private ConflictsButton(int width, boolean iconOnly, Component label, OnPress onPress) {
        // An icon-only button gets an empty message, so the base rendering draws no text under the
        // icon.
        super(0, 0, width, HEIGHT, iconOnly ? Component.empty() : label, onPress, DEFAULT_NARRATION);
        this.iconOnly = iconOnly;
        setTooltip(Tooltip.create(Component.translatable("packscope.button.conflicts.tooltip")));
    }

    static ConflictsButton create(PackedPacksState state) {
        Font font = Minecraft.getInstance().font;
        Component label = Component.translatable("packscope.button.conflicts");
        boolean icon = state.screen().width < NARROW;
        // A label 60 pixels wide gives a 72-pixel button, with 6 pixels of padding per side; the
        // icon-only form is HEIGHT by HEIGHT, 20 by 20.
        int w = icon ? HEIGHT : font.width(label) + 12;
        return new ConflictsButton(w, icon, label, b -> VanillaMenu.openDetails(state.screen(), state, null));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(g, mouseX, mouseY, partialTick);
        if (iconOnly) {
            // This draws after super so the icon sits on top of the button background, centered
            // with integer division.
            StatusIcons.draw(g, StatusLook.WINS_AND_LOSES,
                    getX() + (getWidth() - StatusIcons.SIZE) / 2, getY() + (getHeight() - StatusIcons.SIZE) / 2);
        }
    }
}
