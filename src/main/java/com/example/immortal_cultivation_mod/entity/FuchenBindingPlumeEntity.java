/*
 * Creates an entity that sits on a living target, plays a wrap animation once and then loops an
 * idle animation for a set number of ticks. create stores the owner and target as UUIDs and as
 * synced network ids. Each tick snaps the entity's position and yaw to the target. The server
 * discards it once the target is missing or dead, or when its lifetime runs out. The getters look
 * entities up by synced id first; on the server they fall back to the UUID and re-sync the id.
 * Only UUIDs are saved, so that fallback is what reattaches the plume after a reload.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FuchenBindingPlumeEntity extends Entity implements GeoEntity {
    /**
     * Lifetime used when the entity was not built through create, for example when made by the
     * type factory.
     */
    private static final int FALLBACK_LIFETIME_TICKS = 65;
    private static final RawAnimation WRAP_AND_HOLD = RawAnimation.begin()
            .thenPlay("animation.fuchen_binding_plume.wrap")
            .thenLoop("animation.fuchen_binding_plume.idle");
    /**
     * Synced ids let clients find the owner and target; -1 means unset.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(FuchenBindingPlumeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET_ID =
            SynchedEntityData.defineId(FuchenBindingPlumeEntity.class, EntityDataSerializers.INT);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerUuid;
    private UUID targetUuid;
    private int lifetimeTicks = FALLBACK_LIFETIME_TICKS;

    public FuchenBindingPlumeEntity(EntityType<? extends FuchenBindingPlumeEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    public static FuchenBindingPlumeEntity create(ServerLevel level, LivingEntity owner, LivingEntity target, int lifetimeTicks) {
        FuchenBindingPlumeEntity plume = ModEntities.FUCHEN_BINDING_PLUME.get().create(level);
        // The type factory can return null, so callers of create must handle a null result.
        if (plume == null) {
            return null;
        }
        plume.ownerUuid = owner.getUUID();
        plume.targetUuid = target.getUUID();
        plume.entityData.set(OWNER_ID, owner.getId());
        plume.entityData.set(TARGET_ID, target.getId());
        // Lifetime is at least 1; a request of 0 still lasts one server tick.
        plume.lifetimeTicks = Math.max(1, lifetimeTicks);
        // Starts on the target's position and yaw with zero pitch.
        plume.moveTo(target.getX(), target.getY(), target.getZ(), target.getYRot(), 0.0F);
        return plume;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(TARGET_ID, -1);
    }

    @Override
    public void tick() {
        super.tick();
        // Re-asserted every tick, so the entity never drifts or collides.
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setDeltaMovement(Vec3.ZERO);

        Entity target = this.getTargetEntity();
        // The client only stops updating; discarding is left to the server.
        if (!(target instanceof LivingEntity living && living.isAlive())) {
            if (!this.level().isClientSide) {
                this.discard();
            }
            return;
        }
        this.moveTo(living.getX(), living.getY(), living.getZ(), living.getYRot(), 0.0F);
        this.setYRot(living.getYRot());
        // Copies the previous yaw as well, so the rendered rotation interpolates the same way the
        // target's does.
        this.yRotO = living.yRotO;

        if (!this.level().isClientSide) {
            // The countdown runs only on the server; a lifetime of 65 discards the plume on its
            // 65th server tick.
            this.lifetimeTicks--;
            if (this.lifetimeTicks <= 0) {
                this.discard();
            }
        }
    }

    public Entity getOwnerEntity() {
        Entity owner = this.level().getEntity(this.entityData.get(OWNER_ID));
        // When the synced id no longer resolves, as after a reload, the server finds the entity by
        // UUID and re-syncs its current id to clients.
        if (owner == null && this.level() instanceof ServerLevel serverLevel && this.ownerUuid != null) {
            owner = serverLevel.getEntity(this.ownerUuid);
            if (owner != null) {
                this.entityData.set(OWNER_ID, owner.getId());
            }
        }
        return owner;
    }

    public Entity getTargetEntity() {
        Entity target = this.level().getEntity(this.entityData.get(TARGET_ID));
        if (target == null && this.level() instanceof ServerLevel serverLevel && this.targetUuid != null) {
            target = serverLevel.getEntity(this.targetUuid);
            if (target != null) {
                this.entityData.set(TARGET_ID, target.getId());
            }
        }
        return target;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Network ids change between sessions, so only UUIDs and the remaining lifetime are saved.
        if (this.ownerUuid != null) {
            tag.putUUID("Owner", this.ownerUuid);
        }
        if (this.targetUuid != null) {
            tag.putUUID("Target", this.targetUuid);
        }
        tag.putInt("Lifetime", this.lifetimeTicks);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        this.targetUuid = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        // A missing Lifetime reads as 0 and becomes 1, so a loaded plume still expires.
        this.lifetimeTicks = Math.max(1, tag.getInt("Lifetime"));
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    /**
     * These four overrides all return false, so the plume cannot be picked, attacked, pushed or
     * collided with.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller starts the wrap-then-idle sequence with no transition ticks and keeps it
        // running.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(WRAP_AND_HOLD)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
