// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: records every draw in order instead of rendering it.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Records each draw as a Drawn entry and renders nothing; nested scissor areas intersect and
 * disabling an empty stack throws, as in the game, but no pixels are clipped.
 */
public class GuiGraphics {
    /** STUB: what a record is. */
    public enum Kind { TEXT, FILL, OUTLINE, SPRITE, BLIT, TOOLTIP }

    /**
     * STUB: one draw. Text is the translated plain text and colour its ARGB as shown (the text's own colour
     * where it has one); fills, outlines, sprites and blits carry their rectangle, sprites and blits their location.
     */
    public record Drawn(Kind kind, @Nullable String text, int x, int y, int width, int height, int color,
                        @Nullable ResourceLocation location) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** STUB: the game builds it over the render buffers. */
    public GuiGraphics() {
    }

    /** STUB: every draw so far, in order; draws wholly outside the active scissor area are left out, as they show nothing. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /**
     * Takes the open screen's size, or else the fixed Minecraft constants, where the game reads
     * the window's scaled size.
     */
    public int guiWidth() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.screen != null ? mc.screen.width : Minecraft.GUI_WIDTH;
    }

    public int guiHeight() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.screen != null ? mc.screen.height : Minecraft.GUI_HEIGHT;
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        return text(text, null, font.width(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return text(FormattedCharSequence.plain(text), FormattedCharSequence.color(text), font.width(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getVisualOrderText(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    private int text(String text, @Nullable Integer ownColor, int width, int x, int y, int color, boolean dropShadow) {
        int argb = ownColor == null ? adjust(color) : (adjust(color) & 0xFF000000) | ownColor;
        record(new Drawn(Kind.TEXT, text, x, y, width, 9, argb, null));
        return x + width + (dropShadow ? 1 : 0);
    }

    private static int adjust(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record(new Drawn(Kind.FILL, null, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        record(new Drawn(Kind.OUTLINE, null, x, y, width, height, color, null));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] r = {x1, y1, x2, y2};
        int[] outer = scissors.peek();
        if (outer != null) {
            r = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        }
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] r = scissors.peek();
        return r == null || x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        record(new Drawn(Kind.SPRITE, null, x, y, width, height, 0xFFFFFFFF, sprite));
    }

    /**
     * The UV and texture-size arguments are ignored; only the rectangle and the texture are kept.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        record(new Drawn(Kind.BLIT, null, x, y, width, height, 0xFFFFFFFF, texture));
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record(new Drawn(Kind.BLIT, null, x, y, width, height, 0xFFFFFFFF, texture));
    }

    /**
     * Records one TOOLTIP entry per line, 10 pixels apart, with no background box, and skips the
     * scissor check that the other draws pass through.
     */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, ClientTooltipPositioner positioner,
                              int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        int[] pos = positioner.positionTooltip(guiWidth(), guiHeight(), mouseX, mouseY, width, lines.size() * 10);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            Integer own = FormattedCharSequence.color(line);
            drawn.add(new Drawn(Kind.TOOLTIP, FormattedCharSequence.plain(line), pos[0], pos[1] + i * 10,
                    font.width(line), 9, own == null ? 0xFFFFFFFF : 0xFF000000 | own, null));
        }
    }

    /**
     * A draw that only partly overlaps the scissor area is kept whole, where the game would clip
     * its pixels.
     */
    private void record(Drawn d) {
        int[] r = scissors.peek();
        if (r != null && (d.x() >= r[2] || d.y() >= r[3] || d.x() + d.width() <= r[0] || d.y() + d.height() <= r[1])) {
            return;
        }
        drawn.add(d);
    }
}
