/*
 * Button that runs a supplied Runnable when pressed and draws itself with CultivationGuiTextures,
 * scaling its label by a settable factor that defaults to 1.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class CultivationGuiButton extends AbstractButton {
    private final Runnable action;
    private float textScale = 1f;

    public CultivationGuiButton(int x, int y, int width, int height, Component message, Runnable action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    @Override
    public void onPress() {
        this.action.run();
    }

    /**
     * Returns this, so the call can be chained onto the constructor as the settings screen does.
     */
    public CultivationGuiButton setTextScale(float textScale) {
        this.textScale = textScale;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Hovered and focused buttons share the highlighted look, so keyboard focus is visible
        // too.
        CultivationGuiTextures.drawButton(graphics, this.getX(), this.getY(), this.width, this.height,
                this.active, this.isHoveredOrFocused());
        CultivationGuiTextures.drawButtonText(graphics, this.getMessage(), this.getX(), this.getY(),
                this.width, this.height, this.active, this.textScale);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
