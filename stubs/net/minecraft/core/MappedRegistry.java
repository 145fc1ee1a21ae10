// Stand-in for Minecraft's MappedRegistry: a registry holding its entries by id, looked up both ways.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();
    private boolean frozen;
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) { this.key = key; }
    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * An id already present has its Reference rebound to the new value, and a frozen registry
     * still accepts entries; Minecraft's MappedRegistry throws on a duplicate key and after
     * freeze.
     */
    @Override public Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
        Holder.Reference<T> ref = byLocation.get(k.location());
        if (ref == null) { ref = new Holder.Reference<>(k, value); byLocation.put(k.location(), ref); byId.add(ref); } else { byValue.remove(ref.value()); ref.bindValue(value); }
        // A null value is stored without a value mapping; Minecraft's register rejects a null
        // value.
        if (value != null) byValue.put(value, ref);
        return ref;
    }
    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(aliases.getOrDefault(id, id)); return r == null ? null : r.value(); }
    @Override public void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() { Map<ResourceKey<T>, T> m = new LinkedHashMap<>(); for (Holder.Reference<T> r : byId) m.put(r.key(), r.value()); return m.entrySet(); }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }
    @Override public int getId(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? -1 : byId.indexOf(r); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).collect(Collectors.toList()).iterator(); }
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> per = new IdentityHashMap<>();
        tags.forEach((tag, holders) -> holders.forEach(h -> { if (h instanceof Holder.Reference<T> r) per.computeIfAbsent(r, x -> new ArrayList<>()).add(tag); }));
        for (Holder.Reference<T> r : byId) r.bindTags(per.getOrDefault(r, List.of()));
        this.tags.clear(); tags.forEach((tag, holders) -> this.tags.put(tag, new HolderSet.Named<>(tag, List.copyOf(holders))));
    }
    /**
     * Only sets the flag; Minecraft's freeze also checks for unbound entries and throws if any
     * remain.
     */
    @Override public Registry<T> freeze() { frozen = true; return this; }
    public boolean isFrozen() { return frozen; }
}
