/*
 * Draws the cosmic panorama into the overworld sky after the vanilla sky, fading it in at night
 * and out with rain. When no shader pack is active and the celestial shader is loaded, it also
 * draws the celestial effects. register must be called to attach the listener to the game event
 * bus.
 */
package com.example.immortal_cultivation_mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class OverworldCosmicSkyRenderer {
    private OverworldCosmicSkyRenderer() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(OverworldCosmicSkyRenderer::onRenderLevel);
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        if (!minecraft.level.dimension().equals(Level.OVERWORLD)) return;
        FogType fluid = event.getCamera().getFluidInCamera();
        // Nothing is drawn when lava or powder snow fills the camera, or when the player is blind
        // or in darkness.
        if (fluid == FogType.LAVA
                || fluid == FogType.POWDER_SNOW
                || minecraft.player.hasEffect(MobEffects.BLINDNESS)
                || minecraft.player.hasEffect(MobEffects.DARKNESS)) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // The time of day is interpolated through TimeFastForwardClientState rather than read raw.
        float dayTime = TimeFastForwardClientState.interpolatedTimeOfDay(minecraft.level.getDayTime(), partial);
        // Full rain gives 0, which hides the sky.
        float rain = Math.max(0.0F, 1.0F - minecraft.level.getRainLevel(partial));
        float alpha = nightAlpha(dayTime) * rain;
        // One full turn per 24000-tick day. Example: time 6000 gives a quarter turn, π/2.
        float angle = dayTime / 24_000.0F * 6.2831855F;
        CosmicVoidSkyRenderer.renderPanorama(event.getModelViewMatrix(), alpha, minecraft.level.getGameTime() + partial, angle);
        if (!ShaderPackCompatibility.isShaderPackActive() && CosmicVoidSkyShaders.celestialShader() != null) {
            CosmicVoidDynamicVfxRenderer.renderOverworldCelestials(event.getModelViewMatrix(), dayTime / 24_000.0F, rain);
        }
    }

    /**
     * Fades in over 13000 to 14000, stays full to 22000, and fades out by 23000; any other time
     * returns 0. Example: 13500 gives smoothStep(0.5), which is 0.5.
     */
    private static float nightAlpha(float dayTime) {
        if (dayTime >= 13_000.0F && dayTime < 14_000.0F) return smoothStep((dayTime - 13_000.0F) / 1_000.0F);
        if (dayTime >= 14_000.0F && dayTime <= 22_000.0F) return 1.0F;
        if (dayTime > 22_000.0F && dayTime < 23_000.0F) return 1.0F - smoothStep((dayTime - 22_000.0F) / 1_000.0F);
        return 0.0F;
    }

    /**
     * A clamped cubic ease. Example: 0.25 gives 0.0625 × 2.5, which is 0.15625.
     */
    private static float smoothStep(float value) {
        float x = Math.max(0.0F, Math.min(1.0F, value));
        return x * x * (3.0F - 2.0F * x);
    }
}
