package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * A chest menu over a copy of a container that rides on a moving ship; the ship shares the copy
 * among everyone who has it open and writes it back as it changes and through onClose when the menu
 * closes. It uses the vanilla generic menu types, so the client opens the plain chest screen.
 */
public final class LingzhouStorageMenu extends ChestMenu {
    private final Runnable onClose;

    public LingzhouStorageMenu(int containerId, Inventory inventory, Container container, int rows, Runnable onClose) {
        super(menuType(rows), containerId, inventory, container, rows);
        this.onClose = onClose;
    }

    private static MenuType<?> menuType(int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        onClose.run();
    }
}
