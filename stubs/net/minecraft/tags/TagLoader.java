// Stand-in for Minecraft's TagLoader: reads data/*/tags/<registry>/*.json from the classpath, binds them to the registry entries and holds the vanilla tags the project reads.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class TagLoader {
    private static final Map<TagKey<?>, Set<Object>> TAGS = new LinkedHashMap<>();
    private TagLoader() {}

    public static boolean contains(TagKey<?> tag, Object value) { Set<Object> members = TAGS.get(tag); return members != null && members.contains(value); }

    /** The vanilla tags the project reads, with their vanilla members among the stand-in's entries. */
    private static Map<TagKey<?>, List<?>> vanilla() {
        DamageSources d = new DamageSources();
        Map<TagKey<?>, List<?>> m = new LinkedHashMap<>();
        List<?> swords = List.of(Items.WOODEN_SWORD, Items.IRON_SWORD);
        m.put(ItemTags.WOOL, List.of(Items.WHITE_WOOL, Items.BLACK_WOOL));
        m.put(ItemTags.SWORDS, swords);
        m.put(ItemTags.WEAPON_ENCHANTABLE, Stream.concat(swords.stream(), Stream.of(Items.IRON_AXE)).toList());
        m.put(ItemTags.ARMOR_ENCHANTABLE, List.of(Items.IRON_HELMET, Items.DIAMOND_HELMET, Items.IRON_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.NETHERITE_BOOTS));
        m.put(BlockTags.BASE_STONE_OVERWORLD, List.of(Blocks.STONE, Blocks.TUFF, Blocks.DEEPSLATE));
        m.put(BlockTags.DIRT, List.of(Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.MOSS_BLOCK, Blocks.MUD));
        m.put(BlockTags.DRAGON_IMMUNE, List.of(Blocks.BEDROCK, Blocks.MOVING_PISTON, Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN));
        m.put(BlockTags.FIRE, List.of(Blocks.FIRE, Blocks.SOUL_FIRE));
        m.put(BlockTags.FLOWERS, List.of(Blocks.DANDELION, Blocks.POPPY));
        m.put(BlockTags.ICE, List.of(Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE, Blocks.FROSTED_ICE));
        m.put(BlockTags.LEAVES, List.of(Blocks.OAK_LEAVES));
        m.put(BlockTags.LOGS, List.of(Blocks.OAK_LOG, Blocks.STRIPPED_DARK_OAK_LOG, Blocks.STRIPPED_SPRUCE_LOG));
        m.put(BlockTags.SAND, List.of(Blocks.SAND, Blocks.RED_SAND));
        m.put(FluidTags.WATER, List.of(Fluids.WATER));
        m.put(FluidTags.LAVA, List.of(Fluids.LAVA));
        m.put(EntityTypeTags.UNDEAD, List.of(EntityType.SKELETON, EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED));
        List<?> armor = List.of(d.onFire().type(), d.source(DamageTypes.IN_WALL).type(), d.source(DamageTypes.DROWN).type(), d.generic().type(), d.fall().type(),
                d.freeze().type(), d.magic().type(), d.source(DamageTypes.INDIRECT_MAGIC).type(), d.fellOutOfWorld().type(), d.genericKill().type());
        m.put(DamageTypeTags.BYPASSES_ARMOR, armor);
        m.put(DamageTypeTags.BYPASSES_SHIELD, armor);
        m.put(DamageTypeTags.BYPASSES_INVULNERABILITY, List.of(d.fellOutOfWorld().type(), d.genericKill().type()));
        m.put(DamageTypeTags.BYPASSES_RESISTANCE, List.of(d.fellOutOfWorld().type(), d.genericKill().type()));
        m.put(DamageTypeTags.IS_FALL, List.of(d.fall().type()));
        m.put(DamageTypeTags.IS_FIRE, List.of(d.inFire().type(), d.onFire().type(), d.lava().type(), d.source(DamageTypes.FIREBALL).type()));
        m.put(DamageTypeTags.IS_FREEZING, List.of(d.freeze().type()));
        m.put(DamageTypeTags.IS_LIGHTNING, List.of(d.lightningBolt().type()));
        m.put(DamageTypeTags.IS_PROJECTILE, List.of(d.source(DamageTypes.ARROW).type(), d.source(DamageTypes.FIREBALL).type(), d.source(DamageTypes.THROWN).type()));
        m.put(DamageTypeTags.WITCH_RESISTANT_TO, List.of(d.magic().type(), d.source(DamageTypes.INDIRECT_MAGIC).type()));
        return m;
    }

    /** Fills the tags from the vanilla table and the tag files, binds them to the built-in registries and returns the ids of the tags loaded from files. */
    public static List<String> load(List<String> errors) throws Exception {
        TAGS.clear();
        // Seeds tags from the hard-coded vanilla table, while Minecraft reads its vanilla tags
        // from data pack files like any other tag.
        vanilla().forEach((tag, members) -> TAGS.put(tag, members(members)));
        Map<TagKey<?>, List<JsonElement>> files = read();
        Map<TagKey<?>, Set<Object>> done = new LinkedHashMap<>();
        for (TagKey<?> tag : files.keySet()) resolve(tag, files, done, new HashSet<>(), errors);
        // File tags add to a vanilla tag with the same key instead of replacing it. A file tag
        // that failed (null) is skipped, so any vanilla members survive, whereas in Minecraft a
        // failed tag is absent.
        done.forEach((tag, members) -> { if (members != null) TAGS.computeIfAbsent(tag, t -> members(List.of())).addAll(members); });
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES.values()) bind(registry);
        List<String> out = new ArrayList<>();
        done.forEach((tag, members) -> { if (members != null) out.add(tag.registry().location().getPath() + " #" + tag.location()); });
        return out;
    }

    private static Set<Object> members(List<?> values) { Set<Object> s = Collections.newSetFromMap(new IdentityHashMap<>()); s.addAll(values); return s; }

    /** The members a tag's files name, or null when a required entry is missing (the tag then fails, as in the game). */
    private static Set<Object> resolve(TagKey<?> tag, Map<TagKey<?>, List<JsonElement>> files, Map<TagKey<?>, Set<Object>> done, Set<TagKey<?>> visiting, List<String> errors) {
        if (done.containsKey(tag)) return done.get(tag);
        if (!visiting.add(tag)) { errors.add("tag #" + tag.location() + ": refers to itself"); return null; }
        Registry<?> registry = BuiltInRegistries.REGISTRIES.get(tag.registry().location());
        Set<Object> out = members(List.of());
        List<String> missing = new ArrayList<>();
        for (JsonElement entry : files.get(tag)) {
            String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
            boolean required = !entry.isJsonObject() || !entry.getAsJsonObject().has("required") || entry.getAsJsonObject().get("required").getAsBoolean();
            Set<Object> found = null;
            if (id.startsWith("#")) {
                TagKey<?> ref = TagKey.create(tag.registry(), ResourceLocation.parse(id.substring(1)));
                Set<Object> fromFiles = files.containsKey(ref) ? resolve(ref, files, done, visiting, errors) : null;
                if (fromFiles != null || TAGS.containsKey(ref)) { found = members(List.of()); if (TAGS.containsKey(ref)) found.addAll(TAGS.get(ref)); if (fromFiles != null) found.addAll(fromFiles); }
            } else {
                Optional<Object> value = registry.getHolder(ResourceLocation.parse(id)).map(h -> (Object) h.value());
                if (value.isPresent()) found = members(List.of(value.get()));
            }
            if (found != null) out.addAll(found); else if (required) missing.add(id);
        }
        visiting.remove(tag);
        if (!missing.isEmpty()) { errors.add("tag #" + tag.location() + " (" + tag.registry().location().getPath() + "): missing " + missing); out = null; }
        done.put(tag, out);
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bind(Registry registry) {
        if (!(registry instanceof MappedRegistry mapped)) return;
        Map<TagKey, List<Holder>> bound = new LinkedHashMap<>();
        TAGS.forEach((tag, members) -> {
            if (!tag.registry().location().equals(registry.key().location())) return;
            List<Holder> holders = new ArrayList<>();
            for (Object v : members) ((Optional<ResourceKey>) registry.getResourceKey(v)).flatMap(k -> registry.getHolder(k)).ifPresent(h -> holders.add((Holder) h));
            bound.put(tag, holders);
        });
        mapped.bindTags((Map) bound);
    }

    /** The "values" of every data/<namespace>/tags/<registry>/<name>.json on the classpath, per tag, for the built-in registries. */
    private static Map<TagKey<?>, List<JsonElement>> read() throws Exception {
        Map<TagKey<?>, List<JsonElement>> out = new LinkedHashMap<>();
        List<Map.Entry<String, URL>> files = new ArrayList<>();
        // Scans each data folder on the classpath, whether a directory or a jar, instead of going
        // through a ResourceManager as Minecraft does.
        for (URL url : Collections.list(TagLoader.class.getClassLoader().getResources("data"))) {
            if (url.getProtocol().equals("file")) {
                Path root = Path.of(url.toURI()).getParent();
                try (Stream<Path> walk = Files.walk(Path.of(url.toURI()))) { for (Path p : (Iterable<Path>) walk::iterator) if (p.toString().endsWith(".json")) files.add(Map.entry(root.relativize(p).toString().replace('\\', '/'), p.toUri().toURL())); }
            } else if (url.getProtocol().equals("jar")) {
                for (String n : ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName()).filter(n -> n.startsWith("data/") && n.endsWith(".json")).toList()) files.add(Map.entry(n, new URL(url, "/" + n)));
            }
        }
        for (Map.Entry<String, URL> file : files) {
            String name = file.getKey();
            String[] parts = name.substring(0, name.length() - ".json".length()).split("/", 4);
            if (parts.length < 4 || !parts[2].equals("tags")) continue;
            ResourceKey<?> registry = null;
            for (Registry<?> r : BuiltInRegistries.REGISTRIES.values()) {
                String path = r.key().location().getPath();
                if (parts[3].startsWith(path + "/") && (registry == null || path.length() > registry.location().getPath().length())) registry = r.key();
            }
            if (registry == null) continue;
            @SuppressWarnings({"unchecked", "rawtypes"})
            TagKey<?> tag = TagKey.create((ResourceKey) registry, ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(registry.location().getPath().length() + 1)));
            try (InputStream in = file.getValue().openStream()) {
                // Each file's values are appended and its "replace" field is ignored, unlike
                // Minecraft, where "replace": true drops the entries from earlier packs.
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values").forEach(out.computeIfAbsent(tag, t -> new ArrayList<>())::add);
            }
        }
        return out;
    }
}
