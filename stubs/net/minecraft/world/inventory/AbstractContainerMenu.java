// Stand-in for Minecraft's AbstractContainerMenu: only what this project calls, with plain behaviour.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final java.util.Map<Integer, Integer> remoteData = new java.util.HashMap<>();
    private ContainerSynchronizer synchronizer;
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() { if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type"); return menuType; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }
    /**
     * Items always go back into the inventory in this stub, whereas Minecraft drops them when the
     * player is dead or disconnected.
     */
    protected void clearContainer(Player player, Container container) { for (int i = 0; i < container.getContainerSize(); i++) player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i)); }
    public Slot getSlot(int index) { return slots.get(index); }
    public NonNullList<ItemStack> getItems() { NonNullList<ItemStack> l = NonNullList.create(); for (Slot s : slots) l.add(s.getItem()); return l; }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { this.carried = stack; }
    /** The synchronizer gets every data slot value at once, then each change broadcastChanges finds. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; remoteData.clear(); broadcastChanges(); }
    /**
     * Only data slots are compared and sent here; Minecraft's broadcastChanges also sends slot and
     * carried-item changes to the synchronizer.
     */
    public void broadcastChanges() {
        int id = 0;
        for (ContainerData d : dataSlots) for (int i = 0; i < d.getCount(); i++, id++) {
            int value = d.get(i);
            Integer sent = remoteData.put(id, value);
            if (synchronizer != null && (sent == null || sent != value)) synchronizer.sendDataChange(this, id, value);
        }
    }
    public void setData(int id, int value) {
        for (ContainerData d : dataSlots) { if (id < d.getCount()) { d.set(id, value); return; } id -= d.getCount(); }
    }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }
    /**
     * The carried stack always goes back into the inventory here, whereas Minecraft drops it when
     * the player is dead or disconnected.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) { player.getInventory().placeItemBackInInventory(carried); carried = ItemStack.EMPTY; }
    }
    /**
     * Only PICKUP, QUICK_MOVE, SWAP and THROW are handled; QUICK_CRAFT, PICKUP_ALL and CLONE
     * clicks do nothing in this stub, unlike Minecraft.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == -999) { if (!carried.isEmpty()) { player.drop(button == 0 ? carried : carried.split(1), true); if (button == 0) carried = ItemStack.EMPTY; } return; }
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            if (type == ClickType.QUICK_MOVE) {
                if (!slot.mayPickup(player)) return;
                for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && slot.getItem().is(moved.getItem()); ) moved = quickMoveStack(player, slotId);
                return;
            }
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (!inSlot.isEmpty() && inSlot.getItem().overrideOtherStackedOnMe(inSlot, carried, slot, action, player, new net.minecraft.world.entity.SlotAccess() {
                public ItemStack get() { return carried; } public boolean set(ItemStack s) { carried = s; return true; } })) return;
            if (inSlot.isEmpty()) { if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1)); }
            else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) { slot.tryRemove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2, Integer.MAX_VALUE, player).ifPresent(t -> { setCarried(t); slot.onTake(player, t); }); }
                else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(inSlot, carried)) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                    else if (carried.getCount() <= slot.getMaxStackSize(carried)) { slot.setByPlayer(carried); setCarried(inSlot); }
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(t -> { carried.grow(t.getCount()); slot.onTake(player, t); });
            }
            slot.setChanged();
        } else if (type == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            ItemStack other = player.getInventory().getItem(button), inSlot = slot.getItem();
            if (other.isEmpty() && inSlot.isEmpty()) return;
            if (other.isEmpty()) { if (slot.mayPickup(player)) { player.getInventory().setItem(button, inSlot); slot.setByPlayer(ItemStack.EMPTY); slot.onTake(player, inSlot); } return; }
            if (!(inSlot.isEmpty() || slot.mayPickup(player)) || !slot.mayPlace(other)) return;
            int max = slot.getMaxStackSize(other);
            if (other.getCount() > max) { slot.setByPlayer(other.split(max)); if (!inSlot.isEmpty()) { slot.onTake(player, inSlot); if (!player.getInventory().add(inSlot)) player.drop(inSlot, true); } }
            else { player.getInventory().setItem(button, inSlot); slot.setByPlayer(other); if (!inSlot.isEmpty()) slot.onTake(player, inSlot); }
        } else if (type == ClickType.THROW) {
            if (slotId < 0 || slotId >= slots.size() || !carried.isEmpty()) return;
            Slot slot = slots.get(slotId);
            int count = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack taken = slot.safeTake(count, Integer.MAX_VALUE, player);
            if (!taken.isEmpty()) player.drop(taken, true);
        }
    }
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int n = Math.min(stack.getCount(), max - target.getCount());
                    if (n > 0) { stack.shrink(n); target.grow(n); slot.setChanged(); moved = true; }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(n));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
