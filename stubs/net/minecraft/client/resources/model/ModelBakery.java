// Stand-in for Minecraft's ModelBakery: only what this project calls, with plain behaviour.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final Material FIRE_0 = new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("block/fire_0"));
    public static final Material FIRE_1 = new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("block/fire_1"));
    public static final List<ResourceLocation> BREAKING_LOCATIONS = new ArrayList<>();
    public static final List<RenderType> DESTROY_TYPES = new ArrayList<>();
    static {
        for (int i = 0; i < 10; i++) {
            ResourceLocation loc = ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_" + i + ".png");
            BREAKING_LOCATIONS.add(loc);
            // Uses entityCutoutNoCull, where Minecraft builds these with RenderType.crumbling.
            DESTROY_TYPES.add(RenderType.entityCutoutNoCull(loc));
        }
    }
}
