// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: collects the client reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    /** STUB: the game passes its resource manager; the start reads {@link #listeners()} instead. */
    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** STUB: the listeners registered, in order. */
    public List<ResourceManagerReloadListener> listeners() {
        return listeners;
    }
}
