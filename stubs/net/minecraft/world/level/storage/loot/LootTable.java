// Stand-in for Minecraft's LootTable: reads data/<namespace>/loot_table/<path>.json from the classpath and rolls its item entries and counts; conditions other than random_chance pass.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonArray());
    private static final Map<ResourceLocation, LootTable> LOADED = new ConcurrentHashMap<>();
    private final JsonArray pools;
    private LootTable(JsonArray pools) { this.pools = pools; }

    /** The table with this id, or EMPTY when no file names it. */
    public static LootTable get(ResourceLocation id) {
        return LOADED.computeIfAbsent(id, key -> {
            try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream("data/" + key.getNamespace() + "/loot_table/" + key.getPath() + ".json")) {
                if (in == null) return EMPTY;
                JsonObject table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                return new LootTable(table.has("pools") ? table.getAsJsonArray("pools") : new JsonArray());
            } catch (Exception e) { throw new IllegalStateException("loot table " + key, e); }
        });
    }

    public List<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, 0L); }
    public List<ItemStack> getRandomItems(LootParams params, long seed) { List<ItemStack> out = new ArrayList<>(); getRandomItems(params, seed, out::add); return out; }
    public void getRandomItems(LootParams params, long seed, Consumer<ItemStack> output) {
        RandomSource random = seed == 0L ? params.getLevel().getRandom() : RandomSource.create(seed);
        for (JsonElement p : pools) {
            JsonObject pool = p.getAsJsonObject();
            if (!passes(pool, random)) continue;
            // Bonus rolls are floored to a whole number before the luck multiply, where Minecraft
            // floors the product: bonus 0.5 with luck 2 gives 0 here and 1 in Minecraft.
            int rolls = number(pool.get("rolls"), random) + (int) Math.floor(number(pool.get("bonus_rolls"), random) * params.getLuck());
            for (int i = 0; i < rolls; i++) {
                List<JsonObject> choices = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) expand(e.getAsJsonObject(), random, choices);
                int total = 0;
                // Weight ignores quality, where Minecraft adds luck times quality to it.
                for (JsonObject c : choices) total += c.has("weight") ? c.get("weight").getAsInt() : 1;
                if (total <= 0) continue;
                int pick = random.nextInt(total);
                for (JsonObject c : choices) {
                    pick -= c.has("weight") ? c.get("weight").getAsInt() : 1;
                    if (pick < 0) { roll(c, params, random, output); break; }
                }
            }
        }
    }

    /** Adds the entries this one stands for once its conditions pass: itself, or its children as the composite types choose them. */
    private static void expand(JsonObject entry, RandomSource random, List<JsonObject> out) {
        if (!passes(entry, random)) return;
        String type = entry.get("type").getAsString().replace("minecraft:", "");
        if (type.equals("alternatives")) {
            for (JsonElement c : entry.getAsJsonArray("children")) { int before = out.size(); expand(c.getAsJsonObject(), random, out); if (out.size() > before) return; }
        } else if (type.equals("group") || type.equals("sequence")) {
            for (JsonElement c : entry.getAsJsonArray("children")) expand(c.getAsJsonObject(), random, out);
        } else out.add(entry);
    }

    private static void roll(JsonObject entry, LootParams params, RandomSource random, Consumer<ItemStack> output) {
        String type = entry.get("type").getAsString().replace("minecraft:", "");
        if (type.equals("loot_table")) { get(ResourceLocation.parse(entry.get("value").getAsString())).getRandomItems(params, 0L, output); return; }
        // Entry types other than item and loot_table, such as tag, give nothing here, unlike
        // Minecraft.
        if (!type.equals("item")) return;
        int count = 1;
        // Functions other than set_count are skipped, where Minecraft applies them.
        if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
            JsonObject fn = f.getAsJsonObject();
            if (fn.get("function").getAsString().replace("minecraft:", "").equals("set_count") && passes(fn, random))
                count = (fn.has("add") && fn.get("add").getAsBoolean() ? count : 0) + number(fn.get("count"), random);
        }
        // Emits one stack of the full count, where Minecraft splits counts above the item's max
        // stack size.
        if (count > 0) output.accept(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())), count));
    }

    private static boolean passes(JsonObject holder, RandomSource random) {
        if (holder.has("conditions")) for (JsonElement c : holder.getAsJsonArray("conditions")) {
            JsonObject condition = c.getAsJsonObject();
            if (condition.get("condition").getAsString().replace("minecraft:", "").equals("random_chance") && random.nextFloat() >= condition.get("chance").getAsFloat()) return false;
        }
        return true;
    }

    private static int number(JsonElement value, RandomSource random) {
        if (value == null) return 0;
        if (value.isJsonPrimitive()) return (int) Math.floor(value.getAsFloat());
        JsonObject n = value.getAsJsonObject();
        String type = n.has("type") ? n.get("type").getAsString().replace("minecraft:", "") : "uniform";
        return switch (type) {
            case "constant" -> (int) Math.floor(n.get("value").getAsFloat());
            case "binomial" -> { int hits = 0; for (int i = number(n.get("n"), random); i > 0; i--) if (random.nextFloat() < n.get("p").getAsFloat()) hits++; yield hits; }
            default -> random.nextIntBetweenInclusive(number(n.get("min"), random), number(n.get("max"), random));
        };
    }
}
