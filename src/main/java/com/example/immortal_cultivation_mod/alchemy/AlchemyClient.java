/*
 * Client-side screens for the alchemy menu and the jade bottle menu, bound to their menu types
 * when the mod bus fires the screen registration event. Both screens paint a flat panel and use
 * the shared slot helper to draw a framed square under every slot the menu holds. The alchemy
 * screen adds a brew button that sends button id 0 for the open container to the server. It also
 * lists the formula's required plants and previews the outcome by running the chemistry on the
 * current inputs locally. The bottle screen shows how full slot 0 is, out of 32.
 */
package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AlchemyClient
{
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event)
    {
        event.register(AlchemyContent.MENU.get(), AlchemyScreen::new);
        event.register(AlchemyContent.BOTTLE_MENU.get(), BottleScreen::new);
    }

    /**
     * Draws an 18×18 dark frame and then a 16×16 light square over it, so a one-pixel border shows
     * around the item area; for a slot at x=8 the frame spans 7 to 25 and the fill spans 8 to 24.
     */
    private static void slot(GuiGraphics graphics, int x, int y)
    {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF665841);
        graphics.fill(x, y, x + 16, y + 16, 0xFFDBD2BB);
    }

    public static final class AlchemyScreen extends AbstractContainerScreen<AlchemyMenu>
    {
        public AlchemyScreen(AlchemyMenu menu, Inventory inventory, Component title)
        {
            super(menu, inventory, title);
            // The panel is taller than the usual 166 so the plant list, preview and cost line fit
            // above the player inventory; 153 matches the y at which renderLabels draws the
            // inventory title.
            this.imageWidth = 176;
            this.imageHeight = 246;
            this.inventoryLabelY = 153;
        }

        @Override
        protected void init()
        {
            super.init();
            addRenderableWidget(Button.builder(Component.translatable("alchemy.brew"), button ->
            {
                // The click is only sent when a client and its game mode exist; the server
                // receives the container id with button 0 as the brew request.
                if (minecraft != null && minecraft.gameMode != null)
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            }).bounds(leftPos + 105, topPos + 30, 62, 20).build());
        }

        @Override
        protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
        {
            graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFF1E8D2);
            // Slot coordinates are relative to the panel, so the panel origin is added to place
            // each frame on screen.
            for (var slot : menu.slots) AlchemyClient.slot(graphics, leftPos + slot.x, topPos + slot.y);
        }

        @Override
        protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY)
        {
            graphics.drawString(font, title, 8, 8, 0x332819, false);
            var formula = AlchemyChemistry.formula(menu.formulaId);
            // Each required plant takes an 11-pixel row starting at 106, so three entries land at
            // 106, 117 and 128.
            int y = 106;
            for (var entry : formula.required().entrySet())
            {
                graphics.drawString(font, Component.translatable("alchemy.plant." + entry.getKey())
                        .append(" ×" + entry.getValue()), 8, y, 0x332819, false);
                y += 11;
            }
            // The preview only appears once the inputs satisfy the formula; brewing the inputs
            // here only computes a result to show its stability, red with the ash text when the
            // batch fails and green when it holds.
            if (AlchemyChemistry.matches(formula, menu.inputs()))
            {
                var batch = AlchemyChemistry.brew(formula, menu.inputs());
                graphics.drawString(font, Component.translatable(batch.failed()
                                ? "alchemy.preview_ash" : "alchemy.preview_stable", PillData.number(batch.stability())),
                        8, 94, batch.failed() ? 0xAA2222 : 0x225533, false);
            }
            graphics.drawString(font, Component.translatable("alchemy.cost"), 8, 141, 0x665841, false);
            graphics.drawString(font, playerInventoryTitle, 8, 153, 0x665841, false);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            super.render(graphics, mouseX, mouseY, partialTick);
            // Tooltips are drawn after the rest of the screen so they sit on top of the slots.
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    public static final class BottleScreen extends AbstractContainerScreen<JadeBottleMenu>
    {
        public BottleScreen(JadeBottleMenu menu, Inventory inventory, Component title)
        {
            super(menu, inventory, title);
            this.imageWidth = 176;
            this.imageHeight = 166;
            this.inventoryLabelY = 73;
        }

        @Override
        protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
        {
            graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFDCEBDD);
            for (var slot : menu.slots) AlchemyClient.slot(graphics, leftPos + slot.x, topPos + slot.y);
        }

        @Override
        protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY)
        {
            // The default labels draw the title and the inventory title at inventoryLabelY 73, and
            // the capacity line is added below them.
            super.renderLabels(graphics, mouseX, mouseY);
            // Shows the current stack size in slot 0 against a fixed 32.
            graphics.drawString(font, Component.translatable("alchemy.capacity",
                    menu.getSlot(0).getItem().getCount(), 32), 45, 59, 0x254830, false);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            super.render(graphics, mouseX, mouseY, partialTick);
            renderTooltip(graphics, mouseX, mouseY);
        }
    }
}
