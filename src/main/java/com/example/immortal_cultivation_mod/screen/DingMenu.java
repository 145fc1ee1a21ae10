/*
 * Binds a ding block entity's slots and numeric state to a container menu. The server constructor
 * wraps the block entity in a ContainerData that forwards each index to forge.data, and the
 * private constructor adds every slot and then registers that data, so the client copy built by
 * the two-argument constructor receives the values through the data slots. Slot rules read the
 * synced forging flag and material capacity, so both sides apply the same placement and pickup
 * limits. Button clicks and the close hook reach the block entity only where forge is non-null,
 * which is the server copy.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.DingBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu slots 0-31 are the ding's own slots in the same order (slip, materials 1-30, product),
 * followed by the player inventory. Material slots above the ding's capacity only show while they
 * still hold items from an older layout, and never take new input.
 */
public final class DingMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 230;
    public static final int IMAGE_HEIGHT = 222;
    public static final int SLIP_X = 8, SLIP_Y = 36;
    public static final int MATERIAL_X = 30, MATERIAL_Y = 36;
    public static final int OUTPUT_X = 206, OUTPUT_Y = 54;
    public static final int PLAYER_INV_X = 35, PLAYER_INV_Y = 140;
    /**
     * Button ids shared with DingScreen, which sends them as menu button clicks; clickMenuButton
     * dispatches on them.
     */
    public static final int BUTTON_START = 0, BUTTON_HEAT = 1;
    /**
     * The first FORGE_SLOTS menu indices are the ding's own; quickMoveStack treats this as the
     * start of the player inventory.
     */
    private static final int FORGE_SLOTS = DingBlockEntity.SLOT_COUNT;
    private final Container container;
    private final ContainerData data;
    /**
     * Null in the client copy, so every method that touches the block entity checks for null
     * first.
     */
    private final DingBlockEntity forge;

    public DingMenu(int containerId, Inventory inventory) {
        // Client-side constructor; the server sends every value through the data slots.
        this(containerId, inventory, new SimpleContainer(FORGE_SLOTS), new SimpleContainerData(DingBlockEntity.DATA_COUNT), null);
    }

    public DingMenu(int containerId, Inventory inventory, DingBlockEntity forge) {
        // set does nothing, so values only flow from the block entity out to the client.
        this(containerId, inventory, forge, new ContainerData() {
            @Override public int get(int index) { return forge.data(index); }
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return DingBlockEntity.DATA_COUNT; }
        }, forge);
        // Paired with stopOpen in removed, which runs on the server side only.
        forge.startOpen(inventory.player);
    }

    private DingMenu(int containerId, Inventory inventory, Container container, ContainerData data, DingBlockEntity forge) {
        super(ModScreens.DING.get(), containerId);
        this.container = container;
        this.data = data;
        this.forge = forge;
        addSlot(new Slot(container, DingBlockEntity.SLIP_SLOT, SLIP_X, SLIP_Y) {
            // The slip cannot be swapped while forging, and otherwise the container's own
            // canPlaceItem decides.
            @Override public boolean mayPlace(ItemStack stack) { return !forging() && container.canPlaceItem(DingBlockEntity.SLIP_SLOT, stack); }
            @Override public boolean mayPickup(Player player) { return !forging(); }
        });
        for (int i = 1; i <= 30; i++) {
            final int index = i;
            // Ten material slots per row: index 11 lands at x = 30 + 0 * 18 = 30 and y = 36 + 1 *
            // 18 = 54, the start of the second row.
            addSlot(new Slot(container, index, MATERIAL_X + (index - 1) % 10 * 18, MATERIAL_Y + (index - 1) / 10 * 18) {
                // A slot past the synced capacity stays visible only while it still holds
                // something.
                @Override public boolean isActive() { return index <= materialSlotCount() || hasItem(); }
                @Override public boolean mayPlace(ItemStack stack) { return index <= materialSlotCount() && !forging(); }
                // Slots within capacity are locked during forging, while slots past capacity can
                // still be emptied at any time.
                @Override public boolean mayPickup(Player player) { return !forging() || index > materialSlotCount(); }
            });
        }
        addSlot(new Slot(container, DingBlockEntity.OUTPUT_SLOT, OUTPUT_X, OUTPUT_Y) {
            // Take-only: nothing can be put into the product slot.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        // Main inventory slots 9 to 35 come first in the menu, then the hotbar slots 0 to 8 drawn
        // 58 pixels below the top row.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
        // Registered after the slots; the accessors below read indices 0 to 8, and on the client
        // they return the last synced values.
        addDataSlots(data);
    }

    public boolean usesForge(DingBlockEntity candidate) { return forge != null && forge == candidate; }
    public int temperature() { return data.get(0); }
    public int targetTemperature() { return data.get(1); }
    public int progress() { return data.get(2); }
    public int maxProgress() { return data.get(3); }
    /**
     * Only the exact value 1 counts as forging.
     */
    public boolean forging() { return data.get(4) == 1; }
    public int lowTemp() { return data.get(5); }
    public int highTemp() { return data.get(6); }
    public int fireCost() { return data.get(7); }
    public int materialSlotCount() { return data.get(8); }

    public void startForging(Player player) {
        // The ServerPlayer check limits the effect to the server copy.
        if (forge != null && player instanceof ServerPlayer server) forge.startForging(server);
    }

    public void heatPulse(Player player) {
        if (forge != null && player instanceof ServerPlayer server) forge.heatPulse(server);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Known ids return true once handled; any other id returns false.
        if (id == BUTTON_START) startForging(player);
        else if (id == BUTTON_HEAT) heatPulse(player);
        else return false;
        return true;
    }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Close bookkeeping on the block entity happens only on the server copy.
        if (forge != null && !player.level().isClientSide) {
            forge.stopOpen(player);
            forge.menuClosed(player);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Shift-click also refuses slots whose mayPickup is false, so it keeps the forging lock.
        if (slot == null || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // inventoryStart up to hotbarStart covers the 27 main slots, and hotbarStart up to end
        // covers the 9 hotbar slots.
        int inventoryStart = FORGE_SLOTS, hotbarStart = FORGE_SLOTS + 27, end = FORGE_SLOTS + 36;
        // Ding slots empty into the inventory; inventory items go to the slip slot if they are a
        // slip, otherwise into the open material slots, otherwise between inventory and hotbar.
        if (index < FORGE_SLOTS) {
            // Searched from the end, so the hotbar fills before the main inventory.
            if (!moveItemStackTo(stack, inventoryStart, end, true)) return ItemStack.EMPTY;
        } else if (!forging() && slots.get(0).mayPlace(stack) && !slots.get(0).hasItem()) {
            // Only reached when the slip slot is empty and would accept the stack.
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (!forging() && moveItemStackTo(stack, 1, 1 + materialSlotCount(), false)) {
            // moved into the materials
        } else if (index < hotbarStart) {
            // Main inventory moves to the hotbar, and the next branch moves the hotbar back to the
            // main inventory.
            if (!moveItemStackTo(stack, hotbarStart, end, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, inventoryStart, hotbarStart, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; a partly moved stack only marks
        // the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
