package com.example.immortal_cultivation_mod.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text that shrinks to fit its box on the cultivation screens; below MIN_SCALE it stops shrinking
 * and is cut instead.
 */
public final class CultivationGuiText {
    private static final float MIN_SCALE = 0.6F;

    private CultivationGuiText() {
    }

    /** One line, scaled down to the width; text still too wide is cut with an ellipsis. */
    public static void drawFittedSingle(GuiGraphics graphics, Font font, Component text, int x, int y, int width,
                                        int color, boolean shadow) {
        int textWidth = font.width(text);
        // Scale never drops below MIN_SCALE: a 200-wide text in a 100-wide box would need 0.5 but
        // stays at 0.6.
        float scale = textWidth <= width ? 1.0F : Math.max(MIN_SCALE, width / (float) textWidth);
        FormattedCharSequence line = text.getVisualOrderText();
        // Room in unscaled pixels: 100 / 0.6 gives 166, so that 200-wide text is cut to about 166
        // minus the ellipsis.
        int room = (int) (width / scale);
        if (textWidth > room) {
            // The cut text is rebuilt as a literal and keeps only the component's outer style.
            line = Component.literal(font.plainSubstrByWidth(text.getString(), room - font.width("…")) + "…")
                    .withStyle(text.getStyle()).getVisualOrderText();
        }
        draw(graphics, font, List.of(line), x, y, scale, color, shadow);
    }

    /**
     * Wraps to the width, shrinking until every line fits the height; at the smallest scale the
     * lines below the box are left out.
     */
    public static void drawFittedWrapped(GuiGraphics graphics, Font font, Component text, int x, int y, int width,
                                         int height, int color, boolean shadow) {
        float scale = 1.0F;
        List<FormattedCharSequence> lines = font.split(text, width);
        // Shrinks in 0.05 steps, at most eight from 1.0 to 0.6, re-splitting at the wider logical
        // width, since smaller text fits more per line.
        while (lines.size() * font.lineHeight * scale > height && scale > MIN_SCALE) {
            scale = Math.max(MIN_SCALE, scale - 0.05F);
            lines = font.split(text, (int) (width / scale));
        }
        // At least one line is drawn, even when the box is shorter than a line.
        int fitting = Math.max(1, (int) (height / (font.lineHeight * scale)));
        draw(graphics, font, lines.subList(0, Math.min(lines.size(), fitting)), x, y, scale, color, shadow);
    }

    private static void draw(GuiGraphics graphics, Font font, List<FormattedCharSequence> lines, int x, int y,
                             float scale, int color, boolean shadow) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), 0, i * font.lineHeight, color, shadow);
        }
        graphics.pose().popPose();
    }
}
