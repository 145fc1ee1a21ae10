/*
 * Caches, per texture location, the texture object that last had its filter set and whether that
 * filter was linear, so the filter is set again only when the texture manager returns a different
 * object or the requested mode changes. Plain and crisp binds share one private path. The skybox
 * bind also sets explicit wrap and filter parameters unless a shader pack is active. Every call
 * still assigns the texture to the shader sampler afterwards, whether or not the filter changed.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Applies a texture filter only after its binding actually changes.
 */
final class CosmicVoidTextureFiltering {
    /**
     * Keyed by location. The stored texture object is compared by identity, so a texture that is
     * replaced under the same location is filtered again.
     */
    private static final Map<ResourceLocation, FilterState> FILTER_STATES = new HashMap<>();

    private CosmicVoidTextureFiltering() {}

    static void bind(int sampler, ResourceLocation textureId) {
        bind(sampler, textureId, true);
    }

    static void bindCrisp(int sampler, ResourceLocation textureId) {
        bind(sampler, textureId, false);
    }

    /**
     * Binds the skybox linearly filtered. Without a shader pack the texture also gets
     * explicit GL parameters: repeating horizontally and clamped vertically.
     */
    static void bindSkybox(int sampler, ResourceLocation textureId) {
        if (ShaderPackCompatibility.isShaderPackActive()) {
            bind(sampler, textureId, true);
            return;
        }

        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(textureId);
        FilterState previous = FILTER_STATES.get(textureId);
        // The GL parameter calls act on whatever texture is currently bound, so this texture is
        // bound first. The cache is shared with the plain path, so a crisp bind in between forces
        // the skybox parameters to be set again.
        if (previous == null || previous.texture() != texture || !previous.linear()) {
            texture.setFilter(true, false);
            RenderSystem.bindTexture(texture.getId());
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            FILTER_STATES.put(textureId, new FilterState(texture, true));
        }
        // Assigns the sampler by numeric texture id, whereas the shared path assigns it by
        // location.
        RenderSystem.setShaderTexture(sampler, texture.getId());
    }

    private static void bind(int sampler, ResourceLocation textureId, boolean linear) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(textureId);
        FilterState previous = FILTER_STATES.get(textureId);
        // Example: bindCrisp after bind on the same location sees linear true against false and
        // resets the filter. A second bindCrisp finds a match and skips it.
        if (previous == null || previous.texture() != texture || previous.linear() != linear) {
            texture.setFilter(linear, false);
            FILTER_STATES.put(textureId, new FilterState(texture, linear));
        }
        RenderSystem.setShaderTexture(sampler, textureId);
    }

    private record FilterState(AbstractTexture texture, boolean linear) {}
}
