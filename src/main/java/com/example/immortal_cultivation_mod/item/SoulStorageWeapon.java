/*
 * Per-stack soul storage contract: read or set a stack's soul count, and report its capacity.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.ItemStack;

public interface SoulStorageWeapon {
    double storedSouls(ItemStack stack);

    void setStoredSouls(ItemStack stack, double soulCount);

    double soulCapacity(ItemStack stack);
}
