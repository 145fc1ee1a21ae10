// Stand-in for Minecraft's Inventory: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    private NonNullList<ItemStack> listFor(int[] slot) { for (NonNullList<ItemStack> l : compartments) { if (slot[0] < l.size()) return l; slot[0] -= l.size(); } return null; }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() { for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { int[] i = {slot}; NonNullList<ItemStack> l = listFor(i); return l == null ? ItemStack.EMPTY : l.get(i[0]); }
    @Override public void setItem(int slot, ItemStack stack) { int[] i = {slot}; NonNullList<ItemStack> l = listFor(i); if (l != null) l.set(i[0], stack); }
    @Override public ItemStack removeItem(int slot, int amount) { ItemStack s = getItem(slot); return s.isEmpty() ? ItemStack.EMPTY : s.split(amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); setItem(slot, ItemStack.EMPTY); return s; }
    /**
     * Empty here; Minecraft's counts changes.
     */
    @Override public void setChanged() {}
    /**
     * Always true; Minecraft's requires the owner not removed and within reach.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { for (NonNullList<ItemStack> l : compartments) l.clear(); }

    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int start = stack.getCount();
        fill(stack);
        if (stack.getCount() == start && player.getAbilities().instabuild) { stack.setCount(0); return true; }
        return stack.getCount() < start;
    }
    private void fill(ItemStack stack) {
        for (int k = -2; k < items.size() && !stack.isEmpty() && !stack.isDamaged(); k++) {
            ItemStack s = getItem(k == -2 ? selected : k == -1 ? 40 : k);
            if (!s.isEmpty() && s.isStackable() && ItemStack.isSameItemSameComponents(s, stack)) { int n = Math.min(stack.getCount(), getMaxStackSize(s) - s.getCount()); if (n > 0) { s.grow(n); stack.shrink(n); } }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) if (items.get(i).isEmpty()) items.set(i, stack.isDamaged() ? stack.copyAndClear() : stack.split(getMaxStackSize(stack)));
    }
    public void placeItemBackInInventory(ItemStack stack) { fill(stack); if (!stack.isEmpty()) player.drop(stack, false); }
    public boolean contains(ItemStack stack) { for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true; return false; }
}
