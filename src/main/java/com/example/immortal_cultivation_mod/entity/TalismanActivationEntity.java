/*
 * A short-lived talisman paper that circles its owner, burns away and triggers the talisman's
 * effect once along the way. The static spawn method fills in the synced owner, kind and target
 * entity and keeps the target block on the server; it places the paper in front of the player.
 * Each server tick then moves it around the owner, fires the effect once at a kind-dependent tick,
 * and emits burn particles from FLOAT_TICKS on. It removes itself at LIFETIME_TICKS, or earlier if
 * the owner is gone. Nothing is saved, so a paper never outlives a reload, and burnProgress takes
 * a partial tick so callers can interpolate between ticks.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.item.VoidEscapeTalismanLogic;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TalismanActivationEntity extends Entity {
    public static final int FLOAT_TICKS = 20;
    public static final int BURN_TICKS = 12;
    /**
     * Total life of 32 ticks: 20 ticks of floating followed by 12 ticks of burning.
     */
    public static final int LIFETIME_TICKS = FLOAT_TICKS + BURN_TICKS;
    public static final float VISUAL_SIZE = 0.92f;

    /**
     * The owner is synced rather than kept in a field so that owner() can resolve the player on
     * both sides.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.defineId(TalismanActivationEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Kind travels as its ordinal; kind() turns it back into the enum through Kind.byId.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.defineId(TalismanActivationEntity.class, EntityDataSerializers.INT);
    /**
     * -1 means no target entity, both here and in the value passed to applyActivatedEffect.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID =
            SynchedEntityData.defineId(TalismanActivationEntity.class, EntityDataSerializers.INT);

    /**
     * Server-only and not synced; it is read only when the effect is applied.
     */
    @Nullable private BlockPos targetPos;
    /**
     * Keeps the effect to a single application per paper even though the trigger condition stays
     * true on later ticks.
     */
    private boolean effectApplied;

    /**
     * With gravity and physics off, the position is whatever updateBalancedPosition sets each
     * tick, with no falling or collision.
     */
    public TalismanActivationEntity(EntityType<? extends TalismanActivationEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
        noCulling = true;
    }

    public static void spawn(ServerLevel level, ServerPlayer owner, UtilityTalismanItem.Kind kind, @Nullable BlockPos targetPos) {
        spawn(level, owner, kind, targetPos, null);
    }

    public static void spawn(
            ServerLevel level,
            ServerPlayer owner,
            UtilityTalismanItem.Kind kind,
            @Nullable BlockPos targetPos,
            @Nullable LivingEntity targetEntity) {
        TalismanActivationEntity paper = ModEntities.TALISMAN_ACTIVATION.get().create(level);
        // If the entity cannot be created, the effect is applied at once with no animation, so
        // using the talisman still does something.
        if (paper == null) {
            UtilityTalismanItem.applyActivatedEffect(
                    level,
                    owner,
                    kind,
                    targetPos,
                    targetEntity == null ? -1 : targetEntity.getId());
            return;
        }
        paper.entityData.set(DATA_OWNER_UUID, Optional.of(owner.getUUID()));
        paper.entityData.set(DATA_KIND, kind.ordinal());
        paper.entityData.set(DATA_TARGET_ENTITY_ID, targetEntity == null ? -1 : targetEntity.getId());
        // The immutable copy keeps the target fixed even if the caller later changes a mutable
        // position it passed in.
        paper.targetPos = targetPos == null ? null : targetPos.immutable();
        Vec3 forward = horizontalForward(owner);
        // The 1.18 distance and 58% body height are the same radius and height that
        // updateBalancedPosition uses, so the first orbit tick does not make the paper jump.
        Vec3 initial = owner.position().add(forward.scale(1.18)).add(0.0, owner.getBbHeight() * 0.58, 0.0);
        paper.setPos(initial.x, initial.y, initial.z);
        level.addFreshEntity(paper);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER_UUID, Optional.empty());
        builder.define(DATA_KIND, UtilityTalismanItem.Kind.CLEAN_DUST.ordinal());
        builder.define(DATA_TARGET_ENTITY_ID, -1);
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        noPhysics = true;
        Player owner = owner();
        // A missing, dead or removed owner ends the paper on the server; the client only stops
        // updating it and waits for the server's removal.
        if (owner == null || !owner.isAlive() || owner.isRemoved()) {
            if (!level().isClientSide) discard();
            return;
        }
        if (!level().isClientSide) {
            updateBalancedPosition(owner);
            ServerLevel serverLevel = (ServerLevel) level();
            if (kind() == UtilityTalismanItem.Kind.VOID_ESCAPE && owner instanceof ServerPlayer serverPlayer) {
                VoidEscapeTalismanLogic.emitPreparation(serverLevel, serverPlayer, tickCount);
            }
            // DIM_LIGHT fires on tick 31, one tick before the paper is discarded at 32, so its
            // effect comes as the paper finishes burning; every other kind fires at 20, when
            // burning starts.
            int effectTick = kind() == UtilityTalismanItem.Kind.DIM_LIGHT
                    ? 31
                    : FLOAT_TICKS;
            // The flag is set before the call, so the effect cannot fire again on a later tick
            // even if the call fails. If the owner is not a ServerPlayer, the effect never fires.
            if (!effectApplied && tickCount >= effectTick && owner instanceof ServerPlayer serverPlayer) {
                effectApplied = true;
                UtilityTalismanItem.applyActivatedEffect(serverLevel, serverPlayer, kind(), targetPos, targetEntityId());
                serverLevel.playSound(
                        null,
                        blockPosition(),
                        SoundEvents.FIRECHARGE_USE,
                        SoundSource.PLAYERS,
                        0.65f,
                        1.18f + random.nextFloat() * 0.14f);
            }
            // Runs on ticks 20 through 32, including the final tick, just before the ash burst.
            if (tickCount >= FLOAT_TICKS) {
                emitBurningEdge(serverLevel, owner);
            }
            if (tickCount >= LIFETIME_TICKS) {
                serverLevel.sendParticles(
                        ParticleTypes.WHITE_ASH,
                        getX(),
                        getY() + VISUAL_SIZE * 0.46,
                        getZ(),
                        7,
                        0.22,
                        0.08,
                        0.05,
                        0.018);
                serverLevel.playSound(
                        null,
                        blockPosition(),
                        SoundEvents.CANDLE_EXTINGUISH,
                        SoundSource.PLAYERS,
                        0.35f,
                        1.45f + random.nextFloat() * 0.15f);
                discard();
            }
        }
    }

    /**
     * All of this owner's papers within 4 blocks share one circle of radius 1.18. Sorting by
     * entity id gives every paper the same order, so each paper takes an even slot: with three
     * papers, the offsets are 0, 120 and 240 degrees from the owner's facing. The whole group also
     * makes one smoothed full turn over its first 20 ticks.
     */
    private void updateBalancedPosition(Player owner) {
        List<TalismanActivationEntity> papers = level().getEntitiesOfClass(
                TalismanActivationEntity.class,
                owner.getBoundingBox().inflate(4.0),
                paper -> paper.ownerUuid().filter(owner.getUUID()::equals).isPresent());
        papers.sort(Comparator.comparingInt(Entity::getId));
        int index = papers.indexOf(this);
        // If the paper is not in the search box, it is placed as if it were alone, at the owner's
        // facing direction.
        if (index < 0) {
            index = 0;
            papers = List.of(this);
        }

        Vec3 forward = horizontalForward(owner);
        double baseAngle = Mth.atan2(forward.z, forward.x);
        // Using the oldest paper's age keeps every paper on the same rotation phase, so a newly
        // spawned paper joins the turn already in progress rather than restarting it.
        int groupAge = papers.stream().mapToInt(paper -> paper.tickCount).max().orElse(tickCount);
        float orbitProgress = Mth.clamp(groupAge / (float) FLOAT_TICKS, 0.0f, 1.0f);
        // Smoothstep 3t² − 2t³: t = 0.25 gives 0.156, t = 0.5 gives 0.5, t = 1 gives 1, so the
        // turn eases in and out.
        float easedOrbit = orbitProgress * orbitProgress * (3.0f - 2.0f * orbitProgress);
        double angle = baseAngle + Mth.TWO_PI * index / Math.max(1, papers.size())
                + Mth.TWO_PI * easedOrbit;
        double radius = 1.18;
        // A 0.045-block bob, phase-shifted by entity id so that neighbouring papers do not bob
        // together.
        double bob = Mth.sin((level().getGameTime() + getId() * 3L) * 0.34f)
                * 0.045;
        Vec3 position = owner.position().add(
                Math.cos(angle) * radius,
                owner.getBbHeight() * 0.58 + bob,
                Math.sin(angle) * radius);
        setPos(position.x, position.y, position.z);
    }

    /**
     * A row of flames marks the burn line, which climbs from the bottom of the paper to its top as
     * burnProgress goes from 0 to 1.
     */
    private void emitBurningEdge(ServerLevel level, Player owner) {
        if (kind() == UtilityTalismanItem.Kind.VOID_ESCAPE) {
            emitVoidEscapeDissolve(level, owner);
            return;
        }
        float progress = burnProgress(0.0f);
        // At progress 0 the line is at getY() − 0.46; at 0.5 it is at getY(); at 1 it is at getY()
        // + 0.46.
        double edgeY = getY() - VISUAL_SIZE * 0.5 + VISUAL_SIZE * progress;
        Vec3 towardOwner = owner.getBoundingBox().getCenter().subtract(position());
        towardOwner = new Vec3(towardOwner.x, 0.0, towardOwner.z);
        // When the paper sits horizontally at the owner's centre there is no direction to
        // normalise, so the reverse of the owner's facing is used instead.
        if (towardOwner.lengthSqr() < 1.0e-5) {
            towardOwner = horizontalForward(owner).scale(-1.0);
        } else {
            towardOwner = towardOwner.normalize();
        }
        // Horizontal perpendicular to the owner direction, i.e. the width of the paper as seen by
        // the owner.
        Vec3 acrossPaper = new Vec3(towardOwner.z, 0.0, -towardOwner.x);
        int flamePoints = 5;
        for (int pointIndex = 0; pointIndex < flamePoints; pointIndex++) {
            // With 5 points the fractions are −0.4, −0.2, 0, 0.2 and 0.4, which spreads the flames
            // ±0.33 blocks across a paper 0.92 wide.
            double fraction = ((pointIndex + 0.5) / flamePoints) - 0.5;
            double sideways = fraction * VISUAL_SIZE * 0.90;
            double jagged = Math.sin(getId() * 0.71 + pointIndex * 1.83 + tickCount * 0.42) * 0.024;
            // A slight shift toward the owner places the flames on the face the owner sees.
            Vec3 point = position().add(acrossPaper.scale(sideways)).add(towardOwner.scale(0.018));
            level.sendParticles(
                    ParticleTypes.SMALL_FLAME,
                    point.x,
                    edgeY + jagged,
                    point.z,
                    1,
                    0.014,
                    0.028,
                    0.014,
                    0.003);
            // Adds a larger flame at each point every third tick, staggered by pointIndex so they
            // don't all appear together.
            if ((tickCount + pointIndex) % 3 == 0) {
                level.sendParticles(ParticleTypes.FLAME, point.x, edgeY + jagged + 0.025, point.z, 1, 0.008, 0.018, 0.008, 0.002);
            }
        }

        // Ash and smoke are added only on even ticks.
        if ((tickCount & 1) == 0) {
            double ashSide = (random.nextDouble() - 0.5) * VISUAL_SIZE * 0.82;
            Vec3 ash = position().add(acrossPaper.scale(ashSide));
            level.sendParticles(
                    kind() == UtilityTalismanItem.Kind.DIM_LIGHT || kind() == UtilityTalismanItem.Kind.VOID_ESCAPE
                            ? ParticleTypes.WHITE_ASH
                            : ParticleTypes.ASH,
                    ash.x,
                    edgeY + 0.055,
                    ash.z,
                    2,
                    0.045,
                    0.035,
                    0.025,
                    0.012);
            level.sendParticles(ParticleTypes.SMOKE, ash.x, edgeY + 0.035, ash.z, 1, 0.025, 0.025, 0.018, 0.006);
        }
    }

    /**
     * Particles trace a square outline that shrinks toward the paper's centre: the half-width goes
     * from 0.43 at progress 0 to 0 at progress 1. The four samples sit at about −0.38, −0.13, 0.13
     * and 0.38 along each edge.
     */
    private void emitVoidEscapeDissolve(ServerLevel level, Player owner) {
        double progress = burnProgress(0.0f);
        Vec3 towardOwner = owner.getBoundingBox().getCenter().subtract(position());
        towardOwner = new Vec3(towardOwner.x, 0.0, towardOwner.z);
        if (towardOwner.lengthSqr() < 1.0e-5) {
            towardOwner = horizontalForward(owner).scale(-1.0);
        } else {
            towardOwner = towardOwner.normalize();
        }
        Vec3 acrossPaper = new Vec3(towardOwner.z, 0.0, -towardOwner.x);
        double half = VISUAL_SIZE * 0.47;
        double inward = half * (1.0 - progress);
        for (int sample = 0; sample < 4; sample++) {
            double along = (sample / 3.0 - 0.5) * VISUAL_SIZE * 0.82;
            for (int side : new int[] {-1, 1}) {
                Vec3 verticalEdge = position().add(acrossPaper.scale(side * inward));
                level.sendParticles(ParticleTypes.END_ROD, verticalEdge.x, getY() + along, verticalEdge.z, 1,
                        0.01, 0.018, 0.01, 0.002);
                Vec3 horizontalEdge = position().add(acrossPaper.scale(along));
                level.sendParticles(ParticleTypes.WHITE_ASH, horizontalEdge.x, getY() + side * inward,
                        horizontalEdge.z, 1, 0.012, 0.018, 0.012, 0.008);
            }
        }
    }

    /**
     * Only yaw is used, with pitch 0, so looking up or down does not tilt the orbit.
     */
    private static Vec3 horizontalForward(Player owner) {
        Vec3 forward = Vec3.directionFromRotation(0.0f, owner.getYRot());
        return new Vec3(forward.x, 0.0, forward.z).normalize();
    }

    /**
     * At tick 26, (26 − 20) / 12 = 0.5; before tick 20 it clamps to 0, and from tick 32 on it
     * stays at 1.
     */
    public float burnProgress(float partialTick) {
        return Mth.clamp((tickCount + partialTick - FLOAT_TICKS) / BURN_TICKS, 0.0f, 1.0f);
    }

    public Optional<UUID> ownerUuid() { return entityData.get(DATA_OWNER_UUID); }
    /**
     * Returns null when the owner is not a player in this entity's level.
     */
    @Nullable public Player owner() { return ownerUuid().map(level()::getPlayerByUUID).orElse(null); }
    public UtilityTalismanItem.Kind kind() { return UtilityTalismanItem.Kind.byId(entityData.get(DATA_KIND)); }
    public int targetEntityId() { return entityData.get(DATA_TARGET_ENTITY_ID); }
    @Nullable public Entity targetEntity() {
        int id = targetEntityId();
        return id < 0 ? null : level().getEntity(id);
    }
    public boolean effectApplied() { return effectApplied; }

    /**
     * The paper stores nothing and shouldBeSaved returns false, so it is not written with the
     * chunk and does not exist after a reload.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * Neither pickable nor attackable, so players cannot target or hit it.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
}
