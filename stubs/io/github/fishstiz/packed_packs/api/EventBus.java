// Stand-in for Packed Packs' io.github.fishstiz.packed_packs.api.EventBus: listeners by event type and id.
package io.github.fishstiz.packed_packs.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public final class EventBus {
    /** By event type and listener id; registering an id again replaces its listener. */
    private final Map<String, Listener<?>> listeners = new LinkedHashMap<>();

    public synchronized <E> void register(Class<E> type, ResourceLocation id, Consumer<E> listener) {
        listeners.put(type.getName() + " " + id, new Listener<>(type, listener));
    }

    /** STUB: runs the listeners of the event's type in registration order. */
    public <E> E post(E event) {
        List<Listener<?>> all;
        synchronized (this) {
            all = new ArrayList<>(listeners.values());
        }
        for (Listener<?> l : all) l.accept(event);
        return event;
    }

    private record Listener<E>(Class<E> type, Consumer<E> consumer) {
        void accept(Object event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }
}
