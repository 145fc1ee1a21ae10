/*
 * Generic entity renderer that adds no drawing of its own. It keeps the base renderer's behaviour
 * and reports one fixed texture under the mod's namespace for any entity type it is used with.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EmptyEntityRenderer<T extends Entity> extends EntityRenderer<T> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod","textures/entity/empty.png");

    public EmptyEntityRenderer(EntityRendererProvider.Context context){
        super(context);
    }
    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TEXTURE;
    }
}
