/*
 * Shows a visual model that follows a player while a solar technique state is active, in one of
 * two modes: a sun held in front of the eyes or a halo behind the body. spawnAttached removes the
 * owner's existing models of the same mode within 4 blocks, then places a new one on the owner.
 * Owner and mode are synced entity data, so clients receive them. Each server tick repositions the
 * model and discards it once the owner is gone or DariBatiJue no longer reports that mode active.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.DariBatiJue;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SolarTechniqueModelEntity extends Entity {
    /**
     * Mode values; any other value is stored as HELD_SUN when spawning or loading.
     */
    public static final int HELD_SUN = 0;
    public static final int EXTREME_HALO = 1;

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.defineId(SolarTechniqueModelEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(SolarTechniqueModelEntity.class, EntityDataSerializers.INT);

    public SolarTechniqueModelEntity(EntityType<? extends SolarTechniqueModelEntity> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        // noCulling keeps the client from frustum-culling the model.
        this.noCulling = true;
    }

    public static void spawnAttached(ServerLevel level, ServerPlayer owner, int mode) {
        // Only models within 4 blocks of the owner are found and replaced.
        for (SolarTechniqueModelEntity existing : level.getEntitiesOfClass(
                SolarTechniqueModelEntity.class,
                owner.getBoundingBox().inflate(4.0),
                model -> model.mode() == mode && model.ownerUuid().filter(owner.getUUID()::equals).isPresent())) {
            existing.discard();
        }
        SolarTechniqueModelEntity model = new SolarTechniqueModelEntity(ModEntities.SOLAR_TECHNIQUE_MODEL.get(), level);
        model.entityData.set(DATA_OWNER_UUID, Optional.of(owner.getUUID()));
        model.entityData.set(DATA_MODE, mode == EXTREME_HALO ? EXTREME_HALO : HELD_SUN);
        // The model is positioned before it is added, so it first appears on the owner.
        model.attachTo(owner);
        level.addFreshEntity(model);
    }

    @Override
    public void tick() {
        super.tick();
        this.setNoGravity(true);
        this.noPhysics = true;
        // Clients skip the owner and mode checks; only the server repositions or removes the
        // model.
        if (this.level().isClientSide) {
            return;
        }

        // The level is a ServerLevel at this point because clients returned above.
        ServerPlayer owner = this.ownerUuid()
                .map(uuid -> ((ServerLevel) this.level()).getServer().getPlayerList().getPlayer(uuid))
                .orElse(null);
        if (owner == null || !owner.isAlive() || owner.isRemoved()) {
            this.discard();
            return;
        }
        // Each mode stays alive only while its own state holds: holding the sun, or the extreme
        // state.
        boolean active = this.mode() == HELD_SUN
                ? DariBatiJue.isHoldingSun(owner)
                : DariBatiJue.isExtreme(owner);
        if (!active) {
            this.discard();
            return;
        }
        this.attachTo(owner);
    }

    private void attachTo(ServerPlayer owner) {
        Vec3 position;
        if (this.mode() == HELD_SUN) {
            // The held sun sits 0.7 along the look vector from the eyes, raised 0.48, so it
            // follows pitch as well as yaw.
            position = owner.getEyePosition().add(owner.getLookAngle().scale(0.70)).add(0.0, 0.48, 0.0);
        } else {
            // The halo uses body yaw with zero pitch, sits 0.38 behind the body at 72% of its
            // height, and ignores where the head looks.
            Vec3 forward = Vec3.directionFromRotation(0.0f, owner.yBodyRot);
            position = owner.position().add(forward.scale(-0.38)).add(0.0, owner.getBbHeight() * 0.72, 0.0);
        }
        this.setPos(position.x, position.y, position.z);
        this.setYRot(owner.yBodyRot);
        // The previous-tick yaw is set to match, so no turn is interpolated from an old rotation.
        this.yRotO = owner.yBodyRot;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults until spawnAttached or loading sets them: no owner and HELD_SUN.
        builder.define(DATA_OWNER_UUID, Optional.empty());
        builder.define(DATA_MODE, HELD_SUN);
    }

    public Optional<UUID> ownerUuid() {
        return this.entityData.get(DATA_OWNER_UUID);
    }

    public int mode() {
        return this.entityData.get(DATA_MODE);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing owner gives an empty Optional, so the next server tick discards the model.
        this.entityData.set(DATA_OWNER_UUID, tag.hasUUID("Owner")
                ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        this.entityData.set(DATA_MODE, tag.getInt("Mode") == EXTREME_HALO ? EXTREME_HALO : HELD_SUN);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        this.ownerUuid().ifPresent(uuid -> tag.putUUID("Owner", uuid));
        tag.putInt("Mode", this.mode());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
