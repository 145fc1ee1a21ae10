// Stand-in for NeoForge's DeferredRegister: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final Map<IEventBus, List<DeferredRegister<?>>> ATTACHED = Collections.synchronizedMap(new IdentityHashMap<>());

    private record Entry<T>(DeferredHolder<T, ? extends T> holder, Function<ResourceLocation, ? extends T> factory) {}

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private final List<DeferredHolder<T, ? extends T>> holders = new ArrayList<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) { this.registryKey = registryKey; this.namespace = namespace; }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) { return new DeferredRegister<>(key, namespace); }
    @SuppressWarnings("unchecked")
    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) { return new DeferredRegister<>((ResourceKey<? extends Registry<T>>) keyOf(registry), namespace); }
    public static Items createItems(String namespace) { return new Items(namespace); }
    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) { return register(name, id -> supplier.get()); }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> factory) {
        if (registered) throw new IllegalStateException("Cannot register " + name + " after the RegisterEvent of " + registryKey);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        for (DeferredHolder<T, ? extends T> h : holders) if (h.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        entries.add(new Entry<>(holder, factory));
        holders.add(holder);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> key, ResourceLocation id) { return new DeferredHolder<>(key, id); }

    // Attaches this register to the mod bus: its entries are created when the RegisterEvent of its registry is posted.
    public void register(IEventBus bus) {
        // A second call is not rejected here, unlike NeoForge; each added listener would create
        // every entry again.
        ATTACHED.computeIfAbsent(bus, b -> new ArrayList<>()).add(this);
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        for (Entry<T> e : entries) {
            T value = e.factory().apply(e.holder().getId());
            event.register(registryKey, e.holder().getId(), () -> value);
            e.holder().bind(value);
        }
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() { return Collections.unmodifiableList(holders); }
    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }
    public String getNamespace() { return namespace; }

    // The registers attached to a bus, in the order they were attached (read by the stand-in loader).
    public static List<DeferredRegister<?>> attachedTo(IEventBus bus) { return List.copyOf(ATTACHED.getOrDefault(bus, List.of())); }

    // The registry key of a built-in registry: the Registries (or NeoForgeRegistries.Keys) constant of the same field name.
    static ResourceKey<?> keyOf(Registry<?> registry) {
        // Only registries held in a public static field of BuiltInRegistries or NeoForgeRegistries
        // are found, and any other throws, whereas NeoForge takes any registry's own key.
        String name = fieldName(BuiltInRegistries.class, registry);
        if (name != null) return (ResourceKey<?>) fieldValue(Registries.class, name);
        name = fieldName(NeoForgeRegistries.class, registry);
        if (name != null) return (ResourceKey<?>) fieldValue(NeoForgeRegistries.Keys.class, name);
        throw new IllegalArgumentException("Unknown registry " + registry);
    }

    // The built-in registry object of a registry key, or null when there is none.
    public static Registry<?> registryOf(ResourceKey<?> key) {
        String name = fieldName(Registries.class, key);
        if (name != null) return (Registry<?>) fieldValue(BuiltInRegistries.class, name);
        name = fieldName(NeoForgeRegistries.Keys.class, key);
        return name == null ? null : (Registry<?>) fieldValue(NeoForgeRegistries.class, name);
    }

    // A short name of a registry key, such as "item" or "attachment_types".
    public static String nameOf(ResourceKey<?> key) {
        String name = fieldName(Registries.class, key);
        if (name == null) name = fieldName(NeoForgeRegistries.Keys.class, key);
        return name == null ? String.valueOf(key) : name.toLowerCase(Locale.ROOT);
    }

    private static String fieldName(Class<?> owner, Object value) {
        for (Field f : owner.getFields())
            if (Modifier.isStatic(f.getModifiers()) && value != null && fieldValue(owner, f.getName()) == value) return f.getName();
        return null;
    }

    private static Object fieldValue(Class<?> owner, String name) {
        try { return owner.getField(name).get(null); } catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) { super(Registries.ITEM, namespace); }
        @Override public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) { return (DeferredItem<I>) super.register(name, supplier); }
        @Override public <I extends Item> DeferredItem<I> register(String name, Function<ResourceLocation, ? extends I> factory) { return (DeferredItem<I>) super.register(name, factory); }
        @Override protected <I extends Item> DeferredItem<I> createHolder(ResourceKey<? extends Registry<Item>> key, ResourceLocation id) { return new DeferredItem<>(key, id); }
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) { super(Registries.BLOCK, namespace); }
        @Override public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) { return (DeferredBlock<B>) super.register(name, supplier); }
        @Override public <B extends Block> DeferredBlock<B> register(String name, Function<ResourceLocation, ? extends B> factory) { return (DeferredBlock<B>) super.register(name, factory); }
        @Override protected <B extends Block> DeferredBlock<B> createHolder(ResourceKey<? extends Registry<Block>> key, ResourceLocation id) { return new DeferredBlock<>(key, id); }
    }
}
