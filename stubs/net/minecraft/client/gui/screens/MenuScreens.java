// Stand-in for Minecraft's MenuScreens: only what this project calls, with plain behaviour.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<?>> {
        U create(T menu, Inventory inventory, Component title);
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) { SCREENS.put(type, constructor); }

    /** The client's side of a menu the server opened: its own menu, made from the server's data, under the screen registered for the type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, int containerId, Component title, RegistryFriendlyByteBuf data) {
        ScreenConstructor constructor = SCREENS.get(type);
        Minecraft minecraft = constructor == null ? null : Minecraft.getInstance();
        // An unregistered type or a missing player returns silently; Minecraft logs a warning for
        // an unregistered type.
        if (minecraft == null || minecraft.player == null) return;
        T menu = type.create(containerId, minecraft.player.getInventory(), data);
        Screen screen = constructor.create(menu, minecraft.player.getInventory(), title);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }
}
