/*
 * Returns the layers list field of a LivingEntityRenderer itself, so changes made through it are
 * seen by that renderer.
 */
package com.example.immortal_cultivation_mod.mixin;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface HairLayerAccessor {
    @Accessor("layers")
    List<RenderLayer<?, ?>> hairLayers();
}
