/*
 * Runs a corpse mob that cannot walk and carries a synced skin id and a raised flag, and the
 * server removes it once its own tick counter passes DECAY_TICKS. The counter, the flag and the
 * skin are all written to the save tag and read back, so decay picks up where it stopped after a
 * reload instead of starting over. Within this class the raised flag and the skin change only when
 * a save is loaded.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The body a cultivator leaves behind. It lies still until corpse arts devour it or it decays;
 * a raised corpse is no longer offered to those arts.
 */
public class CultivatorCorpseEntity extends PathfinderMob {
    /**
     * Synced so the client side can read the skin id; it is registered as an empty string in
     * defineSynchedData.
     */
    private static final EntityDataAccessor<String> SKIN =
            SynchedEntityData.defineId(CultivatorCorpseEntity.class, EntityDataSerializers.STRING);
    /**
     * At the standard 20 ticks per second this is twenty minutes.
     */
    private static final int DECAY_TICKS = 24000;

    private boolean raised;
    /**
     * Counts server ticks only, because tick skips the increment on the client.
     */
    private int decayAge;

    public CultivatorCorpseEntity(EntityType<? extends CultivatorCorpseEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement speed keeps the mob from walking, and a knockback resistance of 1.0
        // cancels knockback from hits.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN, "");
    }

    public boolean isRaised() {
        return raised;
    }

    /** Skin id of the dead cultivator, blank when unknown. */
    public String getSkinId() {
        return this.entityData.get(SKIN);
    }

    @Override
    public void tick() {
        super.tick();
        // The pre-increment runs before the comparison, so a fresh corpse reaches 24001 and is
        // discarded on its 24001st server tick. Clients never count, so removal is always driven
        // by the server.
        if (!this.level().isClientSide && ++this.decayAge > DECAY_TICKS) this.discard();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Raised", raised);
        tag.putString("Skin", getSkinId());
        tag.putInt("DecayAge", decayAge);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.raised = tag.getBoolean("Raised");
        // A missing key gives getString an empty string, getBoolean false and getInt zero, so an
        // old save loads as an unraised corpse with no skin and no decay.
        this.entityData.set(SKIN, tag.getString("Skin"));
        this.decayAge = tag.getInt("DecayAge");
    }
}
