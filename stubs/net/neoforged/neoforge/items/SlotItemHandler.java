// Stand-in for NeoForge's SlotItemHandler: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int index;
    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) { super(new SimpleContainer(0), index, x, y); this.itemHandler = itemHandler; this.index = index; }
    @Override public ItemStack getItem() { return itemHandler.getStackInSlot(index); }
    /**
     * Only an ItemStackHandler is written to, and any other handler ignores the set; NeoForge
     * writes to any modifiable handler.
     */
    @Override public void set(ItemStack stack) { if (itemHandler instanceof ItemStackHandler h) h.setStackInSlot(index, stack); setChanged(); }
    @Override public void setChanged() {}
    @Override public boolean mayPlace(ItemStack stack) { return !stack.isEmpty() && itemHandler.isItemValid(index, stack); }
    @Override public boolean mayPickup(Player player) { return !itemHandler.extractItem(index, 1, true).isEmpty(); }
    @Override public int getMaxStackSize() { return itemHandler.getSlotLimit(index); }
    @Override public int getMaxStackSize(ItemStack stack) { return Math.min(itemHandler.getSlotLimit(index), stack.getMaxStackSize()); }
    @Override public ItemStack remove(int amount) { return itemHandler.extractItem(index, amount, false); }
}
