/*
 * A button whose label is scaled down to fit inside it. The owner places it with setScaledBounds,
 * passing a requested scale that is kept between 0.1 and 1. Each render uses the smaller of that
 * scale and the scale at which the text fits with small margins, then draws the text centered
 * through the pose stack. Pressing the button runs the supplied Runnable.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** 缩放文字按钮。 */
final class SystemGuiButton extends AbstractButton {
    private final Runnable action;
    private float visualScale = 1.0F;

    SystemGuiButton(int x, int y, int width, int height, Component message, Runnable action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    @Override
    public void onPress() {
        action.run();
    }

    void setScaledBounds(int x, int y, int width, int height, float visualScale) {
        setX(x);
        setY(y);
        // The size is kept at least 1 so the fit ratios in renderWidget stay positive.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.visualScale = Math.max(0.1F, Math.min(1.0F, visualScale));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SystemGuiTextures.drawButton(graphics, getX(), getY(), width, height, active, isHoveredOrFocused());
        int textColor = active ? 0xFF101010 : 0xFF666666;
        Font font = Minecraft.getInstance().font;
        // A minimum of 1 prevents division by zero for an empty message.
        int textWidth = Math.max(1, font.width(getMessage()));
        // For example, a 60 px wide button with 104 px of text gives (60 − 8) / 104 = 0.5 across.
        // If that is smaller than the height ratio, the text is drawn at half size.
        float fitScale = Math.min(
                Math.max(0.1F, (width - 8F) / textWidth),
                Math.max(0.1F, (height - 3F) / font.lineHeight));
        float effectiveScale = Math.min(visualScale, fitScale);
        float centerX = getX() + width / 2F;
        float centerY = getY() + height / 2F;

        // Push and pop keep the translate and scale from affecting anything drawn after this
        // button.
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0);
        graphics.pose().scale(effectiveScale, effectiveScale, 1F);
        // The pose has been moved to the button's center, so drawing at x 0 and y −lineHeight/2
        // centers the scaled text there.
        graphics.drawCenteredString(font, getMessage(), 0, -font.lineHeight / 2, textColor);
        graphics.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
