/*
 * Runs a large hostile mob whose combat is a server-side state machine of timed special moves,
 * with the current move and its remaining ticks stored in synced entity data. On the server,
 * aiStep counts down cooldowns and frenzy, starts frenzy once at low health, and then either
 * advances the running move by one tick or, every fifth tick, picks a new move from the distance
 * to the target. Clients read the same synced fields to choose the animation clip and to draw
 * ambient sparks in tick. Incoming damage in hurt is first scaled by the element of the source,
 * then may be soaked up by one of three back plates; breaking plates raises movement speed. Save
 * data keeps plates, cooldowns and frenzy, but any move in progress is dropped on load.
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implements GeoEntity so the controller in registerControllers can pick a clip from the synced
 * action state on every animation frame.
 */
public final class ThunderhornRockBadgerEntity extends Monster implements GeoEntity {
    public static final float MODEL_SCALE = 1.0F;

    /**
     * The server writes these synced fields and clients read them for animation and particles;
     * ACTION_TICKS counts down from a move's full length to 1.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE = SynchedEntityData.defineId(ThunderhornRockBadgerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(ThunderhornRockBadgerEntity.class, EntityDataSerializers.INT);
    /**
     * Bit i set means plate i is intact: bit 0 is the front plate, bit 1 the middle and bit 2 the
     * rear, matching plateOffset and the save keys.
     */
    private static final EntityDataAccessor<Integer> PLATE_MASK = SynchedEntityData.defineId(ThunderhornRockBadgerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FRENZIED = SynchedEntityData.defineId(ThunderhornRockBadgerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> BURROWED = SynchedEntityData.defineId(ThunderhornRockBadgerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Move ids used as switch labels in tickCurrentAction and registerControllers; aiStep picks a
     * new move only while the state is ACTION_NONE.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_CLAW_SLAM = 1;
    public static final byte ACTION_HORN_CHARGE = 2;
    public static final byte ACTION_STONE_STOMP = 3;
    public static final byte ACTION_ROCK_VOLLEY = 4;
    public static final byte ACTION_BURROW = 5;
    public static final byte ACTION_ARMOR_SHAKE = 6;
    public static final byte ACTION_FRENZY = 7;
    public static final byte ACTION_STUN = 8;

    /**
     * Move lengths in ticks. Because ACTION_TICKS counts down, each handler times its events as
     * LENGTH minus an offset. For example, the claw hit fires when 20 - 11 = 9 ticks remain, which
     * is the 12th tick of the move.
     */
    private static final int CLAW_TICKS = 20;
    private static final int CHARGE_TICKS = 44;
    private static final int STOMP_TICKS = 28;
    private static final int VOLLEY_TICKS = 42;
    private static final int BURROW_TICKS = 56;
    private static final int SHAKE_TICKS = 26;
    private static final int FRENZY_ACTION_TICKS = 30;
    private static final int STUN_TICKS = 24;

    /**
     * Cooldowns in server ticks, set when a move starts and lowered once per undazed aiStep; the
     * charge cooldown drains faster during frenzy.
     */
    private static final int CLAW_COOLDOWN = 100;
    private static final int CHARGE_COOLDOWN = 180;
    private static final int STOMP_COOLDOWN = 220;
    private static final int VOLLEY_COOLDOWN = 200;
    private static final int BURROW_COOLDOWN = 300;
    private static final int SHAKE_COOLDOWN = 320;
    private static final int FRENZY_DURATION = 200;

    /**
     * Total damage each plate absorbs before it breaks. The three plate bits together make
     * ALL_PLATES.
     */
    private static final float PLATE_DURABILITY = 90.0F;
    private static final int ALL_PLATES = 0b111;
    /**
     * Kept as a constant because updateCombatAttributes rebuilds the movement speed from it rather
     * than from the current attribute value.
     */
    private static final double BASE_SPEED = 0.27D;

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("animation.thunderhorn_rock_badger.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("animation.thunderhorn_rock_badger.walk");
    private static final RawAnimation RUN_ANIM = RawAnimation.begin().thenLoop("animation.thunderhorn_rock_badger.run");
    private static final RawAnimation CLAW_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.claw_slam");
    private static final RawAnimation CHARGE_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.horn_charge");
    private static final RawAnimation STOMP_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.stone_stomp");
    private static final RawAnimation VOLLEY_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.rock_volley");
    private static final RawAnimation BURROW_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.burrow");
    private static final RawAnimation SHAKE_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.armor_shake");
    private static final RawAnimation FRENZY_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.frenzy");
    private static final RawAnimation STUN_ANIM = RawAnimation.begin().thenPlay("animation.thunderhorn_rock_badger.stun");
    /**
     * Held on its last frame so the body stays posed while the death sequence finishes.
     */
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin().thenPlayAndHold("animation.thunderhorn_rock_badger.death");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Damage soaked so far by each plate, indexed like the PLATE_MASK bits. It is tracked only on
     * the server and is saved.
     */
    private final float[] plateDamage = new float[3];
    /**
     * UUIDs already hit during the current horn charge, so each entity takes the charge damage at
     * most once; beginAction and finishAction clear it.
     */
    private final Set<UUID> chargeVictims = new HashSet<>();

    private int clawCooldown;
    private int chargeCooldown;
    private int stompCooldown;
    private int volleyCooldown;
    private int burrowCooldown;
    private int shakeCooldown;
    private int frenzyTicks;
    private boolean frenzyTriggered;
    /**
     * Both vectors are fixed by beginAction at the start of a charge or burrow and then read by
     * the tick handlers for that move.
     */
    private Vec3 chargeDirection = Vec3.ZERO;
    private Vec3 burrowDestination = Vec3.ZERO;

    public ThunderhornRockBadgerEntity(EntityType<? extends ThunderhornRockBadgerEntity> entityType, Level level) {
        super(entityType, level);
        this.xpReward = 120;
        // Turns off frustum culling, so the entity is still drawn when its bounding box is off
        // screen.
        this.noCulling = true;
    }

    /**
     * Base stats; updateCombatAttributes later overwrites the base values of speed, attack speed
     * and armor, so changes to those three here only hold while no plate is broken and frenzy is
     * off.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 650.0D)
                .add(Attributes.ATTACK_DAMAGE, 55.0D)
                .add(Attributes.ARMOR, 16.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, BASE_SPEED)
                .add(Attributes.ATTACK_SPEED, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 18.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.45D);
    }

    /**
     * On top of the normal monster rules, spawning needs a sturdy top face on the block below and
     * no fluid in the spawn block or the block above it.
     */
    public static boolean checkSpawnRules(EntityType<ThunderhornRockBadgerEntity> entityType, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Monster.checkMonsterSpawnRules(entityType, level, spawnType, pos, random)) {
            return false;
        }
        BlockPos floor = pos.below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }

    /**
     * MeleeAttackGoal moves it toward the target, and doHurtTarget refuses swings while a special
     * move runs. Targets are limited to players and CultivationNpc, matching canAttackTarget.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.08D, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.72D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                true,
                target -> target instanceof Player || target instanceof CultivationNpc
        ));
    }

    /**
     * Fresh entities start idle, not frenzied, not burrowed, and with all three plates intact.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION_STATE, ACTION_NONE);
        builder.define(ACTION_TICKS, 0);
        builder.define(PLATE_MASK, ALL_PLATES);
        builder.define(FRENZIED, false);
        builder.define(BURROWED, false);
    }

    /**
     * Cosmetic only: the server returns right after super.tick. Sparks appear every 8 ticks, or
     * every 2 ticks in frenzy, so over 40 ticks that is 5 bursts against 20, and they stop once
     * every plate is broken.
     */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide || !this.isAlive()) {
            return;
        }
        if (this.hasAnyPlate() && this.tickCount % (this.isFrenzied() ? 2 : 8) == 0) {
            double x = this.getX() + (this.random.nextDouble() - 0.5D) * 1.8D;
            double y = this.getY() + 0.9D + this.random.nextDouble() * 0.65D;
            double z = this.getZ() + (this.random.nextDouble() - 0.5D) * 2.1D;
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, 0.0D, 0.02D, 0.0D);
            this.level().addParticle(ModParticles.METHOD_QI_THUNDER.get(), x, y, z, 0.0D, 0.008D, 0.0D);
        }
        if (this.isFrenzied() && (this.tickCount & 1) == 0) {
            this.level().addParticle(
                    ModParticles.METHOD_QI_EARTH.get(),
                    this.getX() + (this.random.nextDouble() - 0.5D) * 2.0D,
                    this.getY() + this.random.nextDouble() * 1.2D,
                    this.getZ() + (this.random.nextDouble() - 0.5D) * 2.0D,
                    0.0D,
                    0.025D,
                    0.0D
            );
        }
    }

    /**
     * Server-only decision loop. Daze check, cooldowns, frenzy, then either continue the running
     * move or try to start a new one; the order matters because frenzy can replace the running
     * move in the same tick.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide || !this.isAlive()) {
            return;
        }

        // While dazed, any move is cancelled and the method returns before decrementCooldowns and
        // tickFrenzy, so cooldowns and the frenzy timer pause for the whole daze.
        if (BeastDazeControl.blocksMoves(this)) {
            this.finishAction();
            return;
        }
        this.decrementCooldowns();
        this.tickFrenzy();
        // Fires once per entity at 30% health, which is 195 of the base 650. frenzyTriggered is
        // saved, so frenzy never restarts after a reload. Because activateFrenzy calls
        // beginAction, it replaces any move in progress, and the frenzy move then ticks right away
        // below.
        if (!this.frenzyTriggered && this.getHealth() <= this.getMaxHealth() * 0.30F) {
            this.activateFrenzy();
        }

        if (this.getActionState() != ACTION_NONE) {
            this.tickCurrentAction();
            return;
        }
        // Move choice happens only every fifth tick, offset by the entity id so that several of
        // these mobs do not all decide on the same tick.
        if (((this.tickCount + this.getId()) % 5) != 0) {
            return;
        }

        LivingEntity target = this.getTarget();
        if (!this.canAttackTarget(target)) {
            return;
        }

        double distance = this.distanceTo(target);
        // Counts valid targets within 4 blocks of the bounding box; armor shake needs at least two
        // of them.
        int nearby = this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(4.0D), this::canAttackTarget).size();

        // Distance bands: up to 4 picks a close move, 5 to 10 a charge, and 8 to 14 a burrow or
        // volley. Between 8 and 10 the charge is tried first, and the last band is used only when
        // the charge is on cooldown or blocked from sight. At 4 to 5 blocks or beyond 14 no move
        // starts, and the melee goal keeps closing in.
        if (distance <= 4.0D) {
            // Close-range priority: shake when two or more targets are near and a plate remains,
            // else a 32% roll for stomp, else claw. If the roll fails and claw is on cooldown,
            // nothing starts this check.
            if (this.shakeCooldown <= 0 && this.hasAnyPlate() && nearby >= 2) {
                this.shakeCooldown = SHAKE_COOLDOWN;
                this.beginAction(ACTION_ARMOR_SHAKE, SHAKE_TICKS, target);
            } else if (this.stompCooldown <= 0 && this.random.nextFloat() < 0.32F) {
                this.stompCooldown = STOMP_COOLDOWN;
                this.beginAction(ACTION_STONE_STOMP, STOMP_TICKS, target);
            } else if (this.clawCooldown <= 0) {
                this.clawCooldown = CLAW_COOLDOWN;
                this.beginAction(ACTION_CLAW_SLAM, CLAW_TICKS, target);
            }
        } else if (distance >= 5.0D && distance <= 10.0D && this.chargeCooldown <= 0 && this.hasLineOfSight(target)) {
            this.chargeCooldown = CHARGE_COOLDOWN;
            this.beginAction(ACTION_HORN_CHARGE, CHARGE_TICKS, target);
        } else if (distance >= 8.0D && distance <= 14.0D) {
            // Example at distance 9 with the charge cooling down: a 45% roll picks burrow if the
            // target's spot is burrowable, and otherwise volley runs when its cooldown is ready
            // and the target is in sight.
            if (this.burrowCooldown <= 0 && this.canStartBurrow(target) && this.random.nextFloat() < 0.45F) {
                this.burrowCooldown = BURROW_COOLDOWN;
                this.beginAction(ACTION_BURROW, BURROW_TICKS, target);
            } else if (this.volleyCooldown <= 0 && this.hasLineOfSight(target)) {
                this.volleyCooldown = VOLLEY_COOLDOWN;
                this.beginAction(ACTION_ROCK_VOLLEY, VOLLEY_TICKS, target);
            }
        }
    }

    /**
     * On 3 of every 10 ticks in frenzy the charge cooldown drops by one extra, so 13 per 10 ticks
     * and the 180-tick cooldown ends after about 139 ticks. The extra step can take it to -1,
     * which the <= 0 checks treat as ready.
     */
    private void decrementCooldowns() {
        if (this.clawCooldown > 0) this.clawCooldown--;
        if (this.chargeCooldown > 0) {
            this.chargeCooldown--;
            if (this.isFrenzied() && (this.tickCount % 10) < 3) {
                this.chargeCooldown--;
            }
        }
        if (this.stompCooldown > 0) this.stompCooldown--;
        if (this.volleyCooldown > 0) this.volleyCooldown--;
        if (this.burrowCooldown > 0) this.burrowCooldown--;
        if (this.shakeCooldown > 0) this.shakeCooldown--;
    }

    /**
     * Ends frenzy once its counter reaches zero and restores the normal speed, attack speed and
     * armor through updateCombatAttributes.
     */
    private void tickFrenzy() {
        if (!this.isFrenzied()) {
            return;
        }
        if (this.frenzyTicks > 0) {
            this.frenzyTicks--;
        }
        if (this.frenzyTicks <= 0) {
            this.entityData.set(FRENZIED, false);
            this.updateCombatAttributes();
        }
    }

    /**
     * Sets the one-shot flag, starts the 200-tick timer, and applies the frenzy stats before the
     * roar move begins.
     */
    private void activateFrenzy() {
        this.frenzyTriggered = true;
        this.frenzyTicks = FRENZY_DURATION;
        this.entityData.set(FRENZIED, true);
        this.updateCombatAttributes();
        this.beginAction(ACTION_FRENZY, FRENZY_ACTION_TICKS, this.getTarget());
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.9D, this.getZ(),
                    45, 1.1D, 0.8D, 1.1D, 0.16D);
            level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), this.getX(), this.getY() + 0.8D, this.getZ(),
                    35, 1.0D, 0.65D, 1.0D, 0.09D);
            level.playSound(null, this.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.35F, 0.78F);
        }
    }

    /**
     * The daze check repeats here because activateFrenzy can call this too. Navigation stops so
     * the melee goal's path does not fight the scripted motion.
     */
    private void beginAction(byte action, int ticks, LivingEntity target) {
        if (BeastDazeControl.blocksMoves(this)) return;
        this.entityData.set(ACTION_STATE, action);
        this.entityData.set(ACTION_TICKS, ticks);
        this.getNavigation().stop();
        if (action == ACTION_HORN_CHARGE) {
            this.chargeVictims.clear();
            this.chargeDirection = horizontalDirectionTo(target);
        } else if (action == ACTION_BURROW && target != null) {
            Vec3 toward = target.position().subtract(this.position());
            toward = new Vec3(toward.x, 0.0D, toward.z);
            if (toward.lengthSqr() > 100.0D) {
                toward = toward.normalize().scale(10.0D);
            }
            this.burrowDestination = this.position().add(toward);
        }
    }

    /**
     * Advances the running move by one tick. Except during charge and burrow, which set their own
     * motion, horizontal velocity is damped to 18% each tick and the mob turns toward the target.
     */
    private void tickCurrentAction() {
        int ticks = this.getActionTicks();
        byte action = this.getActionState();
        LivingEntity target = this.getTarget();
        this.getNavigation().stop();
        if (action != ACTION_HORN_CHARGE && action != ACTION_BURROW) {
            Vec3 motion = this.getDeltaMovement();
            this.setDeltaMovement(motion.x * 0.18D, motion.y, motion.z * 0.18D);
        }
        if (this.canAttackTarget(target) && action != ACTION_HORN_CHARGE && action != ACTION_BURROW) {
            this.lookAt(target, 30.0F, 25.0F);
        }
        // aiStep already returns on the client, so this check only narrows the level type for the
        // handlers.
        if (this.level() instanceof ServerLevel level) {
            switch (action) {
                case ACTION_CLAW_SLAM -> tickClawSlam(level, ticks);
                case ACTION_HORN_CHARGE -> tickHornCharge(level, ticks);
                case ACTION_STONE_STOMP -> tickStoneStomp(level, ticks);
                case ACTION_ROCK_VOLLEY -> tickRockVolley(level, ticks, target);
                case ACTION_BURROW -> tickBurrow(level, ticks);
                case ACTION_ARMOR_SHAKE -> tickArmorShake(level, ticks);
                case ACTION_FRENZY -> tickFrenzyAction(level, ticks);
                case ACTION_STUN -> tickStun(level, ticks);
                default -> {
                }
            }
        }

        // The move ends when the tick count passes 1. The count goes down only if the handler kept
        // the same state, so a crash that switches to ACTION_STUN keeps its fresh STUN_TICKS
        // instead of losing one tick at once.
        if (ticks <= 1) {
            this.finishAction();
        } else if (this.getActionState() == action) {
            this.entityData.set(ACTION_TICKS, ticks - 1);
        }
    }

    /**
     * Sound plays 15 ticks before the end and the hit 9 before the end. Damage is 85, or 106.25
     * (85 × 1.25) against a player who is blocking, and a hit also applies a 10-tick daze and a
     * knockback.
     */
    private void tickClawSlam(ServerLevel level, int ticks) {
        if (ticks == CLAW_TICKS - 5) {
            level.playSound(null, this.blockPosition(), SoundEvents.RAVAGER_ATTACK, SoundSource.HOSTILE, 1.0F, 0.72F);
        }
        if (ticks != CLAW_TICKS - 11) {
            return;
        }
        Vec3 forward = horizontalLook();
        // The hit box is centred 1.5 blocks ahead and a little above the feet, reaching 2.35
        // blocks to each side and 1.5 up and down.
        Vec3 center = this.position().add(forward.scale(1.5D)).add(0.0D, 0.45D, 0.0D);
        for (LivingEntity target : targetsIn(center, 2.35D, 1.5D)) {
            float damage = target instanceof Player player && player.isBlocking() ? 106.25F : 85.0F;
            if (damageTarget(target, damage)) {
                target.addEffect(new MobEffectInstance(ModEffects.DAZE, 10, 0, false, true, true), this);
                knockAway(target, 1.15D, 0.18D);
            }
        }
        emitJaggedCracks(level, center, 3.0D, 3);
        level.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.1F, 0.76F);
    }

    /**
     * Timeline with 44 ticks: at 44..31 it stays in place with horn sparks on even ticks and
     * thunder on tick 31; at 30..18 it dashes for 13 ticks at 0.75 per tick, about 9.75 blocks; at
     * 17..1 it stands still to recover.
     */
    private void tickHornCharge(ServerLevel level, int ticks) {
        if (ticks > CHARGE_TICKS - 14) {
            this.setDeltaMovement(Vec3.ZERO);
            if ((ticks & 1) == 0) {
                emitHornCharge(level);
            }
            if (ticks == CHARGE_TICKS - 13) {
                level.playSound(null, this.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 0.85F, 1.35F);
            }
            return;
        }
        if (ticks >= CHARGE_TICKS - 26) {
            // Falls back to the facing direction when beginAction had no target and stored a
            // near-zero vector.
            if (this.chargeDirection.lengthSqr() < 0.01D) {
                this.chargeDirection = horizontalLook();
            }
            // Blocks in the sweep ahead are broken before the velocity is set, so the dash can go
            // through what it just cleared.
            destroyChargeObstructions(level);
            this.setDeltaMovement(this.chargeDirection.scale(0.75D));
            this.hasImpulse = true;
            emitChargeTrail(level);
            AABB hitbox = this.getBoundingBox().expandTowards(this.chargeDirection.scale(0.8D)).inflate(0.25D);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, hitbox, this::canAttackTarget)) {
                // The UUID is added before the damage try, so an entity whose hit was stopped by
                // damageTarget is not tried again during the same charge.
                if (this.chargeVictims.add(target.getUUID()) && damageTarget(target, 110.0F)) {
                    target.addEffect(new MobEffectInstance(ModEffects.DAZE, 10, 0, false, true, true), this);
                    knockAway(target, 1.65D, 0.28D);
                }
            }
            // A real collision, or a solid block ahead that charges cannot pass, ends the dash in
            // a crash.
            if (this.horizontalCollision || chargeWallAhead(level)) {
                crashIntoWall(level);
            }
        } else {
            this.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Calls super.hurt, which skips this class's burrow immunity, element scaling and plates, so
     * the 35 self-damage always goes to health. It then swaps the move to a 24-tick stun in place.
     */
    private void crashIntoWall(ServerLevel level) {
        super.hurt(this.damageSources().generic(), 35.0F);
        this.setDeltaMovement(Vec3.ZERO);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.8D, this.getZ(),
                30, 0.9D, 0.65D, 0.9D, 0.18D);
        BlockState floor = level.getBlockState(this.blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor), this.getX(), this.getY() + 0.5D, this.getZ(),
                35, 0.8D, 0.6D, 0.8D, 0.14D);
        level.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.3F, 0.62F);
        this.entityData.set(ACTION_STATE, ACTION_STUN);
        this.entityData.set(ACTION_TICKS, STUN_TICKS);
    }

    /**
     * A single pulse 13 ticks before the end hits targets within 4 blocks across and 2.2 up or
     * down for 70 damage. It adds 50 ticks of Slowness and lifts each target's vertical speed to
     * at least 0.32.
     */
    private void tickStoneStomp(ServerLevel level, int ticks) {
        if (ticks != STOMP_TICKS - 15) {
            return;
        }
        for (LivingEntity target : targetsIn(this.position(), 4.0D, 2.2D)) {
            if (damageTarget(target, 70.0F)) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 0, false, true, true), this);
                Vec3 velocity = target.getDeltaMovement();
                target.setDeltaMovement(velocity.x, Math.max(0.32D, velocity.y), velocity.z);
            }
        }
        // Breaks blocks in an 8 by 8 area around the feet, from 0.65 below to 0.75 above.
        BeastMoveBlockBreaker.breakBox(
                level,
                this,
                new AABB(this.getX() - 4.0D, this.getY() - 0.65D, this.getZ() - 4.0D,
                        this.getX() + 4.0D, this.getY() + 0.75D, this.getZ() + 4.0D),
                this.position().add(0.0D, 0.1D, 0.0D),
                28,
                6.0F
        );
        emitJaggedCracks(level, this.position(), 4.0D, 7);
        level.playSound(null, this.blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 1.45F, 0.65F);
    }

    /**
     * Rocks rise 7 ticks in, and the four throws come when 30, 24, 18 and 12 ticks remain, in
     * index order 0, 1, 2, 3. If the target stops being valid, the remaining throws are skipped
     * but the move still runs to its end.
     */
    private void tickRockVolley(ServerLevel level, int ticks, LivingEntity target) {
        if (ticks == VOLLEY_TICKS - 7) {
            emitRisingRocks(level);
        }
        int index = switch (ticks) {
            case VOLLEY_TICKS - 30 -> 3;
            case VOLLEY_TICKS - 24 -> 2;
            case VOLLEY_TICKS - 18 -> 1;
            case VOLLEY_TICKS - 12 -> 0;
            default -> -1;
        };
        if (index < 0 || !this.canAttackTarget(target)) {
            return;
        }

        ThunderRockProjectileEntity projectile = new ThunderRockProjectileEntity(level, this, target, index == 3);
        projectile.setPos(this.getX(), this.getY() + 0.65D, this.getZ());
        Vec3 aimPoint = target.getBoundingBox().getCenter();
        // Only the last rock leads the target, aiming where it would be after 7 more ticks at its
        // current velocity. That rock also gets the much lower inaccuracy of 1.0 instead of 4.5
        // and is built with the flag set to true.
        if (index == 3) {
            aimPoint = aimPoint.add(target.getDeltaMovement().scale(7.0D));
        }
        Vec3 aim = aimPoint.subtract(projectile.position());
        projectile.shoot(aim.x, aim.y + 0.1D, aim.z, 1.28F, index == 3 ? 1.0F : 4.5F);
        level.addFreshEntity(projectile);
        // Pitch rises with each throw: 0.72, 0.80, 0.88, then 0.96.
        level.playSound(null, this.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 0.72F, 0.72F + index * 0.08F);
    }

    /**
     * Timeline with 56 ticks: it goes under at 46, travels from 45 down to 13, shows the warning
     * at 12, and comes up at 6. Travel lasts 33 ticks at 0.34 per tick, up to about 11.2 blocks,
     * which covers the 10-block limit from beginAction unless blocked.
     */
    private void tickBurrow(ServerLevel level, int ticks) {
        if (ticks == BURROW_TICKS - 10) {
            this.setBurrowed(true);
            level.playSound(null, this.blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.0F, 0.72F);
        }
        if (ticks <= BURROW_TICKS - 11 && ticks >= BURROW_TICKS - 43 && this.isBurrowed()) {
            Vec3 direction = this.burrowDestination.subtract(this.position());
            direction = new Vec3(direction.x, 0.0D, direction.z);
            // It stops moving once within about 0.28 blocks (√0.08) of the point, which avoids
            // jittering around it.
            if (direction.lengthSqr() > 0.08D) {
                Vec3 next = this.position().add(direction.normalize().scale(0.34D));
                // When the next step is not burrowable, the target point collapses to the current
                // position, so travel ends and the eruption happens where it stopped.
                if (canBurrowAt(level, next)) {
                    this.setPos(next.x, this.getY(), next.z);
                } else {
                    this.burrowDestination = this.position();
                }
            }
            emitBurrowTrail(level);
        }
        if (ticks == 12) {
            emitEruptionWarning(level, this.burrowDestination);
        }
        if (ticks == 6) {
            this.setBurrowed(false);
            // Burrowed travel keeps the starting Y with physics off, so on coming up it snaps to
            // the top motion-blocking block of its column before the 95-damage upward blast.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(this.getX()), Mth.floor(this.getZ()));
            this.setPos(this.getX(), y, this.getZ());
            for (LivingEntity target : targetsIn(this.position(), 2.65D, 2.5D)) {
                if (damageTarget(target, 95.0F)) {
                    Vec3 velocity = target.getDeltaMovement();
                    target.setDeltaMovement(velocity.x, Math.max(0.65D, velocity.y), velocity.z);
                }
            }
            emitEruption(level);
        }
    }

    /**
     * The pulse 14 ticks in has a radius of 5 minus 0.5 per broken plate: 5.0, 4.5 or 4.0 blocks
     * for 0, 1 or 2 broken. Hit targets take 50 damage and a strong, mostly level push.
     */
    private void tickArmorShake(ServerLevel level, int ticks) {
        if (ticks != SHAKE_TICKS - 14) {
            return;
        }
        double radius = 5.0D - this.brokenPlateCount() * 0.5D;
        for (LivingEntity target : targetsIn(this.position(), radius, 2.4D)) {
            if (damageTarget(target, 50.0F)) {
                knockAway(target, 1.65D, 0.12D);
            }
        }
        AABB area = this.getBoundingBox().inflate(radius);
        // Arrows and snowballs near it are sent straight outward at at least 0.5 speed times 1.15,
        // so an arrow moving at 2.0 leaves at 2.3. It becomes their owner, so the filter skips
        // them on later shakes.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, this::isWeakPhysicalProjectile)) {
            Vec3 away = projectile.position().subtract(this.position()).normalize();
            double speed = Math.max(0.5D, projectile.getDeltaMovement().length());
            projectile.setDeltaMovement(away.scale(speed * 1.15D).add(0.0D, 0.12D, 0.0D));
            projectile.setOwner(this);
            projectile.hasImpulse = true;
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.8D, this.getZ(),
                32, radius * 0.55D, 0.65D, radius * 0.55D, 0.16D);
        level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), this.getX(), this.getY() + 0.35D, this.getZ(),
                38, radius * 0.6D, 0.35D, radius * 0.6D, 0.12D);
        level.playSound(null, this.blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 1.25F, 0.7F);
    }

    /**
     * Only visual; the frenzy stats were already applied in activateFrenzy, and this move just
     * keeps the mob busy for 30 ticks.
     */
    private void tickFrenzyAction(ServerLevel level, int ticks) {
        if (ticks % 4 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.8D, this.getZ(),
                    7, 0.9D, 0.65D, 0.9D, 0.12D);
        }
    }

    /**
     * Pins the mob in place each tick of the stun that follows a wall crash.
     */
    private void tickStun(ServerLevel level, int ticks) {
        this.setDeltaMovement(Vec3.ZERO);
        if (ticks % 5 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 1.45D, this.getZ(),
                    4, 0.35D, 0.15D, 0.35D, 0.05D);
        }
    }

    /**
     * Ends any move, also when it is cancelled by daze. It clears burrowing first so the mob turns
     * visible and gets physics and gravity back, even if it is cut off while under ground.
     */
    private void finishAction() {
        this.setBurrowed(false);
        this.entityData.set(ACTION_STATE, ACTION_NONE);
        this.entityData.set(ACTION_TICKS, 0);
        this.chargeVictims.clear();
        this.chargeDirection = Vec3.ZERO;
    }

    /**
     * Melee swings from MeleeAttackGoal pass only while no special move runs. Damage is the
     * current attack damage, 55 at base, plus 15 in frenzy, with a light knockback when it lands.
     */
    @Override
    public boolean doHurtTarget(Entity entity) {
        LivingEntity target = ModelBonePartEntity.resolveLiving(entity);
        if (BeastDazeControl.blocksMoves(this) || !this.canAttackTarget(target) || this.getActionState() != ACTION_NONE) {
            return false;
        }
        float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE) + (this.isFrenzied() ? 15.0F : 0.0F);
        boolean hit = this.damageTarget(target, damage);
        if (hit) {
            knockAway(target, 0.55D, 0.06D);
        }
        return hit;
    }

    /**
     * Order: burrow immunity, element scaling, then the plate soak. Example: 120 damage on a plate
     * that has taken 30 leaves 60 of room, so it absorbs 60, breaks, and passes 60 to health. With
     * 40 damage instead, the plate soaks all of it and reaches 70, and no health is lost.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.isBurrowed()) {
            return false;
        }
        float adjusted = applyElementResistance(source, amount);
        int plate = plateForHit(source);
        if (plate >= 0 && this.hasPlate(plate)) {
            float remaining = Math.max(0.0F, PLATE_DURABILITY - this.plateDamage[plate]);
            float absorbed = Math.min(remaining, adjusted);
            this.plateDamage[plate] += absorbed;
            adjusted -= absorbed;
            this.emitPlateHit(plate, absorbed);
            if (this.plateDamage[plate] >= PLATE_DURABILITY - 0.001F) {
                this.breakPlate(plate);
            }
            // A hit that is fully soaked still counts as a hit: it sets the attacker as target and
            // sends entity event 2 to clients, but skips super.hurt. The 0.001 margin guards
            // against float rounding.
            if (adjusted <= 0.001F) {
                if (source.getEntity() instanceof LivingEntity attacker) {
                    this.setLastHurtByMob(attacker);
                    this.setTarget(attacker);
                }
                this.level().broadcastEntityEvent(this, (byte) 2);
                return true;
            }
        } else if (isBellyOrFlankHit(source)) {
            adjusted *= 1.2F;
        }
        return super.hurt(source, adjusted);
    }

    /**
     * The first matching group wins. The lightning damage type, LightningProjectileEntity and two
     * named area kinds take 75%; ZhenshanPalmEntity, ShanbengSealEntity, TemporaryTerrainEntity
     * and the JINGJI_TUSHENG area take 70%; SlidingWaterProjectileEntity and the SHUIREN_LIANZHAN
     * projectile take 115%. For example, 100 lightning damage becomes 75.
     */
    private float applyElementResistance(DamageSource source, float amount) {
        Entity direct = source.getDirectEntity();
        if (source.is(DamageTypes.LIGHTNING_BOLT)
                || direct instanceof LightningProjectileEntity
                || direct instanceof ElementalTechniqueAreaEntity area
                && (area.kind() == ElementalTechniqueAreaEntity.Kind.WULEI_HONGDING
                || area.kind() == ElementalTechniqueAreaEntity.Kind.JIUXIAO_FENGLEI_YU)) {
            return amount * 0.75F;
        }
        if (direct instanceof ZhenshanPalmEntity
                || direct instanceof ShanbengSealEntity
                || direct instanceof TemporaryTerrainEntity
                || direct instanceof ElementalTechniqueAreaEntity area
                && area.kind() == ElementalTechniqueAreaEntity.Kind.JINGJI_TUSHENG) {
            return amount * 0.70F;
        }
        if (direct instanceof SlidingWaterProjectileEntity
                || direct instanceof ElementalTechniqueProjectileEntity projectile
                && projectile.kind() == ElementalTechniqueProjectileEntity.Kind.SHUIREN_LIANZHAN) {
            return amount * 1.15F;
        }
        return amount;
    }

    /**
     * Picks a plate from where the damage came from, in the mob's horizontal frame. There is no
     * plate when the source has no position, comes from below 54% of the height, or lies in the
     * front cone. The rear cone gives the rear plate, and the sides give the front plate when more
     * than 0.35 forward, otherwise the middle one. A hit from straight above, with both parts 0,
     * gives the middle plate.
     */
    private int plateForHit(DamageSource source) {
        Vec3 sourcePos = source.getSourcePosition();
        if (sourcePos == null || sourcePos.y < this.getY() + this.getBbHeight() * 0.54D) {
            return -1;
        }
        Vec3 offset = sourcePos.subtract(this.position());
        Vec3 forward = horizontalLook();
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        double longitudinal = offset.dot(forward);
        double lateral = Math.abs(offset.dot(right));
        if (longitudinal > lateral * 0.62D) {
            return -1;
        }
        if (longitudinal < -lateral * 0.62D) {
            return 2;
        }
        if (longitudinal > 0.35D) {
            return 0;
        }
        return 1;
    }

    /**
     * True for sources below 52% of the height, or for ones whose sideways part is more than 1.2
     * times the forward or backward part. A source at 2 sideways and 1 ahead counts, since 2 >
     * 1.2.
     */
    private boolean isBellyOrFlankHit(DamageSource source) {
        Vec3 sourcePos = source.getSourcePosition();
        if (sourcePos == null) {
            return false;
        }
        if (sourcePos.y < this.getY() + this.getBbHeight() * 0.52D) {
            return true;
        }
        Vec3 offset = sourcePos.subtract(this.position());
        Vec3 forward = horizontalLook();
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        return Math.abs(offset.dot(right)) > Math.abs(offset.dot(forward)) * 1.2D;
    }

    /**
     * Particle counts follow the absorbed amount, limited to a range. Absorbing 60 gives 12 sparks
     * and 10 block bits, and any hit gives at least 4 and 3.
     */
    private void emitPlateHit(int plate, float absorbed) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 offset = plateOffset(plate);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, offset.x, offset.y, offset.z,
                Mth.clamp(Mth.ceil(absorbed / 5.0F), 4, 18), 0.45D, 0.35D, 0.45D, 0.09D);
        BlockState state = level.getBlockState(this.blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), offset.x, offset.y, offset.z,
                Mth.clamp(Mth.ceil(absorbed / 6.0F), 3, 14), 0.4D, 0.3D, 0.4D, 0.08D);
        level.playSound(null, this.blockPosition(), SoundEvents.STONE_HIT, SoundSource.HOSTILE, 0.7F, 0.72F + this.random.nextFloat() * 0.2F);
    }

    /**
     * Clears the plate's bit, so breaking the middle plate turns 0b111 into 0b101, and then
     * recomputes stats for the new broken count. plateDamage stays at its full value.
     */
    private void breakPlate(int plate) {
        this.entityData.set(PLATE_MASK, this.getPlateMask() & ~(1 << plate));
        this.updateCombatAttributes();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 offset = plateOffset(plate);
        BlockState state = level.getBlockState(this.blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), offset.x, offset.y, offset.z,
                42, 0.7D, 0.55D, 0.7D, 0.18D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, offset.x, offset.y, offset.z,
                28, 0.65D, 0.5D, 0.65D, 0.16D);
        level.playSound(null, this.blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 1.25F, 0.62F);
    }

    /**
     * World position for a plate's effects: 1.25 above the feet, and 0.65 ahead for the front
     * plate, 0.65 behind for the rear one, or centred for the middle.
     */
    private Vec3 plateOffset(int plate) {
        Vec3 forward = horizontalLook();
        double along = switch (plate) {
            case 0 -> 0.65D;
            case 2 -> -0.65D;
            default -> 0.0D;
        };
        return this.position().add(forward.scale(along)).add(0.0D, 1.25D, 0.0D);
    }

    /**
     * Rebuilds the stats from state alone. Speed is 0.27 × (1 + 0.04 per broken plate) × 1.25 in
     * frenzy, so three broken plates in frenzy give 0.27 × 1.12 × 1.25 = 0.378. Frenzy also sets
     * attack speed to 4.8 and lowers armor to 12.8.
     */
    private void updateCombatAttributes() {
        double brokenBonus = this.brokenPlateCount() * 0.04D;
        double frenzyBonus = this.isFrenzied() ? 1.25D : 1.0D;
        AttributeInstance movement = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.setBaseValue(BASE_SPEED * (1.0D + brokenBonus) * frenzyBonus);
        }
        AttributeInstance attackSpeed = this.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.setBaseValue(this.isFrenzied() ? 4.8D : 4.0D);
        }
        AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.setBaseValue(this.isFrenzied() ? 12.8D : 16.0D);
        }
    }

    /**
     * Every damaging move goes through here. The attack can be stopped by
     * ForcefieldCenterBehavior.interceptAttackPath between the two box centres, and then it
     * returns false, so callers skip their knockback and effects.
     */
    private boolean damageTarget(LivingEntity target, float damage) {
        if (!this.canAttackTarget(target)
                || ForcefieldCenterBehavior.interceptAttackPath(this, this.getBoundingBox().getCenter(), target.getBoundingBox().getCenter(), damage)) {
            return false;
        }
        return target.hurt(this.damageSources().mobAttack(this), damage);
    }

    /**
     * The only valid targets are living players not in creative or spectator mode, and
     * CultivationNpc instances. This predicate also filters every area query, so other mobs are
     * never hit.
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
     * Box centred on the point, reaching radius across and yRadius up and down.
     */
    private List<LivingEntity> targetsIn(Vec3 center, double radius, double yRadius) {
        AABB area = new AABB(center, center).inflate(radius, yRadius, radius);
        return this.level().getEntitiesOfClass(LivingEntity.class, area, this::canAttackTarget);
    }

    /**
     * Keeps 35% of the target's velocity and adds a level push away from this mob plus a fixed
     * lift. Setting hurtMarked makes the server send the new velocity to the client.
     */
    private void knockAway(LivingEntity target, double strength, double upward) {
        Vec3 away = target.position().subtract(this.position());
        away = new Vec3(away.x, 0.0D, away.z);
        if (away.lengthSqr() < 0.001D) {
            away = horizontalLook();
        }
        away = away.normalize().scale(strength);
        target.setDeltaMovement(target.getDeltaMovement().scale(0.35D).add(away.x, upward, away.z));
        target.hurtMarked = true;
    }

    /**
     * Level unit vector toward the target's centre; it falls back to the facing direction when
     * there is no target or the two are stacked.
     */
    private Vec3 horizontalDirectionTo(LivingEntity target) {
        if (target == null) {
            return horizontalLook();
        }
        Vec3 direction = target.getBoundingBox().getCenter().subtract(this.getBoundingBox().getCenter());
        direction = new Vec3(direction.x, 0.0D, direction.z);
        return direction.lengthSqr() < 0.001D ? horizontalLook() : direction.normalize();
    }

    /**
     * When looking straight up or down the level look vector is near zero, so the direction is
     * rebuilt from yaw alone.
     */
    private Vec3 horizontalLook() {
        Vec3 look = this.getLookAngle();
        look = new Vec3(look.x, 0.0D, look.z);
        return look.lengthSqr() < 0.001D
                ? Vec3.directionFromRotation(0.0F, this.getYRot()).normalize()
                : look.normalize();
    }

    /**
     * The ServerLevel cast works because aiStep, its only caller, runs only on the server.
     */
    private boolean canStartBurrow(LivingEntity target) {
        return target != null && !target.isInWaterOrBubble() && canBurrowAt((ServerLevel) this.level(), target.position());
    }

    /**
     * A spot is rejected if there is fluid in it or below it, if the floor block's registry path
     * contains iron, copper, metal, reinforced or vault (so copper_block fails), or if the floor
     * cannot be broken (destroy speed below 0).
     */
    private boolean canBurrowAt(ServerLevel level, Vec3 point) {
        BlockPos pos = BlockPos.containing(point);
        if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.below()).isEmpty()) {
            return false;
        }
        BlockState floor = level.getBlockState(pos.below());
        String id = BuiltInRegistries.BLOCK.getKey(floor.getBlock()).getPath();
        return !(id.contains("iron") || id.contains("copper") || id.contains("metal")
                || id.contains("reinforced") || id.contains("vault")
                || floor.getDestroySpeed(level, pos.below()) < 0.0F);
    }

    private boolean chargeWallAhead(ServerLevel level) {
        // Tests one block ahead at about knee height, 0.7 body widths plus 0.35 out. It runs after
        // destroyChargeObstructions, so blocks broken this tick are already air.
        Vec3 point = this.position().add(this.chargeDirection.scale(this.getBbWidth() * 0.7D + 0.35D)).add(0.0D, 0.55D, 0.0D);
        BlockPos pos = BlockPos.containing(point);
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !isChargeBreakable(state);
    }

    private void destroyChargeObstructions(ServerLevel level) {
        Vec3 origin = this.getBoundingBox().getCenter();
        AABB sweep = this.getBoundingBox().expandTowards(this.chargeDirection.scale(1.55D)).inflate(0.18D, 0.08D, 0.18D);
        BeastMoveBlockBreaker.breakBox(level, this, sweep, origin, 16, 6.0F);
    }

    /**
     * Leaves, blocks whose registry path contains glass, and replaceable blocks do not stop a
     * charge.
     */
    private static boolean isChargeBreakable(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("glass")
                || state.canBeReplaced();
    }

    /**
     * Only arrows and snowballs not already owned by this mob are turned back by the armor shake.
     */
    private boolean isWeakPhysicalProjectile(Projectile projectile) {
        return projectile.getOwner() != this
                && (projectile instanceof AbstractArrow || projectile instanceof Snowball);
    }

    private void emitHornCharge(ServerLevel level) {
        // Point about 1.15 ahead and 1.45 up, where the horn charges during the wind-up.
        Vec3 horn = this.position().add(horizontalLook().scale(1.15D)).add(0.0D, 1.45D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, horn.x, horn.y, horn.z, 7, 0.24D, 0.22D, 0.24D, 0.08D);
        level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), horn.x, horn.y, horn.z, 4, 0.18D, 0.18D, 0.18D, 0.04D);
    }

    private void emitChargeTrail(ServerLevel level) {
        // Floor debris is drawn 0.9 blocks behind along the charge line, so it trails the mob.
        Vec3 behind = this.position().subtract(this.chargeDirection.scale(0.9D));
        BlockState floor = level.getBlockState(this.blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor), behind.x, this.getY() + 0.2D, behind.z,
                7, 0.5D, 0.18D, 0.5D, 0.08D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.85D, this.getZ(),
                4, 0.6D, 0.35D, 0.6D, 0.04D);
    }

    /**
     * Each ray starts at a random angle and steps out by 0.42 from 0.4 to the radius, turning by
     * up to ±0.11 rad each step to look jagged. A radius of 3.0 gives 7 points per ray, with block
     * bits on about half of them.
     */
    private void emitJaggedCracks(ServerLevel level, Vec3 center, double radius, int rayCount) {
        BlockState floor = level.getBlockState(BlockPos.containing(center).below());
        for (int ray = 0; ray < rayCount; ray++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0D;
            for (double distance = 0.4D; distance <= radius; distance += 0.42D) {
                angle += (this.random.nextDouble() - 0.5D) * 0.22D;
                double x = center.x + Math.cos(angle) * distance;
                double z = center.z + Math.sin(angle) * distance;
                double y = center.y + 0.08D;
                level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), x, y, z, 1, 0.03D, 0.02D, 0.03D, 0.0D);
                if (this.random.nextBoolean()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor), x, y, z,
                            1, 0.08D, 0.08D, 0.08D, 0.04D);
                }
            }
        }
    }

    private void emitRisingRocks(ServerLevel level) {
        BlockState floor = level.getBlockState(this.blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor), this.getX(), this.getY() + 0.35D, this.getZ(),
                26, 1.0D, 0.25D, 1.0D, 0.18D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.65D, this.getZ(),
                16, 0.8D, 0.4D, 0.8D, 0.09D);
    }

    private void emitBurrowTrail(ServerLevel level) {
        BlockState floor = level.getBlockState(this.blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor), this.getX(), this.getY() + 0.12D, this.getZ(),
                8, 0.45D, 0.15D, 0.45D, 0.1D);
        if ((this.tickCount & 1) == 0) {
            level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), this.getX(), this.getY() + 0.1D, this.getZ(),
                    3, 0.35D, 0.08D, 0.35D, 0.03D);
        }
    }

    /**
     * Marks where the burrow will come up, 6 ticks before the eruption.
     */
    private void emitEruptionWarning(ServerLevel level, Vec3 point) {
        emitJaggedCracks(level, point, 2.2D, 5);
        level.playSound(null, BlockPos.containing(point), SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.HOSTILE, 0.9F, 0.65F);
    }

    private void emitEruption(ServerLevel level) {
        BlockState floor = level.getBlockState(this.blockPosition().below());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor), this.getX(), this.getY() + 0.2D, this.getZ(),
                58, 1.35D, 0.45D, 1.35D, 0.28D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.8D, this.getZ(),
                22, 0.9D, 0.75D, 0.9D, 0.14D);
        level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2F, 0.82F);
    }

    /**
     * While burrowed it is invisible, passes through blocks and does not fall, which lets
     * tickBurrow slide it level at its starting height; hurt also ignores all damage in this
     * state.
     */
    private void setBurrowed(boolean value) {
        this.entityData.set(BURROWED, value);
        this.setInvisible(value);
        this.noPhysics = value;
        this.setNoGravity(value);
        if (!value) {
            this.noPhysics = false;
            this.setNoGravity(false);
        }
    }

    public byte getActionState() { return this.entityData.get(ACTION_STATE); }
    public int getActionTicks() { return this.entityData.get(ACTION_TICKS); }
    public int getPlateMask() { return this.entityData.get(PLATE_MASK); }
    public boolean hasPlate(int index) { return (this.getPlateMask() & (1 << index)) != 0; }
    public boolean hasAnyPlate() { return this.getPlateMask() != 0; }
    /**
     * Counts only the three plate bits: 0b101 gives 3 - 2 = 1 broken.
     */
    public int brokenPlateCount() { return 3 - Integer.bitCount(this.getPlateMask() & ALL_PLATES); }
    public boolean isFrenzied() { return this.entityData.get(FRENZIED); }
    public boolean isBurrowed() { return this.entityData.get(BURROWED); }
    public String cultivationRealm() { return "筑基中期"; }

    /**
     * Saves plates, cooldowns and frenzy. The running move, charge victims and the stored
     * directions are not saved, and loading resets to idle.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("PlateMask", this.getPlateMask());
        tag.putFloat("FrontPlateDamage", this.plateDamage[0]);
        tag.putFloat("MiddlePlateDamage", this.plateDamage[1]);
        tag.putFloat("RearPlateDamage", this.plateDamage[2]);
        tag.putInt("ClawCooldown", this.clawCooldown);
        tag.putInt("ChargeCooldown", this.chargeCooldown);
        tag.putInt("StompCooldown", this.stompCooldown);
        tag.putInt("VolleyCooldown", this.volleyCooldown);
        tag.putInt("BurrowCooldown", this.burrowCooldown);
        tag.putInt("ShakeCooldown", this.shakeCooldown);
        tag.putBoolean("FrenzyTriggered", this.frenzyTriggered);
        tag.putInt("FrenzyTicks", this.frenzyTicks);
        tag.putBoolean("Frenzied", this.isFrenzied());
    }

    /**
     * Missing keys read as 0 or false, but a missing mask means all plates are intact. Values are
     * masked or clamped into range, and frenzy stays on only if ticks remain. Burrow effects and
     * the move are cleared so a save made under ground does not reload invisible and without
     * physics, then the stats are rebuilt from plates and frenzy.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(PLATE_MASK, tag.contains("PlateMask") ? tag.getInt("PlateMask") & ALL_PLATES : ALL_PLATES);
        this.plateDamage[0] = Mth.clamp(tag.getFloat("FrontPlateDamage"), 0.0F, PLATE_DURABILITY);
        this.plateDamage[1] = Mth.clamp(tag.getFloat("MiddlePlateDamage"), 0.0F, PLATE_DURABILITY);
        this.plateDamage[2] = Mth.clamp(tag.getFloat("RearPlateDamage"), 0.0F, PLATE_DURABILITY);
        this.clawCooldown = Math.max(0, tag.getInt("ClawCooldown"));
        this.chargeCooldown = Math.max(0, tag.getInt("ChargeCooldown"));
        this.stompCooldown = Math.max(0, tag.getInt("StompCooldown"));
        this.volleyCooldown = Math.max(0, tag.getInt("VolleyCooldown"));
        this.burrowCooldown = Math.max(0, tag.getInt("BurrowCooldown"));
        this.shakeCooldown = Math.max(0, tag.getInt("ShakeCooldown"));
        this.frenzyTriggered = tag.getBoolean("FrenzyTriggered");
        this.frenzyTicks = Math.max(0, tag.getInt("FrenzyTicks"));
        this.entityData.set(FRENZIED, tag.getBoolean("Frenzied") && this.frenzyTicks > 0);
        this.entityData.set(BURROWED, false);
        this.entityData.set(ACTION_STATE, ACTION_NONE);
        this.entityData.set(ACTION_TICKS, 0);
        this.setInvisible(false);
        this.noPhysics = false;
        this.setNoGravity(false);
        this.updateCombatAttributes();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 3 ticks. Death comes first, then the synced move; when idle, the walk clip
        // becomes the run clip in frenzy while moving, and idle plays when standing still.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (this.isDeadOrDying()) return state.setAndContinue(DEATH_ANIM);
            return switch (this.getActionState()) {
                case ACTION_CLAW_SLAM -> state.setAndContinue(CLAW_ANIM);
                case ACTION_HORN_CHARGE -> state.setAndContinue(CHARGE_ANIM);
                case ACTION_STONE_STOMP -> state.setAndContinue(STOMP_ANIM);
                case ACTION_ROCK_VOLLEY -> state.setAndContinue(VOLLEY_ANIM);
                case ACTION_BURROW -> state.setAndContinue(BURROW_ANIM);
                case ACTION_ARMOR_SHAKE -> state.setAndContinue(SHAKE_ANIM);
                case ACTION_FRENZY -> state.setAndContinue(FRENZY_ANIM);
                case ACTION_STUN -> state.setAndContinue(STUN_ANIM);
                default -> state.isMoving()
                        ? state.setAndContinue(this.isFrenzied() ? RUN_ANIM : WALK_ANIM)
                        : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
