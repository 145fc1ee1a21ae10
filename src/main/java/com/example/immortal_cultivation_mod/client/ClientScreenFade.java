/*
 * Draws a dark veil and an edge vignette over cultivation screens just after they open, fading
 * both out over a set time. onOpening picks the screen to fade and sets the fade's length and
 * strength; the strength depends on whether the previous screen was also a cultivation screen.
 * onRenderPost then overlays the fade on every frame of that screen until the time runs out. Both
 * methods share the static fields, and reset puts them back to their defaults.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.screen.SpellWheelScreen;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class ClientScreenFade {
    private static final long OPENING_FADE_DURATION_MS = 700L;
    private static final long INTERNAL_FADE_DURATION_MS = 280L;
    private static final int VEIL_RGB = 0x000C0F14;
    private static final int OPENING_VEIL_ALPHA = 220;
    private static final int INTERNAL_VEIL_ALPHA = 76;
    private static final int OPENING_EDGE_ALPHA = 76;
    private static final int INTERNAL_EDGE_ALPHA = 28;

    private static Screen fadingScreen;
    private static long fadeStartedAt = -1L;
    private static long fadeDurationMs = OPENING_FADE_DURATION_MS;
    private static int veilAlpha = OPENING_VEIL_ALPHA;
    private static int edgeAlpha = OPENING_EDGE_ALPHA;

    private ClientScreenFade() {
    }

    public static void onOpening(ScreenEvent.Opening event) {
        Screen nextScreen = event.getNewScreen();
        // SpellWheelScreen sits in the screen package that isCultivationScreen matches, so it must
        // be checked first, or it would get a fade.
        if (nextScreen instanceof SpellWheelScreen) {
            reset();
            return;
        }
        if (isCultivationScreen(nextScreen)) {
            // Switching between cultivation screens uses a shorter, lighter fade than opening one from elsewhere.
            boolean internalTransition = isCultivationScreen(event.getCurrentScreen());
            fadingScreen = nextScreen;
            // A value of -1 means the fade has not started; the clock starts on the first rendered
            // frame, so time spent before that frame does not shorten the fade.
            fadeStartedAt = -1L;
            fadeDurationMs = internalTransition ? INTERNAL_FADE_DURATION_MS : OPENING_FADE_DURATION_MS;
            veilAlpha = internalTransition ? INTERNAL_VEIL_ALPHA : OPENING_VEIL_ALPHA;
            edgeAlpha = internalTransition ? INTERNAL_EDGE_ALPHA : OPENING_EDGE_ALPHA;
        } else {
            reset();
        }
    }

    public static void onRenderPost(ScreenEvent.Render.Post event) {
        // Only the screen chosen in onOpening is faded; after reset, fadingScreen is null and the
        // overlay stops.
        if (event.getScreen() != fadingScreen) {
            return;
        }

        long now = Util.getMillis();
        if (fadeStartedAt < 0L) {
            fadeStartedAt = now;
        }

        long elapsed = now - fadeStartedAt;
        // Once the duration has passed, the state is cleared, so the overlay does not return until
        // another cultivation screen opens.
        if (elapsed >= fadeDurationMs) {
            reset();
            return;
        }

        float normalized = Math.max(0.0F, Math.min(1.0F, elapsed / (float) fadeDurationMs));
        // Sine ease-out: the veil lifts quickly at first, then settles.
        float eased = (float) Math.sin(normalized * Math.PI * 0.5D);
        float revealProgress = 1.0F - eased;
        // Example for an opening fade: elapsed 350 of 700 ms gives normalized 0.5 and eased
        // sin(π/4) ≈ 0.707. That leaves revealProgress ≈ 0.293, so alpha is round(220 × 0.293) =
        // 64.
        int currentAlpha = Math.round(veilAlpha * revealProgress);
        event.getGuiGraphics().fill(
                0,
                0,
                event.getScreen().width,
                event.getScreen().height,
                (currentAlpha << 24) | VEIL_RGB
        );
        drawSoftVignette(event, revealProgress);
    }

    private static void drawSoftVignette(ScreenEvent.Render.Post event, float revealProgress) {
        int screenWidth = event.getScreen().width;
        int screenHeight = event.getScreen().height;
        // The border is one thirtieth of the shorter screen side, clamped to 8..28 rings. For
        // example, a 480×270 screen gives 270 / 30 = 9 rings.
        int maxEdge = Math.max(8, Math.min(28, Math.min(screenWidth, screenHeight) / 30));
        for (int edge = 0; edge < maxEdge; edge++) {
            float distance = 1.0F - (edge / (float) maxEdge);
            // The falloff is quadratic, so ring 0 at the outer edge gets the full edge alpha and
            // inner rings fade towards zero. Rings whose alpha rounds to 0 are skipped.
            int alpha = Math.round(edgeAlpha * revealProgress * distance * distance);
            if (alpha <= 0) {
                continue;
            }
            int color = (alpha << 24) | 0x0005070A;
            event.getGuiGraphics().fill(edge, edge, screenWidth - edge, edge + 1, color);
            event.getGuiGraphics().fill(edge, screenHeight - edge - 1, screenWidth - edge, screenHeight - edge, color);
            // The left and right strips leave out the top and bottom rows, so the corner pixels
            // are not drawn twice.
            event.getGuiGraphics().fill(edge, edge + 1, edge + 1, screenHeight - edge - 1, color);
            event.getGuiGraphics().fill(screenWidth - edge - 1, edge + 1, screenWidth - edge, screenHeight - edge - 1, color);
        }
    }

    private static void reset() {
        fadingScreen = null;
        fadeStartedAt = -1L;
        fadeDurationMs = OPENING_FADE_DURATION_MS;
        veilAlpha = OPENING_VEIL_ALPHA;
        edgeAlpha = OPENING_EDGE_ALPHA;
    }

    private static boolean isCultivationScreen(Screen screen) {
        // A null current screen, such as opening a screen from the game world, counts as not
        // cultivation and gets the full opening fade.
        if (screen == null) {
            return false;
        }

        // The check matches the class-name prefix, so any class in either package counts, nested
        // classes included.
        String screenClassName = screen.getClass().getName();
        return screenClassName.startsWith("com.example.immortal_cultivation_mod.screen.")
                || screenClassName.startsWith("com.example.immortal_cultivation_mod.magicritual.ui.");
    }
}
