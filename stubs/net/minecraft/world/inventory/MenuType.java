// Stand-in for Minecraft's MenuType: only what this project calls, with plain behaviour.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = chest(1);
    public static final MenuType<ChestMenu> GENERIC_9x2 = chest(2);
    public static final MenuType<ChestMenu> GENERIC_9x3 = chest(3);
    public static final MenuType<ChestMenu> GENERIC_9x4 = chest(4);
    public static final MenuType<ChestMenu> GENERIC_9x5 = chest(5);
    public static final MenuType<ChestMenu> GENERIC_9x6 = chest(6);
    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) { this.constructor = constructor; this.requiredFeatures = requiredFeatures; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }
    /** On the client, a menu made with the extra data its server side wrote, for types made from a factory that reads it. */
    public T create(int containerId, Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf data) { return constructor instanceof net.neoforged.neoforge.common.extensions.IMenuTypeExtension.IContainerFactory<T> factory ? factory.create(containerId, inventory, data) : create(containerId, inventory); }

    @SuppressWarnings("unchecked")
    private static MenuType<ChestMenu> chest(int rows) {
        MenuType<ChestMenu>[] self = new MenuType[1];
        self[0] = new MenuType<>((id, inventory) -> new ChestMenu(self[0], id, inventory, new SimpleContainer(9 * rows), rows), FeatureFlagSet.of());
        return self[0];
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
