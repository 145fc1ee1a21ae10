/*
 * Crafting recipe that tears one wool block into strips, plus the strip lookup the dyeing recipe
 * shares. The colour is read from the wool's registry path rather than from the stack, so only
 * wool whose path is a dye name followed by _wool yields strips. matches delegates to assemble so
 * the two stay in step.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A single wool block alone in the grid is torn into four wool strips of the same color.
 */
public class WoolStrippingRecipe extends CustomRecipe {
    /**
     * Result count for a whole wool block.
     */
    private static final int STRIPS_PER_WOOL = 4;

    public WoolStrippingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Same delegation as the dyeing recipe: a grid matches exactly when assemble gives a
        // non-empty stack.
        return !assemble(input, level.registryAccess()).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack wool = ItemStack.EMPTY;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            // A second non-empty slot, or any item outside the wool tag, rejects the grid, so
            // exactly one wool item is required.
            if (!wool.isEmpty() || !stack.is(ItemTags.WOOL)) return ItemStack.EMPTY;
            wool = stack;
        }
        // An all-empty grid gives no result.
        if (wool.isEmpty()) return ItemStack.EMPTY;
        // Vanilla wool ids are "<color>_wool", which gives the strip color.
        String path = BuiltInRegistries.ITEM.getKey(wool.getItem()).getPath();
        // Strips the five characters of "_wool": "light_blue_wool" becomes "light_blue", then
        // DyeColor.LIGHT_BLUE. A wool-tagged item with another path, or a prefix that is not a dye
        // name, gives null and so EMPTY.
        DyeColor color = path.endsWith("_wool") ? DyeColor.byName(path.substring(0, path.length() - 5), null) : null;
        return color == null ? ItemStack.EMPTY : strip(color, STRIPS_PER_WOOL);
    }

    /**
     * The registered wool strip of the color, or EMPTY when no strip of that color exists.
     */
    static ItemStack strip(DyeColor color, int count) {
        // Builds the id from the colour name, e.g. RED becomes
        // immortal_cultivation_mod:red_wool_strip. The filter also returns EMPTY when that id
        // exists but is not a WoolStripItem.
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath(
                        "immortal_cultivation_mod", color.getName() + "_wool_strip"))
                .filter(item -> item instanceof WoolStripItem)
                .map(item -> new ItemStack(item, count)).orElse(ItemStack.EMPTY);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid of at least one slot fits, since the recipe needs only the wool.
        return width * height >= 1;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeSerializers.WOOL_STRIPPING.get();
    }
}
