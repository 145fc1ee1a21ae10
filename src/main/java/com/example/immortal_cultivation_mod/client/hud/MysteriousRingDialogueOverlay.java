/*
 * Shows queued dialogue messages one at a time as a centered, fading panel near the bottom of the
 * screen. Callers push text through enqueue, which stores a copy in a bounded static queue and
 * starts it at once if nothing is showing. Render, called each frame, retires the active message
 * once its end time passes and promotes the next. All state is static and shared by every caller,
 * and it is wiped when there is no local player or the player's UUID changes. Fades are computed
 * from wall-clock milliseconds rather than ticks.
 */
package com.example.immortal_cultivation_mod.client.hud;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class MysteriousRingDialogueOverlay implements LayeredDraw.Layer {
    public static final ResourceLocation HUD_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "mysterious_ring_dialogue"
    );
    public static final MysteriousRingDialogueOverlay INSTANCE = new MysteriousRingDialogueOverlay();

    private static final int MAX_QUEUED_MESSAGES = 24;
    private static final long FADE_IN_MILLIS = 260L;
    private static final long FADE_OUT_MILLIS = 520L;
    private static final ArrayDeque<DialogueMessage> QUEUE = new ArrayDeque<>();

    /**
     * The message on screen, or null; startNext only promotes a queued message while this is null,
     * so a new enqueue never interrupts one in progress.
     */
    private static DialogueMessage activeMessage;
    private static long activeStartedAt;
    private static long activeEndsAt;
    private static UUID playerId;

    private MysteriousRingDialogueOverlay() {
    }

    public static void enqueue(Component message, boolean elder, int durationTicks) {
        if (message == null || message.getString().isBlank()) {
            return;
        }

        // Drop the oldest messages when the queue is full
        while (QUEUE.size() >= MAX_QUEUED_MESSAGES) {
            QUEUE.removeFirst();
        }

        // Durations under 40 ticks are raised to 40, so each message lasts at least two seconds;
        // for example, 10 ticks becomes 40 and ends 2000 ms after it starts.
        QUEUE.addLast(new DialogueMessage(message.copy(), elder, Math.max(40, durationTicks)));
        startNext(Util.getMillis());
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            // With no player, such as on the title screen, all pending dialogue is dropped rather
            // than held for the next world.
            clear();
            return;
        }

        // Reset pending dialogue when the local player changes
        UUID currentPlayerId = minecraft.player.getUUID();
        if (playerId == null) {
            playerId = currentPlayerId;
        } else if (!playerId.equals(currentPlayerId)) {
            clear();
            playerId = currentPlayerId;
        }

        long now = Util.getMillis();
        if (activeMessage != null && now >= activeEndsAt) {
            activeMessage = null;
            startNext(now);
        }

        // Hiding the GUI skips drawing but not timing, so messages still expire while the HUD is
        // off.
        if (activeMessage == null || minecraft.options.hideGui) {
            return;
        }

        // Wrap width stays between 120 and 420 and otherwise leaves 32 pixels on each side; a
        // 300-wide GUI gives 236.
        int maxTextWidth = Math.max(120, Math.min(420, graphics.guiWidth() - 64));
        List<net.minecraft.util.FormattedCharSequence> lines = minecraft.font.split(activeMessage.text(), maxTextWidth);
        if (lines.isEmpty()) {
            return;
        }

        int textWidth = 0;
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            textWidth = Math.max(textWidth, minecraft.font.width(line));
        }

        int panelWidth = Math.min(maxTextWidth + 28, textWidth + 28);
        // Each line takes 11 pixels plus 14 of padding, so two lines make a 36-pixel panel, placed
        // 68 pixels above the screen bottom but never above y 18.
        int panelHeight = lines.size() * 11 + 14;
        int left = (graphics.guiWidth() - panelWidth) / 2;
        int top = Math.max(18, graphics.guiHeight() - 68 - panelHeight);
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        float alpha = messageAlpha(now);
        int alphaByte = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        // Alpha goes in the top byte of the ARGB color; the background peaks at 188, not 255, so
        // it stays translucent even when fully faded in.
        int background = (Mth.clamp(Math.round(alpha * 188.0F), 0, 255) << 24) | 0x11100D;
        int border = (alphaByte << 24) | (activeMessage.elder() ? 0xB58A42 : 0x87939A);
        int innerBorder = (Mth.clamp(Math.round(alpha * 110.0F), 0, 255) << 24)
                | (activeMessage.elder() ? 0xE0C27D : 0xC5CDD1);

        graphics.fill(left, top, right, bottom, background);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);
        graphics.fill(left + 4, top + 3, right - 4, top + 4, innerBorder);

        int textY = top + 8;
        // Used as the default color for the drawn text, with its alpha following the fade.
        int fallbackColor = (alphaByte << 24) | (activeMessage.elder() ? 0xF5D88A : 0xE0E5E7);
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            int textX = (graphics.guiWidth() - minecraft.font.width(line)) / 2;
            graphics.drawString(minecraft.font, line, textX, textY, fallbackColor, true);
            textY += 11;
        }
    }

    /**
     * Takes the smaller of the fade-in and fade-out ramps; at 100 ms into a 2000 ms message,
     * fade-in input is 100/260, about 0.38, while fade-out is clamped to 1, so the fade-in
     * governs.
     */
    private static float messageAlpha(long now) {
        long fadeInElapsed = now - activeStartedAt;
        long fadeOutRemaining = activeEndsAt - now;
        float fadeIn = smootherStep(Mth.clamp(fadeInElapsed / (float) FADE_IN_MILLIS, 0.0F, 1.0F));
        float fadeOut = smootherStep(Mth.clamp(fadeOutRemaining / (float) FADE_OUT_MILLIS, 0.0F, 1.0F));

        return Math.min(fadeIn, fadeOut);
    }

    /**
     * Evaluates 6x^5 - 15x^4 + 10x^3, which maps 0 to 0, 0.5 to 0.5 and 1 to 1 with flat slopes at
     * both ends.
     */
    private static float smootherStep(float value) {
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    private static void startNext(long now) {
        if (activeMessage != null || QUEUE.isEmpty()) {
            return;
        }

        activeMessage = QUEUE.removeFirst();
        activeStartedAt = now;
        // One tick is 50 milliseconds
        activeEndsAt = now + activeMessage.durationTicks() * 50L;
    }

    /**
     * Also forgets the player id, so the next render records whichever player is present.
     */
    private static void clear() {
        QUEUE.clear();
        activeMessage = null;
        activeStartedAt = 0L;
        activeEndsAt = 0L;
        playerId = null;
    }

    private record DialogueMessage(Component text, boolean elder, int durationTicks) {
    }
}
