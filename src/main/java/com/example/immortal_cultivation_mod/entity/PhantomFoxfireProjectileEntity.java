/*
 * A homing projectile fired by a PhantomVeilFoxEntity. On the server each tick it steers toward a
 * synced target, then lets the parent class move it, then draws a trail. It ends when it hits a
 * block, when it hits a living entity that is neither its owner nor a clone, or when it times out.
 * configure should follow construction to set the target, the cast id and the curve sign, and all
 * three are written to and read back from NBT. On impact a fox owner deals scaled damage, learns
 * of hits that landed through recordFoxfireHit, and at a high enough destructive realm breaks a
 * sphere of blocks.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Homing foxfire projectile that curves sideways early in its flight and burns out after 90 ticks. */
public final class PhantomFoxfireProjectileEntity extends ThrowableItemProjectile {
    /**
     * Kept as synced entity data rather than a plain field, but only the server resolves it in
     * resolveTarget. An empty value turns homing off.
     */
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.defineId(PhantomFoxfireProjectileEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    private UUID castId;
    /**
     * configure narrows this to -1, 0 or 1, which picks the side the early curve bends toward.
     * Zero means the projectile homes straight in.
     */
    private int curveDirection;

    public PhantomFoxfireProjectileEntity(
            EntityType<? extends ThrowableItemProjectile> type,
            Level level
    ) {
        super(type, level);
        // Gravity is off, so the path changes only through homing. tick sets this again every
        // tick.
        setNoGravity(true);
    }

    public PhantomFoxfireProjectileEntity(Level level, PhantomVeilFoxEntity owner) {
        super(ModEntities.PHANTOM_FOXFIRE.get(), owner, level);
        setNoGravity(true);
    }

    public void configure(LivingEntity target, UUID castId, int curveDirection) {
        entityData.set(TARGET_UUID, target == null ? Optional.empty() : Optional.of(target.getUUID()));
        this.castId = castId;
        // Integer.compare reduces any input to its sign, so 5 becomes 1 and -3 becomes -1. The
        // side push therefore never exceeds the fixed 0.22 weight.
        this.curveDirection = Integer.compare(curveDirection, 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TARGET_UUID, Optional.empty());
    }

    @Override
    protected Item getDefaultItem() {
        return Items.FIRE_CHARGE;
    }

    @Override
    public void tick() {
        setNoGravity(true);
        if (!level().isClientSide) {
            // Steering runs before super.tick so that this tick's move already uses the new
            // velocity.
            homeTowardTarget();
        }
        super.tick();
        spawnTrail();
        // The timeout check runs only on the server so that the discard is authoritative. Since
        // the test is "greater than 90", the projectile is removed on the first tick where
        // tickCount reaches 91.
        if (!level().isClientSide && tickCount > 90) {
            impactParticles();
            discard();
        }
    }

    private void homeTowardTarget() {
        LivingEntity target = resolveTarget();
        if (target == null || !target.isAlive()) return;
        Vec3 current = getDeltaMovement();
        // The speed never drops below 0.85, so a slowed projectile is pushed back up. A faster one
        // keeps its current speed.
        double speed = Math.max(0.85, current.length());
        Vec3 desired = target.getEyePosition().subtract(position()).normalize();
        // The vector (-z, 0, x) is the desired direction turned 90 degrees in the horizontal
        // plane. Its weight falls off linearly: 0.22 at tick 0, about 0.11 at tick 17, and 0 from
        // tick 35 on, so the curve only shapes the early flight.
        Vec3 side = new Vec3(-desired.z, 0.0, desired.x)
                .scale(curveDirection * Math.max(0.0, 1.0 - tickCount / 35.0) * 0.22);
        // A near-zero velocity has no usable heading, so the projectile aims straight at the
        // target. Otherwise the new heading is 82% the current heading plus 18% the direction to
        // the target plus the side push, and it is renormalised to the chosen speed.
        Vec3 steered = current.lengthSqr() < 1.0e-5
                ? desired
                : current.normalize().scale(0.82).add(desired.scale(0.18)).add(side);
        setDeltaMovement(steered.normalize().scale(speed));
    }

    private LivingEntity resolveTarget() {
        Optional<UUID> targetId = entityData.get(TARGET_UUID);
        // The target is looked up only on a ServerLevel. The result is null when the entity is not
        // found or is not living.
        return targetId.isPresent() && level() instanceof ServerLevel serverLevel
                && serverLevel.getEntity(targetId.get()) instanceof LivingEntity living
                ? living : null;
    }

    private void spawnTrail() {
        Vec3 motion = getDeltaMovement();
        for (int i = 0; i < 2; i++) {
            // The soul flame particle sits at the projectile. The witch particle sits 0.18 of one
            // tick's motion behind it, and both drift slowly backward.
            double back = i * 0.18;
            level().addParticle(i == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.WITCH,
                    getX() - motion.x * back, getY() - motion.y * back, getZ() - motion.z * back,
                    -motion.x * 0.025, -motion.y * 0.025, -motion.z * 0.025);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity hit = result.getEntity();
        Entity owner = getOwner();
        // Returning before discard lets the projectile pass through its owner and through clones
        // without ending.
        if (!(hit instanceof LivingEntity target) || hit == owner
                || hit instanceof PhantomVeilFoxCloneEntity) return;
        // Damage comes only from a fox owner, as 180 run through techniqueDamage. The hit is
        // recorded only when hurt reports success. Any other owner deals no damage, yet the
        // projectile is still removed.
        if (owner instanceof PhantomVeilFoxEntity fox
                && target.hurt(damageSources().indirectMagic(this, fox), fox.techniqueDamage(180.0f))) {
            fox.recordFoxfireHit(target, castId);
        }
        impactParticles();
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        impactParticles();
        discard();
    }

    private void impactParticles() {
        // The impact effects and block breaking only run on the server.
        if (level() instanceof ServerLevel serverLevel) {
            if (getOwner() instanceof PhantomVeilFoxEntity fox
                    && BeastMoveBlockBreaker.destructiveRealm(fox) >= 3) {
                BeastMoveBlockBreaker.breakSphere(serverLevel, fox, position(),
                        1.5, 1.2, 24, 8.0f);
            }
            serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    getX(), getY(), getZ(), 12, 0.3, 0.3, 0.3, 0.04);
            serverLevel.sendParticles(ParticleTypes.WITCH,
                    getX(), getY(), getZ(), 8, 0.25, 0.25, 0.25, 0.03);
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // The owner and clones are filtered out here before any collision happens, and onHitEntity
        // repeats the same checks.
        return target != getOwner() && !(target instanceof PhantomVeilFoxCloneEntity)
                && super.canHitEntity(target);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The target and cast id are written only when present, but the curve is always written.
        entityData.get(TARGET_UUID).ifPresent(uuid -> tag.putUUID("Target", uuid));
        if (castId != null) tag.putUUID("Cast", castId);
        tag.putInt("Curve", curveDirection);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Target")) entityData.set(TARGET_UUID, Optional.of(tag.getUUID("Target")));
        // A missing Cast tag resets castId to null, and a missing Curve tag reads as 0, which
        // means no curve.
        castId = tag.hasUUID("Cast") ? tag.getUUID("Cast") : null;
        curveDirection = tag.getInt("Curve");
    }
}
