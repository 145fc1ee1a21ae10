/*
 * Crafting recipe that recolours a single wool strip. assemble scans the grid once and returns
 * either one strip of the dye's colour or EMPTY. matches only asks whether assemble produced
 * something, so the two checks can never disagree.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * One wool strip and one dye anywhere in the grid give one wool strip of the dye's color.
 */
public class WoolStripDyeingRecipe extends CustomRecipe {
    public WoolStripDyeingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Matching is defined by assemble succeeding, so any rule added there applies to both.
        return !assemble(input, level.registryAccess()).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        WoolStripItem strip = null;
        DyeColor dye = null;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            // Only the first strip and the first dye are kept. A second strip, a second dye or any
            // other item falls to the final branch, so for example strip plus strip plus dye
            // yields EMPTY.
            if (stack.getItem() instanceof WoolStripItem item && strip == null) strip = item;
            else if (stack.getItem() instanceof DyeItem item && dye == null) dye = item.getDyeColor();
            else return ItemStack.EMPTY;
        }
        // A strip that already has the dye's color is left alone.
        if (strip == null || dye == null || strip.color() == dye) return ItemStack.EMPTY;
        // Looks up the coloured strip through WoolStrippingRecipe.strip. If no strip of that
        // colour is registered, the result is EMPTY and matches is false as well.
        return WoolStrippingRecipe.strip(dye, 1);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Two slots is the least that can hold a strip and a dye, so the 2x2 player grid
        // qualifies.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeSerializers.WOOL_STRIP_DYEING.get();
    }
}
