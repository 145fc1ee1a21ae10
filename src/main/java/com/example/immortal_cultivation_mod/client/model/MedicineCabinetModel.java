/*
 * Picks GeckoLib geometry, texture and animation per cabinet variant, joining folder, variant
 * model name and suffix into one path in the mod namespace. After the base animation pass, it
 * slides each drawer bone along Z by that drawer's pull progress for the current partial tick.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.MedicineCabinetBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class MedicineCabinetModel extends GeoModel<MedicineCabinetBlockEntity> {
    /**
     * Joins the parts as folder/name+suffix; for example, folder geo/block, name cabinet and
     * suffix .geo.json give geo/block/cabinet.geo.json.
     */
    private static ResourceLocation resource(String folder, String name, String suffix) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", folder + "/" + name + suffix);
    }

    @Override
    public ResourceLocation getModelResource(MedicineCabinetBlockEntity animatable) {
        return resource("geo/block", animatable.variant().modelName(), ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MedicineCabinetBlockEntity animatable) {
        return resource("textures/block", animatable.variant().modelName(), ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(MedicineCabinetBlockEntity animatable) {
        return resource("animations/block", animatable.variant().modelName(), ".animation.json");
    }

    @Override
    public void setCustomAnimations(MedicineCabinetBlockEntity animatable, long instanceId, AnimationState<MedicineCabinetBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        float partialTick = animationState.getPartialTick();
        // The drawer count comes from the variant, so bones drawer_0 up to drawer_(count-1) are
        // moved; a bone that is not in the geometry is skipped.
        for (int drawer = 0; drawer < animatable.variant().drawerCount(); drawer++) {
            float pull = animatable.drawerProgress(drawer, partialTick);
            // The Z offset is -5 times the pull, so a pull of 0.5 gives -2.5 and a pull of 1.0
            // gives -5.0.
            getBone("drawer_" + drawer).ifPresent(bone -> bone.setPosZ(-5.0F * pull));
        }
    }
}
