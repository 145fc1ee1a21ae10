// Stand-in for Minecraft's Material: only what this project calls, with plain behaviour.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;
    public Material(ResourceLocation atlasLocation, ResourceLocation texture) { this.atlasLocation = atlasLocation; this.texture = texture; }
    public ResourceLocation atlasLocation() { return atlasLocation; }
    public ResourceLocation texture() { return texture; }
    /**
     * A fresh 0-to-1 sprite each call; Minecraft fetches the stitched sprite from its atlas.
     */
    public TextureAtlasSprite sprite() { return new TextureAtlasSprite(atlasLocation, texture, 0F, 1F, 0F, 1F); }
    public RenderType renderType(Function<ResourceLocation, RenderType> factory) { return factory.apply(atlasLocation); }
    public VertexConsumer buffer(MultiBufferSource buffers, Function<ResourceLocation, RenderType> factory) { return buffers.getBuffer(renderType(factory)); }
}
