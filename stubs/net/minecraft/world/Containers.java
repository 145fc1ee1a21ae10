// Stand-in for Minecraft's Containers: only what this project calls, with plain behaviour.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
    }
    /**
     * Spawns nothing here, unlike Minecraft, which drops an item entity.
     */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {}
}
