package com.selberio.packscope.gui;

import com.selberio.packscope.gui.model.StatusLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The vanilla pack list integration shared by both loaders: name cutting,
 * status icon placement and tooltip, and opening the detail view.
 */
public final class VanillaMenu {

    private VanillaMenu() {
    }

    /** Vanilla's own overflow cut for names, for rows without an icon. */
    public static final int VANILLA_TITLE_WIDTH = 157;
    /** The cut for rows with an icon, so the name does not overlap it. */
    public static final int SHORT_TITLE_WIDTH = 146;
    /** The icon's hover tooltip wraps here. */
    public static final int TOOLTIP_WIDTH = 300;

    /**
     * The name as display text, cut off with "..." when it is wider than
     * {@code maxWidth}.
     */
    public static FormattedCharSequence cacheName(Minecraft mc, Component name, int maxWidth) {
        Font font = mc.font;
        if (font.width(name) > maxWidth) {
            // The dots are unstyled, so they do not take the name's colour.
            FormattedText text = FormattedText.composite(
                    font.substrByWidth(name, maxWidth - font.width("...")),
                    FormattedText.of("..."));
            return Language.getInstance().getVisualOrder(text);
        }
        return name.getVisualOrderText();
    }

    /**
     * The status icon's x at the row's right edge, left of vanilla's
     * scrollbar when present.
     */
    public static int iconX(int left, int width, boolean scrollbar) {
        // 3 px inset, plus 7 px for the scrollbar. For example, left 10, width 220 with a
        // scrollbar gives 10 + 220 - 3 - 7 - 9 = 211.
        return left + width - 3 - (scrollbar ? 7 : 0) - StatusIcons.SIZE;
    }

    /** The icon's y: one pixel below the row's top. */
    public static int iconY(int top) {
        return top + 1;
    }

    /**
     * Draws the row's status icon and its hover tooltip; shared by both loaders
     * so the hit test, placement, and tooltip text cannot drift apart.
     *
     * @param hovering whether the row is hovered
     * @return whether an icon was drawn
     */
    public static boolean render(GuiGraphics g, Screen screen, LiveResults state,
                                 String packId, int left, int top, int width, boolean scrollbar,
                                 int mouseX, int mouseY, boolean hovering) {
        StatusLook look = state.look(packId);
        // No look means no icon. The false return lets the caller keep the full title width.
        if (look == null) {
            return false;
        }
        int x = iconX(left, width, scrollbar);
        int y = iconY(top);
        StatusIcons.draw(g, look, x, y);
        // The tooltip shows only when the row is hovered and the pointer is inside the 9x9 box.
        if (hovering && hit(x, y, mouseX, mouseY)) {
            Minecraft mc = Minecraft.getInstance();
            // Set anew each frame, so the tooltip ends as soon as the pointer leaves the box.
            screen.setTooltipForNextRenderPass(
                    Texts.tooltip(mc.font, state.tooltip(packId), TOOLTIP_WIDTH),
                    DefaultTooltipPositioner.INSTANCE, true);
        }
        return true;
    }

    /** Whether the icon box at its top-left corner contains the point. */
    public static boolean hit(int iconX, int iconY, double mouseX, double mouseY) {
        // Right and bottom edges are exclusive, so the box is exactly SIZE px wide. Doubles allow
        // fractional mouse positions.
        return mouseX >= iconX && mouseX < iconX + StatusIcons.SIZE
                && mouseY >= iconY && mouseY < iconY + StatusIcons.SIZE;
    }

    /**
     * Opens the detail view; with live results the pack id is resolved
     * through them first.
     */
    public static void openDetails(Screen parent, ResultSource source, @Nullable String packId) {
        // Null parent or source opens nothing.
        if (parent == null || source == null) {
            return;
        }
        // Sources other than LiveResults pass the pack id through unchanged, and a null id stays
        // null.
        String detail = packId == null || !(source instanceof LiveResults live) ? packId : live.detailId(packId);
        Minecraft.getInstance().setScreen(new DetailScreen(parent, source, detail));
    }

}
