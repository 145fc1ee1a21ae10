/*
 * A projectile that carries a text message from one player to another. After being launched from
 * the sender's eyes, it flies out until it is 20 blocks from its start or 30 ticks have passed. It
 * then reappears 20 blocks from the target, on the side facing the launch point, and steers toward
 * the target every tick. Getting within 1.45 blocks or hitting the target delivers the message to
 * the target and a confirmation to the sender. A missing target, a block hit or exceeding 160
 * ticks reports a reason to the sender and discards the courier. All of the flight state is stored
 * in NBT, so a courier can resume after a save.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class TalismanMessageEntity extends ThrowableItemProjectile
        implements ForcefieldInterceptable {
    /**
     * The target UUID is looked up in the server's player list each time it is needed, so a target
     * who has logged out resolves to null.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET =
            SynchedEntityData.defineId(TalismanMessageEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Chooses which talisman item the projectile displays.
     */
    private static final EntityDataAccessor<Boolean> DATA_LONG_RANGE =
            SynchedEntityData.defineId(TalismanMessageEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Both the outward leg and the reappearance distance are 20 blocks; at 1.55 blocks per tick
     * that is roughly 13 ticks per leg.
     */
    private static final double VANISH_DISTANCE = 20.0;
    private static final double FLIGHT_SPEED = 1.55;

    /**
     * The launch point; it decides which side of the target the courier reappears on.
     */
    private Vec3 origin = Vec3.ZERO;
    private Vec3 outwardEnd = Vec3.ZERO;
    // 0 = flying away from the sender, 1 = homing in on the recipient
    private int phase;
    private int phaseTicks;
    private String message = "";
    private String senderName = "";

    public TalismanMessageEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        setNoGravity(true);
        this.noCulling = true;
    }

    /**
     * Passing the sender as owner is what lets deliver and fail reach the sender through getOwner.
     */
    private TalismanMessageEntity(Level level, LivingEntity owner) {
        super(ModEntities.TALISMAN_MESSAGE.get(), owner, level);
        setNoGravity(true);
        this.noCulling = true;
    }

    /**
     * Returns whatever addFreshEntity reports, so callers can tell whether the courier actually
     * entered the world.
     */
    public static boolean spawn(ServerLevel level, ServerPlayer sender, ServerPlayer target,
            String message, boolean longRange) {
        TalismanMessageEntity courier = new TalismanMessageEntity(level, sender);
        Vec3 look = sender.getLookAngle().normalize();
        // Starting 0.65 blocks in front of the eyes keeps the courier from beginning inside the
        // sender.
        Vec3 start = sender.getEyePosition().add(look.scale(0.65));
        courier.setPos(start.x, start.y, start.z);
        courier.origin = start;
        courier.outwardEnd = start.add(look.scale(VANISH_DISTANCE));
        courier.entityData.set(DATA_TARGET, Optional.of(target.getUUID()));
        courier.entityData.set(DATA_LONG_RANGE, longRange);
        courier.message = message;
        courier.senderName = sender.getGameProfile().getName();
        courier.setDeltaMovement(look.scale(FLIGHT_SPEED));
        return level.addFreshEntity(courier);
    }

    @Override
    protected Item getDefaultItem() {
        return longRange() ? ModItems.QIANLI_CHUANXUN_TALISMAN.get() : ModItems.CHUANYIN_TALISMAN.get();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TARGET, Optional.empty());
        builder.define(DATA_LONG_RANGE, false);
    }

    @Override
    public void tick() {
        setNoGravity(true);
        if (!level().isClientSide) {
            phaseTicks++;
            // The outward leg ends at whichever comes first, 20 blocks of distance or 30 ticks, so
            // a courier that never gets far still reaches phase 1.
            if (phase == 0
                    && (position().distanceToSqr(origin) >= VANISH_DISTANCE * VANISH_DISTANCE
                            || phaseTicks >= 30)) {
                reappearNearTarget();
            } else if (phase == 1) {
                guideToRecipient();
            }
            // A courier the phase logic delivered or failed must not move on and hit again.
            if (isRemoved()) return;
            // Gives an overall limit of 160 ticks (8 seconds at 20 ticks per second), whatever
            // phase the courier is in.
            if (tickCount > 160) {
                fail("传音符未能抵达目标。");
                return;
            }
        }
        // Movement and collision checks happen in the superclass tick, which runs after the phase
        // logic has set the velocity.
        super.tick();
        // The client-side trail is emitted every other tick and drifts opposite to the direction
        // of motion.
        if (level().isClientSide && (tickCount & 1) == 0) {
            level().addParticle(ParticleTypes.END_ROD, getX(), getY(), getZ(),
                    -getDeltaMovement().x * 0.035, -getDeltaMovement().y * 0.035,
                    -getDeltaMovement().z * 0.035);
        }
    }

    private void reappearNearTarget() {
        ServerLevel level = (ServerLevel) level();
        ServerPlayer target = target(level);
        if (target == null || !target.isAlive()) {
            fail("目标已不在此界。");
            return;
        }
        level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 12, 0.18, 0.18, 0.18, 0.025);
        // Aims at 55% of the target's height, about chest level.
        Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        Vec3 approach = origin.subtract(targetCenter);
        // If the launch point is almost exactly at the target's centre (within 0.1 block), the
        // courier reappears behind the target's line of sight instead.
        if (approach.lengthSqr() < 0.01) {
            approach = target.getLookAngle().scale(-1.0);
        }
        // The courier appears 20 blocks from the target, on the side facing the launch point, and
        // heads straight for it.
        Vec3 entry = targetCenter.add(approach.normalize().scale(VANISH_DISTANCE));
        setPos(entry.x, entry.y, entry.z);
        setDeltaMovement(targetCenter.subtract(entry).normalize().scale(FLIGHT_SPEED));
        phase = 1;
        phaseTicks = 0;
        level.sendParticles(ParticleTypes.END_ROD, entry.x, entry.y, entry.z, 12, 0.18, 0.18, 0.18, 0.025);
    }

    private void guideToRecipient() {
        ServerLevel level = (ServerLevel) level();
        ServerPlayer target = target(level);
        if (target == null || !target.isAlive()) {
            fail("目标已不在此界。");
            return;
        }
        Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        Vec3 delta = targetCenter.subtract(position());
        // 2.1025 is 1.45 squared, so the courier delivers once it is within 1.45 blocks of the
        // target's centre.
        if (delta.lengthSqr() <= 2.1025) {
            deliver(target);
            return;
        }
        // The courier is re-aimed at constant speed every tick, so it keeps following a moving
        // target.
        setDeltaMovement(delta.normalize().scale(FLIGHT_SPEED));
    }

    private void deliver(ServerPlayer target) {
        target.sendSystemMessage(Component.literal("[传音] " + senderName + "：" + message));
        // A confirmation is sent only when the owner is a ServerPlayer; otherwise only the
        // recipient is told.
        if (getOwner() instanceof ServerPlayer sender) {
            sender.displayClientMessage(Component.literal("传音已送达 "
                    + target.getGameProfile().getName()), true);
        }
        ((ServerLevel) level()).sendParticles(ParticleTypes.END_ROD, target.getX(),
                target.getY() + target.getBbHeight() * 0.55, target.getZ(), 20, 0.38, 0.55, 0.38, 0.025);
        // After delivery the courier is removed, and the isRemoved check in tick stops the same
        // tick from moving it or letting it hit again.
        discard();
    }

    /**
     * The reason appears on the sender's action bar, and the courier is removed either way.
     */
    private void fail(String reason) {
        if (getOwner() instanceof ServerPlayer sender) {
            sender.displayClientMessage(Component.literal(reason), true);
        }
        discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Only the target triggers delivery; hitting any other entity does nothing, and the
        // courier keeps flying.
        if (!level().isClientSide && result.getEntity() == target((ServerLevel) level())) {
            deliver((ServerPlayer) result.getEntity());
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Any block hit ends the flight as a failure.
        if (!level().isClientSide) fail("传音符受到阻隔，未能送达。");
    }

    @Nullable
    private ServerPlayer target(ServerLevel level) {
        return entityData.get(DATA_TARGET)
                .map(level.getServer().getPlayerList()::getPlayer)
                .orElse(null);
    }

    public boolean longRange() {
        // Returns false while entityData is still null.
        return entityData == null ? false : entityData.get(DATA_LONG_RANGE);
    }

    /**
     * The forcefield sees the sender as the owner, the current velocity as the movement, and a
     * fixed barrier damage of 1.
     */
    @Override public Entity forcefieldOwner() { return getOwner(); }
    @Override public Vec3 forcefieldMovement() { return getDeltaMovement(); }
    @Override public float forcefieldBarrierDamage() { return 1.0f; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        entityData.get(DATA_TARGET).ifPresent(uuid -> tag.putUUID("Target", uuid));
        tag.putBoolean("LongRange", longRange());
        tag.putDouble("OriginX", origin.x);
        tag.putDouble("OriginY", origin.y);
        tag.putDouble("OriginZ", origin.z);
        tag.putDouble("EndX", outwardEnd.x);
        tag.putDouble("EndY", outwardEnd.y);
        tag.putDouble("EndZ", outwardEnd.z);
        tag.putInt("Phase", phase);
        tag.putInt("PhaseTicks", phaseTicks);
        tag.putString("Message", message);
        tag.putString("SenderName", senderName);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A save without a Target key leaves the target empty, so the courier fails at its next
        // target check.
        entityData.set(DATA_TARGET, tag.hasUUID("Target")
                ? Optional.of(tag.getUUID("Target")) : Optional.empty());
        entityData.set(DATA_LONG_RANGE, tag.getBoolean("LongRange"));
        origin = new Vec3(tag.getDouble("OriginX"), tag.getDouble("OriginY"), tag.getDouble("OriginZ"));
        outwardEnd = new Vec3(tag.getDouble("EndX"), tag.getDouble("EndY"), tag.getDouble("EndZ"));
        phase = tag.getInt("Phase");
        phaseTicks = tag.getInt("PhaseTicks");
        message = tag.getString("Message");
        senderName = tag.getString("SenderName");
        // These flags are set again after loading, so a reloaded courier still ignores gravity and
        // is not culled.
        setNoGravity(true);
        noCulling = true;
    }
}
