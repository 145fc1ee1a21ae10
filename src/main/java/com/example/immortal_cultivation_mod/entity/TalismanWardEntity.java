/*
 * Runs short-lived ward entities of four kinds. The static spawn methods go through create, which
 * stores kind, lifetime and optional owner in synced entity data, then place the ward and add it
 * to the level. On the server, tick discards the ward once ageTicks reaches its lifetime, then
 * branches by kind. FIVE_MOUNTAINS follows its owner, SUPPRESSION slows nearby Enemy mobs,
 * FORBIDDEN_AIR presses living entities and flying swords downward inside a cylinder, and
 * LIGHTNING_STAIN only emits particles. Other code can call the static isInsideForbiddenAir and
 * adjustFlightQiCost to query an active zone, and kind, lifetime, owner and age are written to and
 * read from NBT.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Short-lived entity for standing wards. Only server-side ticking changes game state.
 */
public final class TalismanWardEntity extends Entity {
    /**
     * The zone is a vertical cylinder of this horizontal radius around the ward, reaching
     * FORBIDDEN_AIR_HEIGHT above its Y and FORBIDDEN_AIR_BELOW beneath it.
     */
    public static final double FORBIDDEN_AIR_RADIUS = 24.0D;
    public static final double FORBIDDEN_AIR_HEIGHT = 48.0D;
    public static final double FORBIDDEN_AIR_BELOW = 4.0D;
    /**
     * Squared so it can be compared directly with horizontalDistanceSqr without a square root.
     */
    private static final double FORBIDDEN_AIR_RADIUS_SQR =
            FORBIDDEN_AIR_RADIUS * FORBIDDEN_AIR_RADIUS;
    private static final DustParticleOptions DIM_GOLD =
            new DustParticleOptions(new Vector3f(0.72F, 0.55F, 0.18F), 0.7F);
    private static final DustParticleOptions DARK_STAIN =
            new DustParticleOptions(new Vector3f(0.06F, 0.07F, 0.08F), 0.85F);
    /**
     * Holds a Kind ordinal, which kind() reads back through Kind.byId, so an out-of-range value
     * wraps instead of throwing.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.defineId(TalismanWardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.defineId(TalismanWardEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(TalismanWardEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Not synced, but it is incremented on both client and server before the client returns in
     * tick, so ageProgress has a local count to work from; it is saved as "Age".
     */
    private int ageTicks;

    public TalismanWardEntity(EntityType<? extends TalismanWardEntity> type, Level level) {
        super(type, level); setNoGravity(true); noPhysics = true; noCulling = true;
    }

    public static void spawnSuppression(ServerLevel level, ServerPlayer owner) {
        TalismanWardEntity ward = create(level, Kind.SUPPRESSION, owner, 500);
        // Suppression has a fixed lifetime of 500 ticks and sits 0.02 above the owner's feet.
        if (ward == null) return; ward.setPos(owner.getX(), owner.getY() + 0.02D, owner.getZ());
        level.addFreshEntity(ward);
    }

    public static void spawnMountains(ServerLevel level, ServerPlayer owner, int lifetime) {
        TalismanWardEntity ward = create(level, Kind.FIVE_MOUNTAINS, owner, lifetime);
        if (ward == null) return; ward.setPos(owner.getX(), owner.getY() + 0.02D, owner.getZ());
        level.addFreshEntity(ward);
    }

    public static void spawnLightningStain(ServerLevel level, Vec3 position) {
        // The stain has no owner, so it uses the same path as an ownerless forbidden-air ward.
        TalismanWardEntity ward = create(level, Kind.LIGHTNING_STAIN, null, 100);
        if (ward == null) return; ward.setPos(position.x, position.y + 0.025D, position.z);
        level.addFreshEntity(ward);
    }

    public static void spawnForbiddenAir(
            ServerLevel level, Player owner, Vec3 position) {
        // A Player that is not a ServerPlayer becomes a null owner, so realmResistance later
        // treats the owner's realm as 0.
        TalismanWardEntity ward = create(level, Kind.FORBIDDEN_AIR,
                owner instanceof ServerPlayer player ? player : null, 166);
        if (ward == null) return;
        ward.setPos(position.x, position.y, position.z);
        level.addFreshEntity(ward);
    }

    @Nullable
    private static TalismanWardEntity create(
            ServerLevel level, Kind kind, @Nullable ServerPlayer owner, int lifetime) {
        // If the registered type returns null here, every spawn method returns early and nothing
        // is spawned.
        TalismanWardEntity ward = ModEntities.TALISMAN_WARD.get().create(level);
        if (ward == null) return null;
        ward.entityData.set(DATA_KIND, kind.ordinal());
        // A lifetime of 0 or less becomes 1, so such a ward is discarded on its first server tick.
        ward.entityData.set(DATA_LIFETIME, Math.max(1, lifetime));
        ward.entityData.set(DATA_OWNER,
                owner == null ? Optional.empty() : Optional.of(owner.getUUID()));
        return ward;
    }

    /**
     * Defaults used before create or readAdditionalSaveData overwrite them.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, Kind.SUPPRESSION.ordinal());
        builder.define(DATA_LIFETIME, 20);
        builder.define(DATA_OWNER, Optional.empty());
    }

    @Override public void tick() {
        super.tick(); setNoGravity(true); noPhysics = true; ageTicks++;
        if (level().isClientSide) return;
        ServerLevel serverLevel = (ServerLevel) level();
        // Because ageTicks is incremented first, a lifetime of 100 discards the ward on its 100th
        // tick.
        if (ageTicks >= lifetime()) { discard(); return; }
        // The owner is looked up by UUID in the server's player list on every tick. If the owner
        // is offline or dead the ward is discarded, otherwise it snaps to the owner's feet and
        // does nothing else.
        if (kind() == Kind.FIVE_MOUNTAINS) {
            ServerPlayer owner = owner(serverLevel);
            if (owner == null || !owner.isAlive()) discard();
            else setPos(owner.getX(), owner.getY() + 0.02D, owner.getZ());
            return;
        }
        // LIGHTNING_STAIN is the only kind that reaches the final branch, which sends 3 dark
        // particles every 5 ticks.
        if (kind() == Kind.SUPPRESSION) tickSuppression(serverLevel);
        else if (kind() == Kind.FORBIDDEN_AIR) tickForbiddenAir(serverLevel);
        else if (tickCount % 5 == 0) serverLevel.sendParticles(DARK_STAIN, getX(), getY() + 0.035D,
                getZ(), 3, 0.8D, 0.015D, 0.8D, 0D);
    }

    private void tickForbiddenAir(ServerLevel level) {
        // While ageTicks is 1 to 5 the ward only plays its activation and pushes nothing.
        // isInsideForbiddenAir uses the same threshold of 6.
        if (ageTicks < 6) {
            emitForbiddenActivation(level);
            return;
        }
        // The box covers the full square around the ward, and the filter trims it to the circle of
        // FORBIDDEN_AIR_RADIUS.
        AABB box = new AABB(getX() - FORBIDDEN_AIR_RADIUS,
                getY() - FORBIDDEN_AIR_BELOW, getZ() - FORBIDDEN_AIR_RADIUS,
                getX() + FORBIDDEN_AIR_RADIUS,
                getY() + FORBIDDEN_AIR_HEIGHT, getZ() + FORBIDDEN_AIR_RADIUS);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && horizontalDistanceSqr(entity) <= FORBIDDEN_AIR_RADIUS_SQR)) {
            // Height is measured from the ward's Y and clamped to 0 for targets below it.
            double height = Math.max(0.0D, target.getY() - getY());
            double pressure = realmResistance(level, target);
            Vec3 movement = target.getDeltaMovement();
            // Close to the floor, upward velocity is cut to 60%, which damps jumps without pulling
            // grounded targets down.
            if (height < 1.15D && movement.y > 0.0D) {
                movement = new Vec3(movement.x, movement.y * 0.6D, movement.z);
            }

            // Targets that are airborne or higher than 1.15 get tiered descent and drag, both
            // scaled by pressure. For example, at height 5 with pressure 0.6, descent is
            // 0.065*0.6=0.039 and the horizontal factor is lerp(0.6, 1, 0.90)=0.94.
            if (!target.onGround() || height > 1.15D) {
                double descent = height <= 3.0D ? 0.025D
                        : height <= 7.0D ? 0.065D : 0.12D;
                double horizontalDrag = height <= 3.0D ? 0.95D
                        : height <= 7.0D ? 0.90D : 0.84D;
                movement = new Vec3(
                        movement.x * Mth.lerp(pressure, 1.0D, horizontalDrag),
                        movement.y - descent * pressure,
                        movement.z * Mth.lerp(pressure, 1.0D, horizontalDrag));
            }
            target.setDeltaMovement(movement);
            // Flags the entity so the velocity set on the server is sent to the client.
            target.hurtMarked = true;
            if (tickCount % 4 == 0 && height > 0.6D) {
                emitDescendingPressure(level, target, height);
            }
        }
        // Flying swords have no realm check or alive filter. Every one inside the circle is slowed
        // and pulled down, so a sword moving at y 0.2 drops to 0.2*0.75-0.045=0.105.
        for (FlyingSwordEntity sword : level.getEntitiesOfClass(FlyingSwordEntity.class, box,
                entity -> horizontalDistanceSqr(entity) <= FORBIDDEN_AIR_RADIUS_SQR)) {
            Vec3 movement = sword.getDeltaMovement();
            sword.setDeltaMovement(movement.x * 0.86D,
                    movement.y * 0.75D - 0.045D, movement.z * 0.86D);
            sword.hurtMarked = true;
        }
        if (tickCount % 4 == 0) emitForbiddenBoundary(level);
    }

    private double horizontalDistanceSqr(Entity entity) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Returns the pressure multiplier from the target's realm advantage over the owner. For
     * example, owner realm 2 and target realm 4 give an advantage of 2, so the pressure is 0.30.
     * With no owner online the owner realm counts as 0.
     */
    private double realmResistance(
            ServerLevel level, LivingEntity target) {
        int targetRealm = realm(target);
        int ownerRealm = ownerUuid().map(level.getServer().getPlayerList()::getPlayer)
                .map(TalismanWardEntity::realm).orElse(0);
        int advantage = targetRealm - ownerRealm;
        if (advantage >= 2) return 0.30D;
        if (advantage == 1) return 0.60D;
        return 1.0D;
    }

    /**
     * Only players and CultivationNpc have a realm. Any other living entity counts as realm 0 and
     * receives full pressure.
     */
    private static int realm(LivingEntity target) {
        if (target instanceof Player player) return CultivationLevels.getRealmIndex(
                ModAttachments.getData(player).cultivationLevel());
        if (target instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(
                npc.npcRealm());
        return 0;
    }

    private void emitForbiddenActivation(ServerLevel level) {
        // The ring grows with age, so at ageTicks 3 it has a radius of 24*0.5=12.
        double ringProgress = ageTicks / 6.0D;
        int points = 72;
        for (int index = 0; index < points; index++) {
            double angle = Mth.TWO_PI * index / points;
            double distance = FORBIDDEN_AIR_RADIUS * ringProgress;
            level.sendParticles(DIM_GOLD, getX() + Math.cos(angle) * distance,
                    getY() + 0.04D, getZ() + Math.sin(angle) * distance, 1,
                    0.0D, 0.0D, 0.0D, 0.0D);
        }
        // ageTicks 5 is the last activation tick, so the poof and stone-debris burst fire exactly
        // once.
        if (ageTicks == 5) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.08D, getZ(), 72,
                    FORBIDDEN_AIR_RADIUS * 0.5D, 0.18D,
                    FORBIDDEN_AIR_RADIUS * 0.5D, 0.12D);
            level.sendParticles(new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState()),
                    getX(), getY() + 0.14D, getZ(), 56,
                    FORBIDDEN_AIR_RADIUS * 0.5D, 0.10D,
                    FORBIDDEN_AIR_RADIUS * 0.5D, 0.15D);
        }
    }

    /**
     * Draws 96 points on the rim plus four spokes that turn by 0.006 rad per tick. Each spoke has
     * 9 points, at distances 3, 5.5 and so on up to 23.
     */
    private void emitForbiddenBoundary(ServerLevel level) {
        int points = 96;
        for (int index = 0; index < points; index++) {
            double angle = Mth.TWO_PI * index / points;
            level.sendParticles(DIM_GOLD,
                    getX() + Math.cos(angle) * FORBIDDEN_AIR_RADIUS,
                    getY() + 0.035D,
                    getZ() + Math.sin(angle) * FORBIDDEN_AIR_RADIUS,
                    1, 0.006D, 0.002D, 0.006D, 0.0D);
        }
        for (int line = 0; line < 4; line++) {
            double angle = line * Mth.HALF_PI + tickCount * 0.006D;
            for (double distance = 3.0D; distance < FORBIDDEN_AIR_RADIUS; distance += 2.5D) {
                level.sendParticles(DIM_GOLD, getX() + Math.cos(angle) * distance,
                        getY() + 0.04D, getZ() + Math.sin(angle) * distance, 1,
                        0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    private static void emitDescendingPressure(
            ServerLevel level, LivingEntity target, double height) {
        // Higher targets get more rings: above 7 gets 3, above 3 gets 2, otherwise 1.
        int rings = height > 7.0D ? 3 : height > 3.0D ? 2 : 1;
        for (int ring = 0; ring < rings; ring++) {
            double ringY = target.getY() + target.getBbHeight() + 0.65D + ring * 0.75D;
            double radius = Math.max(0.65D, target.getBbWidth() * 0.85D) + ring * 0.22D;
            for (int point = 0; point < 18; point++) {
                double angle = Mth.TWO_PI * point / 18.0D;
                level.sendParticles(DIM_GOLD, target.getX() + Math.cos(angle) * radius,
                        ringY, target.getZ() + Math.sin(angle) * radius,
                        1, 0D, -0.018D, 0D, 0D);
            }
        }
        level.sendParticles(DIM_GOLD, target.getX(),
                target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                3, 0.08D, 0.4D, 0.08D, 0.01D);
    }

    /**
     * The inflated box only narrows the search. The filter then checks the exact cylinder against
     * the entity's feet Y and ignores wards still in their first 5 ticks. This uses
     * entity.level(), so it can be called on either side.
     */
    public static boolean isInsideForbiddenAir(Entity entity) {
        if (entity == null || !entity.isAlive()) return false;
        AABB search = entity.getBoundingBox().inflate(
                FORBIDDEN_AIR_RADIUS + 0.5D, FORBIDDEN_AIR_HEIGHT + 4.0D,
                FORBIDDEN_AIR_RADIUS + 0.5D);
        return !entity.level().getEntitiesOfClass(TalismanWardEntity.class, search,
                ward -> ward.kind() == Kind.FORBIDDEN_AIR && ward.ageTicks >= 6
                        && entity.getY() >= ward.getY() - FORBIDDEN_AIR_BELOW
                        && entity.getY() <= ward.getY() + FORBIDDEN_AIR_HEIGHT
                        && ward.horizontalDistanceSqr(entity) <= FORBIDDEN_AIR_RADIUS_SQR).isEmpty();
    }

    /**
     * Negative costs become 0. Inside a zone the cost is multiplied by 1.75 and rounded up, so 10
     * becomes 18.
     */
    public static int adjustFlightQiCost(Entity entity, int cost) {
        return isInsideForbiddenAir(entity)
                ? Mth.ceil(Math.max(0, cost) * 1.75D)
                : Math.max(0, cost);
    }

    /**
     * Every 5 ticks, Enemy mobs within 6 blocks horizontally and 3 vertically of the bounding box
     * get 14 ticks of Slowness at amplifier 1, which overlaps the next refresh, and their velocity
     * is damped.
     */
    private void tickSuppression(ServerLevel level) {
        if (tickCount % 5 == 0) {
            AABB box = getBoundingBox().inflate(6.0D, 3.0D, 6.0D);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                    target -> target.isAlive() && target instanceof Enemy)) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        14, 1, false, false, true));
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.86D, 0.82D, 0.86D));
            }
        }
        if (tickCount % 3 == 0) {
            double angle = random.nextDouble() * Mth.TWO_PI;
            // Taking the square root spreads the particles evenly over the disc of radius 5.7
            // instead of bunching them at the centre.
            double distance = 5.7D * Math.sqrt(random.nextDouble());
            level.sendParticles(DIM_GOLD, getX() + Math.cos(angle) * distance,
                    getY() + 0.05D + random.nextDouble() * 1.8D,
                    getZ() + Math.sin(angle) * distance, 1, 0D, -0.035D, 0D, 0D);
        }
    }

    private Optional<UUID> ownerUuid() { return entityData.get(DATA_OWNER); }

    /**
     * Returns null when there is no owner UUID or that player is not online.
     */
    @Nullable private ServerPlayer owner(ServerLevel level) {
        return ownerUuid().map(level.getServer().getPlayerList()::getPlayer).orElse(null);
    }

    public Kind kind() { return Kind.byId(entityData.get(DATA_KIND)); }
    public int lifetime() { return entityData.get(DATA_LIFETIME); }
    /**
     * Returns a value in 0 to 1 for interpolation. For example, ageTicks 50, partialTick 0.5 and
     * lifetime 100 give 0.505.
     */
    public float ageProgress(float partialTick) {
        return Mth.clamp((ageTicks + partialTick) / Math.max(1.0F, lifetime()), 0.0F, 1.0F);
    }

    /**
     * A saved Kind is taken as-is and wrapped by byId when read. A missing or non-positive
     * lifetime becomes 1, and a negative age becomes 0.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_KIND, tag.getInt("Kind"));
        entityData.set(DATA_LIFETIME, Math.max(1, tag.getInt("Lifetime")));
        entityData.set(DATA_OWNER,
                tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        ageTicks = Math.max(0, tag.getInt("Age"));
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        // The owner is written only when present, and on load a missing "Owner" restores an empty
        // owner.
        tag.putInt("Kind", kind().ordinal()); tag.putInt("Lifetime", lifetime());
        ownerUuid().ifPresent(uuid -> tag.putUUID("Owner", uuid));
        tag.putInt("Age", ageTicks);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }

    public enum Kind {
        SUPPRESSION, FIVE_MOUNTAINS, LIGHTNING_STAIN, FORBIDDEN_AIR;
        /**
         * floorMod wraps any int into range, so 5 maps to FIVE_MOUNTAINS and -1 maps to
         * FORBIDDEN_AIR.
         */
        public static Kind byId(int id) {
            Kind[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }
}
