/*
 * Changes how players are drawn. It shrinks bodies collapsing in black flame and enlarges
 * solar-body players. While a disguise mask cannot be seen through, it swaps the skin and hides
 * the name tag. It also tilts fast-flying players to lie along their movement. The scaling hooks
 * run at the start of setupRotations and the flight hook at its end, so the flight rotations come
 * after the renderer's own body rotation. Two fields keep the last flight yaw and pitch the hook
 * computed, so a hovering player keeps the previous tilt instead of snapping.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.BlackFlameClient;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.JindanFlightEffects;
import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.example.immortal_cultivation_mod.client.SwordComboAnimations;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {

    @Unique
    private double immortalCultivation$lastFlightYawCorrection;

    @Unique
    private float immortalCultivation$lastFlightMovementPitch;

    @Inject(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V", at = @At("HEAD"))
    private void immortalCultivation$blackFlameCollapse(AbstractClientPlayer player, PoseStack poseStack,
                                                        float ageInTicks, float rotationYaw,
                                                        float partialTick, float scale,
                                                        CallbackInfo ci) {
        BlackFlameClient.DeathAppearance appearance = BlackFlameClient.deathAppearance(player, partialTick);
        // Near-full scale is skipped. Both HEAD hooks scale uniformly, so they combine by
        // multiplication in either order: a 0.5 collapse with amplifier 2 gives 0.625.
        if (appearance != null && appearance.scale() < 0.999F) {
            poseStack.scale(appearance.scale(), appearance.scale(), appearance.scale());
        }
    }

    @Inject(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V", at = @At("HEAD"))
    private void immortalCultivation$solarBodyScale(AbstractClientPlayer player, PoseStack poseStack,
                                                    float ageInTicks, float rotationYaw,
                                                    float partialTick, float scale,
                                                    CallbackInfo ci) {
        MobEffectInstance solarBody = player.getEffect(ModEffects.SOLAR_BODY);
        if (solarBody == null) {
            return;
        }
        // Amplifier 0, and any amplifier above 2, falls to the default of 1.12.
        float bodyScale = switch (solarBody.getAmplifier()) {
            case 2 -> 1.25F;
            case 1 -> 1.15F;
            default -> 1.12F;
        };
        poseStack.scale(bodyScale, bodyScale, bodyScale);
    }

    @Inject(method = "getTextureLocation(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$disguiseSkin(AbstractClientPlayer player, CallbackInfoReturnable<ResourceLocation> cir) {
        ItemStack mask = DisguiseMaskItem.getEquippedMask(player);
        // A viewer who can see through the mask gets the normal skin, and so does anyone when the
        // mask has no disguise texture.
        if (mask.isEmpty() || immortalCultivation$canReveal(player, mask)) {
            return;
        }
        ResourceLocation disguiseTexture = DisguiseMaskItem.disguiseTexture(mask);
        if (disguiseTexture != null) {
            cir.setReturnValue(disguiseTexture);
        }
    }

    @Inject(method = "renderNameTag(Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/network/chat/Component;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IF)V", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$hideDisguisedNameTag(AbstractClientPlayer player, Component name,
                                                          PoseStack poseStack, MultiBufferSource buffer,
                                                          int packedLight, float partialTick,
                                                          CallbackInfo ci) {
        ItemStack mask = DisguiseMaskItem.getEquippedMask(player);
        // Uses the same reveal test as the skin hook, but a mask without a disguise texture still
        // hides the tag.
        if (!mask.isEmpty() && !immortalCultivation$canReveal(player, mask)) {
            ci.cancel();
        }
    }

    @Inject(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V", at = @At("TAIL"))
    private void immortalCultivation$jindanFastFlightRotation(AbstractClientPlayer player, PoseStack poseStack,
                                                              float ageInTicks, float rotationYaw,
                                                              float partialTick, float scale,
                                                              CallbackInfo ci) {
        // Progress is forced to 0 during sword combos, so the stored angles reset and no tilt is
        // applied.
        float flightPoseProgress = SwordComboAnimations.isPlaying(player)
                ? 0.0F
                : JindanFlightEffects.fastFlightPoseProgress(player, partialTick);
        if (flightPoseProgress <= 0.001F) {
            this.immortalCultivation$lastFlightYawCorrection = 0.0D;
            this.immortalCultivation$lastFlightMovementPitch = 0.0F;
            return;
        }

        Vec3 movement = player.getDeltaMovement();
        double movementHorizontal = movement.horizontalDistanceSqr();
        // The yaw correction is recomputed only while moving horizontally; otherwise the last
        // value is reused.
        if (movementHorizontal > 1.0E-7D) {
            double yawRadians = Math.toRadians(rotationYaw);
            // Facing vector for the rendered yaw: yaw 0 faces +Z and yaw 90 faces -X.
            double renderedForwardX = -Math.sin(yawRadians);
            double renderedForwardZ = Math.cos(yawRadians);
            double horizontalLength = Math.sqrt(movementHorizontal);
            // Dot over speed is the cosine of the angle between facing and movement, and the sign
            // of the cross product picks the side. For yaw 0 and movement (1, 0, 0), dot is 0 and
            // cross is 1, giving +half pi.
            double dot = (movement.x * renderedForwardX + movement.z * renderedForwardZ) / horizontalLength;
            double cross = movement.x * renderedForwardZ - movement.z * renderedForwardX;
            // The clamp keeps acos defined when rounding pushes the cosine slightly past ±1.
            this.immortalCultivation$lastFlightYawCorrection =
                    Math.signum(cross) * Math.acos(Math.max(-1.0D, Math.min(1.0D, dot)));
        }

        poseStack.mulPose(Axis.YP.rotation(
                (float) this.immortalCultivation$lastFlightYawCorrection * flightPoseProgress
        ));

        if (movement.lengthSqr() > 1.0E-7D) {
            double horizontalSpeed = Math.sqrt(movementHorizontal);
            // Movement pitch in degrees, positive when descending: level flight gives 0 and
            // straight down gives 90.
            this.immortalCultivation$lastFlightMovementPitch =
                    (float) Math.toDegrees(Math.atan2(-movement.y, horizontalSpeed));
        }

        // At full progress, level flight tilts by -82.5 degrees, straight down by -172.5 and
        // straight up by +7.5; each is scaled by progress.
        poseStack.mulPose(Axis.XP.rotationDegrees(
                (-82.5F - this.immortalCultivation$lastFlightMovementPitch) * flightPoseProgress
        ));
    }

    /**
     * With no local player the mask never reveals, so the disguise applies. Otherwise either of
     * two things reveals it: spirit sight within 8 blocks, or an active spiritual sense that is
     * sensing this target and passes the mask's cultivation-level check.
     */
    private static boolean immortalCultivation$canReveal(AbstractClientPlayer target, ItemStack mask) {
        LocalPlayer viewer = Minecraft.getInstance().player;
        if (viewer == null) {
            return false;
        }
        boolean spiritSight = viewer.hasEffect(ModEffects.SPIRIT_SIGHT) && viewer.distanceToSqr(target) <= 64.0;
        boolean strongerQiSense = SpiritualSenseClient.isActive()
                && SpiritualSenseClient.isSensingEntity(target.getId())
                && DisguiseMaskItem.canQiSenseReveal(ClientData.cultivationData.cultivationLevel(), mask);
        return spiritSight || strongerQiSense;
    }
}
