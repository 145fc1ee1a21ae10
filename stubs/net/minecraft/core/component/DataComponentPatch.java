// Stand-in for Minecraft's DataComponentPatch: component values added (present) or removed (empty) from an item's defaults.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch();
    private final Map<DataComponentType<?>, Optional<?>> map;
    public DataComponentPatch() { this(new LinkedHashMap<>()); }
    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = map; }
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return map.entrySet(); }
    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
        /**
         * A null value is stored as Optional.empty(), so it reads back as a removal; Minecraft's
         * builder wraps the value with Optional.of, which throws on null.
         */
        public <T> Builder set(DataComponentType<T> type, T value) { map.put(type, Optional.ofNullable(value)); return this; }
        public <T> Builder remove(DataComponentType<T> type) { map.put(type, Optional.empty()); return this; }
        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map)); }
    }
}
