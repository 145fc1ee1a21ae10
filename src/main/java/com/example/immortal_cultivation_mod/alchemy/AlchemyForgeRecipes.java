/*
 * Turns alchemy recipe ids into forging recipes and computes the brewed pill for a set of
 * materials. recipe(id) handles three id shapes: "legacy_alchemy/<name>" reads a fixed ingredient
 * table and outputs the "<name>_pill" item, "jade_pill_bottle" gives the bottle recipe, and
 * "alchemy/<key>" reads a chemistry formula. Each recipe it builds uses the same trailing
 * arguments: 1_200, true, 64 and "normal_fire". herbs counts plant ingredients per id, and output
 * passes those counts and the formula to brewing, then wraps the result as pill data.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.item.ForgingSystem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AlchemyForgeRecipes {
    /**
     * Maps a legacy pill name to its ingredient counts. A key containing a colon is a full
     * registry id, such as "minecraft:wheat". Bare keys are resolved in the mod's namespace. The
     * inner Map.of tables have no fixed iteration order.
     */
    public static final Map<String, Map<String, Integer>> LEGACY_REQUIRED = new LinkedHashMap<>();

    static {
        LEGACY_REQUIRED.put("bigu", Map.of("minecraft:wheat", 3, "lingquan_leaf", 1, "qingling_grass", 1));
        LEGACY_REQUIRED.put("body_tempering", Map.of("ziyun_vine", 3, "harmonizing_herb", 2, "catalyst_blossom", 1));
        LEGACY_REQUIRED.put("blood_qi", Map.of("chiyan_flower", 2, "ziyun_vine", 2, "ninglu_zhi", 2, "blood", 1));
        LEGACY_REQUIRED.put("enlightenment", Map.of("enlightenment_leaf", 1, "jiuye_xianlan", 2,
                "ningling_flower", 2, "harmonizing_herb", 1));
        LEGACY_REQUIRED.put("breakthrough", Map.of("jiuye_xianlan", 3, "xuanbing_lotus", 2,
                "ningling_flower", 2, "catalyst_blossom", 1));
    }

    private AlchemyForgeRecipes() {}

    /**
     * Only the "alchemy/" prefix counts, so "legacy_alchemy/bigu" returns false here.
     */
    public static boolean isPill(String id) { return id.startsWith("alchemy/"); }

    public static ForgingSystem.ForgingRecipe recipe(String id) {
        if (id.startsWith("legacy_alchemy/")) {
            String name = id.substring("legacy_alchemy/".length());
            Map<String, Integer> ingredients = LEGACY_REQUIRED.get(name);
            // An unknown legacy name yields null, as an unknown id does further down, so callers
            // must handle a null recipe.
            if (ingredients == null) return null;
            Map<Item, Integer> required = new LinkedHashMap<>();
            // For example, "minecraft:wheat" is parsed as a full id, while "lingquan_leaf" becomes
            // immortal_cultivation_mod:lingquan_leaf.
            ingredients.forEach((itemKey, count) -> required.put(
                    BuiltInRegistries.ITEM.get(itemKey.contains(":") ? ResourceLocation.parse(itemKey)
                            : ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", itemKey)), count));
            // The output name is derived from the table key, so "bigu" gives
            // immortal_cultivation_mod:bigu_pill.
            Item output = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", name + "_pill"));
            return new ForgingSystem.ForgingRecipe(id, output, 1_200, required, true, 64, "normal_fire");
        }
        if (id.equals("jade_pill_bottle")) {
            return new ForgingSystem.ForgingRecipe(id, AlchemyContent.BOTTLE.get(), 1_200,
                    Map.of(Items.GLASS_BOTTLE, 1, Items.EMERALD, 1), true, 64, "normal_fire");
        }
        if (!isPill(id)) return null;
        // strip the "alchemy/" prefix
        String key = id.substring(8);
        // Keys with no matching formula return null before formula(key) is called.
        if (AlchemyChemistry.FORMULAS.stream().noneMatch(f -> f.id().equals(key))) return null;
        var formula = AlchemyChemistry.formula(key);
        Map<Item, Integer> required = new LinkedHashMap<>();
        // Formula ingredient names are always resolved in the mod namespace, unlike the legacy
        // keys.
        formula.required().forEach((itemName, count) -> required.put(
                BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", itemName)), count));
        return new ForgingSystem.ForgingRecipe(id, AlchemyContent.pill(key), 1_200, required, true, 64, "normal_fire");
    }

    /**
     * Sums material counts per plant id and skips stacks that are not plants. A stack adds its
     * full size only when canStackInForgingRecipe allows it, and otherwise adds 1. For example,
     * two stacks of 3 of the same herb give 6, or 2.
     */
    public static Map<String, Integer> herbs(List<ItemStack> materials) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack stack : materials) {
            String id = AlchemyMenu.plantId(stack);
            if (id != null) counts.merge(id, ForgingSystem.canStackInForgingRecipe(stack) ? stack.getCount() : 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Expects an "alchemy/<key>" id; the first 8 characters are dropped to get the formula key.
     */
    public static ItemStack output(String id, List<ItemStack> materials) {
        return PillData.create(AlchemyChemistry.brew(
                AlchemyChemistry.formula(id.substring(8)), herbs(materials)));
    }
}
