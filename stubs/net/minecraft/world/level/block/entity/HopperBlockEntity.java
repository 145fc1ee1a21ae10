// Stand-in for Minecraft's HopperBlockEntity: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class HopperBlockEntity {
    // As vanilla: inserts a copy of the entity's stack; all of it fitting empties and discards the entity.
    public static boolean addItem(Container container, ItemEntity item) {
        ItemStack stack = item.getItem().copy();
        for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
            ItemStack in = container.getItem(slot);
            if (!container.canPlaceItem(slot, stack)) continue;
            if (in.isEmpty()) { container.setItem(slot, stack); stack = ItemStack.EMPTY; }
            else if (ItemStack.isSameItemSameComponents(in, stack)) { int n = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount()); stack.shrink(n); in.grow(n); }
        }
        if (!stack.isEmpty()) { item.setItem(stack); return false; }
        item.setItem(ItemStack.EMPTY); item.discard(); return true;
    }
}
