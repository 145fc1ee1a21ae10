/*
 * Spawns a short-lived flash effect whose only data is a synced radius, probably read by its
 * renderer. On the server, tick removes it once it reaches LIFETIME ticks. The radius is floored
 * at 0.1 both when set and when read.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 耀光乍现的范围闪光，存在时间很短。 */
public final class YaoguangFlashEntity extends Entity {
    /**
     * 10 ticks, half a second at the normal 20 ticks per second.
     */
    public static final int LIFETIME = 10;

    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(YaoguangFlashEntity.class, EntityDataSerializers.FLOAT);

    public YaoguangFlashEntity(EntityType<? extends YaoguangFlashEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
        // Culling is turned off so the flash still renders when its small bounding box is off
        // screen.
        noCulling = true;
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        noPhysics = true;
        // Only the server discards; client copies go away when the removal is synced.
        if (!level().isClientSide && tickCount >= LIFETIME) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RADIUS, 6.0F);
    }

    public void setRadius(float radius) {
        // Floors the radius, so setRadius(0) stores 0.1.
        entityData.set(DATA_RADIUS, Math.max(0.1F, radius));
    }

    public float radius() {
        return Math.max(0.1F, entityData.get(DATA_RADIUS));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing tag falls back to the 6.0 default radius.
        setRadius(tag.contains("Radius") ? tag.getFloat("Radius") : 6.0F);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Radius", radius());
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
