/*
 * Runs a melee summon that, on each server tick, first checks its age against the lifetime set by
 * its subclass and then copies a target from its owner. The owner is kept only as a UUID and
 * looked up in the server level every tick. If the owner is unloaded or gone, the clone keeps
 * whatever target it already had. Only the owner UUID goes into the save; the lifetime comes back
 * from the subclass constructor.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

/**
 * A summoned copy that fights whatever its owner is fighting, never despawns by distance, and
 * removes itself once it has lived the given number of ticks. Each kind has a named subclass that
 * passes its lifetime.
 */
public abstract class FadingCloneEntity extends PathfinderMob {
    /**
     * The number of ticks the clone lives, compared against tickCount and fixed by the subclass
     * constructor.
     */
    private final int lifetime;
    /**
     * Null means the clone has no owner and picks targets only through its own goals.
     */
    private UUID ownerId;

    protected FadingCloneEntity(EntityType<? extends FadingCloneEntity> type, Level level, int lifetime) {
        super(type, level);
        this.lifetime = lifetime;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void registerGoals() {
        // Floating has the highest priority, so the clone stays afloat in water before it chases
        // anything.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // The final true makes the clone keep following its target even after it loses sight of
        // it.
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2D, true));
    }

    public void setOwner(LivingEntity owner) {
        // Passing null clears the owner.
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    @Override
    public void tick() {
        super.tick();
        // Aging and target copying happen only on the server.
        if (!(this.level() instanceof ServerLevel level)) return;
        // The clone is removed once tickCount exceeds the lifetime, and the return skips target
        // copying for that tick.
        if (this.tickCount > lifetime) {
            this.discard();
            return;
        }
        // Takes up whatever its owner is fighting.
        Entity owner = ownerId == null ? null : level.getEntity(ownerId);
        // An owner that is a Mob gives its own target, unless that target is this clone, so the
        // clone never takes itself as a target.
        if (owner instanceof Mob mob && mob.getTarget() != null && mob.getTarget() != this) {
            this.setTarget(mob.getTarget());
        } else if (owner instanceof LivingEntity living && living.getLastHurtMob() != null && living.getLastHurtMob().isAlive()) {
            // The fallback is the last mob the owner hurt, taken only while that mob is alive.
            this.setTarget(living.getLastHurtMob());
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Distance never despawns a clone; only its lifetime removes it.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerId != null) tag.putUUID("Owner", ownerId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Owner entry leaves the clone without an owner after loading.
        this.ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
