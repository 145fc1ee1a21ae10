/*
 * Loads six custom core shader programs on the client mod event bus and keeps each one in a static
 * field for renderers to fetch. registerShaders builds each ShaderInstance from the event's
 * resource provider with the POSITION_TEX_COLOR format. It hands each one to the event with a
 * callback that stores the instance. Until a callback runs, its getter returns null, which is why
 * CosmicVoidSkyRenderer checks the sky shader before using it.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Subscribes only on the client and on the mod bus, where this class handles RegisterShadersEvent.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CosmicVoidSkyShaders {
    /**
     * Each id names a shader program under this mod's namespace and is the location the
     * ShaderInstance constructor loads from.
     */
    private static final ResourceLocation SKY_SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "cosmic_void_sky"
    );
    private static final ResourceLocation NEBULA_SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "cosmic_void_nebula"
    );
    private static final ResourceLocation PLANET_SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "cosmic_void_planet"
    );
    private static final ResourceLocation CELESTIAL_SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "cosmic_void_celestial"
    );
    private static final ResourceLocation COMET_SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "cosmic_void_comet"
    );
    private static final ResourceLocation BLOOM_SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "cosmic_void_bloom"
    );

    /**
     * Null until the matching registration callback stores a shader; render code reads these
     * through the getters below.
     */
    private static net.minecraft.client.renderer.ShaderInstance skyShader;
    private static net.minecraft.client.renderer.ShaderInstance nebulaShader;
    private static net.minecraft.client.renderer.ShaderInstance planetShader;
    private static net.minecraft.client.renderer.ShaderInstance celestialShader;
    private static net.minecraft.client.renderer.ShaderInstance cometShader;
    private static net.minecraft.client.renderer.ShaderInstance bloomShader;

    private CosmicVoidSkyShaders() {
    }

    /**
     * An IOException from any ShaderInstance constructor escapes the handler, and the shaders
     * after it in this method are not registered.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // All six use POSITION_TEX_COLOR, so geometry drawn with them must supply position, UV and
        // colour, as the sky cube does.
        event.registerShader(
                new net.minecraft.client.renderer.ShaderInstance(
                        event.getResourceProvider(),
                        SKY_SHADER_ID,
                        DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                shader -> skyShader = shader
        );
        event.registerShader(
                new net.minecraft.client.renderer.ShaderInstance(
                        event.getResourceProvider(),
                        NEBULA_SHADER_ID,
                        DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                shader -> nebulaShader = shader
        );
        event.registerShader(
                new net.minecraft.client.renderer.ShaderInstance(
                        event.getResourceProvider(),
                        PLANET_SHADER_ID,
                        DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                shader -> planetShader = shader
        );
        event.registerShader(
                new net.minecraft.client.renderer.ShaderInstance(
                        event.getResourceProvider(),
                        CELESTIAL_SHADER_ID,
                        DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                shader -> celestialShader = shader
        );
        event.registerShader(
                new net.minecraft.client.renderer.ShaderInstance(
                        event.getResourceProvider(),
                        COMET_SHADER_ID,
                        DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                shader -> cometShader = shader
        );
        event.registerShader(
                new net.minecraft.client.renderer.ShaderInstance(
                        event.getResourceProvider(),
                        BLOOM_SHADER_ID,
                        DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                shader -> bloomShader = shader
        );
    }

    /**
     * Returns null until registration has stored the sky shader, which is the case the sky
     * renderer handles by falling back to its sphere.
     */
    public static net.minecraft.client.renderer.ShaderInstance skyShader() {
        return skyShader;
    }

    /**
     * The other five getters follow the same rule and return null until their callbacks have run.
     */
    public static net.minecraft.client.renderer.ShaderInstance nebulaShader() {
        return nebulaShader;
    }

    public static net.minecraft.client.renderer.ShaderInstance planetShader() {
        return planetShader;
    }

    public static net.minecraft.client.renderer.ShaderInstance celestialShader() {
        return celestialShader;
    }

    public static net.minecraft.client.renderer.ShaderInstance cometShader() {
        return cometShader;
    }

    public static net.minecraft.client.renderer.ShaderInstance bloomShader() {
        return bloomShader;
    }
}
