/*
 * Defines a large hostile bear mob. Its server-side AI picks one timed special attack at a time
 * according to the target's distance, then runs that attack tick by tick. Fog, frenzy, ridge-armor
 * and frozen-ground timers run on top of it. The current action and its remaining ticks, the
 * intact-ridge bitmask and the frenzy and fog flags are synced entity data, so the GeckoLib
 * controller and the client particle tick read the state the server writes. Hits from above can be
 * soaked by one of four back ridges until that ridge breaks. Every ridge break and every fog,
 * frenzy or armor-buff change recomputes speed, attack speed and armor through
 * updateCombatAttributes.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class FrostspineCaveBearEntity extends Monster implements GeoEntity {
    public static final float MODEL_SCALE = 1.0F;

    /**
     * Synced id of the running action, one of the ACTION_ constants; the server writes it and the
     * animation controller reads it on the client to pick a clip.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE =
            SynchedEntityData.defineId(FrostspineCaveBearEntity.class, EntityDataSerializers.BYTE);
    /**
     * Ticks left in the current action, lowered by one per server step in tickCurrentAction; each
     * attack handler fires its hit when this reaches a fixed value.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS =
            SynchedEntityData.defineId(FrostspineCaveBearEntity.class, EntityDataSerializers.INT);
    /**
     * Bitmask of intact ridges: bit 0 is the front ridge and bit 3 the rear. It starts at
     * ALL_RIDGES (binary 1111), and only breakRidge clears bits.
     */
    private static final EntityDataAccessor<Integer> RIDGE_MASK =
            SynchedEntityData.defineId(FrostspineCaveBearEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FRENZIED =
            SynchedEntityData.defineId(FrostspineCaveBearEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> IN_FOG =
            SynchedEntityData.defineId(FrostspineCaveBearEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Action codes kept in ACTION_STATE; while it holds ACTION_NONE, aiStep may choose a new move.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_PAW_SLAM = 1;
    public static final byte ACTION_FROST_ROAR = 2;
    public static final byte ACTION_ICE_SPINE_LINE = 3;
    public static final byte ACTION_AVALANCHE_LEAP = 4;
    public static final byte ACTION_FOG = 5;
    public static final byte ACTION_RIDGE_BURST = 6;
    public static final byte ACTION_FRENZY = 7;
    public static final byte ACTION_STAGGER = 8;
    /**
     * Total length of each action in ticks. Hit frames inside the handlers are fixed countdown
     * values, so changing a length moves the wind-up. For example, the paw slam starts at 23 and
     * hits at 9, which is 14 steps after it begins.
     */
    private static final int PAW_TICKS = 23;
    private static final int ROAR_TICKS = 34;
    private static final int SPINE_TICKS = 48;
    private static final int LEAP_TICKS = 52;
    private static final int FOG_ACTION_TICKS = 18;
    private static final int BURST_TICKS = 29;
    private static final int FRENZY_ACTION_TICKS = 32;

    /**
     * Cooldowns are set when a move starts and drop by one per server aiStep that daze does not
     * block; a move is eligible again at zero or below.
     */
    private static final int PAW_COOLDOWN = 100;
    private static final int ROAR_COOLDOWN = 220;
    private static final int SPINE_COOLDOWN = 180;
    private static final int LEAP_COOLDOWN = 260;
    private static final int FOG_COOLDOWN = 320;
    private static final int BURST_COOLDOWN = 360;
    /**
     * Lengths of the fog and frenzy states in ticks, counted down in tickTimedStates.
     */
    private static final int FOG_DURATION = 120;
    private static final int FRENZY_DURATION = 200;
    /**
     * All four ridge bits set. Each ridge soaks up to RIDGE_DURABILITY damage in total before it
     * breaks.
     */
    private static final int ALL_RIDGES = 15;
    private static final float RIDGE_DURABILITY = 70.0F;
    /**
     * Starting movement speed, used both for the attribute default and as the base that
     * updateCombatAttributes scales.
     */
    private static final double BASE_SPEED = 0.22D;

    /**
     * Movement and fog clips loop and attack clips play once. The death clip holds its last frame
     * so the corpse keeps its final pose.
     */
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop(
            "animation.frostspine_cave_bear.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop(
            "animation.frostspine_cave_bear.walk");
    private static final RawAnimation RUN_ANIM = RawAnimation.begin().thenLoop(
            "animation.frostspine_cave_bear.run");
    private static final RawAnimation PAW_ANIM = RawAnimation.begin().thenPlay(
            "animation.frostspine_cave_bear.paw_slam");
    private static final RawAnimation ROAR_ANIM = RawAnimation.begin().thenPlay(
            "animation.frostspine_cave_bear.frost_roar");
    private static final RawAnimation SPINE_ANIM = RawAnimation.begin().thenPlay(
            "animation.frostspine_cave_bear.ice_spine_line");
    private static final RawAnimation LEAP_ANIM = RawAnimation.begin().thenPlay(
            "animation.frostspine_cave_bear.avalanche_leap");
    private static final RawAnimation FOG_ANIM = RawAnimation.begin().thenLoop(
            "animation.frostspine_cave_bear.fog_stalk");
    private static final RawAnimation BURST_ANIM = RawAnimation.begin().thenPlay(
            "animation.frostspine_cave_bear.ridge_burst");
    private static final RawAnimation FRENZY_ANIM = RawAnimation.begin().thenPlay(
            "animation.frostspine_cave_bear.frenzy");
    private static final RawAnimation STAGGER_ANIM = RawAnimation.begin().thenPlay(
            "animation.frostspine_cave_bear.stagger");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin().thenPlayAndHold(
            "animation.frostspine_cave_bear.death");

    /**
     * GeckoLib per-instance animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Damage soaked so far by each ridge, indexed 0 to 3 like the RIDGE_MASK bits; each entry
     * stays between 0 and RIDGE_DURABILITY.
     */
    private final float[] ridgeDamage = new float[4];
    /**
     * UUIDs already hit by the current ice spine line, so each target takes damage at most once
     * per cast. It is cleared when a spine line starts and when any action ends.
     */
    private final Set<UUID> spineVictims = new HashSet<>();

    /**
     * Per-move cooldown counters, saved to NBT so reloading does not reset them.
     */
    private int pawCooldown;
    private int roarCooldown;
    private int spineCooldown;
    private int leapCooldown;
    private int fogCooldown;
    private int burstCooldown;
    /**
     * Remaining ticks of the fog, ridge armor buff and frenzy states; reaching zero triggers a
     * combat attribute refresh.
     */
    private int fogTicks;
    private int ridgeArmorBuffTicks;
    private int frenzyTicks;
    /**
     * Set the first time health falls to a quarter, so frenzy fires once per bear even after
     * frenzyTicks runs out.
     */
    private boolean frenzyTriggered;
    /**
     * While true, the next melee hit deals 40 extra damage and clears this flag. It is also
     * cleared when the fog ends.
     */
    private boolean fogAmbushReady;
    /**
     * One-shot flags for the leap, so launch velocity is applied once and the landing impact
     * happens once.
     */
    private boolean leapLaunched;
    private boolean leapImpacted;
    /**
     * Horizontal unit direction toward the target, fixed when the leap starts so the jump does not
     * steer mid-air.
     */
    private Vec3 leapDirection = Vec3.ZERO;
    /**
     * Landing point of the last leap; Vec3.ZERO marks no active frozen ground, and
     * tickFrozenGround skips while it holds that constant.
     */
    private Vec3 frozenGroundCenter = Vec3.ZERO;
    private int frozenGroundTicks;

    public FrostspineCaveBearEntity(EntityType<? extends FrostspineCaveBearEntity> type, Level level) {
        super(type, level);
        // noCulling keeps the large model rendered even when its bounding box is outside the view.
        this.xpReward = 135;
        this.noCulling = true;
    }

    /**
     * Registered as the base attributes. MOVEMENT_SPEED, ATTACK_SPEED and ARMOR here are later
     * overwritten as base values by updateCombatAttributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 780.0D)
                .add(Attributes.ATTACK_DAMAGE, 65.0D)
                .add(Attributes.ARMOR, 20.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 5.0D)
                .add(Attributes.MOVEMENT_SPEED, BASE_SPEED)
                .add(Attributes.ATTACK_SPEED, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 17.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.65D);
    }

    /**
     * Natural spawns must first pass the standard monster checks. They also need a sturdy top face
     * on the block below, no fluid at foot or head height, and either a height of Y 72 or more or
     * no view of the sky.
     */
    public static boolean checkSpawnRules(EntityType<FrostspineCaveBearEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random)) {
            return false;
        }
        BlockPos floor = pos.below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty()
                && (pos.getY() >= 72 || !level.canSeeSky(pos));
    }

    /**
     * Melee chasing and wandering come from vanilla goals. The target selector accepts only
     * players and CultivationNpc, which matches canAttackTarget.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.03D, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.65D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    /**
     * Defaults for a fresh bear: no action, all four ridges intact, not frenzied and not in fog.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION_STATE, ACTION_NONE);
        builder.define(ACTION_TICKS, 0);
        builder.define(RIDGE_MASK, ALL_RIDGES);
        builder.define(FRENZIED, false);
        builder.define(IN_FOG, false);
    }

    /**
     * Client-side ambient effects only; the server returns right after the base tick. Breath
     * clouds appear every 5 ticks, ridge snow every 10 ticks while any ridge remains, and frenzy
     * particles every other tick.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide || !isAlive()) {
            return;
        }
        if (this.tickCount % 5 == 0) {
            Vec3 forward = horizontalLook();
            // Breath point about 1.45 blocks ahead of the body at mouth height, drifting forward
            // and slightly down.
            Vec3 muzzle = position().add(forward.scale(1.45D)).add(0.0D, 1.15D, 0.0D);
            level().addParticle(ParticleTypes.CLOUD, muzzle.x, muzzle.y, muzzle.z,
                    forward.x * 0.035D, -0.008D, forward.z * 0.035D);
            if (hasAnyRidge() && this.tickCount % 10 == 0) {
                level().addParticle(ParticleTypes.SNOWFLAKE, getX() + (random.nextDouble() - 0.5D) * 1.7D,
                        getY() + 1.55D + random.nextDouble() * 0.45D,
                        getZ() + (random.nextDouble() - 0.5D) * 2.2D, 0.0D, 0.008D, 0.0D);
            }
        }
        if (isFrenzied() && (this.tickCount & 1) == 0) {
            level().addParticle(ModParticles.METHOD_QI_ICE.get(),
                    getX() + (random.nextDouble() - 0.5D) * 2.1D,
                    getY() + random.nextDouble() * 1.5D,
                    getZ() + (random.nextDouble() - 0.5D) * 2.4D, 0.0D, 0.018D, 0.0D);
        }
    }

    /**
     * Server-only AI loop. It checks daze, counts down cooldowns and timers, checks the frenzy
     * threshold, then either advances the running action or, every fifth tick, picks a new one.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide || !isAlive()) {
            return;
        }
        // While dazed the current action is cancelled and the method returns before any countdown,
        // so cooldowns and timed states freeze for the duration.
        if (BeastDazeControl.blocksMoves(this)) {
            finishAction();
            return;
        }
        decrementCooldowns();
        tickTimedStates();
        // Frenzy starts once at or below 25% health (195 of 780 base). activateFrenzy calls
        // beginAction, which replaces any running action with the frenzy one.
        if (!frenzyTriggered && getHealth() <= getMaxHealth() * 0.25F) {
            activateFrenzy();
        }
        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
            return;
        }
        // Move selection runs on every fifth tick, offset by entity id so several bears do not all
        // decide on the same tick.
        if (((this.tickCount + getId()) % 5) != 0) {
            return;
        }

        LivingEntity target = getTarget();
        if (!canAttackTarget(target)) {
            return;
        }
        double distance = distanceTo(target);
        // Counts valid targets within 6 blocks of the bounding box, including the current target,
        // so nearby of 2 or more means at least one extra victim.
        int nearby = level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(6.0D),
                this::canAttackTarget).size();

        // Distance bands decide the move family: 4 or less is close, up to 8 is mid, up to 12 is
        // far. Beyond 12 no special move starts and the melee goal keeps closing in.
        if (distance <= 4.0D) {
            // Ridge burst needs at least one intact ridge. It fires for certain with two or more
            // targets nearby, otherwise with 28% chance, and falls back to the paw slam.
            if (this.burstCooldown <= 0 && hasAnyRidge() && (nearby >= 2 || this.random.nextFloat() < 0.28F)) {
                this.burstCooldown = BURST_COOLDOWN;
                beginAction(ACTION_RIDGE_BURST, BURST_TICKS, target);
            } else if (this.pawCooldown <= 0) {
                // Frenzy shortens the paw slam cooldown from 100 to 75 ticks.
                this.pawCooldown = isFrenzied() ? 75 : PAW_COOLDOWN;
                beginAction(ACTION_PAW_SLAM, PAW_TICKS, target);
            }
            return;
        }
        if (distance <= 8.0D) {
            // Roar is forced by a crowd and otherwise has a 38% chance. The leap is the fallback
            // and needs a clear line of sight.
            if (this.roarCooldown <= 0 && (nearby >= 2 || this.random.nextFloat() < 0.38F)) {
                this.roarCooldown = ROAR_COOLDOWN;
                beginAction(ACTION_FROST_ROAR, ROAR_TICKS, target);
            } else if (this.leapCooldown <= 0 && hasLineOfSight(target)) {
                this.leapCooldown = LEAP_COOLDOWN;
                beginAction(ACTION_AVALANCHE_LEAP, LEAP_TICKS, target);
            }
            return;
        }
        if (distance <= 12.0D) {
            // Fog is favoured when the target is hidden or health is below 60%, otherwise it has a
            // 32% chance. The spine line is the fallback and needs line of sight.
            if (this.fogCooldown <= 0 && (!hasLineOfSight(target) || getHealth() < getMaxHealth() * 0.60F
                    || this.random.nextFloat() < 0.32F)) {
                this.fogCooldown = FOG_COOLDOWN;
                // Fog state starts before the short fog action, so speed and the ambush bonus
                // apply from the first tick.
                activateFog();
                beginAction(ACTION_FOG, FOG_ACTION_TICKS, target);
            } else if (this.spineCooldown <= 0 && hasLineOfSight(target)) {
                this.spineCooldown = SPINE_COOLDOWN;
                beginAction(ACTION_ICE_SPINE_LINE, SPINE_TICKS, target);
            }
        }
    }

    /**
     * Floors every cooldown at zero.
     */
    private void decrementCooldowns() {
        if (this.pawCooldown > 0) this.pawCooldown--;
        if (this.roarCooldown > 0) this.roarCooldown--;
        if (this.spineCooldown > 0) this.spineCooldown--;
        if (this.leapCooldown > 0) this.leapCooldown--;
        if (this.fogCooldown > 0) this.fogCooldown--;
        if (this.burstCooldown > 0) this.burstCooldown--;
    }

    /**
     * Runs fog, ridge buff and frenzy countdowns and the frozen-ground tick once per unblocked
     * server step. Each timer refreshes attributes on the step it reaches zero.
     */
    private void tickTimedStates() {
        if (this.fogTicks > 0) {
            this.fogTicks--;
            if (level() instanceof ServerLevel level) {
                // Fog particles come from the server for every watching client while fog lasts.
                emitFog(level);
            }
            // When fog ends, the synced flag, the unused ambush bonus and the fog speed boost are
            // cleared together.
            if (this.fogTicks == 0) {
                entityData.set(IN_FOG, false);
                this.fogAmbushReady = false;
                updateCombatAttributes();
            }
        }
        // Pre-decrement means the refresh happens exactly on the tick the buff runs out, and not
        // on later ticks at zero.
        if (this.ridgeArmorBuffTicks > 0 && --this.ridgeArmorBuffTicks == 0) {
            updateCombatAttributes();
        }
        if (this.frenzyTicks > 0 && --this.frenzyTicks == 0) {
            entityData.set(FRENZIED, false);
            updateCombatAttributes();
        }
        tickFrozenGround();
    }

    /**
     * Starts the 120-tick fog, arms the ambush bonus and syncs IN_FOG; the refresh then applies
     * the 15% fog speed bonus.
     */
    private void activateFog() {
        this.fogTicks = FOG_DURATION;
        this.fogAmbushReady = true;
        entityData.set(IN_FOG, true);
        updateCombatAttributes();
        if (level() instanceof ServerLevel level) {
            level.playSound(null, blockPosition(), SoundEvents.POWDER_SNOW_STEP,
                    SoundSource.HOSTILE, 1.2F, 0.58F);
        }
    }

    /**
     * Marks frenzy as used, runs it for 200 ticks, syncs FRENZIED and refreshes attributes, then
     * starts the frenzy animation action with a burst of particles and a roar sound.
     */
    private void activateFrenzy() {
        this.frenzyTriggered = true;
        this.frenzyTicks = FRENZY_DURATION;
        entityData.set(FRENZIED, true);
        updateCombatAttributes();
        beginAction(ACTION_FRENZY, FRENZY_ACTION_TICKS, getTarget());
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.METHOD_QI_ICE.get(), getX(), getY() + 1.0D, getZ(),
                    48, 1.15D, 0.9D, 1.15D, 0.12D);
            level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 1.0D, getZ(),
                    38, 1.1D, 0.8D, 1.1D, 0.11D);
            level.playSound(null, blockPosition(), SoundEvents.POLAR_BEAR_WARNING,
                    SoundSource.HOSTILE, 1.5F, 0.68F);
        }
    }

    /**
     * Stores the action and its length in synced data and stops pathing. It also resets per-action
     * state: spine victims for the spine line, and direction plus one-shot flags for the leap. It
     * does nothing while dazed.
     */
    private void beginAction(byte action, int ticks, LivingEntity target) {
        if (BeastDazeControl.blocksMoves(this)) {
            return;
        }
        entityData.set(ACTION_STATE, action);
        entityData.set(ACTION_TICKS, ticks);
        getNavigation().stop();
        if (action == ACTION_ICE_SPINE_LINE) {
            this.spineVictims.clear();
        } else if (action == ACTION_AVALANCHE_LEAP) {
            // Direction is taken now from the target's position; a null target falls back to the
            // facing direction.
            this.leapDirection = horizontalDirectionTo(target);
            this.leapLaunched = false;
            this.leapImpacted = false;
        }
    }

    /**
     * Advances the running action by one tick. It holds the bear in place, keeps it facing the
     * target, runs the handler for this tick value and then counts down or ends the action.
     */
    private void tickCurrentAction() {
        int ticks = getActionTicks();
        byte action = getActionState();
        LivingEntity target = getTarget();
        getNavigation().stop();
        if (action != ACTION_AVALANCHE_LEAP) {
            Vec3 motion = getDeltaMovement();
            // Horizontal velocity is cut to 18% each tick so the bear plants itself during most
            // actions. The leap is exempt so its launch velocity is kept.
            setDeltaMovement(motion.x * 0.18D, motion.y, motion.z * 0.18D);
        }
        if (canAttackTarget(target) && action != ACTION_AVALANCHE_LEAP) {
            // During the leap the bear does not turn toward the target, so the stored leap
            // direction and facing stay unchanged.
            lookAt(target, 30.0F, 25.0F);
        }
        if (level() instanceof ServerLevel level) {
            switch (action) {
                case ACTION_PAW_SLAM -> tickPawSlam(level, ticks);
                case ACTION_FROST_ROAR -> tickFrostRoar(level, ticks);
                case ACTION_ICE_SPINE_LINE -> tickIceSpineLine(level, ticks);
                case ACTION_AVALANCHE_LEAP -> tickAvalancheLeap(level, ticks);
                case ACTION_RIDGE_BURST -> tickRidgeBurst(level, ticks);
                case ACTION_FRENZY -> tickFrenzyAction(level, ticks);
                case ACTION_STAGGER -> setDeltaMovement(Vec3.ZERO);
                default -> {
                }
            }
        }
        // At 1 or less the action ends; a length of 23 therefore runs handlers for tick values 23
        // down to 1.
        if (ticks <= 1) {
            finishAction();
        } else if (getActionState() == action) {
            entityData.set(ACTION_TICKS, ticks - 1);
        }
    }

    /**
     * Frost and a warning sound at tick 15, then the hit at tick 9 in a box about 1.65 blocks
     * ahead.
     */
    private void tickPawSlam(ServerLevel level, int ticks) {
        if (ticks == 15) {
            emitPawFrost(level);
            level.playSound(null, blockPosition(), SoundEvents.POLAR_BEAR_WARNING,
                    SoundSource.HOSTILE, 1.0F, 0.82F);
        }
        if (ticks != 9) {
            return;
        }
        Vec3 center = position().add(horizontalLook().scale(1.65D)).add(0.0D, 0.45D, 0.0D);
        for (LivingEntity target : targetsIn(center, 2.8D, 1.7D)) {
            // Each target actually hurt gets 2 seconds of slowness, a 10-tick daze and a strong
            // push away.
            if (damageTarget(target, scaledDamage(95.0F, true))) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0,
                        false, true, true), this);
                target.addEffect(new MobEffectInstance(ModEffects.DAZE, 10, 0,
                        false, true, true), this);
                knockAway(target, 1.1D, 0.16D);
            }
        }
        emitFrostImpact(level, center, 2.4D, 28);
        level.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.15F, 0.76F);
    }

    /**
     * Breath clouds every third tick while the count is above 18, then a single area hit of 6
     * blocks around the bear at tick 18.
     */
    private void tickFrostRoar(ServerLevel level, int ticks) {
        if (ticks > 18 && ticks % 3 == 0) {
            Vec3 mouth = position().add(horizontalLook().scale(1.35D)).add(0.0D, 1.2D, 0.0D);
            level.sendParticles(ParticleTypes.CLOUD, mouth.x, mouth.y, mouth.z,
                    5, 0.32D, 0.22D, 0.32D, 0.025D);
        }
        if (ticks != 18) {
            return;
        }
        for (LivingEntity target : targetsIn(position(), 6.0D, 3.0D)) {
            if (damageTarget(target, scaledDamage(55.0F, true))) {
                // Amplifier 1 gives Slowness II for 3 seconds, while the push away is weak.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1,
                        false, true, true), this);
                target.addEffect(new MobEffectInstance(ModEffects.DAZE, 6, 0,
                        false, true, true), this);
                knockAway(target, 0.48D, 0.04D);
            }
        }
        // Rings at radius 1.0, 1.65 and so on up to 5.55, which makes eight rings of 14 points
        // each.
        for (double radius = 1.0D; radius <= 6.0D; radius += 0.65D) {
            emitColdMistRing(level, position().add(0.0D, 0.22D, 0.0D), radius, 14);
        }
        level.playSound(null, blockPosition(), SoundEvents.POLAR_BEAR_WARNING,
                SoundSource.HOSTILE, 1.55F, 0.55F);
    }

    /**
     * Erupts five spines in a line ahead, one every four ticks from 30 down to 14. Each one is
     * farther out and a little wider than the last.
     */
    private void tickIceSpineLine(ServerLevel level, int ticks) {
        int index = switch (ticks) {
            case 30 -> 0;
            case 26 -> 1;
            case 22 -> 2;
            case 18 -> 3;
            case 14 -> 4;
            default -> -1;
        };
        if (index < 0) {
            return;
        }
        // For index 2 (tick 22) the spine sits 6 blocks ahead with radius 1.25 + 0.16 = 1.41.
        Vec3 center = position().add(horizontalLook().scale(2.0D + index * 2.0D));
        double radius = 1.25D + index * 0.08D;
        for (LivingEntity target : targetsIn(center, radius, 2.3D)) {
            // Set.add returns false for a UUID already hit, so a target standing in two
            // overlapping spines is damaged once.
            if (!this.spineVictims.add(target.getUUID())) {
                continue;
            }
            if (damageTarget(target, scaledDamage(80.0F, true))) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0,
                        false, true, true), this);
                Vec3 motion = target.getDeltaMovement();
                // Raises upward velocity to at least 0.42 without lowering a faster upward motion.
                target.setDeltaMovement(motion.x, Math.max(0.42D, motion.y), motion.z);
            }
        }
        // Each spine also breaks blocks around its point through BeastMoveBlockBreaker.
        BeastMoveBlockBreaker.breakSphere(level, this, center.add(0.0D, 0.35D, 0.0D),
                1.3D, 1.5D, 8, 5.0F);
        emitIceEruption(level, center, index);
        level.playSound(null, BlockPos.containing(center), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.95F, 0.78F + index * 0.06F);
    }

    /**
     * Ticks 52 to 41 are a 12-tick crouch with no motion and takeoff dust every other tick. The
     * jump launches at tick 40.
     */
    private void tickAvalancheLeap(ServerLevel level, int ticks) {
        if (ticks > 40) {
            setDeltaMovement(Vec3.ZERO);
            if ((ticks & 1) == 0) {
                emitTakeoffDust(level);
            }
            return;
        }
        if (!this.leapLaunched) {
            this.leapLaunched = true;
            // Launch velocity is 0.64 along the stored direction plus 0.76 upward.
            setDeltaMovement(this.leapDirection.scale(0.64D).add(0.0D, 0.76D, 0.0D));
            // hasImpulse asks the base entity to apply this velocity change.
            this.hasImpulse = true;
            level.playSound(null, blockPosition(), SoundEvents.POLAR_BEAR_WARNING,
                    SoundSource.HOSTILE, 1.15F, 0.72F);
        }
        // Lands on the first grounded tick below 34, which skips the first airborne ticks where
        // onGround may still be true. If it never lands, the impact is forced at tick 15.
        if (!this.leapImpacted && ((onGround() && ticks < 34) || ticks == 15)) {
            avalancheImpact(level);
        }
    }

    /**
     * Landing hit in a box 4 blocks wide and 2.6 tall. Targets within 1.65 blocks take 135 damage,
     * a stronger push and a 20-tick daze; the rest take 75.
     */
    private void avalancheImpact(ServerLevel level) {
        this.leapImpacted = true;
        setDeltaMovement(Vec3.ZERO);
        for (LivingEntity target : targetsIn(position(), 4.0D, 2.6D)) {
            double distance = target.position().distanceTo(position());
            float damage = distance <= 1.65D ? 135.0F : 75.0F;
            if (damageTarget(target, scaledDamage(damage, true))) {
                knockAway(target, distance <= 1.65D ? 1.75D : 1.1D,
                        distance <= 1.65D ? 0.38D : 0.18D);
                if (distance <= 1.65D) {
                    target.addEffect(new MobEffectInstance(ModEffects.DAZE, 20, 0,
                            false, true, true), this);
                }
            }
        }
        BeastMoveBlockBreaker.breakSphere(level, this, position().add(0.0D, 0.35D, 0.0D),
                4.0D, 2.0D, 48, 8.0F);
        // Leaves an 80-tick frozen patch at the landing point, handled by tickFrozenGround.
        this.frozenGroundCenter = position();
        this.frozenGroundTicks = 80;
        emitFrostImpact(level, position(), 4.0D, 70);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 1.45F, 0.62F);
    }

    /**
     * Charges with snow that scales with intact ridges (6 per ridge, at least 6), then at tick 14
     * hits everything within 5 blocks and grants the ridge armor buff.
     */
    private void tickRidgeBurst(ServerLevel level, int ticks) {
        if (ticks > 14 && ticks % 3 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 1.45D, getZ(),
                    6 * Math.max(1, ridgeCount()), 0.7D, 0.35D, 0.7D, 0.03D);
        }
        if (ticks != 14) {
            return;
        }
        for (LivingEntity target : targetsIn(position(), 5.0D, 2.7D)) {
            if (damageTarget(target, scaledDamage(65.0F, true))) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0,
                        false, true, true), this);
                knockAway(target, 1.65D, 0.14D);
            }
        }
        // Gives +4 armor for 80 ticks; the refresh applies it now, and tickTimedStates removes it
        // when the count reaches zero.
        this.ridgeArmorBuffTicks = 80;
        updateCombatAttributes();
        // With all four ridges each ring gets 3 + 4 * 2 = 11 points; with none left the floor of 1
        // gives 5.
        int intensity = Math.max(1, ridgeCount());
        for (double radius = 0.8D; radius <= 5.0D; radius += 0.55D) {
            emitColdMistRing(level, position().add(0.0D, 0.18D, 0.0D), radius,
                    3 + intensity * 2);
        }
        level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 1.35F, 0.64F);
    }

    /**
     * Visual only; the frenzy action deals no damage itself.
     */
    private void tickFrenzyAction(ServerLevel level, int ticks) {
        if (ticks % 3 == 0) {
            level.sendParticles(ModParticles.METHOD_QI_ICE.get(), getX(), getY() + 0.9D, getZ(),
                    8, 0.95D, 0.7D, 0.95D, 0.08D);
        }
    }

    /**
     * For 80 ticks after a leap, targets on the patch are kept slowed and have their horizontal
     * speed raised by 3.5% per tick, so they slide. Snow is sprinkled every fourth tick.
     */
    private void tickFrozenGround() {
        if (this.frozenGroundTicks <= 0 || this.frozenGroundCenter == Vec3.ZERO) {
            return;
        }
        this.frozenGroundTicks--;
        for (LivingEntity target : targetsIn(this.frozenGroundCenter, 4.0D, 1.7D)) {
            // An 8-tick slowness renewed every tick, so it lasts as long as the target stays on
            // the patch.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 0,
                    false, false, true), this);
            Vec3 motion = target.getDeltaMovement();
            target.setDeltaMovement(motion.x * 1.035D, motion.y, motion.z * 1.035D);
            // hurtMarked makes the server send the changed velocity to the client.
            target.hurtMarked = true;
        }
        if (level() instanceof ServerLevel level && this.frozenGroundTicks % 4 == 0) {
            for (int i = 0; i < 12; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                // The square root of a uniform value spreads points evenly over the disk's area
                // rather than bunching them at the center.
                double radius = Math.sqrt(random.nextDouble()) * 4.0D;
                double x = this.frozenGroundCenter.x + Math.cos(angle) * radius;
                double z = this.frozenGroundCenter.z + Math.sin(angle) * radius;
                level.sendParticles(ParticleTypes.SNOWFLAKE, x, this.frozenGroundCenter.y + 0.06D, z,
                        1, 0.03D, 0.02D, 0.03D, 0.0D);
            }
        }
        // Resets to the sentinel so the patch stops until the next landing.
        if (this.frozenGroundTicks == 0) {
            this.frozenGroundCenter = Vec3.ZERO;
        }
    }

    /**
     * Returns to ACTION_NONE and clears spine victims and leap state so the next action starts
     * fresh.
     */
    private void finishAction() {
        entityData.set(ACTION_STATE, ACTION_NONE);
        entityData.set(ACTION_TICKS, 0);
        this.spineVictims.clear();
        this.leapDirection = Vec3.ZERO;
        this.leapLaunched = false;
        this.leapImpacted = false;
    }

    /**
     * Melee hit from the attack goal. It resolves the entity through
     * ModelBonePartEntity.resolveLiving and refuses while dazed, when the target is not valid, or
     * while a special action runs.
     */
    @Override
    public boolean doHurtTarget(Entity entity) {
        LivingEntity target = ModelBonePartEntity.resolveLiving(entity);
        if (BeastDazeControl.blocksMoves(this) || !canAttackTarget(target)
                || getActionState() != ACTION_NONE) {
            return false;
        }
        // Flat 65 damage, or 74.75 when frenzied, instead of the attribute value.
        float damage = 65.0F * (isFrenzied() ? 1.15F : 1.0F);
        // The fog ambush adds 40 once; frenzied that gives 114.75.
        if (this.fogAmbushReady) {
            damage += 40.0F;
            this.fogAmbushReady = false;
        }
        boolean hit = damageTarget(target, damage);
        if (hit) {
            knockAway(target, 0.62D, 0.06D);
        }
        return hit;
    }

    /**
     * Incoming damage first meets the fog dodge, then element scaling, then ridge absorption.
     * Whatever the ridge does not soak goes to normal health damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // In fog, each projectile hit has a 35% chance to be ignored entirely, shown by a puff of
        // cloud.
        if (isInFog() && source.is(DamageTypeTags.IS_PROJECTILE)
                && this.random.nextFloat() < 0.35F) {
            if (level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1.0D, getZ(),
                        12, 0.7D, 0.6D, 0.7D, 0.035D);
            }
            return false;
        }
        amount = applyElementResistance(source, amount);
        int ridge = ridgeForHit(source);
        // Only a still-intact ridge soaks damage; hits on a broken ridge's zone go straight to
        // health.
        if (ridge >= 0 && hasRidge(ridge)) {
            float remaining = Math.max(0.0F, RIDGE_DURABILITY - this.ridgeDamage[ridge]);
            // Example: a ridge at 50 of 70 hit for 30 soaks 20 and reaches 70, so it breaks, and
            // the remaining 10 reaches the health bar.
            float absorbed = Math.min(remaining, amount);
            this.ridgeDamage[ridge] += absorbed;
            amount -= absorbed;
            emitRidgeHit(ridge, absorbed);
            // The small tolerance lets float rounding still break a ridge that has soaked its full
            // 70.
            if (this.ridgeDamage[ridge] >= RIDGE_DURABILITY - 0.001F) {
                breakRidge(ridge);
            }
            // When the ridge soaks everything, the base hurt is skipped. The attacker is still set
            // as target, entity event 2 is broadcast, and true is returned so the hit counts.
            if (amount <= 0.001F) {
                if (source.getEntity() instanceof LivingEntity attacker) {
                    setLastHurtByMob(attacker);
                    setTarget(attacker);
                }
                level().broadcastEntityEvent(this, (byte) 2);
                return true;
            }
        }
        return super.hurt(source, amount);
    }

    /**
     * Scales damage by element, using the first group that matches. The fire tag or any listed
     * fireball entity takes 20% more. The second list of projectiles and areas takes 40% less, and
     * the third list takes 25% less; anything else is unchanged.
     */
    private float applyElementResistance(DamageSource source, float amount) {
        Entity direct = source.getDirectEntity();
        if (source.is(DamageTypeTags.IS_FIRE) || direct instanceof FireballProjectileEntity
                || direct instanceof FireballTalismanProjectileEntity
                || direct instanceof CrimsonFlameFireballEntity
                || direct instanceof IgniteFlareProjectileEntity
                || direct instanceof XinliaoFireballEntity) {
            return amount * 1.20F;
        }
        // && binds tighter than ||, so each kind check applies only to the instanceof pattern just
        // before it.
        if (direct instanceof FrostCryProjectileEntity
                || direct instanceof ElementalTechniqueProjectileEntity projectile
                && projectile.kind() == ElementalTechniqueProjectileEntity.Kind.BINGZHUI_YU
                || direct instanceof ElementalTechniqueAreaEntity area
                && (area.kind() == ElementalTechniqueAreaEntity.Kind.BINGZHUI_YU
                || area.kind() == ElementalTechniqueAreaEntity.Kind.HANYU_FENGDI)
                || direct instanceof MethodTechniqueAreaEntity methodArea
                && methodArea.kind() == MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN) {
            return amount * 0.60F;
        }
        if (direct instanceof ZhenshanPalmEntity || direct instanceof ShanbengSealEntity
                || direct instanceof TemporaryTerrainEntity
                || direct instanceof ElementalTechniqueAreaEntity area
                && (area.kind() == ElementalTechniqueAreaEntity.Kind.JINGJI_TUSHENG
                || area.kind() == ElementalTechniqueAreaEntity.Kind.SHANBENG_YIN)) {
            return amount * 0.75F;
        }
        return amount;
    }

    /**
     * Maps a hit to a ridge index by where its source sits relative to the bear's facing. It gives
     * -1 when there is no source position, when the source is below 56% of body height, or when
     * the source is in the front-center head zone.
     */
    private int ridgeForHit(DamageSource source) {
        Vec3 sourcePos = source.getSourcePosition();
        if (sourcePos == null || sourcePos.y < getY() + getBbHeight() * 0.56D) {
            return -1;
        }
        Vec3 offset = sourcePos.subtract(position());
        Vec3 forward = horizontalLook();
        // Perpendicular to forward in the horizontal plane; only its absolute dot product is used,
        // so the sign of the side does not matter.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        double longitudinal = offset.dot(forward);
        double lateral = Math.abs(offset.dot(right));
        // Sources more than 1.10 ahead and within 0.85 of the centerline count as head hits, not
        // ridge hits.
        if (longitudinal > 1.10D && lateral < 0.85D) {
            return -1;
        }
        // Example: a source 0.3 blocks ahead of center falls in the 0.05 to 0.65 band and hits
        // ridge 1.
        if (longitudinal > 0.65D) return 0;  // front
        if (longitudinal > 0.05D) return 1;  // front middle
        if (longitudinal > -0.65D) return 2; // rear middle
        return 3;                            // rear
    }

    private void emitRidgeHit(int ridge, float absorbed) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 point = ridgeOffset(ridge);
        // About one particle per 4.5 damage soaked, clamped to 4 to 20. Soaking 20 gives 5
        // snowflakes and 2 ice fragments.
        int count = Mth.clamp(Mth.ceil(absorbed / 4.5F), 4, 20);
        level.sendParticles(ParticleTypes.SNOWFLAKE, point.x, point.y, point.z,
                count, 0.5D, 0.38D, 0.5D, 0.1D);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.PACKED_ICE.defaultBlockState()), point.x, point.y, point.z,
                count / 2, 0.42D, 0.32D, 0.42D, 0.08D);
        level.playSound(null, blockPosition(), SoundEvents.GLASS_HIT,
                SoundSource.HOSTILE, 0.75F, 0.65F + this.random.nextFloat() * 0.2F);
    }

    /**
     * Clears the ridge's bit and refreshes attributes, so speed rises and armor falls at once.
     * Shards and a sound follow on the server.
     */
    private void breakRidge(int ridge) {
        entityData.set(RIDGE_MASK, getRidgeMask() & ~(1 << ridge));
        updateCombatAttributes();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 point = ridgeOffset(ridge);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.PACKED_ICE.defaultBlockState()), point.x, point.y, point.z,
                48, 0.75D, 0.65D, 0.75D, 0.2D);
        level.sendParticles(ModParticles.METHOD_QI_ICE.get(), point.x, point.y, point.z,
                32, 0.7D, 0.55D, 0.7D, 0.14D);
        level.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 1.3F, 0.58F);
    }

    /**
     * Point on the back, 1.65 above the feet, shifted along the facing direction for each ridge,
     * from 0.82 ahead to 0.82 behind.
     */
    private Vec3 ridgeOffset(int ridge) {
        double along = switch (ridge) {
            case 0 -> 0.82D;
            case 1 -> 0.28D;
            case 2 -> -0.30D;
            default -> -0.82D;
        };
        return position().add(horizontalLook().scale(along)).add(0.0D, 1.65D, 0.0D);
    }

    /**
     * Rebuilds the speed, attack speed and armor base values from ridges, fog, frenzy and the
     * ridge buff. Every state change calls it so the values never drift.
     */
    private void updateCombatAttributes() {
        // Example: two broken ridges in fog give 0.22 * 1.06 * 1.15, which is about 0.268; frenzy
        // would multiply that by 1.2.
        double speed = BASE_SPEED * (1.0D + brokenRidgeCount() * 0.03D);
        if (isInFog()) speed *= 1.15D;
        if (isFrenzied()) speed *= 1.20D;
        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) movement.setBaseValue(speed);

        AttributeInstance attackSpeed = getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) attackSpeed.setBaseValue(isFrenzied() ? 4.8D : 4.0D);

        // Each broken ridge costs 2 armor. Example: two broken ridges with the buff give 16 + 4 =
        // 20, and frenzy lowers that to 16.
        double armorValue = 20.0D - brokenRidgeCount() * 2.0D;
        if (this.ridgeArmorBuffTicks > 0) armorValue += 4.0D;
        if (isFrenzied()) armorValue *= 0.80D;
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(armorValue);
    }

    /**
     * Frenzy adds 15%. Ice abilities lose 15% once every ridge is gone. Example: 80 frenzied with
     * no ridges gives 92 * 0.85 = 78.2.
     */
    private float scaledDamage(float damage, boolean iceAbility) {
        float scaled = damage * (isFrenzied() ? 1.15F : 1.0F);
        return iceAbility && getRidgeMask() == 0 ? scaled * 0.85F : scaled;
    }

    /**
     * A hit lands only if the target is valid, no force field stops the straight path between the
     * two bounding-box centers, and the target's hurt accepts the damage. The checks short-circuit
     * in that order.
     */
    private boolean damageTarget(LivingEntity target, float damage) {
        return canAttackTarget(target)
                && !ForcefieldCenterBehavior.interceptAttackPath(this, getBoundingBox().getCenter(),
                target.getBoundingBox().getCenter(), damage)
                && target.hurt(damageSources().mobAttack(this), damage);
    }

    /**
     * Valid targets are living players not in creative or spectator mode, and CultivationNpc
     * instances; anything else, including null and the bear itself, is rejected.
     */
    private boolean canAttackTarget(LivingEntity target) {
        if (target == null || target == this || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return target instanceof CultivationNpc;
    }

    /**
     * Uses a box around the point, not a sphere: radius is the horizontal half-width and yRadius
     * the vertical half-height.
     */
    private List<LivingEntity> targetsIn(Vec3 center, double radius, double yRadius) {
        return level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius, yRadius, radius), this::canAttackTarget);
    }

    /**
     * Keeps 35% of the target's current velocity and adds a horizontal push of the given strength
     * away from the bear plus the given upward speed. A target standing inside the bear is pushed
     * along its facing.
     */
    private void knockAway(LivingEntity target, double strength, double upward) {
        Vec3 away = target.position().subtract(position());
        away = new Vec3(away.x, 0.0D, away.z);
        if (away.lengthSqr() < 0.001D) {
            away = horizontalLook();
        }
        away = away.normalize().scale(strength);
        target.setDeltaMovement(target.getDeltaMovement().scale(0.35D)
                .add(away.x, upward, away.z));
        target.hurtMarked = true;
    }

    /**
     * Horizontal unit vector between bounding-box centers. It falls back to the facing direction
     * when there is no target or the target is straight above or below.
     */
    private Vec3 horizontalDirectionTo(LivingEntity target) {
        if (target == null) {
            return horizontalLook();
        }
        Vec3 direction = target.getBoundingBox().getCenter()
                .subtract(getBoundingBox().getCenter());
        direction = new Vec3(direction.x, 0.0D, direction.z);
        return direction.lengthSqr() < 0.001D ? horizontalLook() : direction.normalize();
    }

    /**
     * Facing direction flattened to the ground. When looking straight up or down leaves almost no
     * horizontal part, it falls back to the yaw direction.
     */
    private Vec3 horizontalLook() {
        Vec3 look = getLookAngle();
        look = new Vec3(look.x, 0.0D, look.z);
        return look.lengthSqr() < 0.001D
                ? Vec3.directionFromRotation(0.0F, getYRot()).normalize()
                : look.normalize();
    }

    /**
     * Frost puff about 1.25 blocks ahead at paw height, marking the paw slam wind-up.
     */
    private void emitPawFrost(ServerLevel level) {
        Vec3 point = position().add(horizontalLook().scale(1.25D)).add(0.0D, 0.75D, 0.0D);
        level.sendParticles(ParticleTypes.SNOWFLAKE, point.x, point.y, point.z,
                18, 0.45D, 0.35D, 0.45D, 0.08D);
        level.sendParticles(ModParticles.METHOD_QI_ICE.get(), point.x, point.y, point.z,
                10, 0.32D, 0.25D, 0.32D, 0.05D);
    }

    /**
     * Snowflakes and packed ice shards spread in proportion to the radius, plus a 28-point mist
     * ring at the edge.
     */
    private void emitFrostImpact(ServerLevel level, Vec3 center, double radius, int count) {
        level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y + 0.25D, center.z,
                count, radius * 0.42D, 0.35D, radius * 0.42D, 0.18D);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.PACKED_ICE.defaultBlockState()), center.x, center.y + 0.18D,
                center.z, count / 2, radius * 0.36D, 0.25D, radius * 0.36D, 0.12D);
        emitColdMistRing(level, center.add(0.0D, 0.12D, 0.0D), radius, 28);
    }

    /**
     * Later spines (higher index) throw more particles, spread wider and taller: index 0 gives 18
     * and index 4 gives 46.
     */
    private void emitIceEruption(ServerLevel level, Vec3 center, int index) {
        int count = 18 + index * 7;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.BLUE_ICE.defaultBlockState()), center.x, center.y + 0.18D, center.z,
                count, 0.45D + index * 0.06D, 0.8D + index * 0.14D,
                0.45D + index * 0.06D, 0.12D);
        level.sendParticles(ModParticles.METHOD_QI_ICE.get(), center.x, center.y + 0.4D, center.z,
                count / 2, 0.35D, 0.65D + index * 0.12D, 0.35D, 0.08D);
    }

    /**
     * Dust uses the block under the bear, so the leap's takeoff matches the floor.
     */
    private void emitTakeoffDust(ServerLevel level) {
        BlockState floor = level.getBlockState(blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                getX(), getY() + 0.15D, getZ(), 12, 0.7D, 0.22D, 0.7D, 0.1D);
        level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.4D, getZ(),
                8, 0.65D, 0.3D, 0.65D, 0.08D);
    }

    /**
     * Runs every other tick and places 18 points spread evenly over a disk 5 blocks wide around
     * the bear; every third point is a snowflake.
     */
    private void emitFog(ServerLevel level) {
        if ((this.tickCount & 1) != 0) {
            return;
        }
        for (int i = 0; i < 18; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = Math.sqrt(random.nextDouble()) * 5.0D;
            double x = getX() + Math.cos(angle) * radius;
            double z = getZ() + Math.sin(angle) * radius;
            double y = getY() + 0.12D + random.nextDouble() * 0.75D;
            level.sendParticles(i % 3 == 0 ? ParticleTypes.SNOWFLAKE : ParticleTypes.CLOUD,
                    x, y, z, 1, 0.12D, 0.05D, 0.12D, 0.008D);
        }
    }

    /**
     * Evenly spaced points on a horizontal circle; each point index divisible by 3 is a snowflake
     * and the others are clouds.
     */
    private void emitColdMistRing(ServerLevel level, Vec3 center, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            level.sendParticles(i % 3 == 0 ? ParticleTypes.SNOWFLAKE : ParticleTypes.CLOUD,
                    x, center.y, z, 1, 0.04D, 0.03D, 0.04D, 0.01D);
        }
    }

    public byte getActionState() { return entityData.get(ACTION_STATE); }
    public int getActionTicks() { return entityData.get(ACTION_TICKS); }
    public int getRidgeMask() { return entityData.get(RIDGE_MASK); }
    public boolean hasRidge(int index) { return (getRidgeMask() & (1 << index)) != 0; }
    public boolean hasAnyRidge() { return getRidgeMask() != 0; }
    /**
     * Counts set bits among the four ridge bits; brokenRidgeCount is its complement out of four.
     */
    public int ridgeCount() { return Integer.bitCount(getRidgeMask() & ALL_RIDGES); }
    public int brokenRidgeCount() { return 4 - ridgeCount(); }
    public boolean isFrenzied() { return entityData.get(FRENZIED); }
    public boolean isInFog() { return entityData.get(IN_FOG); }
    public String cultivationRealm() { return "筑基中期"; }

    /**
     * Saves ridges, cooldowns and timers. The frozen-ground center is written only while the patch
     * is active, and the running action is not saved.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("RidgeMask", getRidgeMask());
        for (int i = 0; i < 4; i++) tag.putFloat("RidgeDamage" + i, this.ridgeDamage[i]);
        tag.putInt("PawCooldown", this.pawCooldown);
        tag.putInt("RoarCooldown", this.roarCooldown);
        tag.putInt("SpineCooldown", this.spineCooldown);
        tag.putInt("LeapCooldown", this.leapCooldown);
        tag.putInt("FogCooldown", this.fogCooldown);
        tag.putInt("BurstCooldown", this.burstCooldown);
        tag.putInt("FogTicks", this.fogTicks);
        tag.putInt("RidgeArmorBuffTicks", this.ridgeArmorBuffTicks);
        tag.putInt("FrenzyTicks", this.frenzyTicks);
        tag.putBoolean("FrenzyTriggered", this.frenzyTriggered);
        tag.putBoolean("FogAmbushReady", this.fogAmbushReady);
        tag.putInt("FrozenGroundTicks", this.frozenGroundTicks);
        if (this.frozenGroundTicks > 0) {
            tag.putDouble("FrozenGroundX", this.frozenGroundCenter.x);
            tag.putDouble("FrozenGroundY", this.frozenGroundCenter.y);
            tag.putDouble("FrozenGroundZ", this.frozenGroundCenter.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Keeps only the four ridge bits; an old save without the key gets all ridges.
        entityData.set(RIDGE_MASK, tag.contains("RidgeMask") ? tag.getInt("RidgeMask") & ALL_RIDGES : ALL_RIDGES);
        for (int i = 0; i < 4; i++) {
            // Clamped to 0 to 70, and missing keys read as zero.
            this.ridgeDamage[i] = Mth.clamp(tag.getFloat("RidgeDamage" + i), 0.0F, RIDGE_DURABILITY);
        }
        // Negative saved values are floored at zero so a bad tag cannot leave a countdown below
        // zero.
        this.pawCooldown = Math.max(0, tag.getInt("PawCooldown"));
        this.roarCooldown = Math.max(0, tag.getInt("RoarCooldown"));
        this.spineCooldown = Math.max(0, tag.getInt("SpineCooldown"));
        this.leapCooldown = Math.max(0, tag.getInt("LeapCooldown"));
        this.fogCooldown = Math.max(0, tag.getInt("FogCooldown"));
        this.burstCooldown = Math.max(0, tag.getInt("BurstCooldown"));
        this.fogTicks = Math.max(0, tag.getInt("FogTicks"));
        this.ridgeArmorBuffTicks = Math.max(0, tag.getInt("RidgeArmorBuffTicks"));
        this.frenzyTicks = Math.max(0, tag.getInt("FrenzyTicks"));
        this.frenzyTriggered = tag.getBoolean("FrenzyTriggered");
        // The ambush bonus survives only if fog is still running after the load.
        this.fogAmbushReady = tag.getBoolean("FogAmbushReady") && this.fogTicks > 0;
        this.frozenGroundTicks = Math.max(0, tag.getInt("FrozenGroundTicks"));
        // Without an active patch the center goes back to the Vec3.ZERO sentinel.
        this.frozenGroundCenter = this.frozenGroundTicks > 0
                ? new Vec3(tag.getDouble("FrozenGroundX"), tag.getDouble("FrozenGroundY"),
                tag.getDouble("FrozenGroundZ")) : Vec3.ZERO;
        // Synced flags are rebuilt from the loaded timers, and any action is cleared, so the bear
        // resumes in the idle state.
        entityData.set(FRENZIED, this.frenzyTicks > 0);
        entityData.set(IN_FOG, this.fogTicks > 0);
        entityData.set(ACTION_STATE, ACTION_NONE);
        entityData.set(ACTION_TICKS, 0);
        // Applies the loaded ridges, fog and frenzy to the attributes.
        updateCombatAttributes();
    }

    /**
     * One controller with a 3-tick blend. Death comes first, then the synced action clip, then
     * fog, run, walk or idle.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DEATH_ANIM);
            return switch (getActionState()) {
                case ACTION_PAW_SLAM -> state.setAndContinue(PAW_ANIM);
                case ACTION_FROST_ROAR -> state.setAndContinue(ROAR_ANIM);
                case ACTION_ICE_SPINE_LINE -> state.setAndContinue(SPINE_ANIM);
                case ACTION_AVALANCHE_LEAP -> state.setAndContinue(LEAP_ANIM);
                case ACTION_FOG -> state.setAndContinue(FOG_ANIM);
                case ACTION_RIDGE_BURST -> state.setAndContinue(BURST_ANIM);
                case ACTION_FRENZY -> state.setAndContinue(FRENZY_ANIM);
                case ACTION_STAGGER -> state.setAndContinue(STAGGER_ANIM);
                default -> {
                    // Fog stalking loops while fog lasts even with no action; otherwise movement
                    // picks run when frenzied and walk when not.
                    if (isInFog()) yield state.setAndContinue(FOG_ANIM);
                    yield state.isMoving()
                            ? state.setAndContinue(isFrenzied() ? RUN_ANIM : WALK_ANIM)
                            : state.setAndContinue(IDLE_ANIM);
                }
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
