// Stand-in for NeoForge's ModConfigSpec: values with defaults, read from and saved to a TOML file under config/.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Reads each value from the file when it holds one that fits; the rest keep their defaults. */
    public void load(Path path) {
        this.file = path;
        // A missing file stays missing until save. FML instead writes a new file holding the
        // defaults.
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            CommentedConfig config = new TomlParser().parse(reader);
            for (ConfigValue<?> value : values) {
                Object raw = config.get(value.path);
                if (raw != null) {
                    // Values that fail are left as they are in the file. NeoForge corrects the
                    // file and saves it back.
                    value.accept(raw);
                }
            }
        } catch (IOException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(ModConfigSpec.class).warn("Could not read config {}: {}", path, e.toString());
        }
    }

    public void save() {
        if (file == null) {
            return;
        }
        CommentedConfig config = TomlFormat.newConfig();
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.get());
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new TomlWriter().write(config, writer);
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(ModConfigSpec.class).warn("Could not save config {}: {}", file, e.toString());
        }
    }

    public static class Builder {
        private final List<String> group = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * Ignored in this stub, as is worldRestart. NeoForge keeps both for its config screen and
         * its restart notices.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder worldRestart() {
            return this;
        }

        /**
         * A pending comment stays here for the next defined value. NeoForge gives it to the group
         * being pushed.
         */
        public Builder push(String name) {
            group.add(name);
            return this;
        }

        public Builder pop() {
            group.removeLast();
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> path = new ArrayList<>(group);
            path.addAll(List.of(name.split("\\.")));
            value.path = path;
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(name, new ConfigValue<>(defaultValue, raw -> true));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(name, new ConfigValue<>(defaultValue, validator));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(name, new LongValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        /**
         * newElement is ignored here. NeoForge uses it to make new list entries in its config
         * screen.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(name, new ListValue<T>(defaultValue, elementValidator, false));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(name, new ListValue<T>(defaultValue, elementValidator, true));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;
        List<String> path;
        String comment;
        ModConfigSpec spec;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            this.validator = validator;
        }

        @Override
        public T get() {
            // Gives the default before any load. NeoForge throws an IllegalStateException when a
            // value is read before its config is loaded.
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public void set(T value) {
            this.value = value;
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        /** Takes a value read from the file; one of the wrong type or out of range keeps the default. */
        @SuppressWarnings("unchecked")
        void accept(Object raw) {
            Object converted = convert(raw);
            if (converted != null && validator.test(converted)) {
                value = (T) converted;
            }
        }

        Object convert(Object raw) {
            return defaultValue == null || defaultValue.getClass().isInstance(raw) ? raw : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, raw -> true);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, raw -> (Integer) raw >= min && (Integer) raw <= max);
        }

        public int getAsInt() {
            return get();
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number number && number.longValue() == number.intValue() ? number.intValue() : null;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue, long min, long max) {
            super(defaultValue, raw -> (Long) raw >= min && (Long) raw <= max);
        }

        public long getAsLong() {
            return get();
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number number ? number.longValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, raw -> (Double) raw >= min && (Double) raw <= max);
        }

        public double getAsDouble() {
            return get();
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number number ? number.doubleValue() : null;
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final boolean allowEmpty;

        ListValue(List<? extends T> defaultValue, Predicate<Object> elementValidator, boolean allowEmpty) {
            super(defaultValue, raw -> ((List<?>) raw).stream().allMatch(elementValidator));
            this.allowEmpty = allowEmpty;
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof List<?> list && (allowEmpty || !list.isEmpty()) ? List.copyOf(list) : null;
        }
    }
}
