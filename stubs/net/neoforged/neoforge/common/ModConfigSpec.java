// Stand-in for NeoForge's ModConfigSpec: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    public Map<String, ConfigValue<?>> getValues() { return Collections.unmodifiableMap(values); }
    /**
     * Does nothing here; NeoForge writes the config back to its file.
     */
    public void save() { }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment = "";

        public Builder push(String name) { path.add(name); return this; }
        public Builder pop() { path.remove(path.size() - 1); return this; }
        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }
        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(key(name), comment, defaultValue)); }
        public ModConfigSpec build() { return new ModConfigSpec(new LinkedHashMap<>(values)); }

        private String key(String name) { return path.isEmpty() ? name : String.join(".", path) + "." + name; }
        private <V extends ConfigValue<?>> V add(V value) { values.put(value.path, value); comment = ""; return value; }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path; final String comment; final T defaultValue; private T value;

        ConfigValue(String path, String comment, T defaultValue) { this.path = path; this.comment = comment; this.defaultValue = defaultValue; this.value = defaultValue; }
        /**
         * Returns the default until set is called; NeoForge reads the loaded config file and
         * throws before one is loaded.
         */
        @Override public T get() { return value; }
        public void set(T value) { this.value = value; }
        public T getDefault() { return defaultValue; }
        public List<String> getPath() { return List.of(path.split("\\.")); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) { super(path, comment, defaultValue); }
        public boolean getAsBoolean() { return get(); }
    }
}
