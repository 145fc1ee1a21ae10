// Stand-in for Minecraft's Fluids: only what this project calls, with plain behaviour.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid(() -> Blocks.AIR.defaultBlockState());
    public static final Fluid WATER = new Fluid(() -> Blocks.WATER.defaultBlockState());
    public static final Fluid LAVA = new Fluid(() -> Blocks.LAVA.defaultBlockState());
}
