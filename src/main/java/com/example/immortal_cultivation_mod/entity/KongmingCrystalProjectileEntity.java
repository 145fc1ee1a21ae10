/*
 * A thrown crystal that hurts only players and cultivation NPCs, with a direct hit plus a splash,
 * then shatters on an entity or lodges briefly in a block. On the server every damage application
 * first asks the forcefield logic whether the attack path from the owner to the target is
 * intercepted. A block impact whose route from the owner is forcefield-blocked fizzles and is
 * removed without splash damage. Once stuck, tick skips normal projectile physics and counts down
 * to removal, and the client only draws trail particles and mirrors the stick on block hits.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Kongming-stone crystal projectile that splashes on impact and briefly sticks in blocks.
 */
public final class KongmingCrystalProjectileEntity extends ThrowableItemProjectile {
    private static final float DIRECT_DAMAGE = 85.0F;
    private static final float SPLASH_DAMAGE = 55.0F;
    /**
     * Used both for the cubic query box and the squared-distance check against each target's
     * bounding box.
     */
    private static final double SPLASH_RADIUS = 1.65D;
    /**
     * Server-side ticks a lodged crystal remains: 45 ticks, about 2.25 seconds.
     */
    private static final int STUCK_LIFETIME = 45;

    /**
     * Set by stickAt, after which tick returns before super.tick, so no movement or collision is
     * processed.
     */
    private boolean stuck;
    private int stuckTicks;

    public KongmingCrystalProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public KongmingCrystalProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.KONGMING_CRYSTAL_PROJECTILE.get(), owner, level);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.KONGMING_STONE.get();
    }

    @Override
    public void tick() {
        // Zero velocity and noPhysics keep the crystal in place; only the server counts down, and
        // the pre-increment removes it on the 45th stuck tick.
        if (this.stuck) {
            this.setNoGravity(true);
            this.noPhysics = true;
            this.setDeltaMovement(Vec3.ZERO);
            if (!this.level().isClientSide && ++this.stuckTicks >= STUCK_LIFETIME) {
                this.discard();
            }
            return;
        }

        super.tick();
        if (this.level().isClientSide) {
            this.level().addParticle(ModParticles.METHOD_QI_DARK.get(), this.getX(), this.getY(), this.getZ(),
                    0.0D, -0.015D, 0.0D);
            // Portal particles only on even ticks, half the rate of the dark trail.
            if ((this.tickCount & 1) == 0) {
                this.level().addParticle(
                        ParticleTypes.PORTAL,
                        this.getX(),
                        this.getY(),
                        this.getZ(),
                        (this.random.nextDouble() - 0.5D) * 0.08D,
                        0.01D,
                        (this.random.nextDouble() - 0.5D) * 0.08D);
            }
        } else if (this.tickCount > 100) {
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only players and cultivation NPCs qualify, never the owner or a kongming beetle; bone
        // parts are judged by their parent entity.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != this.getOwner()
                && !(resolved instanceof KongmingBeetleEntity)
                && (resolved instanceof Player || resolved instanceof CultivationNpc)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Damage and removal happen only on the server.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity directTarget = ModelBonePartEntity.resolveLiving(result.getEntity());
        Vec3 impact = result.getLocation();
        // The direct target takes 85 damage and 10 ticks of daze only if the forcefield does not
        // intercept; the splash still runs and skips this target so it is not hit twice.
        if (directTarget != null && canDamage(level, directTarget, DIRECT_DAMAGE)) {
            directTarget.hurt(this.damageSources().thrown(this, this.getOwner()), DIRECT_DAMAGE);
            directTarget.addEffect(new MobEffectInstance(ModEffects.DAZE, 10, 0, false, true, true));
        }
        damageSplash(level, impact, directTarget);
        finishImpact(level, impact);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // On the client the crystal simply lodges at the hit point so it renders in place.
        if (!(this.level() instanceof ServerLevel level)) {
            stickAt(result);
            return;
        }
        Vec3 impact = result.getLocation();
        // A forcefield between the owner and the impact point cancels the splash and the sticking.
        if (routeBlocked(impact)) {
            blockedImpact(level, impact);
            this.discard();
            return;
        }
        damageSplash(level, impact, null);
        impactParticles(level, impact);
        level.playSound(null, result.getBlockPos(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE,
                0.8F, 0.65F + this.random.nextFloat() * 0.2F);
        stickAt(result);
    }

    private void damageSplash(ServerLevel level, Vec3 impact, LivingEntity directTarget) {
        AABB area = new AABB(impact, impact).inflate(SPLASH_RADIUS);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
                candidate != directTarget
                        && candidate != this.getOwner()
                        && (candidate instanceof Player || candidate instanceof CultivationNpc))) {
            // The query box is a cube, so corner candidates up to about 2.86 blocks away are
            // dropped here; only those whose box lies within 1.65 blocks of the impact and pass
            // the forcefield check are hurt.
            if (target.getBoundingBox().distanceToSqr(impact) > SPLASH_RADIUS * SPLASH_RADIUS
                    || !canDamage(level, target, SPLASH_DAMAGE)) {
                continue;
            }
            target.hurt(this.damageSources().thrown(this, this.getOwner()), SPLASH_DAMAGE);
            Vec3 away = target.position().subtract(impact);
            // Knockback pushes opposite the vector it is given, so the negated offset sends the
            // target away from the impact.
            target.knockback(0.55D, -away.x, -away.z);
        }
    }

    private boolean canDamage(ServerLevel level, LivingEntity target, float damage) {
        Entity owner = this.getOwner();
        // With an owner the path starts at the owner's box center; without one, the crystal itself
        // is the source and the path starts one motion step behind it.
        Entity source = owner == null ? this : owner;
        Vec3 origin = owner == null ? this.position().subtract(this.getDeltaMovement())
                : owner.getBoundingBox().getCenter();
        return !ForcefieldCenterBehavior.interceptAttackPath(source, origin,
                target.getBoundingBox().getCenter(), damage);
    }

    private boolean routeBlocked(Vec3 destination) {
        // A missing or non-living owner never counts as blocked.
        return this.getOwner() instanceof LivingEntity owner
                && CenterEffectSupport.isForcefieldRouteBlocked(
                        owner, owner.getBoundingBox().getCenter(), destination);
    }

    private void stickAt(BlockHitResult result) {
        // The offset places the crystal 0.06 blocks out from the struck face, just outside the
        // block.
        Vec3 normal = Vec3.atLowerCornerOf(result.getDirection().getNormal()).scale(0.06D);
        Vec3 position = result.getLocation().add(normal);
        this.setPos(position.x, position.y, position.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.stuck = true;
        // Resetting the counter gives each stick the full 45 ticks.
        this.stuckTicks = 0;
    }

    /**
     * Entity impacts always end with removal, unlike block impacts, which lodge.
     */
    private void finishImpact(ServerLevel level, Vec3 impact) {
        impactParticles(level, impact);
        level.playSound(null, this.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE,
                1.0F, 0.72F + this.random.nextFloat() * 0.2F);
        this.discard();
    }

    private void blockedImpact(ServerLevel level, Vec3 impact) {
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, impact.x, impact.y, impact.z,
                10, 0.20D, 0.20D, 0.20D, 0.05D);
        level.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.HOSTILE, 0.45F, 1.65F);
    }

    private void impactParticles(ServerLevel level, Vec3 impact) {
        level.sendParticles(ModParticles.METHOD_QI_DARK.get(), impact.x, impact.y, impact.z,
                24, 0.65D, 0.35D, 0.65D, 0.055D);
        level.sendParticles(ParticleTypes.PORTAL, impact.x, impact.y, impact.z,
                30, 0.75D, 0.45D, 0.75D, 0.18D);
        level.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y, impact.z,
                8, 0.35D, 0.25D, 0.35D, 0.045D);
    }
}
