/*
 * Changes the 4.0 camera distance constant in Camera.setup while the camera's entity is driving a
 * Lingzhou ship.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(Camera.class)
public abstract class LingzhouCameraMixin {
    @Shadow
    private Entity entity;

    @ModifyConstant(method = "setup", constant = @Constant(floatValue = 4.0f))
    private float immortalCultivation$lingzhouCameraDistance(float vanillaDistance) {
        // Only the controlling passenger gets the ship's distance. Other passengers and all other
        // entities keep the vanilla value.
        if (this.entity != null
                && this.entity.getVehicle() instanceof LingzhouShipEntity ship
                && ship.getControllingPassenger() == this.entity) {
            return (float) ship.cameraDistance();
        }
        return vanillaDistance;
    }
}
