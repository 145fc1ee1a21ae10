/*
 * Pins projectiles to a ship block by storing the hit point in ship-local coordinates in the
 * projectile's persistent data, and re-places the projectile from that data each time
 * updateAttached runs. attach records the ship UUID, the hit block, the local point, the yaw
 * relative to the ship, the pitch and the previous no-gravity flag, then freezes the arrow. On the
 * server, updateAttached looks the ship up again. If the ship or its block is gone, detach clears
 * those keys, restores gravity and gives the projectile the ship's velocity. A separate
 * last-impact game time lets callers tell whether a hit already happened this tick.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.mixin.AbstractArrowAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

final class LingzhouProjectileSupport {
    /**
     * A ship UUID under this key is the only test for being attached; the other attachment keys
     * are read only while it exists.
     */
    private static final String TAG_SHIP = "LingzhouAttachedShip";
    private static final String TAG_BLOCK = "LingzhouAttachedBlock";
    private static final String TAG_LOCAL_X = "LingzhouAttachedX";
    private static final String TAG_LOCAL_Y = "LingzhouAttachedY";
    private static final String TAG_LOCAL_Z = "LingzhouAttachedZ";
    private static final String TAG_YAW_OFFSET = "LingzhouAttachedYaw";
    private static final String TAG_PITCH = "LingzhouAttachedPitch";
    private static final String TAG_OLD_NO_GRAVITY = "LingzhouOldNoGravity";
    /**
     * Not among the keys detach removes, so it outlives the attachment.
     */
    private static final String TAG_LAST_IMPACT_TICK = "LingzhouLastImpactTick";

    private LingzhouProjectileSupport() {
    }

    static boolean isAttached(Projectile projectile) {
        return projectile.getPersistentData().hasUUID(TAG_SHIP);
    }

    static void markImpact(Projectile projectile) {
        projectile.getPersistentData().putLong(TAG_LAST_IMPACT_TICK, projectile.level().getGameTime());
    }

    /**
     * True only when markImpact ran at the same game time: marked at 1200 and checked at 1200
     * gives true, checked at 1201 gives false.
     */
    static boolean impactedThisTick(Projectile projectile) {
        return projectile.getPersistentData().contains(TAG_LAST_IMPACT_TICK, Tag.TAG_LONG)
                && projectile.getPersistentData().getLong(TAG_LAST_IMPACT_TICK) == projectile.level().getGameTime();
    }

    static void attach(AbstractArrow arrow, LingzhouShipEntity ship, LingzhouShipEntity.RayHit hit) {
        CompoundTag data = arrow.getPersistentData();
        // Stored in ship-local space so later ship turns and moves carry the arrow along.
        Vec3 local = ship.worldToLocalPoint(hit.location());
        data.putUUID(TAG_SHIP, ship.getUUID());
        data.putLong(TAG_BLOCK, hit.localPos().asLong());
        data.putDouble(TAG_LOCAL_X, local.x);
        data.putDouble(TAG_LOCAL_Y, local.y);
        data.putDouble(TAG_LOCAL_Z, local.z);
        // Yaw is kept as an offset from the ship's yaw: arrow 100 and ship 30 store 70, so after
        // the ship turns to 50 the arrow is set to 120.
        data.putFloat(TAG_YAW_OFFSET, arrow.getYRot() - ship.getYRot());
        data.putFloat(TAG_PITCH, arrow.getXRot());
        // Saved before gravity is forced off so detach can restore it.
        data.putBoolean(TAG_OLD_NO_GRAVITY, arrow.isNoGravity());
        arrow.setNoGravity(true);
        arrow.setDeltaMovement(Vec3.ZERO);
        ((AbstractArrowAccessor) arrow).immortalCultivation$setInGround(true);
        // Moves the arrow onto the reconstructed world point at once.
        updateAttached(arrow);
    }

    /**
     * Returns true while still attached, which includes every client call, and false when never
     * attached or just detached.
     */
    static boolean updateAttached(Projectile projectile) {
        CompoundTag data = projectile.getPersistentData();
        if (!data.hasUUID(TAG_SHIP)) {
            return false;
        }
        // The ship is only looked up through a ServerLevel, so on the client the projectile is
        // reported as attached and left unchanged.
        if (!(projectile.level() instanceof ServerLevel level)) {
            return true;
        }
        Entity entity = level.getEntity(data.getUUID(TAG_SHIP));
        BlockPos localBlock = BlockPos.of(data.getLong(TAG_BLOCK));
        // Detaches when the UUID no longer resolves to a live ship or the stored local block is
        // empty; with no ship found, the inherited movement is zero.
        if (!(entity instanceof LingzhouShipEntity ship) || ship.isRemoved() || ship.blockAt(localBlock) == null) {
            detach(projectile, entity instanceof LingzhouShipEntity ship ? ship.getDeltaMovement() : Vec3.ZERO);
            return false;
        }
        Vec3 local = new Vec3(data.getDouble(TAG_LOCAL_X), data.getDouble(TAG_LOCAL_Y), data.getDouble(TAG_LOCAL_Z));
        Vec3 world = ship.localToWorldPoint(local);
        projectile.setPos(world.x, world.y, world.z);
        projectile.setYRot(ship.getYRot() + data.getFloat(TAG_YAW_OFFSET));
        projectile.setXRot(data.getFloat(TAG_PITCH));
        // Velocity and gravity are reset on every update so nothing drifts between re-placements.
        projectile.setDeltaMovement(Vec3.ZERO);
        projectile.setNoGravity(true);
        if (projectile instanceof AbstractArrow arrow) {
            ((AbstractArrowAccessor) arrow).immortalCultivation$setInGround(true);
        }
        return true;
    }

    private static void detach(Projectile projectile, Vec3 inheritedMovement) {
        CompoundTag data = projectile.getPersistentData();
        // Read before the key is removed; a missing key reads as false.
        boolean oldNoGravity = data.getBoolean(TAG_OLD_NO_GRAVITY);
        data.remove(TAG_SHIP);
        data.remove(TAG_BLOCK);
        data.remove(TAG_LOCAL_X);
        data.remove(TAG_LOCAL_Y);
        data.remove(TAG_LOCAL_Z);
        data.remove(TAG_YAW_OFFSET);
        data.remove(TAG_PITCH);
        data.remove(TAG_OLD_NO_GRAVITY);
        projectile.setNoGravity(oldNoGravity);
        projectile.setDeltaMovement(inheritedMovement);
        if (projectile instanceof AbstractArrow arrow) {
            ((AbstractArrowAccessor) arrow).immortalCultivation$setInGround(false);
        }
    }
}
