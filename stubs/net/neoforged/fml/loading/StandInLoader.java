// Stand-in for NeoForge's mod loading: builds the mod bus, constructs the @Mod class, posts the start events and reports what was joined.
package net.neoforged.fml.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInLoader {
    public static final String MOD_ID = "immortal_cultivation_mod";
    public static final String MOD_CLASS = "com.example.immortal_cultivation_mod.ImmortalCultivationMod";
    public static final String MOD_PACKAGE = "com/example/immortal_cultivation_mod";
    public static final String MIXIN_CONFIG = "immortal_cultivation_mod.mixins.json";
    /** Registries filled first, in this order (blocks before the items that wrap them); the others follow in attach order, creative tabs last. */
    private static final List<String> ORDER = List.of("sound_event", "fluid", "mob_effect", "attribute", "data_component_type", "armor_material", "block", "entity_type", "item");

    /** What the start joined: ids per registry or registration kind, the subscriber classes, the mixin lists and any failures. */
    public record Result(IEventBus modBus, ModContainer container, Object mod, Map<String, List<String>> registered,
                         List<String> subscribers, Map<String, List<String>> mixins, List<String> errors) {}

    private StandInLoader() {}

    public static void main(String[] args) throws Exception {
        Result r = start(Arrays.asList(args).contains("client"));
        System.out.println("Started " + MOD_ID + " (" + FMLEnvironment.dist + ")");
        r.registered().forEach((kind, ids) -> System.out.println(kind + " (" + ids.size() + "): " + String.join(", ", ids)));
        System.out.println("subscribers (" + r.subscribers().size() + "): " + String.join(", ", r.subscribers()));
        r.mixins().forEach((kind, names) -> System.out.println("mixins." + kind + " (" + names.size() + "): " + String.join(", ", names)));
        r.errors().forEach(e -> System.out.println("FAILED " + e));
        if (!r.errors().isEmpty()) System.exit(1);
    }

    /** Starts the mod as NeoForge would, on a fresh mod bus, and returns what was registered. */
    public static Result start(boolean client) throws Exception {
        // The side is set globally for the whole JVM from the argument, where NeoForge fixes it at
        // launch from the game's distribution.
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        EventBus modBus = new EventBus("mod");
        ModContainer container = new ModContainer(MOD_ID);
        Map<String, List<String>> out = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals(MOD_ID)) throw new IllegalStateException(MOD_CLASS + " is not @Mod(\"" + MOD_ID + "\")");
        Object instance = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);

        // Finds classes by walking the package on the classpath, whereas NeoForge takes
        // @EventBusSubscriber classes from its annotation scan of the mod file.
        List<Class<?>> classes = scan(errors);
        List<String> subscribers = new ArrayList<>();
        for (Class<?> c : classes) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s == null || !(s.modid().isEmpty() || s.modid().equals(MOD_ID)) || !Arrays.asList(s.value()).contains(FMLEnvironment.dist)) continue;
            (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            subscribers.add(c.getName().substring(MOD_PACKAGE.length() + 1) + "@" + s.bus());
        }

        Map<Object, String> ids = new IdentityHashMap<>();
        List<ResourceKey<?>> keys = new ArrayList<>();
        // Only registries with a DeferredRegister on this bus get a RegisterEvent, once each,
        // ordered by rank: the listed names 0 to 8, any other 9, creative_mode_tab 10. NeoForge
        // posts one for every registry.
        for (DeferredRegister<?> d : DeferredRegister.attachedTo(modBus)) if (!keys.contains(d.getRegistryKey())) keys.add(d.getRegistryKey());
        keys.sort(Comparator.comparingInt(StandInLoader::rank));
        for (ResourceKey<?> key : keys) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            RegisterEvent event = post(modBus, new RegisterEvent((ResourceKey) key, DeferredRegister.registryOf(key)), errors);
            List<String> names = new ArrayList<>();
            event.getRegistered().forEach((id, value) -> { names.add(id.toString()); ids.put(value, id.toString()); });
            out.put(DeferredRegister.nameOf(key), names);
        }
        Function<Object, String> id = o -> ids.getOrDefault(o, String.valueOf(o));
        out.put("tags", net.minecraft.tags.TagLoader.load(errors));

        out.put("entity_attributes", names(post(modBus, new EntityAttributeCreationEvent(), errors).getAttributes().keySet(), id));
        out.put("attribute_additions", names(post(modBus, new EntityAttributeModificationEvent(), errors).getAdded().keySet(), id));
        out.put("spawn_placements", names(post(modBus, new RegisterSpawnPlacementsEvent(), errors).getRegistered(), id));
        out.put("default_component_changes", names(post(modBus, new ModifyDefaultComponentsEvent(), errors).getPatches().keySet(), id));
        post(modBus, new FMLCommonSetupEvent(), errors);
        if (client) {
            post(modBus, new FMLClientSetupEvent(), errors);
            out.put("key_mappings", names(post(modBus, new RegisterKeyMappingsEvent(), errors).getKeyMappings(), StandInLoader::describe));
            EntityRenderersEvent.RegisterRenderers renderers = post(modBus, new EntityRenderersEvent.RegisterRenderers(), errors);
            out.put("entity_renderers", names(renderers.getEntityRenderers(), id));
            out.put("block_entity_renderers", names(renderers.getBlockEntityRenderers(), id));
            // Posted with an empty renderer map, so layer listeners find no renderers to add
            // layers to, unlike on a running client.
            post(modBus, new EntityRenderersEvent.AddLayers(Map.of()), errors);
            out.put("gui_layers", names(post(modBus, new RegisterGuiLayersEvent(), errors).getLayers(), id));
            out.put("menu_screens", names(post(modBus, new RegisterMenuScreensEvent(), errors).getMenus(), id));
            out.put("particle_providers", names(post(modBus, new RegisterParticleProvidersEvent(), errors).getTypes(), id));
            RegisterClientExtensionsEvent extensions = post(modBus, new RegisterClientExtensionsEvent(), errors);
            out.put("client_item_extensions", names(extensions.getItems().keySet(), id));
            out.put("client_mob_effect_extensions", names(extensions.getMobEffects().keySet(), id));
            out.put("item_colors", names(post(modBus, new RegisterColorHandlersEvent.Item(), errors).getItems(), id));
            out.put("additional_models", names(post(modBus, new ModelEvent.RegisterAdditional(), errors).getModels(), id));
            out.put("dimension_effects", names(post(modBus, new RegisterDimensionSpecialEffectsEvent(), errors).getEffects().keySet(), id));
            out.put("client_reload_listeners", names(post(modBus, new RegisterClientReloadListenersEvent(), errors).getListeners(), StandInLoader::describe));
            // The event gets null where NeoForge passes the game's resource provider, so a
            // listener that loads shaders through it cannot work as on a client.
            out.put("shaders", names(post(modBus, new RegisterShadersEvent(null), errors).getShaders(), StandInLoader::describe));
        }
        post(modBus, new RegisterPayloadHandlersEvent(), errors);
        List<String> payloads = new ArrayList<>();
        PayloadRegistrar.registered().values().forEach(p -> payloads.add(describe(p.type()) + " " + p.direction()));
        out.put("payloads", payloads);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Commands are registered once, on the game bus, into a fresh dispatcher; NeoForge posts
        // this event each time a server builds its command tree.
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(dispatcher), errors);
        out.put("commands", commands(dispatcher));
        RegisterGameTestsEvent tests = new RegisterGameTestsEvent();
        for (Class<?> c : classes) { GameTestHolder h = c.getAnnotation(GameTestHolder.class); if (h != null) tests.register(c); }
        out.put("game_tests", names(post(modBus, tests, errors).getClasses(), c -> ((Class<?>) c).getSimpleName() + "(" + countTests((Class<?>) c) + ")"));
        return new Result(modBus, container, instance, out, subscribers, mixins(), errors);
    }

    /** Posts an event, recording (not rethrowing) a listener's failure so the rest of the start still runs. */
    private static <T extends Event> T post(IEventBus bus, T event, List<String> errors) {
        try { bus.post(event); } catch (RuntimeException | LinkageError e) { errors.add(event.getClass().getSimpleName() + ": " + e); }
        return event;
    }

    private static int rank(ResourceKey<?> key) {
        String name = DeferredRegister.nameOf(key);
        int i = ORDER.indexOf(name);
        return i >= 0 ? i : name.equals("creative_mode_tab") ? ORDER.size() + 1 : ORDER.size();
    }

    private static List<String> names(Collection<?> values, Function<Object, String> name) {
        List<String> out = new ArrayList<>();
        for (Object v : values) out.add(name.apply(v));
        return out;
    }

    /** A readable name: the result of a no-argument id(), getName() or location() when the object has one, else its class name. */
    private static String describe(Object o) {
        for (String m : List.of("id", "getName", "location"))
            try { Method method = o.getClass().getMethod(m); Object v = method.invoke(o); if (v != null) return v.toString(); } catch (ReflectiveOperationException | RuntimeException ignored) { }
        return o.getClass().getSimpleName();
    }

    /** The literal names under the dispatcher's root, when the Brigadier stand-in keeps them. */
    private static List<String> commands(Object dispatcher) {
        List<String> out = new ArrayList<>();
        try {
            Object root = dispatcher.getClass().getMethod("getRoot").invoke(dispatcher);
            for (Object child : (Collection<?>) root.getClass().getMethod("getChildren").invoke(root)) out.add(describe(child));
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
        return out;
    }

    private static long countTests(Class<?> c) {
        return Arrays.stream(c.getDeclaredMethods()).filter(m -> Arrays.stream(m.getAnnotations()).anyMatch(a -> a.annotationType().getSimpleName().equals("GameTest"))).count();
    }

    /** Every class of the mod package found in its classes directory (or jar) on the classpath, loaded without initialising it. */
    private static List<Class<?>> scan(List<String> errors) throws Exception {
        ClassLoader loader = StandInLoader.class.getClassLoader();
        List<String> names = new ArrayList<>();
        for (URL url : java.util.Collections.list(loader.getResources(MOD_PACKAGE))) {
            if (url.getProtocol().equals("file")) {
                Path root = Path.of(url.toURI()).getParent();
                for (int i = 1; i < MOD_PACKAGE.split("/").length; i++) root = root.getParent();
                Path base = root;
                try (Stream<Path> files = Files.walk(Path.of(url.toURI()))) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(base.relativize(p).toString().replace('\\', '/')));
                }
            } else if (url.getProtocol().equals("jar")) {
                ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName())
                        .filter(n -> n.startsWith(MOD_PACKAGE + "/") && n.endsWith(".class")).forEach(names::add);
            }
        }
        names.sort(null);
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            String cn = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            try { classes.add(Class.forName(cn, false, loader)); } catch (ClassNotFoundException | LinkageError e) { errors.add("load " + cn + ": " + e); }
        }
        return classes;
    }

    /** The "mixins" and "client" lists of the mixin config, read with Gson. */
    private static Map<String, List<String>> mixins() throws Exception {
        Map<String, List<String>> out = new LinkedHashMap<>();
        try (InputStream in = StandInLoader.class.getClassLoader().getResourceAsStream(MIXIN_CONFIG)) {
            if (in == null) return out;
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String kind : List.of("mixins", "client")) {
                List<String> names = new ArrayList<>();
                if (config.get(kind) instanceof JsonArray array) for (JsonElement e : array) names.add(e.getAsString());
                out.put(kind, names);
            }
        }
        return out;
    }
}
