/*
 * A gravity-free projectile comes in two kinds: a fast piercing cut that can strike at most two
 * living targets, and pursuit swords indexed 0 to 2 that hover around their owner and then launch
 * and steer toward a target. Each projectile stays still until tickCount reaches its launch delay.
 * The server then sets its velocity from a synced planned direction, and clients use the synced
 * launched flag and motion to draw trails. A piercing hit spawns a damaging cut mark. A pursuit
 * hit deals damage directly and updates a static per-cast record that turns sibling swords with
 * the same cast id onto the first target struck.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Sword-qi projectiles for the Pokong Jianhen scar and the Sanjian Zhuiming pursuit swords. */
public final class SwordTechniqueProjectileEntity extends ThrowableItemProjectile
        implements DefensePiercingProjectile, ForcefieldInterceptable {
    public enum Kind {
        POKONG_JIANHEN,
        SANJIAN_ZHUIMING;

        /**
         * floorMod wraps any stored int into range, so a bad saved value still maps to a kind: 3
         * gives POKONG_JIANHEN and -1 gives SANJIAN_ZHUIMING.
         */
        static Kind byId(int id) {
            Kind[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    /**
     * Measured in flightTicks, which only count after launch, so hovering time does not use up the
     * lifetime.
     */
    private static final int MAX_LIFETIME_TICKS = 600;
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INDEX =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_CHARGE =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LAUNCH_DELAY =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_LAUNCHED =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_ROLL =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The planned direction is synced as three separate floats and is normalized again whenever it
     * is read back.
     */
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Y =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Optional<UUID>> DATA_CAST_ID =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Set on sibling swords when a fate hit is recorded for their cast; marked swords turn more
     * sharply while homing.
     */
    private static final EntityDataAccessor<Boolean> DATA_MARKED =
            SynchedEntityData.defineId(SwordTechniqueProjectileEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Static, so every instance shares it whatever level it is in, keyed by cast id. Expired
     * entries are only pruned when a later fate hit is recorded.
     */
    private static final Map<UUID, FateState> FATE_MARKS = new HashMap<>();

    /**
     * UUIDs of resolved parent entities already struck. It stops the projectile hitting the same
     * entity twice, and its size caps the piercing kind at two hits.
     */
    private final Set<UUID> hitTargets = new HashSet<>();
    /**
     * Counts ticks since launch; it drives the lifetime limit and the 18-tick homing window and is
     * saved to NBT.
     */
    private int flightTicks;

    public SwordTechniqueProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /**
     * The cut starts 0.85 blocks in front of the owner's eyes and launches after 3 ticks. It aims
     * at the target's eyes, or along the owner's look when there is no target. The returned entity
     * is not added to the level here.
     */
    public static SwordTechniqueProjectileEntity createPokong(ServerLevel level, LivingEntity owner,
            LivingEntity target, float charge, float roll) {
        SwordTechniqueProjectileEntity scar = new SwordTechniqueProjectileEntity(ModEntities.SWORD_TECHNIQUE_PROJECTILE.get(), level);
        scar.setOwner(owner);
        scar.setKind(Kind.POKONG_JIANHEN);
        scar.setChargeScale(charge);
        scar.entityData.set(DATA_INDEX, 0);
        scar.entityData.set(DATA_LAUNCH_DELAY, 3);
        scar.entityData.set(DATA_ROLL, roll);
        scar.setTarget(target);
        Vec3 start = owner.getEyePosition().add(owner.getLookAngle().scale(0.85));
        scar.setPos(start.x, start.y, start.z);
        Vec3 aim = (target == null ? owner.getLookAngle() : target.getEyePosition().subtract(start));
        scar.setPlannedDirection(aim);
        scar.setDeltaMovement(Vec3.ZERO);
        NpcProfile.markNpcOwnedEffect(scar, owner);
        return scar;
    }

    public static SwordTechniqueProjectileEntity createPursuitSword(ServerLevel level, LivingEntity owner,
            LivingEntity target, float charge, UUID castId, int index) {
        SwordTechniqueProjectileEntity sword = new SwordTechniqueProjectileEntity(ModEntities.SWORD_TECHNIQUE_PROJECTILE.get(), level);
        sword.setOwner(owner);
        sword.setKind(Kind.SANJIAN_ZHUIMING);
        sword.setChargeScale(charge);
        sword.entityData.set(DATA_INDEX, Mth.clamp(index, 0, 2));
        // Staggered delays of 5, 12 and 18 ticks make the swords launch one after another. The
        // roll values tilt the three swords differently.
        sword.entityData.set(DATA_LAUNCH_DELAY, switch (index) {
            case 0 -> 5;
            case 1 -> 12;
            default -> 18;
        });
        sword.entityData.set(DATA_ROLL, index == 1 ? -24.0F : (index == 2 ? 22.0F : 0.0F));
        sword.setTarget(target);
        sword.entityData.set(DATA_CAST_ID, Optional.of(castId));
        // Placing the sword at its formation slot now means it starts there instead of waiting for
        // its first tick.
        sword.followFormation(owner);
        sword.setDeltaMovement(Vec3.ZERO);
        NpcProfile.markNpcOwnedEffect(sword, owner);
        return sword;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_KIND, Kind.POKONG_JIANHEN.ordinal());
        builder.define(DATA_INDEX, 0);
        builder.define(DATA_CHARGE, 1.0F);
        builder.define(DATA_LAUNCH_DELAY, 0);
        builder.define(DATA_LAUNCHED, false);
        builder.define(DATA_ROLL, 0.0F);
        builder.define(DATA_DIRECTION_X, 0.0F);
        builder.define(DATA_DIRECTION_Y, 0.0F);
        // The default direction is +Z, not zero, so plannedDirection never has to normalize a zero
        // vector.
        builder.define(DATA_DIRECTION_Z, 1.0F);
        builder.define(DATA_TARGET, Optional.empty());
        builder.define(DATA_CAST_ID, Optional.empty());
        builder.define(DATA_MARKED, false);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.IRON_SWORD;
    }

    private void setKind(Kind kind) {
        // A null kind falls back to the piercing cut.
        entityData.set(DATA_KIND, (kind == null ? Kind.POKONG_JIANHEN : kind).ordinal());
    }

    public Kind kind() {
        return Kind.byId(entityData.get(DATA_KIND));
    }

    public int swordIndex() {
        return Mth.clamp(entityData.get(DATA_INDEX), 0, 2);
    }

    public int launchDelay() {
        return Math.max(0, entityData.get(DATA_LAUNCH_DELAY));
    }

    public boolean launched() {
        return entityData.get(DATA_LAUNCHED);
    }

    public float roll() {
        return entityData.get(DATA_ROLL);
    }

    public boolean marked() {
        return entityData.get(DATA_MARKED);
    }

    public float chargeScale() {
        return SpellCharge.clamp(entityData.get(DATA_CHARGE));
    }

    private void setChargeScale(float charge) {
        entityData.set(DATA_CHARGE, SpellCharge.clamp(charge));
    }

    private void setTarget(LivingEntity target) {
        entityData.set(DATA_TARGET, target == null ? Optional.empty() : Optional.of(target.getUUID()));
    }

    private void setPlannedDirection(Vec3 direction) {
        // A null or near-zero direction becomes +Z; any other direction is stored normalized.
        Vec3 resolved = direction == null || direction.lengthSqr() < 1.0E-6
                ? new Vec3(0.0, 0.0, 1.0)
                : direction.normalize();
        entityData.set(DATA_DIRECTION_X, (float) resolved.x);
        entityData.set(DATA_DIRECTION_Y, (float) resolved.y);
        entityData.set(DATA_DIRECTION_Z, (float) resolved.z);
    }

    public Vec3 plannedDirection() {
        Vec3 direction = new Vec3(entityData.get(DATA_DIRECTION_X), entityData.get(DATA_DIRECTION_Y), entityData.get(DATA_DIRECTION_Z));
        return direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    @Override
    public void tick() {
        setNoGravity(true);
        Entity ownerEntity = getOwner();
        // Every server tick the owner is checked again. The projectile is discarded if the owner
        // is no longer a living entity or NpcProfile reports the effect as orphaned.
        if (!level().isClientSide) {
            NpcProfile.markNpcOwnedEffect(this, ownerEntity);
            if (!(ownerEntity instanceof LivingEntity owner) || NpcProfile.isOrphanedNpcEffect(this, owner)) {
                discard();
                return;
            }
        }
        if (!launched() && !level().isClientSide) {
            // Only the server decides when to launch. DATA_LAUNCHED is set after launch() so
            // clients switch to the flight trail. With a delay of 12, launch happens on the tick
            // where tickCount first reaches 12.
            if (tickCount >= launchDelay()) {
                launch();
                entityData.set(DATA_LAUNCHED, true);
            } else {
                // While waiting, pursuit swords snap to their slot each tick so they follow the
                // owner's turning. Zeroing velocity keeps the base tick from moving them.
                if (kind() == Kind.SANJIAN_ZHUIMING && ownerEntity instanceof LivingEntity owner) {
                    followFormation(owner);
                }
                setDeltaMovement(Vec3.ZERO);
            }
        }
        // Before launch the base tick still runs, but homing, lifetime, forcefield and
        // extra-target logic are skipped.
        if (!launched()) {
            super.tick();
            spawnClientTrail();
            return;
        }
        // If a launched projectile has lost nearly all its speed, it is launched again along its
        // planned direction.
        if (!level().isClientSide && getDeltaMovement().lengthSqr() < 1.0E-6) {
            launch();
        }
        if (!level().isClientSide && kind() == Kind.SANJIAN_ZHUIMING) {
            // Homing runs before the base tick, so the corrected velocity already applies to this
            // tick's movement.
            homePursuitSword();
        }
        // Captured before the base tick moves the projectile, so previous to position() is the
        // segment swept this tick.
        Vec3 previous = position();
        super.tick();
        // The base tick can discard the projectile through onHit, and the rest must then be
        // skipped.
        if (isRemoved()) {
            return;
        }
        flightTicks++;
        // The forcefield check uses the position after this tick's movement.
        if (!level().isClientSide && ForcefieldCenterBehavior.interceptProjectileImpact(this, position())) {
            discard();
            return;
        }
        if (!level().isClientSide && kind() == Kind.POKONG_JIANHEN) {
            hitAdditionalTargets(previous, position());
        }
        spawnClientTrail();
        // The check is strict, so removal happens on the 601st tick of flight.
        if (!level().isClientSide && flightTicks > MAX_LIFETIME_TICKS) {
            emitMissVfx();
            discard();
        }
    }

    private void launch() {
        // The cut flies at 4.2 blocks per tick along its planned direction. A pursuit sword first
        // aims again at its target's eyes, then bends by index and flies at 2.25 (sword 0) or 1.72
        // blocks per tick.
        Vec3 direction = plannedDirection();
        if (kind() == Kind.POKONG_JIANHEN) {
            setDeltaMovement(direction.scale(4.20));
        } else {
            LivingEntity owner = getOwner() instanceof LivingEntity living ? living : null;
            LivingEntity target = resolveTarget();
            if (target != null) {
                direction = target.getEyePosition().subtract(position()).normalize();
            }
            // The owner's look crossed with world up gives the owner's right-hand side. For a look
            // along +Z it is (-1, 0, 0).
            Vec3 right = owner == null ? new Vec3(1.0, 0.0, 0.0)
                    : owner.getLookAngle().cross(new Vec3(0.0, 1.0, 0.0));
            // Looking straight up or down makes the cross product vanish, so the code falls back
            // to +X.
            right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
            // Example with direction (0,0,1) and right (-1,0,0): sword 1 gets (0.72,0,0.72), a 45°
            // swing to the owner's left. Sword 2 gets (-0.18,0.92,0.70), about (-0.15,0.79,0.60)
            // after normalizing, so it climbs steeply.
            direction = switch (swordIndex()) {
                case 1 -> direction.scale(0.72).add(right.scale(-0.72));
                case 2 -> direction.scale(0.70).add(0.0, 0.92, 0.0).add(right.scale(0.18));
                default -> direction;
            };
            direction = direction.normalize();
            setPlannedDirection(direction);
            setDeltaMovement(direction.scale(swordIndex() == 0 ? 2.25 : 1.72));
        }
        // Flags the sudden velocity change so the new motion is sent to clients.
        hasImpulse = true;
        hurtMarked = true;
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.FLASH, getX(), getY(), getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS,
                    0.8F, kind() == Kind.POKONG_JIANHEN ? 1.75F : 1.48F);
        }
    }

    /**
     * Builds a right/up/look frame from the owner's view. Sword 0 sits to the right and slightly
     * up, sword 1 to the left and behind, and sword 2 above and behind. Each tick the planned
     * direction is aimed from the slot to the target's eyes, or along the look when there is no
     * target.
     */
    private void followFormation(LivingEntity owner) {
        Vec3 look = owner.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
        Vec3 up = right.cross(look).normalize();
        Vec3 offset = switch (swordIndex()) {
            case 0 -> right.scale(0.92).add(up.scale(0.48)).add(look.scale(-0.18));
            case 1 -> right.scale(-1.04).add(up.scale(0.06)).add(look.scale(-0.58));
            default -> up.scale(1.22).add(look.scale(-0.78)).add(right.scale(0.18));
        };
        Vec3 position = owner.getEyePosition().add(offset);
        setPos(position.x, position.y, position.z);
        LivingEntity target = resolveTarget();
        setPlannedDirection(target == null ? look : target.getEyePosition().subtract(position));
    }

    private void homePursuitSword() {
        // Steering only works during the first 18 flight ticks; after that the sword keeps a
        // straight course.
        if (flightTicks >= 18) {
            return;
        }
        LivingEntity target = resolveTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        Vec3 velocity = getDeltaMovement();
        if (velocity.lengthSqr() < 1.0E-6) {
            return;
        }
        // Aims ahead of a moving target by 0.28 of its current velocity.
        Vec3 aimPoint = target.getEyePosition().add(target.getDeltaMovement().scale(0.28));
        Vec3 desired = aimPoint.subtract(position()).normalize();
        Vec3 current = velocity.normalize();
        // Gives up when the target lies roughly more than 98° off the current heading, where a dot
        // product below -0.15 means it is behind.
        if (current.dot(desired) < -0.15) {
            return;
        }
        // Blend weights toward the desired heading: unmarked sword 0 uses 4.5% and the others 13%;
        // marked swords use 20% and 31%.
        double strength = marked()
                ? (swordIndex() == 0 ? 0.20 : 0.31)
                : (swordIndex() == 0 ? 0.045 : 0.13);
        // Speed is fixed per sword, so homing changes only direction. Example: heading (0,0,1),
        // desired (1,0,0), strength 0.13 gives (0.13,0,0.87), about (0.148,0,0.989) once
        // normalized, scaled to 1.72.
        double speed = swordIndex() == 0 ? 2.25 : 1.72;
        Vec3 corrected = current.scale(1.0 - strength).add(desired.scale(strength))
                .normalize()
                .scale(speed);
        setDeltaMovement(corrected);
        setPlannedDirection(corrected);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Hits on a bone part are judged by the parent entity it resolves to. The vanilla check
        // still receives the original entity.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved instanceof LivingEntity
                && !hitTargets.contains(resolved.getUUID())
                && NpcProfile.canNpcEffectHit(this, getOwner(), resolved)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHit(HitResult result) {
        // The base call runs onHitEntity or onHitBlock first, so hitTargets already contains the
        // entity just struck when the count below is checked.
        super.onHit(result);
        if (level().isClientSide) {
            return;
        }
        // A block hit, any pursuit-sword hit, or a second piercing hit ends the projectile.
        if (result.getType() == HitResult.Type.BLOCK || kind() == Kind.SANJIAN_ZHUIMING || hitTargets.size() >= 2) {
            discard();
            return;
        }
        if (result.getType() == HitResult.Type.ENTITY) {
            // After a first piercing hit, the cut is pushed 0.34 blocks on along its motion so it
            // carries through the struck entity.
            Vec3 direction = getDeltaMovement().normalize();
            setPos(position().add(direction.scale(0.34)));
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity resolved = ModelBonePartEntity.resolveParent(result.getEntity());
        // The add returns false for an entity already struck, which makes duplicates a no-op. The
        // target is recorded even if the owner check below then fails.
        if (!(resolved instanceof LivingEntity target) || !hitTargets.add(target.getUUID())) {
            return;
        }
        if (!(level() instanceof ServerLevel level) || !(getOwner() instanceof LivingEntity owner)) {
            return;
        }
        if (kind() == Kind.POKONG_JIANHEN) {
            int hitNumber = hitTargets.size();
            // The first target takes 75 base damage and the second 60. Blocking raises either by
            // 25%, so a blocking second target takes 75. The cut mark entity carries this damage
            // and does not hurt the target here.
            float baseDamage = hitNumber == 1 ? 75.0F : 60.0F;
            boolean blocking = target.isBlocking();
            if (blocking) {
                baseDamage *= 1.25F;
            }
            SwordTechniqueMarkEntity mark = SwordTechniqueMarkEntity.createCut(
                    level, owner, target, kind(), baseDamage, chargeScale(), roll(), 2,
                    blocking ? 1.25F : 1.0F);
            if (mark != null) {
                level.addFreshEntity(mark);
            }
            // Direct calls from hitAdditionalTargets bypass onHit, so the two-hit limit is
            // enforced here as well.
            if (hitTargets.size() >= 2) {
                discard();
            }
            return;
        }

        // Invulnerability is cleared so swords arriving in quick succession can each land. The
        // earlier value is restored when the hurt call fails.
        int priorInvulnerability = target.invulnerableTime;
        target.invulnerableTime = 0;
        // Base 100 damage, scaled by charge and then passed through the helper for this spell.
        float damage = SpellDamageHelper.damage(owner,
                SpellCharge.damage(100.0F, chargeScale()),
                ModSpells.get("sanjian_zhuiming"));
        boolean hurt = target.hurt(damageSources().thrown(this, owner), damage);
        if (!hurt) {
            target.invulnerableTime = priorInvulnerability;
        } else {
            recordFateHit(level, owner, target);
        }
        // The pursuit cut mark is created with zero base damage, because the damage has already
        // been dealt above.
        SwordTechniqueMarkEntity cut = SwordTechniqueMarkEntity.createCut(
                level, owner, target, kind(), 0.0F, chargeScale(), roll(), 0, 1.0F);
        if (cut != null) {
            level.addFreshEntity(cut);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Only spawns impact particles and a sound; removal is left to onHit.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        level.sendParticles(ModParticles.METHOD_QI_METAL.get(), result.getLocation().x, result.getLocation().y, result.getLocation().z,
                20, 0.22, 0.22, 0.22, 0.09);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, result.getLocation().x, result.getLocation().y, result.getLocation().z,
                12, 0.20, 0.20, 0.20, 0.12);
        level.playSound(null, result.getBlockPos(), SoundEvents.TRIDENT_HIT_GROUND, SoundSource.BLOCKS, 0.75F, 1.72F);
    }

    /**
     * Sweeps this tick's path for more targets, so the fast cut can pass through entities that its
     * per-tick movement would step over.
     */
    private void hitAdditionalTargets(Vec3 start, Vec3 uncappedEnd) {
        if (!isAlive() || getDeltaMovement().lengthSqr() < 1.0E-6) {
            return;
        }
        Vec3 direction = getDeltaMovement().normalize();
        // The sweep starts 0.72 blocks behind the previous position so targets overlapping the
        // start of the step are not missed.
        Vec3 extendedStart = start.subtract(direction.scale(0.72));
        Vec3 end = uncappedEnd;
        // The sweep ends at the first solid block, so targets behind a wall are not hit.
        BlockHitResult blockHit = level().clip(new ClipContext(extendedStart, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            end = blockHit.getLocation();
        }
        // A box around the segment is used as a broad check. An exact ray test against each
        // hitbox, grown by 0.16, then keeps only entities the segment really crosses, sorted
        // nearest first.
        AABB path = new AABB(extendedStart, end).inflate(0.14);
        Vec3 finalEnd = end;
        List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class, path, this::canHitEntity)
                .stream()
                .filter(target -> target.getBoundingBox().inflate(0.16).clip(extendedStart, finalEnd).isPresent())
                .sorted(Comparator.comparingDouble(target -> target.getBoundingBox().inflate(0.16)
                        .clip(extendedStart, finalEnd).orElse(finalEnd).distanceToSqr(extendedStart)))
                .toList();
        for (LivingEntity target : targets) {
            // Stops as soon as the projectile is removed or has struck two targets. Entities
            // already struck were excluded by canHitEntity.
            if (!isAlive() || hitTargets.size() >= 2) {
                break;
            }
            Vec3 hit = target.getBoundingBox().inflate(0.16).clip(extendedStart, finalEnd)
                    .orElse(target.getBoundingBox().getCenter());
            onHitEntity(new EntityHitResult(target, hit));
        }
    }

    private void recordFateHit(ServerLevel level, LivingEntity owner, LivingEntity target) {
        // Only swords spawned with a cast id take part in fate marks.
        Optional<UUID> cast = entityData.get(DATA_CAST_ID);
        if (cast.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // Drops every expired entry across all casts, not only this one.
        FATE_MARKS.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        UUID castId = cast.get();
        FateState state = FATE_MARKS.get(castId);
        // Example: a first hit on A at tick t records (A, 1, t+70). A hit on B at t+30 leaves the
        // count at 1 and keeps the swords on A. A hit on A at t+50 raises it to 2, expiring at
        // t+120. The count is capped at 3.
        if (state != null && state.expiresAt() >= now) {
            // Only hits on the already marked target raise the count; other hits still steer the swords to it.
            if (state.targetId().equals(target.getUUID())) {
                state = new FateState(state.targetId(), state.markerId(), Math.min(3, state.hits() + 1), now + 70L);
                FATE_MARKS.put(castId, state);
            }
        } else {
            // When there is no live record, a fate marker is placed on this target. If it cannot
            // be created or added, nothing is recorded and no swords are retargeted.
            SwordTechniqueMarkEntity marker = SwordTechniqueMarkEntity.createFate(level, owner, target, castId);
            if (marker == null || !level.addFreshEntity(marker)) {
                return;
            }
            state = new FateState(target.getUUID(), marker.getUUID(), 1, now + 70L);
            FATE_MARKS.put(castId, state);
        }
        // Falls back to the target just hit when the marked entity cannot be found in this level.
        LivingEntity markedTarget = level.getEntity(state.targetId()) instanceof LivingEntity living ? living : target;
        // Sibling swords of the same cast within 40 blocks on each axis are switched to the marked
        // target and flagged as marked. The sword that scored the hit is excluded.
        for (SwordTechniqueProjectileEntity sword : level.getEntitiesOfClass(SwordTechniqueProjectileEntity.class,
                new AABB(position(), position()).inflate(40.0),
                candidate -> candidate != this && candidate.entityData.get(DATA_CAST_ID).filter(castId::equals).isPresent())) {
            sword.setTarget(markedTarget);
            sword.entityData.set(DATA_MARKED, true);
        }
        // Keeps the marker's displayed count in step with the recorded hits.
        if (level.getEntity(state.markerId()) instanceof SwordTechniqueMarkEntity marker) {
            marker.setHitCount(state.hits());
        }
    }

    private LivingEntity resolveTarget() {
        // Resolves only on the server, and only when the entity is loaded in this level and
        // living; on clients it always returns null.
        Optional<UUID> targetId = entityData.get(DATA_TARGET);
        return targetId.isPresent() && level() instanceof ServerLevel level
                && level.getEntity(targetId.get()) instanceof LivingEntity living ? living : null;
    }

    private void spawnClientTrail() {
        if (!level().isClientSide) {
            return;
        }
        // A hovering projectile shows one particle jittered around it by a Gaussian with spread
        // 0.14.
        if (!launched()) {
            level().addParticle(ModParticles.METHOD_QI_METAL.get(),
                    getX() + random.nextGaussian() * 0.14, getY() + random.nextGaussian() * 0.14,
                    getZ() + random.nextGaussian() * 0.14, 0.0, 0.0, 0.0);
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 backward = motion.lengthSqr() < 1.0E-6 ? Vec3.ZERO : motion.normalize().reverse();
        // The trail uses 9 points for the cut and 5 for a sword, spaced 0.24 blocks back along the
        // motion. Points 0, 3 and 6 use END_ROD, and all points drift slowly backward.
        int trail = kind() == Kind.POKONG_JIANHEN ? 9 : 5;
        for (int index = 0; index < trail; index++) {
            Vec3 point = position().add(backward.scale(index * 0.24));
            level().addParticle(index % 3 == 0 ? ParticleTypes.END_ROD : ModParticles.METHOD_QI_METAL.get(),
                    point.x, point.y, point.z, backward.x * 0.012, backward.y * 0.012, backward.z * 0.012);
        }
    }

    private void emitMissVfx() {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Uses the planned direction when the projectile is not moving, so the sideways spread
        // still has an axis.
        Vec3 motion = getDeltaMovement().lengthSqr() < 1.0E-6 ? plannedDirection() : getDeltaMovement().normalize();
        Vec3 side = motion.cross(new Vec3(0.0, 1.0, 0.0));
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // Five puffs spread from -0.26 to 0.26 blocks across the flight direction.
        for (int thread = -2; thread <= 2; thread++) {
            Vec3 point = position().add(side.scale(thread * 0.13));
            level.sendParticles(ModParticles.METHOD_QI_METAL.get(), point.x, point.y, point.z,
                    4, 0.03, 0.03, 0.03, 0.015);
        }
    }

    @Override
    public float defenseBypass() {
        return 0.10F;
    }

    @Override
    public Entity forcefieldOwner() {
        return getOwner();
    }

    @Override
    public Vec3 forcefieldMovement() {
        return getDeltaMovement();
    }

    @Override
    public float forcefieldBarrierDamage() {
        // Uses the same base values as a hit, 75 for the cut and 100 for a sword, scaled by
        // charge. The blocking bonus and the 60-damage second hit are not applied.
        return SpellCharge.damage(kind() == Kind.POKONG_JIANHEN ? 75.0F : 100.0F, chargeScale());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Kind", kind().ordinal());
        tag.putInt("Index", swordIndex());
        tag.putFloat("Charge", chargeScale());
        tag.putInt("LaunchDelay", launchDelay());
        tag.putBoolean("Launched", launched());
        tag.putFloat("Roll", roll());
        Vec3 direction = plannedDirection();
        tag.putDouble("DirectionX", direction.x);
        tag.putDouble("DirectionY", direction.y);
        tag.putDouble("DirectionZ", direction.z);
        // Target and cast ids are written only when present, matching the hasUUID checks on read.
        entityData.get(DATA_TARGET).ifPresent(uuid -> tag.putUUID("Target", uuid));
        entityData.get(DATA_CAST_ID).ifPresent(uuid -> tag.putUUID("CastId", uuid));
        tag.putBoolean("Marked", marked());
        tag.putInt("FlightTicks", flightTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setKind(Kind.byId(tag.getInt("Kind")));
        entityData.set(DATA_INDEX, Mth.clamp(tag.getInt("Index"), 0, 2));
        // Values read from the tag are clamped as they are on creation; a missing Charge means
        // full charge, 1.0.
        setChargeScale(tag.contains("Charge") ? tag.getFloat("Charge") : 1.0F);
        entityData.set(DATA_LAUNCH_DELAY, Math.max(0, tag.getInt("LaunchDelay")));
        // Without a Launched key, the projectile counts as launched when the tag shows a positive
        // Travelled or FlightTicks value.
        entityData.set(DATA_LAUNCHED,
                tag.contains("Launched") ? tag.getBoolean("Launched")
                        : tag.getDouble("Travelled") > 0.0 || tag.getInt("FlightTicks") > 0);
        entityData.set(DATA_ROLL, tag.getFloat("Roll"));
        // Passing through setPlannedDirection means an absent or zero direction becomes +Z.
        setPlannedDirection(new Vec3(tag.getDouble("DirectionX"), tag.getDouble("DirectionY"), tag.getDouble("DirectionZ")));
        entityData.set(DATA_TARGET, tag.hasUUID("Target") ? Optional.of(tag.getUUID("Target")) : Optional.empty());
        entityData.set(DATA_CAST_ID, tag.hasUUID("CastId") ? Optional.of(tag.getUUID("CastId")) : Optional.empty());
        entityData.set(DATA_MARKED, tag.getBoolean("Marked"));
        flightTicks = Math.max(0, tag.getInt("FlightTicks"));
    }

    /**
     * An immutable record of one cast's fate mark: the marked target, its marker entity, the hit
     * count and the expiry game tick. Each change replaces the record in the map.
     */
    private record FateState(UUID targetId, UUID markerId, int hits, long expiresAt) {
    }
}
