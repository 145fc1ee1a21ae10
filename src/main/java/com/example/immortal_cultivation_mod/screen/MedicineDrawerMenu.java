package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.MedicineCabinetBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/**
 * One drawer of a medicine cabinet: a single row of slots above the player inventory, laid out
 * like a one-row chest. Opening and closing the menu slides the drawer through its container.
 */
public final class MedicineDrawerMenu extends ChestMenu {
    public static final int ROWS = 1;

    /** Client side; the server fills the slots through the usual container sync. */
    public MedicineDrawerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // The buffer carries nothing read here; an empty container of the drawer's size receives
        // the contents through the normal container sync.
        this(containerId, inventory, new SimpleContainer(MedicineCabinetBlockEntity.DRAWER_SLOTS));
    }

    public MedicineDrawerMenu(int containerId, Inventory inventory, MedicineCabinetBlockEntity cabinet, int drawer) {
        this(containerId, inventory, cabinet.drawer(drawer));
    }

    private MedicineDrawerMenu(int containerId, Inventory inventory, Container drawer) {
        // ChestMenu expects the container to hold at least ROWS × 9 slots, so DRAWER_SLOTS must
        // cover one full row.
        super(ModScreens.MEDICINE_DRAWER.get(), containerId, inventory, drawer, ROWS);
    }
}
