// Stand-in for Minecraft's SynchedEntityData: holds an entity's synced values by accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Object holder;
    private final Map<Integer, Object> values;
    private boolean dirty;
    private SynchedEntityData(Object holder, Map<Integer, Object> values) { this.holder = holder; this.values = values; }
    /**
     * Ids come from one global counter and owner is ignored, while Minecraft numbers ids per
     * entity class hierarchy and caps them.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) { return serializer.createAccessor(NEXT_ID.getAndIncrement()); }
    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) { if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data value id not found: " + key.id()); return (T) values.get(key.id()); }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data value id not found: " + key.id());
        if (force || !Objects.equals(values.get(key.id()), value)) { values.put(key.id(), value); dirty = true; if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(key); else if (holder instanceof net.minecraft.world.entity.Entity e) e.onSyncedDataUpdated(key); }
    }
    public boolean isDirty() { return dirty; }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> values = new HashMap<>();
        public Builder(Object holder) { this.holder = holder; }
        public <T> Builder define(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); return this; }
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}
