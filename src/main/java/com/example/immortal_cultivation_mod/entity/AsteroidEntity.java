/*
 * A server-driven spherical rock entity that drifts at a fixed speed, loses size and gains synced
 * craters when players damage it, and bursts into particles when its size runs out. Size, render
 * seed, crater list and the natural-spawn flag live in synced entity data, so clients rebuild
 * dimensions, surface hit parts and crater cache from the same values. Each tick the server
 * normalises the speed, both sides move the box, and the server then applies sweep-based contact
 * damage to players and despawns naturally spawned rocks with no player near. Damage flows from
 * hurt through impactNormal, crater merging, optional knock-away, effects and either setSizeFactor
 * or breakApart.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * The entity position is the bottom centre of a cube whose side equals the diameter, so
 * centerPosition and moveCenterTo convert between feet and sphere centre everywhere.
 */
public final class AsteroidEntity extends Entity {
    /**
     * Upper bound on stored craters; both decoding and merging stop or replace at this count.
     */
    public static final int MAX_CRATERS = 16;
    /**
     * Built once at class load: the 98 directions used to place one surface part each.
     */
    private static final Vec3[] SURFACE_DIRECTIONS = createSurfaceDirections();
    /**
     * Natural rocks are not despawn-checked until they are this many ticks old, and then only on
     * every NATURAL_DESPAWN_CHECK_TICKS-th tick.
     */
    private static final int NATURAL_DESPAWN_GRACE_TICKS = 600;
    private static final int NATURAL_DESPAWN_CHECK_TICKS = 200;
    private static final double NATURAL_DESPAWN_DISTANCE = 224.0;
    private static final ResourceKey<DamageType> ASTEROID_IMPACT = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "asteroid_impact"));

    /**
     * Size factor, clamped by AsteroidMechanics wherever it is written or read; diameter and
     * radius are derived from it.
     */
    private static final EntityDataAccessor<Float> DATA_SIZE =
        SynchedEntityData.defineId(AsteroidEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Seed for the start angles of the spin; 0 means unset and is replaced on the server in tick.
     */
    private static final EntityDataAccessor<Integer> DATA_RENDER_SEED =
        SynchedEntityData.defineId(AsteroidEntity.class, EntityDataSerializers.INT);
    /**
     * Compound holding a "Hits" list of crater entries; replaced as a whole by setCraters so that
     * every change is synced.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_CRATERS =
        SynchedEntityData.defineId(AsteroidEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Boolean> DATA_NATURAL =
        SynchedEntityData.defineId(AsteroidEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * UUIDs of players the sphere touched on the previous damaging tick; a player in this set is
     * not hurt again until contact is broken.
     */
    private final Set<UUID> impactContacts = new HashSet<>();
    /**
     * One part per entry of SURFACE_DIRECTIONS, in the same order; their ids follow the asteroid's
     * own id.
     */
    private final ModelBonePartEntity<?>[] surfaceParts;
    /**
     * Size used by getDimensions, kept equal to the clamped DATA_SIZE by the constructor,
     * setSizeFactor, the sync handler and loading.
     */
    private float dimensionsSize = 1.0f;
    /**
     * Immutable decoded craters; null means the synced tag must be decoded again.
     */
    private List<Crater> cachedCraters;
    /**
     * Together with lastDamageTick, remembers the last accepted DamageSource object so the same
     * object is applied at most once per game tick.
     */
    private DamageSource lastDamageSource;
    private long lastDamageTick = Long.MIN_VALUE;
    /**
     * Selects the strong-hit speed instead of the drift speed in enforceSpecifiedSpeed; set by a
     * strong hit and saved.
     */
    private boolean strongMotion;

    public AsteroidEntity(EntityType<? extends AsteroidEntity> type, Level level) {
        super(type, level);
        // Synced data is already defined by the super constructor here, so this reads the default
        // size 1.0 after clamping.
        this.dimensionsSize = sizeFactor();
        this.setNoGravity(true);
        this.noPhysics = true;
        this.refreshDimensions();
        if (!level.isClientSide) {
            // Only the server picks the seed; clients receive it through the sync.
            this.entityData.set(DATA_RENDER_SEED, nonZeroSeed(this.random));
        }
        this.surfaceParts = new ModelBonePartEntity[SURFACE_DIRECTIONS.length];
        for (int index = 0; index < this.surfaceParts.length; index++) {
            this.surfaceParts[index] = new ModelBonePartEntity<>(this, "surface_" + index, 0.1f, 0.1f);
        }
        // getAndAdd reserves 99 consecutive ids, one for the asteroid and one for each of the 98
        // parts, and the asteroid takes the first; setId then gives the parts the ids that follow.
        this.setId(ENTITY_COUNTER.getAndAdd(this.surfaceParts.length + 1) + 1);
        this.updateSurfaceParts();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // surfaceParts is unassigned until the constructor sets it, so an earlier setId only sets
        // the asteroid's own id.
        if (this.surfaceParts == null) {
            return;
        }
        for (int index = 0; index < this.surfaceParts.length; index++) {
            // Part ids are id+1 up to id+98, matching the block reserved in the constructor.
            this.surfaceParts[index].setId(id + index + 1);
        }
    }

    /**
     * Returns null if the entity type cannot create an instance; the caller must add the returned
     * rock to the level.
     */
    public static AsteroidEntity createRandom(ServerLevel level, Vec3 center, RandomSource random) {
        AsteroidEntity asteroid = ModEntities.ASTEROID.get().create(level);
        if (asteroid == null) {
            return null;
        }
        // Raising a uniform value to the power 2.35 favours small rocks: u = 0.5 gives about
        // 0.196, so 0.1 + 4.9 * 0.196 rounds to size 1.1 in steps of 0.1 between 0.1 and 5.0.
        double curve = Math.pow(random.nextDouble(), 2.35);
        float size = Math.round((0.1f + 4.9f * curve) * 10.0) / 10.0f;
        // About one rock in forty is instead given the maximum size.
        if (random.nextFloat() < 0.025f) {
            size = AsteroidMechanics.MAX_SIZE;
        }
        // The size is set before moving, so moveCenterTo uses the final diameter when it places
        // the feet.
        asteroid.setSizeFactor(size);
        asteroid.moveCenterTo(center);
        asteroid.entityData.set(DATA_RENDER_SEED, nonZeroSeed(random));
        asteroid.entityData.set(DATA_NATURAL, true);
        // Natural rocks start with drift speed in a random direction; hasImpulse marks the new
        // motion.
        asteroid.setDeltaMovement(randomUnit(random).scale(AsteroidMechanics.DRIFT_SPEED_BLOCKS_PER_TICK));
        asteroid.hasImpulse = true;
        return asteroid;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SIZE, 1.0f);
        builder.define(DATA_RENDER_SEED, 1);
        builder.define(DATA_CRATERS, new CompoundTag());
        builder.define(DATA_NATURAL, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On clients this is how size changes arrive, so the box and the surface parts are rebuilt
        // here, not only where the server set them.
        if (DATA_SIZE.equals(key)) {
            this.dimensionsSize = AsteroidMechanics.clampActiveSize(this.entityData.get(DATA_SIZE));
            this.refreshDimensions();
            this.updateSurfaceParts();
        } else if (DATA_CRATERS.equals(key)) {
            // Dropping the cache makes the next craters() call decode the new tag.
            this.cachedCraters = null;
        }
    }

    public float sizeFactor() {
        return AsteroidMechanics.clampActiveSize(this.entityData.get(DATA_SIZE));
    }

    public float diameterBlocks() {
        return AsteroidMechanics.diameter(this.sizeFactor());
    }

    public float radiusBlocks() {
        return this.diameterBlocks() * 0.5f;
    }

    /**
     * Keeps the sphere centre fixed while the size changes: the centre is read with the old
     * diameter and the feet are moved with the new one, so a diameter that shrinks from 4 to 2
     * with the centre at y = 10 moves the feet from y = 8 to y = 9.
     */
    public void setSizeFactor(float size) {
        Vec3 center = this.centerPosition();
        float clamped = AsteroidMechanics.clampActiveSize(size);
        this.dimensionsSize = clamped;
        this.entityData.set(DATA_SIZE, clamped);
        this.refreshDimensions();
        this.moveCenterTo(center);
        this.updateSurfaceParts();
    }

    public Vec3 centerPosition() {
        return new Vec3(this.getX(), this.getY() + this.diameterBlocks() * 0.5, this.getZ());
    }

    public void moveCenterTo(Vec3 center) {
        this.setPos(center.x, center.y - this.diameterBlocks() * 0.5, center.z);
        this.updateSurfaceParts();
    }

    public int renderSeed() {
        return this.entityData.get(DATA_RENDER_SEED);
    }

    /**
     * Each axis angle is a seed-derived start angle plus a constant rate in degrees per tick; the
     * three salts give each axis a different start from the same seed.
     */
    public float spinXDegrees(float partialTick) {
        return seedAngle(this.renderSeed(), 0x51F2) + this.spinTime(partialTick) * 0.075f;
    }

    public float spinYDegrees(float partialTick) {
        return seedAngle(this.renderSeed(), 0x9E37) + this.spinTime(partialTick) * 0.115f;
    }

    public float spinZDegrees(float partialTick) {
        return seedAngle(this.renderSeed(), 0xC2B2) + this.spinTime(partialTick) * 0.052f;
    }

    private float spinTime(float partialTick) {
        // Game time wraps every 360000 ticks, and the rates 0.075, 0.115 and 0.052 degrees per
        // tick then give whole turns (75, 115 and 52), so the wrap causes no visible jump.
        return Math.floorMod(this.level().getGameTime(), 360000L) + partialTick;
    }

    /**
     * Decodes the synced "Hits" list (compound tags, type 10) once and caches it until the crater
     * data changes.
     */
    public List<Crater> craters() {
        if (this.cachedCraters != null) {
            return this.cachedCraters;
        }
        List<Crater> decoded = new ArrayList<>();
        ListTag entries = this.entityData.get(DATA_CRATERS).getList("Hits", 10);
        for (int index = 0; index < entries.size() && decoded.size() < MAX_CRATERS; index++) {
            CompoundTag entry = entries.getCompound(index);
            Vector3f normal = new Vector3f(
                entry.getFloat("X"),
                entry.getFloat("Y"),
                entry.getFloat("Z"));
            // Entries whose direction is near zero cannot be normalised and are skipped, so they
            // never count toward MAX_CRATERS.
            if (normal.lengthSquared() < 0.000001f) {
                continue;
            }
            normal.normalize();
            decoded.add(new Crater(
                normal.x,
                normal.y,
                normal.z,
                Mth.clamp(entry.getFloat("Radius"), 0.08f, 1.1f),
                Mth.clamp(entry.getFloat("Depth"), 0.01f, 0.42f)));
        }
        this.cachedCraters = List.copyOf(decoded);
        return this.cachedCraters;
    }

    @Override
    public void tick() {
        super.tick();
        // No gravity and noPhysics are set again each tick, so the rock keeps moving in straight
        // lines without collision.
        this.setNoGravity(true);
        this.noPhysics = true;
        // A zero seed can come from saved data; the server replaces it, and the new value is
        // synced.
        if (!this.level().isClientSide && this.renderSeed() == 0) {
            this.entityData.set(DATA_RENDER_SEED, nonZeroSeed(this.random));
        }

        if (!this.level().isClientSide) {
            // Only the server rescales velocity; clients move with whatever motion they were last
            // sent.
            this.enforceSpecifiedSpeed();
        }

        Vec3 previousCenter = this.centerPosition();
        Vec3 movement = this.getDeltaMovement();
        if (movement.lengthSqr() > 0.0) {
            this.move(MoverType.SELF, movement);
            // The velocity is restored after the move so the next tick starts from the same
            // motion.
            this.setDeltaMovement(movement);
        }
        this.updateSurfaceParts();

        if (!this.level().isClientSide) {
            // The centre before and after the move bounds the swept path tested for player
            // contact.
            this.damagePlayersOnImpact(previousCenter, this.centerPosition(), movement);
            this.discardDistantNaturalAsteroid();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage attributed to a player, with a finite positive amount, is accepted, and only
        // on the server.
        if (!this.isAlive() || this.isRemoved() || this.level().isClientSide
            || !(source.getEntity() instanceof Player)
            || !Float.isFinite(amount)
            || amount <= 0.0f) {
            return false;
        }
        long damageTick = this.level().getGameTime();
        // The same DamageSource object arriving more than once within one game tick is applied
        // only once.
        if (source == this.lastDamageSource && damageTick == this.lastDamageTick) {
            return false;
        }
        this.lastDamageSource = source;
        this.lastDamageTick = damageTick;

        // Crater size, strong-hit test, effects and remaining size all use the size from before
        // this hit.
        float preHitSize = this.sizeFactor();
        Vec3 worldNormal = this.impactNormal(source);
        this.addOrMergeCrater(this.worldToLocalNormal(worldNormal), amount, preHitSize);

        if (AsteroidMechanics.isStrongHit(amount, preHitSize)) {
            this.strongMotion = true;
            // A strong hit switches the rock to the strong-hit speed along the impulse direction;
            // hurtMarked marks the new motion for sending to clients.
            this.setDeltaMovement(this.impactImpulseDirection(source, worldNormal).scale(AsteroidMechanics.STRONG_HIT_SPEED_BLOCKS_PER_TICK));
            this.hasImpulse = true;
            this.hurtMarked = true;
        }
        this.spawnHitEffects(amount, preHitSize, worldNormal);

        float remainingSize = preHitSize - AsteroidMechanics.sizeLost(amount);
        // Sizes below 0.001 are treated as destroyed instead of being clamped back up by
        // setSizeFactor.
        if (remainingSize < 0.001f) {
            this.breakApart();
        } else {
            this.setSizeFactor(remainingSize);
        }
        return true;
    }

    private void damagePlayersOnImpact(Vec3 previousCenter, Vec3 currentCenter, Vec3 movement) {
        // Motion is stored per tick, so it is converted to blocks per second before the damage
        // threshold test.
        double speed = AsteroidMechanics.blocksPerSecond(movement.length());
        if (!AsteroidMechanics.isDamagingImpact(speed)) {
            // Below the damaging speed all contacts are forgotten, so the next damaging tick can
            // hurt players who are still touching.
            this.impactContacts.clear();
            return;
        }
        double radius = this.radiusBlocks();
        // The search box covers the whole path, widened by the radius plus two blocks so players
        // whose boxes only reach into the sphere are still found.
        AABB search = new AABB(previousCenter, currentCenter).inflate(radius + 2.0);
        Set<UUID> currentContacts = new HashSet<>();
        for (Player player : this.level().getEntitiesOfClass(
            Player.class,
            search,
            candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            double startDistance = pointToBoundsDistanceSqr(previousCenter, player.getBoundingBox());
            double endDistance = pointToBoundsDistanceSqr(currentCenter, player.getBoundingBox());
            // Sweeps the sphere along this tick's path so a moving asteroid
            // cannot pass through a player between two positions.
            if (segmentToBoundsDistanceSqr(previousCenter, currentCenter, player.getBoundingBox()) > radius * radius) {
                continue;
            }
            currentContacts.add(player.getUUID());
            // Damage is dealt only if the player was outside the sphere at the start of the tick
            // or the centre moved closer during it; a tiny margin stops rounding noise from
            // counting as approach.
            boolean enteringOrApproaching = startDistance > radius * radius
                || endDistance + 1.0e-6 < startDistance;
            // Players already touching on the previous tick are skipped, so one continuous contact
            // deals damage once.
            if (this.impactContacts.contains(player.getUUID()) || !enteringOrApproaching) {
                continue;
            }
            player.hurt(this.asteroidImpactSource(), AsteroidMechanics.collisionDamage(speed));
        }
        // These two steps leave the set equal to this tick's contacts, so a player who leaves and
        // comes back can be hurt again.
        this.impactContacts.retainAll(currentContacts);
        this.impactContacts.addAll(currentContacts);
    }

    /** Keeps the motion at the fixed target speed, rescaling it or picking a
     * random direction when the current motion is zero or not finite. */
    private void enforceSpecifiedSpeed() {
        double targetSpeed = this.strongMotion
            ? AsteroidMechanics.STRONG_HIT_SPEED_BLOCKS_PER_TICK
            : AsteroidMechanics.DRIFT_SPEED_BLOCKS_PER_TICK;
        Vec3 movement = this.getDeltaMovement();
        double speedSqr = movement.lengthSqr();
        Vec3 corrected;
        // A motion that is not finite or has a squared length below 1e-12 is replaced with a
        // random direction at target speed.
        if (!Double.isFinite(speedSqr) || speedSqr < 1.0e-12) {
            corrected = randomUnit(this.random).scale(targetSpeed);
        } else {
            double speed = Math.sqrt(speedSqr);
            // When the speed already matches, returning early avoids marking the motion for
            // sending again each tick.
            if (Math.abs(speed - targetSpeed) < 1.0e-9) {
                return;
            }
            corrected = movement.scale(targetSpeed / speed);
        }
        this.setDeltaMovement(corrected);
        this.hasImpulse = true;
        this.hurtMarked = true;
    }

    /**
     * Finds the least squared distance between the box and the centre as it travels from start to
     * end; a stationary centre falls back to a single point test.
     */
    private static double segmentToBoundsDistanceSqr(Vec3 start, Vec3 end, AABB bounds) {
        Vec3 movement = end.subtract(start);
        if (movement.lengthSqr() < 1.0e-12) {
            return pointToBoundsDistanceSqr(start, bounds);
        }
        double low = 0.0;
        double high = 1.0;
        // The distance from a point moving along a line to a box is convex in the line position,
        // so ternary search narrows in on its minimum; each step keeps two thirds of the interval,
        // and 24 steps shrink it to about 0.00006 of the path.
        for (int iteration = 0; iteration < 24; iteration++) {
            double first = (low * 2.0 + high) / 3.0;
            double second = (low + high * 2.0) / 3.0;
            double firstDistance = pointToBoundsDistanceSqr(start.add(movement.scale(first)), bounds);
            double secondDistance = pointToBoundsDistanceSqr(start.add(movement.scale(second)), bounds);
            if (firstDistance <= secondDistance) {
                high = second;
            } else {
                low = first;
            }
        }
        double middle = (low + high) * 0.5;
        // The endpoints are also checked, so a minimum at either end of the path is not missed.
        return Math.min(Math.min(
            pointToBoundsDistanceSqr(start, bounds),
            pointToBoundsDistanceSqr(end, bounds)),
            pointToBoundsDistanceSqr(start.add(movement.scale(middle)), bounds));
    }

    /**
     * Each axis contributes the gap outside the box and 0 inside: a point at x = 5 against a box
     * from 0 to 3 gives dx = 2, and any point inside returns 0.
     */
    private static double pointToBoundsDistanceSqr(Vec3 point, AABB bounds) {
        double dx = Math.max(Math.max(bounds.minX - point.x, 0.0), point.x - bounds.maxX);
        double dy = Math.max(Math.max(bounds.minY - point.y, 0.0), point.y - bounds.maxY);
        double dz = Math.max(Math.max(bounds.minZ - point.z, 0.0), point.z - bounds.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    private DamageSource asteroidImpactSource() {
        // The damage type is looked up on each call, and the OrThrow lookups throw if the
        // asteroid_impact type is not registered; the asteroid itself is the damage attribution.
        Holder<DamageType> type = this.level().registryAccess()
            .registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolderOrThrow(ASTEROID_IMPACT);
        return new DamageSource(type, this);
    }

    private void discardDistantNaturalAsteroid() {
        // Only natural rocks older than the grace period are checked, and then only every 200
        // ticks.
        if (!this.entityData.get(DATA_NATURAL)
            || this.tickCount < NATURAL_DESPAWN_GRACE_TICKS
            || this.tickCount % NATURAL_DESPAWN_CHECK_TICKS != 0) {
            return;
        }
        Player nearest = this.level().getNearestPlayer(
            this.getX(),
            this.getY(),
            this.getZ(),
            NATURAL_DESPAWN_DISTANCE,
            false);
        // A rock is discarded only if no player is within 224 blocks of its feet position.
        if (nearest == null) {
            this.discard();
        }
    }

    /**
     * Returns the outward unit direction from the sphere centre to where the hit landed, with
     * fallbacks in order: eye-to-centre direction, source position, attacker eye, opposite of the
     * motion, then straight up.
     */
    private Vec3 impactNormal(DamageSource source) {
        if (source.getDirectEntity() instanceof Player player) {
            // Intersects the player's look ray with the sphere: an eye 10 blocks out on +x looking
            // along -x at radius 2 gives projection -10 and discriminant 100 - (100 - 4) = 4, so
            // root 2 and distance 8, which hits at x = 2 with normal (1, 0, 0).
            Vec3 eye = player.getEyePosition();
            Vec3 direction = player.getLookAngle();
            Vec3 offset = eye.subtract(this.centerPosition());
            double projection = offset.dot(direction);
            double discriminant = projection * projection
                - (offset.lengthSqr() - this.radiusBlocks() * this.radiusBlocks());
            if (discriminant >= 0.0) {
                double root = Math.sqrt(discriminant);
                double distance = -projection - root;
                // A negative near root means the eye is inside the sphere, so the exit point along
                // the ray is used instead.
                if (distance < 0.0) {
                    distance = -projection + root;
                }
                if (distance >= 0.0) {
                    Vec3 hitNormal = eye.add(direction.scale(distance)).subtract(this.centerPosition());
                    if (hitNormal.lengthSqr() > 1.0e-8) {
                        return hitNormal.normalize();
                    }
                }
            }
            Vec3 eyeNormal = eye.subtract(this.centerPosition());
            if (eyeNormal.lengthSqr() > 1.0e-8) {
                return eyeNormal.normalize();
            }
        }
        // For non-player direct sources such as projectiles, the source position gives the
        // direction, then the owner's eye.
        Vec3 sourcePosition = source.getSourcePosition();
        if (sourcePosition == null && source.getEntity() != null) {
            sourcePosition = source.getEntity().getEyePosition();
        }
        if (sourcePosition == null) {
            Vec3 motion = this.getDeltaMovement();
            return motion.lengthSqr() > 1.0e-8
                ? motion.normalize().scale(-1.0)
                : new Vec3(0.0, 1.0, 0.0);
        }
        Vec3 normal = sourcePosition.subtract(this.centerPosition());
        return normal.lengthSqr() > 1.0e-8 ? normal.normalize() : new Vec3(0.0, 1.0, 0.0);
    }

    /**
     * A player hit pushes the rock along the player's view; a moving direct entity distinct from
     * the owner, such as a projectile, pushes along its own motion; otherwise the push goes into
     * the surface, opposite the outward normal.
     */
    private Vec3 impactImpulseDirection(DamageSource source, Vec3 outwardNormal) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof Player player && player.getLookAngle().lengthSqr() > 1.0e-8) {
            return player.getLookAngle().normalize();
        }
        if (direct != null && direct != source.getEntity()
            && direct.getDeltaMovement().lengthSqr() > 1.0e-8) {
            return direct.getDeltaMovement().normalize();
        }
        return outwardNormal.scale(-1.0).normalize();
    }

    private Vec3 worldToLocalNormal(Vec3 worldNormal) {
        Vector3f local = worldNormal.toVector3f();
        // Applies the negated current spin angles, taken at partial tick 0, about Y, X and Z, so
        // the crater is stored in the rock's own frame and turns with the rock.
        local.rotateY(-this.spinYDegrees(0.0f) * ((float) Math.PI / 180.0f));
        local.rotateX(-this.spinXDegrees(0.0f) * ((float) Math.PI / 180.0f));
        local.rotateZ(-this.spinZDegrees(0.0f) * ((float) Math.PI / 180.0f));
        if (local.lengthSquared() < 0.000001f) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        local.normalize();
        return new Vec3(local.x, local.y, local.z);
    }

    private void addOrMergeCrater(Vec3 localNormal, float damage, float size) {
        // Damage is measured against the strong-hit threshold for this size, at least 1, and the
        // square root softens large hits: damage equal to the threshold gives strength 1, so
        // radius 0.33 and depth 0.123.
        float relativeDamage = damage / Math.max(1.0f, AsteroidMechanics.strongHitThreshold(size));
        float strength = Mth.clamp((float) Math.sqrt(relativeDamage), 0.12f, 2.4f);
        Crater incoming = new Crater(
            (float) localNormal.x,
            (float) localNormal.y,
            (float) localNormal.z,
            Mth.clamp(0.14f + strength * 0.19f, 0.16f, 0.72f),
            Mth.clamp(0.018f + strength * 0.105f, 0.025f, 0.34f));

        List<Crater> updated = new ArrayList<>(this.craters());
        int mergeIndex = -1;
        float bestDot = -1.0f;
        for (int index = 0; index < updated.size(); index++) {
            Crater existing = updated.get(index);
            float dot = existing.x * incoming.x
                + existing.y * incoming.y
                + existing.z * incoming.z;
            // The closest existing crater is chosen for a merge, but only if its angle to the new
            // one is within 0.55 of the larger angular radius, tested through the cosine of that
            // angle.
            if (dot > bestDot
                && dot >= Mth.cos(Math.max(existing.angularRadius, incoming.angularRadius) * 0.55f)) {
                bestDot = dot;
                mergeIndex = index;
            }
        }

        if (mergeIndex >= 0) {
            Crater existing = updated.get(mergeIndex);
            // The merged direction is the depth-weighted mean of the two normals, so deeper
            // craters pull the centre toward themselves.
            Vector3f normal = new Vector3f(existing.x, existing.y, existing.z)
                .mul(existing.depth)
                .add(incoming.x * incoming.depth, incoming.y * incoming.depth, incoming.z * incoming.depth)
                .normalize();
            updated.set(mergeIndex, new Crater(
                normal.x,
                normal.y,
                normal.z,
                Math.max(existing.angularRadius, incoming.angularRadius),
                Mth.clamp(existing.depth + incoming.depth * 0.62f, 0.025f, 0.42f)));
        } else if (updated.size() < MAX_CRATERS) {
            updated.add(incoming);
        } else {
            // When the list is full, the shallowest crater, the first one on ties, is replaced by
            // the new hit.
            int shallowest = 0;
            for (int index = 1; index < updated.size(); index++) {
                if (updated.get(index).depth < updated.get(shallowest).depth) {
                    shallowest = index;
                }
            }
            updated.set(shallowest, incoming);
        }
        this.setCraters(updated);
    }

    private void setCraters(List<Crater> craters) {
        ListTag entries = new ListTag();
        for (Crater crater : craters) {
            CompoundTag entry = new CompoundTag();
            entry.putFloat("X", crater.x);
            entry.putFloat("Y", crater.y);
            entry.putFloat("Z", crater.z);
            entry.putFloat("Radius", crater.angularRadius);
            entry.putFloat("Depth", crater.depth);
            entries.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("Hits", entries);
        // The cache is cleared here as well as in the sync handler, so the server sees the new
        // list at once.
        this.cachedCraters = null;
        this.entityData.set(DATA_CRATERS, root);
    }

    private void spawnHitEffects(float damage, float size, Vec3 worldNormal) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Particle count grows with damage relative to the strong-hit threshold: at the threshold
        // 6 + 16 gives 22, bounded to 6..72.
        int count = Mth.clamp((int) (6.0f + (damage / Math.max(1.0f, AsteroidMechanics.strongHitThreshold(size))) * 16.0f), 6, 72);
        // Particles start just inside the surface, at 96% of the radius along the hit normal, with
        // spread at 8% of the radius bounded to 0.2..2.5 blocks.
        Vec3 impactPoint = this.centerPosition().add(worldNormal.scale(this.radiusBlocks() * 0.96));
        double spread = Math.min(2.5, Math.max(0.2, this.radiusBlocks() * 0.08));
        serverLevel.sendParticles(
            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
            impactPoint.x,
            impactPoint.y,
            impactPoint.z,
            count,
            spread,
            spread,
            spread,
            0.18);
        serverLevel.playSound(
            null,
            BlockPos.containing(impactPoint),
            SoundEvents.STONE_BREAK,
            SoundSource.NEUTRAL,
            Math.min(2.0f, 0.7f + size * 0.18f),
            0.72f + this.random.nextFloat() * 0.18f);
    }

    private void breakApart() {
        if (this.level() instanceof ServerLevel serverLevel) {
            Vec3 center = this.centerPosition();
            // Effects scale with diameter (eight particles per block, 24..280, and half that many
            // puffs up to 80); the rock is discarded on either side, with effects only on the
            // server.
            int count = Mth.clamp((int) (this.diameterBlocks() * 8.0f), 24, 280);
            serverLevel.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
                center.x,
                center.y,
                center.z,
                count,
                this.radiusBlocks() * 0.55,
                this.radiusBlocks() * 0.55,
                this.radiusBlocks() * 0.55,
                0.42);
            serverLevel.sendParticles(ParticleTypes.POOF, center.x, center.y, center.z,
                Math.min(80, count / 2), this.radiusBlocks() * 0.35, this.radiusBlocks() * 0.35, this.radiusBlocks() * 0.35, 0.12);
            serverLevel.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.NEUTRAL, Math.min(4.0f, 1.0f + this.sizeFactor() * 0.5f), 0.65f);
        }
        this.discard();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Width and height both equal the diameter, giving a cube around the sphere.
        float diameter = AsteroidMechanics.diameter(this.dimensionsSize);
        return EntityDimensions.scalable(diameter, diameter);
    }

    @Override
    public boolean isPickable() {
        // The asteroid's own box is reported as not pickable; isMultipartEntity and getParts
        // expose the surface parts instead.
        return false;
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.surfaceParts;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    public boolean canBeCollidedWith() {
        return true;
    }

    public boolean isPushable() {
        return false;
    }

    /**
     * Intentionally empty, so other entities pushing against the rock do not move it.
     */
    public void push(net.minecraft.world.entity.Entity entity) {
    }

    public boolean isNaturalSpawn() {
        return this.entityData.get(DATA_NATURAL);
    }

    @Override
    public boolean shouldBeSaved() {
        // Natural rocks are never written to saves; only spawned-by-other-means rocks persist.
        return !this.isNaturalSpawn() && super.shouldBeSaved();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("AsteroidSize", this.sizeFactor());
        tag.putInt("RenderSeed", this.renderSeed());
        // The crater compound is copied so the saved tag does not share the synced object.
        tag.put("Craters", this.entityData.get(DATA_CRATERS).copy());
        tag.putBoolean("NaturalSpawn", this.entityData.get(DATA_NATURAL));
        tag.putBoolean("StrongMotion", this.strongMotion);
        tag.putInt("SpinAge", this.tickCount);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.dimensionsSize = AsteroidMechanics.clampActiveSize(
            tag.contains("AsteroidSize", 5) ? tag.getFloat("AsteroidSize") : 1.0f);
        this.entityData.set(DATA_SIZE, this.dimensionsSize);
        this.refreshDimensions();
        this.entityData.set(DATA_RENDER_SEED,
            tag.contains("RenderSeed", 3) ? tag.getInt("RenderSeed") : 1);
        this.entityData.set(DATA_CRATERS,
            tag.contains("Craters", 10) ? tag.getCompound("Craters").copy() : new CompoundTag());
        this.entityData.set(DATA_NATURAL, tag.getBoolean("NaturalSpawn"));
        this.strongMotion = tag.getBoolean("StrongMotion");
        // A negative stored age is raised to 0.
        this.tickCount = Math.max(0, tag.getInt("SpinAge"));
        this.setNoGravity(true);
        this.noPhysics = true;
        this.updateSurfaceParts();
    }

    private void updateSurfaceParts() {
        if (this.surfaceParts == null) {
            return;
        }
        Vec3 center = this.centerPosition();
        // Part hitboxes are centred on a shell at three quarters of the
        // radius, sized so that together they cover the sphere.
        double shellRadius = this.radiusBlocks() * 0.75;
        // Part width is 0.4 of the radius divided by the L1 length of the unit direction, so axis
        // parts are widest and diagonal ones smaller: with radius 5, the (1,0,0) part is 2.0
        // blocks on a shell at 3.75, and the (1,1,1) part is about 1.15.
        for (int index = 0; index < this.surfaceParts.length; index++) {
            Vec3 direction = SURFACE_DIRECTIONS[index];
            double axisSum = Math.abs(direction.x) + Math.abs(direction.y) + Math.abs(direction.z);
            float partSize = Math.max(0.01f, (float) (this.radiusBlocks() * 0.40 / axisSum));
            this.surfaceParts[index].resize(partSize, partSize);
            this.surfaceParts[index].moveCenterTo(center.add(direction.scale(shellRadius)));
        }
    }

    private static Vec3[] createSurfaceDirections() {
        List<Vec3> directions = new ArrayList<>(98);
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    // Integer vectors in the 5x5x5 cube other than the origin number 124; the gcd
                    // test drops the 26 whose components are all even, such as (2,0,0), which
                    // repeat a direction already present, leaving 98.
                    if ((x != 0 || y != 0 || z != 0)
                        && gcd(gcd(Math.abs(x), Math.abs(y)), Math.abs(z)) == 1) {
                        directions.add(new Vec3(x, y, z).normalize());
                    }
                }
            }
        }
        return directions.toArray(Vec3[]::new);
    }

    /**
     * Euclid's algorithm; gcd(a, 0) is a, and the origin is excluded before this is called.
     */
    private static int gcd(int first, int second) {
        while (second != 0) {
            int remainder = first % second;
            first = second;
            second = remainder;
        }
        return first;
    }

    private static Vec3 randomUnit(RandomSource random) {
        // Samples the cube [-1,1]^3 and rejects near-zero vectors, trying up to 8 times before
        // falling back to +x.
        for (int attempt = 0; attempt < 8; attempt++) {
            Vec3 direction = new Vec3(
                random.nextDouble() * 2.0 - 1.0,
                random.nextDouble() * 2.0 - 1.0,
                random.nextDouble() * 2.0 - 1.0);
            if (direction.lengthSqr() > 1.0e-5) {
                return direction.normalize();
            }
        }
        return new Vec3(1.0, 0.0, 0.0);
    }

    /**
     * Zero is reserved as the unset seed that tick replaces, so it maps to 1.
     */
    private static int nonZeroSeed(RandomSource random) {
        int seed = random.nextInt();
        return seed == 0 ? 1 : seed;
    }

    private static float seedAngle(int seed, int salt) {
        int mixed = seed ^ salt;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        // floorMod keeps the hashed value in 0..3599 even when it is negative, giving an angle
        // from 0 to 359.9 degrees in 0.1-degree steps.
        return Math.floorMod(mixed, 3600) * 0.1f;
    }

    /**
     * A crater is a unit direction in the rock's own frame, an angular radius and a depth, as
     * clamped by craters() and addOrMergeCrater.
     */
    public record Crater(float x, float y, float z, float angularRadius, float depth) {
    }
}
