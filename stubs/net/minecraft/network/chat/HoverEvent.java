// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.HoverEvent: what hovering a chat text shows (nothing reads it here).
package net.minecraft.network.chat;

public class HoverEvent {
    public <T> HoverEvent(Action<T> action, T value) {
    }

    public static class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }
}
