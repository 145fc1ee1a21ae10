package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Debug weapon editor: one weapon slot (index 0), then the 27 main inventory slots and the hotbar.
 * The weapon is edited in place and goes back to the player when the menu closes.
 */
public class DebugWeaponEditorMenu extends AbstractContainerMenu {
    private final Container container = new SimpleContainer(1);

    public DebugWeaponEditorMenu(int id, Inventory inventory) {
        super(ModScreens.DEBUG_WEAPON_EDITOR.get(), id);
        // Slot 0 only accepts weapons, so shift-clicks and drags of anything else fail.
        addSlot(new Slot(container, 0, 14, 61) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return WeaponRestrictionSystem.isWeapon(stack);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9..35 become menu slots 1..27; the hotbar, 0..8, becomes
                // 28..36.
                addSlot(new Slot(inventory, column + row * 9 + 9, 80 + column * 18, 236 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 80 + column * 18, 294));
        }
    }

    /** Only a player holding the debug stat editor in either hand may use the editor. */
    public static boolean authorized(Player player) {
        return player.getMainHandItem().is(ModItems.DEBUG_STAT_EDITOR.get())
                || player.getOffhandItem().is(ModItems.DEBUG_STAT_EDITOR.get());
    }

    public ItemStack weapon() {
        return container.getItem(0);
    }

    /**
     * Actions: 0 = rank step by value, 1 = add value layers of the restriction with that ordinal,
     * 2 = set remaining durability to value (kept within 1..max). Nothing changes unless the player
     * is authorized with this menu open, or while the weapon is on a tribulation.
     */
    public void edit(Player player, int action, int restriction, int value) {
        ItemStack stack = weapon();
        // Checked on every edit, not only on opening: the player may have let go of the editor
        // item or switched menus since.
        if (!authorized(player) || player.containerMenu != this || !WeaponRestrictionSystem.isWeapon(stack)
                || WeaponTribulation.active(stack)) return;
        switch (action) {
            case 0 -> WeaponRestrictionSystem.debugSetTier(stack,
                    Math.clamp((long) WeaponRestrictionSystem.tier(stack) + value, 0, WeaponRestrictionSystem.MAX_TIER));
            case 1 -> {
                WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
                // An out-of-range ordinal is ignored.
                if (restriction >= 0 && restriction < types.length) {
                    WeaponRestrictionSystem.debugAdjustLayers(stack, types[restriction], value);
                }
            }
            case 2 -> {
                if (stack.isDamageableItem()) {
                    // Value is remaining durability: with max 250, value 100 sets damage to 150; 0
                    // is raised to 1, so this never breaks the weapon.
                    stack.setDamageValue(stack.getMaxDamage() - Math.clamp(value, 1, stack.getMaxDamage()));
                }
            }
            default -> {
            }
        }
        // Sends the edited stack to the client.
        broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once neither hand holds the editor.
        return authorized(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Hands the weapon back to the player so it is not lost with the one-slot container.
        clearContainer(player, container);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index == 0) {
            // The weapon goes back to the inventory, trying the hotbar end first.
            if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!WeaponRestrictionSystem.isWeapon(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}
