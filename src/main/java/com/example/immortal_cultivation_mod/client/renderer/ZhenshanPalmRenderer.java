/*
 * Renders the palm entity with a GeckoLib model at a fixed base scale. It then orients the model
 * along the entity's forward direction and applies that entity's own visual scale on top.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ZhenshanPalmModel;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ZhenshanPalmRenderer extends GeoEntityRenderer<ZhenshanPalmEntity> {
    public ZhenshanPalmRenderer(EntityRendererProvider.Context context) {
        super(context, new ZhenshanPalmModel());
        this.withScale(4.1717143f);
        this.shadowRadius = 0.0f;
    }

    @Override
    protected void applyRotations(ZhenshanPalmEntity palm, PoseStack poses, float age,
                                  float yaw, float partialTick, float nativeScale) {
        // Since super is not called, the default yaw rotation is replaced entirely and the age,
        // yaw and nativeScale arguments go unused; orientation comes only from palm.forward().
        poses.mulPose(ZhenshanPalmShape.rotation(palm.forward()));
        float scale = palm.visualScale();
        poses.scale(scale, scale, scale);
    }
}
