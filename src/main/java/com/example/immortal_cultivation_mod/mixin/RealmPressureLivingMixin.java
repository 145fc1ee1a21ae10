package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a physical tremble to every living entity rendered under pressure.
 * The motion is purely visual and never changes the entity's hitbox or movement.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class RealmPressureLivingMixin {
    /**
     * At TAIL, after vanilla's body rotations, so the tremble is applied in the entity's already
     * rotated frame.
     */
    @Inject(method = "setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("TAIL"))
    private void immortalCultivation$oppressiveTremble(
            LivingEntity entity, PoseStack poseStack, float bob, float yBodyRot,
            float partialTick, float scale, CallbackInfo ci) {
        float pressure = RealmPressureClient.suppression(entity);
        // Sleeping and riding entities keep their own poses, and pressure of zero or less adds
        // nothing.
        if (pressure <= 0.0F || entity.isSleeping() || entity.isPassenger()) return;

        // Adding partialTick keeps the shake smooth between game ticks.
        double time = entity.tickCount + partialTick;
        // The entity id shifts the phase so nearby entities do not tremble in step. At pressure
        // 1.0 the sway peaks at 0.012 sideways and 0.009 forward, with 0.75 degrees of roll.
        double horizontal = Math.sin(time * 2.6 + entity.getId()) * 0.012 * pressure;
        double forward = Math.cos(time * 1.9 + entity.getId()) * 0.009 * pressure;
        poseStack.translate(horizontal, 0.0, forward);
        poseStack.mulPose(Axis.ZP.rotationDegrees((float) Math.sin(time * 2.1) * 0.75F * pressure));

        if (entity.onGround()) {
            // A slight compression completes the "weight on shoulders" reading without
            // affecting locomotion or collision shape.
            poseStack.translate(0.0, -0.035 * pressure, 0.0);
            // At pressure 1.0 the model drops 0.035 and its height is scaled to 0.92.
            poseStack.scale(1.0F, 1.0F - 0.08F * pressure, 1.0F);
        }
    }
}
