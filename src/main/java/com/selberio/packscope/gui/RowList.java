/*
 * A scrolling list widget for the detail screen, driven by three pieces of state: the rows, the
 * selected row id and a pixel scroll offset. The screen hands in rows with setRows and its size
 * with setBounds, and both clamp the scroll again. Drawing walks only the rows that reach into the
 * list and clips them to its bounds, then draws a proportional scrollbar. Clicks map a y position
 * back to a row index by the same arithmetic and go to the Listener.
 */
package com.selberio.packscope.gui;

import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.gui.model.DetailModel;
import com.selberio.packscope.gui.model.Line;
import com.selberio.packscope.gui.model.StatusLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The detail screen's scrolling list of rows. Clicks become {@link Listener} calls: an expandable
 * row toggles, a row's button runs its action, a row with a target pack opens it, and a row with
 * a preview location is selected.
 */
public final class RowList extends AbstractWidget {

    /** One text line plus 3 px. */
    static final int ROW = 12;
    /**
     * Pixels of indent per row depth.
     */
    static final int INDENT = 10;
    /**
     * Gap at the left edge and on the right before the button.
     */
    static final int PAD = 2;
    /**
     * Width kept free on the right for the scrollbar, only while the rows overflow.
     */
    static final int SCROLLBAR = 6;

    /** What the list's clicks do; the screen decides. */
    public interface Listener {
        void toggle(DetailModel.Row row);

        void action(DetailModel.Row row);

        void open(String packId);

        void select(DetailModel.Row row);
    }

    private final Screen screen;
    private final Listener listener;
    /**
     * Copied in setRows, so later changes to the caller's list do not reach the drawn rows.
     */
    private List<DetailModel.Row> rows = List.of();
    @Nullable
    private String selectedId;
    /**
     * Pixel offset of the first row above the list's top, between 0 and the content height minus
     * the list height.
     */
    private double scroll;

    public RowList(Screen screen, int x, int y, int width, int height, Listener listener) {
        super(x, y, width, height, Component.empty());
        this.screen = screen;
        this.listener = listener;
    }

    public void setRows(List<DetailModel.Row> rows) {
        this.rows = new ArrayList<>(rows);
        // A shorter row list may lower the highest allowed scroll, so the old value is clamped
        // again.
        setScroll(scroll);
    }

    public void setSelectedId(@Nullable String id) {
        this.selectedId = id;
    }

    public double scroll() {
        return scroll;
    }

    /** Clamped to the rows' height, so the last row ends at the bottom at most. */
    public void setScroll(double value) {
        // For example, 20 rows are 240 px in a 100 px list, so the scroll stays within 0 to 140; 5
        // rows (60 px) allow only 0.
        this.scroll = Math.max(0, Math.min(value, Math.max(0, rows.size() * ROW - getHeight())));
    }

    public void setBounds(int x, int y, int w, int h) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
        // A new height changes the highest allowed scroll.
        setScroll(scroll);
    }

    private boolean scrollbar() {
        return rows.size() * ROW > getHeight();
    }

    /** Right edge of the rows, left of the scrollbar when there is one. */
    private int right() {
        return getX() + getWidth() - (scrollbar() ? SCROLLBAR : 0);
    }

    private int rowTop(int index) {
        // The scroll is truncated to whole pixels here and in the start row of renderWidget.
        return getY() + index * ROW - (int) scroll;
    }

    private static Component buttonLabel(DetailModel.Action a) {
        return Component.translatable(a.key());
    }

    /** Left edge of the row's button; its right edge is {@code right() - PAD}. */
    private int buttonX(Font font, DetailModel.Action a) {
        // The 8 px widen the button beyond its label; the label is drawn 4 px in from the left
        // edge.
        return right() - PAD - font.width(buttonLabel(a)) - 8;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int bottom = getY() + getHeight();
        g.fill(getX(), getY(), getX() + getWidth(), bottom, 0x66000000);
        // The scrollbar column does not count as hovering a row.
        boolean over = isMouseOver(mouseX, mouseY) && mouseX < right();
        g.enableScissor(getX(), getY(), getX() + getWidth(), bottom);
        // Starts at the first row that reaches into the list and stops below the last visible one.
        for (int i = Math.max(0, (int) scroll / ROW); i < rows.size() && rowTop(i) < bottom; i++) {
            // With a scroll of 30, drawing starts at row 2, whose top lies 6 px above the list and
            // is clipped by the scissor.
            int top = rowTop(i);
            renderRow(g, font, rows.get(i), top, over && mouseY >= top && mouseY < top + ROW, mouseX);
        }
        g.disableScissor();
        if (scrollbar()) {
            int sx = getX() + getWidth() - SCROLLBAR + 2;
            int content = rows.size() * ROW;
            // The thumb is as tall as the visible share, but at least 8 px: a height of 100 over
            // 240 px of rows gives 41.
            int thumb = Math.max(8, getHeight() * getHeight() / content);
            // content is larger than the height here, since scrollbar() held, so the division is
            // by a positive number; at the highest scroll of 140 the thumb starts 59 px down and
            // ends at the bottom.
            int ty = getY() + (int) (scroll * (getHeight() - thumb) / (content - getHeight()));
            g.fill(sx, getY(), sx + SCROLLBAR - 2, bottom, 0xFF000000);
            g.fill(sx, ty, sx + SCROLLBAR - 2, ty + thumb, 0xFF808080);
        }
    }

    private void renderRow(GuiGraphics g, Font font, DetailModel.Row row, int top, boolean hovered, int mouseX) {
        int left = getX();
        int right = right();
        // A selected row keeps its highlight even while hovered.
        if (row.id().equals(selectedId)) {
            g.fill(left, top, right, top + ROW, 0xFF404040);
            g.renderOutline(left, top, right - left, ROW, 0xFF808080);
        } else if (hovered) {
            g.fill(left, top, right, top + ROW, 0x30FFFFFF);
        }
        // Each element moves x right, so the arrow, icon and text sit after one another.
        int x = left + PAD + row.depth() * INDENT;
        if (row.expandable()) {
            g.drawString(font, row.expanded() ? "\u25BE" : "\u25B8", x, top + 2, 0xFFA0A0A0, false);
            x += 8;
        }
        // When no platform is installed, the default settings decide the look.
        StatusLook look = row.status() == null ? null : StatusLook.of(row.status(), settings());
        if (look != null) {
            StatusIcons.draw(g, look, x, top + 1);
            x += StatusIcons.SIZE + 3;
        }
        int end = right - PAD;
        boolean onButton = false;
        if (row.action() != null) {
            int bx = buttonX(font, row.action());
            onButton = hovered && mouseX >= bx && mouseX < end;
            g.fill(bx, top, end, top + ROW - 1, onButton ? 0xFF606060 : 0xFF303030);
            g.renderOutline(bx, top, end - bx, ROW - 1, 0xFF808080);
            g.drawString(font, buttonLabel(row.action()), bx + 4, top + 2, 0xFFFFFFFF, false);
            // The text and tags must stop 4 px before the button.
            end = bx - 4;
        }
        // The text gives way to its tags down to half the room; the tags then take what is left.
        Component text = Texts.component(row.text());
        List<Component> tags = new ArrayList<>();
        int tagsW = 0;
        for (Line tag : row.tags()) {
            Component c = Texts.component(tag);
            tags.add(c);
            tagsW += font.width(c) + 6;
        }
        int avail = end - x;
        // With 200 px of room and 60 px of tags the text may take 140 px; with 150 px of tags it
        // still keeps 100 px.
        int textW = Math.min(font.width(text), Math.max(avail / 2, avail - tagsW));
        g.drawString(font, Texts.cut(font, text, textW), x, top + 2, 0xFFFFFFFF, false);
        int tx = x + textW + 6;
        for (Component c : tags) {
            // Tags that start past the end are dropped, and the last one that fits is cut.
            if (tx >= end) {
                break;
            }
            g.drawString(font, Texts.cut(font, c, end - tx), tx, top + 2, 0xFFFFFFFF, false);
            tx += font.width(c) + 6;
        }
        // The row's tooltip is held back while the mouse is on the button.
        if (hovered && !onButton && !row.hover().isEmpty()) {
            screen.setTooltipForNextRenderPass(Texts.tooltip(font, row.hover(), VanillaMenu.TOOLTIP_WIDTH),
                    DefaultTooltipPositioner.INSTANCE, true);
        }
    }

    private static PackscopeSettings settings() {
        UiPlatform p = PackscopeUi.platform();
        return p == null ? PackscopeSettings.DEFAULTS : p.settings();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button counts, and clicks in the scrollbar column are not taken.
        if (button != 0 || !isMouseOver(mouseX, mouseY) || mouseX >= right()) {
            return false;
        }
        // For example, a click 20 px below the top with a scroll of 30 hits row 50 / 12 = 4.
        int index = (int) ((mouseY - getY() + scroll) / ROW);
        if (index >= rows.size()) {
            return false;
        }
        DetailModel.Row row = rows.get(index);
        Font font = Minecraft.getInstance().font;
        // The button is checked first, so it works on rows that also toggle or open.
        if (row.action() != null && mouseX >= buttonX(font, row.action()) && mouseX < right() - PAD) {
            listener.action(row);
        } else if (row.expandable()) {
            listener.toggle(row);
        } else if (row.targetPack() != null) {
            listener.open(row.targetPack());
        } else if (row.previewLocation() != null) {
            listener.select(row);
        } else {
            // A row with nothing to do leaves the click unhandled and plays no sound.
            return false;
        }
        playDownSound(Minecraft.getInstance().getSoundManager());
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Each notch moves two rows, 24 px; a positive scrollY moves towards the top.
        setScroll(scroll - scrollY * ROW * 2);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        for (DetailModel.Row row : rows) {
            // Narration reads only the selected row's text.
            if (row.id().equals(selectedId)) {
                output.add(NarratedElementType.TITLE, Texts.component(row.text()));
            }
        }
    }
}
