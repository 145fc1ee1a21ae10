/*
 * Crafts a cloth sheath from wool strips anywhere in the grid. assemble scans every slot and
 * returns either the colored sheath or an empty stack, and matches just tests whether that result
 * is empty, so the two can never disagree.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Three wool strips of one color, placed anywhere in the grid, are sewn into a cloth sheath of
 * that color.
 */
public class ClothSheathRecipe extends CustomRecipe {
    private static final int STRIPS = 3;

    public ClothSheathRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !assemble(input, level.registryAccess()).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // Stays null until the first strip is found; every later strip must match it.
        DyeColor color = null;
        int strips = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            // Any item that is not a strip, or a strip of a second color, rejects the whole grid
            // at once.
            if (!(stack.getItem() instanceof WoolStripItem strip) || color != null && strip.color() != color) {
                return ItemStack.EMPTY;
            }
            color = strip.color();
            strips++;
        }
        // Exactly three: two or four strips of one color give nothing, and an empty grid (color
        // still null) stops here too.
        if (strips != STRIPS) return ItemStack.EMPTY;
        ItemStack sheath = new ItemStack(ModItems.CLOTH_SHEATH.get());
        // color cannot be null here, since three strips were counted.
        ClothSheathItem.setColor(sheath, color);
        return sheath;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least three slots fits: 2x2 yes, 1x2 no.
        return width * height >= STRIPS;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeSerializers.CLOTH_SHEATH.get();
    }
}
