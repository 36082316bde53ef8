// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.Tooltip: a widget's hover text, wrapped at 170 pixels.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public class Tooltip {
    private static final int MAX_WIDTH = 170;

    private final Component message;
    @Nullable private final Component narration;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message, @Nullable Component narration) {
        return new Tooltip(message, narration);
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        // The message is split again on each call; the game's Tooltip keeps the split lines until
        // the language changes.
        return splitTooltip(minecraft, message);
    }

    public static List<FormattedCharSequence> splitTooltip(Minecraft minecraft, Component message) {
        return minecraft.font.split(message, MAX_WIDTH);
    }
}
