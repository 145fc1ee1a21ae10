/*
 * Defines the palm entity's collision outline as a fixed table of model boxes, turns that table
 * into flat 2D sample points, and builds the rotation that aims the shape along a direction.
 * collisionPoints reads only BOXES, while rotation depends on right to get a side axis that is
 * never degenerate.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * 真山掌的实体碰撞体。碰撞点直接由模型 BOXES 导出。
 */
public final class ZhenshanPalmShape {
    private ZhenshanPalmShape() {
    }

    public static final float MODEL_SCALE = 4.1717143F;
    public static final double UNITS_TO_BLOCKS = 0.26073214411735535;
    public static final double[][] BOXES = {
			{-5.0,-12.0,-2.0,10.0,12.0,4.0},
			{-8.0,-2.0,-2.5,16.0,10.0,5.0},
			{-10.0,5.0,-2.5,20.0,15.0,5.0},
			{-9.0,20.0,-2.2,18.0,2.0,4.4},
			{-15.0,1.0,-2.2,7.0,8.0,4.4},
			{-18.0,5.0,-2.1,5.0,7.0,4.2},
			{-20.0,10.0,-1.8,4.5,5.0,3.6},
			{-10.0,20.0,-2.1,4.3,8.6,4.2},
			{-9.8,28.8,-1.9,3.9,6.6,3.8},
			{-9.6,35.6,-1.7,3.5,4.4,3.4},
			{-4.8,21.0,-2.1,4.6,9.89,4.2},
			{-4.6,31.09,-1.9,4.2,7.62,3.8},
			{-4.4,38.91,-1.7,3.8,5.09,3.4},
			{0.9,21.0,-2.1,4.3,8.17,4.2},
			{1.1,29.37,-1.9,3.9,6.26,3.8},
			{1.3,35.83,-1.7,3.5,4.17,3.4},
			{6.2,19.0,-2.1,3.8,6.45,4.2},
			{6.4,25.65,-1.9,3.4,4.9,3.8},
			{6.6,30.75,-1.7,3.0,3.25,3.4}
    };

    /** 在每个盒子的 XY 面上按网格采样碰撞点，X 轴取反。*/
    public static double[][] collisionPoints() {
        var points = new ArrayList<double[]>();
        for (double[] b : BOXES) {
            // Columns 0 and 3 are the start and extent along X, and columns 1 and 4 are the same
            // along Y. Each step count is the extent rounded up, so points are at most one model
            // unit apart. The first box (10 by 12) gets 11 × 13 = 143 points.
            int nx = (int)Math.ceil(b[3]), ny = (int)Math.ceil(b[4]);
            // The X is negated, so the first box's X runs from 5 down to -5.
            for (int x = 0; x <= nx; x++) for (int y = 0; y <= ny; y++) points.add(new double[]{-(b[0] + b[3] * x / nx), b[1] + b[4] * y / ny});
        }
        return points.toArray(double[][]::new);
    }

    /** 返回真山掌局部空间的“右方”向量。*/
    public static Vec3 right(Vec3 forward) {
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // A forward vector that is almost vertical gives a near-zero cross product with world up,
        // so Z is used instead. For example, forward (0,1,0) gives right (1,0,0).
        if (right.lengthSqr() < 1.0E-3D) {
            right = forward.cross(new Vec3(0.0D, 0.0D, 1.0D));
        }
        return right.normalize();
    }

    public static Quaternionf rotation(Vec3 direction) {
        // A direction of about zero length falls back to +Z so that normalize never divides by
        // zero.
        Vec3 forward = direction.lengthSqr() < 1.0E-3D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        Vec3 right = right(forward);
        Vec3 up = right.cross(forward).normalize();
        // Taking the cross product again makes right exactly perpendicular to both up and forward.
        right = forward.cross(up).normalize();
        // JOML's constructor fills the matrix by columns, so local X maps to right, Y maps to up
        // and -Z maps to forward.
        return new Matrix3f(
                (float)right.x, (float)right.y, (float)right.z,
                (float)up.x, (float)up.y, (float)up.z,
                (float)-forward.x, (float)-forward.y, (float)-forward.z
        ).getNormalizedRotation(new Quaternionf());
    }
}
