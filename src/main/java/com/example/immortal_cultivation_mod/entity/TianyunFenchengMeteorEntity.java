/*
 * A meteor projectile that hovers through a warning window and then descends along a smoothstep
 * curve from a point high above its target to the target height. When it meets a block or reaches
 * its scheduled tick, it runs a one-time impact on the server: enemy damage and knockback, a
 * terrain-only explosion, fire placement, particles and sounds. It then stays in place, smoking
 * and re-igniting the crater until its linger time runs out, and discards itself. The server
 * drives movement, while synced data (target height, charge, impacted flag, impact tick) lets the
 * client draw the approach or lingering effects. The charge scale picks between normal and
 * full-charge values for timing, radii, power and particle counts.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 天陨焚城的流星。
 *
 * <p>预警后从高空落向目标点；撞击时伤害并击飞敌人、炸毁地形并点燃陨坑，随后在原地持续冒烟燃烧一段时间。</p>
 */
public final class TianyunFenchengMeteorEntity extends Projectile implements ForcefieldInterceptable {
    /**
     * Tick thresholds compared against tickCount: a normal meteor waits until tick 10 and lands by
     * tick 50. A full-charge meteor starts moving at tick 0 and lands by tick 60.
     */
    public static final int NORMAL_IMPACT_TICK = 50;
    public static final int FULL_IMPACT_TICK = 60;
    public static final int NORMAL_WARNING_START = 10;
    /**
     * Linger durations are compared against impactAge(), not tickCount, so they count from the
     * moment of impact.
     */
    public static final int NORMAL_LINGER_TICKS = 120;
    public static final int FULL_LINGER_TICKS = 220;

    /**
     * Synced so client-side effects can read the target height, charge and impact state.
     * DATA_IMPACT_TICK holds the tickCount at impact and stays -1 until then.
     */
    private static final EntityDataAccessor<Float> DATA_TARGET_Y = SynchedEntityData.defineId(TianyunFenchengMeteorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.defineId(TianyunFenchengMeteorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_IMPACTED = SynchedEntityData.defineId(TianyunFenchengMeteorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_IMPACT_TICK = SynchedEntityData.defineId(TianyunFenchengMeteorEntity.class, EntityDataSerializers.INT);
    private static final DustParticleOptions RED_ORANGE_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.13F, 0.015F), 1.8F);
    private static final DustParticleOptions WHITE_CORE_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.91F, 0.60F), 2.4F);
    /**
     * Passed to SpellDestruction.explode so the blast breaks blocks under the default rules but
     * gives entities no damage and no knockback. Entity effects come only from damageAndLaunch.
     */
    private static final ExplosionDamageCalculator TERRAIN_ONLY = new ExplosionDamageCalculator() {
        @Override public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }
        @Override public float getKnockbackMultiplier(Entity entity) { return 0.0F; }
        @Override public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos position, BlockState state, float power) {
            return super.shouldBlockExplode(explosion, level, position, state, power);
        }
    };

    /**
     * Server-side only and not synced. A value of 0.0 is treated as unset and is rebuilt from
     * targetY plus 44 (full charge) or 36.
     */
    private double startY;

    /**
     * Gravity and physics are off so the entity moves only through the explicit setPos calls in
     * tick. noCulling lets it render without view-frustum culling.
     */
    public TianyunFenchengMeteorEntity(EntityType<? extends TianyunFenchengMeteorEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * The charge must be set before startY is computed, because fullyCharged() reads it. For
     * example, a full-charge target at y=64 spawns at y=108.
     */
    public TianyunFenchengMeteorEntity(ServerLevel level, LivingEntity owner, Vec3 target, float chargeScale) {
        this(ModEntities.TIANYUN_FENCHENG_METEOR.get(), level);
        setOwner(owner);
        setChargeScale(chargeScale);
        setTargetY(target.y);
        this.startY = target.y + (fullyCharged() ? 44.0 : 36.0);
        setPos(target.x, startY, target.z);
        NpcProfile.markNpcOwnedEffect(this, owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TARGET_Y, 0.0F);
        builder.define(DATA_CHARGE, 1.0F);
        builder.define(DATA_IMPACTED, false);
        builder.define(DATA_IMPACT_TICK, -1);
    }

    /**
     * Clamped on both read and write, so values loaded from saves or set by callers stay in range.
     */
    public float chargeScale() { return SpellCharge.clamp(entityData.get(DATA_CHARGE)); }
    public void setChargeScale(float value) { entityData.set(DATA_CHARGE, SpellCharge.clamp(value)); }
    public boolean fullyCharged() { return SpellCharge.isFull(chargeScale()); }
    public double targetY() { return entityData.get(DATA_TARGET_Y); }
    private void setTargetY(double value) { entityData.set(DATA_TARGET_Y, (float) value); }
    public boolean impacted() { return entityData.get(DATA_IMPACTED); }
    /**
     * Returns 0 before impact. After impact it returns the ticks elapsed since the impact tick,
     * floored at 0.
     */
    public int impactAge() { int impact = entityData.get(DATA_IMPACT_TICK); return impact < 0 ? 0 : Math.max(0, tickCount - impact); }
    public int impactTick() { return fullyCharged() ? FULL_IMPACT_TICK : NORMAL_IMPACT_TICK; }
    public int warningStartTick() { return fullyCharged() ? 0 : NORMAL_WARNING_START; }
    public float blastRadius() { return fullyCharged() ? 26.0F : 20.0F; }
    public float meteorRadius() { return fullyCharged() ? 3.6F : 2.8F; }

    @Override
    public void tick() {
        super.tick();
        // Reasserted every tick so nothing else pushes the meteor off its scripted path.
        setNoGravity(true);
        noPhysics = true;
        // Rebuilds startY when it was never set, such as an entity created through the type
        // constructor alone.
        if (startY == 0.0) startY = targetY() + (fullyCharged() ? 44.0 : 36.0);
        Entity owner = getOwner();
        // The ownership check runs before any movement or impact, so an orphaned effect disappears
        // without landing.
        if (!level().isClientSide) { NpcProfile.markNpcOwnedEffect(this, owner); if (NpcProfile.isOrphanedNpcEffect(this, owner)) { discard(); return; } }
        // After impact the meteor is frozen and only runs lingering effects. The server discards
        // it once the linger time (120 or 220 ticks) has passed.
        if (impacted()) {
            setDeltaMovement(Vec3.ZERO);
            tickLingeringEffects();
            if (!level().isClientSide && impactAge() >= (fullyCharged() ? FULL_LINGER_TICKS : NORMAL_LINGER_TICKS)) discard();
            return;
        }
        // The client only draws particles. Position changes come from the server.
        if (level().isClientSide) { spawnClientApproachVfx(); return; }
        int warningStart = warningStartTick();
        if (tickCount < warningStart) { setDeltaMovement(Vec3.ZERO); return; }
        // Progress runs from the first moving tick to impactTick. For a normal meteor the span is
        // 40, so tick 10 gives 1/40 and tick 49 gives 1.0. Math.max guards against a zero span.
        double progress = Mth.clamp((tickCount - warningStart + 1.0) / Math.max(1.0, impactTick() - warningStart), 0.0, 1.0);
        // Smoothstep easing starts and ends slowly. For example, progress 0.25 gives 0.156 and 0.5
        // gives 0.5.
        double eased = progress * progress * (3.0 - 2.0 * progress);
        // The descent ends one meteor radius above the target, so the sphere's lower edge sits at
        // target height instead of its center.
        double impactCenterY = targetY() + meteorRadius();
        Vec3 previous = position();
        Vec3 next = new Vec3(getX(), Mth.lerp(eased, startY, impactCenterY), getZ());
        setDeltaMovement(next.subtract(previous));
        // A forcefield can stop the meteor before the block test. The meteor is then discarded
        // without any impact.
        if (ForcefieldCenterBehavior.interceptProjectileImpact(this, next)) { discard(); return; }
        // Traces this tick's movement segment against block colliders, since the meteor has
        // physics off. A hit lands the impact at the hit point.
        BlockHitResult hit = level().clip(new ClipContext(previous, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) { impact(hit.getLocation()); return; }
        setPos(next.x, next.y, next.z);
        // Marks the new velocity and position for syncing to clients.
        hasImpulse = true;
        hurtMarked = true;
        // Fallback for when the curve finishes without a block hit: impact happens at target
        // height directly below the meteor.
        if (tickCount >= impactTick()) impact(new Vec3(getX(), targetY(), getZ()));
    }

    private void impact(Vec3 impactCenter) {
        // Guards against a second impact and against running on the client.
        if (impacted() || !(level() instanceof ServerLevel serverLevel)) return;
        Entity owner = getOwner();
        // Without a living, non-orphaned owner, the meteor is discarded with no damage or
        // explosion.
        if (!(owner instanceof LivingEntity living) || NpcProfile.isOrphanedNpcEffect(this, living)) { discard(); return; }
        // The flag is set first so later ticks take the lingering branch. The impact tick anchors
        // impactAge.
        entityData.set(DATA_IMPACTED, true); entityData.set(DATA_IMPACT_TICK, tickCount);
        setPos(impactCenter.x, impactCenter.y, impactCenter.z); setDeltaMovement(Vec3.ZERO);
        damageAndLaunch(serverLevel, living, impactCenter);
        // Explosion power is 24 at full charge and 18 otherwise. Block breaking goes through
        // SpellDestruction with the owner as source.
        float power = fullyCharged() ? 24.0F : 18.0F;
        SpellDestruction.explode(serverLevel, living, null, TERRAIN_ONLY, impactCenter, power, true, Level.ExplosionInteraction.BLOCK);
        // Places fire once here with 110 or 70 attempts. Lingering ticks add smaller batches
        // later.
        igniteCrater(serverLevel, impactCenter, fullyCharged() ? 110 : 70);
        spawnImpactVfx(serverLevel, impactCenter);
        serverLevel.playSound(null, BlockPos.containing(impactCenter), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, fullyCharged() ? 4.0F : 3.2F, fullyCharged() ? 0.52F : 0.62F);
        serverLevel.playSound(null, BlockPos.containing(impactCenter), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 2.4F, 0.48F);
    }

    /**
     * The query box spans the blast radius horizontally and 18 blocks vertically, and the loop
     * then trims it to a horizontal circle. With a normal radius of 20 and core radius of 3, a
     * target 2.5 blocks away takes 1600×charge base damage. One 10 blocks away takes 700×charge.
     */
    private void damageAndLaunch(ServerLevel serverLevel, LivingEntity owner, Vec3 center) {
        float radius = blastRadius(); float coreRadius = fullyCharged() ? 4.0F : 3.0F; float charge = chargeScale();
        AABB area = new AABB(center, center).inflate(radius, 18.0, radius);
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate != owner && candidate.isAlive() && NpcProfile.isCombatEnemy(owner, candidate))) {
            double horizontalSq = horizontalDistanceSqr(target.position(), center);
            // The box corners lie outside the circle, so targets there are skipped.
            if (horizontalSq > radius * radius) continue;
            boolean core = horizontalSq <= coreRadius * coreRadius;
            float base = core ? 1600.0F * charge : 700.0F * charge;
            target.hurt(damageSources().indirectMagic(this, owner), SpellDamageHelper.damage(owner, base, ModSpells.get("tianyun_fencheng")));
            target.igniteForSeconds(fullyCharged() ? 12.0F : 8.0F);
            Vec3 horizontal = new Vec3(target.getX() - center.x, 0.0, target.getZ() - center.z);
            // A target exactly at the center would give a zero vector to normalize, so it is
            // pushed along +X instead.
            horizontal = horizontal.lengthSqr() < 1.0e-5 ? new Vec3(1.0, 0.0, 0.0) : horizontal.normalize();
            double horizontalPower = (core ? 2.7 : 1.75) * (fullyCharged() ? 1.3 : 1.0);
            // Targets that are airborne or more than 2 blocks above the center are slammed down
            // (-2.2, or -3.0 at full charge). Grounded targets are lifted by 1.15 in the core and
            // 0.65 outside it.
            boolean inAir = !target.onGround() || target.getY() > center.y + 2.0;
            double verticalPower = inAir ? (fullyCharged() ? -3.0 : -2.2) : (core ? 1.15 : 0.65);
            // Keeps a quarter of the target's existing velocity, then adds the outward and
            // vertical push.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.25).add(horizontal.scale(horizontalPower)).add(0.0, verticalPower, 0.0));
            target.hasImpulse = true; target.hurtMarked = true;
            // Only core targets are dazed, for 50 ticks at full charge or 34 otherwise.
            if (core) target.addEffect(new MobEffectInstance(ModEffects.DAZE, fullyCharged() ? 50 : 34, 0, false, true, true));
        }
    }

    /**
     * One burst on the server through sendParticles. Spreads scale with blastRadius, so a
     * full-charge blast covers a wider area.
     */
    private void spawnImpactVfx(ServerLevel level, Vec3 center) {
        float radius = blastRadius();
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 1.0, center.z, fullyCharged() ? 7 : 5, 1.2, 1.2, 1.2, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5, center.z, fullyCharged() ? 6 : 4, 2.0, 1.0, 2.0, 0.0);
        level.sendParticles(WHITE_CORE_DUST, center.x, center.y + 0.8, center.z, 150, 2.4, 2.4, 2.4, 0.22);
        level.sendParticles(ModParticles.METHOD_QI_FIRE.get(), center.x, center.y + 0.6, center.z, fullyCharged() ? 440 : 320, radius * 0.45, 3.4, radius * 0.45, 0.34);
        level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), center.x, center.y + 0.3, center.z, fullyCharged() ? 400 : 300, radius * 0.55, 2.4, radius * 0.55, 0.30);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState()), center.x, center.y + 1.2, center.z, fullyCharged() ? 520 : 380, radius * 0.52, 4.8, radius * 0.52, 0.55);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y + 2.0, center.z, fullyCharged() ? 260 : 200, radius * 0.50, 5.4, radius * 0.50, 0.13);
        SpellImpactParticles.shockRing(level, center.add(0.0, 0.20, 0.0), ModParticles.METHOD_QI_FIRE.get(), radius, fullyCharged() ? 132 : 104, 0.48);
        SpellImpactParticles.shockRing(level, center.add(0.0, 0.10, 0.0), ParticleTypes.CLOUD, radius, fullyCharged() ? 148 : 116, 0.58);
    }

    private void tickLingeringEffects() {
        if (level().isClientSide) { spawnClientLingeringVfx(); return; }
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Smoke puffs every 8 ticks of impact age. Fire is re-placed every 20 ticks with fewer
        // attempts (24 or 15) than the first ignition.
        if (impactAge() % 8 == 0) serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, getX(), getY() + 1.0, getZ(), fullyCharged() ? 10 : 7, blastRadius() * 0.28, 1.0, blastRadius() * 0.28, 0.035);
        if (impactAge() % 20 == 0) igniteCrater(serverLevel, position(), fullyCharged() ? 24 : 15);
    }

    private void igniteCrater(ServerLevel level, Vec3 center, int attempts) {
        // Fire placement is skipped entirely when the owner's spell block-breaking setting is off.
        if (!BlockBreakingSettings.enabled(getOwner(), BlockBreakingSettings.Category.SPELLS)) return;
        double radius = blastRadius();
        for (int i = 0; i < attempts; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root of a uniform value spreads samples evenly over the disc's area
            // instead of bunching them near the center.
            double distance = Math.sqrt(random.nextDouble()) * radius;
            int x = Mth.floor(center.x + Math.cos(angle) * distance); int z = Mth.floor(center.z + Math.sin(angle) * distance);
            // Scans downward from 5 above the center, stopping at a block with a collision shape.
            // It goes at most 12 below the center and never under the world's minimum build
            // height.
            BlockPos mutable = new BlockPos(x, Mth.floor(center.y) + 5, z); int lowest = Math.max(level.getMinBuildHeight(), Mth.floor(center.y) - 12);
            while (mutable.getY() > lowest && level.getBlockState(mutable).getCollisionShape(level, mutable).isEmpty()) mutable = mutable.below();
            BlockPos firePos = mutable.above();
            // Fire lands only in an air block where fire can survive. Flag 3 triggers block
            // updates and sends the change to clients.
            if (level.getBlockState(firePos).isAir() && Blocks.FIRE.defaultBlockState().canSurvive(level, firePos)) level.setBlock(firePos, Blocks.FIRE.defaultBlockState(), 3);
        }
    }

    /**
     * Before the warning starts, only the meteor shell is drawn. After it starts, ground markers
     * inside the blast radius and falling dust 12 to 24 blocks above the target show where it will
     * land.
     */
    private void spawnClientApproachVfx() {
        if (tickCount >= warningStartTick()) {
            double radius = blastRadius(); int markerCount = fullyCharged() ? 18 : 14;
            for (int i = 0; i < markerCount; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0; double distance = Math.sqrt(random.nextDouble()) * radius;
                level().addParticle(i % 3 == 0 ? RED_ORANGE_DUST : ModParticles.METHOD_QI_FIRE.get(), getX() + Math.cos(angle) * distance, targetY() + 0.08, getZ() + Math.sin(angle) * distance, 0.0, 0.02, 0.0);
            }
            for (int i = 0; i < 4; i++) {
                level().addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, i % 2 == 0 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState()), getX() + random.nextGaussian() * blastRadius() * 0.45, targetY() + 12.0 + random.nextDouble() * 12.0, getZ() + random.nextGaussian() * blastRadius() * 0.45, 0.0, -0.35, 0.0);
            }
        }
        float radius = meteorRadius();
        for (int i = 0; i < 16; i++) {
            // A height chosen evenly in [-r, r] and a ring radius of sqrt(r² − y²) place each
            // point on the sphere's surface around the meteor.
            double angle = random.nextDouble() * Math.PI * 2.0; double y = (random.nextDouble() * 2.0 - 1.0) * radius; double r = Math.sqrt(Math.max(0.0, radius * radius - y * y));
            level().addParticle(i % 3 == 0 ? ParticleTypes.FLAME : ModParticles.METHOD_QI_FIRE.get(), getX() + Math.cos(angle) * r, getY() + y, getZ() + Math.sin(angle) * r, 0.0, 0.04, 0.0);
        }
        level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX() + random.nextGaussian() * 0.8, getY() + radius, getZ() + random.nextGaussian() * 0.8, 0.0, 0.28, 0.0);
    }

    private void spawnClientLingeringVfx() {
        // Tall smoke is added only on even ticks, halving its rate, while three embers fall each
        // tick inside the blast radius.
        if ((tickCount & 1) == 0) level().addParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, getX() + random.nextGaussian() * blastRadius() * 0.20, getY() + 0.4 + random.nextDouble() * 2.0, getZ() + random.nextGaussian() * blastRadius() * 0.20, random.nextGaussian() * 0.015, 0.11, random.nextGaussian() * 0.015);
        for (int i = 0; i < 3; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0; double distance = random.nextDouble() * blastRadius();
            level().addParticle(i == 0 ? RED_ORANGE_DUST : ModParticles.METHOD_QI_FIRE.get(), getX() + Math.cos(angle) * distance, getY() + 0.12, getZ() + Math.sin(angle) * distance, 0.0, 0.012, 0.0);
        }
    }

    /**
     * Squared distance in the XZ plane only, so height differences don't affect blast or core
     * membership.
     */
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) { double dx = first.x - second.x; double dz = first.z - second.z; return dx * dx + dz * dz; }
    @Override public Entity forcefieldOwner() { return getOwner(); }
    @Override public Vec3 forcefieldMovement() { return getDeltaMovement(); }
    /**
     * The barrier damage value reported to forcefields is 3200 at full charge and 1600 otherwise.
     */
    @Override public float forcefieldBarrierDamage() { return fullyCharged() ? 3_200.0F : 1_600.0F; }
    /**
     * The meteor never hits entities through projectile collision. All entity effects go through
     * damageAndLaunch.
     */
    @Override protected boolean canHitEntity(Entity entity) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }

    /**
     * Age is saved so tickCount-based timing, including the stored ImpactTick, lines up again
     * after reload.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("TargetY", (float) targetY()); tag.putFloat("Charge", chargeScale()); tag.putBoolean("Impacted", impacted()); tag.putInt("ImpactTick", entityData.get(DATA_IMPACT_TICK)); tag.putInt("Age", tickCount); tag.putDouble("StartY", startY); }
    /**
     * Charge is restored before StartY because the fallback for older saves without StartY depends
     * on fullyCharged().
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { setTargetY(tag.getFloat("TargetY")); setChargeScale(tag.getFloat("Charge")); entityData.set(DATA_IMPACTED, tag.getBoolean("Impacted")); entityData.set(DATA_IMPACT_TICK, tag.getInt("ImpactTick")); tickCount = tag.getInt("Age"); startY = tag.contains("StartY") ? tag.getDouble("StartY") : targetY() + (fullyCharged() ? 44.0 : 36.0); }
}
