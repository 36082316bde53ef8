// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.events.ContextMenuEvent: items for a right-click menu.
package io.github.fishstiz.packed_packs.api.events;

import io.github.fishstiz.packed_packs.api.context.PackContext;
import io.github.fishstiz.packed_packs.api.context.ScreenContext;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public abstract class ContextMenuEvent {
    private final ScreenContext screenContext;
    private final Consumer<Item> add;

    protected ContextMenuEvent(ScreenContext screenContext, Consumer<Item> add) {
        this.screenContext = screenContext;
        this.add = add;
    }

    public ScreenContext screenContext() {
        return screenContext;
    }

    public void addItem(Consumer<ItemBuilder> item) {
        ItemBuilder builder = new ItemBuilder();
        item.accept(builder);
        add.accept(new Item(builder.label, builder.tooltip, builder.action));
    }

    /** The menu of a pack entry. */
    public static final class PackEntry extends ContextMenuEvent {
        private final PackContext packContext;

        public PackEntry(ScreenContext screenContext, PackContext packContext, Consumer<Item> add) {
            super(screenContext, add);
            this.packContext = packContext;
        }

        public PackContext packContext() {
            return packContext;
        }
    }

    public static final class ItemBuilder {
        private Component label = Component.empty();
        private Tooltip tooltip;
        private Runnable action = () -> {};

        public ItemBuilder label(Component label) {
            this.label = label;
            return this;
        }

        public ItemBuilder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public ItemBuilder action(Runnable action) {
            this.action = action;
            return this;
        }
    }

    /** STUB: an item as added, read back by the screen's menu. */
    public record Item(Component label, Tooltip tooltip, Runnable action) {
    }
}
