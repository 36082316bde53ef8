// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent: a component whose style and siblings can change; translates through Language.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Equality here is identity, while the game's class compares contents, style and siblings.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    /** Literal contents, or null for translatable contents. */
    @Nullable private final String text;
    @Nullable private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        return setStyle(modifier.apply(style));
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style.applyTo(this.style));
    }

    /**
     * Only the colour is set here, while the game applies the format itself, so bold, italic,
     * underline and reset change the style there.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.withColor(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(text, key, args);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(style);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    @Override
    public <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = text != null ? consumer.accept(text) : FormattedText.composite(parts()).visit(consumer);
        if (r.isPresent()) {
            return r;
        }
        for (Component sibling : siblings) {
            r = sibling.visit(consumer);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style s = style.applyTo(parent);
        Optional<T> r = text != null ? consumer.accept(s, text) : FormattedText.composite(parts()).visit(consumer, s);
        if (r.isPresent()) {
            return r;
        }
        for (Component sibling : siblings) {
            r = sibling.visit(consumer, s);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    /** The translated format split into its literal pieces and arguments; a broken format shows as is. */
    private List<FormattedText> parts() {
        String format = Language.getInstance().getOrDefault(key);
        List<FormattedText> out = new ArrayList<>();
        try {
            Matcher m = FORMAT.matcher(format);
            int pos = 0;
            int next = 0;
            while (m.find(pos)) {
                // A literal piece holding a stray %, as in "%s is 50%!", is kept here and the
                // argument still filled in. The game rejects such a piece and shows the whole
                // format as is.
                if (m.start() > pos) {
                    out.add(FormattedText.of(format.substring(pos, m.start())));
                }
                String type = m.group(2);
                if ("%".equals(type) && m.group(1) == null) {
                    out.add(FormattedText.of("%"));
                } else if ("s".equals(type)) {
                    out.add(arg(m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++));
                } else {
                    throw new IllegalArgumentException("Unsupported format: " + m.group());
                }
                pos = m.end();
            }
            if (pos < format.length()) {
                out.add(FormattedText.of(format.substring(pos)));
            }
        } catch (RuntimeException e) {
            return List.of(FormattedText.of(format));
        }
        return out;
    }

    private FormattedText arg(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("No argument " + index);
        }
        Object a = args[index];
        return a instanceof Component c ? c : FormattedText.of(a == null ? "null" : a.toString());
    }

    /**
     * The game's toString gives a debug form of contents, style and siblings, not the plain text.
     */
    @Override
    public String toString() {
        return getString();
    }
}
