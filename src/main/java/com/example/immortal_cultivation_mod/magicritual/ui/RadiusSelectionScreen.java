/*
 * Menu for picking a ritual centre's radius from a fixed list. init() lays the buttons out in a
 * grid sized from RADII, COLUMNS and ROWS. A click sends the chosen radius to the server and
 * closes the screen. The window height grows with the row count.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCenterPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class RadiusSelectionScreen extends Screen {
    private static final int[] RADII = {3, 5, 7, 9, 11};
    private static final int COLUMNS = 5;
    /**
     * This is ceiling division. Five radii over five columns gives one row.
     */
    private static final int ROWS = (RADII.length + COLUMNS - 1) / COLUMNS;
    private static final int BUTTON_W = 56;
    private static final int BUTTON_H = 18;
    private static final int GAP = 2;
    private static final int WINDOW_W = 316;
    /**
     * With one row this is 64 + 20 = 84 px.
     */
    private static final int WINDOW_H = 64 + ROWS * (BUTTON_H + GAP);

    public static void open() { net.minecraft.client.Minecraft.getInstance().setScreen(new RadiusSelectionScreen()); }

    protected RadiusSelectionScreen() {
        super(Component.translatable("gui.immortal_cultivation_mod.select_radius"));
    }

    @Override
    protected void init() {
        super.init();
        int centerX = width / 2;
        int startY = (height - WINDOW_H) / 2 + 52;
        // The grid width is 5 × 58 − 2 = 288 px, so the last button's trailing gap is not counted.
        int totalWidth = COLUMNS * (BUTTON_W + 2) - GAP;
        // For example, a width of 400 gives startX 56, with the buttons at x 56, 114, 172, 230 and
        // 288. The 316 px window starts at 42, leaving a 14 px margin on each side.
        int startX = centerX - totalWidth / 2;

        // Buttons are laid out column by column.
        for (int i = 0; i < RADII.length; i++) {
            int radius = RADII[i];
            // With ROWS equal to 1, the column equals i and the row is always 0, so all five
            // buttons form a single line.
            int column = i / ROWS;
            int row = i % ROWS;
            addRenderableWidget(new MagicRitualGuiStyle.RitualButton(startX + column * (BUTTON_W + 2), startY + row * (BUTTON_H + GAP), BUTTON_W, BUTTON_H,
                    Component.translatable("gui.immortal_cultivation_mod.center_radius", radius),
                    button -> selectRadius(radius)));
        }
    }

    // No default background; the window is drawn in render.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - WINDOW_W) / 2;
        int top = (height - WINDOW_H) / 2;
        MagicRitualGuiStyle.drawWindow(graphics, left, top, WINDOW_W, WINDOW_H);
        graphics.drawString(font, title, width / 2 - font.width(title) / 2, top + 20, MagicRitualGuiStyle.TEXT_COLOR, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void selectRadius(int radius) {
        // Only the radius number is sent. The screen closes right after sending.
        PacketDistributor.sendToServer(new ServerboundPlaceCenterPayload(radius));
        onClose();
    }
}
