// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec: a config spec built value by value, read once loaded.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ValueSpec> specs;
    private volatile UnmodifiableConfig loaded;

    private ModConfigSpec(List<ValueSpec> specs) {
        this.specs = List.copyOf(specs);
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    @Override
    public CommentedConfig correct(UnmodifiableConfig config) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ValueSpec spec : specs) {
            Object value = config.get(spec.path());
            out.set(spec.path(), value == null ? spec.defaultValue() : spec.corrector().apply(value));
            if (spec.comment() != null) out.setComment(spec.path(), spec.comment());
        }
        return out;
    }

    @Override
    public void acceptConfig(UnmodifiableConfig config) {
        loaded = config;
    }

    /** A value's path, default, comment and the correction of a value read from the file. */
    private record ValueSpec(String path, Object defaultValue, UnaryOperator<Object> corrector, String comment) {
    }

    public static class Builder {
        private final List<ValueSpec> specs = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        /** Only the config screen shows translations; the stand-in keeps none. */
        public Builder translation(String translationKey) {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path), defaultValue, v -> v instanceof Boolean ? v : defaultValue);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path), defaultValue, v -> {
                if (!(v instanceof Integer || v instanceof Long)) return defaultValue;
                return (int) Math.max(min, Math.min(max, ((Number) v).longValue()));
            });
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path), defaultValue, v -> {
                if (!(v instanceof List<?> list)) return defaultValue;
                List<Object> kept = new ArrayList<>(list);
                kept.removeIf(elementValidator.negate());
                return kept;
            });
        }

        private <V extends ConfigValue<?>> V add(V value, Object defaultValue, UnaryOperator<Object> corrector) {
            specs.add(new ValueSpec(value.path, defaultValue, corrector, comment));
            values.add(value);
            comment = null;
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(specs);
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }
    }

    /**
     * Only get is offered here, while the game's config values also expose their path and default
     * and can set and save values.
     */
    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        ModConfigSpec spec;

        ConfigValue(String path) {
            this.path = path;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            // The value is looked up in the loaded config on every call, unlike the game, which
            // caches it until the config is reloaded.
            return (T) spec.loaded.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path) {
            super(path);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path) {
            super(path);
        }
    }
}
