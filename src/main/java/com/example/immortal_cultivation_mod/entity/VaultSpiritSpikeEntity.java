/*
 * A projectile fired by a vault guardian that can steer toward a tracked living target, hurts and
 * briefly slows what it hits, and lodges in blocks. On the server, each flying tick first bends
 * the velocity toward the target, then lets the parent tick move the spike and dispatch hits. An
 * entity hit ends the spike at once, while a block hit sets the stuck flag. From then on every
 * tick skips movement and only counts down to removal. Damage first has to pass a forcefield
 * interception check, and the stuck state, damage, homing flag and target are saved so a reloaded
 * spike carries on.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class VaultSpiritSpikeEntity extends ThrowableItemProjectile {
    /**
     * Only applies while flying, because the stuck branch returns before this check; a stuck spike
     * is removed by its own countdown instead.
     */
    private static final int MAX_LIFETIME = 100;
    /**
     * Counted from the moment of the block hit, and only on the server.
     */
    private static final int STUCK_LIFETIME = 35;

    /**
     * This default holds only for spikes built by the type constructor; the guardian constructor
     * and loaded save data replace it.
     */
    private float damage = 45F;
    /**
     * Kept as a UUID and looked up each tick, so the reference survives saving and does not hold
     * the entity itself.
     */
    private UUID trackingTarget;
    private boolean homing;
    private boolean stuck;
    private int stuckTicks;

    public VaultSpiritSpikeEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public VaultSpiritSpikeEntity(Level level, VaultGuardianEntity guardian, LivingEntity target, float damage, boolean homing) {
        super(ModEntities.VAULT_SPIRIT_SPIKE.get(), guardian, level);
        this.damage = damage;
        this.homing = homing;
        // With no target, homing stays set but steering finds nothing and the spike flies
        // straight.
        this.trackingTarget = target == null ? null : target.getUUID();
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.XUANDUAN_IRON_SHARD.get();
    }

    @Override
    public void tick() {
        // Reapplying these each tick keeps a spike frozen after loading, since reading save data
        // restores only the stuck flag. Returning before the parent tick means no movement or
        // collision checks.
        if (stuck) {
            setNoGravity(true);
            noPhysics = true;
            setDeltaMovement(Vec3.ZERO);
            // Only the server advances the counter and removes the spike; clients just hold it
            // still.
            if (!level().isClientSide && ++stuckTicks >= STUCK_LIFETIME) {
                discard();
            }
            return;
        }
        // Steer partway toward the target during the early part of the flight, keeping the current speed.
        if (!level().isClientSide && homing && tickCount > 4 && tickCount < 48) {
            LivingEntity target = resolveTarget();
            if (target != null && target.isAlive()) {
                Vec3 toward = target.getBoundingBox().getCenter().subtract(position());
                // Skipping targets within 0.1 blocks avoids normalizing a near-zero vector.
                if (toward.lengthSqr() > 0.01D) {
                    // The 0.72 floor means a slow spike is sped up as it steers.
                    double speed = Math.max(0.72D, getDeltaMovement().length());
                    // Example: velocity (1,0,0) with the target straight up gives (0.82,0.18,0),
                    // which is normalized and scaled back to speed 1 as about (0.977,0.214,0).
                    // That is a turn of roughly 12 degrees per tick.
                    Vec3 next = getDeltaMovement().scale(0.82D).add(toward.normalize().scale(speed * 0.18D));
                    setDeltaMovement(next.normalize().scale(speed));
                    // Flags the changed velocity so it is sent to clients.
                    hasImpulse = true;
                }
            }
        }
        super.tick();
        if (level().isClientSide) {
            Vec3 v = getDeltaMovement();
            // The metal qi trail drifts opposite to the flight direction, and flames are added
            // only on even ticks.
            level().addParticle(ModParticles.METHOD_QI_METAL.get(), getX(), getY(), getZ(), -v.x * 0.08D, -v.y * 0.08D, -v.z * 0.08D);
            if ((tickCount & 1) == 0) level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), -v.x * 0.025D, -v.y * 0.025D, -v.z * 0.025D);
        } else if (tickCount >= MAX_LIFETIME) {
            discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Resolving bone parts to their parent stops the spike from hitting its owner or any vault
        // guardian through one of their sub-parts.
        Entity resolved = ModelBonePartEntity.resolveParent(target);
        return resolved != getOwner() && !(resolved instanceof VaultGuardianEntity) && super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Clients do nothing here; only the server applies damage, plays effects and removes the
        // spike.
        if (!(level() instanceof ServerLevel level)) return;
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.getEntity());
        // A hit that does not resolve to a living entity, or is blocked by a forcefield, still
        // produces impact effects and removes the spike.
        if (target != null && canDamage(target)) {
            target.hurt(damageSources().thrown(this, getOwner()), damage);
            // 12 ticks of Slowness at amplifier 5, with no particles but an icon shown.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 5, false, false, true), getOwner());
        }
        impact(level, result.getLocation());
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // The rest point is shifted 0.04 blocks along the struck face's normal.
        Vec3 normal = Vec3.atLowerCornerOf(result.getDirection().getNormal()).scale(0.04D);
        Vec3 embed = result.getLocation().add(normal);
        setPos(embed.x, embed.y, embed.z);
        setDeltaMovement(Vec3.ZERO);
        setNoGravity(true);
        noPhysics = true;
        stuck = true;
        // Restarts the countdown so the lodged lifetime begins at the impact.
        stuckTicks = 0;
        if (level() instanceof ServerLevel level) impact(level, result.getLocation());
    }

    /**
     * The forcefield check uses the owner's box center as the start of the path, or the spike's
     * own position when there is no owner. It returns true only when nothing intercepts.
     */
    private boolean canDamage(LivingEntity target) {
        var owner = getOwner();
        Entity source = owner == null ? this : owner;
        Vec3 sourcePos = owner == null ? position() : owner.getBoundingBox().getCenter();
        return !ForcefieldCenterBehavior.interceptAttackPath(source, sourcePos, target.getBoundingBox().getCenter(), damage);
    }

    private LivingEntity resolveTarget() {
        // Returns null on the client, with no tracked target, or when the UUID is not a loaded
        // living entity.
        if (trackingTarget == null || !(level() instanceof ServerLevel level)) return null;
        Entity entity = level.getEntity(trackingTarget);
        return entity instanceof LivingEntity living ? living : null;
    }

    private void impact(ServerLevel level, Vec3 point) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 10, 0.22D, 0.22D, 0.22D, 0.12D);
        level.sendParticles(ModParticles.METHOD_QI_METAL.get(), point.x, point.y, point.z, 8, 0.18D, 0.18D, 0.18D, 0.06D);
        // The pitch varies between 1.45 and 1.63.
        level.playSound(null, blockPosition(), SoundEvents.TRIDENT_HIT_GROUND, SoundSource.HOSTILE, 0.7F, 1.45F + random.nextFloat() * 0.18F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putBoolean("Homing", homing);
        tag.putBoolean("Stuck", stuck);
        tag.putInt("StuckTicks", stuckTicks);
        if (trackingTarget != null) tag.putUUID("TrackingTarget", trackingTarget);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Negative values are clamped to zero, and a tag without this key reads as 0, so such a
        // spike deals no damage.
        damage = Math.max(0F, tag.getFloat("Damage"));
        homing = tag.getBoolean("Homing");
        stuck = tag.getBoolean("Stuck");
        stuckTicks = Math.max(0, tag.getInt("StuckTicks"));
        trackingTarget = tag.hasUUID("TrackingTarget") ? tag.getUUID("TrackingTarget") : null;
    }
}
