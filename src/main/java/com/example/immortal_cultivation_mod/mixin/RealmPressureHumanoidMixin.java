/*
 * Adds a pressure pose after the humanoid model's normal animation. The pose applies once the
 * client-side suppression value for the entity is above 0.40 and the entity is on the ground, not
 * riding and not sleeping. The body and head then pitch forward, and both legs pitch back, by
 * amounts proportional to that value.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Under strong pressure the torso and head incline together while both legs brace,
 * on top of the normal animated humanoid pose.
 */
@Mixin(HumanoidModel.class)
public abstract class RealmPressureHumanoidMixin {
    @Shadow public ModelPart head;
    @Shadow public ModelPart hat;
    @Shadow public ModelPart body;
    @Shadow public ModelPart leftLeg;
    @Shadow public ModelPart rightLeg;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void immortalCultivation$bendUnderPressure(
            LivingEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        float pressure = RealmPressureClient.suppression(entity);
        if (pressure <= 0.40F || !entity.onGround() || entity.isPassenger() || entity.isSleeping()) return;

        // Injected at TAIL, so these offsets stack on the rotations setupAnim just set. Example:
        // at pressure 0.5 the body gains 0.16, the head 0.12, and each leg loses 0.36 in xRot.
        body.xRot += pressure * 0.32F;
        head.xRot += pressure * 0.24F;
        // The hat is recopied after the head changes; otherwise it would keep the head's unbent
        // rotation.
        hat.copyFrom(head);
        leftLeg.xRot -= pressure * 0.72F;
        rightLeg.xRot -= pressure * 0.72F;
    }
}
