/*
 * Splits a garment's damage into four wear stages and builds the matching set of four armor
 * textures, indexed by stage.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Maps normalized durability to a coarse worn-texture state. */
public final class ClothingWear {
    /**
     * The suffix index equals the stage, so stage 0 uses the plain texture name.
     */
    private static final String[] SUFFIXES = {"", "_worn", "_damaged", "_tattered"};

    private ClothingWear() {}

    public static int stage(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        int maximum = stack.getMaxDamage();
        if (maximum <= 0) return 0;
        // The stage is damage*4/max, floored and clamped to 0..3, and the long product keeps the
        // multiply from overflowing. With max 100, damage 24 gives 0, 25 gives 1 and 99 gives 3.
        return Math.clamp(stack.getDamageValue() * 4L / maximum, 0, 3);
    }

    public static ResourceLocation[] textures(String name) {
        ResourceLocation[] result = new ResourceLocation[SUFFIXES.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", "textures/item/armor/" + name + SUFFIXES[i] + ".png");
        }
        return result;
    }
}
