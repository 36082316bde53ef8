package com.selberio.packscope.gui;

import com.selberio.packscope.gui.model.StatusLook;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The row's status icons, drawn as sprites under {@code packscope:status/<look>}.
 */
public final class StatusIcons {

    /** Every status sprite is 9&times;9 on screen. */
    public static final int SIZE = 9;

    private StatusIcons() {
    }

    /** The atlas sprite for a look. */
    public static ResourceLocation sprite(StatusLook look) {
        // The look's sprite name is the path under status/, so a look whose sprite is "ok"
        // resolves to packscope:status/ok.
        return ResourceLocation.fromNamespaceAndPath("packscope", "status/" + look.sprite);
    }

    /** Draws a look's status sprite. */
    public static void draw(GuiGraphics g, StatusLook look, int x, int y) {
        // Always drawn at SIZE by SIZE, whatever size the sprite has in the atlas.
        g.blitSprite(sprite(look), x, y, SIZE, SIZE);
    }
}
