/*
 * Static helpers that put a player model into a seated meditation pose and restore its parts to
 * their initial poses. apply writes absolute positions and rotations to the body, head, arms and
 * legs, then copies each onto its outer layer. Because it overwrites rather than adds, it must run
 * after any vanilla posing it is meant to replace. reset loads the initial pose of the same twelve
 * parts that apply touches, which undoes the positions apply moved.
 */
package com.example.immortal_cultivation_mod.client.model;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class MeditationPose {
    private MeditationPose() {
    }

    public static void apply(PlayerModel<?> model, float yaw) {
        // Cleared so that the model does not report a crouch while seated.
        model.crouching = false;

        model.body.x = 0.0F;
        // Y grows downward in model space, so a y of 8.5 lowers body and head together.
        model.body.y = 8.5F;
        model.body.z = 0.8F;
        model.body.xRot = 0.0F;
        model.body.yRot = 0.0F;
        model.body.zRot = 0.0F;

        model.head.x = 0.0F;
        model.head.y = 8.5F;
        model.head.z = -0.4F;
        model.head.xRot = -0.16F;
        // Only the head yaw comes from the caller; the pitch is fixed at -0.16.
        model.head.yRot = yaw;
        model.head.zRot = 0.0F;
        // The hat is copied once the head is finished so that the layer matches it exactly.
        model.hat.copyFrom(model.head);

        model.rightArm.x = -4.8F;
        model.rightArm.y = 10.5F;
        model.rightArm.z = -0.7F;
        model.rightArm.xRot = -0.28F;
        model.rightArm.yRot = -0.18F;
        model.rightArm.zRot = -0.82F;

        // The left arm mirrors the right: the same pitch, and the x, yaw and roll with their signs
        // flipped.
        model.leftArm.x = 4.8F;
        model.leftArm.y = 10.5F;
        model.leftArm.z = -0.7F;
        model.leftArm.xRot = -0.28F;
        model.leftArm.yRot = 0.18F;
        model.leftArm.zRot = 0.82F;

        model.rightLeg.x = -5.45F;
        model.rightLeg.y = 21.3F;
        model.rightLeg.z = 2.45F;
        model.rightLeg.xRot = -2.0F;
        model.rightLeg.yRot = 0.0F;
        model.rightLeg.zRot = 1.42F;
        // The left leg mirrors the right in the same way: x and roll flip sign, everything else
        // stays the same.
        model.leftLeg.x = 5.45F;
        model.leftLeg.y = 21.3F;
        model.leftLeg.z = 2.45F;
        model.leftLeg.xRot = -2.0F;
        model.leftLeg.yRot = 0.0F;
        model.leftLeg.zRot = -1.42F;

        // Outer layers are copied last so that each one takes the final values of its inner part.
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
    }

    public static void reset(PlayerModel<?> model) {
        for (ModelPart part : List.of(
                model.head,
                model.hat,
                model.body,
                model.rightArm,
                model.leftArm,
                model.rightLeg,
                model.leftLeg,
                model.jacket,
                model.rightSleeve,
                model.leftSleeve,
                model.rightPants,
                model.leftPants
        )) {
            // Each part returns to the pose it was built with, whatever apply or the vanilla
            // animation left on it.
            part.loadPose(part.getInitialPose());
        }
    }
}
