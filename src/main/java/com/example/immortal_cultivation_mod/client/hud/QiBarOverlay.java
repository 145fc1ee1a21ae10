package com.example.immortal_cultivation_mod.client.hud;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

/**
 * The Qi bar, one row above the food bar and as wide as it. Mortals have no Qi pool, so nothing
 * is drawn for them, nor in spectator mode or with the HUD hidden.
 */
public final class QiBarOverlay implements LayeredDraw.Layer {
    public static final ResourceLocation HUD_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "qi_bar");
    public static final QiBarOverlay INSTANCE = new QiBarOverlay();
    private static final int WIDTH = 81;

    private QiBarOverlay() {
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing to draw without a player, with the HUD hidden, or for a spectator.
        if (minecraft.player == null || minecraft.options.hideGui || minecraft.player.isSpectator()) {
            return;
        }
        ModAttachments.CultivationData data = ClientData.cultivationData;
        // The pool is the level's base maximum plus any bonus; a mortal's total is zero or less.
        int maxQi = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
        // Also guards the division below.
        if (maxQi <= 0) {
            return;
        }
        // Half the screen width plus 10 lines the bar up with the food bar; 49 up from the bottom
        // is one row above it.
        int x = graphics.guiWidth() / 2 + 10;
        int y = graphics.guiHeight() - 49;
        // Long arithmetic so a large pool cannot overflow before the division.
        int filled = (int) Math.min(WIDTH - 2, (long) (WIDTH - 2) * Math.max(0, data.qi()) / maxQi);
        // The fill sits inside a 1-pixel border, so it spans at most 79 pixels; 500 of 1000 Qi
        // gives 79 × 500 / 1000 = 39. Negative Qi draws empty, and Qi above the maximum draws
        // full.
        graphics.fill(x, y, x + WIDTH, y + 5, 0xCC1A2028);
        graphics.fill(x + 1, y + 1, x + 1 + filled, y + 4, 0xFF4FB6E0);
        String text = data.qi() + " / " + maxQi;
        // Right-aligned to the bar's edge and 9 pixels above it; the raw value is shown even when
        // it is out of range.
        graphics.drawString(minecraft.font, text, x + WIDTH - minecraft.font.width(text), y - 9, 0xFF9FDCF5, true);
    }
}
