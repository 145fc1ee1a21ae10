/*
 * Flies a thrown dragon-scale projectile that trails ember and spark particles on the client and
 * expires after 80 ticks on the server. A hit on a living entity deals flat fire damage unless
 * ForcefieldCenterBehavior intercepts the path. A hit on a block may place fire on the struck
 * face, subject to game rules, forcefield routing and block-breaking settings. Both hit paths end
 * in finishImpact, which on the server does the optional block breaking, the burst particles, the
 * sound and the discard.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CrimsonDragonScaleProjectileEntity extends ThrowableItemProjectile {
    /**
     * Dealt on each direct hit, and also passed to the forcefield check as the attack's strength.
     */
    private static final float DAMAGE = 280.0F;

    public CrimsonDragonScaleProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public CrimsonDragonScaleProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.CRIMSON_DRAGON_SCALE_PROJECTILE.get(), owner, level);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.CHI_LIN.get();
    }

    @Override
    public void tick() {
        super.tick();
        // The trail velocity is the negated motion scaled down, so particles drift backward along
        // the flight line.
        if (level().isClientSide) {
            level().addParticle(ModParticles.DRAGON_EMBER.get(), getX(), getY(), getZ(),
                    -getDeltaMovement().x * 0.12D,
                    -getDeltaMovement().y * 0.12D,
                    -getDeltaMovement().z * 0.12D);
            // tickCount & 1 is zero only on even ticks, so sparks appear half as often as embers.
            if ((tickCount & 1) == 0) {
                level().addParticle(ModParticles.DRAGON_SCALE_SPARK.get(), getX(), getY(), getZ(),
                        -getDeltaMovement().x * 0.05D,
                        -getDeltaMovement().y * 0.05D,
                        -getDeltaMovement().z * 0.05D);
            }
        } else if (tickCount > 80) {
            // Server only: after 80 ticks the scale is removed even if it never hit anything.
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The hit entity is first mapped through ModelBonePartEntity.resolveParent, so the owner
        // check and the three excluded types are tested against the resolved entity rather than
        // the raw one.
        Entity target = ModelBonePartEntity.resolveParent(entity);
        return target != getOwner()
                && !(target instanceof CrimsonSkyFlameFloodDragonEntity)
                && !(target instanceof CrimsonScaleFlameLizardEntity)
                && !(target instanceof EscapedYuanyingCoreEntity)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.getEntity());
        if (!level().isClientSide && target != null) {
            Entity owner = getOwner();
            // With no owner, the projectile itself is the policy source and its own position is
            // the attack origin; otherwise the owner's bounding-box center is the origin.
            Entity policySource = owner == null ? this : owner;
            Vec3 attackOrigin = owner == null ? position() : owner.getBoundingBox().getCenter();
            // When the forcefield intercepts, the target takes no damage or fire, but the impact
            // effects still play and the projectile is still removed.
            if (ForcefieldCenterBehavior.interceptAttackPath(policySource, attackOrigin,
                    target.getBoundingBox().getCenter(), DAMAGE)) {
                finishImpact(result);
                return;
            }
            target.hurt(damageSources().thrown(this, getOwner()), DAMAGE);
            target.igniteForSeconds(6);
        }
        // Also reached when resolveLiving gives null or when this runs on the client, so every
        // entity hit ends in finishImpact.
        finishImpact(result);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Fire is placed only on the server, and only while mobGriefing is on.
        if (!level().isClientSide
                && level().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            Direction face = result.getDirection();
            // The fire goes into the neighbour on the struck face: hitting the top face of a block
            // at y=64 targets y=65.
            BlockPos firePos = result.getBlockPos().relative(face);
            Entity owner = getOwner();
            // The forcefield route is checked only when the owner is a LivingEntity. An ownerless
            // scale, or one with a non-living owner, is never blocked here.
            boolean blocked = owner instanceof LivingEntity living
                    && CenterEffectSupport.isForcefieldRouteBlocked(
                            living, living.getBoundingBox().getCenter(), Vec3.atCenterOf(firePos));
            // Existing blocks are never replaced: fire goes only into air, and only when the
            // COMPANIONS block-breaking category is enabled for the owner, or for the scale itself
            // when there is no owner.
            if (!blocked && level().getBlockState(firePos).isAir()
                    && BlockBreakingSettings.enabled(
                            owner == null ? this : owner, BlockBreakingSettings.Category.COMPANIONS)) {
                level().setBlockAndUpdate(firePos, Blocks.FIRE.defaultBlockState());
            }
        }
        finishImpact(result);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
    }

    private void finishImpact(HitResult result) {
        if (level() instanceof ServerLevel serverLevel) {
            // Terrain is broken only when the shooter is a CrimsonSkyFlameFloodDragonEntity. Other
            // owners get the particles and sound only.
            if (getOwner() instanceof CrimsonSkyFlameFloodDragonEntity dragon) {
                BeastMoveBlockBreaker.breakSphere(
                        serverLevel, dragon, result.getLocation(), 1.3D, 1.1D, 16, 12.0F);
            }
            serverLevel.sendParticles(
                    ModParticles.DRAGON_EMBER.get(),
                    result.getLocation().x,
                    result.getLocation().y,
                    result.getLocation().z,
                    18, 0.34D, 0.34D, 0.34D, 0.09D);
            serverLevel.sendParticles(
                    ModParticles.DRAGON_SCALE_SPARK.get(),
                    result.getLocation().x,
                    result.getLocation().y,
                    result.getLocation().z,
                    12, 0.26D, 0.26D, 0.26D, 0.16D);
            serverLevel.playSound(
                    null,
                    blockPosition(),
                    SoundEvents.FIRECHARGE_USE,
                    SoundSource.HOSTILE,
                    0.65F,
                    1.45F);
            // Discarding happens only inside the ServerLevel branch. A client-side hit leaves the
            // entity in place until the server removes it.
            discard();
        }
    }
}
