package com.example.immortal_cultivation_mod.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Sky of the cosmic void: no clouds (NaN cloud height), no ground horizon, black fog, and the sky
 * drawn entirely by CosmicVoidSkyRenderer.
 */
public final class CosmicVoidDimensionEffects extends DimensionSpecialEffects {
    public CosmicVoidDimensionEffects() {
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        // Black whatever the incoming colour and brightness.
        return Vec3.ZERO;
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        // No dense fog anywhere in this dimension.
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera,
            Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        CosmicVoidSkyRenderer.render(level, ticks, partialTick, modelViewMatrix, camera);
        // True means the sky is fully drawn here, so the usual sky is not drawn.
        return true;
    }
}
