/*
 * Defines a wandering NPC whose combat runs outside the goal system. On each server tick, after
 * the base tick and only while the entity is alive, the NpcCombatBrain is ticked and then handed
 * flightSpeed for its flight motion. Every damage the entity actually takes is reported to that
 * same brain. JindanCultivatorEntity reuses all of this and changes only its attributes, flight
 * speed and archetype.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Qi Refining cultivator. Fighting, casting and flight are decided by NpcCombatBrain each tick;
 * the goals only cover wandering and retaliation.
 */
public class LianqiCultivatorEntity extends FanrenNpcEntity {
    /**
     * One brain per instance, created with the entity and never replaced. Ticks and damage reports
     * therefore all reach the same object.
     */
    private final NpcCombatBrain combatBrain = new NpcCombatBrain(this);

    public LianqiCultivatorEntity(EntityType<? extends LianqiCultivatorEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.FOLLOW_RANGE, 40.0D);
    }

    @Override
    protected void registerGoals() {
        // Priority 0 runs ahead of the stroll and look goals, so the NPC keeps swimming in water
        // before doing anything else.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Strolls at 0.7 times its movement speed and avoids water.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // This is the only target goal. It reacts to whoever hurt this NPC, so nothing here makes
        // the NPC seek targets by itself.
        this.targetSelector.addGoal(1, new NpcHurtByTargetGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // The brain runs only on the server and only while alive, so a dying NPC stops acting on
        // the tick it dies.
        if (!this.level().isClientSide && this.isAlive()) {
            combatBrain.tick();
            // flightSpeed is read on every tick, so a subclass override applies directly.
            // JindanCultivatorEntity passes 0.64 instead of 0.48.
            combatBrain.tickFlightMotion(flightSpeed());
        }
    }

    /** Horizontal flight speed handed to the combat brain, in blocks per tick. */
    protected double flightSpeed() {
        return 0.48D;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // super.hurt runs first. Only damage it accepted is recorded, and only on the server, so
        // rejected hits leave the brain untouched.
        boolean hurt = super.hurt(source, amount);
        if (hurt && !this.level().isClientSide) combatBrain.recordDamage(source, amount);
        return hurt;
    }

    @Override
    public String npcArchetype() {
        // Archetype string read by NpcProfile. Subclasses return their own constant, such as
        // JINDAN.
        return NpcProfile.LIANQI;
    }
}
