/*
 * A hovering, immobile mob tied to one player by UUID. initialize stores the owner and the system
 * kind and places the mob at the owner's shoulder. Each server tick it eases toward that shoulder
 * point and turns to face the owner, and it discards itself once the owner is absent from its
 * level or dead. Its death passes the entity to OuterSystemManager.destroySystem. The kind is kept
 * in synced entity data for the client, and both owner and kind are written to and read from save
 * data.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.system.OuterSystemManager;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The outer system made visible beside its host while its screen is open. It hovers at the
 * host's shoulder; destroying it destroys the system.
 */
public class SystemManifestEntity extends PathfinderMob {
    /**
     * Synced to clients. It holds the empty string until initialize gives a non-null type or a
     * load restores one.
     */
    private static final EntityDataAccessor<String> SYSTEM_TYPE =
            SynchedEntityData.defineId(SystemManifestEntity.class, EntityDataSerializers.STRING);
    /**
     * Kept only on the server side: it is never synced, so the client copy leaves it null.
     */
    private UUID ownerId;

    public SystemManifestEntity(EntityType<? extends SystemManifestEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement speed and full knockback resistance, so its position comes from the
        // velocity that tick sets.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SYSTEM_TYPE, "");
    }

    public void initialize(ServerPlayer owner, OuterSystemType type) {
        this.ownerId = owner.getUUID();
        // A null type is stored as the empty string because the synced value must be a String.
        this.entityData.set(SYSTEM_TYPE, type == null ? "" : type.name());
        // Placed at the shoulder at once instead of waiting for tick to pull it there.
        this.moveTo(shoulder(owner));
    }

    public Optional<UUID> ownerId() {
        return Optional.ofNullable(ownerId);
    }

    /** Name of the system kind, read by the renderer. */
    public String systemType() {
        return this.entityData.get(SYSTEM_TYPE);
    }

    private static Vec3 shoulder(Entity owner) {
        // The point is 1.2 blocks out at the owner's yaw plus 60° and 80% of the owner's height
        // up. At yaw 0 the offsets are about -1.04 on X and +0.6 on Z.
        double yaw = Math.toRadians(owner.getYRot() + 60.0D);
        return owner.position().add(-Math.sin(yaw) * 1.2D, owner.getBbHeight() * 0.8D, Math.cos(yaw) * 1.2D);
    }

    @Override
    public void tick() {
        super.tick();
        // Following and the owner check run only on the server; the client just shows the synced
        // result.
        if (!(this.level() instanceof ServerLevel level)) return;
        // Without its host in this level the manifest simply fades.
        Entity owner = ownerId == null ? null : level.getEntity(ownerId);
        // A manifest whose owner was never set has no ownerId and is discarded on its first server
        // tick in the same way.
        if (owner == null || !owner.isAlive()) {
            this.discard();
            return;
        }
        Vec3 target = shoulder(owner);
        // The velocity is 30% of the remaining gap to the shoulder point, so it shrinks as the
        // manifest closes in.
        this.setDeltaMovement(target.subtract(this.position()).scale(0.3D));
        this.lookAt(owner, 30.0F, 30.0F);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Runs after vanilla death handling, and the manager receives this manifest itself.
        OuterSystemManager.destroySystem(this);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Distance never despawns it; the owner check in tick removes it instead.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Owner is written only when known, and a load without it restores null, which makes the
        // first tick discard the manifest.
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        tag.putString("SystemType", systemType());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.entityData.set(SYSTEM_TYPE, tag.getString("SystemType"));
    }
}
