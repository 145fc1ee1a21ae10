/*
 * Places a stationary, non-colliding fire patch that the server counts down and removes when its
 * life runs out. Every other tick it sends flame and smoke particles scaled by radius. Every 20
 * ticks it deals indirect-magic damage to living entities in its area, then sets them alight.
 * configure sets the owner, damage, life and radius. Those values, including the remaining life,
 * are written to and restored from the save tag with the same lower bounds.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Temporary floor fire left by fire-feather rounds. */
public final class CultivationBeastFirePatchEntity extends Entity {
    /**
     * Only the UUID is kept, so the owner survives saving. It is turned back into an entity on
     * every damage pulse.
     */
    private UUID ownerId;
    private float damagePerSecond = 20.0F;
    private int lifeTicks = 60;
    private double radius = 1.35D;

    public CultivationBeastFirePatchEntity(EntityType<? extends CultivationBeastFirePatchEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Clamps the inputs: damage is at least 0, life at least 1 tick and radius at least 0.25. A
     * null owner leaves the patch ownerless.
     */
    public void configure(Entity owner, float damagePerSecond, int lifeTicks, double radius) {
        this.ownerId = owner == null ? null : owner.getUUID();
        this.damagePerSecond = Math.max(0.0F, damagePerSecond);
        this.lifeTicks = Math.max(1, lifeTicks);
        this.radius = Math.max(0.25D, radius);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        // Counts down before anything else, so a patch configured with 60 ticks is removed on the
        // tick its counter reaches zero.
        if (--this.lifeTicks <= 0) {
            this.discard();
            return;
        }
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        if ((this.tickCount & 1) == 0) {
            level.sendParticles(ParticleTypes.SMALL_FLAME,
                    this.getX(), this.getY() + 0.12D, this.getZ(),
                    3, this.radius * 0.45D, 0.08D, this.radius * 0.45D, 0.015D);
            level.sendParticles(ParticleTypes.SMOKE,
                    this.getX(), this.getY() + 0.18D, this.getZ(),
                    1, this.radius * 0.30D, 0.05D, this.radius * 0.30D, 0.005D);
        }
        // Damage lands only when tickCount is a multiple of 20. At 20 ticks a second that is one
        // pulse per second, each dealing damagePerSecond once.
        if (this.tickCount % 20 != 0) {
            return;
        }
        // If the owner is unloaded or gone, this is null, and the owner is then not excluded from
        // the damage.
        Entity owner = this.ownerId == null ? null : level.getEntity(this.ownerId);
        AABB area = this.getBoundingBox().inflate(this.radius, 0.8D, this.radius);
        // The box grows by radius horizontally and by 0.8 vertically, and every
        // CultivationBestiaryBeastEntity is spared.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate.isAlive()
                        && candidate != owner
                        && !(candidate instanceof CultivationBestiaryBeastEntity))) {
            // Ignition only follows a hit that hurt accepted, so a target that refuses the damage
            // is not set alight.
            if (target.hurt(this.damageSources().indirectMagic(this, owner), this.damagePerSecond)) {
                target.igniteForSeconds(2);
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key reads as zero and is lifted by the same bounds as configure: damage 0,
        // life 1 tick, radius 0.25.
        this.ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.damagePerSecond = Math.max(0.0F, tag.getFloat("DamagePerSecond"));
        this.lifeTicks = Math.max(1, tag.getInt("LifeTicks"));
        this.radius = Math.max(0.25D, tag.getDouble("Radius"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerId != null) {
            tag.putUUID("Owner", this.ownerId);
        }
        tag.putFloat("DamagePerSecond", this.damagePerSecond);
        tag.putInt("LifeTicks", this.lifeTicks);
        tag.putDouble("Radius", this.radius);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
