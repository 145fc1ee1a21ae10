/*
 * Adds an inventory tab that asks the server to open the outer system screen, and outlines
 * equipment slots while the guide wants an item equipped. onScreenInit adds the button only to the
 * player inventory screen while the outer system is equipped. onScreenRender draws on any
 * container screen after it renders, and only during the equip_item guide action.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.screen.SystemGuiTextures;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.common.inventory.CurioSlot;

public final class InventorySystemTab {
    private static final ResourceLocation SYSTEM_ICON =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                    "textures/item/system.png");
    /**
     * Square tab size in pixels; the 12-pixel icon is centred inside it with a 3-pixel inset.
     */
    private static final int TAB_SIZE = 18;
    private static final int ICON_SIZE = 12;

    private InventorySystemTab() {}

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen inventory)
                || !ClientData.outerSystemEquipped()) return;
        Component label = Component.translatable("screen.immortal_cultivation_mod.system.inventory_tab");
        // The tab sits left of the panel, overlapping its edge by one pixel and 7 pixels below its
        // top.
        SystemTabButton button = new SystemTabButton(
                inventory,
                inventory.getGuiLeft() - TAB_SIZE + 1,
                inventory.getGuiTop() + 7,
                label);
        button.setTooltip(Tooltip.create(label));
        event.addListener(button);
    }

    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // While the guide asks to equip an item, outline vanilla armor and Curios slots
        // with a pulsing highlight.
        if (!DaoGuidanceClient.isCurrentAction("equip_item")
                || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        // Alpha pulses between 80 and 210 on a sine wave of about 1.1 seconds. It goes in the top
        // byte, above the fixed gold RGB.
        int pulse = 145 + (int) (Math.sin(System.currentTimeMillis() / 180.0) * 65.0);
        int color = Math.max(70, Math.min(230, pulse)) << 24 | 0xF0C66B;
        for (int index = 0; index < screen.getMenu().slots.size(); index++) {
            Slot slot = screen.getMenu().slots.get(index);
            // Slots 5 to 8 of the player inventory menu are the armor slots; Curios slots are
            // matched by type on any container screen.
            boolean vanillaArmor = screen instanceof InventoryScreen && index >= 5 && index <= 8;
            if (!(vanillaArmor || slot instanceof CurioSlot)
                    || !slot.isActive()) continue;
            // A two-pixel margin keeps the outline outside the 16x16 item icon.
            event.getGuiGraphics().renderOutline(
                    screen.getGuiLeft() + slot.x - 2,
                    screen.getGuiTop() + slot.y - 2,
                    20, 20, color);
        }
    }

    /**
     * Tab button that holds its inventory screen so it can re-anchor to the panel every frame.
     */
    private static final class SystemTabButton extends AbstractButton {
        private final InventoryScreen inventory;

        private SystemTabButton(InventoryScreen inventory, int x, int y, Component message) {
            super(x, y, TAB_SIZE, TAB_SIZE, message);
            this.inventory = inventory;
        }

        @Override
        public void onPress() {
            // Pressing only sends an open request to the server; nothing opens on the client here.
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundOpen());
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Toggling the recipe book moves the panel without a new init, so the tab follows it
            // each frame, in the same place relative to the panel.
            setPosition(inventory.getGuiLeft() - TAB_SIZE + 1, inventory.getGuiTop() + 7);
            SystemGuiTextures.drawButton(
                    graphics, getX(), getY(), width, height, active, isHoveredOrFocused());
            // Draws the whole 64x64 icon texture scaled down to 12x12.
            graphics.blit(SYSTEM_ICON,
                    getX() + (width - ICON_SIZE) / 2,
                    getY() + (height - ICON_SIZE) / 2,
                    ICON_SIZE, ICON_SIZE, 0.0F, 0.0F, 64, 64, 64, 64);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            // Narration uses the standard button text, which is the translated tab label.
            defaultButtonNarrationText(narration);
        }
    }
}
