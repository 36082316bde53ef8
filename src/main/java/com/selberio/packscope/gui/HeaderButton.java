package com.selberio.packscope.gui;

import com.selberio.packscope.gui.model.StatusLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The "Conflicts" button in the pack screen header, at the right edge. It gets shorter when it
 * would reach the drop information and falls back to an icon when it would reach the title.
 */
public final class HeaderButton extends Button {

    static final int MARGIN = 4;
    /** Title row; the drop information sits 14 pixels lower. */
    static final int TITLE_Y = 5;
    static final int DROP_Y = 19;

    private final Screen screen;
    private final Component label;
    private boolean iconOnly;

    public HeaderButton(Screen screen, ResultSource state) {
        super(0, 0, 60, 20, Component.translatable("packscope.button.conflicts"),
                b -> VanillaMenu.openDetails(screen, state, null), DEFAULT_NARRATION);
        this.screen = screen;
        this.label = Component.translatable("packscope.button.conflicts");
        setTooltip(Tooltip.create(Component.translatable("packscope.button.conflicts.tooltip")));
        place();
    }

    /** Called on every frame, so the button follows the current screen size. */
    public void place() {
        Font font = Minecraft.getInstance().font;
        // At least 40 wide, so a short label still gives a clickable button.
        int textW = Math.max(40, font.width(label) + 12);
        // The title and the drop information are centred, so each right edge is the centre plus
        // half its text width.
        int titleRight = screen.width / 2 + font.width(screen.getTitle()) / 2;
        int dropRight = screen.width / 2 + font.width(Component.translatable("pack.dropInfo")) / 2;
        int right = screen.width - MARGIN;

        // Full 20-pixel button when it clears both texts. At 14 pixels, raised by 3, when it
        // clears only the title. Otherwise a 14x14 icon at the right edge.
        if (right - textW >= Math.max(titleRight, dropRight) + MARGIN) {
            set(right - textW, TITLE_Y + 1, textW, 20, false);
        } else if (right - textW >= titleRight + MARGIN) {
            set(right - textW, TITLE_Y - 3, textW, 14, false);
        } else {
            set(right - 14, TITLE_Y - 3, 14, 14, true);
        }
    }

    private void set(int x, int y, int w, int h, boolean icon) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
        this.iconOnly = icon;
        // With an empty message, only the icon shows.
        setMessage(icon ? Component.empty() : label);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Placed on every frame, because the screen width can change while it is shown.
        place();
        super.renderWidget(g, mouseX, mouseY, partialTick);
        if (iconOnly) {
            // Centres the 9-pixel icon: in a 14-pixel button, the offset is (14 - 9) / 2 = 2.
            StatusIcons.draw(g, StatusLook.WINS_AND_LOSES, getX() + (getWidth() - StatusIcons.SIZE) / 2,
                    getY() + (getHeight() - StatusIcons.SIZE) / 2);
        }
    }
}
