// Stand-in for Minecraft's CreativeModeInventoryScreen: only what this project calls, with plain behaviour.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Creative screen whose background draws nothing, holding a picker menu of item stacks.
 */
public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private float scrollOffs;
    public CreativeModeInventoryScreen(ItemPickerMenu menu, net.minecraft.world.entity.player.Inventory inventory) { super(menu, inventory, Component.empty()); }
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();
        private float scroll;
        public ItemPickerMenu(Player player) { super(null, 0); }
        /**
         * Only stores the position here; the game's refills the visible slots from the items.
         */
        public void scrollTo(float pos) { scroll = pos; }
        @Override public boolean stillValid(Player player) { return true; }
        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    }
}
