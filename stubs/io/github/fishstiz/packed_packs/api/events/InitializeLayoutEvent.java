// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.events.InitializeLayoutEvent: widgets for the screen's layout.
package io.github.fishstiz.packed_packs.api.events;

import io.github.fishstiz.packed_packs.api.context.ScreenContext;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.components.AbstractWidget;

public final class InitializeLayoutEvent {
    private final ScreenContext screenContext;
    private final BiConsumer<Pos, AbstractWidget> add;

    public InitializeLayoutEvent(ScreenContext screenContext, BiConsumer<Pos, AbstractWidget> add) {
        this.screenContext = screenContext;
        this.add = add;
    }

    public ScreenContext screenContext() {
        return screenContext;
    }

    public void addWidget(Pos pos, AbstractWidget widget) {
        add.accept(pos, widget);
    }

    public enum Pos {
        AFTER_TITLE
    }
}
