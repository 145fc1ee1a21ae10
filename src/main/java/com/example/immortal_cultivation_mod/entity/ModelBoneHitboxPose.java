/*
 * Maps points given in model units into world coordinates through a chain of bone poses. Each pose
 * holds a world pivot, a rotation-and-scale matrix, and the world length of one model unit. root
 * starts the chain at the entity's position, turned by its yaw. Each child places its pivot
 * through the parent's point and then adds its own rotations and scales on a copied matrix.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Chains model bone rotations and scales to map local model points into world space. */
final class ModelBoneHitboxPose {
    private final Vec3 pivot;
    private final Matrix3d transform;
    private final double modelUnit;

    private ModelBoneHitboxPose(Vec3 pivot, Matrix3d transform, double modelUnit) {
        this.pivot = pivot;
        this.transform = transform;
        this.modelUnit = modelUnit;
    }

    static ModelBoneHitboxPose root(Vec3 entityPosition, float entityYaw,
                                    float rendererYawOffset, float modelScale) {
        // Yaw 0 with no offset gives a 180° turn about Y.
        Matrix3d transform = new Matrix3d().rotationY(Math.toRadians(180.0D - entityYaw + rendererYawOffset));
        // Sixteen model units span one block at scale 1, so modelScale 2 makes each unit 0.125
        // blocks.
        return new ModelBoneHitboxPose(entityPosition, transform, modelScale / 16.0D);
    }

    ModelBoneHitboxPose child(double modelX, double modelY, double modelZ,
                              float rotationX, float rotationY, float rotationZ) {
        return child(modelX, modelY, modelZ, rotationX, rotationY, rotationZ, 1.0F, 1.0F, 1.0F);
    }

    ModelBoneHitboxPose child(double modelX, double modelY, double modelZ,
                              float rotationX, float rotationY, float rotationZ,
                              float scaleX, float scaleY, float scaleZ) {
        // The child pivot goes through the parent's point, so the parent's rotation and scale move
        // it.
        Vec3 childPivot = point(modelX, modelY, modelZ);
        // Copying first matters because JOML's rotate and scale change the matrix in place, which
        // would alter the parent pose. Because each call multiplies on the right, a vector is
        // scaled first, then turned about X, Y and Z, and then by the parent. The X and Y angles
        // are negated to match the mirrored X axis in point.
        Matrix3d childTransform = new Matrix3d(transform)
                .rotateZ(Math.toRadians(rotationZ))
                .rotateY(Math.toRadians(-rotationY))
                .rotateX(Math.toRadians(-rotationX))
                .scale(scaleX, scaleY, scaleZ);
        return new ModelBoneHitboxPose(childPivot, childTransform, modelUnit);
    }

    /**
     * Sampled offsets and rotations are added to the base values, but the sampled scales replace
     * the default of 1 rather than multiplying any base scale.
     */
    ModelBoneHitboxPose animatedChild(BoneHitboxAnimation.Motion motion, float time,
                                      double pivotX, double pivotY, double pivotZ,
                                      float baseRotationX, float baseRotationY, float baseRotationZ) {
        return child(
                pivotX + motion.positionX().sample(time),
                pivotY + motion.positionY().sample(time),
                pivotZ + motion.positionZ().sample(time),
                baseRotationX + motion.rotationX().sample(time),
                baseRotationY + motion.rotationY().sample(time),
                baseRotationZ + motion.rotationZ().sample(time),
                motion.scaleX().sample(time),
                motion.scaleY().sample(time),
                motion.scaleZ().sample(time));
    }

    Vec3 point(double modelX, double modelY, double modelZ) {
        // X is negated before rotation.
        Vector3d offset = new Vector3d(-modelX * modelUnit, modelY * modelUnit, modelZ * modelUnit);
        transform.transform(offset);
        return pivot.add(offset.x, offset.y, offset.z);
    }
}
