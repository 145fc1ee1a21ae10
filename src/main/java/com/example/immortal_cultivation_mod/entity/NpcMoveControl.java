/*
 * Walking move control that caps each yaw turn at 18 degrees. After vanilla MoveControl runs a
 * grounded MOVE_TO step, it replaces the mob's speed with a ramped walkingSpeed that persists
 * between ticks. walkingSpeed approaches the vanilla speed scaled down for sharp corners, and
 * resets to zero when forward input is zero or the control was waiting, so walking restarts from
 * rest.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.MoveControl;

final class NpcMoveControl extends MoveControl {
    private float walkingSpeed;

    NpcMoveControl(PathfinderMob mob) {
        super(mob);
    }

    @Override
    protected float rotlerp(float current, float desired,
            float maximumChange) {
        // Any larger caller limit is clamped, so vanilla's 90-degree MOVE_TO turn becomes 18
        // degrees per tick.
        return super.rotlerp(current, desired, Math.min(maximumChange, 18.0F));
    }

    @Override
    public void tick() {
        // The operation is captured before super.tick because vanilla switches MOVE_TO to WAIT
        // during that call.
        var before = operation;
        super.tick();
        if (before == Operation.MOVE_TO && operation != Operation.JUMPING
                && mob.onGround()
                && !mob.isInWaterOrBubble() && !mob.isInLava()) {
            if (mob.zza == 0.0F) {
                walkingSpeed = 0.0F;
                return;
            }
            float heading = (float) Math.toDegrees(Math.atan2(
                    -(wantedX - mob.getX()), wantedZ - mob.getZ()));
            float facing = Math.abs(Mth.wrapDegrees(heading - mob.getYRot()));
            // Slow down in proportion to how far the path turns from the current facing
            float cornerScale = Mth.clamp(1.0F - facing / 90.0F, 0.15F, 1.0F);
            // For example, a 45-degree gap gives a scale of 0.5, and gaps of 76.5 degrees or more
            // hit the 0.15 floor.
            float target = mob.getSpeed() * cornerScale;
            // Each tick moves at most max(0.015, a fifth of the vanilla speed), so a vanilla speed
            // of 0.3 gives steps of 0.06 and takes five straight ticks to reach full speed.
            walkingSpeed = Mth.approach(walkingSpeed, target,
                    Math.max(0.015F, mob.getSpeed() * 0.2F));
            mob.setSpeed(walkingSpeed);
        } else {
            // When jumping, airborne or in water or lava, the vanilla speed is adopted so
            // smoothing resumes from it. WAIT zeroes it so the next path starts from rest.
            walkingSpeed = before == Operation.WAIT ? 0.0F : mob.getSpeed();
        }
    }
}
