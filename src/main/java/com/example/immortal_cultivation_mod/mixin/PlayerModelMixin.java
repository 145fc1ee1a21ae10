/*
 * Adjusts the player model's animation around setupAnim. At the start it clears a pose left by the
 * previous call and makes a lingzhou pilot animate as if standing. At the end it overrides limb
 * angles for charged flame, fast flight, casting or meditation. The two injections share per-model
 * fields, so the HEAD hook undoes what the TAIL hook set on the previous call. At most one end
 * pose is applied per call, chosen in a fixed order, and the outer layers are copied from their
 * base parts after each change so they match.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ForgingVisualState;
import com.example.immortal_cultivation_mod.client.JindanFlightEffects;
import com.example.immortal_cultivation_mod.client.SwordComboAnimations;
import com.example.immortal_cultivation_mod.client.flame.ChargedFlameRenderer;
import com.example.immortal_cultivation_mod.client.model.MeditationPose;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin extends HumanoidModel<LivingEntity> {

    @Shadow
    private ModelPart leftSleeve;

    @Shadow
    private ModelPart rightSleeve;

    @Shadow
    private ModelPart leftPants;

    @Shadow
    private ModelPart rightPants;

    @Shadow
    private ModelPart jacket;

    /**
     * Set at TAIL whenever the flight or meditation pose moves parts, so the next setupAnim call
     * resets the model before the base animation runs on it.
     */
    private boolean immortalCultivation$poseApplied;
    private boolean immortalCultivation$standingLingzhouPilot;
    /**
     * Holds the riding flag between HEAD and TAIL of one call, so the flag is false only while
     * setupAnim itself runs.
     */
    private boolean immortalCultivation$previousRidingPose;

    public PlayerModelMixin(ModelPart root) {
        super(root);
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void immortalCultivation$standAtLingzhouHelm(LivingEntity entity, float limbSwing,
                                                         float limbSwingAmount, float ageInTicks,
                                                         float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The reset comes first, so the base animation sees neutral parts rather than offsets
        // carried over from the last pose.
        if (immortalCultivation$poseApplied) {
            MeditationPose.reset((PlayerModel<?>) (Object) this);
            immortalCultivation$poseApplied = false;
        }
        immortalCultivation$standingLingzhouPilot = entity instanceof Player
                && entity.getVehicle() instanceof LingzhouShipEntity;
        if (immortalCultivation$standingLingzhouPilot) {
            immortalCultivation$previousRidingPose = riding;
            // Clearing riding makes the base animation treat the legs as standing rather than
            // seated.
            riding = false;
        }
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void immortalCultivation$meditatingPose(LivingEntity entity, float limbSwing,
                                                    float limbSwingAmount, float ageInTicks,
                                                    float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (immortalCultivation$standingLingzhouPilot) {
            riding = immortalCultivation$previousRidingPose;
            immortalCultivation$standingLingzhouPilot = false;
        }
        if (!(entity instanceof Player player)) {
            return;
        }
        // Charged flame is checked before every other pose, sword combos included.
        if (ChargedFlameRenderer.charging(player)) {
            // True when the hand in use is the right arm: the main hand with a right main arm, or
            // the off hand with a left main arm.
            boolean right = (player.getUsedItemHand() == InteractionHand.MAIN_HAND)
                    == (player.getMainArm() == HumanoidArm.RIGHT);
            ModelPart arm = right ? rightArm : leftArm;
            ModelPart other = right ? leftArm : rightArm;
            // Points the casting arm forward (minus half pi) and lets it follow three quarters of
            // the head's pitch, while the other arm hangs slightly out from the body.
            arm.xRot = -Mth.HALF_PI + head.xRot * 0.75F;
            arm.yRot = head.yRot + (right ? -0.08F : 0.08F);
            arm.zRot = right ? 0.06F : -0.06F;
            other.xRot = -0.22F;
            other.yRot = 0.0F;
            other.zRot = right ? -0.12F : 0.12F;
            this.rightSleeve.copyFrom(this.rightArm);
            this.leftSleeve.copyFrom(this.leftArm);
            return;
        }
        // During a sword combo the angles from the base animation are left as they are, with no
        // flight, casting or meditation pose laid over them.
        if (SwordComboAnimations.isPlaying(player)) {
            return;
        }
        boolean forgingVisual = ForgingVisualState.isForging(player);
        boolean meditationVisual = ClientData.isPlayerMeditating(player.getUUID()) || forgingVisual;
        // ageInTicks minus tickCount recovers the partial tick, for example 120.4 minus 120 gives
        // 0.4, and the clamp keeps it within 0..1.
        float flightPoseProgress = JindanFlightEffects.fastFlightPoseProgress(
                player,
                Mth.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)
        );
        // Forging blocks the flight pose and falls through to the meditation pose, since forging
        // counts as meditating above.
        if (flightPoseProgress > 0.001F && !forgingVisual) {
            this.immortalCultivation$poseApplied = true;
            applyJindanReferenceFlightPose(flightPoseProgress);
            return;
        }
        // Casting raises only the right arm, and never while meditating or forging.
        if (ClientData.isPlayerCasting(player.getUUID()) && !meditationVisual) {
            this.rightArm.xRot = -2.15F;
            this.rightArm.yRot = -0.22F;
            this.rightArm.zRot = 0.18F;
            this.rightSleeve.copyFrom(this.rightArm);
            return;
        }
        if (!meditationVisual) {
            return;
        }
        this.immortalCultivation$poseApplied = true;
        MeditationPose.apply((PlayerModel<?>) (Object) this, netHeadYaw * Mth.DEG_TO_RAD);
    }

    /**
     * Blends toward a fixed pose: body at origin, head tipped by -62.5 degrees, arms at x ±5 and y
     * 2, legs at x ±1.9 and y 12, all other rotations zero. Crouching is cleared first.
     */
    private void applyJindanReferenceFlightPose(float progress) {
        this.crouching = false;
        blendPart(this.body, progress, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.head, progress, 0.0F, 0.0F, 0.0F,
                (float) Math.toRadians(-62.5D), 0.0F, 0.0F);
        this.hat.copyFrom(this.head);
        blendPart(this.rightArm, progress, -5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.leftArm, progress, 5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.rightLeg, progress, -1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        blendPart(this.leftLeg, progress, 1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        this.jacket.copyFrom(this.body);
        this.rightSleeve.copyFrom(this.rightArm);
        this.leftSleeve.copyFrom(this.leftArm);
        this.rightPants.copyFrom(this.rightLeg);
        this.leftPants.copyFrom(this.leftLeg);
    }

    /**
     * Linear blend of all six values: progress 0 keeps the current value and 1 reaches the target,
     * so progress 0.5 moves y from 0 to 6 on its way to 12.
     */
    private static void blendPart(ModelPart part, float progress,
                                  float targetX, float targetY, float targetZ,
                                  float targetXRot, float targetYRot, float targetZRot) {
        part.x = Mth.lerp(progress, part.x, targetX);
        part.y = Mth.lerp(progress, part.y, targetY);
        part.z = Mth.lerp(progress, part.z, targetZ);
        part.xRot = Mth.lerp(progress, part.xRot, targetXRot);
        part.yRot = Mth.lerp(progress, part.yRot, targetYRot);
        part.zRot = Mth.lerp(progress, part.zRot, targetZRot);
    }
}
