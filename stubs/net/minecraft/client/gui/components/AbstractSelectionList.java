// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.AbstractSelectionList: a scrolling list of fixed-height rows.
package net.minecraft.client.gui.components;

import com.selberio.packscope.mixin.AbstractSelectionListInvoker;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Lays out rows of itemHeight below an optional header, clamps scrolling to getMaxScroll and finds
 * the entry under the mouse by row arithmetic; unlike the game's list it draws no list background,
 * separators or scrollbar track, only the scroller sprite, and it implements
 * AbstractSelectionListInvoker directly.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget
        implements AbstractSelectionListInvoker {
    private static final ResourceLocation SCROLLER_SPRITE = ResourceLocation.withDefaultNamespace("widget/scroller");

    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new TrackedList();
    private double scrollAmount;
    private boolean renderHeader;
    protected int headerHeight;
    @Nullable private E selected;
    @Nullable private E hovered;
    @Nullable private E focusedEntry;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected void setRenderHeader(boolean renderHeader, int headerHeight) {
        this.renderHeader = renderHeader;
        this.headerHeight = renderHeader ? headerHeight : 0;
    }

    public List<E> children() {
        return children;
    }

    @Nullable
    public E getSelected() {
        return selected;
    }

    public void setSelected(@Nullable E entry) {
        this.selected = entry;
    }

    @Nullable
    public E getFocused() {
        return focusedEntry;
    }

    public void setFocused(@Nullable E entry) {
        if (focusedEntry != null && focusedEntry != entry) {
            focusedEntry.setFocused(false);
        }
        focusedEntry = entry;
        if (entry != null) {
            entry.setFocused(true);
            setSelected(entry);
        }
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight + headerHeight;
    }

    protected int getMaxPosition() {
        return children.size() * itemHeight + headerHeight;
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scroll) {
        this.scrollAmount = Math.max(0.0, Math.min(scroll, getMaxScroll()));
    }

    /** Whether the rows overflow the list, so the scrollbar shows. */
    private boolean scrollbarVisible() {
        return getMaxScroll() > 0;
    }

    @Override
    public boolean packscope$scrollbarVisible() {
        return scrollbarVisible();
    }

    protected int getScrollbarPosition() {
        return getRowRight() + 6;
    }

    @Nullable
    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        if (mouseX < getRowLeft() || mouseX > getRowRight() || mouseY < getY() || mouseY >= getBottom()) {
            return null;
        }
        int m = (int) Math.floor(mouseY - getY()) - headerHeight + (int) scrollAmount - 4;
        int index = m / itemHeight;
        return m >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        guiGraphics.enableScissor(getX(), getY(), getRight(), getBottom());
        if (renderHeader) {
            renderHeader(guiGraphics, getRowLeft(), getY() + 4 - (int) scrollAmount);
        }
        int left = getRowLeft();
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight >= getY() && top <= getBottom()) {
                E e = children.get(i);
                e.render(guiGraphics, i, top, left, getRowWidth(), itemHeight - 4, mouseX, mouseY,
                        Objects.equals(hovered, e), partialTick);
            }
        }
        guiGraphics.disableScissor();
        if (scrollbarVisible()) {
            int barHeight = Math.max(Math.min(height * height / getMaxPosition(), height - 8), 32);
            int barTop = Math.max(getY(), (int) scrollAmount * (height - barHeight) / getMaxScroll() + getY());
            guiGraphics.blitSprite(SCROLLER_SPRITE, getScrollbarPosition(), barTop, 6, barHeight);
        }
    }

    protected void renderHeader(GuiGraphics guiGraphics, int x, int y) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Unlike the game's list, a click on the scrollbar or on empty header space is not handled
        // here and returns false, and there is no scrollbar dragging.
        if (!isValidClickButton(button) || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            setFocused(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(getScrollAmount() - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** The rows; an entry added through it belongs to this list, as in the game. */
    private final class TrackedList extends AbstractList<E> {
        private final List<E> delegate = new ArrayList<>();

        @Override
        public E get(int index) {
            return delegate.get(index);
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        public E set(int index, E entry) {
            entry.list = AbstractSelectionList.this;
            return delegate.set(index, entry);
        }

        @Override
        public void add(int index, E entry) {
            entry.list = AbstractSelectionList.this;
            delegate.add(index, entry);
        }

        @Override
        public E remove(int index) {
            return delegate.remove(index);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return Objects.equals(list.getEntryAtPosition(mouseX, mouseY), this);
        }

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return list.getFocused() == this;
        }
    }
}
