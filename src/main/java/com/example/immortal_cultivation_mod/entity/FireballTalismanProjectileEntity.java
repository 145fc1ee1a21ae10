/*
 * Implements a homing talisman projectile with ten attack variants that share one flight and
 * impact pipeline. A caster calls configure after placing the entity. The server then waits out
 * the launch delay and steers along a bowed Bezier path toward a fixed point or a live target. On
 * arrival, on an entity hit or on a block hit, the projectile freezes in an impact phase. Variant
 * effects run at impact, or a few ticks later for BARRIER_BREAKER and BLAST_WIND, while clients
 * read the synced impact flag, impact tick and attack type to draw particles. The static
 * tickTalismanEffects keeps spark marks and binding strands, stored as tags on the target, alive
 * until they expire.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class FireballTalismanProjectileEntity extends ThrowableItemProjectile implements ForcefieldInterceptable {
    /**
     * Length of the frozen impact phase in ticks for every variant except BLAST_WIND, which uses
     * 27 through impactVfxTicks; the client-side fade also divides by this value.
     */
    public static final int IMPACT_VFX_TICKS = 14;

    /**
     * Each variant carries a damage value and an RGB trail colour in the 0 to 1 range. Damage is
     * dealt on a direct hit only for SPARK, WIND_BLADE, BINDING_SILK and FIVE_THUNDER. The other
     * types are zeroed in hitEntity and use their value through damageArea, the blast wind hit or
     * forcefieldBarrierDamage.
     */
    public enum AttackType {
        FIREBALL(10.0F, 1.0F, 0.35F, 0.025F),
        SPARK(30.0F, 1.0F, 0.22F, 0.035F),
        WIND_BLADE(11.0F, 0.24F, 0.92F, 1.00F),
        BINDING_SILK(1.0F, 0.65F, 1.0F, 0.78F),
        FIVE_THUNDER(40.0F, 0.42F, 0.62F, 1.0F),
        FIRE_PRISON(50.0F, 1.0F, 0.08F, 0.015F),
        BARRIER_BREAKER(500.0F, 1.0F, 0.82F, 0.28F),
        BLAST_WIND(50.0F, 0.46F, 0.94F, 1.0F),
        SPIRIT_SEAL(0.0F, 0.70F, 0.48F, 0.10F),
        BLACK_FLAME(100.0F, 0.58F, 0.035F, 1.0F);

        private final float damage;
        private final float red;
        private final float green;
        private final float blue;

        AttackType(float damage, float red, float green, float blue) {
            this.damage = damage;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float damage() { return damage; }
        public float red() { return red; }
        public float green() { return green; }
        public float blue() { return blue; }

        /**
         * Maps a saved or synced ordinal back to a variant, falling back to FIREBALL on a bad
         * index, so an ordinal of 12 or -1 decodes as FIREBALL rather than throwing.
         */
        public static AttackType byOrdinal(int ordinal) {
            AttackType[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FIREBALL;
        }
    }

    /**
     * Sphere radius around the impact point inside which SPIRIT_SEAL also seals bystanders;
     * squared to 9.0 for the distance test.
     */
    private static final double SPIRIT_SEAL_IMPACT_RADIUS = 3.0D;
    /**
     * Number of flight ticks the Bezier curve spans; after this the projectile flies straight at
     * the target.
     */
    private static final double CURVE_DURATION_TICKS = 20.0D;
    /**
     * Length the outward bow vector is normalized to in configure, so every curved flight bulges
     * by the same 8 blocks whatever the caller passes.
     */
    private static final double OUTWARD_CURVE_BLOCKS = 8.0D;
    /**
     * Keys for per-target persistent tags: the spark hit counter, the game tick until which
     * another hit still counts toward it, and the tick until which the star mark is shown.
     */
    private static final String SPARK_COUNT = "immortal_cultivation_mod:spark_talisman_count";
    private static final String SPARK_WINDOW = "immortal_cultivation_mod:spark_talisman_window";
    private static final String SPARK_MARK_UNTIL = "immortal_cultivation_mod:spark_talisman_mark_until";
    /**
     * Persistent tags for binding: the current strand count, capped at 6, and the game tick at
     * which the binding lapses.
     */
    private static final String BINDING_STRANDS = "immortal_cultivation_mod:binding_talisman_strands";
    private static final String BINDING_UNTIL = "immortal_cultivation_mod:binding_talisman_until";
    /**
     * Same colour as BINDING_SILK's trail, reused for every binding thread particle.
     */
    private static final DustParticleOptions SILVER_GREEN = new DustParticleOptions(new Vector3f(0.65F, 1.0F, 0.78F), 0.75F);
    /**
     * Synced so clients know the projectile has stopped and should switch from trail particles to
     * impact particles.
     */
    private static final EntityDataAccessor<Boolean> DATA_IMPACTED =
            SynchedEntityData.defineId(FireballTalismanProjectileEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * tickCount at impact, synced so clients compute the same impactAge as the server; -1 means no
     * impact yet.
     */
    private static final EntityDataAccessor<Integer> DATA_IMPACT_TICK =
            SynchedEntityData.defineId(FireballTalismanProjectileEntity.class, EntityDataSerializers.INT);
    /**
     * Variant ordinal, synced because clients pick trail colours and impact particles by type.
     */
    private static final EntityDataAccessor<Integer> DATA_ATTACK_TYPE =
            SynchedEntityData.defineId(FireballTalismanProjectileEntity.class, EntityDataSerializers.INT);

    /**
     * Explosion rules that leave all living things to damageArea: entities are neither damaged nor
     * knocked back, while block breaking keeps the default decision.
     */
    private static final ExplosionDamageCalculator TERRAIN_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            return 0.0F;
        }

        @Override
        public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
            return super.shouldBlockExplode(explosion, level, pos, state, power);
        }
    };

    /**
     * Launch point, captured in configure and used as the first Bezier point.
     */
    private double startX;
    private double startY;
    private double startZ;
    /**
     * Aim point, refreshed each tick from the live target when one is locked; if the target dies
     * or unloads, the last known position stays.
     */
    private double targetX;
    private double targetY;
    private double targetZ;
    /**
     * Bow offset, 8 blocks long, added to the start for the first control point and scaled to 0.35
     * for the second.
     */
    private double outwardX;
    private double outwardY;
    private double outwardZ;
    /**
     * Upper bound on blocks moved per tick while steering; configure raises any value below 0.5 to
     * 0.5.
     */
    private double speed = 1.45D;
    private Optional<UUID> targetEntity = Optional.empty();
    /**
     * Server ticks left before the projectile starts moving; it sits in place until this reaches
     * zero.
     */
    private int launchDelayTicks;
    /**
     * Counts steering ticks; drives the curve phase, the 12-tick arming delay and the 100-tick
     * lifetime cap.
     */
    private int flightTicks;
    /**
     * Set once the delayed BARRIER_BREAKER or BLAST_WIND effect has fired, so it runs only once
     * and does not repeat after a reload.
     */
    private boolean delayedImpactApplied;

    /**
     * Both constructors force no gravity and disable frustum culling, so the projectile flies
     * level along its steered path and stays rendered when its box is off screen.
     */
    public FireballTalismanProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
        this.noCulling = true;
    }

    public FireballTalismanProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.FIREBALL_TALISMAN_PROJECTILE.get(), shooter, level);
        this.setNoGravity(true);
        this.noCulling = true;
    }

    @Override
    protected Item getDefaultItem() {
        return switch (this.attackType()) {
            case SPARK -> ModItems.XINGHUO_TALISMAN.get();
            case WIND_BLADE -> ModItems.FENGREN_TALISMAN.get();
            case BINDING_SILK -> ModItems.CHANSI_KUN_TALISMAN.get();
            case FIVE_THUNDER -> ModItems.WULEI_XIAOFA_TALISMAN.get();
            case FIRE_PRISON -> ModItems.HUOYU_FENXIE_TALISMAN.get();
            case BARRIER_BREAKER -> ModItems.POZHANG_KAISHAN_TALISMAN.get();
            case BLAST_WIND -> ModItems.BAOFENG_TALISMAN.get();
            case SPIRIT_SEAL -> ModItems.FENGLING_TALISMAN.get();
            case BLACK_FLAME -> ModItems.XUANYAN_FENJIE_TALISMAN.get();
            default -> ModItems.FIREBALL_TALISMAN.get();
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_IMPACTED, false);
        // -1 is the "no impact yet" sentinel that impactAge treats as age 0.
        builder.define(DATA_IMPACT_TICK, -1);
        builder.define(DATA_ATTACK_TYPE, AttackType.FIREBALL.ordinal());
    }

    @Override
    public void tick() {
        // Reasserted every tick, including for a projectile loaded from disk or not yet
        // configured.
        this.setNoGravity(true);
        // Impact phase: the entity stays frozen in place while the base tick still runs, so
        // tickCount, which impactAge reads, keeps advancing.
        if (this.impacted()) {
            this.setDeltaMovement(Vec3.ZERO);
            this.noPhysics = true;
            super.tick();
            if (this.level().isClientSide) {
                this.spawnImpactVfx();
            } else {
                // BARRIER_BREAKER's explosion fires 6 ticks after impact, at the position
                // beginImpact pinned the entity to.
                if (this.attackType() == AttackType.BARRIER_BREAKER && !this.delayedImpactApplied && this.impactAge() >= 6) {
                    this.delayedImpactApplied = true;
                    this.applyImpactEffect(this.position(), null);
                }
                // BLAST_WIND waits 15 ticks, the age at which the client switches from the inward
                // gather to the outward burst.
                if (this.attackType() == AttackType.BLAST_WIND && !this.delayedImpactApplied && this.impactAge() >= 15) {
                    this.delayedImpactApplied = true;
                    this.applyImpactEffect(this.position(), null);
                }
                // Discard is server-side only, once the variant's impact phase ends: 14 ticks
                // normally and 27 for BLAST_WIND.
                if (this.impactAge() >= this.impactVfxTicks()) {
                    this.discard();
                }
            }
            return;
        }
        // During the launch delay, movement is zeroed on the server only; clients simply see a
        // still entity.
        if (!this.level().isClientSide && this.launchDelayTicks > 0) {
            this.launchDelayTicks--;
            this.setDeltaMovement(Vec3.ZERO);
            super.tick();
            return;
        }
        if (!this.level().isClientSide) {
            // steer may discard the entity or start the impact, and in both cases moving it
            // further would be wrong.
            steer();
            if (this.isRemoved() || this.impacted()) return;
        }
        super.tick();
        // super.tick can call onHit and start the impact, so no trail is drawn on that tick.
        if (this.impacted()) return;
        if (this.level().isClientSide) spawnFlightQiVfx();
    }

    private void steer() {
        // Phase grows by 1/20 per tick, so on flight tick 10 the projectile aims at the curve
        // point for phase 0.5.
        this.flightTicks++;
        Vec3 target = currentTargetPosition();
        // Arrival needs more than 12 flight ticks and a squared distance under 1.25, which is
        // about 1.12 blocks. A forcefield gets first refusal, and if it takes the impact this
        // projectile does nothing more here.
        if (this.flightTicks > 12 && this.position().distanceToSqr(target) < 1.25D) {
            if (ForcefieldCenterBehavior.interceptProjectileImpact(this, target)) return;
            hitLockedTarget();
            return;
        }
        double phase = Math.min(1.0D, this.flightTicks / CURVE_DURATION_TICKS);
        // SPIRIT_SEAL ignores the bow and always heads straight for the target.
        Vec3 desired = this.attackType() == AttackType.SPIRIT_SEAL
                ? target.subtract(this.position())
                : curvePoint(target, phase).subtract(this.position());
        // Once the curve is finished, or the curve point sits on the projectile, aim directly at
        // the target so it never stalls.
        if (phase >= 1.0D || desired.lengthSqr() < 0.001D) {
            desired = target.subtract(this.position());
        }
        if (desired.lengthSqr() > 0.001D) {
            // Speed is capped by the remaining distance but kept at least 0.08. With speed 1.45
            // and 0.6 blocks to go the step is 0.6, so the projectile slows rather than
            // overshooting.
            double stepSpeed = Math.min(this.speed, Math.max(0.08D, desired.length()));
            this.setDeltaMovement(desired.normalize().scale(stepSpeed));
        }
        // Hard lifetime of 100 flight ticks, for a projectile that never gets within range.
        if (this.flightTicks > 100) this.discard();
    }

    // Cubic Bezier from the launch point to the target, bowed along the outward vector.
    private Vec3 curvePoint(Vec3 target, double phase) {
        Vec3 start = new Vec3(this.startX, this.startY, this.startZ);
        Vec3 outward = new Vec3(this.outwardX, this.outwardY, this.outwardZ);
        Vec3 firstControl = start.add(outward);
        Vec3 secondControl = target.add(outward.scale(0.35D));
        // With phase 0.5, the weights for start, first control, second control and target are
        // 0.125, 0.375, 0.375 and 0.125.
        double inverse = 1.0D - phase;
        return start.scale(inverse * inverse * inverse)
                .add(firstControl.scale(3.0D * inverse * inverse * phase))
                .add(secondControl.scale(3.0D * inverse * phase * phase))
                .add(target.scale(phase * phase * phase));
    }

    /**
     * Aims at 55% of a living target's height and caches that point in targetX..targetZ, so the
     * last seen position stays as a fallback.
     */
    private Vec3 currentTargetPosition() {
        if (this.level() instanceof ServerLevel serverLevel && this.targetEntity.isPresent()) {
            Entity target = serverLevel.getEntity(this.targetEntity.get());
            if (target instanceof LivingEntity living && living.isAlive()) {
                Vec3 pos = living.position().add(0.0D, living.getBbHeight() * 0.55D, 0.0D);
                this.targetX = pos.x;
                this.targetY = pos.y;
                this.targetZ = pos.z;
            }
        }
        return new Vec3(this.targetX, this.targetY, this.targetZ);
    }

    /**
     * Called when the projectile reaches its aim point. A live locked target that is not the owner
     * takes a direct hit; otherwise the talisman bursts at the stored point.
     */
    private void hitLockedTarget() {
        if (this.level() instanceof ServerLevel serverLevel && this.targetEntity.isPresent()) {
            Entity target = serverLevel.getEntity(this.targetEntity.get());
            if (target instanceof LivingEntity living && living.isAlive() && living != this.getOwner()) {
                this.hitEntity(living);
                return;
            }
        }
        this.explodeAndDiscard(new Vec3(this.targetX, this.targetY, this.targetZ));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (!this.level().isClientSide) {
            // The entity hit is passed through ModelBonePartEntity.resolveLiving. A null result or
            // the owner makes the projectile vanish with no effect and no impact phase.
            LivingEntity living = ModelBonePartEntity.resolveLiving(result.getEntity());
            if (living != null && living != this.getOwner()) {
                this.hitEntity(living);
            } else {
                this.discard();
            }
        }
    }

    private void hitEntity(LivingEntity target) {
        AttackType type = this.attackType();
        // These six types do no direct hit damage; their damage, if any, comes from the impact
        // effect so the struck target is not hit twice.
        float damage = type == AttackType.FIREBALL
                || type == AttackType.FIRE_PRISON
                || type == AttackType.BARRIER_BREAKER
                || type == AttackType.BLAST_WIND
                || type == AttackType.SPIRIT_SEAL
                || type == AttackType.BLACK_FLAME ? 0.0F : type.damage();
        if (damage > 0.0F) target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        switch (type) {
            case FIREBALL -> target.igniteForSeconds(4.0F);
            case SPARK -> {
                target.igniteForSeconds(4.0F);
                recordSparkHit(target);
            }
            case WIND_BLADE -> {
                // Knockback follows the horizontal flight direction at 1.15 strength, with a fixed
                // 0.18 upward lift.
                Vec3 push = this.getDeltaMovement().normalize().scale(1.15D);
                target.push(push.x, 0.18D, push.z);
            }
            case BINDING_SILK -> addBindingStrand(target);
            case FIVE_THUNDER -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 35, 2));
            case FIRE_PRISON -> target.igniteForSeconds(8.0F);
            case BARRIER_BREAKER -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 1));
            }
            case SPIRIT_SEAL -> {
                // The seal needs a living caster; with no such owner the direct hit applies no
                // seal.
                if (this.getOwner() instanceof LivingEntity caster) SpiritSealSystem.apply(caster, target);
            }
            default -> {
            }
        }
        // The impact point is the target's mid-height. The delayed types skip the effect here and
        // tick applies it later at this same pinned position.
        Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        if (type != AttackType.BARRIER_BREAKER && type != AttackType.BLAST_WIND) applyImpactEffect(impact, target);
        this.beginImpact(impact);
    }

    /**
     * Despite the name, this only starts the impact phase; removal happens in tick when the impact
     * phase ends. A second call after impact is ignored.
     */
    private void explodeAndDiscard(Vec3 position) {
        if (this.impacted()) return;
        if (this.attackType() != AttackType.BARRIER_BREAKER && this.attackType() != AttackType.BLAST_WIND) {
            applyImpactEffect(position, null);
        }
        this.beginImpact(position);
    }

    /**
     * directTarget is used only by SPIRIT_SEAL to skip the entity already sealed by the direct
     * hit. SPARK, WIND_BLADE and BINDING_SILK have no area effect.
     */
    private void applyImpactEffect(Vec3 position, LivingEntity directTarget) {
        switch (this.attackType()) {
            case FIREBALL -> {
                // The terrain blast and the damage sphere share one radius per variant: 2.4 for
                // FIREBALL, 10 for FIRE_PRISON and 20 for BARRIER_BREAKER.
                terrainExplosion(position, 2.4F);
                if (this.level() instanceof ServerLevel serverLevel) {
                    damageArea(serverLevel, position, 2.4D, AttackType.FIREBALL.damage(), true);
                }
            }
            case FIVE_THUNDER -> {
                spawnVisualLightning(position);
                if (this.level() instanceof ServerLevel serverLevel) {
                    // The stain is placed on the ground found below the strike point, not at the
                    // airborne impact height.
                    TalismanWardEntity.spawnLightningStain(serverLevel, groundPosition(serverLevel, position));
                }
            }
            case FIRE_PRISON -> {
                terrainExplosion(position, 10.0F);
                if (this.level() instanceof ServerLevel serverLevel) {
                    damageArea(serverLevel, position, 10.0D, AttackType.FIRE_PRISON.damage(), true);
                }
            }
            case BARRIER_BREAKER -> {
                terrainExplosion(position, 20.0F);
                if (this.level() instanceof ServerLevel serverLevel) {
                    // BARRIER_BREAKER deals its 500 damage across the whole 20-block sphere
                    // without setting anything on fire.
                    damageArea(serverLevel, position, 20.0D, AttackType.BARRIER_BREAKER.damage(), false);
                }
            }
            case BLAST_WIND -> {
                if (this.level() instanceof ServerLevel serverLevel) releaseBlastWind(serverLevel, position);
            }
            case SPIRIT_SEAL -> {
                if (this.level() instanceof ServerLevel serverLevel && this.getOwner() instanceof LivingEntity caster) {
                    applySpiritSealArea(serverLevel, caster, position, directTarget);
                }
            }
            case BLACK_FLAME -> {
                if (this.level() instanceof ServerLevel serverLevel) {
                    BlackFlameDomainEntity.spawn(serverLevel, this.getOwner() instanceof LivingEntity living ? living : null, position);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The box query is refined by a true sphere test on each entity's box centre. Excluded are the
     * caster, the directly hit target and dead entities.
     */
    private void applySpiritSealArea(ServerLevel level, LivingEntity caster, Vec3 center, LivingEntity directTarget) {
        double radiusSqr = SPIRIT_SEAL_IMPACT_RADIUS * SPIRIT_SEAL_IMPACT_RADIUS;
        AABB area = new AABB(center, center).inflate(SPIRIT_SEAL_IMPACT_RADIUS);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area,
                target -> target != caster && target != directTarget && target.isAlive()
                        && target.getBoundingBox().getCenter().distanceToSqr(center) <= radiusSqr)) {
            SpiritSealSystem.apply(caster, living);
        }
    }

    /**
     * Affects every live entity except the owner within 4 blocks of the feet position, then every
     * live projectile except this one. Strength falls in bands: within 1.5 blocks the push is 3.15
     * with 0.9 lift, within 3 blocks 2.05 with 0.58, and beyond that 1.15 with 0.32.
     */
    private void releaseBlastWind(ServerLevel level, Vec3 center) {
        double radius = 4.0D;
        AABB area = new AABB(center, center).inflate(radius);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, area,
                target -> target != this.getOwner() && target.isAlive()
                        && target.position().distanceToSqr(center) <= radius * radius)) {
            // Direction is measured from the centre to 35% of body height. A target standing
            // exactly on the centre gets a random horizontal direction.
            Vec3 away = living.position().add(0.0D, living.getBbHeight() * 0.35D, 0.0D).subtract(center);
            double distance = Math.max(0.05D, away.length());
            Vec3 horizontal = new Vec3(away.x, 0.0D, away.z);
            if (horizontal.lengthSqr() < 0.001D) {
                horizontal = new Vec3(level.random.nextDouble() - 0.5D, 0.0D, level.random.nextDouble() - 0.5D);
            }
            horizontal = horizontal.normalize();
            double strength = distance <= 1.5D ? 3.15D : distance <= 3.0D ? 2.05D : 1.15D;
            double upward = distance <= 1.5D ? 0.9D : distance <= 3.0D ? 0.58D : 0.32D;
            double resistance = blastResistance(living);
            Vec3 current = living.getDeltaMovement();
            // Keeps 15% of existing velocity and adds the scaled push. Vertical speed is the
            // larger of the damped current value and the lift, so a rising target is not pulled
            // down.
            living.setDeltaMovement(
                    current.x * 0.15D + horizontal.x * strength * resistance,
                    Math.max(current.y * 0.15D, upward * resistance),
                    current.z * 0.15D + horizontal.z * strength * resistance);
            // Marks the velocity change so the server sends it to the client.
            living.hurtMarked = true;
            living.hurt(this.damageSources().thrown(this, this.getOwner()), AttackType.BLAST_WIND.damage());
            // Daze lasts max(4, ceil(12 * resistance)) ticks: 12 at full resistance, 6 at 0.42 and
            // 5 at 0.3575.
            living.addEffect(new MobEffectInstance(ModEffects.DAZE,
                    Math.max(4, Mth.ceil(12.0D * resistance)), 0, false, false, true));
            // Players stop sprinting and lose any spell preparation; CultivationNpc casters end
            // their cast.
            if (living instanceof ServerPlayer player) {
                player.setSprinting(false);
                CombatStateManager.interruptSpellPreparation(player);
            } else if (living instanceof CultivationNpc npc) {
                npc.endNpcCast();
            }
        }
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area,
                projectile -> projectile != this && projectile.isAlive()
                        && projectile.position().distanceToSqr(center) <= radius * radius)) {
            Vec3 away = projectile.position().subtract(center);
            // A projectile almost on the centre gets a random outward direction with a slight
            // upward tilt.
            if (away.lengthSqr() < 0.01D) away = new Vec3(level.random.nextDouble() - 0.5D, 0.15D, level.random.nextDouble() - 0.5D);
            // The reflected projectile keeps its own speed, clamped to between 0.65 and 2.10 per
            // tick.
            double retained = Math.min(2.10D, Math.max(0.65D, projectile.getDeltaMovement().length()));
            projectile.setDeltaMovement(away.normalize().scale(retained));
            projectile.hurtMarked = true;
        }
        emitBlastWindRelease(level, center);
    }

    /**
     * Multipliers stack. A heavy target with 1000+ max health or 40+ armour gets 0.42. A player
     * whose spirit roots contain the listed root gets a further 0.65, and one using the listed
     * cultivation method gets 0.55. A player with both player conditions ends up at 0.3575.
     */
    private static double blastResistance(LivingEntity target) {
        double multiplier = 1.0D;
        if (target.getMaxHealth() >= 1000.0F || target.getArmorValue() >= 40) multiplier *= 0.42D;
        if (target instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            if (data.spiritRoots() != null && data.spiritRoots().contains("土")) multiplier *= 0.65D;
            if ("xuanyue_suifeng_jue".equals(data.activeCultivationMethod())) multiplier *= 0.55D;
        }
        return multiplier;
    }

    private static void emitBlastWindRelease(ServerLevel level, Vec3 center) {
        DustParticleOptions cyan = new DustParticleOptions(new org.joml.Vector3f(0.46F, 0.94F, 1.0F), 0.82F);
        // Three rising rings with radii 1.5, 2.7 and 3.9 and 32, 44 and 56 evenly spaced dust
        // points, each drifting outward.
        for (int ring = 0; ring < 3; ring++) {
            double radius = 1.5D + ring * 1.2D;
            int points = 32 + ring * 12;
            for (int i = 0; i < points; i++) {
                double angle = (float) (Math.PI * 2.0D) * i / points;
                level.sendParticles(cyan, center.x + Math.cos(angle) * radius, center.y + 0.08D + ring * 0.07D,
                        center.z + Math.sin(angle) * radius, 1, Math.cos(angle) * 0.03D, 0.02D,
                        Math.sin(angle) * 0.03D, 0.12D);
            }
        }
        level.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z, 70, 2.6D, 0.35D, 2.6D, 0.22D);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.2D, center.z, 45, 1.8D, 0.7D, 1.8D, 0.25D);
    }

    private void terrainExplosion(Vec3 position, float radius) {
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.SPECIAL_ITEMS, this.getOwner(), () ->
                SpellDestruction.explode(this.level(), this, null, TERRAIN_ONLY, position, radius, false,
                        net.minecraft.world.level.Level.ExplosionInteraction.BLOCK));
    }

    private void damageArea(ServerLevel level, Vec3 position, double radius, float damage, boolean ignite) {
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, new AABB(position, position).inflate(radius),
                living -> living != this.getOwner() && living.isAlive() && living.position().distanceToSqr(position) <= radius * radius)) {
            living.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
            if (ignite) {
                living.igniteForSeconds(8.0F);
            }
        }
    }

    /**
     * Scans at most 8 blocks down for the first non-air block below the cursor and returns the top
     * of that block. With no ground in range it returns the position unchanged.
     */
    private static Vec3 groundPosition(ServerLevel level, Vec3 position) {
        BlockPos cursor = BlockPos.containing(position);
        for (int down = 0; down < 8; down++) {
            if (!level.getBlockState(cursor.below()).isAir()) {
                return new Vec3(position.x, cursor.getY(), position.z);
            }
            cursor = cursor.below();
        }
        return position;
    }

    /**
     * Two spark hits within 14 ticks of each other trigger the star mark. A hit at tick 100 sets
     * count 1 and window 114; a second at 110 makes count 2 and marks until 134. Had the second
     * come at 120, the window would have lapsed and the count reset to 1.
     */
    private void recordSparkHit(LivingEntity target) {
        if (this.level() instanceof ServerLevel serverLevel) {
            CompoundTag data = target.getPersistentData();
            long now = serverLevel.getGameTime();
            int count = data.getLong(SPARK_WINDOW) >= now ? data.getInt(SPARK_COUNT) : 0;
            count++;
            data.putInt(SPARK_COUNT, count);
            data.putLong(SPARK_WINDOW, now + 14L);
            if (count >= 2) {
                data.putLong(SPARK_MARK_UNTIL, now + 24L);
                emitStarFireMark(serverLevel, target);
            }
        }
    }

    private void addBindingStrand(LivingEntity target) {
        if (this.level() instanceof ServerLevel serverLevel) {
            CompoundTag data = target.getPersistentData();
            // Each hit adds one strand, capped at 6. A negative stored value is treated as 0, and
            // every hit refreshes the 100-tick duration.
            int strands = Math.min(6, Math.max(0, data.getInt(BINDING_STRANDS)) + 1);
            data.putInt(BINDING_STRANDS, strands);
            data.putLong(BINDING_UNTIL, serverLevel.getGameTime() + 100L);
            emitBindingThreads(serverLevel, target, strands);
        }
    }

    /**
     * Runs server-side only on the given entity and needs calling every tick to keep the effects
     * going, since the slowness it applies lasts only 8 ticks. An expired tag is cleared once and
     * then skipped because its value reads back as 0.
     */
    public static void tickTalismanEffects(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return;
        CompoundTag data = target.getPersistentData();
        long now = level.getGameTime();

        long starUntil = data.getLong(SPARK_MARK_UNTIL);
        if (starUntil > now) {
            // The star mark redraws on even ticks only, halving the particle load.
            if ((target.tickCount & 1) == 0) emitStarFireMark(level, target);
        } else if (starUntil != 0L) {
            data.remove(SPARK_MARK_UNTIL);
            data.remove(SPARK_COUNT);
            data.remove(SPARK_WINDOW);
        }

        long bindingUntil = data.getLong(BINDING_UNTIL);
        if (bindingUntil <= now) {
            if (bindingUntil != 0L) {
                data.remove(BINDING_UNTIL);
                data.remove(BINDING_STRANDS);
            }
            return;
        }
        // Strands read back clamped to 1 to 6. Slowness amplifier is strands minus 1, capped at 4,
        // and four or more strands also apply DINGSHEN and damp velocity to 18% horizontally and
        // 20% vertically.
        int strands = Mth.clamp(data.getInt(BINDING_STRANDS), 1, 6);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, Math.min(4, Math.max(0, strands - 1)), false, false, true));
        if (strands >= 4) {
            target.addEffect(new MobEffectInstance(ModEffects.DINGSHEN, 5, 0, false, false, true));
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.18D, 0.2D, 0.18D));
        }
        if ((target.tickCount & 1) == 0) emitBindingThreads(level, target, strands);

        // Targets with 100+ max health or 20+ armour shed one strand every 20 ticks, so three
        // strands fall away in 60 ticks, well before the 100-tick expiry.
        boolean strong = target.getMaxHealth() >= 100.0F || target.getArmorValue() >= 20;
        if (strong && target.tickCount % 20 == 0) {
            strands--;
            level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                    target.getZ(), 9, 0.55D, 0.55D, 0.55D, 0.06D);
            if (strands <= 0) {
                data.remove(BINDING_UNTIL);
                data.remove(BINDING_STRANDS);
            } else {
                data.putInt(BINDING_STRANDS, strands);
            }
        }
    }

    private static void emitBindingThreads(ServerLevel level, LivingEntity target, int strands) {
        double bodyRadius = Math.max(0.22D, target.getBbWidth() * 0.42D);
        for (int strand = 0; strand < strands; strand++) {
            // Strands are spaced evenly around the body, offset by entity id so different
            // entities' threads do not line up.
            double bodyAngle = (float) (Math.PI * 2.0D) * strand / Math.max(1, strands) + target.getId() * 0.19D;
            // strand % 3 puts attachment points at 22%, 51% and 80% of body height.
            double bodyY = target.getY() + target.getBbHeight() * (0.22D + 0.58D * (strand % 3 / 2.0D));
            Vec3 body = new Vec3(target.getX() + Math.cos(bodyAngle) * bodyRadius, bodyY,
                    target.getZ() + Math.sin(bodyAngle) * bodyRadius);
            // Each anchor is rotated past its body point by 0.65 plus or minus 0.45 radians,
            // alternating by strand, and sits 1.1 blocks out plus 0.08 per strand.
            double anchorAngle = bodyAngle + 0.65D + (strand % 2 == 0 ? 0.45D : -0.45D);
            Vec3 anchor = new Vec3(target.getX() + Math.cos(anchorAngle) * (1.1D + strand * 0.08D),
                    target.getY() + 0.06D, target.getZ() + Math.sin(anchorAngle) * (1.1D + strand * 0.08D));
            anchor = bindingGroundAnchor(level, anchor);
            // Eight particles per thread, from body to anchor, sagging by up to 0.18 blocks and
            // bowing outward by 0.12 at the midpoint through sin(pi * t).
            for (int segment = 0; segment <= 7; segment++) {
                double t = segment / 7.0D;
                Vec3 point = body.lerp(anchor, t).add(
                        Math.cos(bodyAngle) * Math.sin(Math.PI * t) * 0.12D,
                        -Math.sin(Math.PI * t) * 0.18D,
                        Math.sin(bodyAngle) * Math.sin(Math.PI * t) * 0.12D);
                level.sendParticles(SILVER_GREEN, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Like groundPosition, but searches only 7 blocks and lifts the anchor 0.04 above the surface.
     */
    private static Vec3 bindingGroundAnchor(ServerLevel level, Vec3 candidate) {
        BlockPos cursor = BlockPos.containing(candidate);
        for (int down = 0; down < 7; down++) {
            if (!level.getBlockState(cursor.below()).isAir()) {
                return new Vec3(candidate.x, cursor.getY() + 0.04D, candidate.z);
            }
            cursor = cursor.below();
        }
        return candidate;
    }

    private static void emitStarFireMark(ServerLevel level, LivingEntity target) {
        double centerY = target.getY() + target.getBbHeight() * 0.58D;
        double outer = Math.max(0.42D, target.getBbWidth() * 0.58D);
        DustParticleOptions starDust = new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.28F, 0.045F), 0.90F);
        // Five points on a circle in the vertical X-Y plane, starting at angle -pi/2, just in
        // front of the target's Z.
        Vec3[] points = new Vec3[5];
        for (int point = 0; point < 5; point++) {
            double angle = -Math.PI / 2.0D + (float) (Math.PI * 2.0D) * point / 5.0D;
            points[point] = new Vec3(target.getX() + Math.cos(angle) * outer,
                    centerY + Math.sin(angle) * outer, target.getZ() + 0.03D);
        }
        // Visiting every second vertex traces a five-point star: 5 edges of 5 samples each, 25
        // particles, with shared corners drawn twice.
        int[] order = {0, 2, 4, 1, 3, 0};
        for (int edge = 0; edge < order.length - 1; edge++) {
            Vec3 from = points[order[edge]];
            Vec3 to = points[order[edge + 1]];
            for (int step = 0; step <= 4; step++) {
                Vec3 point = from.lerp(to, step / 4.0D);
                level.sendParticles(starDust, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    private void spawnFlightQiVfx() {
        // Client trail drawn on even ticks only, and only while moving faster than 0.1 blocks per
        // tick.
        if ((this.tickCount & 1) != 0 || this.getDeltaMovement().lengthSqr() < 0.01D) return;
        // Particles spawn 0.22 blocks behind the projectile and drift slowly backward.
        Vec3 back = this.getDeltaMovement().normalize().scale(-0.22D);
        ParticleOptions trail = this.attackType() == AttackType.BLACK_FLAME
                ? (this.tickCount % 4 == 0 ? ModParticles.BLACK_FLAME_CORE.get() : ModParticles.BLACK_FLAME_EDGE.get())
                : coloredDust(0.72F);
        this.level().addParticle(trail, this.getX() + back.x,
                this.getY() + back.y, this.getZ() + back.z,
                back.x * 0.06D, back.y * 0.06D, back.z * 0.06D);
    }

    private DustParticleOptions coloredDust(float scale) {
        return new DustParticleOptions(new Vector3f(this.trailRed(), this.trailGreen(), this.trailBlue()), scale);
    }

    /**
     * A column of 25 dust points rises 0.65 blocks apart to about 15.6 blocks, then a purely
     * visual bolt is added. If the bolt entity cannot be created, only the particles remain.
     */
    private void spawnVisualLightning(Vec3 position) {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        DustParticleOptions thread = new DustParticleOptions(new Vector3f(0.72F, 0.88F, 1.0F), 0.72F);
        for (int step = 0; step <= 24; step++) {
            serverLevel.sendParticles(thread, position.x, position.y + step * 0.65D, position.z, 1, 0.012D, 0.0D, 0.012D, 0.0D);
        }
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y + 0.12D, position.z, 34, 2.4D, 0.10D, 2.4D, 0.12D);
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(serverLevel);
        if (lightning == null) return;
        lightning.moveTo(position.x, position.y, position.z);
        lightning.setVisualOnly(true);
        serverLevel.addFreshEntity(lightning);
    }

    /**
     * The first call wins. It pins the position, stops motion and physics, and records the impact
     * tick that both sides use for impactAge.
     */
    private void beginImpact(Vec3 position) {
        if (this.impacted()) return;
        this.setPos(position.x, position.y, position.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        this.entityData.set(DATA_IMPACTED, true);
        this.entityData.set(DATA_IMPACT_TICK, this.tickCount);
    }

    private void spawnImpactVfx() {
        int age = this.impactAge();
        if (age >= this.impactVfxTicks()) return;
        if (this.attackType() == AttackType.BLAST_WIND) {
            spawnBlastWindImpactVfx(age);
            return;
        }
        if (this.attackType() == AttackType.BLACK_FLAME) {
            spawnBlackFlameImpactVfx(age);
            return;
        }
        // fade drops linearly from 1 toward 0 over 14 ticks, so at age 7 the spark speed is
        // halved.
        float fade = 1.0F - age / (float) IMPACT_VFX_TICKS;
        // Five sparks per tick for the first 4 ticks, then two.
        int sparks = age < 4 ? 5 : 2;
        for (int i = 0; i < sparks; i++) {
            double theta = this.random.nextDouble() * (float) (Math.PI * 2.0D);
            double y = this.random.nextDouble() * 1.5D - 0.25D;
            // Horizontal spread shrinks as the vertical component grows, floored at sqrt(0.08), so
            // sparks form a rough sphere.
            double horizontal = Math.sqrt(Math.max(0.08D, 1.0D - Math.min(1.0D, y * y * 0.35D)));
            double speed = (0.08D + this.random.nextDouble() * 0.24D) * fade;
            double vx = Math.cos(theta) * horizontal * speed;
            double vy = y * speed + 0.025D;
            double vz = Math.sin(theta) * horizontal * speed;
            this.level().addParticle(coloredDust(i % 2 == 0 ? 0.95F : 0.62F), this.getX(), this.getY(), this.getZ(), vx, vy, vz);
        }
        // The fire-based types add one flame particle per tick during the first 5 ticks.
        if (age < 5 && (this.attackType() == AttackType.FIREBALL
                || this.attackType() == AttackType.SPARK
                || this.attackType() == AttackType.FIRE_PRISON)) {
            this.level().addParticle(ParticleTypes.FLAME, this.getX() + (this.random.nextDouble() - 0.5D) * 0.5D,
                    this.getY() + (this.random.nextDouble() - 0.5D) * 0.5D,
                    this.getZ() + (this.random.nextDouble() - 0.5D) * 0.5D, 0.0D, 0.025D, 0.0D);
        }
    }

    private void spawnBlackFlameImpactVfx(int age) {
        float fade = 1.0F - age / (float) IMPACT_VFX_TICKS;
        // Eight tongues per tick for the first 5 ticks, then three. Every fourth is a spark and
        // the rest alternate core and edge.
        int tongues = age < 5 ? 8 : 3;
        for (int index = 0; index < tongues; index++) {
            double angle = this.random.nextDouble() * (float) (Math.PI * 2.0D);
            double speed = (0.035D + this.random.nextDouble() * 0.150D) * fade;
            ParticleOptions particle = index % 4 == 0
                    ? ModParticles.BLACK_FLAME_SPARK.get()
                    : (index % 2 == 0 ? ModParticles.BLACK_FLAME_CORE.get() : ModParticles.BLACK_FLAME_EDGE.get());
            this.level().addParticle(particle, this.getX(), this.getY(), this.getZ(),
                    Math.cos(angle) * speed, 0.035D + this.random.nextDouble() * 0.090D, Math.sin(angle) * speed);
        }
        if ((age & 1) == 0) {
            this.level().addParticle(ModParticles.BLACK_FLAME_ASH.get(), this.getX(), this.getY(), this.getZ(),
                    (this.random.nextDouble() - 0.5D) * 0.025D, 0.015D, (this.random.nextDouble() - 0.5D) * 0.025D);
        }
    }

    /**
     * Three stages keyed to impact age. Ticks 0 to 6 puff small clouds on even ticks. Ticks 7 to
     * 14 pull dust inward as the ring shrinks from about 3.5 to 0.7 blocks. From tick 15, when the
     * server releases the wind, particles burst outward.
     */
    private void spawnBlastWindImpactVfx(int age) {
        DustParticleOptions cyan = coloredDust(0.64F);
        if (age < 7) {
            if ((age & 1) == 0) this.level().addParticle(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.05D, this.getZ(), 0.0D, 0.005D, 0.0D);
            return;
        }
        if (age < 15) {
            double progress = (age - 7) / 8.0D;
            // Gather particles rise from 5 at age 7 to 12 at age 14.
            int count = 5 + age - 7;
            for (int i = 0; i < count; i++) {
                double angle = this.random.nextDouble() * (float) (Math.PI * 2.0D);
                double radius = 3.5D - progress * 2.8D + this.random.nextDouble() * 0.45D;
                double y = (this.random.nextDouble() - 0.5D) * (1.1D - progress * 0.5D);
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                Vec3 inward = new Vec3(-x, -y * 0.35D, -z).normalize().scale(0.06D + progress * 0.12D);
                this.level().addParticle(cyan, this.getX() + x, this.getY() + y, this.getZ() + z, inward.x, inward.y, inward.z);
            }
            return;
        }
        // Burst progress spans ages 15 to 26 over 12 ticks. Ages 15 to 19 stay below 0.35 and emit
        // 16 particles; later ticks emit 5.
        double progress = (age - 15) / Math.max(1.0D, this.impactVfxTicks() - 15.0D);
        int count = progress < 0.35D ? 16 : 5;
        for (int i = 0; i < count; i++) {
            double angle = this.random.nextDouble() * (float) (Math.PI * 2.0D);
            double speed = 0.16D + this.random.nextDouble() * 0.34D;
            this.level().addParticle(i % 3 == 0 ? ParticleTypes.POOF : cyan, this.getX(),
                    this.getY() + this.random.nextDouble() * 0.35D, this.getZ(), Math.cos(angle) * speed,
                    0.02D + this.random.nextDouble() * 0.10D, Math.sin(angle) * speed);
        }
    }

    public boolean impacted() { return this.entityData.get(DATA_IMPACTED); }

    public int impactAge() {
        int impactTick = this.entityData.get(DATA_IMPACT_TICK);
        // Returns 0 before impact or if the stored tick is ahead of tickCount.
        return impactTick < 0 ? 0 : Math.max(0, this.tickCount - impactTick);
    }

    public int impactVfxTicks() {
        return this.attackType() == AttackType.BLAST_WIND ? 27 : IMPACT_VFX_TICKS;
    }

    @Override
    protected void onHit(HitResult result) {
        // Block hits skip the inherited handling and start the impact at the exact hit location on
        // the server.
        if (result.getType() == HitResult.Type.BLOCK) {
            if (!this.level().isClientSide) explodeAndDiscard(result.getLocation());
            return;
        }
        super.onHit(result);
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!this.level().isClientSide) explodeAndDiscard(result.getLocation());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves the full flight plan so a reloaded projectile resumes its curve, delay and lock.
        tag.putDouble("StartX", this.startX); tag.putDouble("StartY", this.startY); tag.putDouble("StartZ", this.startZ);
        tag.putDouble("TargetX", this.targetX); tag.putDouble("TargetY", this.targetY); tag.putDouble("TargetZ", this.targetZ);
        tag.putDouble("OutwardX", this.outwardX); tag.putDouble("OutwardY", this.outwardY); tag.putDouble("OutwardZ", this.outwardZ);
        tag.putDouble("Speed", this.speed);
        tag.putInt("LaunchDelayTicks", this.launchDelayTicks);
        tag.putInt("FlightTicks", this.flightTicks);
        tag.putInt("AttackType", this.attackType().ordinal());
        tag.putBoolean("Impacted", this.impacted());
        tag.putInt("ImpactTick", this.entityData.get(DATA_IMPACT_TICK));
        tag.putBoolean("DelayedImpactApplied", this.delayedImpactApplied);
        this.targetEntity.ifPresent(uuid -> tag.putUUID("TargetEntity", uuid));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.startX = tag.getDouble("StartX"); this.startY = tag.getDouble("StartY"); this.startZ = tag.getDouble("StartZ");
        this.targetX = tag.getDouble("TargetX"); this.targetY = tag.getDouble("TargetY"); this.targetZ = tag.getDouble("TargetZ");
        this.outwardX = tag.getDouble("OutwardX"); this.outwardY = tag.getDouble("OutwardY"); this.outwardZ = tag.getDouble("OutwardZ");
        // Missing keys fall back to the same defaults as a fresh entity: speed 1.45, impact tick
        // -1 and no locked target.
        this.speed = tag.contains("Speed") ? tag.getDouble("Speed") : 1.45D;
        this.launchDelayTicks = tag.getInt("LaunchDelayTicks");
        this.flightTicks = tag.getInt("FlightTicks");
        this.setAttackType(AttackType.byOrdinal(tag.getInt("AttackType")));
        this.entityData.set(DATA_IMPACTED, tag.getBoolean("Impacted"));
        this.entityData.set(DATA_IMPACT_TICK, tag.contains("ImpactTick") ? tag.getInt("ImpactTick") : -1);
        this.delayedImpactApplied = tag.getBoolean("DelayedImpactApplied");
        this.targetEntity = tag.hasUUID("TargetEntity") ? Optional.of(tag.getUUID("TargetEntity")) : Optional.empty();
        this.setNoGravity(true);
        // Restores the frozen state of a projectile saved mid-impact.
        this.noPhysics = this.impacted();
        this.noCulling = true;
    }

    /**
     * Shorthand that always configures a FIREBALL.
     */
    public void configure(Vec3 target, Vec3 outward, double speed, int launchDelayTicks, LivingEntity targetEntity) {
        configure(target, outward, speed, launchDelayTicks, targetEntity, AttackType.FIREBALL);
    }

    /**
     * Must be called after the entity is positioned, since the current position becomes the curve
     * start. A near-zero outward vector bows straight up 8 blocks; speed is floored at 0.5 and
     * delay at 0.
     */
    public void configure(Vec3 target, Vec3 outward, double speed, int launchDelayTicks, LivingEntity targetEntity, AttackType attackType) {
        this.startX = this.getX(); this.startY = this.getY(); this.startZ = this.getZ();
        this.targetX = target.x; this.targetY = target.y; this.targetZ = target.z;
        Vec3 fixedOutward = outward.lengthSqr() < 0.001D ? new Vec3(0.0D, OUTWARD_CURVE_BLOCKS, 0.0D) : outward.normalize().scale(OUTWARD_CURVE_BLOCKS);
        this.outwardX = fixedOutward.x; this.outwardY = fixedOutward.y; this.outwardZ = fixedOutward.z;
        this.speed = Math.max(0.5D, speed);
        this.launchDelayTicks = Math.max(0, launchDelayTicks);
        this.targetEntity = targetEntity == null ? Optional.empty() : Optional.of(targetEntity.getUUID());
        this.setAttackType(attackType);
        this.setNoGravity(true);
    }

    public AttackType attackType() {
        // Guards calls made before synced data exists by returning FIREBALL.
        if (this.entityData == null) return AttackType.FIREBALL;
        return AttackType.byOrdinal(this.entityData.get(DATA_ATTACK_TYPE));
    }

    public void setAttackType(AttackType attackType) {
        // null is stored as FIREBALL.
        this.entityData.set(DATA_ATTACK_TYPE, (attackType == null ? AttackType.FIREBALL : attackType).ordinal());
    }

    public float trailRed() { return this.attackType().red(); }
    public float trailGreen() { return this.attackType().green(); }
    public float trailBlue() { return this.attackType().blue(); }

    @Override
    public Entity forcefieldOwner() {
        return this.getOwner();
    }

    @Override
    public Vec3 forcefieldMovement() {
        return this.getDeltaMovement();
    }

    @Override
    public float forcefieldBarrierDamage() {
        // Barrier damage is at least 1, so SPIRIT_SEAL's 0 still counts as 1 against a forcefield.
        return Math.max(1.0F, this.attackType().damage());
    }
}
