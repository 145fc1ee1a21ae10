/*
 * Shows a wanted poster made of a dimmed backdrop, the poster art scaled to fit the window, the
 * target's face cut from a 64x64 skin, and title, name/realm and reward text at fixed poster
 * positions. All layout uses an unscaled POSTER_WIDTH by POSTER_HEIGHT space. render translates
 * and scales the pose stack once, so every later draw lands in the right place. The screen adds no
 * widgets, does not pause the game, and closes on Escape or E.
 */
package com.example.immortal_cultivation_mod.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class WantedOrderScreen extends Screen {
    private static final ResourceLocation POSTER_TEXTURE = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/gui/wanted_order_screen.png");
    /**
     * Pixel size of the poster image; it is used as both the UV extent and the texture size, so
     * the whole image is sampled.
     */
    private static final int POSTER_TEXTURE_WIDTH = 1145;
    private static final int POSTER_TEXTURE_HEIGHT = 1374;
    private static final int POSTER_HEIGHT = 216;
    /**
     * Keeps the art's aspect ratio at a height of 216: 1145/1374 is 5/6, so the width is 216 × 5/6
     * = 180.
     */
    private static final int POSTER_WIDTH = Math.max(1, Math.round(POSTER_HEIGHT * (POSTER_TEXTURE_WIDTH / (float) POSTER_TEXTURE_HEIGHT)));
    /**
     * Smallest gap kept between the poster and each window edge when the poster has to shrink.
     */
    private static final int VIEWPORT_MARGIN = 8;

    private static final int MAX_TEXT_LINES = 2;
    /**
     * Appended to the last visible line when the text needs more lines than MAX_TEXT_LINES.
     */
    private static final Component ELLIPSIS = Component.literal("…");

    private final ResourceLocation skin;
    private final String wantedName;
    private final String realm;
    private final Component reward;
    private final int rewardCount;

    public WantedOrderScreen(String skinId, String wantedName, String realm, String rewardKey, int rewardCount) {
        super(Component.translatable("screen.immortal_cultivation_mod.wanted_order"));
        // skinId becomes a path under textures/entity, and render samples it as a 64x64 skin.
        this.skin = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/" + skinId + ".png");
        this.wantedName = wantedName;
        this.realm = realm;
        this.reward = Component.translatable(rewardKey);
        this.rewardCount = rewardCount;
    }

    @Override
    protected void init() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The scale only shrinks, never grows past 1. In a 200x150 window the height ratio is
        // (150−16)/216 ≈ 0.62 and the width ratio is (200−16)/180 ≈ 1.02, so 0.62 is used.
        // Math.max(1, …) keeps the ratio positive when the window is smaller than the margins.
        float uiScale = Math.min(
                1.0F,
                Math.min(
                        (float) Math.max(1, this.width - VIEWPORT_MARGIN * 2) / POSTER_WIDTH,
                        (float) Math.max(1, this.height - VIEWPORT_MARGIN * 2) / POSTER_HEIGHT
                )
        );
        float scaledWidth = POSTER_WIDTH * uiScale;
        float scaledHeight = POSTER_HEIGHT * uiScale;
        // Centers the scaled poster inside the window.
        float left = (this.width - scaledWidth) / 2.0F;
        float top = (this.height - scaledHeight) / 2.0F;

        // Semi-transparent dimming drawn here because renderBackground is left empty.
        graphics.fill(0, 0, this.width, this.height, 0x66000000);
        graphics.pose().pushPose();
        graphics.pose().translate(left, top, 0.0F);
        graphics.pose().scale(uiScale, uiScale, 1.0F);
        // The outer finally pops the pose even if drawing throws, so the pose stack stays balanced
        // for later screens.
        try {
            // Sends already batched draws before blend state changes, so they render under the
            // previous state.
            graphics.flush();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            try {
                graphics.blit(POSTER_TEXTURE, 0, 0, POSTER_WIDTH, POSTER_HEIGHT, 0.0F, 0.0F, POSTER_TEXTURE_WIDTH, POSTER_TEXTURE_HEIGHT, POSTER_TEXTURE_WIDTH, POSTER_TEXTURE_HEIGHT);

                // Portrait box in poster units, centered horizontally: (180 − 86) / 2 = 47.
                int portraitSize = 86;
                int portraitX = (POSTER_WIDTH - portraitSize) / 2;
                int portraitY = 43;
                // Face layer, then hat layer of the skin, drawn into the poster's portrait frame.
                graphics.blit(this.skin, portraitX, portraitY, portraitSize, portraitSize, 8.0F, 8.0F, 8, 8, 64, 64);
                graphics.blit(this.skin, portraitX, portraitY, portraitSize, portraitSize, 40.0F, 8.0F, 8, 8, 64, 64);
            } finally {
                // Blend is turned off again before the text is drawn, even if a blit throws.
                RenderSystem.disableBlend();
            }

            graphics.drawCenteredString(this.font, this.title, POSTER_WIDTH / 2, 18, 0xFF2C1710);
            // Leaves 12 units of padding on each side, so text wraps at 156.
            int contentWidth = Math.max(1, POSTER_WIDTH - 24);
            // Keep text inside each paper field: wrapped, capped at two lines.
            this.drawWrappedCentered(graphics, Component.literal(this.wantedName + "/" + this.realm), 143, contentWidth, 0xFF2C1710);
            this.drawWrappedCentered(graphics, Component.translatable("screen.immortal_cultivation_mod.wanted_reward", this.reward, this.rewardCount), 181, contentWidth, 0xFF7A1717);
        } finally {
            graphics.pose().popPose();
        }
        // Runs after popPose, so anything the superclass draws uses unscaled screen coordinates.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Splits the text to the given width and draws at most two lines centered on the poster's
     * midline, one font line apart. If the text wraps to three or more lines, the second line is
     * cut to leave room for the ellipsis and the rest is dropped.
     */
    private void drawWrappedCentered(GuiGraphics graphics, Component text, int y, int width, int color) {
        List<FormattedText> lines = this.font.getSplitter().splitLines(text, width, Style.EMPTY);
        int drawnLines = Math.min(MAX_TEXT_LINES, lines.size());
        for (int i = 0; i < drawnLines; i++) {
            FormattedText line = lines.get(i);
            if (lines.size() > MAX_TEXT_LINES && i == MAX_TEXT_LINES - 1) {
                // substrByWidth keeps only the prefix that fits in the width minus the ellipsis,
                // so the composite line still fits inside the field.
                line = FormattedText.composite(
                        this.font.substrByWidth(line, Math.max(1, width - this.font.width(ELLIPSIS))),
                        ELLIPSIS
                );
            }
            // Converts the line to visual order so right-to-left text displays correctly.
            FormattedCharSequence sequence = Language.getInstance().getVisualOrder(line);
            graphics.drawCenteredString(this.font, sequence, POSTER_WIDTH / 2, y + i * this.font.lineHeight, color);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 and 69 are the GLFW codes for Escape and E; returning true consumes the key.
        if (keyCode == 256 || keyCode == 69) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps ticking while the poster is open.
        return false;
    }
}
