// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font: measures every character at a fixed 6-pixel advance; width, split and substrByWidth agree.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures each code point at a fixed 6-pixel advance, where the game's Font takes each glyph's
 * own width (and adds width for bold), so widths here only approximate real text; substrByWidth
 * and split cut by the same count, so a line from split never measures wider than maxWidth unless
 * one character alone is wider.
 */
public class Font {
    /** STUB: the advance of every character (the game's default glyphs are mostly 6 pixels). */
    public static final int ADVANCE = 6;

    /** STUB: the game builds its font from the loaded glyph providers. */
    public Font() {
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] n = new int[1];
        text.accept((pos, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * ADVANCE;
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        int[] left = {Math.max(0, maxWidth / ADVANCE)};
        List<FormattedText> parts = new ArrayList<>();
        text.visit((style, s) -> {
            int n = Math.min(left[0], s.codePointCount(0, s.length()));
            parts.add(FormattedText.of(s.substring(0, s.offsetByCodePoints(0, n)), style));
            left[0] -= n;
            return left[0] == 0 ? Optional.of(Boolean.TRUE) : Optional.empty();
        }, Style.EMPTY);
        return FormattedText.composite(parts);
    }

    /** Word wrap: lines break at the last space that fits (the space is dropped), else mid-word, and at '\n'; no text gives no lines. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> {
                cps.add(cp);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int n = cps.size();
        int start = 0;
        while (start < n) {
            int i = start;
            int lastSpace = -1;
            int w = 0;
            while (i < n && cps.get(i) != '\n' && (w + ADVANCE <= maxWidth || i == start)) {
                if (cps.get(i) == ' ') {
                    lastSpace = i;
                }
                w += ADVANCE;
                i++;
            }
            if (i >= n) {
                lines.add(line(cps, styles, start, n));
                start = n;
            } else if (cps.get(i) == '\n' || cps.get(i) == ' ') {
                lines.add(line(cps, styles, start, i));
                start = i + 1;
                if (start == n && cps.get(i) == '\n') {
                    lines.add(FormattedCharSequence.EMPTY);
                }
            } else if (lastSpace > start) {
                lines.add(line(cps, styles, start, lastSpace));
                start = lastSpace + 1;
            } else {
                lines.add(line(cps, styles, start, i));
                start = i;
            }
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Integer> cps, List<Style> styles, int from, int to) {
        List<Integer> c = List.copyOf(cps.subList(from, to));
        List<Style> s = List.copyOf(styles.subList(from, to));
        return sink -> {
            for (int i = 0; i < c.size(); i++) {
                if (!sink.accept(i, s.get(i), c.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}
