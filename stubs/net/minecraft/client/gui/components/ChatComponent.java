// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.ChatComponent: keeps the chat messages (and prints them when a printer is set).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    @Nullable private volatile Consumer<String> printer;

    public ChatComponent(Minecraft minecraft) {
    }

    public void addMessage(Component message) {
        messages.add(message);
        Consumer<String> p = printer;
        if (p != null) {
            p.accept(describe(message));
        }
    }

    /** STUB: every message added so far, oldest first. */
    public List<Component> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** STUB: sends each later message, as {@link #describe}, to the printer (null: none). */
    public void setPrinter(@Nullable Consumer<String> printer) {
        this.printer = printer;
    }

    /** STUB: the translated text, then " <value>" for each distinct click event in it, in order. */
    public static String describe(Component message) {
        List<ClickEvent> clicks = new ArrayList<>();
        message.visit((Style style, String text) -> {
            ClickEvent click = style.getClickEvent();
            if (click != null && clicks.stream().noneMatch(c -> c == click)) {
                clicks.add(click);
            }
            return Optional.empty();
        }, Style.EMPTY);
        StringBuilder sb = new StringBuilder(message.getString());
        for (ClickEvent click : clicks) {
            sb.append(" <").append(click.getValue()).append('>');
        }
        return sb.toString();
    }
}
