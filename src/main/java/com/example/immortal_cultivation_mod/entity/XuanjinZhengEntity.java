/*
 * Runs a large mob that lives either as a free wild creature or as a summoned body bound to one
 * player, with a seal level from 0 to 6 setting its stats, hitbox size and which abilities it may
 * use. While bound, each server tick checks the owner's companion state and discards the body as
 * soon as that state no longer points to it; otherwise its health is copied into that state. Each
 * tick it picks a target from the current target, the remembered hunt target, a queue of detected
 * enemies (free mode only) or a fresh scan. It then melee-attacks, issues ability commands through
 * XuanjinCombat, or paths toward the target. An action name and a serial counter are synced so the
 * client animation controller restarts a one-shot clip for every new action.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.companion.XuanjinCombat;
import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class XuanjinZhengEntity extends PathfinderMob implements GeoEntity {
    /**
     * SEAL is watched on clients in onSyncedDataUpdated to rebuild the hitbox; ACTION and
     * ACTION_SERIAL feed the animation controller.
     */
    private static final EntityDataAccessor<Integer> SEAL = SynchedEntityData.defineId(XuanjinZhengEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FREE = SynchedEntityData.defineId(XuanjinZhengEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(XuanjinZhengEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> ACTION = SynchedEntityData.defineId(XuanjinZhengEntity.class, EntityDataSerializers.STRING);
    /**
     * Incremented on every action() call, so repeating the same action name still restarts its
     * clip on the client.
     */
    private static final EntityDataAccessor<Integer> ACTION_SERIAL =
            SynchedEntityData.defineId(XuanjinZhengEntity.class, EntityDataSerializers.INT);
    /**
     * Last serial the animation controller reacted to; starting at -1 makes the first frame always
     * reset.
     */
    private int renderedActionSerial = -1;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * State tag used while free or while the owner is offline; companionState returns it in those
     * cases instead of the player's data.
     */
    private CompoundTag wildState = XuanjinCompanion.fresh();
    /**
     * Ticks left in the current action lock; while above zero, isActing blocks basic attacks and
     * further commands.
     */
    private int actionTicks;
    /**
     * Basic-attack cooldown, set to 36 after each hit and counted down each tick.
     */
    private int attackTicks;
    /**
     * Grows in steps of 20 each time pursue sees almost no movement; reaching 80 allows a teleport
     * in free mode.
     */
    private int stuckTicks;
    private UUID huntTarget;
    /**
     * Insertion-ordered and duplicate-free, so the earliest detected enemy that is still valid is
     * chosen first.
     */
    private final LinkedHashSet<UUID> huntQueue = new LinkedHashSet<>();
    /**
     * Position sampled every 20 ticks; pursue compares against it to detect being stuck.
     */
    private net.minecraft.world.phys.Vec3 lastProgress = net.minecraft.world.phys.Vec3.ZERO;

    public XuanjinZhengEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the mob from despawning.
        setPersistenceRequired();
        // Seeds the wild state at full seal 6, with health matching the 50000 MAX_HEALTH
        // attribute.
        wildState.putInt("Seal", 6); wildState.putInt("Energy", 10000); wildState.putFloat("Health", 50000F);
        getNavigation().setCanFloat(true);
    }

    /**
     * Base values for seal 6; setSeal later replaces health, attack damage, armor and movement
     * speed from the XuanjinRules stage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50000D).add(Attributes.ATTACK_DAMAGE, 4500D)
                .add(Attributes.ARMOR, 350D).add(Attributes.MOVEMENT_SPEED, 0.42D)
                .add(Attributes.FOLLOW_RANGE, 32D).add(Attributes.KNOCKBACK_RESISTANCE, 0.9D)
                .add(Attributes.STEP_HEIGHT, 1.5D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults describe a free, unowned creature at seal 6 with no action playing.
        builder.define(SEAL, 6); builder.define(FREE, true); builder.define(OWNER, Optional.empty());
        builder.define(ACTION, ""); builder.define(ACTION_SERIAL, 0);
    }

    @Override
    protected void registerGoals() {
        // Only floating, strolling and looking are goals; targeting, chasing and attacking are
        // driven directly from tick.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    public int seal() { return entityData.get(SEAL); }
    public boolean isFree() { return entityData.get(FREE); }
    public UUID ownerId() { return entityData.get(OWNER).orElse(null); }
    /**
     * Resolves only where a server is present and the owner is online; otherwise null.
     */
    public ServerPlayer owner() { return level().getServer() == null || ownerId() == null ? null : level().getServer().getPlayerList().getPlayer(ownerId()); }
    /**
     * When bound to an online owner this returns the player's own state, so every write to it
     * changes the player's data directly.
     */
    public CompoundTag companionState() { ServerPlayer p = owner(); return isFree() || p == null ? wildState : XuanjinCompanion.state(p); }

    /**
     * The stage goes through setSeal, which clamps it to 0–6 and rescales stats and size.
     */
    public void bind(ServerPlayer p, int stage) {
        entityData.set(OWNER, Optional.of(p.getUUID())); entityData.set(FREE, false); setSeal(stage);
    }

    public void free(CompoundTag state) {
        // Copies the state and strips the body link and timers, so the wild copy no longer refers
        // to the player's summon.
        wildState = state.copy(); wildState.remove("Body"); wildState.remove("PossessUntil"); wildState.remove("ManifestUntil");
        wildState.putInt("Seal", 6); entityData.set(FREE, true); entityData.set(OWNER, Optional.empty()); setSeal(6);
        setTarget(null); huntTarget = null; action("roar", 30); setPersistenceRequired();
    }

    public void setSeal(int value) {
        // Clamps before storing, e.g. 9 becomes 6 and -1 becomes 0; speed is 0.42 only at seal 6
        // and 0.30 below it, and refreshDimensions reapplies the hitbox because its scale depends
        // on the seal.
        entityData.set(SEAL, Math.clamp(value, 0, 6)); XuanjinRules.Stage s = XuanjinRules.stage(seal());
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(s.health());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(s.attack());
        getAttribute(Attributes.ARMOR).setBaseValue(s.armor());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(seal()==6?0.42D:0.30D); refreshDimensions();
    }

    /**
     * Hitbox is 2.2 by 3.2 times the stage scale; a scale of 0.5 gives 1.1 by 1.6.
     */
    @Override public EntityDimensions getDefaultDimensions(Pose pose) { float scale = XuanjinRules.stage(seal()).scale(); return EntityDimensions.scalable(2.2F * scale, 3.2F * scale); }
    /**
     * Clients rebuild the hitbox here when a new SEAL value arrives.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> data) { super.onSyncedDataUpdated(data); if (data.equals(SEAL)) refreshDimensions(); }
    /**
     * Duration is floored at 20 ticks, so action("x", 5) still locks the mob for 20 ticks.
     */
    public void action(String name, int ticks) {
        entityData.set(ACTION, name);
        entityData.set(ACTION_SERIAL, entityData.get(ACTION_SERIAL) + 1);
        actionTicks = Math.max(ticks, 20);
    }

    public boolean isActing() { return actionTicks > 0; }

    @Override
    public void tick() {
        super.tick();
        // Clients only emit smoke every 4 ticks from a point ahead of and above the body, scaled
        // with it; all logic below runs on the server.
        if (level().isClientSide) {
            if (isAlive() && tickCount % 4 == 0) {
                float scale = XuanjinRules.stage(seal()).scale();
                net.minecraft.world.phys.Vec3 mouth = getLookAngle().scale(1.3D * scale).add(position()).add(0D, 2.5D * scale, 0D);
                level().addParticle(ParticleTypes.SMOKE, mouth.x, mouth.y, mouth.z, 0, 0.025, 0);
            }
            return;
        }
        if (!isAlive()) return;
        if (!isFree()) {
            ServerPlayer p = owner();
            // A bound body is removed when the owner is missing, dead, in another level or not
            // carrying, or when the state is marked Freed, names a different Body, or its
            // ManifestUntil time has passed.
            if (p == null || !p.isAlive() || p.level() != level() || !XuanjinCompanion.carrying(p)
                    || XuanjinCompanion.state(p).getBoolean("Freed")
                    || !XuanjinCompanion.state(p).hasUUID("Body") || !getUUID().equals(XuanjinCompanion.state(p).getUUID("Body"))
                    || XuanjinCompanion.state(p).getLong("ManifestUntil") <= level().getGameTime()) {
                // Only when the owner's Body still names this entity is health saved and the link
                // cleared, so the state never keeps pointing at a removed body.
                if (p != null && getUUID().equals(XuanjinCompanion.state(p).hasUUID("Body") ? XuanjinCompanion.state(p).getUUID("Body") : null)) {
                    XuanjinCompanion.state(p).putFloat("Health", getHealth());
                    XuanjinCompanion.state(p).remove("Body");
                }
                discard();
                return;
            }
            // Mirrors current health into the owner's state every tick while the body is valid.
            companionState().putFloat("Health", getHealth());
        }
        // Clears the action name when the countdown reaches zero, letting the animation fall back
        // to movement clips.
        if (actionTicks > 0 && --actionTicks == 0) entityData.set(ACTION, "");
        if (attackTicks > 0) attackTicks--;
        // The combat tick runs before the NoAi check, so it still runs for a mob with AI disabled.
        XuanjinCombat.tick(this, companionState());
        if (isNoAi()) return;
        // Free mode adds enemies within 30 blocks to the hunt queue every 5 ticks.
        if (isFree() && tickCount % 5 == 0) {
            for (LivingEntity detected : XuanjinCombat.enemies(this, 30D)) huntQueue.add(detected.getUUID());
        }
        // When the vanilla target is gone, the remembered hunt target is used again if it is still
        // loaded and still an enemy.
        LivingEntity target = getTarget();
        if (target == null && huntTarget != null && level() instanceof ServerLevel server
                && server.getEntity(huntTarget) instanceof LivingEntity remembered && XuanjinCombat.enemy(this, remembered)) target = remembered;
        if (target != null && !XuanjinCombat.enemy(this, target)) {
            // 仅因区块卸载而移除的目标仍留在追猎队列中
            boolean unloaded = target.isRemoved() && target.getRemovalReason() != null && !target.getRemovalReason().shouldDestroy();
            if (!unloaded) { huntQueue.remove(target.getUUID()); huntTarget = null; }
            target = null;
        }
        if (isFree() && target == null && level() instanceof ServerLevel server) {
            // Walks the queue in order: the first loaded enemy wins, loaded non-enemies are
            // dropped, and UUIDs not currently loaded stay for later.
            for (var it = huntQueue.iterator(); it.hasNext();) {
                net.minecraft.world.entity.Entity candidate = server.getEntity(it.next());
                if (candidate instanceof LivingEntity living) {
                    if (XuanjinCombat.enemy(this, living)) { target = living; break; }
                    it.remove();
                }
            }
        }
        // Fallback scan every 5 ticks over 30 blocks when free or 48 when bound; the first enemy
        // returned is taken.
        if (target == null && tickCount % 5 == 0) {
            List<LivingEntity> choices = XuanjinCombat.enemies(this, isFree() ? 30D : 48D);
            if (!choices.isEmpty()) target = choices.getFirst();
        }
        setTarget(target);
        if (target != null) {
            if (isFree()) huntQueue.add(target.getUUID());
            huntTarget = target.getUUID();
            getLookControl().setLookAt(target, 30F, 30F);
            // Reach is 4.0 at seal 6, otherwise 4 times the stage scale floored at 1.3; a scale of
            // 0.25 gives 1.0, raised to 1.3. It is compared squared.
            double reach = seal() == 6 ? 4.0D : Math.max(1.3D, 4.0D * XuanjinRules.stage(seal()).scale());
            if (distanceToSqr(target) <= reach * reach && hasLineOfSight(target)) {
                // In reach, pathing stops and the stuck counter resets; a basic hit needs both no
                // cooldown and no action running.
                getNavigation().stop(); stuckTicks = 0;
                if (attackTicks == 0 && !isActing()) {
                    XuanjinCombat.basic(this, target); attackTicks = 36;
                }
                long now = level().getGameTime();
                // Commands run in order claw, tails, vortex; each may start an action, and the
                // isActing checks then stop the ones after it.
                if (!isActing() && seal() >= 2 && XuanjinCompanion.ready(companionState(), "claw", now))
                    XuanjinCombat.command(this, companionState(), "claw", owner());
                if (!isActing() && seal() == 6) {
                    XuanjinCombat.command(this, companionState(), "tails", owner());
                    // Vortex is tried only at seal 6 and below half health.
                    if (!isActing() && getHealth() < getMaxHealth() * 0.5F)
                        XuanjinCombat.command(this, companionState(), "vortex", owner());
                }
            } else {
                // Out of reach, the path is refreshed every 5 ticks while pursue watches for
                // getting stuck.
                if (tickCount % 5 == 0) getNavigation().moveTo(target, 1.2D);
                pursue(target);
            }
            // Ranged claw: beyond melee reach but within 12 blocks (144 is 12 squared) and in line
            // of sight.
            if (!isActing() && seal() >= 2 && distanceToSqr(target) > reach * reach && distanceToSqr(target) <= 144D
                    && hasLineOfSight(target) && XuanjinCompanion.ready(companionState(), "claw", level().getGameTime()))
                XuanjinCombat.command(this, companionState(), "claw", owner());
        } else if (!isFree() && owner() != null && distanceToSqr(owner()) > 16D) {
            getNavigation().moveTo(owner(), 1.2D);
        }
        // Devour is tried at seal 5 or above when health is under 90%.
        if (!isActing() && seal() >= 5 && getHealth() < getMaxHealth() * 0.9F)
            XuanjinCombat.command(this, companionState(), "devour", owner());
        // In free mode, a ready vortex becomes swallow under 80% health and return otherwise, with
        // no owner passed.
        if (!isActing() && isFree() && companionState().getBoolean("VortexReady"))
            XuanjinCombat.command(this, companionState(), getHealth() < getMaxHealth()*0.8F ? "swallow" : "return", null);
        // Sampled after pursue, so pursue always compares against the position from 20 ticks
        // earlier.
        if (tickCount % 20 == 0) lastProgress = position();
    }

    /**
     * Checks only every 20 ticks; moving less than about 0.55 blocks (0.3 squared) adds 20, so
     * four stalled checks in a row reach 80.
     */
    private void pursue(LivingEntity target) {
        if (tickCount % 20 != 0) return;
        if (position().distanceToSqr(lastProgress) < 0.3D) stuckTicks += 20; else stuckTicks = 0;
        // 长时间卡住时，传送到目标周围的空位
        if (stuckTicks >= 80 && isFree()) {
            // Tries 8 points 3 blocks from the target at 45° steps, starting on +x, and takes the
            // first with a loaded chunk, no collision for this box moved there, and a spot inside
            // the world border.
            for (int i=0;i<8;i++) {
                net.minecraft.world.phys.Vec3 point = target.position().add(new net.minecraft.world.phys.Vec3(3D,0D,0D).yRot((float)(i*Math.PI/4D)));
                if (level().hasChunkAt(net.minecraft.core.BlockPos.containing(point))
                        && level().noCollision(this, getBoundingBox().move(point.subtract(position())))
                        && level().getWorldBorder().isWithinBounds(net.minecraft.core.BlockPos.containing(point))) {
                    teleportTo(point.x, point.y, point.z); stuckTicks = 0; break;
                }
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        // A bound death zeroes health, sets recovery to 1200 ticks (60 seconds) from now, clears
        // the body and manifest time, lowers Trust by 5 with a floor of 0, and notifies the owner.
        if (!level().isClientSide && !isFree() && owner() != null) {
            net.minecraft.nbt.CompoundTag s = companionState();
            s.putFloat("Health", 0); s.putLong("RecoverUntil", level().getGameTime()+20L*60L);
            s.remove("Body"); s.putLong("ManifestUntil", 0L);
            s.putInt("Trust", Math.max(0, s.getInt("Trust")-5)); XuanjinCompanion.tell(owner(), "defeated");
        }
        super.die(source);
    }

    @Override public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putInt("Seal", seal()); tag.putBoolean("Free", isFree());
        if (ownerId() != null) tag.putUUID("Owner", ownerId());
        // Stores a copy of whichever state companionState returns, which is the player's state
        // when bound and the owner is online.
        tag.put("Passenger", companionState().copy());
        if (huntTarget != null) tag.putUUID("HuntTarget", huntTarget);
        ListTag queued = new ListTag();
        for (UUID id : huntQueue) queued.add(StringTag.valueOf(id.toString()));
        tag.put("HuntQueue", queued); tag.putInt("AttackTicks", attackTicks);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The saved state is loaded into wildState, so it is used only while free or while the
        // owner is offline.
        if (tag.contains("Passenger")) wildState = tag.getCompound("Passenger").copy();
        // A missing Free flag means free, and a missing Seal means 6; setSeal reapplies stats
        // after loading.
        entityData.set(FREE, !tag.contains("Free") || tag.getBoolean("Free"));
        entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        setSeal(tag.contains("Seal") ? tag.getInt("Seal") : 6);
        huntTarget = tag.hasUUID("HuntTarget") ? tag.getUUID("HuntTarget") : null;
        attackTicks = tag.getInt("AttackTicks"); huntQueue.clear();
        // Type 8 selects string tags; malformed UUID strings are skipped.
        for (Tag value : tag.getList("HuntQueue", 8)) {
            try { huntQueue.add(UUID.fromString(value.getAsString())); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", 3, state -> {
            String action = entityData.get(ACTION);
            // A changed serial forces a reset, so the same action fired twice replays from the
            // start.
            if (renderedActionSerial != entityData.get(ACTION_SERIAL)) {
                renderedActionSerial = entityData.get(ACTION_SERIAL);
                state.getController().forceAnimationReset();
            }
            // Clip priority is death, then the current action, then run when limb swing is above
            // 0.35, walk, or idle.
            String clip = isDeadOrDying() ? "death" : !action.isEmpty() ? action
                    : state.isMoving() ? (state.getLimbSwingAmount() > 0.35F ? "run" : "walk") : "idle";
            // Death and action clips play once and hold with a 2-tick blend; movement clips loop
            // with a 5-tick blend.
            boolean once = isDeadOrDying() || !action.isEmpty(); state.getController().transitionLength(once ? 2 : 5);
            return state.setAndContinue(once ? RawAnimation.begin().thenPlayAndHold("animation.xuanjin_zheng." + clip)
                    : RawAnimation.begin().thenLoop("animation.xuanjin_zheng." + clip));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
