/*
 * Draws the mod's GUI pieces from its textures with GuiGraphics and holds no state between calls.
 * Backgrounds are stretched whole, and the button and progress frame are cut into left cap, centre
 * and right cap, each stretched to the target height. The inner box is cut into nine pieces that
 * are tiled at 1:1 scale, and slots are plain fills. Button text is fitted into the button's
 * rectangle, so a caller draws the button first and the text after it, or the button would cover
 * the text.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CultivationGuiTextures {
    /**
     * Pixel sizes of the source images, passed to blit both as the region read and as the full
     * texture size, so a whole image is mapped onto any target rectangle.
     */
    public static final int LANDSCAPE_WIDTH = 1328;
    public static final int LANDSCAPE_HEIGHT = 1062;
    public static final int NPC_WIDTH = 990;
    public static final int NPC_HEIGHT = 1443;

    /**
     * BUTTON_CAP is the width of each end cap in source pixels; the centre strip is everything
     * between the two caps.
     */
    private static final int BUTTON_WIDTH = 2030;
    private static final int BUTTON_HEIGHT = 307;
    private static final int BUTTON_CAP = 132;
    private static final int INNER_BOX_WIDTH = 32;
    private static final int INNER_BOX_HEIGHT = 32;
    private static final int INNER_BOX_CAP = 8;
    /**
     * Source corners are INNER_BOX_CAP square, and the edges and centre repeat a 16 px tile taken
     * from between them.
     */
    private static final int INNER_BOX_TILE = 16;
    private static final int PROGRESS_WIDTH = 476;
    private static final int PROGRESS_HEIGHT = 56;
    private static final int PROGRESS_SOURCE_CAP = 36;
    private static final int SLOT_FRAME = -5594737;
    private static final int SLOT_PANEL = -571611173;

    /**
     * Backgrounds and the button resolve under textures/gui/common, while the inner box and
     * progress bar resolve under textures/gui/elements.
     */
    private static final ResourceLocation LANDSCAPE = texture("cultivation_background");
    private static final ResourceLocation NPC = texture("npc_background");
    private static final ResourceLocation BUTTON = texture("cultivation_button");
    private static final ResourceLocation INNER_BOX = elementTexture("cultivation_inner_box");
    private static final ResourceLocation PROGRESS = elementTexture("cultivation_progress_bar");

    private CultivationGuiTextures() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/gui/common/" + name + ".png");
    }

    private static ResourceLocation elementTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/gui/elements/" + name + ".png");
    }

    public static void drawLandscape(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.blit(LANDSCAPE, x, y, width, height, 0.0F, 0.0F, LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT, LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT);
    }

    public static void drawNpc(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.blit(NPC, x, y, width, height, 0.0F, 0.0F, NPC_WIDTH, NPC_HEIGHT, NPC_WIDTH, NPC_HEIGHT);
    }

    public static void drawButton(GuiGraphics graphics, int x, int y, int width, int height, boolean active, boolean hovered) {
        // Scales the 132-of-307 source cap to the target height. For example, a height of 20 gives
        // round(2640 / 307.0) = 9, and a width of 100 then leaves 82 px for the centre. The width
        // / 2 bound stops the two caps overlapping on narrow buttons.
        int capWidth = Math.min(width / 2, Math.max(1, Math.round(height * BUTTON_CAP / (float) BUTTON_HEIGHT)));
        int centerWidth = Math.max(0, width - capWidth * 2);
        graphics.blit(BUTTON, x, y, capWidth, height, 0.0F, 0.0F, BUTTON_CAP, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
        if (centerWidth > 0) {
            graphics.blit(BUTTON, x + capWidth, y, centerWidth, height, BUTTON_CAP, 0.0F, BUTTON_WIDTH - BUTTON_CAP * 2, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
        }
        graphics.blit(BUTTON, x + width - capWidth, y, capWidth, height, BUTTON_WIDTH - BUTTON_CAP, 0.0F, BUTTON_CAP, BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);

        // An inactive button gets a fill over its whole rectangle. A hovered active button gets a
        // fill inset by 2 px on each side instead, and an inactive button never shows the hover
        // fill.
        if (!active) {
            graphics.fill(x, y, x + width, y + height, 0x660D1311);
        } else if (hovered) {
            graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0x24FFFFFF);
        }
    }

    public static void drawButtonText(GuiGraphics graphics, Component message, int x, int y, int width, int height, boolean active) {
        Font font = Minecraft.getInstance().font;
        int color = active ? 0xFFF8F3DF : 0xFFB8B5A8;
        // Leaves 4 px of padding on each side. Text that fits is centred at normal size, with
        // (height - 8) / 2 treating the glyphs as 8 px tall.
        int availableWidth = Math.max(1, width - 8);
        int textWidth = font.width(message);
        if (textWidth <= availableWidth) {
            graphics.drawString(font, message, x + (width - textWidth) / 2, y + (height - 8) / 2, color, true);
            return;
        }

        // Shrinks the text to fit, but never below 0.62, so very long text can still spill past
        // the button. For example, 52 px available for 80 px of text gives a scale of 0.65.
        float scale = Math.max(0.62F, availableWidth / (float) textWidth);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        // The pose scale also multiplies the position, so the target centre is divided by scale
        // before half the unscaled text width is taken off. pushPose and popPose keep the scale
        // from reaching later drawing.
        int scaledX = Math.round((x + width / 2.0F) / scale - textWidth / 2.0F);
        int scaledY = Math.round((y + (height - 8.0F * scale) / 2.0F) / scale);
        graphics.drawString(font, message, scaledX, scaledY, color, true);
        graphics.pose().popPose();
    }

    public static void drawButtonText(GuiGraphics graphics, Component message, int x, int y, int width, int height, boolean active, float preferredScale) {
        // Only a scale of exactly 1.0 falls back to the fitting overload above, which has a 0.62
        // floor and different padding.
        if (preferredScale == 1.0F) {
            drawButtonText(graphics, message, x, y, width, height, active);
            return;
        }
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(message);
        // The smallest of three values is used: the preferred scale, the width with 8 px padding
        // per side, and the height less 8 over the line height. A preferred scale above 1 is kept
        // when it fits. For example, width 100, height 20, text 60 px, line height 9 and
        // preference 1.2 give min(1.2, 1.4, 1.33) = 1.2.
        float scale = Math.min(preferredScale, Math.min((Math.max(1, width - 16) / (float) Math.max(1, textWidth)), Math.max(1, height - 8) / (float) font.lineHeight));
        graphics.pose().pushPose();
        // Translating to the centre before scaling makes the origin the button centre. Drawing at
        // minus half the text size then centres the text at any scale.
        graphics.pose().translate(x + width / 2.0F, y + height / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, message, -textWidth / 2, -font.lineHeight / 2, active ? 0xFFF8F3DF : 0xFFB8B5A8, true);
        graphics.pose().popPose();
    }

    /** A menu slot's frame and dark panel, around the 16 px slot whose corner is at x, y. */
    public static void drawSlot(GuiGraphics graphics, int x, int y) {
        // The 18 px frame is filled first so the 16 px panel drawn over it leaves only a 1 px
        // border.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_FRAME);
        graphics.fill(x, y, x + 16, y + 16, SLOT_PANEL);
    }

    public static void drawInnerBox(GuiGraphics graphics, int x, int y, int width, int height) {
        // Halving the size caps each corner on boxes smaller than 16 px, so opposite corners meet
        // instead of overlapping.
        int capX = Math.min(INNER_BOX_CAP, width / 2);
        int capY = Math.min(INNER_BOX_CAP, height / 2);
        int centerWidth = Math.max(0, width - capX * 2);
        int centerHeight = Math.max(0, height - capY * 2);

        // The four corners are copied at 1:1 scale. The right and bottom corners read the
        // outermost capX or capY source pixels.
        blitUnscaled(graphics, INNER_BOX, x, y, 0, 0, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        blitUnscaled(graphics, INNER_BOX, x + width - capX, y, INNER_BOX_WIDTH - capX, 0, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        blitUnscaled(graphics, INNER_BOX, x, y + height - capY, 0, INNER_BOX_HEIGHT - capY, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        blitUnscaled(graphics, INNER_BOX, x + width - capX, y + height - capY, INNER_BOX_WIDTH - capX, INNER_BOX_HEIGHT - capY, capX, capY, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);

        // The edges and centre repeat the 16 px tile at 1:1 scale and crop the last piece. For
        // example, a width of 40 gives capX 8 and a centre of 24, drawn as 16 + 8.
        tileRegion(graphics, INNER_BOX, x + capX, y, centerWidth, capY, INNER_BOX_CAP, 0, INNER_BOX_TILE, INNER_BOX_CAP, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x + capX, y + height - capY, centerWidth, capY, INNER_BOX_CAP, INNER_BOX_HEIGHT - INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_CAP, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x, y + capY, capX, centerHeight, 0, INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x + width - capX, y + capY, capX, centerHeight, INNER_BOX_WIDTH - INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
        tileRegion(graphics, INNER_BOX, x + capX, y + capY, centerWidth, centerHeight, INNER_BOX_CAP, INNER_BOX_CAP, INNER_BOX_TILE, INNER_BOX_TILE, INNER_BOX_WIDTH, INNER_BOX_HEIGHT);
    }

    public static void drawProgressFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        // Like the button cap, but with a 4 px minimum before the width / 2 clamp. A height of 8
        // gives round(288 / 56.0) = 5, and a height of 4 gives 3, which is raised to 4.
        int destinationCap = Math.min(width / 2, Math.max(4, Math.round(height * PROGRESS_SOURCE_CAP / (float) PROGRESS_HEIGHT)));
        int centerWidth = Math.max(0, width - destinationCap * 2);
        graphics.blit(PROGRESS, x, y, destinationCap, height, 0.0F, 0.0F, PROGRESS_SOURCE_CAP, PROGRESS_HEIGHT, PROGRESS_WIDTH, PROGRESS_HEIGHT);
        if (centerWidth > 0) {
            graphics.blit(PROGRESS, x + destinationCap, y, centerWidth, height, PROGRESS_SOURCE_CAP, 0.0F, PROGRESS_WIDTH - PROGRESS_SOURCE_CAP * 2, PROGRESS_HEIGHT, PROGRESS_WIDTH, PROGRESS_HEIGHT);
        }
        graphics.blit(PROGRESS, x + width - destinationCap, y, destinationCap, height, PROGRESS_WIDTH - PROGRESS_SOURCE_CAP, 0.0F, PROGRESS_SOURCE_CAP, PROGRESS_HEIGHT, PROGRESS_WIDTH, PROGRESS_HEIGHT);
    }

    private static void tileRegion(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height, int sourceX, int sourceY, int tileWidth, int tileHeight, int textureWidth, int textureHeight) {
        // A width or height of zero or less draws nothing. Each step advances by the tile size, so
        // that size has to be positive; every caller passes 8 or 16.
        for (int offsetY = 0; offsetY < height; offsetY += tileHeight) {
            int pieceHeight = Math.min(tileHeight, height - offsetY);
            for (int offsetX = 0; offsetX < width; offsetX += tileWidth) {
                int pieceWidth = Math.min(tileWidth, width - offsetX);
                blitUnscaled(graphics, texture, x + offsetX, y + offsetY, sourceX, sourceY, pieceWidth, pieceHeight, textureWidth, textureHeight);
            }
        }
    }

    private static void blitUnscaled(GuiGraphics graphics, ResourceLocation texture, int x, int y, int sourceX, int sourceY, int width, int height, int textureWidth, int textureHeight) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // The source size equals the target size, so pixels are copied without stretching. Pieces
        // of zero size are skipped above.
        graphics.blit(texture, x, y, width, height, sourceX, sourceY, width, height, textureWidth, textureHeight);
    }
}
