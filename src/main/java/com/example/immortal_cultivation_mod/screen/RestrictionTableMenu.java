/*
 * Container menu for the restriction table: one equipment slot above the player's 36 inventory
 * slots, plus three synced numbers read as tier, progress and an active flag. On the server the
 * block entity is both slot container and data source; on the client an empty one-slot container
 * and three-value store are filled by sync, and table is null so startPuzzle and evolve do
 * nothing. While active is non-zero the equipment slot can be neither filled nor emptied,
 * shift-click included.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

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

public class RestrictionTableMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 360;
    public static final int IMAGE_HEIGHT = 287;
    public static final int WEAPON_X = 171;
    public static final int WEAPON_Y = 63;
    public static final int PLAYER_INV_X = 99;
    public static final int PLAYER_INV_Y = 205;

    private final Container container;
    private final ContainerData data;
    private final RestrictionTableBlockEntity table;

    public RestrictionTableMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(1), new SimpleContainerData(3), null);
    }

    public RestrictionTableMenu(int id, Inventory inventory, RestrictionTableBlockEntity table) {
        // Each value is read straight from the block entity and set ignores writes; the count of 3
        // matches the indexes used by tier, progress and active.
        this(id, inventory, table, new ContainerData() {
            @Override
            public int get(int index) {
                return table.data(index);
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 3;
            }
        }, table);
    }

    private RestrictionTableMenu(
            int id,
            Inventory inventory,
            Container container,
            ContainerData data,
            RestrictionTableBlockEntity table
    ) {
        super(ModScreens.RESTRICTION_TABLE.get(), id);
        this.container = container;
        this.data = data;
        this.table = table;
        // Menu slot 0; quickMoveStack relies on this index.
        addSlot(new Slot(container, 0, WEAPON_X, WEAPON_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return WeaponRestrictionSystem.isEquipment(stack) && !RestrictionTableMenu.this.active();
            }

            @Override
            public boolean mayPickup(Player player) {
                return !RestrictionTableMenu.this.active();
            }
        });
        // Menu slots 1 to 27 map to inventory indexes 9 to 35, e.g. row 1 column 2 uses index 2 +
        // 9 + 9 = 20 at (135, 223).
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
            }
        }
        // Hotbar menu slots 28 to 36 use inventory indexes 0 to 8 at y 263, four pixels below the
        // three 18-pixel rows.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
        }
        // Registers the three values for syncing so the client's copy follows the table.
        addDataSlots(data);
    }

    public void startPuzzle(Player player, int[] additions) {
        // Acts only on the server-side instance, where table is set and the player is a
        // ServerPlayer.
        if (table != null && player instanceof ServerPlayer serverPlayer) {
            table.startPuzzle(serverPlayer, additions);
        }
    }

    public void evolve(Player player) {
        if (table != null && player instanceof ServerPlayer serverPlayer) {
            table.evolveWeapon(serverPlayer);
        }
    }

    public int tier() {
        return data.get(0);
    }

    public int progress() {
        return data.get(1);
    }

    public boolean active() {
        return data.get(2) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        // From the equipment slot the stack goes to player slots, filling from the end (hotbar
        // first); nothing moves while active.
        if (index == 0) {
            if (active() || !moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (WeaponRestrictionSystem.isEquipment(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Returning EMPTY tells the caller to stop repeating the shift-click.
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared; a partly moved stack only marks the slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }
}
