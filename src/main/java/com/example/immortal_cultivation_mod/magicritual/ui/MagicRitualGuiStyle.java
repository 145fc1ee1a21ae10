/*
 * Shared drawing helpers that give the ritual screens a common look. Both the window and the
 * button delegate all painting to CultivationGuiTextures.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.screen.CultivationGuiTextures;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class MagicRitualGuiStyle {
    /**
     * This is an ARGB value with a fully opaque alpha byte.
     */
    static final int TEXT_COLOR = 0xFF30362F;

    private MagicRitualGuiStyle() {
    }

    static void drawWindow(GuiGraphics graphics, int x, int y, int width, int height) {
        CultivationGuiTextures.drawLandscape(graphics, x, y, width, height);
        // The inner box is inset 14 px on the left, right and bottom and starts 40 px down,
        // leaving room for the title. A 260x170 window gets a 232x116 box.
        CultivationGuiTextures.drawInnerBox(graphics, x + 14, y + 40, width - 28, height - 54);
    }

    static final class RitualButton extends Button {
        RitualButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The active flag and the hover-or-focus state are both passed on, so the texture can
            // show disabled and highlighted looks.
            CultivationGuiTextures.drawButton(graphics, getX(), getY(), width, height, active, isHoveredOrFocused());
            CultivationGuiTextures.drawButtonText(graphics, getMessage(), getX(), getY(), width, height, active);
        }
    }
}
