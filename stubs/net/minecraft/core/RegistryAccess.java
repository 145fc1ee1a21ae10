// Stand-in for Minecraft's RegistryAccess: hands out the built-in registries, the damage types of the data files, and an empty registry for other keys.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Lifecycle;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * Unlike Minecraft's empty access, this one still serves every built-in registry.
     */
    RegistryAccess EMPTY = new ImmutableRegistryAccess();
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key)); }
    @SuppressWarnings("unchecked")
    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return this.<T>registry(key).map(Registry::asLookup); }
    default Frozen freeze() { return this instanceof Frozen f ? f : new ImmutableRegistryAccess(); }

    interface Frozen extends RegistryAccess {}

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceLocation, Registry<?>> registries = new ConcurrentHashMap<>();
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = BuiltInRegistries.REGISTRIES.get(key.location());
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            // Unknown keys get a new empty registry rather than Optional.empty() as in Minecraft,
            // so registryOrThrow never throws.
            return Optional.of((Registry<E>) registries.computeIfAbsent(key.location(), k -> k.equals(Registries.DAMAGE_TYPE.location())
                    ? damageTypes() : new MappedRegistry((ResourceKey) key, Lifecycle.stable())));
        }

        /** The damage types of data/<namespace>/damage_type/<path>.json, each read when first asked for. */
        private static Registry<DamageType> damageTypes() {
            return new MappedRegistry<>(Registries.DAMAGE_TYPE, Lifecycle.stable()) {
                @Override public Optional<Holder.Reference<DamageType>> getHolder(ResourceLocation id) {
                    if (super.getHolder(id).isPresent()) return super.getHolder(id);
                    try (InputStream in = RegistryAccess.class.getClassLoader().getResourceAsStream("data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json")) {
                        if (in == null) return Optional.empty();
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        return Optional.of(register(ResourceKey.create(Registries.DAMAGE_TYPE, id),
                                new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()), RegistrationInfo.BUILT_IN));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            };
        }
    }
}
