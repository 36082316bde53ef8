package com.selberio.packscope.gui;

import com.selberio.packscope.gui.model.Line;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Rendering {@link Line} page models as Minecraft text.
 *
 * <p>A {@link Line} nested in another line's arguments becomes a
 * {@code Component} argument, and {@link Line.Parts} becomes a comma-separated
 * sequence of parts.</p>
 */
public final class Texts {

    private Texts() {
    }

    /** One model line, tone applied as the whole line's colour. */
    public static MutableComponent component(Line line) {
        // The mask drops the alpha byte because withColor takes RGB only, so 0xFF55FF55 becomes
        // 0x55FF55.
        return build(line).withColor(line.tone().argb & 0xFFFFFF);
    }

    private static MutableComponent build(Line line) {
        Object[] args = new Object[line.args().size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arg(line.args().get(i));
        }
        return Component.translatable(line.key(), args);
    }

    private static Object arg(Object value) {
        if (value instanceof Line nested) {
            MutableComponent c = build(nested);
            // NORMAL nested lines get no colour of their own, so they take the colour of the line
            // around them.
            return nested.tone() == Line.Tone.NORMAL ? c : c.withColor(nested.tone().argb & 0xFFFFFF);
        }
        if (value instanceof Line.Parts parts) {
            MutableComponent c = Component.empty();
            for (int i = 0; i < parts.parts().size(); i++) {
                if (i > 0) {
                    // The separator goes only between parts. Empty Parts give an empty component.
                    c.append(", ");
                }
                Object part = arg(parts.parts().get(i));
                if (part instanceof Component pc) {
                    c.append(pc);
                } else {
                    // Plain values come back as strings.
                    c.append(String.valueOf(part));
                }
            }
            return c;
        }
        // A null argument shows as an empty string, not as "null".
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * A page as tooltip lines: every model line word-wrapped to the given
     * width.
     */
    public static List<FormattedCharSequence> tooltip(Font font, List<Line> lines, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Line l : lines) {
            // Each model line wraps on its own, so two model lines never share a tooltip row.
            out.addAll(font.split(component(l), maxWidth));
        }
        return out;
    }

    /**
     * A single line cut to a width with a trailing ellipsis in the
     * component's style.
     */
    public static FormattedCharSequence cut(Font font, Component c, int width) {
        if (font.width(c) <= width) {
            return c.getVisualOrderText();
        }
        String dots = "\u2026";
        // The ellipsis width is reserved first. The clamp at 0 means a width narrower than the
        // ellipsis yields the ellipsis alone.
        FormattedText head = font.substrByWidth(c, Math.max(0, width - font.width(dots)));
        return Language.getInstance().getVisualOrder(FormattedText.composite(head, Component.literal(dots).withStyle(c.getStyle())));
    }
}
