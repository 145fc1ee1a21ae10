/*
 * Runs a wandering, panicking mortal NPC that keeps its skin id, cultivation state and
 * casting-tick countdown as synced data, so clients can draw them. Most of its behaviour is handed
 * to NpcProfile: per-tick cultivation, the debug editor, the talk screen, recording player
 * attacks, releasing a corpse summon on death, an extra inventory drop, and saving the profile.
 * Subclasses can reuse all of this and change the archetype string that npcArchetype passes to
 * NpcProfile.tickCultivation. The casting countdown is set by beginNpcCast and falls by one on
 * each server tick until it reaches zero.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Mortal villager NPC and the base of every cultivation NPC: it syncs the skin, meditation state
 * and casting pose, keeps the NpcProfile data in its save, and opens the talk screen on use.
 */
public class FanrenNpcEntity extends PathfinderMob implements CultivationNpc {
    /**
     * An empty string means no skin has been set; setNpcSkinId turns null into this value.
     */
    private static final EntityDataAccessor<String> SKIN_ID =
            SynchedEntityData.defineId(FanrenNpcEntity.class, EntityDataSerializers.STRING);
    /**
     * Holds whatever integer NpcProfile writes through setNpcCultivationState; it starts at 0.
     */
    private static final EntityDataAccessor<Integer> CULTIVATION_STATE =
            SynchedEntityData.defineId(FanrenNpcEntity.class, EntityDataSerializers.INT);
    /**
     * Counts down on the server and is synced so the model can pose the casting arm while it is
     * above zero.
     */
    private static final EntityDataAccessor<Integer> CASTING_TICKS =
            SynchedEntityData.defineId(FanrenNpcEntity.class, EntityDataSerializers.INT);

    public FanrenNpcEntity(EntityType<? extends FanrenNpcEntity> type, Level level) {
        super(type, level);
        // Replaces the default move control with NpcMoveControl for all of this NPC's movement.
        this.moveControl = new NpcMoveControl(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN_ID, "");
        builder.define(CULTIVATION_STATE, 0);
        builder.define(CASTING_TICKS, 0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Panicking outranks strolling and looking, so a hurt NPC flees before it wanders.
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.25D));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide) {
            // Cultivation advances only on the server, using the archetype returned by
            // npcArchetype, so subclasses change it by overriding that method.
            NpcProfile.tickCultivation(this, npcArchetype());
            int casting = npcCastingTicks();
            // The countdown falls by one per server tick and stops at zero. For example,
            // beginNpcCast(40) raises the arm for 40 ticks.
            if (casting > 0) this.entityData.set(CASTING_TICKS, casting - 1);
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The debug editor is checked before anything else, so its handling overrides the normal
        // talk screen for any hand.
        if (NpcProfile.handleDebugEditorInteraction(this, player, hand)) {
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        // Off-hand use, or use of a dead NPC, falls back to vanilla behaviour.
        if (hand != InteractionHand.MAIN_HAND || !this.isAlive()) return super.mobInteract(player, hand);
        // The screen opens only for the server-side player, while both sides report success so the
        // client does not go on to other interactions.
        if (player instanceof ServerPlayer serverPlayer) NpcProfile.openInteraction(this, serverPlayer);
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Player attacks are recorded before the damage is applied, so an attack is logged even
        // when super.hurt rejects it.
        if (!this.level().isClientSide && source.getEntity() instanceof ServerPlayer player) {
            NpcProfile.recordPlayerAttack(this, player);
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // The corpse summon is released before vanilla death handling runs.
        NpcProfile.releaseCorpseSummon(this);
        super.die(source);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // An empty stack means there is nothing to drop, so nothing is spawned.
        ItemStack drop = NpcProfile.randomInventoryDrop(this);
        if (!drop.isEmpty()) this.spawnAtLocation(drop);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The profile is saved after vanilla data, and load reads it in the same order.
        NpcProfile.save(this, tag);
        tag.putString("NpcSkin", getNpcSkinId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        NpcProfile.load(this, tag);
        // A save without NpcSkin gives an empty string, which leaves the NPC with no skin.
        setNpcSkinId(tag.getString("NpcSkin"));
    }

    @Override
    public String npcArchetype() {
        return NpcProfile.FANREN;
    }

    @Override
    public String getNpcSkinId() {
        return this.entityData.get(SKIN_ID);
    }

    @Override
    public void setNpcSkinId(String skinId) {
        // Synced strings cannot hold null, so null is stored as an empty string.
        this.entityData.set(SKIN_ID, skinId == null ? "" : skinId);
    }

    @Override
    public int npcCultivationState() {
        return this.entityData.get(CULTIVATION_STATE);
    }

    @Override
    public void setNpcCultivationState(int state) {
        this.entityData.set(CULTIVATION_STATE, state);
    }

    @Override
    public void beginNpcCast(int ticks) {
        // Negative durations are clamped to zero, which ends the cast straight away.
        this.entityData.set(CASTING_TICKS, Math.max(0, ticks));
    }

    @Override
    public void endNpcCast() {
        this.entityData.set(CASTING_TICKS, 0);
    }

    @Override
    public int npcCastingTicks() {
        return this.entityData.get(CASTING_TICKS);
    }

    /** Read by the cultivator model to raise the casting arm. */
    public int getCastingTicks() {
        // This is the same value as npcCastingTicks.
        return npcCastingTicks();
    }
}
