/*
 * Runs a boss monster whose special attacks are timed server-side actions, each driven by a synced
 * action code and a countdown. The combat goal picks a move every few ticks and calls startAction.
 * aiStep then ticks the running action once per server tick until its handler or the countdown
 * calls finishAction. Health thresholds switch on a permanent berserk phase at 40% and a one-time
 * guard at 12%. The thrown-target and leap-afterimage timers keep running in aiStep after their
 * action has ended. On the client, the GeckoLib controller reads the same synced fields to choose
 * animations.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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

/**
 * A GeckoLib-animated monster; all combat logic is gated to the server, and clients see only the
 * four synced fields below.
 */
public final class BloodApeDemonGeneralEntity extends Monster implements GeoEntity {
    /**
     * Holds one of the ACTION_* codes and is read on the client by the animation controller, so it
     * must stay synced rather than being a plain field.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE = SynchedEntityData.defineId(
            BloodApeDemonGeneralEntity.class,
            EntityDataSerializers.BYTE
    );
    /**
     * Remaining ticks of the current action, counting down by one per server tick. Hit frames are
     * found by comparing it with a *_TICKS constant minus an offset.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(
            BloodApeDemonGeneralEntity.class,
            EntityDataSerializers.INT
    );
    /**
     * Synced so the client can pick berserk idle and run animations; once set it is cleared only
     * by loading a save that stored false.
     */
    private static final EntityDataAccessor<Boolean> BERSERK = SynchedEntityData.defineId(
            BloodApeDemonGeneralEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    /**
     * True while yuanyingGuardTicks is above zero; hurt() reads it to scale incoming damage.
     */
    private static final EntityDataAccessor<Boolean> YUANYING_GUARD = SynchedEntityData.defineId(
            BloodApeDemonGeneralEntity.class,
            EntityDataSerializers.BOOLEAN
    );

    /**
     * Code 0 means idle; startAction refuses to start any other code while the state is not
     * ACTION_NONE.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_HEAVY_PUNCH = 1;
    public static final byte ACTION_EARTH_STOMP = 2;
    public static final byte ACTION_GRAB = 3;
    public static final byte ACTION_LEAP_KILL = 4;
    public static final byte ACTION_BERSERK_TRANSFORM = 5;

    /**
     * Action lengths in ticks. For example, a heavy punch starts at 26 and lands when the counter
     * reads 12 (26 - 14), which is its 15th tick.
     */
    private static final int HEAVY_PUNCH_TICKS = 26;
    private static final int EARTH_STOMP_TICKS = 29;
    private static final int GRAB_TICKS = 44;
    private static final int LEAP_KILL_TICKS = 43;
    private static final int BERSERK_TRANSFORM_TICKS = 38;
    /**
     * A grab that connects on the last rush tick (counter 23) holds for 20 ticks and throws at
     * counter 3, so the hold still fits inside GRAB_TICKS.
     */
    private static final int GRAB_HOLD_TICKS = 20;
    private static final int YUANYING_GUARD_TICKS = 160;

    /**
     * Flat damage amounts handed to hurt or hurtAsHeavy; armor and other reductions are applied
     * afterwards by the damage call.
     */
    private static final float HEAVY_PUNCH_DAMAGE = 1_200.0F;
    private static final float HEAVY_PUNCH_SHOCKWAVE_DAMAGE = 360.0F;
    private static final float EARTH_STOMP_DAMAGE = 650.0F;
    private static final float GRAB_DAMAGE = 300.0F;
    private static final float THROW_DAMAGE = 450.0F;
    private static final float WALL_IMPACT_DAMAGE = 700.0F;
    private static final float LEAP_DAMAGE = 1_000.0F;

    /**
     * Fixed modifier ids let updateBerserkModifier find an existing modifier, so repeated calls
     * never stack a second copy.
     */
    private static final ResourceLocation BERSERK_MOVEMENT_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "blood_ape_berserk_movement"
    );
    private static final ResourceLocation BERSERK_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "blood_ape_berserk_attack_speed"
    );

    /**
     * Loops are used for locomotion and idle, and single plays for actions; each action animation
     * holds until the action code changes.
     */
    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.xueyuan_yaojiang_remake.idle");
    private static final RawAnimation WALK_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.xueyuan_yaojiang_remake.walk");
    private static final RawAnimation RUN_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.xueyuan_yaojiang_remake.run");
    private static final RawAnimation HEAVY_PUNCH_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.xueyuan_yaojiang_remake.xuesha_zhongquan");
    private static final RawAnimation EARTH_STOMP_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.xueyuan_yaojiang_remake.liedi_ta");
    private static final RawAnimation GRAB_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.xueyuan_yaojiang_remake.yaoyuan_qinna");
    private static final RawAnimation LEAP_KILL_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.xueyuan_yaojiang_remake.xueying_yuesha");
    private static final RawAnimation BERSERK_TRANSFORM_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.xueyuan_yaojiang_remake.ranxue_kuanghua");
    private static final RawAnimation BERSERK_IDLE_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.xueyuan_yaojiang_remake.berserk_idle");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Ability cooldowns in ticks; aiStep lowers each by one per tick down to zero, the combat goal
     * sets them, and they are saved with the entity.
     */
    private int heavyPunchCooldown;
    private int earthStompCooldown;
    private int grabCooldown;
    private int leapCooldown;
    private int dodgeCooldown;
    /**
     * One-shot latch that stops the guard from triggering a second time, including after a reload.
     */
    private boolean yuanyingGuardUsed;
    private int yuanyingGuardTicks;

    /**
     * Targets are stored as UUIDs and resolved every tick, so a removed or unloaded entity simply
     * resolves to null.
     */
    private UUID actionTargetUuid;
    private UUID grabbedTargetUuid;
    /**
     * Ticks left before the held target is thrown; it is only meaningful while grabbedTargetUuid
     * is set.
     */
    private int grabHoldTicks;
    /**
     * After a throw, the thrown entity is watched for this many ticks for a wall hit,
     * independently of the action state.
     */
    private UUID thrownTargetUuid;
    private int thrownCollisionTicks;

    /**
     * Leap state: where the afterimage is drawn and for how long, plus the phase latches that stop
     * a leap from launching or landing twice.
     */
    private Vec3 leapAfterimagePosition;
    private float leapAfterimageYaw;
    private int leapAfterimageTicks;
    private boolean leapLaunched;
    private boolean leapWasAirborne;
    private boolean leapImpacted;

    /**
     * Persistence plus removeWhenFarAway returning false keep the boss from despawning.
     */
    public BloodApeDemonGeneralEntity(EntityType<? extends BloodApeDemonGeneralEntity> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 2_500;
        this.setPersistenceRequired();
    }

    /**
     * Base stats. Berserk multiplies the totals with ADD_MULTIPLIED_TOTAL, giving movement 0.34 ×
     * 1.45 ≈ 0.49 and attack speed 4.0 × 1.55 = 6.2.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20_000.0)
                .add(Attributes.ARMOR, 400.0)
                .add(Attributes.ARMOR_TOUGHNESS, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 550.0)
                .add(Attributes.ATTACK_SPEED, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 56.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.90)
                .add(Attributes.STEP_HEIGHT, 1.25);
    }

    /**
     * The combat goal at priority 1 claims MOVE and LOOK, so stroll and look-around only run while
     * it has no valid target. Targeting prefers whoever hurt the ape, then the nearest player or
     * CultivationNpc.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new BloodApeCombatGoal(this));
        this.goalSelector.addGoal(6, new RandomStrollGoal(this, 0.8));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                true,
                target -> target instanceof Player || target instanceof CultivationNpc
        ));
    }

    /**
     * All four synced values start idle, not berserk and unguarded; the defaults matter because
     * the client reads them before any server update.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION_STATE, ACTION_NONE);
        builder.define(ACTION_TICKS, 0);
        builder.define(BERSERK, false);
        builder.define(YUANYING_GUARD, false);
    }

    /**
     * Server only. super.aiStep runs the goal selector first, so an action started there this tick
     * gets its first tick at full duration in the same call. While dazed, the action is cancelled
     * every tick and every timer below stays frozen.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide || !isAlive()) {
            return;
        }
        if (BeastDazeControl.blocksMoves(this)) {
            finishAction();
            return;
        }

        this.heavyPunchCooldown = decrement(this.heavyPunchCooldown);
        this.earthStompCooldown = decrement(this.earthStompCooldown);
        this.grabCooldown = decrement(this.grabCooldown);
        this.leapCooldown = decrement(this.leapCooldown);
        this.dodgeCooldown = decrement(this.dodgeCooldown);

        // Berserk is updated before the action tick because it may cancel the current action and
        // replace it with the transform.
        updateBerserk();
        updateYuanyingGuard();
        tickThrownWallImpact();
        tickLeapAfterimage();

        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
        }
    }

    /**
     * Fires once because isBerserk stays true afterwards; at 20,000 max health the trigger is at
     * 8,000.
     */
    private void updateBerserk() {
        if (!isBerserk() && getHealth() <= getMaxHealth() * 0.40F) {
            setBerserk(true);
            // startAction ignores requests while another action runs, so the current action must
            // be cleared first.
            finishAction();
            startAction(ACTION_BERSERK_TRANSFORM, BERSERK_TRANSFORM_TICKS, null);
            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.2F, 0.65F);
                emitShockwave(serverLevel, position(), 4.0, 48, true);
            }
        }
        if (!isBerserk()) {
            return;
        }
        // Bleeds 0.15% of max health every 20 ticks, which is 30 health at 20,000. The floor of 1
        // means the bleed alone never kills.
        if (tickCount % 20 == 0) {
            float bloodLoss = getMaxHealth() * 0.0015F;
            setHealth(Math.max(1.0F, getHealth() - bloodLoss));
        }
        if (level() instanceof ServerLevel serverLevel && (tickCount & 1) == 0) {
            serverLevel.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), getX(), getY() + getBbHeight() * 0.55,
                    getZ(), 4, 0.55, 0.9, 0.55, 0.025);
        }
    }

    /**
     * Checked every tick as a fallback to hurt(), for health lowered without going through hurt;
     * 12% of 20,000 is 2,400.
     */
    private void updateYuanyingGuard() {
        if (!yuanyingGuardUsed && getHealth() <= getMaxHealth() * 0.12F) {
            activateYuanyingGuard();
        }
        if (!hasYuanyingGuard()) {
            return;
        }
        yuanyingGuardTicks = Math.max(0, yuanyingGuardTicks - 1);
        // Every fourth tick a larger spectral silhouette is drawn 1.45 blocks behind the ape,
        // relative to its current yaw.
        if (level() instanceof ServerLevel serverLevel && tickCount % 4 == 0) {
            Vec3 behind = position().subtract(horizontalDirection(getYRot()).scale(1.45));
            emitApeSilhouette(serverLevel, behind, getYRot(), 1.75, true);
        }
        // The synced flag drops on the tick the counter reaches zero, ending the damage reduction
        // in hurt().
        if (yuanyingGuardTicks == 0) {
            entityData.set(YUANYING_GUARD, false);
        }
    }

    /**
     * Sets the used latch first so that both callers, hurt() and updateYuanyingGuard, can trigger
     * the guard only once.
     */
    private void activateYuanyingGuard() {
        yuanyingGuardUsed = true;
        yuanyingGuardTicks = YUANYING_GUARD_TICKS;
        entityData.set(YUANYING_GUARD, true);
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.playSound(null, blockPosition(), SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1.8F, 0.55F);
            Vec3 behind = position().subtract(horizontalDirection(getYRot()).scale(1.45));
            emitApeSilhouette(serverLevel, behind, getYRot(), 1.75, true);
        }
    }

    /**
     * Keeps the synced flag and the attribute modifiers in step. It is also called on load, since
     * transient modifiers are not saved with the entity.
     */
    private void setBerserk(boolean berserk) {
        entityData.set(BERSERK, berserk);
        updateBerserkModifier(Attributes.MOVEMENT_SPEED, BERSERK_MOVEMENT_ID, berserk, 0.45);
        updateBerserkModifier(Attributes.ATTACK_SPEED, BERSERK_ATTACK_SPEED_ID, berserk, 0.55);
    }

    /**
     * Idempotent: it adds only when the modifier is missing and removes only when it is present.
     * An entity without the attribute is left unchanged.
     */
    private void updateBerserkModifier(
            Holder<Attribute> attribute,
            ResourceLocation id,
            boolean active,
            double amount
    ) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.getModifier(id);
        if (active && existing == null) {
            instance.addTransientModifier(new AttributeModifier(
                    id,
                    amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        } else if (!active && existing != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Guard reduction applies only if the guard was already active before this hit, so the hit
     * that triggers it takes full damage. A guarded 1,000 hit reaches super.hurt as 550, before
     * armor.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean guardWasActive = hasYuanyingGuard();
        // Predicts the health after the hit. For example, health 3,000 and a 700 hit predict 2,300
        // ≤ 2,400, so the guard activates once the damage lands, if the ape is still alive. Health
        // at 1 or below never triggers it.
        boolean shouldActivateGuard = !level().isClientSide
                && !yuanyingGuardUsed
                && getHealth() - amount <= getMaxHealth() * 0.12F
                && getHealth() > 1.0F;
        // An active guard reduces incoming damage.
        boolean hurt = super.hurt(source, guardWasActive ? amount * 0.55F : amount);
        if (hurt && shouldActivateGuard && isAlive()) {
            activateYuanyingGuard();
        }
        return hurt;
    }

    /**
     * Navigation is stopped every tick so pathing cannot fight the velocity the action sets. Stomp
     * and leap skip the look-at because they are area attacks or steer by motion.
     */
    private void tickCurrentAction() {
        byte action = getActionState();
        int ticks = getActionTicks();
        LivingEntity target = resolveLiving(actionTargetUuid);
        getNavigation().stop();
        if (target != null && target.isAlive() && action != ACTION_EARTH_STOMP && action != ACTION_LEAP_KILL) {
            getLookControl().setLookAt(target, 45.0F, 45.0F);
        }

        if (level() instanceof ServerLevel serverLevel) {
            switch (action) {
                case ACTION_HEAVY_PUNCH -> tickHeavyPunch(serverLevel, ticks, target);
                case ACTION_EARTH_STOMP -> tickEarthStomp(serverLevel, ticks);
                case ACTION_GRAB -> tickGrab(serverLevel, ticks, target);
                case ACTION_LEAP_KILL -> tickLeapKill(serverLevel, ticks, target);
                case ACTION_BERSERK_TRANSFORM -> tickBerserkTransform(serverLevel, ticks);
                // An unknown action code ends the action rather than running forever.
                default -> finishAction();
            }
        }

        // A handler that called finishAction has already reset the state, so the countdown must
        // not touch it.
        if (getActionState() != action) {
            return;
        }
        // Ending at 1 instead of 0 means an action lasts exactly its duration: 26 ticks give the
        // counter values 26 down to 1.
        if (ticks <= 1) {
            finishAction();
        } else {
            entityData.set(ACTION_TICKS, ticks - 1);
        }
    }

    /**
     * The fist point sits 0.95 blocks ahead at 66% of the ape's height. Wind-up particles appear
     * on even counters from 26 to 12, and the blow lands at 12.
     */
    private void tickHeavyPunch(ServerLevel level, int ticks, LivingEntity target) {
        Vec3 forward = horizontalDirection(getYRot());
        Vec3 fist = position().add(0.0, getBbHeight() * 0.66, 0.0).add(forward.scale(0.95));
        if (ticks > HEAVY_PUNCH_TICKS - 15 && (ticks & 1) == 0) {
            level.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), fist.x, fist.y, fist.z,
                    8, 0.28, 0.28, 0.28, 0.025);
        }
        if (ticks != HEAVY_PUNCH_TICKS - 14) {
            return;
        }

        swing(InteractionHand.MAIN_HAND, true);
        // Berserk reach is 5.2 blocks instead of 4.0; the combat goal uses the same numbers to
        // decide whether to start a punch.
        double reach = isBerserk() ? 5.2 : 4.0;
        if (canHitAbilityTarget(target, reach, HEAVY_PUNCH_DAMAGE)) {
            CombatStateManager.hurtAsHeavy(
                    this,
                    target,
                    damageSources().mobAttack(this),
                    HEAVY_PUNCH_DAMAGE
            );
            Vec3 away = target.position().subtract(position());
            // LivingEntity.knockback pushes against the given x and z, so passing the negated
            // offset drives the target away from the ape.
            target.knockback(3.4, -away.x, -away.z);
        }

        // The box only pre-filters; the 9.0 squared-distance test below makes the shockwave a
        // 3-block radius measured between positions.
        AABB shockwave = getBoundingBox().inflate(3.0, 1.4, 3.0);
        for (LivingEntity nearby : level.getEntitiesOfClass(
                LivingEntity.class,
                shockwave,
                this::canAttackWithAbility
        )) {
            // The main target is skipped so it cannot take both the punch and the shockwave in one
            // swing.
            if (nearby == target || distanceToSqr(nearby) > 9.0) {
                continue;
            }
            if (canHitAbilityTarget(nearby, 3.0, HEAVY_PUNCH_SHOCKWAVE_DAMAGE)) {
                nearby.hurt(damageSources().mobAttack(this), HEAVY_PUNCH_SHOCKWAVE_DAMAGE);
                Vec3 away = nearby.position().subtract(position());
                nearby.knockback(1.30, -away.x, -away.z);
            }
        }
        // The ring and sound play even when nothing was hit.
        emitShockwave(level, position(), 3.0, 36, true);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5F, 0.62F);
    }

    /**
     * Dust rises every third tick while the counter is above 14, and the stomp lands at 14, the
     * 16th tick of 29.
     */
    private void tickEarthStomp(ServerLevel level, int ticks) {
        if (ticks > EARTH_STOMP_TICKS - 15 && ticks % 3 == 0) {
            level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), getX(), getY() + 0.15, getZ(),
                    10, 0.75, 0.15, 0.75, 0.02);
        }
        if (ticks != EARTH_STOMP_TICKS - 15) {
            return;
        }

        swing(InteractionHand.MAIN_HAND, true);
        AABB area = getBoundingBox().inflate(6.0, 2.5, 6.0);
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                this::canAttackWithAbility
        )) {
            // A 6-block radius (36 squared) cut from the inflated box. Each hit sets upward speed
            // to at least 1.0 and gives 60 ticks of Slowness at amplifier 1.
            if (distanceToSqr(target) > 36.0) {
                continue;
            }
            if (canHitAbilityTarget(target, 6.0, EARTH_STOMP_DAMAGE)) {
                target.hurt(damageSources().mobAttack(this), EARTH_STOMP_DAMAGE);
                Vec3 away = target.position().subtract(position());
                target.knockback(1.15, -away.x, -away.z);
                Vec3 motion = target.getDeltaMovement();
                target.setDeltaMovement(motion.x, Math.max(1.0, motion.y), motion.z);
                target.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN,
                        60,
                        1,
                        false,
                        true,
                        true
                ), this);
            }
        }
        // Breaks blocks in a 12 by 12 box from 0.75 below to 0.80 above the feet, centered just
        // above the ape's position; the count and strength arguments are passed to
        // BeastMoveBlockBreaker as they are.
        BeastMoveBlockBreaker.breakBox(
                level,
                this,
                new AABB(getX() - 6.0, getY() - 0.75, getZ() - 6.0,
                        getX() + 6.0, getY() + 0.80, getZ() + 6.0),
                position().add(0.0, 0.10, 0.0),
                32,
                6.0F
        );
        emitShockwave(level, position(), 6.0, 72, false);
        level.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 2.2F, 0.50F);
    }

    /**
     * Has two phases. While a live target is held, it is carried and then thrown; otherwise the
     * ape rushes during the first 22 ticks (counter above 22). If the rush never connects, the ape
     * stands still for the remaining ticks.
     */
    private void tickGrab(ServerLevel level, int ticks, LivingEntity target) {
        LivingEntity grabbed = resolveLiving(grabbedTargetUuid);
        if (grabbed != null && grabbed.isAlive()) {
            // Protection checked during the hold releases the target and ends the grab without a
            // throw.
            if (ThoughtControlGuard.hasProtection(grabbed)) {
                grabbedTargetUuid = null;
                grabHoldTicks = 0;
                finishAction();
                return;
            }
            holdGrabbedTarget(grabbed);
            // Pre-decrement: a hold set to 20 throws on the 20th held tick.
            if (--grabHoldTicks <= 0) {
                throwGrabbedTarget(level, grabbed);
                finishAction();
            }
            return;
        }

        grabbedTargetUuid = null;
        if (target == null || !target.isAlive() || ticks <= GRAB_TICKS - 22) {
            return;
        }
        Vec3 aim = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
        if (aim.lengthSqr() > 0.01) {
            // Horizontal rush speed is 0.74, or 0.92 when berserk; vertical motion is kept so the
            // ape still falls or climbs normally.
            Vec3 rush = aim.normalize().scale(isBerserk() ? 0.92 : 0.74);
            setDeltaMovement(rush.x, getDeltaMovement().y, rush.z);
            hasImpulse = true;
        }
        // Contact needs 2.8 blocks, which is tighter than the 3.0 passed to canHitAbilityTarget,
        // so the stricter limit decides.
        if (distanceToSqr(target) > 2.8 * 2.8 || !canHitAbilityTarget(target, 3.0, GRAB_DAMAGE)) {
            return;
        }

        target.hurt(damageSources().mobAttack(this), GRAB_DAMAGE);
        // Damage lands before the resistance check, so a resisting target still takes the grab hit
        // but is not held.
        if (ThoughtControlGuard.resistForDuration(target, "blood_ape_grab", this, GRAB_HOLD_TICKS)) {
            finishAction();
            return;
        }
        grabbedTargetUuid = target.getUUID();
        grabHoldTicks = GRAB_HOLD_TICKS;
        // Slowness at amplifier 10 for 25 ticks covers the 20-tick hold; ambient and particles are
        // off and only the icon shows.
        target.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN,
                25,
                10,
                false,
                false,
                true
        ), this);
        level.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.4F, 0.70F);
    }

    /**
     * Called every held tick: the target is teleported 1.25 blocks ahead at 43% of the ape's
     * height. Its velocity and fall distance are cleared so it neither drifts nor takes fall
     * damage from being carried.
     */
    private void holdGrabbedTarget(LivingEntity target) {
        Vec3 forward = horizontalDirection(getYRot());
        Vec3 held = position().add(forward.scale(1.25)).add(0.0, getBbHeight() * 0.43, 0.0);
        target.teleportTo(held.x, held.y, held.z);
        target.setDeltaMovement(Vec3.ZERO);
        target.resetFallDistance();
    }

    /**
     * Flings the target 1.75 blocks per tick forward and 0.62 up, then opens a 20-tick window in
     * which tickThrownWallImpact watches it.
     */
    private void throwGrabbedTarget(ServerLevel level, LivingEntity target) {
        Vec3 forward = horizontalDirection(getYRot());
        target.hurt(damageSources().mobAttack(this), THROW_DAMAGE);
        target.setDeltaMovement(forward.scale(1.75).add(0.0, 0.62, 0.0));
        target.resetFallDistance();
        thrownTargetUuid = target.getUUID();
        thrownCollisionTicks = 20;
        grabbedTargetUuid = null;
        level.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), 24, 0.45, 0.6, 0.45, 0.12);
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 1.5F, 0.62F);
    }

    /**
     * The post-decrement gives exactly 20 checks for a window of 20. The throw happens later in
     * the same aiStep, so the first check comes on the next tick.
     */
    private void tickThrownWallImpact() {
        if (thrownTargetUuid == null || thrownCollisionTicks-- <= 0) {
            thrownTargetUuid = null;
            return;
        }
        LivingEntity target = resolveLiving(thrownTargetUuid);
        if (target == null || !target.isAlive()) {
            thrownTargetUuid = null;
            return;
        }
        // horizontalCollision is set by the target's own movement, so only a sideways hit against
        // blocks counts and landing on the ground does not.
        if (!target.horizontalCollision) {
            return;
        }
        target.hurt(damageSources().mobAttack(this), WALL_IMPACT_DAMAGE);
        // Cutting velocity to 18% stops the target against the wall. Clearing the UUID afterwards
        // limits each throw to one impact.
        target.setDeltaMovement(target.getDeltaMovement().scale(0.18));
        if (level() instanceof ServerLevel serverLevel) {
            BlockState state = serverLevel.getBlockState(target.blockPosition());
            // Uses the block at the target's feet for debris, falling back to stone when that cell
            // is air.
            serverLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            state.isAir() ? Blocks.STONE.defaultBlockState() : state),
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    36, 0.55, 0.8, 0.55, 0.18);
            serverLevel.playSound(null, target.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.4F, 0.78F);
        }
        thrownTargetUuid = null;
    }

    /**
     * The first tick only launches. It aims where the target will be after seven ticks at its
     * current velocity, or 7 blocks along the look direction if there is no target. Returning
     * early skips the landing test on a tick the ape is still grounded.
     */
    private void tickLeapKill(ServerLevel level, int ticks, LivingEntity target) {
        if (!leapLaunched) {
            leapLaunched = true;
            leapWasAirborne = false;
            leapImpacted = false;
            leapAfterimagePosition = position();
            leapAfterimageYaw = getYRot();
            leapAfterimageTicks = 22;

            Vec3 targetPoint = target == null
                    ? position().add(getLookAngle().scale(7.0))
                    : target.position().add(target.getDeltaMovement().scale(7.0));
            Vec3 horizontal = targetPoint.subtract(position()).multiply(1.0, 0.0, 1.0);
            double distance = Math.max(1.0, horizontal.length());
            // Horizontal speed is distance/15 clamped to 0.45–1.05: 12 blocks give 0.8, 5 blocks
            // give 0.45 (from 0.33), and 20 blocks give 1.05 (from 1.33).
            double speed = Mth.clamp(distance / 15.0, 0.45, 1.05);
            Vec3 direction = horizontal.normalize();
            setDeltaMovement(direction.x * speed, 1.05, direction.z * speed);
            hasImpulse = true;
            level.playSound(null, blockPosition(), SoundEvents.HORSE_JUMP, SoundSource.HOSTILE, 1.5F, 0.55F);
            return;
        }

        // Latches once the ape has left the ground, so a landing is counted only after real
        // flight.
        leapWasAirborne |= !onGround();
        // Steers while the counter is above 10. Horizontal velocity moves 16% of the way toward
        // the target each tick, at no less than 0.48 speed, and steering pauses within 0.5 blocks.
        if (target != null && target.isAlive() && ticks > LEAP_KILL_TICKS - 33) {
            Vec3 desired = target.position().subtract(position()).multiply(1.0, 0.0, 1.0);
            if (desired.lengthSqr() > 0.25) {
                Vec3 guided = desired.normalize().scale(Math.max(0.48, getDeltaMovement().horizontalDistance()));
                Vec3 motion = getDeltaMovement();
                setDeltaMovement(
                        Mth.lerp(0.16, motion.x, guided.x),
                        motion.y,
                        Mth.lerp(0.16, motion.z, guided.z)
                );
            }
        }

        // Lands on touchdown after flight, or is forced at counter 11 (the 33rd tick) if the ape
        // never landed. finishAction then drops the unused remaining ticks.
        if (!leapImpacted && ((leapWasAirborne && onGround()) || ticks <= LEAP_KILL_TICKS - 32)) {
            leapImpacted = true;
            impactLeap(level);
            finishAction();
        }
    }

    /**
     * Hits everything allowed by canAttackWithAbility within 4.25 blocks as heavy damage with 2.10
     * knockback, then breaks blocks in a sphere around the landing point.
     */
    private void impactLeap(ServerLevel level) {
        AABB area = getBoundingBox().inflate(4.25, 2.5, 4.25);
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                this::canAttackWithAbility
        )) {
            if (distanceToSqr(target) > 4.25 * 4.25) {
                continue;
            }
            if (canHitAbilityTarget(target, 4.25, LEAP_DAMAGE)) {
                CombatStateManager.hurtAsHeavy(this, target, damageSources().mobAttack(this), LEAP_DAMAGE);
                Vec3 away = target.position().subtract(position());
                target.knockback(2.10, -away.x, -away.z);
            }
        }
        BeastMoveBlockBreaker.breakSphere(level, this, position().add(0.0, 0.35, 0.0), 4.0, 2.0, 48, 8.0F);
        emitShockwave(level, position(), 4.5, 64, true);
        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.4, getZ(), 6, 1.2, 0.35, 1.2, 0.05);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.52F);
    }

    /**
     * Purely visual, drawn on even counters. Progress goes from 0 at counter 38 to about 0.95 at
     * counter 2; at counter 19 (progress 0.5) particles rise from 47.5% of the height with a 1.15
     * spread. The action still blocks melee and other actions for its full length.
     */
    private void tickBerserkTransform(ServerLevel level, int ticks) {
        if ((ticks & 1) != 0) {
            return;
        }
        double progress = 1.0 - ticks / (double) BERSERK_TRANSFORM_TICKS;
        level.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), getX(),
                getY() + getBbHeight() * (0.20 + progress * 0.55), getZ(),
                10, 0.65 + progress, 0.45, 0.65 + progress, 0.06);
    }

    /**
     * The post-decrement gives 22 live ticks, with a silhouette drawn whenever the decremented
     * count is a multiple of 3. It runs on in aiStep after the leap action has finished.
     */
    private void tickLeapAfterimage() {
        if (leapAfterimagePosition == null || leapAfterimageTicks-- <= 0) {
            leapAfterimagePosition = null;
            return;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (leapAfterimageTicks % 3 == 0) {
            emitApeSilhouette(serverLevel, leapAfterimagePosition, leapAfterimageYaw, 1.0, false);
        }
    }

    /**
     * Draws a flat outline in the vertical plane across the facing direction, 37 particles per
     * call: a 7-point column from 0.25 to 2.17, a 10-point ring of radius 0.34 at 2.52, and two
     * slanted five-point lines on each side. Every offset is multiplied by scale.
     */
    private void emitApeSilhouette(
            ServerLevel level,
            Vec3 base,
            float yaw,
            double scale,
            boolean spectralGuard
    ) {
        Vec3 forward = horizontalDirection(yaw);
        // right is forward turned a quarter turn in the horizontal plane; all local X offsets lie
        // along it.
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
        for (double y = 0.25; y <= 2.25; y += 0.32) {
            emitSilhouettePoint(level, base, right, forward, 0.0, y * scale, 0.0, spectralGuard);
        }
        for (int index = 0; index < 10; index++) {
            double angle = Math.PI * 2.0 * index / 10.0;
            emitSilhouettePoint(
                    level,
                    base,
                    right,
                    forward,
                    Math.cos(angle) * 0.34 * scale,
                    2.52 * scale + Math.sin(angle) * 0.34 * scale,
                    0.0,
                    spectralGuard
            );
        }
        for (int side = -1; side <= 1; side += 2) {
            for (int segment = 1; segment <= 5; segment++) {
                emitSilhouettePoint(level, base, right, forward,
                        side * segment * 0.24 * scale, (2.05 - segment * 0.16) * scale, 0.0,
                        spectralGuard);
                emitSilhouettePoint(level, base, right, forward,
                        side * segment * 0.14 * scale, (0.35 + segment * 0.26) * scale, 0.0,
                        spectralGuard);
            }
        }
    }

    /**
     * Converts local offsets into world space using the right and forward axes plus world up. The
     * spectral guard form gets a wider spread (0.055) and a faster speed (0.012).
     */
    private void emitSilhouettePoint(
            ServerLevel level,
            Vec3 base,
            Vec3 right,
            Vec3 forward,
            double localX,
            double localY,
            double localZ,
            boolean spectralGuard
    ) {
        Vec3 point = base.add(right.scale(localX))
                .add(forward.scale(localZ))
                .add(0.0, localY, 0.0);
        level.sendParticles(
                ModParticles.METHOD_QI_BLOOD.get(),
                point.x,
                point.y,
                point.z,
                1,
                spectralGuard ? 0.055 : 0.025,
                spectralGuard ? 0.055 : 0.025,
                spectralGuard ? 0.055 : 0.025,
                spectralGuard ? 0.012 : 0.003
        );
    }

    /**
     * Places points evenly around a horizontal circle 0.18 above the center. With blood set, every
     * third point is blood: 36 points at 10° apart give 12 blood and 24 earth.
     */
    private void emitShockwave(
            ServerLevel level,
            Vec3 center,
            double radius,
            int points,
            boolean blood
    ) {
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0 * index / points;
            Vec3 point = center.add(Math.cos(angle) * radius, 0.18, Math.sin(angle) * radius);
            level.sendParticles(
                    blood && index % 3 == 0 ? ModParticles.METHOD_QI_BLOOD.get() : ModParticles.METHOD_QI_EARTH.get(),
                    point.x, point.y, point.z, 1, 0.04, 0.08, 0.04, 0.025
            );
        }
    }

    /**
     * Cheap checks run first, so the forcefield interception is consulted only for targets that
     * are alive, in range and in sight. A true interception result cancels the hit.
     */
    private boolean canHitAbilityTarget(LivingEntity target, double range, float damage) {
        return target != null
                && target.isAlive()
                && distanceToSqr(target) <= range * range
                && hasLineOfSight(target)
                && !ForcefieldCenterBehavior.interceptAttackPath(
                this,
                getBoundingBox().getCenter(),
                target.getBoundingBox().getCenter(),
                damage
        );
    }

    /**
     * Filter for the area queries. Players count unless they are in creative or spectator mode,
     * but any other living entity counts only while it is the ape's current target.
     */
    private boolean canAttackWithAbility(LivingEntity target) {
        if (target == null || target == this || !target.isAlive() || isAlliedTo(target)) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        // Non-player entities are only hit when they are the current target.
        return target == getTarget();
    }

    /**
     * Resolves only on the server and only to living entities; an unknown UUID or a non-living
     * entity gives null.
     */
    private LivingEntity resolveLiving(UUID uuid) {
        if (uuid == null || !(level() instanceof ServerLevel level)) {
            return null;
        }
        Entity entity = level.getEntity(uuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Ignored while dazed or while another action runs. The combat goal sets its cooldown right
     * after calling this, whether or not the action started.
     */
    private void startAction(byte action, int duration, LivingEntity target) {
        if (BeastDazeControl.blocksMoves(this) || getActionState() != ACTION_NONE) {
            return;
        }
        entityData.set(ACTION_STATE, action);
        // A duration below 1 is raised to 1 so tickCurrentAction ends it on its first tick.
        entityData.set(ACTION_TICKS, Math.max(1, duration));
        actionTargetUuid = target == null ? null : target.getUUID();
        getNavigation().stop();
        if (action == ACTION_LEAP_KILL) {
            leapLaunched = false;
            leapWasAirborne = false;
            leapImpacted = false;
        }
    }

    /**
     * Resets action, target, grab and leap state. The thrown-target window and leap afterimage are
     * left running on purpose, since they outlive their actions.
     */
    private void finishAction() {
        entityData.set(ACTION_STATE, ACTION_NONE);
        entityData.set(ACTION_TICKS, 0);
        actionTargetUuid = null;
        grabbedTargetUuid = null;
        grabHoldTicks = 0;
        leapLaunched = false;
        leapWasAirborne = false;
        leapImpacted = false;
    }

    /**
     * Counts down to zero and stays there, so cooldowns never go negative.
     */
    private static int decrement(int value) {
        return value > 0 ? value - 1 : 0;
    }

    /**
     * Follows Minecraft's yaw convention: yaw 0 gives (0, 0, 1), pointing along +Z, and yaw 90
     * gives (-1, 0, 0).
     */
    private static Vec3 horizontalDirection(float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians)).normalize();
    }

    /**
     * Treats using an item, or a server player preparing a spell or heavy attack per
     * CombatStateManager, as a threat worth punishing or dodging.
     */
    private boolean isDangerousAction(LivingEntity target) {
        return target != null
                && (target.isUsingItem()
                || (target instanceof ServerPlayer player
                && (CombatStateManager.isPreparingSpell(player)
                || CombatStateManager.isPreparingHeavyAttack(player))));
    }

    /**
     * Counts both vanilla shield blocking and the blocking state kept by CombatStateManager for
     * server players.
     */
    private boolean isBlocking(LivingEntity target) {
        return target != null
                && (target.isBlocking()
                || (target instanceof ServerPlayer player && CombatStateManager.isBlocking(player)));
    }

    /**
     * Tries a sideways hop to a random side with a slight backward push, then the other side, then
     * straight back. Returns false, leaving the cooldown unchanged, when none of them lands
     * safely.
     */
    private boolean tryDodge(LivingEntity target) {
        if (BeastDazeControl.blocksMoves(this) || dodgeCooldown > 0 || target == null) {
            return false;
        }
        Vec3 away = position().subtract(target.position()).multiply(1.0, 0.0, 1.0);
        // When the ape and target share a position, it falls back to backing away from its own
        // facing.
        if (away.lengthSqr() < 0.01) {
            away = horizontalDirection(getYRot()).scale(-1.0);
        } else {
            away = away.normalize();
        }
        Vec3 side = new Vec3(-away.z, 0.0, away.x).scale(random.nextBoolean() ? 1.0 : -1.0);
        // The side move is 0.82 sideways plus 0.28 away, about 0.87 in length, probed 2.2× out,
        // roughly 1.9 blocks.
        Vec3 movement = side.scale(0.82).add(away.scale(0.28));
        if (!isSafeDodge(position().add(movement.scale(2.2)))) {
            movement = side.scale(-0.82).add(away.scale(0.28));
        }
        if (!isSafeDodge(position().add(movement.scale(2.2)))) {
            movement = away.scale(0.72);
        }
        // The final check re-tests the chosen movement at 2.0×, so even a side dodge that already
        // passed is checked once more at the shorter distance.
        if (!isSafeDodge(position().add(movement.scale(2.0)))) {
            return false;
        }
        // A small 0.24 hop is applied only from the ground, and midair vertical motion is kept.
        // The cooldown is 25 ticks, or 16 when berserk.
        setDeltaMovement(movement.x, onGround() ? 0.24 : getDeltaMovement().y, movement.z);
        hasImpulse = true;
        dodgeCooldown = isBerserk() ? 16 : 25;
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ModParticles.METHOD_QI_BLOOD.get(), getX(), getY() + getBbHeight() * 0.5,
                    getZ(), 18, 0.45, 0.75, 0.45, 0.08);
        }
        return true;
    }

    /**
     * Needs a non-null target. It paths to a random point away from the target within 12 blocks
     * horizontally and 5 vertically, and falls back to a dodge when no point is found.
     */
    private boolean retreatFrom(LivingEntity target) {
        Vec3 destination = DefaultRandomPos.getPosAway(this, 12, 5, target.position());
        if (destination == null) {
            return tryDodge(target);
        }
        getNavigation().moveTo(
                destination.x,
                destination.y,
                destination.z,
                isBerserk() ? 1.35 : 1.12
        );
        return true;
    }

    /**
     * Safe means the shifted bounding box hits no blocks and the block under the destination has a
     * sturdy top face, so dodges avoid walls and drops.
     */
    private boolean isSafeDodge(Vec3 destination) {
        AABB moved = getBoundingBox().move(destination.subtract(position()));
        BlockPos below = BlockPos.containing(destination).below();
        return level().noCollision(this, moved)
                && level().getBlockState(below).isFaceSturdy(level(), below, Direction.UP);
    }

    /**
     * Uses the same filter as area attacks, so apart from the current target only players are
     * counted; the stomp uses this to fire more readily when crowded.
     */
    private int nearbyEnemyCount() {
        return level().getEntitiesOfClass(
                LivingEntity.class,
                getBoundingBox().inflate(6.0),
                this::canAttackWithAbility
        ).size();
    }

    /**
     * Melee is refused while dazed or during an action, so plain hits never stack on top of an
     * ability.
     */
    @Override
    public boolean doHurtTarget(Entity target) {
        return !BeastDazeControl.blocksMoves(this)
                && getActionState() == ACTION_NONE
                && super.doHurtTarget(target);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * These getters read synced data, so they return the same values on the client, where the
     * animation controller calls them.
     */
    public byte getActionState() {
        return entityData.get(ACTION_STATE);
    }

    public int getActionTicks() {
        return entityData.get(ACTION_TICKS);
    }

    public boolean isBerserk() {
        return entityData.get(BERSERK);
    }

    public boolean hasYuanyingGuard() {
        return entityData.get(YUANYING_GUARD);
    }

    /**
     * Blends over 3 ticks. Outside actions, movement plays run when berserk or when horizontal
     * speed squared is above 0.0225 (0.15 blocks per tick), walk otherwise, and idle when standing
     * still.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 3, state -> switch (getActionState()) {
            case ACTION_HEAVY_PUNCH -> state.setAndContinue(HEAVY_PUNCH_ANIMATION);
            case ACTION_EARTH_STOMP -> state.setAndContinue(EARTH_STOMP_ANIMATION);
            case ACTION_GRAB -> state.setAndContinue(GRAB_ANIMATION);
            case ACTION_LEAP_KILL -> state.setAndContinue(LEAP_KILL_ANIMATION);
            case ACTION_BERSERK_TRANSFORM -> state.setAndContinue(BERSERK_TRANSFORM_ANIMATION);
            default -> {
                if (state.isMoving()) {
                    boolean running = isBerserk() || getDeltaMovement().horizontalDistanceSqr() > 0.0225;
                    yield state.setAndContinue(running ? RUN_ANIMATION : WALK_ANIMATION);
                }
                yield state.setAndContinue(isBerserk() ? BERSERK_IDLE_ANIMATION : IDLE_ANIMATION);
            }
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * The current action and grab are not saved; loading resets them through finishAction.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("HeavyPunchCooldown", heavyPunchCooldown);
        tag.putInt("EarthStompCooldown", earthStompCooldown);
        tag.putInt("GrabCooldown", grabCooldown);
        tag.putInt("LeapCooldown", leapCooldown);
        tag.putInt("DodgeCooldown", dodgeCooldown);
        tag.putBoolean("Berserk", isBerserk());
        tag.putBoolean("YuanyingGuardUsed", yuanyingGuardUsed);
        tag.putInt("YuanyingGuardTicks", yuanyingGuardTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Negative stored values are clamped to zero so the decrements behave.
        heavyPunchCooldown = Math.max(0, tag.getInt("HeavyPunchCooldown"));
        earthStompCooldown = Math.max(0, tag.getInt("EarthStompCooldown"));
        grabCooldown = Math.max(0, tag.getInt("GrabCooldown"));
        leapCooldown = Math.max(0, tag.getInt("LeapCooldown"));
        dodgeCooldown = Math.max(0, tag.getInt("DodgeCooldown"));
        // Goes through setBerserk so the speed modifiers are reapplied after loading.
        setBerserk(tag.getBoolean("Berserk"));
        yuanyingGuardUsed = tag.getBoolean("YuanyingGuardUsed");
        yuanyingGuardTicks = Math.max(0, tag.getInt("YuanyingGuardTicks"));
        // The guard flag is rebuilt from the remaining ticks instead of being stored separately.
        entityData.set(YUANYING_GUARD, yuanyingGuardTicks > 0);
        finishAction();
    }

    /**
     * Decides the ape's next move against its current target. Most branches either start a timed
     * action, dodge, or path somewhere, and actions already running suspend all decisions.
     */
    private static final class BloodApeCombatGoal extends Goal {
        /**
         * decisionTicks spaces out decisions; meleeTicks, flankTicks and retreatTicks are
         * cooldowns or durations counted down every tick in tick().
         */
        private final BloodApeDemonGeneralEntity ape;
        private int decisionTicks;
        private int meleeTicks;
        private int flankTicks;
        private int retreatTicks;

        /**
         * Claiming MOVE and LOOK keeps lower-priority movement and look goals from running
         * alongside it.
         */
        private BloodApeCombatGoal(BloodApeDemonGeneralEntity ape) {
            this.ape = ape;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            return validTarget(ape.getTarget());
        }

        @Override
        public boolean canContinueToUse() {
            return validTarget(ape.getTarget());
        }

        /**
         * Ticking every tick keeps these counters in real ticks, matching the entity's own
         * cooldowns.
         */
        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        /**
         * decisionTicks starts at 0 so the first tick decides at once. The first flank waits 20 to
         * 44 ticks.
         */
        @Override
        public void start() {
            ape.setAggressive(true);
            decisionTicks = 0;
            meleeTicks = 0;
            flankTicks = 20 + ape.random.nextInt(25);
            retreatTicks = 0;
        }

        @Override
        public void stop() {
            ape.setAggressive(false);
            ape.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = ape.getTarget();
            if (!validTarget(target)) {
                return;
            }
            ape.getLookControl().setLookAt(target, 45.0F, 45.0F);
            meleeTicks = Math.max(0, meleeTicks - 1);
            flankTicks = Math.max(0, flankTicks - 1);
            retreatTicks = Math.max(0, retreatTicks - 1);

            // While an action runs, the goal only keeps looking and holds navigation still.
            if (ape.getActionState() != ACTION_NONE) {
                ape.getNavigation().stop();
                return;
            }
            if (--decisionTicks > 0) {
                return;
            }
            // The next decision comes 5 to 8 ticks later, or 3 to 6 when berserk, since nextInt(4)
            // adds 0 to 3.
            decisionTicks = (ape.isBerserk() ? 3 : 5) + ape.random.nextInt(4);

            double distance = Math.sqrt(ape.distanceToSqr(target));
            boolean lineOfSight = ape.hasLineOfSight(target);
            boolean dangerous = ape.isDangerousAction(target);

            // During a retreat (25 to 50 ticks), the ape picks a fresh escape point at each
            // decision while within 15 blocks, and otherwise just waits.
            if (retreatTicks > 0) {
                if (distance < 15.0) {
                    ape.retreatFrom(target);
                } else {
                    ape.getNavigation().stop();
                }
                return;
            }

            // At or below 20% health with the guard up, a threat or a fresh hit starts a retreat
            // 55% of the time.
            if (ape.getHealth() <= ape.getMaxHealth() * 0.20F
                    && ape.hasYuanyingGuard()
                    && (dangerous || ape.hurtTime > 0)
                    && ape.random.nextFloat() < 0.55F) {
                retreatTicks = 25 + ape.random.nextInt(26);
                ape.retreatFrom(target);
                return;
            }

            // A target within 9 blocks that is charging or using an item is grabbed first. Unlike
            // the regular grab, there is no 3-block minimum.
            if (dangerous && distance <= 9.0 && ape.grabCooldown <= 0 && lineOfSight) {
                ape.startAction(ACTION_GRAB, GRAB_TICKS, target);
                ape.grabCooldown = ape.isBerserk() ? 90 : 130;
                return;
            }
            // If no grab is ready, the ape tries to dodge a threat within 18 blocks; a failed
            // dodge falls through to the remaining choices.
            if (dangerous && distance <= 18.0 && ape.tryDodge(target)) {
                return;
            }
            if (ape.hurtTime > 0 && ape.getHealth() <= ape.getMaxHealth() * 0.20F
                    && ape.hasYuanyingGuard()
                    && ape.random.nextFloat() < 0.35F
                    && ape.tryDodge(target)) {
                return;
            }
            // Stomp needs the ape grounded and the target within 6 blocks. Two or more valid
            // enemies nearby make it certain; otherwise it has a 30% chance.
            if (ape.earthStompCooldown <= 0
                    && ape.onGround()
                    && distance <= 6.0
                    && (ape.nearbyEnemyCount() >= 2 || ape.random.nextFloat() < 0.30F)) {
                ape.startAction(ACTION_EARTH_STOMP, EARTH_STOMP_TICKS, target);
                ape.earthStompCooldown = ape.isBerserk() ? 105 : 145;
                return;
            }
            // Leap is deterministic: whenever it is off cooldown, the target is 7 to 20 blocks
            // away in sight and the ape is grounded.
            if (ape.leapCooldown <= 0 && distance >= 7.0 && distance <= 20.0
                    && lineOfSight && ape.onGround()) {
                ape.startAction(ACTION_LEAP_KILL, LEAP_KILL_TICKS, target);
                ape.leapCooldown = ape.isBerserk() ? 95 : 135;
                return;
            }
            if (ape.grabCooldown <= 0 && distance >= 3.0 && distance <= 9.0
                    && lineOfSight && ape.random.nextFloat() < 0.32F) {
                ape.startAction(ACTION_GRAB, GRAB_TICKS, target);
                ape.grabCooldown = ape.isBerserk() ? 90 : 130;
                return;
            }

            // A blocking target always draws the heavy punch when it is in reach; otherwise the
            // punch has a 52% chance.
            double punchReach = ape.isBerserk() ? 5.20 : 4.00;
            if (ape.heavyPunchCooldown <= 0 && distance <= punchReach && lineOfSight
                    && (ape.isBlocking(target) || ape.random.nextFloat() < 0.52F)) {
                ape.startAction(ACTION_HEAVY_PUNCH, HEAVY_PUNCH_TICKS, target);
                ape.heavyPunchCooldown = ape.isBerserk() ? 50 : 75;
                return;
            }

            // Plain melee sits just inside punch reach: 3.35 blocks, or 4.35 when berserk, with 18
            // or 11 ticks between swings and a 32% chance to dodge after each.
            double meleeReach = ape.isBerserk() ? 4.35 : 3.35;
            if (distance <= meleeReach && lineOfSight && meleeTicks <= 0) {
                ape.swing(InteractionHand.MAIN_HAND, true);
                ape.doHurtTarget(target);
                meleeTicks = ape.isBerserk() ? 11 : 18;
                if (ape.random.nextFloat() < 0.32F) {
                    ape.tryDodge(target);
                }
                return;
            }

            // Picks a point 3.8 blocks to a random side of the target's facing and 1.5 behind it.
            // For a target facing +Z, that is x ± 3.8, z − 1.5 from its position. A new point is
            // chosen every 32 to 66 ticks.
            if (flankTicks <= 0 && distance <= 14.0) {
                Vec3 targetForward = horizontalDirection(target.getYRot());
                Vec3 side = new Vec3(-targetForward.z, 0.0, targetForward.x)
                        .scale(ape.random.nextBoolean() ? 1.0 : -1.0);
                Vec3 flank = target.position().add(side.scale(3.8)).subtract(targetForward.scale(1.5));
                ape.getNavigation().moveTo(flank.x, flank.y, flank.z, ape.isBerserk() ? 1.35 : 1.05);
                flankTicks = 32 + ape.random.nextInt(35);
                return;
            }
            // When no other branch fires, the ape paths straight at the target, faster when
            // berserk.
            ape.getNavigation().moveTo(target, ape.isBerserk() ? 1.30 : 1.00);
        }

        /**
         * Shared by canUse and canContinueToUse, so the goal drops a target as soon as it dies or
         * a player switches to creative or spectator mode.
         */
        private static boolean validTarget(LivingEntity target) {
            return target != null
                    && target.isAlive()
                    && (!(target instanceof Player player) || (!player.isCreative() && !player.isSpectator()));
        }
    }
}
