/*
 * Draws the ding menu: the landscape panel, frames for the active slots, a heat gauge, a progress
 * bar and two buttons. Every drawn value is read from the menu's synced data, and the buttons send
 * menu button ids that DingMenu.clickMenuButton handles.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Forge screen: slip, material grid and product slot, a heat gauge with the target marked, the
 * melting progress, and the start and heat-pulse buttons (sent as menu button clicks).
 */
public class DingScreen extends AbstractContainerScreen<DingMenu> {
    /**
     * Colours are ARGB values written as signed ints.
     */
    private static final int INK = -13093586;
    private static final int HEAT = -39424, TARGET = -13541808, PROGRESS = -6587325;
    private Button start;
    private Button heat;

    public DingScreen(DingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = DingMenu.IMAGE_WIDTH;
        imageHeight = DingMenu.IMAGE_HEIGHT;
        inventoryLabelX = DingMenu.PLAYER_INV_X;
        // The inventory label sits 11 pixels above the first inventory row.
        inventoryLabelY = DingMenu.PLAYER_INV_Y - 11;
    }

    @Override
    protected void init() {
        super.init();
        start = addRenderableWidget(Button.builder(Component.translatable("screen.immortal_cultivation_mod.ding.start"),
                button -> click(DingMenu.BUTTON_START)).bounds(leftPos + 30, topPos + 112, 70, 18).build());
        heat = addRenderableWidget(Button.builder(Component.translatable("screen.immortal_cultivation_mod.ding.heat"),
                button -> click(DingMenu.BUTTON_HEAT)).bounds(leftPos + 106, topPos + 112, 70, 18).build());
    }

    private void click(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // Sends the id to the server through the game mode, which leads to
            // DingMenu.clickMenuButton.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Updated every frame from the synced forging flag, so only one of the two buttons is
        // clickable at a time.
        start.active = !menu.forging();
        heat.active = menu.forging();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationGuiTextures.drawLandscape(graphics, leftPos, topPos, imageWidth, imageHeight);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                CultivationGuiTextures.drawSlot(graphics, leftPos + slot.x, topPos + slot.y);
            }
        }
        // Heat gauge from the fire's floor to its ceiling, with the batch target as a mark.
        int x = leftPos + 30, y = topPos + 96, width = 170;
        CultivationGuiTextures.drawProgressFrame(graphics, x - 1, y - 1, width + 2, 8);
        // At least 1, which avoids a division by zero when the floor and ceiling are equal.
        int range = Math.max(1, menu.highTemp() - menu.lowTemp());
        // Example: low 100, high 300, temperature 200 gives 100 * 170 / 200 = 85 pixels; the long
        // cast keeps the product from overflowing.
        int filled = Math.clamp((long) (menu.temperature() - menu.lowTemp()) * width / range, 0, width);
        graphics.fill(x, y, x + filled, y + 6, HEAT);
        if (menu.forging()) {
            // Clamped to width - 1 so the one-pixel mark stays inside the gauge.
            int mark = Math.clamp((long) (menu.targetTemperature() - menu.lowTemp()) * width / range, 0, width - 1);
            graphics.fill(x + mark, y - 2, x + mark + 1, y + 8, TARGET);
            // Example: progress 30 of 60 gives 30 * 170 / 60 = 85 pixels; a max of zero or less
            // draws nothing.
            int done = menu.maxProgress() <= 0 ? 0 : Math.min(width, menu.progress() * width / menu.maxProgress());
            graphics.fill(x, y + 9, x + done, y + 11, PROGRESS);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, INK, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, INK, false);
        // Temperature, target and fire cost are passed as format arguments to the translated line.
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.ding.temperature",
                menu.temperature(), menu.targetTemperature(), menu.fireCost()), 30, 84, INK, false);
    }
}
