// Stand-in for Minecraft's InventoryScreen: only what this project calls, with plain behaviour.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    public InventoryScreen(InventoryMenu menu, Inventory inventory) { super(menu, inventory, Component.translatable("container.crafting")); }
    private boolean recipeBookVisible;
    /** As the game's: the recipe book button shows or hides the book, which moves the panel to its right unless the screen is narrower than 379. */
    @Override protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.empty(), button -> {
            recipeBookVisible = !recipeBookVisible;
            leftPos = recipeBookVisible && width >= 379 ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
            button.setPosition(leftPos + 104, height / 2 - 22);
        }).bounds(leftPos + 104, height / 2 - 22, 20, 18).build());
    }
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}
}
