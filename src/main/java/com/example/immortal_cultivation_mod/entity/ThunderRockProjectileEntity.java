/*
 * A rock projectile fired by a ThunderhornRockBadgerEntity that can home on a target and deals
 * fixed damage plus a brief daze. In predictive mode the server steers it on ticks 4 to 21 toward
 * where the target will be after five ticks at its current velocity. Clients only draw the trail.
 * Damage is skipped when a forcefield intercepts the path from shooter to target, but the impact
 * effects still play and the rock is removed on any hit. The server also removes it after 80
 * ticks. The target UUID and predictive flag survive save and load.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ThunderRockProjectileEntity extends ThrowableItemProjectile {
    /**
     * Fixed damage, also passed to the forcefield interception check.
     */
    private static final float DAMAGE = 32.0F;
    /**
     * Stored as a UUID and looked up each steering tick, so it can be saved and never holds a
     * stale entity reference.
     */
    private UUID trackingTarget;
    private boolean predictive;

    public ThunderRockProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ThunderRockProjectileEntity(Level level, ThunderhornRockBadgerEntity shooter, LivingEntity target, boolean predictive) {
        super(ModEntities.THUNDER_ROCK_PROJECTILE.get(), shooter, level);
        // A null target leaves nothing to track, so resolveTarget returns null and no steering
        // happens.
        this.trackingTarget = target == null ? null : target.getUUID();
        this.predictive = predictive;
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.THUNDER_PATTERNED_ROCK_PLATE.get();
    }

    @Override
    public void tick() {
        if (!this.level().isClientSide && this.predictive && this.tickCount > 3 && this.tickCount < 22) {
            LivingEntity target = resolveTarget();
            if (target != null && target.isAlive()) {
                // Aim point is the target's centre plus five ticks of its current velocity,
                // relative to the rock.
                Vec3 aim = target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(5.0D)).subtract(this.position());
                if (aim.lengthSqr() > 0.01D) {
                    // Speed is at least 0.9; the new velocity keeps 91% of the current one, adds
                    // 9% of speed toward the aim, then is rescaled to speed, so only direction
                    // changes. At speed 1 heading +x with the aim along +z, it turns about 5.6
                    // degrees per tick. hasImpulse marks the change for syncing.
                    double speed = Math.max(0.9D, this.getDeltaMovement().length());
                    Vec3 next = this.getDeltaMovement().scale(0.91D).add(aim.normalize().scale(speed * 0.09D));
                    this.setDeltaMovement(next.normalize().scale(speed));
                    this.hasImpulse = true;
                }
            }
        }
        super.tick();
        if (this.level().isClientSide) {
            Vec3 motion = this.getDeltaMovement();
            this.level().addParticle((ParticleOptions) ModParticles.METHOD_QI_EARTH.get(), this.getX(), this.getY(), this.getZ(), -motion.x * 0.03D, -motion.y * 0.03D, -motion.z * 0.03D);
            // Sparks are added only on even ticks, half as often as the earth trail.
            if ((this.tickCount & 1) == 0) {
                this.level().addParticle(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(), this.getZ(), -motion.x * 0.02D, -motion.y * 0.02D, -motion.z * 0.02D);
            }
        } else if (this.tickCount > 80) {
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Bone parts resolve to their parent; the owner and every thunderhorn badger are excluded,
        // so rocks pass through the shooter's kind.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != this.getOwner()
                && !(resolved instanceof ThunderhornRockBadgerEntity)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity living = ModelBonePartEntity.resolveLiving(result.getEntity());
        // Damage and daze apply only if no forcefield intercepts; impact effects and removal
        // happen either way.
        if (living != null && canDamage(living)) {
            living.hurt(this.damageSources().thrown(this, this.getOwner()), DAMAGE);
            // Daze lasts 4 ticks at amplifier 0.
            living.addEffect(new MobEffectInstance(ModEffects.DAZE, 4, 0, false, true, true), this.getOwner());
        }
        impact(level, result.getLocation());
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.level() instanceof ServerLevel level) {
            impact(level, result.getLocation());
        }
        this.discard();
    }

    private boolean canDamage(LivingEntity target) {
        Entity owner = this.getOwner();
        // The path runs from the owner's centre, or from the rock itself when there is no owner.
        Entity source = owner == null ? this : owner;
        Vec3 origin = owner == null ? this.position() : owner.getBoundingBox().getCenter();
        return !ForcefieldCenterBehavior.interceptAttackPath(source, origin, target.getBoundingBox().getCenter(), DAMAGE);
    }

    private LivingEntity resolveTarget() {
        if (!(this.trackingTarget != null && this.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity entity = level.getEntity(this.trackingTarget);
        return entity instanceof LivingEntity living ? living : null;
    }

    private void impact(ServerLevel level, Vec3 point) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 9, 0.25D, 0.25D, 0.25D, 0.1D);
        level.sendParticles((SimpleParticleType) ModParticles.METHOD_QI_EARTH.get(), point.x, point.y, point.z, 12, 0.28D, 0.28D, 0.28D, 0.08D);
        // Pitch varies randomly between 1.08 and 1.28.
        level.playSound(null, this.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 0.75F, 1.08F + this.random.nextFloat() * 0.2F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Predictive", this.predictive);
        if (this.trackingTarget != null) tag.putUUID("TrackingTarget", this.trackingTarget);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.predictive = tag.getBoolean("Predictive");
        // A missing key clears the target, which disables steering.
        this.trackingTarget = tag.hasUUID("TrackingTarget") ? tag.getUUID("TrackingTarget") : null;
    }
}
