/*
 * Full-screen tinted overlay for a tribulation sequence, driven by integer events passed to
 * handleEvent, advanced by tick and drawn by render. All state is static, so one sequence exists
 * at a time. START begins a darkening that ramps up over 80 ticks. CALM starts a counter that
 * lifts the darkness over 90 ticks and opens a sun-break glow. The flashes and the gold pulse are
 * separate countdowns that can run even without an active sequence. END, a missing player or
 * reaching 40 ticks past the announced duration resets everything; render layers darkness, sun
 * break, gold pulse and then the flash on top.
 */
package com.example.immortal_cultivation_mod.client.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class JindanTribulationOverlay implements LayeredDraw.Layer {
    public static final ResourceLocation HUD_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "jindan_tribulation");
    public static final JindanTribulationOverlay INSTANCE = new JindanTribulationOverlay();

    /**
     * Event ids passed to handleEvent; any other id falls to the empty default branch and is
     * ignored.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_STRIKE_FLASH = 1;
    public static final int EVENT_FINAL_FLASH = 2;
    public static final int EVENT_GOLD_PULSE = 3;
    public static final int EVENT_CALM = 4;
    public static final int EVENT_END = 5;
    public static final int EVENT_PURPLE_FLASH = 6;

    private static boolean active;
    private static int elapsedTicks;
    private static int totalTicks;
    /**
     * A value of -1 means the calm phase has not started; from 0 upward it counts the ticks since
     * CALM.
     */
    private static int calmTicks = -1;
    private static int flashTicks;
    private static int flashDuration;
    private static float flashStrength;
    private static int flashColor;
    private static int goldPulseTicks;
    private static int goldPulseDuration;
    private static float goldPulseStrength;

    private JindanTribulationOverlay() {
    }

    public static void handleEvent(int eventId, int durationTicks, float value) {
        switch (eventId) {
            case EVENT_START -> {
                active = true;
                elapsedTicks = 0;
                // The duration is raised to at least 1 tick so the auto-clear limit in tick stays
                // positive.
                totalTicks = Math.max(1, durationTicks);
                calmTicks = -1;
                flashTicks = 0;
                goldPulseTicks = 0;
            }
            // CALM only restarts the counter, and tick advances it only while the sequence is
            // active.
            case EVENT_CALM -> calmTicks = 0;
            // withAlpha later masks each color to its low 24 bits, so the leading FF in the strike
            // color does not affect the result.
            case EVENT_STRIKE_FLASH -> startFlash(durationTicks, value, 0xFFEAF6FF);
            case EVENT_FINAL_FLASH -> startFlash(durationTicks, value, 0xFFFFFF);
            case EVENT_PURPLE_FLASH -> startFlash(durationTicks, value, 0xD8A0FF);
            case EVENT_GOLD_PULSE -> {
                // A new gold pulse replaces any running one; its strength is clamped to 0..1.
                goldPulseDuration = Math.max(1, durationTicks);
                goldPulseTicks = goldPulseDuration;
                goldPulseStrength = Mth.clamp(value, 0.0F, 1.0F);
            }
            case EVENT_END -> clear();
            default -> {
            }
        }
    }

    /**
     * A new flash of any color replaces the current flash and restarts its countdown at full
     * strength.
     */
    private static void startFlash(int durationTicks, float strength, int color) {
        flashDuration = Math.max(1, durationTicks);
        flashTicks = flashDuration;
        flashStrength = Mth.clamp(strength, 0.0F, 1.0F);
        flashColor = color;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, for instance after leaving a world, all state is cleared so no overlay
        // carries over.
        if (minecraft.player == null) {
            clear();
            return;
        }
        if (active) {
            elapsedTicks++;
            if (calmTicks >= 0) {
                calmTicks++;
            }
            // The sequence ends itself 40 ticks after its duration, e.g. with 200 ticks it clears
            // when elapsed reaches 241.
            if (elapsedTicks > totalTicks + 40) {
                clear();
            }
        }
        // Flash and pulse countdowns run whether or not a sequence is active.
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (goldPulseTicks > 0) {
            goldPulseTicks--;
        }
    }

    public static void clear() {
        active = false;
        elapsedTicks = 0;
        totalTicks = 0;
        calmTicks = -1;
        flashTicks = 0;
        flashDuration = 0;
        goldPulseTicks = 0;
        goldPulseDuration = 0;
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!active && flashTicks <= 0 && goldPulseTicks <= 0) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        if (active) {
            // Darkness reaches full after 80 ticks at alpha 0.68 × 255 ≈ 173. The calm factor then
            // scales it down linearly, e.g. 45 calm ticks halve it.
            float darkness = Mth.clamp(elapsedTicks / 80.0F, 0.0F, 1.0F);
            float calm = calmTicks < 0 ? 1.0F : 1.0F - Mth.clamp(calmTicks / 90.0F, 0.0F, 1.0F);
            fillScreen(graphics, width, height, withAlpha(0x05070B, darkness * 0.68F * calm));
            if (calmTicks >= 0) {
                // The opening completes over 75 ticks; on a 480-wide screen the final radius is 20
                // + 480 × 0.55 = 284.
                float opening = Mth.clamp(calmTicks / 75.0F, 0.0F, 1.0F);
                int centerX = width / 2;
                int centerY = Math.max(18, height / 5);
                int radius = Math.round(20.0F + Math.max(width, height) * 0.55F * opening);
                drawSunBreak(graphics, centerX, centerY, radius, opening);
            }
        }
        if (goldPulseTicks > 0) {
            // sin((1 − progress)·π) goes 0 → 1 → 0 over the pulse, so alpha peaks mid-pulse at
            // strength × 0.54.
            float progress = goldPulseTicks / (float) Math.max(1, goldPulseDuration);
            float wave = (float) Math.sin((1.0F - progress) * Math.PI);
            fillScreen(graphics, width, height,
                    withAlpha(0xFFC84B, goldPulseStrength * (0.14F + wave * 0.4F)));
        }
        if (flashTicks > 0) {
            // Flash alpha decays quadratically: with half the duration left, it is a quarter of
            // the strength.
            float progress = flashTicks / (float) Math.max(1, flashDuration);
            fillScreen(graphics, width, height,
                    withAlpha(flashColor, flashStrength * progress * progress));
        }
    }

    /**
     * The sun break is twelve nested rectangles, each 0.58 as tall as it is wide, drawn from
     * largest to smallest so the smaller, more opaque ones stack toward the center. At full
     * opening the outer ring's alpha is 0.015 and the innermost ring's is about 0.143.
     */
    private static void drawSunBreak(GuiGraphics graphics, int centerX, int centerY, int radius, float progress) {
        if (radius <= 0 || progress <= 0.0F) {
            return;
        }
        int rings = 12;
        for (int i = rings; i >= 1; i--) {
            float ratio = i / (float) rings;
            int ringRadius = Math.max(1, Math.round(radius * ratio));
            float alpha = progress * (1.0F - ratio) * 0.14F + progress * 0.015F;
            int color = withAlpha(0xFFE7A0, alpha);
            int verticalRadius = Math.max(1, Math.round(ringRadius * 0.58F));
            graphics.fill(centerX - ringRadius, centerY - verticalRadius,
                    centerX + ringRadius + 1, centerY + verticalRadius + 1, color);
        }
    }

    private static void fillScreen(GuiGraphics graphics, int width, int height, int color) {
        graphics.fill(0, 0, width, height, color);
    }

    private static int withAlpha(int rgb, float alpha) {
        // Alpha is rounded and clamped to 0..255 before it replaces the top byte of the masked
        // RGB.
        int a = Mth.clamp(Math.round(alpha * 255.0F), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
