/*
 * Runs one of two petal techniques as a projectile that never collides on its own, with the
 * technique chosen by a synced kind value. On the server, tick dispatches by kind. Luohua gathers
 * at the caster's palm, curves toward a target stored by UUID, then locks onto that target and
 * fires four timed damage waves. Baihua stays where it was placed as a 6-block flower field that
 * slows and pulls enemies and fires eight waves. The client only reads the synced kind, charge,
 * orbit start and age to draw particles. Every hit goes through damageWave, which first checks
 * block line of sight and forcefield interception, and the state survives saving through NBT.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Forcefield code reads the owner, movement and barrier damage through the overrides near the end
 * of the class, so intercepting this entity costs the barrier a charge-scaled amount.
 */
public final class PetalTechniqueEntity extends Projectile implements ForcefieldInterceptable {
    public enum Kind {
        LUOHUA_CHANSHEN, BAIHUA_ZANG;
        /**
         * floorMod maps any int to a valid constant, so a negative or out-of-range id from NBT
         * cannot throw. For example, 2 gives LUOHUA_CHANSHEN and -1 gives BAIHUA_ZANG.
         */
        static Kind byId(int id) { Kind[] values = values(); return values[Math.floorMod(id, values.length)]; }
    }

    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(PetalTechniqueEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.defineId(PetalTechniqueEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET = SynchedEntityData.defineId(PetalTechniqueEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Holds -1 while not orbiting; otherwise it holds the tickCount at which the orbit began,
     * which effectAge uses as its zero.
     */
    private static final EntityDataAccessor<Integer> DATA_ORBIT_START = SynchedEntityData.defineId(PetalTechniqueEntity.class, EntityDataSerializers.INT);
    /**
     * The highest wave number already fired. A wave fires only when its number is greater than
     * this, so each wave lands once, even after a reload, because the value is saved.
     */
    private static final EntityDataAccessor<Integer> DATA_LAST_WAVE = SynchedEntityData.defineId(PetalTechniqueEntity.class, EntityDataSerializers.INT);

    private static final DustParticleOptions PINK = new DustParticleOptions(new Vector3f(1.0F, 0.48F, 0.72F), 1.15F);
    private static final DustParticleOptions PALE_PINK = new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.91F), 0.92F);
    private static final DustParticleOptions PALE_PURPLE = new DustParticleOptions(new Vector3f(0.78F, 0.56F, 1.0F), 0.92F);
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.94F), 0.88F);

    /**
     * The point that flight range is measured from. While gathering, the palm position keeps
     * rewriting it.
     */
    private double launchX;
    private double launchY;
    private double launchZ;
    /**
     * The target's box-center x and z and its feet y when the orbit began. These values are not
     * synced, so they reach the client neither from the server nor through NBT.
     */
    private double orbitAnchorX;
    private double orbitAnchorY;
    private double orbitAnchorZ;

    /**
     * Gravity and physics are switched off here and again on every tick, because movement is done
     * by setPos instead of the physics step.
     */
    public PetalTechniqueEntity(EntityType<? extends PetalTechniqueEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Returns null if the entity type cannot be created. It does not add the entity to the level.
     * The start point uses the same palm formula as followCasterPalm.
     */
    public static PetalTechniqueEntity createLuohua(ServerLevel level, LivingEntity owner, LivingEntity target, float charge) {
        PetalTechniqueEntity petals = ModEntities.PETAL_TECHNIQUE.get().create(level);
        if (petals == null) return null;
        petals.setOwner(owner);
        petals.setKind(Kind.LUOHUA_CHANSHEN);
        petals.setChargeScale(charge);
        petals.setTarget(target);
        // The right vector is look × up. Looking along +Z gives (-1, 0, 0). Looking straight up or
        // down gives a near-zero vector, so +X is used in its place.
        Vec3 right = owner.getLookAngle().cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 start = owner.getEyePosition().add(owner.getLookAngle().scale(0.55)).add(right.scale(0.32)).add(0, -0.28, 0);
        petals.setPos(start.x, start.y, start.z);
        petals.setLaunchOrigin(start);
        NpcProfile.markNpcOwnedEffect(petals, owner);
        return petals;
    }

    /**
     * A Baihua field has no target. It stays at the given center for its whole life, and that
     * center also serves as its launch origin.
     */
    public static PetalTechniqueEntity createBaihua(ServerLevel level, LivingEntity owner, Vec3 center, float charge) {
        PetalTechniqueEntity field = ModEntities.PETAL_TECHNIQUE.get().create(level);
        if (field == null) return null;
        field.setOwner(owner);
        field.setKind(Kind.BAIHUA_ZANG);
        field.setChargeScale(charge);
        field.setPos(center.x, center.y, center.z);
        field.setLaunchOrigin(center);
        NpcProfile.markNpcOwnedEffect(field, owner);
        return field;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, Kind.LUOHUA_CHANSHEN.ordinal());
        builder.define(DATA_CHARGE, 1.0F);
        builder.define(DATA_TARGET, Optional.empty());
        builder.define(DATA_ORBIT_START, -1);
        builder.define(DATA_LAST_WAVE, 0);
    }

    public Kind kind() { return Kind.byId(entityData.get(DATA_KIND)); }
    private void setKind(Kind kind) { entityData.set(DATA_KIND, (kind == null ? Kind.LUOHUA_CHANSHEN : kind).ordinal()); }
    /**
     * The charge is clamped both when written and when read, so a value from NBT or sync always
     * falls in SpellCharge's range.
     */
    public float chargeScale() { return SpellCharge.clamp(entityData.get(DATA_CHARGE)); }
    private void setChargeScale(float charge) { entityData.set(DATA_CHARGE, SpellCharge.clamp(charge)); }
    private void setTarget(LivingEntity target) { entityData.set(DATA_TARGET, target == null ? Optional.empty() : Optional.of(target.getUUID())); }
    public boolean orbiting() { return entityData.get(DATA_ORBIT_START) >= 0; }
    // Luohua counts its age from the moment it starts orbiting; otherwise the plain tick count is used.
    public int effectAge() { int start = entityData.get(DATA_ORBIT_START); return kind() == Kind.LUOHUA_CHANSHEN && start >= 0 ? Math.max(0, tickCount - start) : tickCount; }
    public int lastWave() { return entityData.get(DATA_LAST_WAVE); }
    /**
     * The fixed field radius shared by the target search, the wave particles and the client
     * particle disk.
     */
    public float fieldRadius() { return 6.0F; }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        this.noPhysics = true;
        Entity ownerEntity = getOwner();
        if (!level().isClientSide) {
            // Ownership is re-marked every server tick, before the orphan check below reads it.
            NpcProfile.markNpcOwnedEffect(this, ownerEntity);
            // An owner that is gone, not living or counted as orphaned ends the effect at once,
            // with no scatter particles.
            if (!(ownerEntity instanceof LivingEntity owner) || NpcProfile.isOrphanedNpcEffect(this, owner)) {
                discard();
                return;
            }
            if (kind() == Kind.LUOHUA_CHANSHEN) tickLuohuaServer((ServerLevel) level(), owner);
            else tickBaihuaServer((ServerLevel) level(), owner);
        } else {
            // The client never moves the entity or deals damage; it only draws particles from the
            // synced data.
            spawnClientVfx();
        }
    }

    private void tickLuohuaServer(ServerLevel level, LivingEntity owner) {
        // The target is looked up by UUID on every tick. An unloaded, missing or dead target ends
        // the technique with a scatter.
        LivingEntity target = resolveTarget(level);
        if (target == null || !target.isAlive()) { scatterAndDiscard(level); return; }
        if (!orbiting()) {
            // Gathers at the caster's palm for the first few ticks before flying off.
            if (tickCount < 8) {
                // During ticks below 8 the petals stay pinned to the palm with no velocity. The
                // chime plays only on tick 1.
                followCasterPalm(owner);
                setDeltaMovement(Vec3.ZERO);
                if (tickCount == 1) level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65F, 1.62F);
                return;
            }
            Vec3 targetCenter = target.getBoundingBox().getCenter();
            Vec3 desiredDirection = targetCenter.subtract(position());
            // 2.1025 is 1.45 squared, so coming within 1.45 blocks of the target's center switches
            // to orbiting instead of moving.
            if (desiredDirection.lengthSqr() < 2.1025) { beginOrbit(target); return; }
            desiredDirection = desiredDirection.normalize();
            // On the first flight tick the velocity is still zero from the gathering phase, so the
            // direction to the target is used directly.
            Vec3 currentDirection = getDeltaMovement().lengthSqr() < 1.0E-6 ? desiredDirection : getDeltaMovement().normalize();
            // Blending 78% of the current heading with 22% toward the target makes the flight
            // curve in over several ticks rather than turn sharply. The speed is then fixed at
            // 1.28 blocks per tick.
            Vec3 curvedDirection = currentDirection.scale(0.78).add(desiredDirection.scale(0.22)).normalize();
            double speed = 1.28;
            Vec3 movement = curvedDirection.scale(speed);
            Vec3 desired = position().add(movement);
            setDeltaMovement(movement);
            // The forcefield is checked before blocks. If the flight is intercepted, the entity
            // vanishes without the petal scatter.
            if (ForcefieldCenterBehavior.interceptProjectileImpact(this, desired)) { discard(); return; }
            // Only block colliders are traced, and fluids are ignored, so water does not stop the
            // petals.
            BlockHitResult obstruction = level.clip(new ClipContext(position(), desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (obstruction.getType() == HitResult.Type.BLOCK) { scatterAndDiscard(level); return; }
            // noPhysics means nothing moves the entity for it, so the position is set by hand.
            // hasImpulse asks for the motion to be sent to clients.
            setPos(desired.x, desired.y, desired.z);
            hasImpulse = true;
            // The flight fails beyond 14 blocks from launch (196 is 14 squared) or after tick 48.
            // At 1.28 blocks per tick, 14 blocks take about 11 ticks of straight flight.
            if (distanceFromLaunchSqr() > 196.0 || tickCount > 48) scatterAndDiscard(level);
            return;
        }
        // A 3D distance to the anchor above 6 blocks (36 is 6 squared) breaks the hold. Because
        // the anchor y is the target's feet, a rise of more than 6 blocks also counts.
        if (target.position().distanceToSqr(orbitAnchorX, orbitAnchorY, orbitAnchorZ) > 36.0) { scatterAndDiscard(level); return; }
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        setPos(targetCenter.x, targetCenter.y, targetCenter.z); setDeltaMovement(Vec3.ZERO);
        // A 40-tick slow at amplifier 19 is reapplied every tick, so it stays on for the whole
        // orbit.
        target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 40, 19, false, true, true));
        // Waves fire at orbit ages 3, 11, 19 and 31. Every other age maps to 0, which never
        // exceeds the stored wave number.
        int age = effectAge(); int nextWave = age == 3 ? 1 : age == 11 ? 2 : age == 19 ? 3 : age == 31 ? 4 : 0;
        if (nextWave > entityData.get(DATA_LAST_WAVE)) {
            entityData.set(DATA_LAST_WAVE, nextWave);
            damageWave(level, owner, target, 25.0F, "luohua_chanshen");
            emitLuohuaWave(level, target, nextWave);
            // The last wave also knocks the target horizontally away from the owner. The knock is
            // skipped when the two share x and z, because that direction would have no length.
            if (nextWave == 4) {
                Vec3 away = horizontal(target.position().subtract(owner.position()));
                if (away.lengthSqr() > 1.0E-6) { away = away.normalize(); target.push(away.x * 0.48, 0.08, away.z * 0.48); target.hurtMarked = true; }
            }
        }
        // The orbit ends at age 40, nine ticks after the final wave.
        if (age >= 40) scatterAndDiscard(level);
    }

    private void tickBaihuaServer(ServerLevel level, LivingEntity owner) {
        // The timeline runs as follows: a chime at tick 1, a shock ring at tick 24, slowing and
        // pulling from tick 24 to 100, a wave every 10 ticks from 30 to 100, and removal at tick
        // 140.
        if (tickCount == 1) level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.1F, 1.32F);
        if (tickCount == 24) {
            SpellImpactParticles.shockRing(level, position().add(0, 0.15, 0), ModParticles.METHOD_QI_WIND.get(), 5.5, 72, 0.20);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WIND_CHARGE_BURST, SoundSource.PLAYERS, 1.4F, 0.82F);
        }
        // While the field is active, enemies inside it are slowed and drawn toward the center.
        if (tickCount >= 24 && tickCount <= 100) {
            for (LivingEntity target : flowerFieldTargets(level, owner)) {
                Vec3 source = position().add(0, 0.55, 0);
                // A target behind blocks, or behind a forcefield that intercepts a strength-1
                // path, is neither slowed nor pulled this tick.
                if (!hasClearPath(level, source, target.getBoundingBox().getCenter())) continue;
                if (ForcefieldCenterBehavior.interceptAttackPath(owner, source, target.getBoundingBox().getCenter(), 1.0F)) continue;
                // A short 10-tick slow at amplifier 29 is refreshed each tick, so it wears off
                // soon after the target leaves the field.
                target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 10, 29, false, false, true));
                Vec3 pull = horizontal(position().subtract(target.position()));
                // 0.16 is 0.4 squared, so targets within 0.4 blocks of the center are not pulled,
                // which avoids jitter around the middle. Everyone else is pulled at 0.055 per
                // tick.
                if (pull.lengthSqr() > 0.16) { pull = pull.normalize().scale(0.055); target.push(pull.x, 0.0, pull.z); target.hurtMarked = true; }
            }
        }
        int wave = baihuaWaveAt(tickCount);
        if (wave > entityData.get(DATA_LAST_WAVE)) {
            entityData.set(DATA_LAST_WAVE, wave);
            // Each wave searches for targets again and hits each one at base damage 80, and each
            // hit is still subject to its own line-of-sight and forcefield checks.
            for (LivingEntity target : flowerFieldTargets(level, owner)) damageWave(level, owner, target, 80.0F, "baihua_zang");
            emitBaihuaWave(level, wave);
        }
        // Removal here is a plain discard, not scatterAndDiscard.
        if (tickCount >= 140) discard();
    }

    /**
     * Matches exact ages only, because it is checked once per tick. Tick 30 gives wave 1, tick 100
     * gives wave 8, and any age in between gives 0.
     */
    private static int baihuaWaveAt(int age) {
        return switch (age) {
            case 30 -> 1;
            case 40 -> 2;
            case 50 -> 3;
            case 60 -> 4;
            case 70 -> 5;
            case 80 -> 6;
            case 90 -> 7;
            case 100 -> 8;
            default -> 0;
        };
    }

    private void damageWave(ServerLevel level, LivingEntity owner, LivingEntity target, float baseDamage, String spellId) {
        Vec3 source = position().add(0, 0.5, 0);
        Vec3 destination = target.getBoundingBox().getCenter();
        if (!hasClearPath(level, source, destination)) return;
        // The base damage is passed as the path strength, so a forcefield weighs the wave before
        // charge and spell scaling.
        if (ForcefieldCenterBehavior.interceptAttackPath(owner, source, destination, baseDamage)) return;
        // Each wave bypasses hurt cooldown; restore it if the hit did not land.
        int priorInvulnerability = target.invulnerableTime;
        // Clearing the cooldown lets waves a few ticks apart all land. When hurt fails, the old
        // value is put back so this entity does not strip another source's protection.
        target.invulnerableTime = 0;
        // The base damage is first scaled by the charge through SpellCharge, then adjusted for the
        // owner and the spell definition by SpellDamageHelper.
        float damage = SpellDamageHelper.damage(owner, SpellCharge.damage(baseDamage, chargeScale()), ModSpells.get(spellId));
        // This entity is the direct source of the indirect magic damage and the owner is its
        // cause.
        if (!target.hurt(damageSources().indirectMagic(this, owner), damage)) target.invulnerableTime = priorInvulnerability;
    }

    /**
     * The box reaches 6 blocks horizontally and 4 vertically, and the filter then trims it to a
     * horizontal circle. A target at x and z offsets of 5 and 5 lies in the box but is dropped,
     * because 50 is greater than 36.
     */
    private List<LivingEntity> flowerFieldTargets(ServerLevel level, LivingEntity owner) {
        double radius = fieldRadius();
        AABB bounds = new AABB(position(), position()).inflate(radius, 4.0, radius);
        return level.getEntitiesOfClass(LivingEntity.class, bounds, target -> target != owner && target.isAlive() && NpcProfile.isCombatEnemy(owner, target))
                .stream().filter(target -> horizontal(target.position().subtract(position())).lengthSqr() <= radius * radius).toList();
    }

    /**
     * Storing tickCount here gives the orbit its own age, so the wave ages in tickLuohuaServer
     * count from orbit start, not from spawn.
     */
    private void beginOrbit(LivingEntity target) {
        entityData.set(DATA_ORBIT_START, tickCount);
        Vec3 center = target.getBoundingBox().getCenter();
        orbitAnchorX = center.x; orbitAnchorY = target.getY(); orbitAnchorZ = center.z;
        setPos(center.x, center.y, center.z);
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Rewriting the launch origin each gathering tick means the 14-block range starts from where
     * the caster's hand is at release.
     */
    private void followCasterPalm(LivingEntity owner) {
        Vec3 right = owner.getLookAngle().cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 palm = owner.getEyePosition().add(owner.getLookAngle().scale(0.55)).add(right.scale(0.32)).add(0, -0.28, 0);
        setPos(palm.x, palm.y, palm.z);
        setLaunchOrigin(palm);
    }

    /**
     * Wave 4 swaps the pink burst for a single flash. The sweep pitch rises by 0.09 per wave, so
     * wave 3 plays at 1.62.
     */
    private void emitLuohuaWave(ServerLevel level, LivingEntity target, int wave) {
        Vec3 center = target.getBoundingBox().getCenter();
        level.sendParticles(wave == 4 ? ParticleTypes.FLASH : PINK, center.x, center.y, center.z, wave == 4 ? 1 : 22, 0.55, 0.75, 0.55, wave == 4 ? 0.0 : 0.12);
        level.sendParticles(ModParticles.METHOD_QI_WIND.get(), center.x, center.y, center.z, 18, 0.65, 0.55, 0.65, 0.13);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, wave == 4 ? 1.2F : 0.72F, 1.35F + wave * 0.09F);
    }

    /**
     * Wave 8, the last, uses a flash, a wood ring, larger counts and a lower, louder sweep. The
     * earlier waves rise in pitch as 1.25 + 0.035 × wave, so wave 4 plays at 1.39.
     */
    private void emitBaihuaWave(ServerLevel level, int wave) {
        double radius = fieldRadius();
        level.sendParticles(wave == 8 ? ParticleTypes.FLASH : PINK, getX(), getY() + 1.2, getZ(), wave == 8 ? 3 : 70, radius * 0.65, 1.7, radius * 0.65, wave == 8 ? 0.0 : 0.18);
        SpellImpactParticles.shockRing(level, position().add(0, 0.35, 0), wave == 8 ? ModParticles.METHOD_QI_WOOD.get() : ModParticles.METHOD_QI_WIND.get(), radius, wave == 8 ? 96 : 56, wave == 8 ? 0.40 : 0.23);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, wave == 8 ? 1.7F : 0.9F, wave == 8 ? 0.72F : 1.25F + wave * 0.035F);
    }

    private void scatterAndDiscard(ServerLevel level) {
        // Baihua spreads 120 particles over a wide box, and Luohua spreads 34 over 0.8 blocks.
        level.sendParticles(PALE_PINK, getX(), getY(), getZ(), kind() == Kind.BAIHUA_ZANG ? 120 : 34, kind() == Kind.BAIHUA_ZANG ? 4.0 : 0.8, kind() == Kind.BAIHUA_ZANG ? 2.0 : 0.8, kind() == Kind.BAIHUA_ZANG ? 4.0 : 0.8, 0.08);
        discard();
    }

    private void spawnClientVfx() {
        if (kind() == Kind.LUOHUA_CHANSHEN) {
            // Three petals spin 0.28 blocks out while flying, and five spin 0.85 blocks out while
            // orbiting. They are spaced evenly by 2π/count and advance 0.31 radians per tick.
            int count = orbiting() ? 5 : 3;
            for (int i = 0; i < count; i++) {
                double phase = tickCount * 0.31 + i * Math.PI * 2.0 / count;
                double radius = orbiting() ? 0.85 : 0.28;
                level().addParticle(i % 2 == 0 ? PINK : PALE_PINK, getX() + Math.cos(phase) * radius, getY() + Math.sin(phase * 1.7) * (orbiting() ? 0.75 : 0.24), getZ() + Math.sin(phase) * radius, 0, 0.012, 0);
            }
            level().addParticle(ModParticles.METHOD_QI_WIND.get(), getX(), getY(), getZ(), 0, 0.015, 0);
            return;
        }
        int age = effectAge();
        // The count follows the server timeline: 5 before the field starts at tick 24, 12 while it
        // is active, and 6 afterward.
        int count = age < 24 ? 5 : age <= 100 ? 12 : 6;
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads particles evenly over the disk area instead of bunching them
            // at the center.
            double radius = Math.sqrt(random.nextDouble()) * fieldRadius();
            double y = age < 24 ? 0.12 + random.nextDouble() * 0.65 : age <= 100 ? 0.20 + random.nextDouble() * 4.2 : 2.0 + random.nextDouble() * 4.0;
            DustParticleOptions particle = switch (i % 4) { case 0 -> PINK; case 1 -> PALE_PINK; case 2 -> PALE_PURPLE; default -> WHITE; };
            // The horizontal velocity is tangent to the circle, so petals swirl. After age 100
            // they drift down instead of rising.
            level().addParticle(particle, getX() + Math.cos(angle) * radius, getY() + y, getZ() + Math.sin(angle) * radius, -Math.sin(angle) * 0.018, age > 100 ? -0.035 : 0.012, Math.cos(angle) * 0.018);
        }
        // A wood particle is added only on even ticks, with a Gaussian spread of about 2.5 blocks.
        if ((tickCount & 1) == 0) level().addParticle(ModParticles.METHOD_QI_WOOD.get(), getX() + random.nextGaussian() * 2.5, getY() + 0.08, getZ() + random.nextGaussian() * 2.5, 0, 0.018, 0);
    }

    private LivingEntity resolveTarget(ServerLevel level) {
        Optional<UUID> target = entityData.get(DATA_TARGET);
        // Returns null when no UUID is stored, when the entity is not found in this level, or when
        // it is not living.
        return target.isPresent() && level.getEntity(target.get()) instanceof LivingEntity living ? living : null;
    }

    // A path counts as clear if nothing is hit or the hit lies right next to the destination.
    private boolean hasClearPath(ServerLevel level, Vec3 start, Vec3 end) {
        // The ray starts at this entity and looks only at block colliders, so other entities never
        // block a wave.
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(end) < 0.35 * 0.35;
    }
    private void setLaunchOrigin(Vec3 origin) { launchX = origin.x; launchY = origin.y; launchZ = origin.z; }
    /**
     * The squared distance is compared with 196 in the flight check, which avoids a square root.
     */
    private double distanceFromLaunchSqr() { return position().distanceToSqr(launchX, launchY, launchZ); }
    private static Vec3 horizontal(Vec3 vector) { return new Vec3(vector.x, 0.0, vector.z); }

    @Override public Entity forcefieldOwner() { return getOwner(); }
    @Override public Vec3 forcefieldMovement() { return getDeltaMovement(); }
    /**
     * The barrier cost is 640 for Baihua and 100 for Luohua, each scaled by the charge in the same
     * way as wave damage.
     */
    @Override public float forcefieldBarrierDamage() { float base = kind() == Kind.BAIHUA_ZANG ? 640.0F : 100.0F; return SpellCharge.damage(base, chargeScale()); }
    /**
     * Together with the two overrides below, this keeps the entity from hitting, being picked by
     * ray traces, or being attacked. Damage comes only from damageWave.
     */
    @Override protected boolean canHitEntity(Entity entity) { return false; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Kind", kind().ordinal()); tag.putFloat("Charge", chargeScale());
        entityData.get(DATA_TARGET).ifPresent(uuid -> tag.putUUID("Target", uuid));
        tag.putInt("OrbitStart", entityData.get(DATA_ORBIT_START)); tag.putInt("LastWave", entityData.get(DATA_LAST_WAVE));
        // The launch origin and orbit anchor are not synced, so NBT is the only way they survive a
        // reload.
        tag.putDouble("LaunchX", launchX); tag.putDouble("LaunchY", launchY); tag.putDouble("LaunchZ", launchZ);
        tag.putDouble("OrbitAnchorX", orbitAnchorX); tag.putDouble("OrbitAnchorY", orbitAnchorY); tag.putDouble("OrbitAnchorZ", orbitAnchorZ);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Charge falls back to 1.0. A missing Kind reads as 0, which is LUOHUA_CHANSHEN.
        setKind(Kind.byId(tag.getInt("Kind"))); setChargeScale(tag.contains("Charge") ? tag.getFloat("Charge") : 1.0F);
        entityData.set(DATA_TARGET, tag.hasUUID("Target") ? Optional.of(tag.getUUID("Target")) : Optional.empty());
        entityData.set(DATA_ORBIT_START, tag.getInt("OrbitStart")); entityData.set(DATA_LAST_WAVE, tag.getInt("LastWave"));
        launchX = tag.getDouble("LaunchX"); launchY = tag.getDouble("LaunchY"); launchZ = tag.getDouble("LaunchZ");
        orbitAnchorX = tag.getDouble("OrbitAnchorX"); orbitAnchorY = tag.getDouble("OrbitAnchorY"); orbitAnchorZ = tag.getDouble("OrbitAnchorZ");
    }
}
