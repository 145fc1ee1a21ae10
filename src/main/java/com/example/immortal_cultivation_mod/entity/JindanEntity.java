package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A golden core drawn out of its owner's dantian, floating in place. The owner's core space
 * (dongtian) counts the chunks it has generated in the player's data.
 */
public class JindanEntity extends PathfinderMob {
    /**
     * This is the key in the player's persistent data. Renaming it makes stored counts read as 0.
     */
    public static final String GENERATED_CHUNKS_TAG = "ImmortalJindanGeneratedChunks";

    public JindanEntity(EntityType<? extends JindanEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement speed and full knockback resistance keep the core where it was placed.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /** Chunks generated so far in the player's golden-core space; 0 when none. */
    public static int generatedChunkCount(Player player) {
        // A missing key reads as 0, and the max turns any negative stored value into 0.
        return Math.max(0, player.getPersistentData().getInt(GENERATED_CHUNKS_TAG));
    }

    @Override
    public void tick() {
        // The bob is set after super.tick, so it replaces any drift from the mob step. The sine
        // repeats about every 63 ticks (2π / 0.1).
        super.tick();
        // A slow bob keeps the core visibly alive while it hovers.
        this.setDeltaMovement(0.0D, Math.sin(this.tickCount * 0.1D) * 0.01D, 0.0D);
        // The particle is client-only and appears every fourth tick.
        if (this.level().isClientSide && this.tickCount % 4 == 0) {
            this.level().addParticle(ParticleTypes.END_ROD, getX(), getY() + 0.25D, getZ(), 0.0D, 0.01D, 0.0D);
        }
    }

    @Override
    public boolean isPushable() {
        // Nothing can shove the core out of place.
        return false;
    }
}
