// Stand-in for Minecraft's SlotAccess: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
