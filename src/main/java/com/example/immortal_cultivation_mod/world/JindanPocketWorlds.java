package com.example.immortal_cultivation_mod.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The Golden Core pocket worlds: dimensions of this mod whose path starts with "jindan_pocket". */
public final class JindanPocketWorlds {
    private JindanPocketWorlds() {
    }

    public static boolean isJindanDimension(ResourceKey<Level> dimension) {
        // A null dimension is false. This is a prefix match, so "jindan_pocket_2" also counts.
        return dimension != null && "immortal_cultivation_mod".equals(dimension.location().getNamespace())
                && dimension.location().getPath().startsWith("jindan_pocket");
    }
}
