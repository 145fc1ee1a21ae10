// Stand-in for Curios's IDynamicStackHandler: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    int getSlots();
    ItemStack getStackInSlot(int slot);
    void setStackInSlot(int slot, ItemStack stack);
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
