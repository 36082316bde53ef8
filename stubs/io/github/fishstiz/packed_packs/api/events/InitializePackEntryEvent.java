// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.events.InitializePackEntryEvent: widgets for a pack entry.
package io.github.fishstiz.packed_packs.api.events;

import io.github.fishstiz.packed_packs.api.context.PackContext;
import io.github.fishstiz.packed_packs.api.context.ScreenContext;

import java.util.function.ObjIntConsumer;

import net.minecraft.client.gui.components.AbstractWidget;

public final class InitializePackEntryEvent {
    private final ScreenContext screenContext;
    private final PackContext packContext;
    private final ObjIntConsumer<AbstractWidget> addTopRight;

    public InitializePackEntryEvent(ScreenContext screenContext, PackContext packContext,
            ObjIntConsumer<AbstractWidget> addTopRight) {
        this.screenContext = screenContext;
        this.packContext = packContext;
        this.addTopRight = addTopRight;
    }

    public ScreenContext screenContext() {
        return screenContext;
    }

    public PackContext packContext() {
        return packContext;
    }

    public void addTopRight(int margin, AbstractWidget widget) {
        addTopRight.accept(widget, margin);
    }
}
