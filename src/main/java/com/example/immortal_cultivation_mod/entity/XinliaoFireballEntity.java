/*
 * A homing fire projectile that, on the server, chases a tracked target and, when it has none,
 * hovers in place until its owner is hurt by a mob, then locks onto that attacker. Each server
 * tick checks the owner and the target, then either steers or zeroes velocity. The parent
 * projectile tick then moves the fireball and detects hits, and the client draws a ring of flame
 * particles sized by the synced visual scale. A hit only counts against the tracked target; it
 * applies the XINLIAO effect and fire, bursts particles, damages fire-sensitive areas and removes
 * the fireball.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.spell.ThoughtDamageHelper;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class XinliaoFireballEntity extends ThrowableItemProjectile {
    /**
     * Synced to clients so spawnClientFireball can size its particle ring; both the setter and the
     * getter clamp it to 1..2.
     */
    private static final EntityDataAccessor<Float> VISUAL_SCALE = SynchedEntityData.defineId(
            XinliaoFireballEntity.class,
            EntityDataSerializers.FLOAT
    );

    /**
     * Effect duration in ticks, 30 seconds at 20 ticks per second.
     */
    private static final int EFFECT_TICKS = 600;
    /**
     * Counts only ticks spent chasing a target; hovering ticks are not counted, and each newly
     * acquired attacker resets the count.
     */
    private static final int MAX_LIFETIME_TICKS = 400;
    private static final double BASE_SPEED = 1.35D;

    /**
     * Null means the fireball has no target and hovers.
     */
    private UUID targetUuid;
    /**
     * Baseline for the owner's last-hurt-by-mob timestamp; only a strictly later value counts as a
     * new attack.
     */
    private int observedHurtTimestamp;
    private int activeFlightTicks;

    public XinliaoFireballEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public XinliaoFireballEntity(Level level, LivingEntity owner, LivingEntity target) {
        super(ModEntities.XINLIAO_FIREBALL.get(), owner, level);
        this.targetUuid = target == null ? null : target.getUUID();
        // Seeded from the owner so an attack that landed before the cast is not picked up as a new
        // target.
        this.observedHurtTimestamp = owner.getLastHurtByMobTimestamp();
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.AIR;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VISUAL_SCALE, 1.0F);
    }

    @Override
    public void tick() {
        this.setNoGravity(true);

        if (!this.level().isClientSide) {
            // The owner must be a living entity that is alive and in the same level, so the
            // fireball never outlives its caster or follows it into another level.
            if (!(this.getOwner() instanceof LivingEntity owner) || !owner.isAlive() || owner.level() != this.level()) {
                this.discard();
                return;
            }

            LivingEntity target = this.resolveTarget();
            // A target that is missing, dead or in another level is dropped, and the owner's
            // newest attacker, if any, takes its place.
            if (target == null || !target.isAlive() || target.level() != this.level()) {
                this.targetUuid = null;
                target = this.acquireNewAttacker(owner);
            }

            // Without a target the fireball hovers in place until the owner is attacked again.
            if (target == null) {
                this.setDeltaMovement(Vec3.ZERO);
            } else {
                this.steerToward(target);
                this.activeFlightTicks++;
                // With a cap of 400, the fireball is discarded on the 401st chasing tick.
                if (this.activeFlightTicks > MAX_LIFETIME_TICKS) {
                    this.discard();
                    return;
                }
            }
        }

        // The parent tick applies the velocity set above and runs collision checks; client
        // particles come after it so they are drawn at the updated position.
        super.tick();

        if (this.level().isClientSide && !this.isRemoved()) {
            this.spawnClientFireball();
        }
    }

    // Picks the owner's newest attacker, but only if the owner was hurt since the last check.
    private LivingEntity acquireNewAttacker(LivingEntity owner) {
        int hurtTimestamp = owner.getLastHurtByMobTimestamp();
        // An equal or older timestamp means no new hit. The baseline advances before the attacker
        // is validated, so each hit is used once even when its attacker is rejected.
        if (hurtTimestamp <= this.observedHurtTimestamp) {
            return null;
        }

        this.observedHurtTimestamp = hurtTimestamp;
        LivingEntity attacker = owner.getLastHurtByMob();
        // Rejects self-damage as well as dead or cross-level attackers.
        if (attacker == null || attacker == owner || !attacker.isAlive() || attacker.level() != this.level()) {
            return null;
        }

        this.targetUuid = attacker.getUUID();
        this.activeFlightTicks = 0;
        return attacker;
    }

    private LivingEntity resolveTarget() {
        // Entity lookup by UUID is done through ServerLevel, so on the client this always returns
        // null.
        if (this.targetUuid == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        Entity entity = serverLevel.getEntity(this.targetUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    private void steerToward(LivingEntity target) {
        // Aims at 55% of the target's bounding-box height, around mid-body.
        Vec3 targetPoint = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        Vec3 toTarget = targetPoint.subtract(this.position());
        if (toTarget.lengthSqr() < 0.001D) {
            return;
        }

        // Speed grows with distance and is capped at 2.0: at distance 10 it is 1.35 + 0.25 = 1.6,
        // and the cap is reached from distance 26 on.
        double speed = BASE_SPEED + Math.min(0.65D, Math.sqrt(toTarget.lengthSqr()) * 0.025D);
        Vec3 desired = toTarget.normalize().scale(speed);
        Vec3 current = this.getDeltaMovement();
        // Blends 68% of the current velocity with 32% of the desired one so the fireball turns
        // gradually; starting from rest, it takes the desired velocity directly.
        Vec3 steered = current.lengthSqr() < 0.001D ? desired : current.scale(0.68D).add(desired.scale(0.32D));
        if (steered.lengthSqr() > 0.001D) {
            // Renormalizing keeps the speed constant while the heading changes.
            steered = steered.normalize().scale(speed);
        }

        this.setDeltaMovement(steered);
        // Marks the velocity as changed so it is sent to clients.
        this.hasImpulse = true;
    }

    private void spawnClientFireball() {
        Vec3 motion = this.getDeltaMovement();
        double phase = this.tickCount * 0.55D;
        float scale = this.visualScale();
        // Gives 10 particles at scale 1 and 20 at scale 2.
        int particleCount = Math.max(10, Math.round(10 * scale));
        for (int i = 0; i < particleCount; i++) {
            // Particles are spaced evenly around a circle that rotates 0.55 radians per tick. The
            // height bobs at 1.7 times the angle, and each particle drifts against the fireball's
            // motion.
            double angle = phase + Math.PI * 2.0D * i / particleCount;
            double radius = 0.28D * scale;
            double x = this.getX() + Math.cos(angle) * radius;
            double y = this.getY() + Math.sin(angle * 1.7D) * 0.22D * scale;
            double z = this.getZ() + Math.sin(angle) * radius;
            this.level().addParticle(
                    ParticleTypes.FLAME,
                    x,
                    y,
                    z,
                    -motion.x * 0.025D,
                    -motion.y * 0.025D,
                    -motion.z * 0.025D
            );
        }
        this.level().addParticle(
                ParticleTypes.FLAME,
                this.getX(),
                this.getY(),
                this.getZ(),
                0.0D,
                0.0D,
                0.0D
        );
        // Smoke is placed a fifth of one tick's motion behind the fireball.
        this.level().addParticle(
                ParticleTypes.SMOKE,
                this.getX() - motion.x * 0.2D,
                this.getY() - motion.y * 0.2D,
                this.getZ() - motion.z * 0.2D,
                0.0D,
                0.0D,
                0.0D
        );
        if (this.tickCount % 3 == 0) {
            this.level().addParticle(
                    ParticleTypes.LAVA,
                    this.getX(),
                    this.getY(),
                    this.getZ(),
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only the tracked target can be hit, so a hovering fireball with no target passes through
        // every entity. The hit entity is resolved to its parent first, so hitting a bone part of
        // the target counts.
        return this.targetUuid != null
                && this.targetUuid.equals(ModelBonePartEntity.resolveParent(entity).getUUID())
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.getEntity());
        // Effects are applied on the server only.
        if (this.level().isClientSide || target == null) {
            return;
        }

        int thoughtDamageBonus = ThoughtDamageHelper.bonus(this.getOwner());
        // The amplifier comes from the owner's thought damage bonus, and the owner is passed as
        // the source. The flags are non-ambient, with visible particles and an icon.
        target.addEffect(new MobEffectInstance(
                ModEffects.XINLIAO,
                EFFECT_TICKS,
                thoughtDamageBonus,
                false,
                true,
                true
        ), this.getOwner());
        target.igniteForSeconds(30.0F);
    }

    @Override
    protected void onHit(HitResult result) {
        // The parent call dispatches entity hits to onHitEntity. Block hits also reach the burst
        // below, so striking terrain ends the fireball too.
        super.onHit(result);
        if (this.level().isClientSide) {
            return;
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(
                    ParticleTypes.FLAME,
                    result.getLocation().x,
                    result.getLocation().y,
                    result.getLocation().z,
                    90,
                    0.65D,
                    0.65D,
                    0.65D,
                    0.12D
            );
            serverLevel.sendParticles(
                    ParticleTypes.LAVA,
                    result.getLocation().x,
                    result.getLocation().y,
                    result.getLocation().z,
                    20,
                    0.45D,
                    0.45D,
                    0.45D,
                    0.08D
            );
            serverLevel.sendParticles(
                    ParticleTypes.LARGE_SMOKE,
                    result.getLocation().x,
                    result.getLocation().y,
                    result.getLocation().z,
                    32,
                    0.55D,
                    0.55D,
                    0.55D,
                    0.06D
            );
            // Affects fire-sensitive areas around the impact point.
            ElementalTechniqueAreaEntity.damageFireSensitiveAreas(serverLevel, result.getLocation(), 5.0D, 50);
        }
        // Reached only on the server, because the client returns early above.
        this.discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The key is written only when a target exists, and reading maps its absence back to null.
        if (this.targetUuid != null) {
            tag.putUUID("Target", this.targetUuid);
        }
        tag.putFloat("VisualScale", this.visualScale());
        tag.putInt("ObservedHurtTimestamp", this.observedHurtTimestamp);
        tag.putInt("ActiveFlightTicks", this.activeFlightTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.targetUuid = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        // A missing key reads as 0, which the setter clamps up to 1.
        this.setVisualScale(tag.getFloat("VisualScale"));
        this.observedHurtTimestamp = tag.getInt("ObservedHurtTimestamp");
        this.activeFlightTicks = tag.getInt("ActiveFlightTicks");
    }

    public void setVisualScale(float scale) {
        // Clamped on write and again on read, so synced values stay within 1..2.
        this.entityData.set(VISUAL_SCALE, Mth.clamp(scale, 1.0F, 2.0F));
    }

    public float visualScale() {
        return Mth.clamp(this.entityData.get(VISUAL_SCALE), 1.0F, 2.0F);
    }
}
