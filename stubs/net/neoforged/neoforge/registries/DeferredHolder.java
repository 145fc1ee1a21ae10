// Stand-in for NeoForge's DeferredHolder: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) { this.registryKey = registryKey; this.id = id; }

    /**
     * The value comes only from this call, whereas NeoForge's holder looks it up in the registry.
     */
    @SuppressWarnings("unchecked") void bind(Object value) { this.value = (T) value; }

    @Override public T get() {
        if (value == null) throw new IllegalStateException("Trying to access unbound value: " + id);
        return value;
    }
    @Override public R value() { return get(); }
    @Override public boolean isBound() { return value != null; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(getKey()); }
    public ResourceKey<R> getKey() { return ResourceKey.create(registryKey, id); }
    public ResourceLocation getId() { return id; }
    public ResourceKey<? extends Registry<R>> getRegistryKey() { return registryKey; }

    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.registryKey == registryKey && h.id.equals(id); }
    @Override public int hashCode() { return Objects.hash(id); }
    @Override public String toString() { return "DeferredHolder{" + id + "}"; }
}
