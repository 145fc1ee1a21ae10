/*
 * A gravity-free fire projectile that follows NpcProfile ownership rules. On the server each tick
 * re-marks ownership and removes the projectile before it moves if it has been orphaned; on the
 * client it draws a soul-fire trail. On any hit, the superclass first dispatches to the entity or
 * block handler. Then a ribbon payload and flare particles are sent, fire-sensitive areas within 3
 * blocks are damaged, and the projectile is discarded. Entity hits set the target alight and add a
 * qi fire burn; block hits place ling fire in air on the struck face.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class IgniteFlareProjectileEntity extends ThrowableItemProjectile {
    public IgniteFlareProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        // No gravity is set in both constructors and again each tick, so the flare flies straight.
        this.setNoGravity(true);
    }

    public IgniteFlareProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.IGNITE_FLARE_PROJECTILE.get(), shooter, level);
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.BLAZE_POWDER;
    }

    @Override
    public void tick() {
        this.setNoGravity(true);
        // The ownership check runs before super.tick, so an orphaned flare is removed without
        // moving or hitting anything.
        if (!this.level().isClientSide) {
            Entity owner = this.getOwner();
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.discard();
                return;
            }
        }
        super.tick();
        if (this.level().isClientSide) {
            Vec3 delta = this.getDeltaMovement();
            for (int index = 0; index < 2; index++) {
                // Two particles per tick, the second placed 0.22 of one tick's movement behind the
                // flare.
                double trail = index * 0.22D;
                this.level().addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                        this.getX() - delta.x * trail,
                        this.getY() - delta.y * trail,
                        this.getZ() - delta.z * trail,
                        delta.x * 0.02D,
                        delta.y * 0.02D,
                        delta.z * 0.02D);
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        // The superclass call dispatches to onHitEntity or onHitBlock first, so those effects
        // apply before the discard below.
        super.onHit(result);
        if (!this.level().isClientSide) {
            if (this.level() instanceof ServerLevel serverLevel) {
                SpellRibbonPayload.send(serverLevel, "ignite_flare", result.getLocation(), new Vec3(0.0D, 0.0D, 1.0D), -1, 18, 0.55F);
                SpellImpactParticles.flare(serverLevel, result.getLocation());
                ElementalTechniqueAreaEntity.damageFireSensitiveAreas(serverLevel, result.getLocation(), 3.0D, 24);
            }
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // The NpcProfile filter decides first; the default projectile rules must also allow the
        // hit.
        return NpcProfile.canNpcEffectHit(this, this.getOwner(), target) && super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (this.level().isClientSide) {
            return;
        }
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // Burns for 5 seconds, and the effect lasts 100 ticks, also 5 seconds; it is non-ambient,
        // has no particles and shows an icon.
        target.igniteForSeconds(5.0F);
        if (target instanceof LivingEntity livingEntity) {
            livingEntity.addEffect(new MobEffectInstance(ModEffects.QI_FIRE_BURN, 100, 0, false, false, true));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.level().isClientSide) {
            return;
        }
        Direction face = result.getDirection();
        // Fire is placed in the block next to the struck face, not in the struck block itself.
        BlockPos start = result.getBlockPos().relative(face);
        // The radius comes from ChargeScale in persistent data. Missing or below 1 gives radius 0,
        // a single block; 2.4 gives 1, a 3 by 3 square; 3.0 gives 2, a 5 by 5 square.
        int radius = Math.max(0, Math.round(Math.max(1.0F, this.getPersistentData().getFloat("ChargeScale")) - 1.0F));
        // A single flat layer at the start block's height.
        for (BlockPos pos : BlockPos.betweenClosed(start.offset(-radius, 0, -radius), start.offset(radius, 0, radius))) {
            // Only air is replaced, so existing blocks are never overwritten.
            if (this.level().getBlockState(pos).isAir()) {
                this.level().setBlockAndUpdate(pos, ModBlocks.LING_FIRE.get().defaultBlockState());
            }
        }
    }
}
