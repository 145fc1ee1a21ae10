package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Invisible marker without physics or gravity that the client tracks to draw an effect; the server
 * removes it once it has lived the given number of ticks. Each kind has a named subclass that
 * passes its lifetime.
 */
public abstract class TimedMarkerEntity extends Entity {
    private final int lifetime;

    protected TimedMarkerEntity(EntityType<? extends TimedMarkerEntity> type, Level level, int lifetime) {
        super(type, level);
        this.lifetime = lifetime;
        // noPhysics lets it pass through blocks.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Removal happens only on the server; the client copy goes with it. tickCount is not
        // saved, so a reloaded marker counts its lifetime from zero again.
        if (!this.level().isClientSide && this.tickCount >= lifetime) this.discard();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
