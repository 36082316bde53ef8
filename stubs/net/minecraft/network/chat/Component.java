// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component: literal or translatable chat text with style and siblings.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/**
 * Styled chat text, literal or translatable, with far fewer members than the game's interface.
 */
public interface Component extends FormattedText {
    Style getStyle();

    MutableComponent plainCopy();

    MutableComponent copy();

    FormattedCharSequence getVisualOrderText();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
