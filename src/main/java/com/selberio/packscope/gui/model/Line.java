package com.selberio.packscope.gui.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One line of text as data: a tone, a translation key and its arguments. Arguments may be plain
 * values, nested lines or {@link Parts}; Texts turns them into components.
 */
public record Line(Tone tone, String key, List<Object> args) {

    /** Colours of the lines; a NORMAL line nested in another takes the colour around it. */
    public enum Tone {
        NORMAL(0xFFFFFFFF),
        NEUTRAL(0xFFE0E0E0),
        GREY(0xFFA0A0A0),
        DARK_GREY(0xFF707070),
        RED(0xFFFF5555),
        YELLOW(0xFFFFFF55),
        GREEN(0xFF55FF55),
        HEADER(0xFFFFD46A);

        public final int argb;

        Tone(int argb) {
            this.argb = argb;
        }
    }

    /** One argument made of several values, shown comma-separated. */
    public record Parts(List<Object> parts) {
        public Parts {
            parts = Collections.unmodifiableList(new ArrayList<>(parts));
        }
    }

    public Line {
        // Copied without List.copyOf: Texts shows a null argument as empty text.
        args = Collections.unmodifiableList(new ArrayList<>(args));
    }

    public static Line of(String key, Object... args) {
        return new Line(Tone.NORMAL, key, Arrays.asList(args));
    }

    public static Line of(Tone tone, String key, Object... args) {
        return new Line(tone, key, Arrays.asList(args));
    }

    /** The same line in another tone. */
    public Line withTone(Tone t) {
        return new Line(t, key, args);
    }
}
