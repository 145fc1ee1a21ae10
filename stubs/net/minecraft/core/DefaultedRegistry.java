// Stand-in for Minecraft's DefaultedRegistry: a mapped registry that answers its default entry for unknown ids.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultKey;
    public DefaultedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) { super(key, lifecycle); this.defaultKey = ResourceLocation.parse(defaultKey); }
    public ResourceLocation getDefaultKey() { return defaultKey; }
    @Override public T get(ResourceLocation id) { T v = super.get(id); return v != null ? v : super.get(defaultKey); }
    @Override public boolean containsKey(ResourceLocation id) { return super.getHolder(id).isPresent(); }
    @Override public ResourceLocation getKey(T value) { ResourceLocation k = super.getKey(value); return k != null ? k : defaultKey; }
}
