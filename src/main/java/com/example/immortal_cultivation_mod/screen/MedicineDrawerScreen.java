package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Screen of one medicine drawer: the drawer's row of slots over the player inventory, on the
 * landscape panel with framed slots.
 */
public class MedicineDrawerScreen extends AbstractContainerScreen<MedicineDrawerMenu> {
    private static final int INK = -13093586;

    public MedicineDrawerScreen(MedicineDrawerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The chest layout puts the player inventory 31 pixels below the last drawer row.
        imageHeight = 114 + MedicineDrawerMenu.ROWS * 18;
        // With one row the panel is 114 + 18 = 132 high, so the inventory label sits at 38, just
        // above the player slots.
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear over the slots and items.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationGuiTextures.drawLandscape(graphics, leftPos, topPos, imageWidth, imageHeight);
        // menu.slots holds the drawer row and the player inventory, so every slot gets a frame.
        for (Slot slot : menu.slots) {
            CultivationGuiTextures.drawSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The false argument turns off the text shadow for both labels.
        graphics.drawString(font, title, titleLabelX, titleLabelY, INK, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, INK, false);
    }
}
