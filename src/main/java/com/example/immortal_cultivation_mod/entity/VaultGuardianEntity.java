/*
 * Runs a boss mob that sits dormant at a fixed home block, wakes when a player comes near or it is
 * hurt, and then fights with a set of timed attacks, all driven from aiStep on the server. Each
 * tick it counts down cooldowns and timers, then either scans for intruders or keeps its target
 * while furnace pressure builds. Pressure and low health push it into a one-time overload and,
 * later, into venting phases that change its attribute modifiers and expose its core. Attacks are
 * one synched action code with a tick countdown: GuardianCombatGoal picks the action and
 * tickCurrentAction advances it, so only one action runs at a time. The synched fields also drive
 * the animation controller and the public getters.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.event.SmallSectProtection;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Both variants share this class. The flag passed to the constructor selects the larger numbers
 * (damage, hold times, resistances, experience) throughout the code, while base attributes come
 * from the two static builders below.
 */
public final class VaultGuardianEntity extends Monster implements GeoEntity {
    /**
     * ACTION_STATE holds one of the ACTION_ codes and ACTION_TICKS the ticks left in it; both are
     * synched so the animation controller can read the current action.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> ACTION_TICKS =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.INT);
    /**
     * FURNACE_PRESSURE stays within 0..PRESSURE_MAX through addPressure and the clamp on load;
     * FURNACE_PHASE holds one of the PHASE_ codes.
     */
    private static final EntityDataAccessor<Integer> FURNACE_PRESSURE =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> FURNACE_PHASE =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.BYTE);
    /**
     * ACTIVE is set by activateAgainst and cleared only by returnToVaultHome or a load;
     * CORE_EXPOSED multiplies incoming damage by 1.5 in hurt.
     */
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> CORE_EXPOSED =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set once in the constructor and not written to the save tag, so the variant always follows
     * the constructor argument.
     */
    private static final EntityDataAccessor<Boolean> JINDAN_VARIANT =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirrors heatedArmorTicks > 0; while true, hurt reduces incoming damage and burns nearby
     * melee attackers.
     */
    private static final EntityDataAccessor<Boolean> HEATED_ARMOR =
            SynchedEntityData.defineId(VaultGuardianEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * ACTION_NONE lets the combat goal pick a new move; any other code makes the goal stand still
     * until the action ends.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_BASIC_STRIKE = 1;
    public static final byte ACTION_HAMMER_SMASH = 2;
    public static final byte ACTION_FURNACE_STREAM = 3;
    public static final byte ACTION_FORGING_DOMAIN = 4;
    public static final byte ACTION_SPIKE_VOLLEY = 5;
    public static final byte ACTION_GRAB = 6;
    public static final byte ACTION_HEATED_ARMOR = 7;
    public static final byte ACTION_OVERLOAD_START = 8;
    public static final byte ACTION_VENT = 9;
    public static final byte ACTION_STAGGER = 10;
    public static final byte ACTION_ACTIVATE = 11;

    /**
     * Normal, overload (boosted stats for OVERLOAD_DURATION ticks) and venting (slowed, core
     * exposed for VENT_DURATION ticks); readAdditionalSaveData falls back to normal for any byte
     * outside this range.
     */
    public static final byte PHASE_NORMAL = 0;
    public static final byte PHASE_OVERLOAD = 1;
    public static final byte PHASE_VENTING = 2;

    /**
     * Durations are in ticks; at 20 ticks per second, overload lasts 8 s, venting 4 s, heated
     * armor 6 s and the forging domain 5 s.
     */
    private static final int PRESSURE_MAX = 100;
    private static final int OVERLOAD_DURATION = 160;
    private static final int VENT_DURATION = 80;
    private static final int HEATED_ARMOR_DURATION = 120;
    private static final int FORGING_DOMAIN_DURATION = 100;
    /**
     * Both radii are measured from the centre of the home block, not from the guardian: a dormant
     * guardian wakes for players within 10 blocks of home, and an active one picks targets within
     * 22 and drops them beyond 26.
     */
    private static final double TREASURE_ACTIVATION_RADIUS = 10.0;
    private static final double GUARD_RADIUS = 22.0;

    /**
     * Fixed ids let setFurnacePhase remove exactly the modifiers it added before it applies the
     * next phase's set.
     */
    private static final ResourceLocation OVERLOAD_SPEED_ID = id("vault_overload_speed");
    private static final ResourceLocation OVERLOAD_DAMAGE_ID = id("vault_overload_damage");
    private static final ResourceLocation OVERLOAD_ATTACK_SPEED_ID = id("vault_overload_attack_speed");
    private static final ResourceLocation VENT_SPEED_ID = id("vault_vent_speed");

    /**
     * The idle and walk clips loop; every other clip plays once and holds its last frame until the
     * controller picks another.
     */
    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin().thenLoop("animation.xuanzhen_automaton.idle");
    private static final RawAnimation ACTIVATE_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.activate");
    private static final RawAnimation WALK_ANIMATION = RawAnimation.begin().thenLoop("animation.xuanzhen_automaton.walk");
    private static final RawAnimation BASIC_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.hammer_smash");
    private static final RawAnimation HAMMER_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.hammer_smash");
    private static final RawAnimation FURNACE_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.furnace_breath");
    private static final RawAnimation DOMAIN_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.earth_anchor");
    private static final RawAnimation SPIKE_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.spike_volley");
    private static final RawAnimation GRAB_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.grasp_slam");
    private static final RawAnimation HEATED_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.heated_armor");
    private static final RawAnimation OVERLOAD_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.overload");
    private static final RawAnimation VENT_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.vent");
    private static final RawAnimation STAGGER_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.vent");
    private static final RawAnimation DEATH_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.xuanzhen_automaton.vent");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Stays BlockPos.ZERO until the first server tick or a load sets it; homeInitialized tells
     * those cases apart, and returnToVaultHome and insideVaultBonusArea do nothing before it is
     * set.
     */
    private BlockPos guardHome = BlockPos.ZERO;
    private boolean homeInitialized;

    /**
     * Makes the overload phase a one-time event per guardian; it is saved, so a reload does not
     * allow a second overload.
     */
    private boolean overloadUsed;
    private int overloadTicks;
    private int ventTicks;
    private int heatedArmorTicks;
    private int forgingDomainTicks;
    /**
     * Fixed where the guardian stood when the domain landed, so the zone stays in place while the
     * guardian moves.
     */
    private Vec3 forgingDomainCenter = Vec3.ZERO;

    /**
     * Cooldowns count down every tick, even while dormant. With these starting values a fresh
     * guardian can only hammer or basic strike until tick 50, when spikes become ready, and all of
     * them are ready by tick 160.
     */
    private int hammerCooldown;
    private int furnaceCooldown = 80;
    private int domainCooldown = 120;
    private int spikeCooldown = 50;
    private int grabCooldown = 100;
    private int heatedArmorCooldown = 160;
    private int basicAttackCooldown;
    /**
     * Counts consecutive active ticks with no target; at 200 the guardian is sent home.
     */
    private int lostTargetTicks;

    /**
     * Targets are held as UUIDs and looked up each tick through resolveLiving, so an entity that
     * has left the level simply resolves to null.
     */
    private UUID actionTargetUuid;
    private UUID grabbedTargetUuid;
    private int grabHoldTicks;
    /**
     * Makes sure the damaging moment of an action fires at most once; startAction and finishAction
     * both reset it.
     */
    private boolean actionImpactDone;
    private boolean smallSectGuardian;
    /**
     * Registration with SmallSectProtection is retried every server tick until it reports success,
     * and it is reset on load and on configuration so that it runs again.
     */
    private boolean smallSectRegistrationComplete;
    private String smallSectInstanceKey = "";

    /**
     * The variant is written after super, whose synched-data setup has already defined it as
     * false. The experience reward is 1200 for the Jindan variant and 450 otherwise, and the
     * guardian is marked persistent.
     */
    public VaultGuardianEntity(EntityType<? extends VaultGuardianEntity> entityType, Level level, boolean variantJindan) {
        super(entityType, level);
        this.entityData.set(JINDAN_VARIANT, variantJindan);
        this.xpReward = variantJindan ? 1200 : 450;
        this.setPersistenceRequired();
        this.noCulling = true;
    }

    /**
     * Base stats for the plain variant; the Jindan builder below raises health from 2800 to 6800,
     * attack damage from 110 to 240 and knockback resistance from 0.82 to 0.96.
     */
    public static AttributeSupplier.Builder createZhujiAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 2800.0D)
                .add(Attributes.ARMOR, 26.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.ATTACK_DAMAGE, 110.0D)
                .add(Attributes.ATTACK_SPEED, 3.2D)
                .add(Attributes.MOVEMENT_SPEED, 0.23D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.82D)
                .add(Attributes.STEP_HEIGHT, 1.1D);
    }

    public static AttributeSupplier.Builder createJindanAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6800.0D)
                .add(Attributes.ARMOR, 42.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 14.0D)
                .add(Attributes.ATTACK_DAMAGE, 240.0D)
                .add(Attributes.ATTACK_SPEED, 3.6D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.FOLLOW_RANGE, 38.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.96D)
                .add(Attributes.STEP_HEIGHT, 1.2D);
    }

    @Override
    protected void registerGoals() {
        // The combat goal needs ACTIVE and the return goal needs it false, so the two never
        // compete. The only target goal is hurt-by; players are targeted by maintainIntruderTarget
        // and activateAgainst instead.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new GuardianCombatGoal(this));
        this.goalSelector.addGoal(4, new ReturnToVaultGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION_STATE, ACTION_NONE);
        builder.define(ACTION_TICKS, 0);
        builder.define(FURNACE_PRESSURE, 0);
        builder.define(FURNACE_PHASE, PHASE_NORMAL);
        builder.define(ACTIVE, false);
        builder.define(CORE_EXPOSED, false);
        builder.define(JINDAN_VARIANT, false);
        builder.define(HEATED_ARMOR, false);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Order matters here: timers run first, so an overload that just expired has turned into
        // venting before the pressure check. The action handler runs last, so an action started
        // this tick by the phase logic gets its first tick processed in the same tick.
        if (!this.level().isClientSide && this.isAlive()) {
            if (this.smallSectGuardian && !this.smallSectRegistrationComplete && this.level() instanceof ServerLevel serverLevel) {
                this.smallSectRegistrationComplete = SmallSectProtection.registerGuardian(serverLevel, this);
            }
            this.initializeHome();
            // A small-sect guardian more than 30 blocks (900 squared) from home is pulled back at
            // once, which also makes it dormant.
            if (this.smallSectGuardian && this.distanceToHomeSqr() > 30.0 * 30.0) {
                this.returnToVaultHome();
            }
            this.decrementCooldowns();
            this.tickTimedStates();
            this.tickForgingDomain();

            // While dormant, pressure drains by 1 every 30 ticks, so a full 100 takes 3000 ticks
            // to empty. While active with a target it gains 1 (Jindan 2) every 20 ticks, so
            // passive build-up alone fills it in 2000 (1000) ticks; attacks and hits add more.
            if (!this.isActive()) {
                this.seekNearbyIntruder();
                if (this.tickCount % 30 == 0 && this.getFurnacePressure() > 0) {
                    this.addPressure(-1);
                }
            } else {
                this.maintainIntruderTarget();
                if (this.tickCount % 20 == 0 && this.getTarget() != null) {
                    this.addPressure(this.isJindanVariant() ? 2 : 1);
                }
                this.maybeTriggerPressurePhase();
            }

            if (this.getActionState() != ACTION_NONE) {
                this.tickCurrentAction();
            }
            this.emitAmbientFurnaceEffects();
        }
    }

    /**
     * The first server-side position becomes home; later calls do nothing, and a load restores the
     * saved home instead.
     */
    private void initializeHome() {
        if (!this.homeInitialized) {
            this.guardHome = this.blockPosition();
            this.homeInitialized = true;
        }
    }

    /**
     * Each cooldown stops at zero, and zero means the ability is ready.
     */
    private void decrementCooldowns() {
        this.hammerCooldown = decrement(this.hammerCooldown);
        this.furnaceCooldown = decrement(this.furnaceCooldown);
        this.domainCooldown = decrement(this.domainCooldown);
        this.spikeCooldown = decrement(this.spikeCooldown);
        this.grabCooldown = decrement(this.grabCooldown);
        this.heatedArmorCooldown = decrement(this.heatedArmorCooldown);
        this.basicAttackCooldown = decrement(this.basicAttackCooldown);
    }

    private void tickTimedStates() {
        // The `> 0 && --x == 0` form fires once, on the tick a counter reaches zero, and leaves it
        // at zero afterwards.
        if (this.heatedArmorTicks > 0 && --this.heatedArmorTicks == 0) {
            this.entityData.set(HEATED_ARMOR, false);
        }
        // An expired overload turns into venting. An expired vent returns to normal, hides the
        // core and ends whatever action is running, which is normally the vent action started with
        // it.
        if (this.getFurnacePhase() == PHASE_OVERLOAD && this.overloadTicks > 0 && --this.overloadTicks == 0) {
            this.beginVenting();
        } else if (this.getFurnacePhase() == PHASE_VENTING && this.ventTicks > 0 && --this.ventTicks == 0) {
            this.setFurnacePhase(PHASE_NORMAL);
            this.setCoreExposed(false);
            this.finishAction();
        }
    }

    private void seekNearbyIntruder() {
        // A dormant guardian checks only every 10 ticks, for players within 10 blocks of home and
        // no more than 8 blocks above or below it.
        if (this.tickCount % 10 != 0) {
            return;
        }
        Player player = this.nearestValidPlayer(TREASURE_ACTIVATION_RADIUS);
        if (player != null) {
            this.activateAgainst(player);
        }
    }

    private void maintainIntruderTarget() {
        LivingEntity target = this.getTarget();
        // The target is dropped when it stops being a valid intruder or moves more than 26 blocks
        // from home. A new one is only picked within 22 blocks, so a player close to the edge is
        // not dropped and picked again on alternate scans.
        if (!this.isValidIntruder(target) || !this.insideGuardRadius(target, GUARD_RADIUS + 4.0)) {
            this.setTarget(null);
            target = null;
        }
        if (target == null && this.tickCount % 10 == 0) {
            Player player = this.nearestValidPlayer(GUARD_RADIUS);
            if (player != null) {
                this.setTarget(player);
                this.lostTargetTicks = 0;
                return;
            }
        }
        // Each targetless tick adds one; after 200 such ticks in a row the guardian teleports home
        // and goes dormant.
        if (this.getTarget() == null) {
            ++this.lostTargetTicks;
            if (this.lostTargetTicks >= 200) {
                this.returnToVaultHome();
            }
        } else {
            this.lostTargetTicks = 0;
        }
    }

    /**
     * ACTIVE is set before neighbours are alerted, and the neighbour filter skips active
     * guardians, so wake-ups passed between guardians stop instead of bouncing back. Only the
     * first waking plays the 52-tick activation action, which holds off the combat goal, along
     * with the sounds and the flash; later calls only refresh the target and the lost-target
     * counter. A null source still wakes this guardian but sets no target and alerts no one.
     */
    public void activateAgainst(@Nullable LivingEntity source) {
        if (this.level().isClientSide || !this.isAlive()) {
            return;
        }
        this.initializeHome();
        boolean wasActive = this.isActive();
        this.entityData.set(ACTIVE, true);
        // A valid source is only taken as the target within 28 blocks of home, a little beyond the
        // normal 26-block drop distance.
        if (this.isValidIntruder(source) && this.insideGuardRadius(source, GUARD_RADIUS + 6.0)) {
            this.setTarget(source);
        }
        this.lostTargetTicks = 0;
        if (!wasActive && this.level() instanceof ServerLevel serverLevel) {
            this.startAction(ACTION_ACTIVATE, 52, source);
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.COPPER_BULB_TURN_ON, SoundSource.HOSTILE, 1.35F, this.isJindanVariant() ? 0.62F : 0.75F);
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.HOSTILE, 1.0F, 0.55F);
            this.emitActivationFlash(serverLevel);
        }
        // Wake up nearby dormant guardians against the same intruder.
        if (source != null && this.level() instanceof ServerLevel serverLevel) {
            // Dormant guardians whose boxes meet this guardian's box grown by 12 blocks are woken
            // against the same source.
            AABB alertBox = this.getBoundingBox().inflate(12.0);
            for (VaultGuardianEntity guardian : serverLevel.getEntitiesOfClass(VaultGuardianEntity.class, alertBox, guardian -> guardian != this && !guardian.isActive())) {
                guardian.activateAgainst(source);
            }
        }
    }

    private Player nearestValidPlayer(double radius) {
        // The search box is centred on home, not on the guardian, and its vertical reach is capped
        // at 8 blocks.
        AABB searchBox = new AABB(Vec3.atCenterOf(this.guardHome), Vec3.atCenterOf(this.guardHome))
                .inflate(radius, Math.min(8.0, radius), radius);
        List<Player> players = this.level().getEntitiesOfClass(Player.class, searchBox, player -> this.isValidIntruder(player));
        Player best = null;
        double bestScore = Double.MAX_VALUE;
        for (Player player : players) {
            double distance = this.distanceToSqr(player);
            double homeDistance = player.position().distanceToSqr(Vec3.atCenterOf(this.guardHome));
            // Players standing close to the vault itself are strongly preferred.
            double score = distance - (homeDistance <= 36.0 ? 1000.0 : 0.0);
            if (score < bestScore) {
                best = player;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Rejects null, dead, creative or spectator players, allies and other guardians. Any other
     * living entity is accepted, so a mob that hurts the guardian can become its target even
     * though the scans only ever find players.
     */
    private boolean isValidIntruder(@Nullable LivingEntity entity) {
        return entity != null
                && entity.isAlive()
                && !(entity instanceof Player player && (player.isCreative() || player.isSpectator()))
                && !this.isAlliedTo(entity)
                && !(entity instanceof VaultGuardianEntity);
    }

    /**
     * Measured from the centre of the home block, so where the guardian stands does not affect it.
     */
    private boolean insideGuardRadius(LivingEntity target, double radius) {
        return target.distanceToSqr(Vec3.atCenterOf(this.guardHome)) <= radius * radius;
    }

    private double distanceToHomeSqr() {
        // Uses the bottom centre, so a guardian standing on its home block gives zero.
        return this.position().distanceToSqr(Vec3.atBottomCenterOf(this.guardHome));
    }

    /**
     * Only fires from the normal phase and never during a stagger. Before the overload has been
     * used, health at or below 55% (1540 of 2800 for the plain variant) or full pressure starts
     * the overload; after that, full pressure goes straight to venting.
     */
    private void maybeTriggerPressurePhase() {
        if (this.getFurnacePhase() != PHASE_NORMAL || this.getActionState() == ACTION_STAGGER) {
            return;
        }
        boolean lowHealth = !this.overloadUsed && this.getHealth() <= this.getMaxHealth() * 0.55F;
        if (!this.overloadUsed && (lowHealth || this.getFurnacePressure() >= PRESSURE_MAX)) {
            this.beginOverload();
        } else if (this.overloadUsed && this.getFurnacePressure() >= PRESSURE_MAX) {
            this.beginVenting();
        }
    }

    private void beginOverload() {
        this.overloadUsed = true;
        this.overloadTicks = OVERLOAD_DURATION;
        this.setFurnacePhase(PHASE_OVERLOAD);
        // Clamping puts pressure at 100, but the phase check above only runs in the normal phase,
        // so the overload ends only when its 160-tick timer sends it to venting.
        this.addPressure(100);
        this.startAction(ACTION_OVERLOAD_START, 30, this.getTarget());
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 2.0F, 0.55F);
            this.emitPressureBurst(serverLevel, 4.0, 60);
        }
    }

    private void beginVenting() {
        // Guards against restarting an active vent, which would reset its timer and replay the
        // burst.
        if (this.getFurnacePhase() == PHASE_VENTING) {
            return;
        }
        this.ventTicks = VENT_DURATION;
        this.overloadTicks = 0;
        this.setFurnacePhase(PHASE_VENTING);
        // Venting sets pressure to zero, so the normal phase that follows starts with an empty
        // gauge instead of re-triggering at once.
        this.entityData.set(FURNACE_PRESSURE, 0);
        this.setCoreExposed(true);
        this.startAction(ACTION_VENT, VENT_DURATION, this.getTarget());
        this.getNavigation().stop();
        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 2.5F, 0.48F);
            this.emitPressureBurst(serverLevel, 5.0, 90);
        }
    }

    /**
     * All four modifiers are removed first, so any phase change, including back to normal, leaves
     * only the set for the new phase. ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount):
     * the plain variant's speed goes from 0.23 to 0.2645 in overload and to 0.1495 while venting,
     * and its damage goes from 110 to 132.
     */
    private void setFurnacePhase(byte phase) {
        this.entityData.set(FURNACE_PHASE, phase);
        this.removeModifier(Attributes.MOVEMENT_SPEED, OVERLOAD_SPEED_ID);
        this.removeModifier(Attributes.ATTACK_DAMAGE, OVERLOAD_DAMAGE_ID);
        this.removeModifier(Attributes.ATTACK_SPEED, OVERLOAD_ATTACK_SPEED_ID);
        this.removeModifier(Attributes.MOVEMENT_SPEED, VENT_SPEED_ID);
        if (phase == PHASE_OVERLOAD) {
            this.addModifier(Attributes.MOVEMENT_SPEED, OVERLOAD_SPEED_ID, 0.15);
            this.addModifier(Attributes.ATTACK_DAMAGE, OVERLOAD_DAMAGE_ID, 0.20);
            this.addModifier(Attributes.ATTACK_SPEED, OVERLOAD_ATTACK_SPEED_ID, 0.25);
        } else if (phase == PHASE_VENTING) {
            this.addModifier(Attributes.MOVEMENT_SPEED, VENT_SPEED_ID, -0.35);
        }
    }

    /**
     * Skips an id that is already present, so there is never more than one modifier per id.
     * Transient modifiers are not saved, which is why readAdditionalSaveData calls setFurnacePhase
     * again.
     */
    private void addModifier(Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null && instance.getModifier(id) == null) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private void removeModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = this.getAttribute(attribute);
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Runs once per server tick while an action is set. Navigation stops every tick so the
     * guardian stays put during actions; the grab lunge moves it through its motion instead of the
     * pathfinder.
     */
    private void tickCurrentAction() {
        byte action = this.getActionState();
        int actionTicks = this.getActionTicks();
        LivingEntity target = this.resolveLiving(this.actionTargetUuid);

        this.getNavigation().stop();
        // The guardian turns to face the action target, except during the domain cast, venting and
        // stagger.
        if (this.isValidIntruder(target) && action != ACTION_FORGING_DOMAIN && action != ACTION_VENT && action != ACTION_STAGGER) {
            this.getLookControl().setLookAt(target, 35.0F, 30.0F);
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            switch (action) {
                case ACTION_BASIC_STRIKE -> this.tickBasicStrike(serverLevel, actionTicks, target);
                case ACTION_HAMMER_SMASH -> this.tickHammerSmash(serverLevel, actionTicks, target);
                case ACTION_FURNACE_STREAM -> this.tickFurnaceStream(serverLevel, actionTicks);
                case ACTION_FORGING_DOMAIN -> this.tickForgingDomainCast(serverLevel, actionTicks);
                case ACTION_SPIKE_VOLLEY -> this.tickSpikeVolley(serverLevel, actionTicks, target);
                case ACTION_GRAB -> this.tickGrab(serverLevel, actionTicks, target);
                case ACTION_HEATED_ARMOR -> this.tickHeatedArmorCast(serverLevel, actionTicks);
                case ACTION_OVERLOAD_START -> this.tickOverloadStart(serverLevel, actionTicks);
                case ACTION_VENT -> this.tickVenting(serverLevel, actionTicks);
                case ACTION_STAGGER -> this.tickStagger(serverLevel, actionTicks);
                // The activation action has no per-tick effect; it exists to hold off the combat
                // goal and play its animation. An unknown code ends at once.
                case ACTION_ACTIVATE -> {
                }
                default -> this.finishAction();
            }
        }

        // If a handler ended the action or swapped it for another one (a grab finishing, for
        // example), the countdown stops here so the new state is left as it is.
        if (this.getActionState() != action) {
            return;
        }
        // Handlers see the counts N down to 1, then the action ends. A 12-tick basic strike sees
        // 12..1, and its hit on count 5 is its eighth tick.
        if (actionTicks <= 1) {
            this.finishAction();
        } else {
            this.entityData.set(ACTION_TICKS, actionTicks - 1);
        }
    }

    private void tickBasicStrike(ServerLevel serverLevel, int actionTicks, @Nullable LivingEntity target) {
        // The strike uses super.doHurtTarget for the actual melee damage, because this class's
        // override only starts the action. It needs the target within 3.1 blocks on the impact
        // tick, and passing the negated offset to knockback pushes the target away from the
        // guardian.
        if (actionTicks == 5 && !this.actionImpactDone && target != null && this.distanceToSqr(target) <= 3.1 * 3.1) {
            this.actionImpactDone = true;
            super.doHurtTarget(target);
            this.addPressure(2);
            Vec3 pushback = target.position().subtract(this.position());
            target.knockback(0.8, -pushback.x, -pushback.z);
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.0F, 0.72F);
        }
    }

    private void tickHammerSmash(ServerLevel serverLevel, int actionTicks, @Nullable LivingEntity target) {
        // The 38-tick smash charges with particles on even counts above 12, then lands on count
        // 12, its 27th tick.
        if (actionTicks > 12 && (actionTicks & 1) == 0) {
            Vec3 hammer = this.shoulderPoint(true);
            serverLevel.sendParticles(ModParticles.METHOD_QI_METAL.get(), hammer.x, hammer.y, hammer.z, 4, 0.24, 0.24, 0.24, 0.03);
            serverLevel.sendParticles(ParticleTypes.FLAME, hammer.x, hammer.y, hammer.z, 2, 0.16, 0.16, 0.16, 0.015);
        }
        if (actionTicks == 12 && !this.actionImpactDone) {
            this.actionImpactDone = true;
            this.swing(InteractionHand.MAIN_HAND, true);
            this.addPressure(9);
            float damage = this.isJindanVariant() ? 380.0F : 180.0F;
            Vec3 forward = this.horizontalLook();
            // The box is grown by 3.7 blocks, then targets are kept only within 3.5 blocks
            // horizontally and not behind the guardian (a dot product with its facing below -0.05
            // is skipped), giving a front half-circle. Targets within 0.01 horizontally are always
            // hit.
            AABB impact = this.getBoundingBox().inflate(3.7, 1.6, 3.7);
            for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class, impact, entity -> this.canDamageIntruder(entity))) {
                Vec3 delta = entity.getBoundingBox().getCenter().subtract(this.getBoundingBox().getCenter());
                double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
                if (horizontal > 3.5 || horizontal > 0.01 && forward.dot(new Vec3(delta.x, 0.0, delta.z).normalize()) < -0.05) {
                    continue;
                }
                // Blocking targets take 30% more: 180 becomes 234 for the plain variant and 380
                // becomes 494 for Jindan. Slowness with amplifier 2 lasts 24 ticks.
                float appliedDamage = this.isBlocking(entity) ? damage * 1.3F : damage;
                this.hurtAbilityTarget(entity, appliedDamage, true);
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 24, 2, false, true, true), this);
                Vec3 push = entity.position().subtract(this.position());
                entity.knockback(2.4, -push.x, -push.z);
            }
            Vec3 center = this.position().add(forward.scale(1.6));
            this.emitForgingImpact(serverLevel, center, 3.4);
            serverLevel.playSound(null, BlockPos.containing(center), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.9F, 0.55F);
            serverLevel.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8F, 0.78F);
        }
    }

    private void tickFurnaceStream(ServerLevel serverLevel, int actionTicks) {
        // The core stays exposed for the whole 70-tick stream, so the guardian takes 1.5x damage
        // while breathing fire.
        this.setCoreExposed(true);
        // Flames are drawn on even counts from 70 down to 6. Damage pulses land on 65, 45, 25 and
        // 5: four hits, 20 ticks apart.
        if (actionTicks <= 70 && actionTicks >= 5 && (actionTicks & 1) == 0) {
            this.emitFurnaceCone(serverLevel);
        }
        if ((actionTicks == 65 || actionTicks == 45 || actionTicks == 25 || actionTicks == 5) && !this.level().isClientSide) {
            this.damageFurnaceCone(serverLevel);
        }
        // The first tick plays the roar and releases 30 pressure.
        if (actionTicks == 70) {
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.8F, 0.52F);
            this.addPressure(-30);
        }
    }

    private void damageFurnaceCone(ServerLevel serverLevel) {
        float damage = this.isJindanVariant() ? 140.0F : 75.0F;
        Vec3 origin = this.chestPoint();
        Vec3 forward = this.horizontalLook();
        AABB box = this.getBoundingBox().inflate(7.2, 2.8, 7.2);
        for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class, box, entity -> this.canDamageIntruder(entity))) {
            Vec3 point = entity.getBoundingBox().getCenter();
            Vec3 delta = point.subtract(origin);
            double distance = delta.length();
            // Targets must be within 7 blocks of the chest point, have line of sight, and lie
            // within about 44 degrees of the facing (dot product at least 0.72). The facing is
            // flat and the offset is not, so height difference also narrows the cone.
            if (distance > 7.0 || distance < 0.01 || forward.dot(delta.normalize()) < 0.72 || !this.hasLineOfSight(entity)) {
                continue;
            }
            this.hurtAbilityTarget(entity, damage, false);
            entity.igniteForSeconds(4.0F);
            Vec3 push = entity.position().subtract(this.position());
            entity.knockback(0.35, -push.x, -push.z);
        }
    }

    /**
     * Eight steps of 0.82 blocks reach 6.56 blocks, with lane width growing by 0.11 per step. The
     * centre lane is flame and the two side lanes ash, with sparks on steps 3 and 6.
     */
    private void emitFurnaceCone(ServerLevel serverLevel) {
        Vec3 origin = this.chestPoint();
        Vec3 forward = this.horizontalLook();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        for (int i = 1; i <= 8; ++i) {
            double length = i * 0.82;
            double width = i * 0.11;
            for (int j = -1; j <= 1; ++j) {
                Vec3 point = origin.add(forward.scale(length)).add(side.scale(j * width));
                serverLevel.sendParticles(j == 0 ? ParticleTypes.FLAME : ParticleTypes.ASH, point.x, point.y, point.z, j == 0 ? 2 : 1, width * 0.25, 0.14 + width * 0.12, width * 0.25, j == 0 ? 0.035 : 0.015);
                if (i % 3 == 0 && j == 0) {
                    serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.12, 0.12, 0.12, 0.05);
                }
            }
        }
        this.emitVentParticles(serverLevel, 2, false);
    }

    /**
     * The 46-tick cast sends earth particles every third count above 18 and lands on count 18.
     */
    private void tickForgingDomainCast(ServerLevel serverLevel, int actionTicks) {
        if (actionTicks > 18 && actionTicks % 3 == 0) {
            serverLevel.sendParticles(ModParticles.METHOD_QI_EARTH.get(), this.getX(), this.getY() + 0.1, this.getZ(), 8, 0.65, 0.08, 0.65, 0.025);
        }
        if (actionTicks == 18 && !this.actionImpactDone) {
            this.actionImpactDone = true;
            // The centre is taken from the guardian's position at impact, and the same 5-block (25
            // squared) radius is used for the initial hit and for the lasting zone.
            this.forgingDomainCenter = this.position();
            this.forgingDomainTicks = FORGING_DOMAIN_DURATION;
            this.addPressure(7);
            AABB box = this.getBoundingBox().inflate(5.0, 2.5, 5.0);
            for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class, box, entity -> this.canDamageIntruder(entity))) {
                if (entity.position().distanceToSqr(this.forgingDomainCenter) <= 25.0) {
                    this.hurtAbilityTarget(entity, this.isJindanVariant() ? 250.0F : 120.0F, false);
                    Vec3 push = entity.position().subtract(this.forgingDomainCenter);
                    // Knockback is skipped for an entity standing on the centre, where the push
                    // direction would have zero length.
                    if (push.horizontalDistanceSqr() > 0.001) {
                        entity.knockback(0.55, -push.x, -push.z);
                    }
                }
            }
            this.emitForgingSeal(serverLevel, this.forgingDomainCenter, 5.0, true);
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 2.0F, 0.52F);
        }
    }

    /**
     * Runs every server tick regardless of action or activity, so the zone outlasts the cast and
     * even a return home.
     */
    private void tickForgingDomain() {
        if (this.forgingDomainTicks <= 0 || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The counter drops before the checks, so from 100 the 20-tick damage lands at 80, 60, 40,
        // 20 and 0: five pulses of 25 (Jindan 50).
        --this.forgingDomainTicks;
        if (this.forgingDomainTicks % 10 == 0) {
            this.emitForgingSeal(serverLevel, this.forgingDomainCenter, 5.0, false);
        }
        AABB box = new AABB(this.forgingDomainCenter, this.forgingDomainCenter).inflate(5.0, 2.5, 5.0);
        for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class, box, entity -> this.canDamageIntruder(entity))) {
            if (entity.position().distanceToSqr(this.forgingDomainCenter) > 25.0) {
                continue;
            }
            // Slowness with amplifier 1 is renewed every tick, and upward motion above 0.08 is
            // capped while horizontal motion is cut to 82%, which flattens jumps inside the zone.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 16, 1, false, true, true), this);
            Vec3 motion = entity.getDeltaMovement();
            if (motion.y > 0.08) {
                entity.setDeltaMovement(motion.x * 0.82, 0.08, motion.z * 0.82);
            }
            if (this.forgingDomainTicks % 20 == 0) {
                this.hurtAbilityTarget(entity, this.isJindanVariant() ? 50.0F : 25.0F, false);
                serverLevel.sendParticles(ParticleTypes.ASH, entity.getX(), entity.getY() + 0.15, entity.getZ(), 6, 0.35, 0.12, 0.35, 0.035);
            }
        }
    }

    private void tickSpikeVolley(ServerLevel serverLevel, int actionTicks, @Nullable LivingEntity target) {
        // The 34-tick volley charges every third count above 14. On count 14 it fires once, and
        // only if the target is still valid; otherwise no volley is fired for this action.
        if (actionTicks > 14 && actionTicks % 3 == 0) {
            Vec3 muzzles = this.shoulderPoint(false).add(0.0, -0.65, 0.0);
            serverLevel.sendParticles(ModParticles.METHOD_QI_METAL.get(), muzzles.x, muzzles.y, muzzles.z, 4, 0.18, 0.18, 0.18, 0.035);
        }
        if (actionTicks == 14 && !this.actionImpactDone && this.isValidIntruder(target)) {
            this.actionImpactDone = true;
            this.addPressure(8);
            this.launchSpiritSpikes(serverLevel, target);
        }
    }

    /**
     * Eight spikes fan sideways by (i - 3.5) * 0.055, from -0.1925 to +0.1925 around the aim,
     * alternately nudged up or down by 0.018. Spikes 6 and 7 are built with the homing flag and
     * launched with 0.5 spread instead of 1.4.
     */
    private void launchSpiritSpikes(ServerLevel serverLevel, LivingEntity target) {
        Vec3 origin = this.shoulderPoint(false).add(this.horizontalLook().scale(0.55));
        Vec3 targetPoint = target.getBoundingBox().getCenter();
        Vec3 direction = targetPoint.subtract(origin).normalize();
        Vec3 right = new Vec3(-direction.z, 0.0, direction.x).normalize();
        float damage = this.isJindanVariant() ? 80.0F : 45.0F;
        for (int i = 0; i < 8; ++i) {
            double side = (i - 3.5) * 0.055;
            Vec3 launchDirection = direction.add(right.scale(side)).add(0.0, i % 2 == 0 ? 0.018 : -0.018, 0.0).normalize();
            boolean homing = i >= 6;
            VaultSpiritSpikeEntity spike = new VaultSpiritSpikeEntity(serverLevel, this, target, damage, homing);
            spike.setPos(origin.x, origin.y, origin.z);
            spike.shoot(launchDirection.x, launchDirection.y, launchDirection.z, this.isJindanVariant() ? 1.45F : 1.25F, homing ? 0.5F : 1.4F);
            serverLevel.addFreshEntity(spike);
        }
        serverLevel.playSound(null, this.blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.HOSTILE, 1.2F, 1.35F);
        serverLevel.playSound(null, this.blockPosition(), SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 1.1F, 0.72F);
    }

    /**
     * While a held entity is alive, each tick either releases it (when ThoughtControlGuard reports
     * protection) or pins it and counts down the hold, slamming and ending the action when the
     * hold reaches zero. If the held entity dies, the code falls through to the lunge, but
     * actionImpactDone is already set, so no second grab happens.
     */
    private void tickGrab(ServerLevel serverLevel, int actionTicks, @Nullable LivingEntity target) {
        LivingEntity grabbed = this.resolveLiving(this.grabbedTargetUuid);
        if (grabbed != null && grabbed.isAlive()) {
            if (ThoughtControlGuard.hasProtection(grabbed)) {
                this.grabbedTargetUuid = null;
                this.grabHoldTicks = 0;
                this.finishAction();
                return;
            }
            this.holdGrabbedTarget(grabbed);
            if (--this.grabHoldTicks <= 0) {
                this.slamGrabbedTarget(serverLevel, grabbed);
                this.finishAction();
            }
            return;
        }
        this.grabbedTargetUuid = null;
        // The lunge window is closeTick - 4 to closeTick + 10. For the plain variant that is
        // counts 32..46 of 50, its 5th to 19th ticks; for Jindan it is 44..58 of 62.
        int closeTick = this.isJindanVariant() ? 48 : 36;
        if (!this.isValidIntruder(target) || actionTicks > closeTick + 10 || actionTicks < closeTick - 4) {
            return;
        }
        Vec3 approach = target.position().subtract(this.position()).multiply(1.0, 0.0, 1.0);
        if (approach.lengthSqr() > 0.01) {
            Vec3 motion = approach.normalize().scale(this.isJindanVariant() ? 0.72 : 0.58);
            this.setDeltaMovement(motion.x, this.getDeltaMovement().y, motion.z);
            this.hasImpulse = true;
        }
        // Only one grab attempt is made per action, within 4 blocks. If the target resists through
        // ThoughtControlGuard, the grab is dropped and actionImpactDone stays set, so it is not
        // retried.
        if (this.distanceToSqr(target) > 4.0 * 4.0 || this.actionImpactDone) {
            return;
        }
        this.actionImpactDone = true;
        this.grabbedTargetUuid = target.getUUID();
        int holdTicks = this.isJindanVariant() ? 36 : 24;
        if (ThoughtControlGuard.resistForDuration(target, "vault_guardian_grab", this, holdTicks)) {
            this.grabbedTargetUuid = null;
            return;
        }
        this.grabHoldTicks = holdTicks;
        // Slowness with amplifier 10 outlasts the hold by 6 ticks.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, this.grabHoldTicks + 6, 10, false, false, true), this);
        this.addPressure(6);
        this.emitGrabSeal(serverLevel, target.getBoundingBox().getCenter());
        serverLevel.playSound(null, this.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.HOSTILE, 1.4F, 0.62F);
    }

    /**
     * Holds the target 1.25 blocks ahead at 48% of the guardian's height every tick, clearing its
     * motion and fall distance so the hold builds no fall damage.
     */
    private void holdGrabbedTarget(LivingEntity target) {
        Vec3 held = this.position().add(this.horizontalLook().scale(1.25)).add(0.0, this.getBbHeight() * 0.48, 0.0);
        target.teleportTo(held.x, held.y, held.z);
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
    }

    /**
     * Deals the heavy hit, then drops the target to just above the guardian's feet (never below
     * the world's minimum build height) and tosses it forward and slightly up.
     */
    private void slamGrabbedTarget(ServerLevel serverLevel, LivingEntity target) {
        float damage = this.isJindanVariant() ? 320.0F : 150.0F;
        this.hurtAbilityTarget(target, damage, true);
        target.teleportTo(target.getX(), Math.max(serverLevel.getMinBuildHeight(), this.getY() + 0.05), target.getZ());
        target.setDeltaMovement(this.horizontalLook().scale(0.45).add(0.0, 0.18, 0.0));
        this.emitForgingImpact(serverLevel, target.position(), 1.65);
        serverLevel.playSound(null, target.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.45F, 0.72F);
        this.grabbedTargetUuid = null;
    }

    /**
     * The 24-tick cast turns the armor on at count 18, its seventh tick, for 120 ticks and adds 8
     * pressure.
     */
    private void tickHeatedArmorCast(ServerLevel serverLevel, int actionTicks) {
        if (actionTicks == 18 && !this.actionImpactDone) {
            this.actionImpactDone = true;
            this.heatedArmorTicks = HEATED_ARMOR_DURATION;
            this.entityData.set(HEATED_ARMOR, true);
            this.addPressure(8);
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.4F, 0.58F);
            this.emitPressureBurst(serverLevel, 2.2, 42);
        }
    }

    private void tickOverloadStart(ServerLevel serverLevel, int actionTicks) {
        if (actionTicks % 3 == 0) {
            this.emitVentParticles(serverLevel, 4, true);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 5, 0.62, 0.85, 0.62, 0.08);
        }
    }

    private void tickVenting(ServerLevel serverLevel, int actionTicks) {
        // Exposure is reasserted every tick of the vent action, so it holds even after something
        // else has reset it.
        this.setCoreExposed(true);
        if ((actionTicks & 1) == 0) {
            this.emitVentParticles(serverLevel, 7, true);
        }
        if (actionTicks % 20 == 0) {
            serverLevel.playSound(null, this.blockPosition(), SoundEvents.LAVA_EXTINGUISH, SoundSource.HOSTILE, 0.75F, 0.75F + this.random.nextFloat() * 0.2F);
        }
    }

    private void tickStagger(ServerLevel serverLevel, int actionTicks) {
        this.setCoreExposed(true);
        if (actionTicks % 4 == 0) {
            Vec3 core = this.chestPoint();
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, core.x, core.y, core.z, 5, 0.22, 0.22, 0.22, 0.09);
        }
    }

    /**
     * Replaces any running action outright; the count is at least 1 so the countdown always
     * reaches finishAction. Stream, vent and stagger expose the core from their first tick.
     */
    private void startAction(byte action, int ticks, @Nullable LivingEntity target) {
        this.entityData.set(ACTION_STATE, action);
        this.entityData.set(ACTION_TICKS, Math.max(1, ticks));
        this.actionTargetUuid = target == null ? null : target.getUUID();
        this.grabbedTargetUuid = null;
        this.grabHoldTicks = 0;
        this.actionImpactDone = false;
        if (action == ACTION_FURNACE_STREAM || action == ACTION_VENT || action == ACTION_STAGGER) {
            this.setCoreExposed(true);
        }
    }

    private void finishAction() {
        byte oldAction = this.getActionState();
        this.entityData.set(ACTION_STATE, ACTION_NONE);
        this.entityData.set(ACTION_TICKS, 0);
        this.actionTargetUuid = null;
        this.grabbedTargetUuid = null;
        this.grabHoldTicks = 0;
        this.actionImpactDone = false;
        // Only the stream and stagger hide the core again, and only outside venting; the vent's
        // own exposure is cleared by tickTimedStates when the phase ends.
        if (oldAction == ACTION_FURNACE_STREAM || oldAction == ACTION_STAGGER) {
            this.setCoreExposed(this.getFurnacePhase() == PHASE_VENTING);
        }
    }

    private void emitAmbientFurnaceEffects() {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Puffs come every 5 ticks while active and every 18 while dormant. Rate 4 in overload
        // gives 2 smoke per vent; rates 2 and 1 both give 1, because each vent gets half the count
        // with a minimum of one.
        int interval = this.isActive() ? 5 : 18;
        if (this.tickCount % interval == 0) {
            int rate = this.getFurnacePhase() == PHASE_OVERLOAD ? 4 : (this.getFurnacePressure() >= 70 ? 2 : 1);
            this.emitVentParticles(serverLevel, rate, false);
        }
        if (this.getFurnacePhase() == PHASE_OVERLOAD && this.tickCount % 4 == 0 && this.getDeltaMovement().horizontalDistanceSqr() > 0.005) {
            serverLevel.sendParticles(ModParticles.METHOD_QI_FIRE.get(), this.getX(), this.getY() + 0.08, this.getZ(), 3, 0.45, 0.05, 0.45, 0.015);
        }
    }

    /**
     * Two vents sit 0.48 blocks behind the body at 72% of its height and 0.42 blocks to each side;
     * flames are added only while active.
     */
    private void emitVentParticles(ServerLevel serverLevel, int count, boolean dense) {
        Vec3 forward = this.horizontalLook();
        Vec3 source = this.position().subtract(forward.scale(0.48)).add(0.0, this.getBbHeight() * 0.72, 0.0);
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        for (int j : new int[]{-1, 1}) {
            Vec3 point = source.add(side.scale(j * 0.42));
            serverLevel.sendParticles(dense ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.SMOKE, point.x, point.y, point.z, Math.max(1, count / 2), 0.08, 0.12, 0.08, dense ? 0.11 : 0.025);
            if (this.isActive()) {
                serverLevel.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z, 1, 0.05, 0.06, 0.05, 0.015);
            }
        }
    }

    private void emitActivationFlash(ServerLevel serverLevel) {
        Vec3 core = this.chestPoint();
        serverLevel.sendParticles(ModParticles.METHOD_QI_FIRE.get(), core.x, core.y, core.z, 24, 0.42, 0.42, 0.25, 0.055);
        serverLevel.sendParticles(ModParticles.METHOD_QI_METAL.get(), this.getX(), this.getY() + this.getBbHeight() * 0.5, this.getZ(), 36, 0.8, 1.0, 0.8, 0.045);
    }

    /**
     * Points are spread evenly around a circle, and the distance cycles through five rings: with
     * radius 4 they are 1.4, 2.05, 2.7, 3.35 and 4.0 blocks out. Every third point is a spark.
     */
    private void emitPressureBurst(ServerLevel serverLevel, double radius, int count) {
        for (int i = 0; i < count; ++i) {
            double angle = Math.PI * 2.0 * i / count;
            double distance = radius * (0.35 + 0.65 * (i % 5) / 4.0);
            double x = this.getX() + Math.cos(angle) * distance;
            double z = this.getZ() + Math.sin(angle) * distance;
            serverLevel.sendParticles(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.FLAME, x, this.getY() + 0.2 + this.random.nextDouble() * this.getBbHeight(), z, 1, 0.02, 0.04, 0.02, 0.04);
        }
    }

    /**
     * Eight rays run from 0.4 blocks out to the radius in 0.35-block steps, wobbling sideways by
     * up to 0.08. With radius 3.4 that is 9 points per ray, 72 in all.
     */
    private void emitForgingImpact(ServerLevel serverLevel, Vec3 center, double radius) {
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y + 0.12, center.z, 30, 0.85, 0.12, 0.85, 0.18);
        serverLevel.sendParticles(ParticleTypes.POOF, center.x, center.y + 0.08, center.z, 24, 0.95, 0.08, 0.95, 0.09);
        this.emitForgingSeal(serverLevel, center, radius, true);
        int rays = 8;
        for (int i = 0; i < rays; ++i) {
            double angle = Math.PI * 2.0 * i / rays;
            for (double d = 0.4; d <= radius; d += 0.35) {
                double ripple = Math.sin(d * 7.0 + i) * 0.08;
                double x = center.x + Math.cos(angle) * d + Math.cos(angle + Math.PI / 2.0) * ripple;
                double z = center.z + Math.sin(angle) * d + Math.sin(angle + Math.PI / 2.0) * ripple;
                serverLevel.sendParticles(i % 2 == 0 ? ModParticles.METHOD_QI_FIRE.get() : ModParticles.METHOD_QI_METAL.get(), x, center.y + 0.045, z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Draws an octagon turned by a quarter of a side, with perSide + 1 points per edge, so corners
     * are drawn twice. The highlight adds a cross reaching 65% of the radius.
     */
    private void emitForgingSeal(ServerLevel serverLevel, Vec3 center, double radius, boolean highlight) {
        int sides = 8;
        int perSide = highlight ? 8 : 4;
        for (int i = 0; i < sides; ++i) {
            double a0 = Math.PI * 2.0 * i / sides + Math.PI / 8.0;
            double a1 = Math.PI * 2.0 * (i + 1) / sides + Math.PI / 8.0;
            Vec3 start = center.add(Math.cos(a0) * radius, 0.055, Math.sin(a0) * radius);
            Vec3 end = center.add(Math.cos(a1) * radius, 0.055, Math.sin(a1) * radius);
            for (int j = 0; j <= perSide; ++j) {
                Vec3 point = start.lerp(end, j / (double) perSide);
                serverLevel.sendParticles(i % 2 == 0 ? ModParticles.METHOD_QI_FIRE.get() : ModParticles.METHOD_QI_METAL.get(), point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        if (highlight) {
            for (int i = 0; i < 4; ++i) {
                double angle = Math.PI * i / 2.0;
                for (double d = -radius * 0.65; d <= radius * 0.65; d += 0.45) {
                    serverLevel.sendParticles(ModParticles.METHOD_QI_FIRE.get(), center.x + Math.cos(angle) * d, center.y + 0.06, center.z + Math.sin(angle) * d, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    private void emitGrabSeal(ServerLevel serverLevel, Vec3 center) {
        double size = 0.72;
        // A square 1.44 blocks wide, with seven points per edge, alternating metal and fire edges.
        Vec3[] points = new Vec3[]{center.add(-size, 0.0, -size), center.add(size, 0.0, -size), center.add(size, 0.0, size), center.add(-size, 0.0, size)};
        for (int i = 0; i < points.length; ++i) {
            Vec3 start = points[i];
            Vec3 end = points[(i + 1) % points.length];
            for (int j = 0; j <= 6; ++j) {
                Vec3 point = start.lerp(end, j / 6.0);
                serverLevel.sendParticles(i % 2 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_FIRE.get(), point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 14, 0.42, 0.42, 0.42, 0.08);
    }

    /**
     * Returns false without dealing damage for anything that is not a valid intruder, or when
     * ForcefieldCenterBehavior.interceptAttackPath reports the line between the two box centres as
     * intercepted. Heavy hits go through CombatStateManager.hurtAsHeavy; the rest use a plain
     * mob-attack hurt.
     */
    private boolean hurtAbilityTarget(LivingEntity target, float damage, boolean pressureMelee) {
        if (!this.canDamageIntruder(target) || ForcefieldCenterBehavior.interceptAttackPath(this, this.getBoundingBox().getCenter(), target.getBoundingBox().getCenter(), damage)) {
            return false;
        }
        return pressureMelee
                ? CombatStateManager.hurtAsHeavy(this, target, this.damageSources().mobAttack(this), damage)
                : target.hurt(this.damageSources().mobAttack(this), damage);
    }

    private boolean canDamageIntruder(LivingEntity entity) {
        return entity != this && this.isValidIntruder(entity) && !(entity instanceof VaultGuardianEntity);
    }

    /**
     * Counts both the built-in blocking state and CombatStateManager's own blocking state for
     * server players.
     */
    private boolean isBlocking(LivingEntity entity) {
        return entity.isBlocking() || entity instanceof ServerPlayer player && CombatStateManager.isBlocking(player);
    }

    @Override
    public boolean doHurtTarget(net.minecraft.world.entity.Entity target) {
        // No damage is dealt here: the override starts a 12-tick basic strike whose hit lands on
        // count 5. It refuses while another action runs, and the cooldown is 20 ticks, or ceil(20
        // * 0.75) = 15 in overload.
        if (this.getActionState() != ACTION_NONE || !(target instanceof LivingEntity livingTarget)) {
            return false;
        }
        this.startAction(ACTION_BASIC_STRIKE, 12, livingTarget);
        this.basicAttackCooldown = this.overloadedCooldown(20);
        return true;
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Any hit from a valid intruder wakes the guardian first, so an attacker outside the scan
        // range still becomes the target if within 28 blocks of home.
        if (source.getEntity() instanceof LivingEntity attacker && this.isValidIntruder(attacker)) {
            this.activateAgainst(attacker);
        }
        // Multipliers stack: 100 raw damage inside the home area, with plain heated armor, while
        // venting with the core exposed, gives 100 * 0.9 * 0.75 * 1.3 * 1.5 = 131.6.
        float adjusted = amount;
        if (this.insideVaultBonusArea()) adjusted *= 0.90F;
        if (this.hasHeatedArmor()) adjusted *= this.isJindanVariant() ? 0.65F : 0.75F;
        if (this.getFurnacePhase() == PHASE_VENTING) adjusted *= 1.30F;
        if (this.isCoreExposed()) adjusted *= 1.50F;
        boolean hurt = super.hurt(source, adjusted);
        if (!hurt || this.level().isClientSide || !this.isAlive()) return hurt;
        // Pressure comes from the raw amount, not the adjusted one: 100 damage gives ceil(1.2) =
        // 2, and anything from about 917 up gives the cap of 12. Fire damage adds 3.
        int pressure = Mth.clamp(Mth.ceil(amount * 0.012F), 1, 12);
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) pressure += 3;
        this.addPressure(pressure);
        // Heated armor burns melee attackers standing close by.
        if (this.hasHeatedArmor() && source.getEntity() instanceof LivingEntity attacker && attacker != this && source.getDirectEntity() == attacker && this.distanceToSqr(attacker) <= 4.5 * 4.5) {
            attacker.hurt(this.damageSources().mobAttack(this), this.isJindanVariant() ? 70.0F : 35.0F);
            if (this.level() instanceof ServerLevel serverLevel) serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.55, attacker.getZ(), 12, 0.3, 0.4, 0.3, 0.11);
        }
        // Outside venting the core is only exposed during the furnace stream, so a big enough hit
        // interrupts the stream. For example, 200 raw becomes 300 with the core exposed, which
        // passes the plain variant's 250 threshold and starts a 30-tick stagger that removes 18
        // pressure.
        float staggerDamage = this.isJindanVariant() ? 500.0F : 250.0F;
        if (this.isCoreExposed() && adjusted >= staggerDamage && this.getActionState() != ACTION_STAGGER && this.getFurnacePhase() != PHASE_VENTING) {
            this.startAction(ACTION_STAGGER, 30, source.getEntity() instanceof LivingEntity livingAttacker ? livingAttacker : null);
            this.addPressure(-18);
            if (this.level() instanceof ServerLevel serverLevel) {
                Vec3 core = this.chestPoint();
                serverLevel.sendParticles(ParticleTypes.FLASH, core.x, core.y, core.z, 1, 0.0, 0.0, 0.0, 0.0);
                serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, core.x, core.y, core.z, 26, 0.35, 0.35, 0.25, 0.14);
                serverLevel.playSound(null, this.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 1.8F, 0.58F);
            }
        }
        return hurt;
    }

    /**
     * True within 12 blocks of the home block's bottom centre; it never applies before home is
     * set.
     */
    private boolean insideVaultBonusArea() {
        return this.homeInitialized && this.distanceToHomeSqr() <= 12.0 * 12.0;
    }

    private void addPressure(int amount) {
        // Clamped to 0..100, so negative amounts never take it below zero.
        int pressure = Mth.clamp(this.getFurnacePressure() + amount, 0, PRESSURE_MAX);
        this.entityData.set(FURNACE_PRESSURE, pressure);
    }

    private int overloadedCooldown(int normalTicks) {
        // Cuts cooldowns by a quarter during overload, rounding up and never below 1: 400 becomes
        // 300 and 1 stays 1.
        return this.getFurnacePhase() == PHASE_OVERLOAD ? Math.max(1, Mth.ceil(normalTicks * 0.75F)) : normalTicks;
    }

    /**
     * Flattens the look vector. When looking almost straight up or down it falls back to yaw, so
     * yaw 0 gives (0, 0, 1).
     */
    private Vec3 horizontalLook() {
        Vec3 look = this.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (look.lengthSqr() < 0.001) {
            float yaw = this.getYRot() * ((float) Math.PI / 180.0F);
            return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        }
        return look.normalize();
    }

    /**
     * A point 0.63 blocks in front of the body at 67% of its height, used as the core for the
     * stream and effects.
     */
    private Vec3 chestPoint() {
        return this.position().add(0.0, this.getBbHeight() * 0.67, 0.0).add(this.horizontalLook().scale(0.63));
    }

    /**
     * Offsets 0.62 blocks to either side of the facing at 72% height; the sign selects which side.
     */
    private Vec3 shoulderPoint(boolean leftHammer) {
        Vec3 forward = this.horizontalLook();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        return this.position().add(0.0, this.getBbHeight() * 0.72, 0.0).add(side.scale(leftHammer ? -0.62 : 0.62));
    }

    /**
     * Returns null on the client, for a null id, or when the id resolves to nothing living.
     */
    private LivingEntity resolveLiving(@Nullable UUID uuid) {
        if (uuid == null || !(this.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        net.minecraft.world.entity.Entity resolved = serverLevel.getEntity(uuid);
        return resolved instanceof LivingEntity living ? living : null;
    }

    public boolean isJindanVariant() {
        return this.entityData.get(JINDAN_VARIANT);
    }

    /**
     * Returns one of two fixed labels, chosen by variant.
     */
    public String cultivationRealm() {
        return this.isJindanVariant() ? "金丹中期" : "筑基后期";
    }

    public boolean isActive() {
        return this.entityData.get(ACTIVE);
    }

    public boolean isSmallSectGuardian() {
        return this.smallSectGuardian;
    }

    /**
     * A null key is stored as empty, and registration is redone on the next server tick.
     */
    public void configureAsSmallSectGuardian(String instanceKey) {
        this.smallSectGuardian = true;
        this.smallSectInstanceKey = instanceKey == null ? "" : instanceKey;
        this.smallSectRegistrationComplete = false;
        this.setPersistenceRequired();
    }

    public String getSmallSectInstanceKey() {
        return this.smallSectInstanceKey;
    }

    public void returnToVaultHome() {
        // Does nothing on the client, when dead, or before home is set. It clears the target and
        // action and makes the guardian dormant before moving it.
        if (this.level().isClientSide || !this.homeInitialized || !this.isAlive()) {
            return;
        }
        this.getNavigation().stop();
        this.setTarget(null);
        this.finishAction();
        this.entityData.set(ACTIVE, false);
        this.lostTargetTicks = 0;

        // Use the lowest spot above home (up to 4 blocks) where the body fits.
        Vec3 origin = this.position();
        BlockPos chosen = this.guardHome;
        // Tries home, then each of the 4 blocks above it, and keeps the first where the moved
        // bounding box hits nothing; if none fits, it goes to home anyway.
        for (int yOffset = 0; yOffset <= 4; ++yOffset) {
            BlockPos candidate = this.guardHome.above(yOffset);
            Vec3 target = Vec3.atBottomCenterOf(candidate);
            AABB nextBox = this.getBoundingBox().move(target.subtract(origin));
            if (this.level().noCollision(this, nextBox)) {
                chosen = candidate;
                break;
            }
        }

        Vec3 home = Vec3.atBottomCenterOf(chosen);
        this.teleportTo(home.x, home.y, home.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.resetFallDistance();
    }

    public void setSmallSectInstanceKey(String smallSectInstanceKey) {
        this.smallSectInstanceKey = smallSectInstanceKey == null ? "" : smallSectInstanceKey;
    }

    public int getFurnacePressure() {
        return this.entityData.get(FURNACE_PRESSURE);
    }

    public byte getFurnacePhase() {
        return this.entityData.get(FURNACE_PHASE);
    }

    public boolean isCoreExposed() {
        return this.entityData.get(CORE_EXPOSED);
    }

    private void setCoreExposed(boolean exposed) {
        this.entityData.set(CORE_EXPOSED, exposed);
    }

    public boolean hasHeatedArmor() {
        return this.entityData.get(HEATED_ARMOR);
    }

    public byte getActionState() {
        return this.entityData.get(ACTION_STATE);
    }

    public int getActionTicks() {
        return this.entityData.get(ACTION_TICKS);
    }

    /**
     * Stage 2 for overload or venting; stage 1 for pressure of 55 or more, heated armor or an
     * exposed core; otherwise 0.
     */
    public int textureHeatStage() {
        if (this.getFurnacePhase() == PHASE_OVERLOAD || this.getFurnacePhase() == PHASE_VENTING) {
            return 2;
        }
        if (this.getFurnacePressure() >= 55 || this.hasHeatedArmor() || this.isCoreExposed()) {
            return 1;
        }
        return 0;
    }

    /**
     * The running action, its target, the basic strike cooldown and the lost-target counter are
     * not written; loading ends any action instead. The instance key is omitted when empty.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("HomeInitialized", this.homeInitialized);
        tag.putInt("GuardHomeX", this.guardHome.getX());
        tag.putInt("GuardHomeY", this.guardHome.getY());
        tag.putInt("GuardHomeZ", this.guardHome.getZ());
        tag.putBoolean("Active", this.isActive());
        tag.putInt("FurnacePressure", this.getFurnacePressure());
        tag.putByte("FurnacePhase", this.getFurnacePhase());
        tag.putBoolean("OverloadUsed", this.overloadUsed);
        tag.putInt("OverloadTicks", this.overloadTicks);
        tag.putInt("VentTicks", this.ventTicks);
        tag.putInt("HeatedArmorTicks", this.heatedArmorTicks);
        tag.putInt("ForgingDomainTicks", this.forgingDomainTicks);
        tag.putDouble("ForgingDomainX", this.forgingDomainCenter.x);
        tag.putDouble("ForgingDomainY", this.forgingDomainCenter.y);
        tag.putDouble("ForgingDomainZ", this.forgingDomainCenter.z);
        tag.putInt("HammerCooldown", this.hammerCooldown);
        tag.putInt("FurnaceCooldown", this.furnaceCooldown);
        tag.putInt("DomainCooldown", this.domainCooldown);
        tag.putInt("SpikeCooldown", this.spikeCooldown);
        tag.putInt("GrabCooldown", this.grabCooldown);
        tag.putInt("HeatedArmorCooldown", this.heatedArmorCooldown);
        tag.putBoolean("SmallSectGuardian", this.smallSectGuardian);
        if (!this.smallSectInstanceKey.isEmpty()) {
            tag.putString("SmallSectInstance", this.smallSectInstanceKey);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as zero or false; counters are floored at zero and pressure is
        // clamped.
        super.readAdditionalSaveData(tag);
        this.homeInitialized = tag.getBoolean("HomeInitialized");
        this.guardHome = new BlockPos(tag.getInt("GuardHomeX"), tag.getInt("GuardHomeY"), tag.getInt("GuardHomeZ"));
        this.entityData.set(ACTIVE, tag.getBoolean("Active"));
        this.entityData.set(FURNACE_PRESSURE, Mth.clamp(tag.getInt("FurnacePressure"), 0, PRESSURE_MAX));
        this.overloadUsed = tag.getBoolean("OverloadUsed");
        this.overloadTicks = Math.max(0, tag.getInt("OverloadTicks"));
        this.ventTicks = Math.max(0, tag.getInt("VentTicks"));
        this.heatedArmorTicks = Math.max(0, tag.getInt("HeatedArmorTicks"));
        this.entityData.set(HEATED_ARMOR, this.heatedArmorTicks > 0);
        this.forgingDomainTicks = Math.max(0, tag.getInt("ForgingDomainTicks"));
        this.forgingDomainCenter = new Vec3(tag.getDouble("ForgingDomainX"), tag.getDouble("ForgingDomainY"), tag.getDouble("ForgingDomainZ"));
        this.hammerCooldown = Math.max(0, tag.getInt("HammerCooldown"));
        this.furnaceCooldown = Math.max(0, tag.getInt("FurnaceCooldown"));
        this.domainCooldown = Math.max(0, tag.getInt("DomainCooldown"));
        this.spikeCooldown = Math.max(0, tag.getInt("SpikeCooldown"));
        this.grabCooldown = Math.max(0, tag.getInt("GrabCooldown"));
        this.heatedArmorCooldown = Math.max(0, tag.getInt("HeatedArmorCooldown"));
        this.smallSectGuardian = tag.getBoolean("SmallSectGuardian");
        this.smallSectInstanceKey = tag.getString("SmallSectInstance");
        this.smallSectRegistrationComplete = false;
        // The phase is checked against the known range, then setFurnacePhase reapplies its
        // transient modifiers; the core stays exposed only when venting.
        byte phase = tag.getByte("FurnacePhase");
        if (phase < PHASE_NORMAL || phase > PHASE_VENTING) {
            phase = PHASE_NORMAL;
        }
        this.setFurnacePhase(phase);
        this.setCoreExposed(phase == PHASE_VENTING);
        this.finishAction();
    }

    @Override
    public void die(DamageSource damageSource) {
        // The protection system is told before super.die runs the normal death handling.
        if (this.smallSectGuardian && this.level() instanceof ServerLevel serverLevel) {
            SmallSectProtection.guardianDefeated(serverLevel, this);
        }
        super.die(damageSource);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Blends over 3 ticks. The order decides which clip wins: death, then venting, then idle
        // overload, then the current action, then walking (only while active), then heated armor,
        // then idle.
        registrar.add(new AnimationController<>(this, "vault_guardian", 3, state -> {
            if (this.isDeadOrDying()) {
                return state.setAndContinue(DEATH_ANIMATION);
            }
            if (this.getFurnacePhase() == PHASE_VENTING || this.getActionState() == ACTION_VENT) {
                return state.setAndContinue(VENT_ANIMATION);
            }
            if (this.getFurnacePhase() == PHASE_OVERLOAD && this.getActionState() == ACTION_NONE) {
                return state.setAndContinue(OVERLOAD_ANIMATION);
            }
            return switch (this.getActionState()) {
                case ACTION_BASIC_STRIKE -> state.setAndContinue(BASIC_ANIMATION);
                case ACTION_HAMMER_SMASH -> state.setAndContinue(HAMMER_ANIMATION);
                case ACTION_FURNACE_STREAM -> state.setAndContinue(FURNACE_ANIMATION);
                case ACTION_FORGING_DOMAIN -> state.setAndContinue(DOMAIN_ANIMATION);
                case ACTION_SPIKE_VOLLEY -> state.setAndContinue(SPIKE_ANIMATION);
                case ACTION_GRAB -> state.setAndContinue(GRAB_ANIMATION);
                case ACTION_HEATED_ARMOR -> state.setAndContinue(HEATED_ANIMATION);
                case ACTION_OVERLOAD_START -> state.setAndContinue(OVERLOAD_ANIMATION);
                case ACTION_STAGGER -> state.setAndContinue(STAGGER_ANIMATION);
                case ACTION_ACTIVATE -> state.setAndContinue(ACTIVATE_ANIMATION);
                default -> {
                    if (state.isMoving() && this.isActive()) {
                        yield state.setAndContinue(WALK_ANIMATION);
                    }
                    yield this.hasHeatedArmor()
                            ? state.setAndContinue(HEATED_ANIMATION)
                            : state.setAndContinue(IDLE_ANIMATION);
                }
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    private static int decrement(int value) {
        return value > 0 ? value - 1 : 0;
    }

    /**
     * Puts modifier ids in the mod's namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }

    /**
     * Picks the next action while the guardian is active, its target is valid and nothing else is
     * running; it also claims movement and look control.
     */
    private static final class GuardianCombatGoal extends Goal {
        private final VaultGuardianEntity guardian;

        private GuardianCombatGoal(VaultGuardianEntity guardian) {
            this.guardian = guardian;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return this.guardian.isActive() && this.guardian.isValidIntruder(this.guardian.getTarget());
        }

        @Override
        public boolean canContinueToUse() {
            // Also stops once the target is more than 26 blocks from home.
            return this.canUse() && this.guardian.insideGuardRadius(this.guardian.getTarget(), GUARD_RADIUS + 4.0);
        }

        @Override
        public void tick() {
            LivingEntity target = this.guardian.getTarget();
            if (!this.guardian.isValidIntruder(target)) {
                return;
            }
            this.guardian.getLookControl().setLookAt(target, 35.0F, 30.0F);
            // During an action or venting the goal only looks at the target and stands still.
            if (this.guardian.getActionState() != ACTION_NONE || this.guardian.getFurnacePhase() == PHASE_VENTING) {
                this.guardian.getNavigation().stop();
                return;
            }

            double distance = this.guardian.distanceToSqr(target);
            boolean nearTreasure = target.position().distanceToSqr(Vec3.atCenterOf(this.guardian.guardHome)) <= 6.0 * 6.0;
            // Checks run in a fixed order and the first match wins: heated armor, grab, hammer,
            // domain, stream, spikes, basic strike, then movement. Heated armor needs 48 or more
            // pressure or health at or below 70%.
            if (this.guardian.heatedArmorCooldown == 0 && !this.guardian.hasHeatedArmor()
                    && (this.guardian.getFurnacePressure() >= 48 || this.guardian.getHealth() <= this.guardian.getMaxHealth() * 0.70F)) {
                this.guardian.startAction(ACTION_HEATED_ARMOR, 24, target);
                this.guardian.heatedArmorCooldown = this.guardian.overloadedCooldown(400);
                return;
            }
            // The 42% roll is made every tick within 4 blocks, so once the cooldown is ready a
            // grab usually starts within a few ticks.
            if (this.guardian.grabCooldown == 0 && distance <= 16.0 && this.guardian.random.nextFloat() < 0.42F) {
                this.guardian.startAction(ACTION_GRAB, this.guardian.isJindanVariant() ? 62 : 50, target);
                this.guardian.grabCooldown = this.guardian.overloadedCooldown(320);
                return;
            }
            if (this.guardian.hammerCooldown == 0 && distance <= 3.5 * 3.5) {
                this.guardian.startAction(ACTION_HAMMER_SMASH, 38, target);
                this.guardian.hammerCooldown = this.guardian.overloadedCooldown(120);
                return;
            }
            // A target within 6 blocks of home always gets the domain when ready; elsewhere it is
            // a 55% roll each tick.
            if (this.guardian.domainCooldown == 0 && distance <= 5.5 * 5.5 && (nearTreasure || this.guardian.random.nextFloat() < 0.55F)) {
                this.guardian.startAction(ACTION_FORGING_DOMAIN, 46, target);
                this.guardian.domainCooldown = this.guardian.overloadedCooldown(280);
                return;
            }
            if (this.guardian.furnaceCooldown == 0 && distance >= 2.2 * 2.2 && distance <= 7.0 * 7.0 && this.guardian.hasLineOfSight(target)) {
                this.guardian.startAction(ACTION_FURNACE_STREAM, 70, target);
                this.guardian.furnaceCooldown = this.guardian.overloadedCooldown(240);
                return;
            }
            if (this.guardian.spikeCooldown == 0 && distance <= 18.0 * 18.0 && this.guardian.hasLineOfSight(target)) {
                this.guardian.startAction(ACTION_SPIKE_VOLLEY, 34, target);
                this.guardian.spikeCooldown = this.guardian.overloadedCooldown(200);
                return;
            }
            if (distance <= 2.85 * 2.85 && this.guardian.basicAttackCooldown == 0) {
                this.guardian.doHurtTarget(target);
                return;
            }

            // Far-off targets are intercepted at a point between home and target instead of chased.
            double speed = this.guardian.isJindanVariant() ? 1.02 : 0.88;
            Vec3 guardCenter = Vec3.atBottomCenterOf(this.guardian.guardHome);
            Vec3 targetFromHome = target.position().subtract(guardCenter).multiply(1.0, 0.0, 1.0);
            if (targetFromHome.horizontalDistanceSqr() > 6.0 * 6.0) {
                Vec3 intercept = guardCenter.add(targetFromHome.normalize().scale(4.0));
                this.guardian.getNavigation().moveTo(intercept.x, intercept.y, intercept.z, speed);
            } else {
                this.guardian.getNavigation().moveTo(target, speed);
            }
        }
    }

    /**
     * Runs only while dormant and more than 1.4 blocks from home, and it teleports instead of
     * walking, so it normally ends on the next check.
     */
    private static final class ReturnToVaultGoal extends Goal {
        private final VaultGuardianEntity guardian;

        private ReturnToVaultGoal(VaultGuardianEntity guardian) {
            this.guardian = guardian;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return this.guardian.homeInitialized && !this.guardian.isActive()
                    && this.guardian.distanceToHomeSqr() > 1.4 * 1.4;
        }

        @Override
        public boolean canContinueToUse() {
            return this.canUse();
        }

        @Override
        public void tick() {
            this.guardian.returnToVaultHome();
        }

        @Override
        public void stop() {
            this.guardian.getNavigation().stop();
        }
    }
}
