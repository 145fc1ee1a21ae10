/*
 * Shows every skin in the NPC skin catalog as a grid of clickable cards and sends the clicked skin
 * to the server for the mask held in the hand given by mainHand. init sizes the grid to the screen
 * width, stores its column count, row count and window bounds in fields, and builds one SkinButton
 * per skin. render reuses those fields to draw the backdrop, title and hint before the buttons. A
 * click updates selectedSkin, sends a ServerboundSelectSkin payload and closes the screen.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.entity.NpcSkinCatalog;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.network.DisguiseMaskPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sizes are in GUI pixels; columns is clamped to the range 3 to 6 and the window is centred on
 * screen.
 */
public final class DisguiseMaskSkinScreen extends Screen {
    private static final int MAX_COLUMNS = 6;
    private static final int MIN_COLUMNS = 3;
    private static final int CARD_WIDTH = 58;
    private static final int CARD_HEIGHT = 52;
    private static final int CARD_GAP = 6;
    private static final int HEADER_HEIGHT = 40;
    private static final int FOOTER_HEIGHT = 28;
    private static final float LANDSCAPE_TITLE_CENTER_Y = 66f;

    private final boolean mainHand;
    private String selectedSkin;
    private int columns;
    private int rows;
    private int windowWidth;
    private int windowHeight;
    private int left;
    private int top;

    public DisguiseMaskSkinScreen(boolean mainHand, String selectedSkin) {
        super(Component.translatable("screen.immortal_cultivation_mod.disguise_mask_skins"));
        this.mainHand = mainHand;
        this.selectedSkin = selectedSkin;
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is resized, so old buttons are cleared first to
        // avoid duplicates.
        clearWidgets();
        int maxWidth = width - 36;
        // Counts how many 58-pixel cards plus 6-pixel gaps fit within the width minus 36; adding
        // one gap counts the last card, which has no gap after it. For a width of 400 this is (364
        // + 6) / 64 = 5 columns.
        int availableColumns = Math.max(MIN_COLUMNS, (maxWidth + CARD_GAP) / (CARD_WIDTH + CARD_GAP));
        columns = Math.min(MAX_COLUMNS, availableColumns);
        // Ceiling division, so a partial last row still gets space; 13 skins in 5 columns gives
        // (13 + 4) / 5 = 3 rows.
        rows = (NpcSkinCatalog.ALL_SKINS.size() + columns - 1) / columns;

        int gridWidth = columns * CARD_WIDTH + (columns - 1) * CARD_GAP;
        int gridHeight = rows * CARD_HEIGHT + (rows - 1) * CARD_GAP;
        // Leaves 14 pixels of frame on each side of the grid.
        windowWidth = gridWidth + 28;
        windowHeight = HEADER_HEIGHT + gridHeight + FOOTER_HEIGHT;
        left = (width - windowWidth) / 2;
        top = (height - windowHeight) / 2;
        int gridX = left + (windowWidth - gridWidth) / 2;
        int gridY = top + HEADER_HEIGHT;

        for (int i = 0; i < NpcSkinCatalog.ALL_SKINS.size(); i++) {
            NpcSkinCatalog.Skin skin = NpcSkinCatalog.ALL_SKINS.get(i);
            int column = i % columns;
            int row = i / columns;
            // Cards fill left to right, then top to bottom; the highlight is fixed when the card
            // is built and is refreshed only when init runs again.
            addRenderableWidget(new SkinButton(
                    gridX + column * (CARD_WIDTH + CARD_GAP),
                    gridY + row * (CARD_HEIGHT + CARD_GAP),
                    skin,
                    skin.texture().equals(selectedSkin),
                    button -> chooseSkin(skin.texture())
            ));
        }
    }

    private void chooseSkin(String skin) {
        selectedSkin = skin;
        // The payload carries the hand flag so the server knows which held mask to change.
        PacketDistributor.sendToServer(new DisguiseMaskPayloads.ServerboundSelectSkin(mainHand, skin));
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the screen's own translucent backdrop, because renderBackground is left empty.
        graphics.fill(0, 0, width, height, 0x9A0A1110);
        CultivationGuiTextures.drawLandscape(graphics, left, top, windowWidth, windowHeight);
        int gridHeight = rows * CARD_HEIGHT + (rows - 1) * CARD_GAP;
        CultivationGuiTextures.drawInnerBox(graphics, left + 8, top + HEADER_HEIGHT - 7, windowWidth - 16, gridHeight + 14);
        // Scales the title's position in the landscape texture (66 in that texture's height units)
        // to the height the window is actually drawn at, so the title stays on the same spot of
        // the artwork.
        int titleCenterY = top + Math.round(windowHeight * LANDSCAPE_TITLE_CENTER_Y / CultivationGuiTextures.LANDSCAPE_HEIGHT);
        graphics.drawCenteredString(font, title, left + windowWidth / 2, titleCenterY - font.lineHeight / 2, 0xFF3D3020);
        graphics.drawCenteredString(
                font,
                Component.translatable("screen.immortal_cultivation_mod.disguise_mask_skins.hint"),
                left + windowWidth / 2,
                top + windowHeight - 18,
                0xFF675A45
        );
        // Called last so the skin cards are drawn over the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Card button that shows the skin's face and its translated name, with a gold double frame
     * when it is the current skin.
     */
    private static final class SkinButton extends Button {
        private static final int FACE_SIZE = 31;

        private final ResourceLocation skinTexture;
        private final boolean selected;

        private SkinButton(int x, int y, NpcSkinCatalog.Skin skin, boolean selected, Button.OnPress onPress) {
            super(x, y, CARD_WIDTH, CARD_HEIGHT, Component.translatable(DisguiseMaskItem.skinNameKey(skin.texture())), onPress, DEFAULT_NARRATION);
            this.skinTexture = NpcSkinCatalog.texture(skin.texture());
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            // The selected colour takes priority over hover or focus, so the current skin keeps
            // its gold frame under the cursor.
            int outer = selected ? 0xFFD5A63A : isHoveredOrFocused() ? 0xFF4D998B : 0xFF756A57;
            int fill = selected ? 0xE8FFF4D2 : 0xDDE8E1D2;
            graphics.fill(x, y, x + width, y + height, fill);
            graphics.renderOutline(x, y, width, height, outer);
            if (selected) {
                graphics.renderOutline(x + 2, y + 2, width - 4, height - 4, 0xFFB17B24);
                graphics.fill(x + width - 7, y + 3, x + width - 3, y + 7, 0xFFD5A63A);
            }

            int faceX = x + (width - FACE_SIZE) / 2;
            int faceY = y + 4;
            graphics.fill(faceX - 1, faceY - 1, faceX + FACE_SIZE + 1, faceY + FACE_SIZE + 1, 0xFF342F29);
            // Draws the 8x8 face from a 64x64 skin texture at (8, 8), enlarged to 31 pixels.
            graphics.blit(skinTexture, faceX, faceY, FACE_SIZE, FACE_SIZE, 8f, 8f, 8, 8, 64, 64);
            // Draws the overlay layer at (40, 8) over the same square, so headwear appears on top
            // of the face.
            graphics.blit(skinTexture, faceX, faceY, FACE_SIZE, FACE_SIZE, 40f, 8f, 8, 8, 64, 64);

            Minecraft minecraft = Minecraft.getInstance();
            Component label = getMessage();
            int labelWidth = minecraft.font.width(label);
            int labelMaterialWidth = width - 4;
            if (labelWidth <= labelMaterialWidth) {
                graphics.drawCenteredString(minecraft.font, label, x + width / 2, y + height - 11, 0xFF2F2A22);
            } else {
                // Shrinks a name that is too wide to fit, but no further than 0.62. A 54-pixel
                // space and an 80-pixel name give 0.675, while a 100-pixel name is held at 0.62
                // and still runs past the card.
                float scale = Math.max(0.62f, (float) labelMaterialWidth / labelWidth);
                graphics.pose().pushPose();
                graphics.pose().scale(scale, scale, 1f);
                // Coordinates are divided by the scale because the pose multiplies them again.
                // This keeps the scaled text centred on the card and on the same baseline as
                // unscaled labels.
                int labelX = Math.round((x + width / 2f) / scale - labelWidth / 2f);
                int labelY = Math.round((y + height - 11) / scale);
                graphics.drawString(minecraft.font, label, labelX, labelY, 0xFF2F2A22, false);
                graphics.pose().popPose();
            }
        }
    }
}
