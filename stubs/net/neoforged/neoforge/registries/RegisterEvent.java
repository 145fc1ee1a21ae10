// Stand-in for NeoForge's RegisterEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;
    private final Map<ResourceLocation, Object> registered = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) { this.registryKey = registryKey; this.registry = registry; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
    public Registry<?> getRegistry() { return registry; }

    // Adds a value to the registry of this event (when the key is this event's one) and records it.
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!key.equals(registryKey)) return;
        T value = valueSupplier.get();
        registered.put(name, value);
        if (registry instanceof MappedRegistry<?> mapped)
            ((MappedRegistry<T>) mapped).register(ResourceKey.create(key, name), value, RegistrationInfo.BUILT_IN);
    }

    /**
     * This accessor exists only in this stub; NeoForge's RegisterEvent has no such method.
     */
    public Map<ResourceLocation, Object> getRegistered() { return Collections.unmodifiableMap(registered); }
}
