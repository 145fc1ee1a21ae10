/*
 * Flies a gravity-free fireball that leaves flame, smoke and lava particles on the client and is
 * removed after MAX_LIFETIME ticks on the server. On impact, the server damages, ignites and
 * knocks back every living entity within EXPLOSION_RADIUS of the hit point. Damage falls off with
 * distance, and a target is skipped when the forcefield intercepts its path. A lizard owner also
 * breaks terrain. The blast particles and sound then play and the fireball is discarded.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CrimsonFlameFireballEntity extends ThrowableItemProjectile {
    /**
     * Used both to inflate the search box and to limit the true distance, so the blast reaches a
     * sphere and not the box corners.
     */
    private static final double EXPLOSION_RADIUS = 2.6D;
    private static final float CENTER_DAMAGE = 150.0F;
    /**
     * In ticks; the fireball is discarded on the server once tickCount passes this.
     */
    private static final int MAX_LIFETIME = 120;

    public CrimsonFlameFireballEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    public CrimsonFlameFireballEntity(Level level, LivingEntity shooter) {
        super(ModEntities.CRIMSON_FLAME_FIREBALL.get(), shooter, level);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.FIRE_CHARGE;
    }

    @Override
    public void tick() {
        // Set again before super.tick so the movement step of this tick always runs without
        // gravity.
        this.setNoGravity(true);
        super.tick();
        if (!this.level().isClientSide && this.tickCount > MAX_LIFETIME) {
            this.discard();
            return;
        }
        if (this.level().isClientSide) {
            Vec3 movement = this.getDeltaMovement();
            this.level().addParticle(ParticleTypes.FLAME,
                    this.getX(), this.getY(), this.getZ(),
                    -movement.x * 0.05D,
                    -movement.y * 0.05D,
                    -movement.z * 0.05D);
            this.level().addParticle(ParticleTypes.SMOKE,
                    this.getX() - movement.x * 0.15D,
                    this.getY() - movement.y * 0.15D,
                    this.getZ() - movement.z * 0.15D,
                    0.0D, 0.0D, 0.0D);
            // Lava particles appear only when tickCount is a multiple of 3.
            if (this.tickCount % 3 == 0) {
                this.level().addParticle(ParticleTypes.LAVA,
                        this.getX(), this.getY(), this.getZ(),
                        0.0D, 0.0D, 0.0D);
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Hits are tested against the entity resolved by ModelBonePartEntity.resolveParent, so the
        // owner and lizards cannot be struck directly.
        Entity target = ModelBonePartEntity.resolveParent(entity);
        return target != this.getOwner()
                && !(target instanceof CrimsonScaleFlameLizardEntity)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // super.onHit runs first. The explosion then needs a server level and a living fireball,
        // so it cannot run twice once discard has happened.
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) {
            return;
        }
        Vec3 center = result.getLocation();
        AABB area = new AABB(center, center).inflate(EXPLOSION_RADIUS);
        Entity owner = this.getOwner();
        // The blast filter looks at the candidates themselves, with no bone-part resolution: it
        // skips the owner, dead entities and every CrimsonScaleFlameLizardEntity.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
                candidate.isAlive() && candidate != owner && !(candidate instanceof CrimsonScaleFlameLizardEntity))) {
            // Distance is measured from the target's mid-height, not its feet, to the impact
            // point.
            double distance = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D).distanceTo(center);
            if (distance > EXPLOSION_RADIUS) {
                continue;
            }
            // Falloff is linear with a floor of 0.25. At distance 1.3 the scale is 1 - 1.3/2.6 =
            // 0.5, giving 75 damage and 0.45 knockback. At 2.2 it would be about 0.15, so the
            // floor lifts it to 0.25 and 37.5 damage.
            float distanceScale = (float) Math.max(0.25D, 1.0D - distance / EXPLOSION_RADIUS);
            float damage = CENTER_DAMAGE * distanceScale;
            Entity policySource = owner == null ? this : owner;
            Vec3 attackOrigin = owner == null ? center : owner.getBoundingBox().getCenter();
            // An intercepted target is skipped entirely: no damage, fire or knockback. The rest of
            // the blast still resolves.
            if (ForcefieldCenterBehavior.interceptAttackPath(policySource, attackOrigin,
                    target.getBoundingBox().getCenter(), damage)) {
                continue;
            }
            target.hurt(this.damageSources().thrown(this, owner), damage);
            target.igniteForSeconds(5);
            Vec3 away = target.position().subtract(center);
            // Vanilla knockback pushes opposite to the given x and z, so the negated offset sends
            // the target away from the blast center.
            target.knockback(0.9D * distanceScale, -away.x, -away.z);
        }
        // Terrain is broken only for a lizard owner, with a sphere centred on the impact point.
        if (owner instanceof CrimsonScaleFlameLizardEntity lizard) {
            BeastMoveBlockBreaker.breakSphere(level, lizard, center, 2.4D, 1.8D, 24, 6.0F);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 48, 0.85D, 0.85D, 0.85D, 0.12D);
        level.sendParticles(ParticleTypes.LAVA, center.x, center.y, center.z, 18, 0.65D, 0.65D, 0.65D, 0.08D);
        level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.9F, 1.25F);
        // Discarded right after the blast, which together with the isAlive check keeps the
        // explosion to one.
        this.discard();
    }
}
