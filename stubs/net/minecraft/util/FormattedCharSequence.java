// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence: display-ordered styled code points.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        // Each code point is handed on as is, so a lone surrogate reaches the sink unchanged,
        // unlike the game, which feeds the Unicode replacement character in its place.
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) {
        return composite(List.of(parts));
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** STUB: the plain text a reader sees. */
    static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((pos, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    /** STUB: the RGB colour of the first character that has one, or null. */
    @Nullable
    static Integer color(FormattedCharSequence seq) {
        Integer[] found = new Integer[1];
        seq.accept((pos, style, cp) -> {
            TextColor c = style.getColor();
            if (c == null) {
                return true;
            }
            found[0] = c.getValue();
            return false;
        });
        return found[0];
    }
}
