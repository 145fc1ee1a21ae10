/*
 * Two-step menu for choosing a ritual circle type. open() swaps the current screen for this one,
 * and init() stacks one button for each of the three types. A click sends the type's serialized
 * name to the server and closes the menu. render draws the shared window first and the buttons
 * last.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCirclePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class CircleSelectionScreen extends Screen {
    private static final int WINDOW_W = 260;
    private static final int WINDOW_H = 170;

    public static void open() { net.minecraft.client.Minecraft.getInstance().setScreen(new CircleSelectionScreen()); }

    protected CircleSelectionScreen() {
        super(Component.translatable("gui.immortal_cultivation_mod.select_circle"));
    }

    @Override
    protected void init() {
        super.init();
        int x = width / 2;
        // The first button sits 58 px below the window's top edge. For example, a height of 240
        // puts the window top at 35 and the buttons at y 93, 123 and 153.
        int y = (height - WINDOW_H) / 2 + 58;
        int w = 150;
        int h = 24;
        int gap = 6;

        // Each button is centred on x and placed one button height plus the gap (30 px) below the
        // previous one. The last one ends 12 px above the 170 px window's bottom.
        addRenderableWidget(new MagicRitualGuiStyle.RitualButton(x - w / 2, y, w, h,
                Component.translatable("circle_type.immortal_cultivation_mod.attack"),
                button -> selectType(CircleType.ATTACK)));
        addRenderableWidget(new MagicRitualGuiStyle.RitualButton(x - w / 2, y + h + gap, w, h,
                Component.translatable("circle_type.immortal_cultivation_mod.defense"),
                button -> selectType(CircleType.DEFENSE)));
        addRenderableWidget(new MagicRitualGuiStyle.RitualButton(x - w / 2, y + (h + gap) * 2, w, h,
                Component.translatable("circle_type.immortal_cultivation_mod.regeneration"),
                button -> selectType(CircleType.REGENERATION)));
    }

    // No default background; the window is drawn in render.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The override above is empty, so this call draws nothing before the window.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - WINDOW_W) / 2;
        int top = (height - WINDOW_H) / 2;
        MagicRitualGuiStyle.drawWindow(graphics, left, top, WINDOW_W, WINDOW_H);
        // The title is centred horizontally on the screen and drawn without a shadow, 20 px below
        // the window top.
        graphics.drawString(font, title, width / 2 - font.width(title) / 2, top + 20, MagicRitualGuiStyle.TEXT_COLOR, false);
        // The widgets are drawn after the window so the buttons appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void selectType(CircleType type) {
        // The type travels as its serialized name rather than the enum itself, and the screen
        // closes right after sending.
        PacketDistributor.sendToServer(new ServerboundPlaceCirclePayload(type.getSerializedName()));
        onClose();
    }
}
