/*
 * Runs a boss beetle whose server-side AI in aiStep picks one timed action at a time (rift clamp,
 * crystal rain or teleport), plus a bite that starts after a landed melee hit, and stores it in
 * synced entity data so clients see the same state. tickCurrentAction counts the synced tick
 * counter down and calls the matching handler at fixed remaining-tick values, then finishAction
 * returns to ACTION_NONE. Every tick, on both sides, updateBoneHitboxes poses eleven part hitboxes
 * from a clip chosen by the same action state and timed from elapsed ticks. hurt scales incoming
 * damage by hit direction and projectile type, may deflect projectiles, and can set
 * teleportRequested, which the next ability check consumes. Cooldowns and the enraged flag persist
 * in NBT, while any running action is cleared on load.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Multi-bone boss beetle with a bite, a vertical rift clamp, a crystal projectile rain and a
 * short teleport. It uses animation-driven PartEntity hitboxes that follow the model bones.
 */
public final class KongmingBeetleEntity extends Monster implements GeoEntity {
    /**
     * Scale handed to ModelBoneHitboxPose.root when the part hitboxes are posed.
     */
    public static final float MODEL_SCALE = 1.0F;

    /**
     * Current action id, synced so the client animation controller and client-side hitbox posing
     * follow the server's choice; ACTION_NONE means the beetle is free to start a new ability.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE =
            SynchedEntityData.defineId(KongmingBeetleEntity.class, EntityDataSerializers.BYTE);
    /**
     * Ticks left in the current action; tickCurrentAction counts it down, and each action's length
     * minus this value gives the elapsed time used for the hitbox clip.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS =
            SynchedEntityData.defineId(KongmingBeetleEntity.class, EntityDataSerializers.INT);
    /**
     * Synced so the client-only particle code in tick can show the enraged effects; it is set once
     * health falls to 35% or below, or from saved data.
     */
    private static final EntityDataAccessor<Boolean> ENRAGED =
            SynchedEntityData.defineId(KongmingBeetleEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Action ids stored in ACTION_STATE; the switches and the animation controller map each id to
     * its handler, clip and animation, and any other value falls to their default branches.
     */
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_BITE = 1;
    private static final byte ACTION_RIFT = 3;
    private static final byte ACTION_CRYSTAL_RAIN = 4;
    private static final byte ACTION_TELEPORT = 5;

    /**
     * Action lengths in ticks; divided by 20 they match the clip lengths in seconds, e.g.
     * RIFT_TICKS 32 / 20 = 1.6, the length given to RIFT_HITBOX, and CRYSTAL_RAIN_TICKS 42 / 20 =
     * 2.1 for CRYSTAL_HITBOX.
     */
    private static final int BITE_TICKS = 12;
    private static final int RIFT_TICKS = 32;
    private static final int CRYSTAL_RAIN_TICKS = 42;
    private static final int TELEPORT_TICKS = 16;
    /**
     * Base values for the movement attribute; enterEnragedState and readAdditionalSaveData switch
     * the attribute between these two.
     */
    private static final double BASE_MOVE_SPEED = 0.22D;
    private static final double ENRAGED_MOVE_SPEED = 0.30D;
    /**
     * Flat damage dealt by performRiftCollapse to every valid target in its box, independent of
     * the ATTACK_DAMAGE attribute.
     */
    private static final float RIFT_DAMAGE = 115.0F;

    /**
     * Looping animations the controller chooses when no action is running, walk when the animation
     * state reports movement.
     */
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop(
            "animation.immortal_cultivation_mod.kongming_beetle.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop(
            "animation.immortal_cultivation_mod.kongming_beetle.walk");
    /**
     * One-shot action animations; the controller keeps requesting the one matching ACTION_STATE
     * for as long as that action lasts.
     */
    private static final RawAnimation BITE_ANIM = RawAnimation.begin().thenPlay(
            "animation.immortal_cultivation_mod.kongming_beetle.bite");
    private static final RawAnimation RIFT_ANIM = RawAnimation.begin().thenPlay(
            "animation.immortal_cultivation_mod.kongming_beetle.rift_clamp");
    private static final RawAnimation CRYSTAL_RAIN_ANIM = RawAnimation.begin().thenPlay(
            "animation.immortal_cultivation_mod.kongming_beetle.crystal_rain");
    private static final RawAnimation TELEPORT_ANIM = RawAnimation.begin().thenPlay(
            "animation.immortal_cultivation_mod.kongming_beetle.teleport");
    /**
     * Death plays once and holds its final pose; the controller checks for death before looking at
     * any action.
     */
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin().thenPlayAndHold(
            "animation.immortal_cultivation_mod.kongming_beetle.death");

    /**
     * Server-side hitbox clips used only to pose the part hitboxes; each is given a length in
     * seconds and a looping flag, and updateBoneHitboxes asks every clip for each bone's motion by
     * name, including bones the clip does not list.
     */
    private static final BoneHitboxAnimation.Clip IDLE_HITBOX = BoneHitboxAnimation.clip(2.0F, true,
            BoneHitboxAnimation.positionAndRotation("body",
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 1.0F, 0.2F, 2.0F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("crystal_cluster", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -4.0F, 1.0F, 4.0F, 2.0F, -4.0F),
                    BoneHitboxAnimation.ZERO));

    /**
     * Walk clip, 0.8 s and looping: legs on opposite sides swing with opposite signs, and the body
     * bobs up twice per cycle, so the leg hitboxes move while the beetle walks.
     */
    private static final BoneHitboxAnimation.Clip WALK_HITBOX = BoneHitboxAnimation.clip(0.8F, true,
            BoneHitboxAnimation.positionAndRotation("body",
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.2F, 0.35F, 0.4F, 0.0F,
                            0.6F, 0.35F, 0.8F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("front_left_leg", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 24.0F, 0.4F, -24.0F, 0.8F, 24.0F)),
            BoneHitboxAnimation.rotation("front_right_leg", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -24.0F, 0.4F, 24.0F, 0.8F, -24.0F)),
            BoneHitboxAnimation.rotation("mid_left_leg", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -20.0F, 0.4F, 20.0F, 0.8F, -20.0F)),
            BoneHitboxAnimation.rotation("mid_right_leg", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 20.0F, 0.4F, -20.0F, 0.8F, 20.0F)),
            BoneHitboxAnimation.rotation("back_left_leg", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 24.0F, 0.4F, -24.0F, 0.8F, 24.0F)),
            BoneHitboxAnimation.rotation("back_right_leg", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, -24.0F, 0.4F, 24.0F, 0.8F, -24.0F)));

    /**
     * Rift clip: the mandibles open to plus or minus 38 degrees by 0.45 s, hold until 1.1 s and
     * close at 1.6 s; 1.1 s is 22 ticks in, the same moment tickRiftClamp sees 10 ticks left and
     * collapses the rift.
     */
    private static final BoneHitboxAnimation.Clip RIFT_HITBOX = BoneHitboxAnimation.clip(1.6F, false,
            BoneHitboxAnimation.rotation("left_mandible", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.45F, -38.0F, 1.1F, -38.0F, 1.6F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("right_mandible", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.45F, 38.0F, 1.1F, 38.0F, 1.6F, 0.0F),
                    BoneHitboxAnimation.ZERO));

    /**
     * Crystal rain clip: the body rocks until 1.3 s while the crystal cluster turns a full 360
     * degrees over 2.1 s, the whole action length.
     */
    private static final BoneHitboxAnimation.Clip CRYSTAL_HITBOX = BoneHitboxAnimation.clip(2.1F, false,
            BoneHitboxAnimation.rotation("body",
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 0.25F, -5.0F, 0.5F, 5.0F,
                            0.75F, -5.0F, 1.0F, 5.0F, 1.3F, 0.0F),
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("crystal_cluster", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 0.0F, 1.1F, 180.0F, 2.1F, 360.0F),
                    BoneHitboxAnimation.ZERO));

    /**
     * Teleport clip scales the root bone, squeezing one axis to 0.08 and stretching another to
     * 1.18 between 0.35 and 0.45 s, then restoring both by 0.8 s; 0.4 s is 8 ticks in, when
     * tickTeleport moves the beetle.
     */
    private static final BoneHitboxAnimation.Clip TELEPORT_HITBOX = BoneHitboxAnimation.clip(0.8F, false,
            BoneHitboxAnimation.scaleAndRotation("root", BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO, BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(0.0F, 1.0F, 0.35F, 0.08F, 0.45F, 0.08F, 0.8F, 1.0F),
                    BoneHitboxAnimation.curve(0.0F, 1.0F, 0.35F, 1.18F, 0.45F, 1.18F, 0.8F, 1.0F),
                    BoneHitboxAnimation.curve(0.0F, 1.0F, 0.35F, 1.0F, 0.45F, 1.0F, 0.8F, 1.0F)));

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Part hitboxes, one per tracked bone, each built with its own width and height;
     * updateBoneHitboxes moves their centers every tick.
     */
    private final ModelBonePartEntity<KongmingBeetleEntity> bodyPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> headPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> crystalPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> leftShellPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> rightShellPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> frontLeftLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> frontRightLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> midLeftLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> midRightLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> backLeftLegPart;
    private final ModelBonePartEntity<KongmingBeetleEntity> backRightLegPart;
    /**
     * The same parts in a fixed order; an entry's index fixes its entity id in setId, and this
     * array is what getParts hands to the multipart system.
     */
    private final ModelBonePartEntity<?>[] boneParts;

    /**
     * Ability cooldowns in ticks, counted down once per server aiStep while the beetle is not
     * dazed, and saved to NBT.
     */
    private int riftCooldown;
    private int crystalRainCooldown;
    private int teleportCooldown;
    /**
     * Set by hurt after a damaging hit; the next ability check consumes it whether or not a
     * destination is found.
     */
    private boolean teleportRequested;
    /**
     * Picked when the teleport starts and checked again at the jump tick; cleared after the jump,
     * on a failed check, or when the action ends.
     */
    private Vec3 teleportDestination;
    /**
     * Explosion dedupe: a hit from the same DamageSource object in the same game tick is ignored;
     * starting at Long.MIN_VALUE means the first explosion never matches.
     */
    private DamageSource lastExplosionDamageSource;
    private long lastExplosionDamageTick = Long.MIN_VALUE;

    public KongmingBeetleEntity(EntityType<? extends KongmingBeetleEntity> type, Level level) {
        super(type, level);
        bodyPart = new ModelBonePartEntity<>(this, "body", 1.45F, 0.72F);
        headPart = new ModelBonePartEntity<>(this, "head", 0.86F, 0.58F);
        crystalPart = new ModelBonePartEntity<>(this, "crystal_cluster", 0.62F, 0.62F);
        leftShellPart = new ModelBonePartEntity<>(this, "left_shell", 0.76F, 0.62F);
        rightShellPart = new ModelBonePartEntity<>(this, "right_shell", 0.76F, 0.62F);
        frontLeftLegPart = new ModelBonePartEntity<>(this, "front_left_leg", 0.62F, 0.25F);
        frontRightLegPart = new ModelBonePartEntity<>(this, "front_right_leg", 0.62F, 0.25F);
        midLeftLegPart = new ModelBonePartEntity<>(this, "mid_left_leg", 0.66F, 0.25F);
        midRightLegPart = new ModelBonePartEntity<>(this, "mid_right_leg", 0.66F, 0.25F);
        backLeftLegPart = new ModelBonePartEntity<>(this, "back_left_leg", 0.62F, 0.25F);
        backRightLegPart = new ModelBonePartEntity<>(this, "back_right_leg", 0.62F, 0.25F);
        boneParts = new ModelBonePartEntity<?>[] {bodyPart, headPart,
                crystalPart, leftShellPart, rightShellPart, frontLeftLegPart, frontRightLegPart,
                midLeftLegPart, midRightLegPart, backLeftLegPart, backRightLegPart};
        // Reserves one id for the beetle plus one per part in a single step. Example: if the
        // counter reads 100, it advances to 112, the beetle takes 101 and setId gives the eleven
        // parts 102 to 112, so no other entity takes an id in that range.
        setId(ENTITY_COUNTER.getAndAdd(boneParts.length + 1) + 1);
        // Turns off frustum culling for the beetle, so the model still draws when its normal box
        // is off screen.
        noCulling = true;
        xpReward = 180;
        // Poses the parts at once, so they are placed before the first tick.
        updateBoneHitboxes();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // setId can run before boneParts is assigned in the constructor, so the part loop is
        // skipped then; the constructor calls setId again once the array exists.
        if (boneParts == null) {
            return;
        }
        // Part ids follow the beetle's id in array order: body gets id + 1, head id + 2, and so on
        // up to id + 11.
        for (int index = 0; index < boneParts.length; index++) {
            boneParts[index].setId(id + index + 1);
        }
    }

    /**
     * Attribute values for registration; MOVEMENT_SPEED starts at BASE_MOVE_SPEED and is later
     * changed only through the attribute's base value.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1200.0D)
                .add(Attributes.ATTACK_DAMAGE, 90.0D)
                .add(Attributes.ARMOR, 22.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0D)
                .add(Attributes.MOVEMENT_SPEED, BASE_MOVE_SPEED)
                .add(Attributes.FOLLOW_RANGE, 42.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85D);
    }

    public static boolean checkKongmingSpawnRules(EntityType<KongmingBeetleEntity> type,
            ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Mob.checkMobSpawnRules(type, level, spawnType, pos, random)) {
            return false;
        }
        // Spawners, spawn eggs and commands skip the depth, light and chance rules below, but they
        // still need the general mob rules and the floor and fluid checks.
        boolean ceremonialSpawn = spawnType == MobSpawnType.SPAWNER
                || spawnType == MobSpawnType.SPAWN_EGG
                || spawnType == MobSpawnType.COMMAND;
        // Natural spawns must be at least 10 blocks below sea level, at light 7 or less, and pass
        // a 1-in-5 roll; with sea level 63, y 53 passes and y 54 fails.
        if (!ceremonialSpawn
                && (pos.getY() > level.getSeaLevel() - 10
                || level.getMaxLocalRawBrightness(pos) > 7
                || random.nextInt(5) != 0)) {
            return false;
        }
        // Needs a sturdy top face under the feet and no fluid in the two blocks the beetle stands
        // in.
        BlockPos floor = pos.below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; MeleeAttackGoal drives ordinary melee, and each landed hit starts the
        // bite action in doHurtTarget.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.68D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 14.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Only players and CultivationNpc are auto-targeted, matching canUseAbilityOn;
        // HurtByTargetGoal can still aim at other attackers, but abilities ignore them.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are no action, zero ticks and not enraged.
        builder.define(ACTION_STATE, ACTION_NONE);
        builder.define(ACTION_TICKS, 0);
        builder.define(ENRAGED, false);
    }

    @Override
    public void tick() {
        super.tick();
        // Hitboxes are repositioned on both sides every tick, after super.tick has moved the
        // beetle, so the parts follow this tick's position and the synced action state.
        updateBoneHitboxes();
        // Everything after this point is client-side visuals for a living beetle.
        if (!level().isClientSide() || !isAlive()) {
            return;
        }
        // Every 4th tick one dark particle circles the beetle; the orbit angle grows 0.18 rad per
        // tick, or 0.33 when enraged, which also widens the radius to 0.95.
        if ((tickCount & 3) == 0) {
            double orbit = tickCount * (isEnraged() ? 0.33D : 0.18D);
            double radius = isEnraged() ? 0.95D : 0.72D;
            level().addParticle(ModParticles.METHOD_QI_DARK.get(),
                    getX() + Math.cos(orbit) * radius,
                    getY() + 0.72D + Math.sin(orbit * 0.5D) * 0.20D,
                    getZ() + Math.sin(orbit) * radius, 0.0D, 0.012D, 0.0D);
        }
        // Enraged beetles also shed portal particles every other tick from a 1.8-block-wide box
        // around the body.
        if (isEnraged() && (tickCount & 1) == 0) {
            level().addParticle(ParticleTypes.REVERSE_PORTAL,
                    getX() + (random.nextDouble() - 0.5D) * 1.8D,
                    getY() + 0.25D + random.nextDouble() * 0.90D,
                    getZ() + (random.nextDouble() - 0.5D) * 1.8D, 0.0D, 0.02D, 0.0D);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Ability logic runs only on the server and stops once the beetle is dead.
        if (level().isClientSide || !isAlive()) {
            return;
        }
        // While dazed, any running action is cancelled and a pending teleport is dropped;
        // cooldowns do not tick either, because this return comes before decrementCooldowns.
        if (BeastDazeControl.blocksMoves(this)) {
            finishAction(getActionState());
            teleportRequested = false;
            return;
        }
        decrementCooldowns();
        // Enrage triggers once, at 35% health: 420 of the default 1200 max health.
        if (!isEnraged() && getHealth() <= getMaxHealth() * 0.35F) {
            enterEnragedState();
        }
        // A running action takes the whole step, and no new ability is considered until
        // finishAction resets the state.
        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
            return;
        }
        // Abilities are rolled only every 6th tick, offset by entity id so several beetles do not
        // all roll on the same tick.
        if (((tickCount + getId()) % 6) != 0) {
            return;
        }
        LivingEntity target = getTarget();
        if (!canUseAbilityOn(target)) {
            return;
        }
        double distanceSquared = distanceToSqr(target);
        // A requested teleport comes before the other abilities. Its cooldown, 120 ticks or 75
        // when enraged, is set as it starts; if no spot is found the request is still dropped and
        // the step goes on to the rift and crystal rolls.
        if (teleportRequested && teleportCooldown <= 0) {
            Vec3 destination = findTeleportDestination(target);
            if (destination != null) {
                teleportDestination = destination;
                teleportRequested = false;
                teleportCooldown = isEnraged() ? 75 : 120;
                beginAction(ACTION_TELEPORT, TELEPORT_TICKS);
                return;
            }
            teleportRequested = false;
        }
        // The rift needs the target 2 to 8.5 blocks away (4 and 72.25 are squared distances), in
        // line of sight, and a 28% roll on each eligible check.
        if (riftCooldown <= 0 && distanceSquared >= 4.0D && distanceSquared <= 72.25D
                && hasLineOfSight(target) && random.nextFloat() < 0.28F) {
            riftCooldown = isEnraged() ? 78 : 120;
            beginAction(ACTION_RIFT, RIFT_TICKS);
            return;
        }
        // Crystal rain covers 3 to 16 blocks (squares 9 and 256) with a 24% roll; it is tried only
        // when the rift did not start on this check.
        if (crystalRainCooldown <= 0 && distanceSquared >= 9.0D && distanceSquared <= 256.0D
                && hasLineOfSight(target) && random.nextFloat() < 0.24F) {
            crystalRainCooldown = isEnraged() ? 105 : 155;
            beginAction(ACTION_CRYSTAL_RAIN, CRYSTAL_RAIN_TICKS);
        }
    }

    private void decrementCooldowns() {
        if (riftCooldown > 0) {
            riftCooldown--;
        }
        if (crystalRainCooldown > 0) {
            crystalRainCooldown--;
        }
        if (teleportCooldown > 0) {
            teleportCooldown--;
        }
    }

    /**
     * Runs one tick of the current action. The count it reads is the value before this tick's
     * decrement, so an action begun with N ticks runs for N aiSteps, and the handlers see N down
     * to 1.
     */
    private void tickCurrentAction() {
        int ticks = getActionTicks();
        byte action = getActionState();
        LivingEntity target = getTarget();
        // Holds the beetle mostly in place during actions: pathing stops and horizontal velocity
        // is cut to 20% each tick, while vertical velocity is left untouched.
        getNavigation().stop();
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.20D, motion.y, motion.z * 0.20D);
        if (canUseAbilityOn(target)) {
            lookAt(target, 28.0F, 28.0F);
        }
        // The handlers need server particle and entity methods; ACTION_BITE has no handler and
        // just runs out its BITE_TICKS.
        if (level() instanceof ServerLevel level) {
            switch (action) {
                case ACTION_RIFT -> tickRiftClamp(level, target, ticks);
                case ACTION_CRYSTAL_RAIN -> tickCrystalRain(level, target, ticks);
                case ACTION_TELEPORT -> tickTeleport(level, ticks);
                default -> {
                }
            }
        }
        // The last tick finishes the action; otherwise the synced count drops by one.
        if (ticks <= 1) {
            finishAction(action);
        } else {
            entityData.set(ACTION_TICKS, ticks - 1);
        }
    }

    /**
     * Rift clamp: two vertical rifts stand on either side of the target, across the line from the
     * beetle, and close in as the count drops.
     */
    private void tickRiftClamp(ServerLevel level, LivingEntity target, int ticks) {
        if (!canUseAbilityOn(target)) {
            return;
        }
        Vec3 center = target.getBoundingBox().getCenter();
        Vec3 toTarget = center.subtract(getBoundingBox().getCenter());
        // Rotating the horizontal direction by 90 degrees gives the side axis; when the target is
        // straight above or below, that axis is near zero and the x axis is used instead.
        Vec3 right = new Vec3(-toTarget.z, 0.0D, toTarget.x);
        if (right.lengthSqr() < 0.001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        // Half-gap between the rifts: 32 ticks left gives 1.0 × 2.25 = 2.25 blocks, 16 gives
        // 1.125, and from 8 down it stays at the 0.25 floor, 0.5625 blocks.
        double separation = Math.max(0.25D, ticks / (double) RIFT_TICKS) * 2.25D;
        Vec3 leftRift = center.add(right.scale(separation));
        Vec3 rightRift = center.subtract(right.scale(separation));
        emitVerticalRift(level, leftRift, target.getBbHeight() + 0.45D);
        emitVerticalRift(level, rightRift, target.getBbHeight() + 0.45D);
        Vec3 pull = center.subtract(target.getBoundingBox().getCenter());
        // Damps the target's velocity to 45% each tick while it is held between the rifts.
        target.setDeltaMovement(target.getDeltaMovement().scale(0.45D).add(pull.scale(0.25D)));
        // The collapse fires once, with 10 ticks left (22 ticks in); it is skipped if the target
        // is invalid on that tick, because of the early return above.
        if (ticks == 10) {
            performRiftCollapse(level, center);
        }
    }

    /**
     * Hits every valid target near the collapse point, not just the clamped one, then breaks
     * blocks around it and plays the effects.
     */
    private void performRiftCollapse(ServerLevel level, Vec3 center) {
        // The box reaches 2.6 blocks out horizontally and 1.8 vertically from the center, 5.2 ×
        // 3.6 × 5.2 in all.
        AABB area = new AABB(center, center).inflate(2.6D, 1.8D, 2.6D);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, this::canUseAbilityOn)) {
            // Targets whose path from the beetle is intercepted by a forcefield take no damage,
            // pull or effects.
            if (!damageAcrossForcefield(target, RIFT_DAMAGE)) {
                continue;
            }
            target.hurt(damageSources().mobAttack(this), RIFT_DAMAGE);
            Vec3 pull = center.subtract(target.getBoundingBox().getCenter());
            if (pull.lengthSqr() > 0.001D) {
                target.setDeltaMovement(target.getDeltaMovement().scale(0.20D)
                        .add(pull.normalize().scale(0.78D)));
            }
            // Amplifier 4 is level V of the slow, lasting 32 ticks; the daze lasts 12 ticks.
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 32, 4, false, true, true));
            target.addEffect(new MobEffectInstance(ModEffects.DAZE, 12, 0, false, true, true));
        }
        BeastMoveBlockBreaker.breakSphere(level, this, center, 2.4D, 1.6D, 24, 5.0F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                65, 1.6D, 1.0D, 1.6D, 0.42D);
        level.sendParticles(ModParticles.METHOD_QI_DARK.get(), center.x, center.y, center.z,
                36, 1.2D, 0.8D, 1.2D, 0.13D);
        // A null player sends the sound to every nearby player, including those who were hit.
        level.playSound(null, BlockPos.containing(center), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.HOSTILE, 1.2F, 0.62F);
    }

    /**
     * Crystal rain timing over 42 ticks: charge particles above the shell on even counts 42 to 28,
     * a chime at 27, and the volley at 20, which is 22 ticks in; the remaining ticks are recovery.
     */
    private void tickCrystalRain(ServerLevel level, LivingEntity target, int ticks) {
        Vec3 shell = position().add(0.0D, 1.05D, 0.0D);
        if (ticks >= 27 && (ticks % 2) == 0) {
            level.sendParticles(ModParticles.METHOD_QI_DARK.get(), shell.x, shell.y, shell.z,
                    10, 0.72D, 0.25D, 0.72D, 0.06D);
            level.sendParticles(ParticleTypes.ENCHANT, shell.x, shell.y, shell.z,
                    8, 0.55D, 0.20D, 0.55D, 0.18D);
        }
        if (ticks == 27) {
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.HOSTILE, 1.3F, 0.52F);
        }
        // The volley is lost if the target is invalid on that exact tick.
        if (ticks == 20 && canUseAbilityOn(target)) {
            launchCrystalRain(level, target);
        }
    }

    /**
     * Spawns 4 to 8 crystal projectiles (4 + nextInt(5)) above the target, each under its own rift
     * and aimed down at the target area.
     */
    private void launchCrystalRain(ServerLevel level, LivingEntity target) {
        int count = 4 + random.nextInt(5);
        Vec3 center = target.position();
        for (int index = 0; index < count; index++) {
            double angle = random.nextDouble() * (float) (Math.PI * 2.0D);
            // The first crystal falls from straight above the target; the rest start 0.7 to 3.3
            // blocks out at a random angle.
            double radius = index == 0 ? 0.0D : 0.7D + random.nextDouble() * 2.6D;
            double x = center.x + Math.cos(angle) * radius;
            // Spawn height is 5 to 8 blocks above the target's feet; its rift sits 0.4 higher.
            double y = center.y + 5.0D + random.nextDouble() * 3.0D;
            double z = center.z + Math.sin(angle) * radius;
            Vec3 rift = new Vec3(x, y + 0.4D, z);
            emitVerticalRift(level, rift, 1.1D);
            KongmingCrystalProjectileEntity projectile = new KongmingCrystalProjectileEntity(level, this);
            projectile.setPos(x, y, z);
            // The aim point lies within 1.1 blocks of the target's feet on each horizontal axis,
            // at 35% of its height, so the crystals scatter around the target instead of
            // converging on one spot.
            Vec3 aim = center.add((random.nextDouble() - 0.5D) * 2.2D,
                    target.getBbHeight() * 0.35D,
                    (random.nextDouble() - 0.5D) * 2.2D);
            Vec3 direction = aim.subtract(projectile.position());
            // shoot normalizes the direction, so only its heading counts; 0.95 is the speed and
            // 4.0 the random spread.
            projectile.shoot(direction.x, direction.y, direction.z, 0.95F, 4.0F);
            level.addFreshEntity(projectile);
        }
        level.playSound(null, target.blockPosition(), SoundEvents.SHULKER_SHOOT,
                SoundSource.HOSTILE, 1.0F, 0.62F);
    }

    /**
     * Teleport timing over 16 ticks: portal particles from 16 to 9 narrow horizontally as the
     * count drops, the jump happens at 8, and the remaining ticks finish the action.
     */
    private void tickTeleport(ServerLevel level, int ticks) {
        Vec3 center = getBoundingBox().getCenter();
        if (ticks >= 9) {
            // Squeeze factor: 16 ticks left gives (16 - 8) / 8 = 1.0, and 9 gives 0.125.
            double squeeze = Math.max(0.05D, (ticks - 8) / 8.0D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                    12, 0.55D * squeeze, 0.55D, 0.55D * squeeze, 0.08D);
        }
        if (ticks != 8 || teleportDestination == null) {
            return;
        }
        // The world may have changed in the 8 ticks since the spot was picked, so the forcefield
        // route and free space are checked again; a failed check cancels the jump without
        // refunding the cooldown.
        if (CenterEffectSupport.isForcefieldRouteBlocked(this, center, teleportDestination)
                || !canOccupy(level, teleportDestination)) {
            teleportDestination = null;
            return;
        }
        Vec3 old = position();
        teleportTo(teleportDestination.x, teleportDestination.y, teleportDestination.z);
        // Rifts mark both the old spot and the new one.
        emitVerticalRift(level, old.add(0.0D, 0.55D, 0.0D), 1.75D);
        emitVerticalRift(level, teleportDestination.add(0.0D, 0.55D, 0.0D), 1.75D);
        level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.HOSTILE, 1.05F, 0.72F);
        teleportDestination = null;
    }

    /**
     * Looks for a landing spot 5 to 8 blocks out to one side, across the target direction, on a
     * randomly chosen side and within 0.6 rad (about 34 degrees) either way. Each of 12 attempts
     * scans six heights, from 2 above down to 3 below the beetle's block; null means nothing fit.
     */
    private Vec3 findTeleportDestination(LivingEntity target) {
        Vec3 toTarget = horizontalDirectionTo(target);
        Vec3 side = new Vec3(-toTarget.z, 0.0D, toTarget.x);
        if (side.lengthSqr() < 0.5D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        if (random.nextBoolean()) {
            side = side.scale(-1.0D);
        }
        for (int attempt = 0; attempt < 12; attempt++) {
            double distance = 5.0D + random.nextDouble() * 3.0D;
            double angle = (random.nextDouble() - 0.5D) * 1.2D;
            Vec3 direction = side.yRot((float) angle).normalize();
            double x = getX() + direction.x * distance;
            double z = getZ() + direction.z * distance;
            int originY = blockPosition().getY();
            for (int yOffset = 2; yOffset >= -3; yOffset--) {
                BlockPos feet = BlockPos.containing(x, originY + yOffset, z);
                BlockPos floor = feet.below();
                // A spot needs a sturdy top face on its floor and no fluid at feet or head height.
                if (!level().getBlockState(floor).isFaceSturdy(level(), floor, Direction.UP)
                        || !level().getFluidState(feet).isEmpty()
                        || !level().getFluidState(feet.above()).isEmpty()) {
                    continue;
                }
                Vec3 destination = Vec3.atBottomCenterOf(feet);
                // It is accepted only if the space check passes and no forcefield blocks the
                // straight route from the beetle's current center.
                if (canOccupy(level(), destination)
                        && !CenterEffectSupport.isForcefieldRouteBlocked(this,
                        getBoundingBox().getCenter(), destination)) {
                    return destination;
                }
            }
        }
        return null;
    }

    /**
     * Space check for a standing spot: a 1.64 × 1.15 × 1.64 box rising from the destination must
     * pass level.noCollision for this entity.
     */
    private boolean canOccupy(Level level, Vec3 destination) {
        AABB box = new AABB(destination.x - 0.82D, destination.y, destination.z - 0.82D,
                destination.x + 0.82D, destination.y + 1.15D, destination.z + 0.82D);
        return level.noCollision(this, box);
    }

    /**
     * Draws a vertical line of particles centered on center. Points are max(5, ceil(height × 7)):
     * height 1.75 gives 13 points, spread from 0.875 below the center to 0.875 above.
     */
    private void emitVerticalRift(ServerLevel level, Vec3 center, double height) {
        int points = Math.max(5, Mth.ceil(height * 7.0D));
        for (int index = 0; index < points; index++) {
            double y = center.y - height * 0.5D + (height * index) / Math.max(1, points - 1);
            level.sendParticles(ModParticles.METHOD_QI_DARK.get(), center.x, y, center.z,
                    1, 0.025D, 0.02D, 0.025D, 0.0D);
            // (index & 2) == 0 picks indexes 0, 1, 4, 5, 8, 9, 12 and so on, so portal particles
            // appear in pairs along the line.
            if ((index & 2) == 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, y, center.z,
                        1, 0.04D, 0.02D, 0.04D, 0.01D);
            }
        }
    }

    /**
     * True when no forcefield intercepts the straight path between the two centers; the damage
     * amount is passed along to the interception check.
     */
    private boolean damageAcrossForcefield(LivingEntity target, float damage) {
        return !ForcefieldCenterBehavior.interceptAttackPath(this, getBoundingBox().getCenter(),
                target.getBoundingBox().getCenter(), damage);
    }

    /**
     * Ability filter shared by aiStep, the action handlers and the collapse box: the target must
     * be alive, not this beetle, a player or CultivationNpc, and not allied.
     */
    private boolean canUseAbilityOn(LivingEntity target) {
        return target != null && target.isAlive() && target != this
                && (target instanceof Player || target instanceof CultivationNpc)
                && !isAlliedTo(target);
    }

    /**
     * Flat unit direction toward the target; it falls back to the look direction, then to +z, when
     * the flat vector is near zero, so callers always get a usable axis.
     */
    private Vec3 horizontalDirectionTo(LivingEntity target) {
        Vec3 direction = target.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D);
        if (direction.lengthSqr() < 0.001D) {
            direction = getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        }
        return direction.lengthSqr() < 0.001D
                ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    /**
     * Only the flag and base speed change here; the cooldown lengths chosen elsewhere read
     * isEnraged.
     */
    private void enterEnragedState() {
        entityData.set(ENRAGED, true);
        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.setBaseValue(ENRAGED_MOVE_SPEED);
        }
        // The particle burst and the roar need a ServerLevel.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        level.sendParticles(ModParticles.METHOD_QI_DARK.get(), getX(), getY() + 0.65D, getZ(),
                90, 1.3D, 0.8D, 1.3D, 0.20D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 0.65D, getZ(),
                75, 1.25D, 0.85D, 1.25D, 0.32D);
        level.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR,
                SoundSource.HOSTILE, 0.9F, 1.55F);
    }

    @Override
    public boolean doHurtTarget(Entity entity) {
        // No melee while dazed or mid-action, so a bite cannot start during another action or
        // restart itself.
        if (BeastDazeControl.blocksMoves(this) || getActionState() != ACTION_NONE) {
            return false;
        }
        boolean hurt = super.doHurtTarget(entity);
        if (hurt) {
            // The bite starts only after a hit lands, so its animation follows the damage rather
            // than winding up before it.
            beginAction(ACTION_BITE, BITE_TICKS);
        }
        return hurt;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // An explosion that reaches the beetle more than once in the same game tick with the same
        // source object counts once; later calls return false.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            long time = level().getGameTime();
            if (source == lastExplosionDamageSource && time == lastExplosionDamageTick) {
                return false;
            }
            lastExplosionDamageSource = source;
            lastExplosionDamageTick = time;
        }
        Entity direct = source.getDirectEntity();
        boolean projectile = direct instanceof Projectile;
        boolean weakPoint = isBackCrystalHit(source);
        // Multipliers: a projectile hitting the weak point deals 135% (155% enraged), any other
        // projectile 45% (70% enraged), and a non-projectile weak-point hit 125% (145%). Example:
        // a 20-damage arrow to the front of a calm beetle deals 9.
        if (projectile) {
            if (weakPoint) {
                amount *= isEnraged() ? 1.55F : 1.35F;
            } else {
                amount *= isEnraged() ? 0.70F : 0.45F;
                // A projectile that misses the weak point may also glance off instead, 22% of the
                // time or 12% when enraged; it is turned aside and no damage is taken.
                if (random.nextFloat() < (isEnraged() ? 0.12F : 0.22F)) {
                    redirectProjectile((Projectile) direct);
                    shellImpactVfx(source, true);
                    return false;
                }
            }
        } else if (weakPoint) {
            amount *= isEnraged() ? 1.45F : 1.25F;
        }
        boolean hurt = super.hurt(source, amount);
        // After real damage on the server, sparks show at the hit, and there is a 22% chance to
        // queue a teleport when its cooldown is clear; aiStep acts on the request.
        if (hurt && !level().isClientSide && isAlive()) {
            shellImpactVfx(source, false);
            if (!BeastDazeControl.blocksMoves(this)
                    && teleportCooldown <= 0 && random.nextFloat() < 0.22F) {
                teleportRequested = true;
            }
        }
        return hurt;
    }

    /**
     * Weak-point test: the attacker's center, or the direct entity's when there is no attacker,
     * must sit above 45% of the beetle's height and lie behind it. For a fired arrow this is the
     * shooter's position. Behind means a flat dot product with the look direction below -0.30,
     * within about 72 degrees of straight back.
     */
    private boolean isBackCrystalHit(DamageSource source) {
        Entity sourceEntity = source.getEntity();
        Entity direct = source.getDirectEntity();
        Vec3 origin = sourceEntity != null ? sourceEntity.getBoundingBox().getCenter()
                : direct != null ? direct.getBoundingBox().getCenter() : null;
        if (origin == null || origin.y < getY() + getBbHeight() * 0.45D) {
            return false;
        }
        Vec3 forward = getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        Vec3 incoming = origin.subtract(getBoundingBox().getCenter())
                .multiply(1.0D, 0.0D, 1.0D);
        if (forward.lengthSqr() <= 0.001D || incoming.lengthSqr() <= 0.001D) {
            return false;
        }
        return forward.normalize().dot(incoming.normalize()) < -0.30D;
    }

    /**
     * Turns the projectile 0.65 rad (about 37 degrees) left or right, keeps 72% of its speed and
     * adds 0.12 upward, then moves it along the new heading away from the shell; projectiles that
     * are barely moving are left alone.
     */
    private void redirectProjectile(Projectile projectile) {
        Vec3 movement = projectile.getDeltaMovement();
        if (movement.lengthSqr() < 0.001D) {
            return;
        }
        float turn = random.nextBoolean() ? 0.65F : -0.65F;
        Vec3 redirected = movement.yRot(turn).scale(0.72D).add(0.0D, 0.12D, 0.0D);
        projectile.setDeltaMovement(redirected);
        projectile.setPos(projectile.getX() + redirected.x * 0.35D,
                projectile.getY() + 0.12D, projectile.getZ() + redirected.z * 0.35D);
    }

    /**
     * Particles appear at the direct entity's center, or at the beetle's when there is none;
     * deflections emit more particles than hits.
     */
    private void shellImpactVfx(DamageSource source, boolean redirected) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Entity direct = source.getDirectEntity();
        Vec3 point = direct == null ? getBoundingBox().getCenter()
                : direct.getBoundingBox().getCenter();
        for (int copy = 0; copy < 4; copy++) {
            // Four clusters offset -0.18, -0.06, 0.06 and 0.18 on x and mirrored on z, forming a
            // short diagonal streak.
            double offset = (copy - 1.5D) * 0.12D;
            level.sendParticles(ModParticles.METHOD_QI_DARK.get(),
                    point.x + offset, point.y + random.nextDouble() * 0.18D, point.z - offset,
                    redirected ? 5 : 3, 0.12D, 0.12D, 0.12D, 0.02D);
        }
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z,
                redirected ? 18 : 9, 0.28D, 0.24D, 0.28D, 0.08D);
    }

    /**
     * Starts an action unless dazed; the count is at least 1, so tickCurrentAction runs the action
     * at least once before finishing it.
     */
    private void beginAction(byte action, int ticks) {
        if (BeastDazeControl.blocksMoves(this)) {
            return;
        }
        getNavigation().stop();
        entityData.set(ACTION_STATE, action);
        entityData.set(ACTION_TICKS, Math.max(1, ticks));
    }

    /**
     * Clears a teleport destination that never got used, so a later teleport cannot jump to a
     * stale spot.
     */
    private void finishAction(byte action) {
        if (action == ACTION_TELEPORT) {
            teleportDestination = null;
        }
        entityData.set(ACTION_STATE, ACTION_NONE);
        entityData.set(ACTION_TICKS, 0);
    }

    public byte getActionState() {
        return entityData.get(ACTION_STATE);
    }

    public int getActionTicks() {
        return entityData.get(ACTION_TICKS);
    }

    public boolean isEnraged() {
        return entityData.get(ENRAGED);
    }

    /**
     * Marks the beetle as multipart, so the part hitboxes returned by getParts are used alongside
     * it.
     */
    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return boneParts;
    }

    /**
     * The beetle's own box reports not pickable, leaving picks to whatever the part entities
     * allow.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Builds a pose chain for the current clip and moves each part's center to a point in its
     * bone's frame. root starts from position, yaw and MODEL_SCALE, and body hangs from root;
     * head, crystal, shells and legs hang from body, so body motion carries them all.
     */
    private void updateBoneHitboxes() {
        BoneHitboxAnimation.Clip animation = currentHitboxAnimation();
        // Clip time in seconds comes from currentHitboxAnimationTime, and the clip maps it onto
        // its own length.
        float time = animation.normalizedTime(currentHitboxAnimationTime());
        ModelBoneHitboxPose root = ModelBoneHitboxPose.root(position(), getYRot(), 0.0F, MODEL_SCALE)
                .animatedChild(animation.motion("root"),
                        time, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose body = root.animatedChild(animation.motion("body"),
                time, 0.0D, 6.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose head = body.animatedChild(animation.motion("head"),
                time, 0.0D, -1.0D, -7.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose crystal = body.animatedChild(animation.motion("crystal_cluster"),
                time, 0.0D, 3.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose leftShell = body.animatedChild(animation.motion("left_shell"),
                time, -3.5D, 1.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose rightShell = body.animatedChild(animation.motion("right_shell"),
                time, 3.5D, 1.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose frontLeft = body.animatedChild(animation.motion("front_left_leg"),
                time, -5.5D, -2.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose frontRight = body.animatedChild(animation.motion("front_right_leg"),
                time, 5.5D, -2.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose midLeft = body.animatedChild(animation.motion("mid_left_leg"),
                time, -6.0D, -2.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose midRight = body.animatedChild(animation.motion("mid_right_leg"),
                time, 6.0D, -2.0D, 1.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backLeft = body.animatedChild(animation.motion("back_left_leg"),
                time, -5.5D, -2.0D, 6.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backRight = body.animatedChild(animation.motion("back_right_leg"),
                time, 5.5D, -2.0D, 6.0D, 0.0F, 0.0F, 0.0F);
        // Part centers are offset within each bone's frame: legs 2 units outward on x and 1 down,
        // the crystal 2.2 up, the head -2 on z.
        bodyPart.moveCenterTo(body.point(0.0D, -1.0D, 1.0D));
        headPart.moveCenterTo(head.point(0.0D, 0.0D, -2.0D));
        crystalPart.moveCenterTo(crystal.point(0.0D, 2.2D, 0.0D));
        leftShellPart.moveCenterTo(leftShell.point(0.0D, 0.0D, 0.0D));
        rightShellPart.moveCenterTo(rightShell.point(0.0D, 0.0D, 0.0D));
        frontLeftLegPart.moveCenterTo(frontLeft.point(-2.0D, -1.0D, 0.0D));
        frontRightLegPart.moveCenterTo(frontRight.point(2.0D, -1.0D, 0.0D));
        midLeftLegPart.moveCenterTo(midLeft.point(-2.0D, -1.0D, 0.0D));
        midRightLegPart.moveCenterTo(midRight.point(2.0D, -1.0D, 0.0D));
        backLeftLegPart.moveCenterTo(backLeft.point(-2.0D, -1.0D, 0.0D));
        backRightLegPart.moveCenterTo(backRight.point(2.0D, -1.0D, 0.0D));
    }

    /**
     * Action clips come first. The bite has no clip of its own, so it and the no-action state use
     * walk when horizontal speed squared exceeds 0.002 (about 0.045 blocks per tick), and idle
     * otherwise.
     */
    private BoneHitboxAnimation.Clip currentHitboxAnimation() {
        return switch (getActionState()) {
            case ACTION_RIFT -> RIFT_HITBOX;
            case ACTION_CRYSTAL_RAIN -> CRYSTAL_HITBOX;
            case ACTION_TELEPORT -> TELEPORT_HITBOX;
            default -> getDeltaMovement().horizontalDistanceSqr() > 0.002D
                    ? WALK_HITBOX : IDLE_HITBOX;
        };
    }

    /**
     * Seconds into the current action: for the rift with 10 ticks left, (32 - 10) / 20 = 1.1.
     * During a bite, the walk or idle clip is timed from the bite's elapsed ticks; with no action,
     * the beetle's age is used, so idle and walk keep a steady phase.
     */
    private float currentHitboxAnimationTime() {
        int duration = switch (getActionState()) {
            case ACTION_BITE -> BITE_TICKS;
            case ACTION_RIFT -> RIFT_TICKS;
            case ACTION_CRYSTAL_RAIN -> CRYSTAL_RAIN_TICKS;
            case ACTION_TELEPORT -> TELEPORT_TICKS;
            default -> -1;
        };
        return duration < 0 ? tickCount / 20.0F
                : Math.max(0, duration - getActionTicks()) / 20.0F;
    }

    /**
     * Saves the three cooldowns and the enraged flag.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("RiftCooldown", riftCooldown);
        tag.putInt("CrystalRainCooldown", crystalRainCooldown);
        tag.putInt("TeleportCooldown", teleportCooldown);
        tag.putBoolean("Enraged", isEnraged());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Negative saved cooldowns are clamped to 0, and a key that is absent reads as 0.
        riftCooldown = Math.max(0, tag.getInt("RiftCooldown"));
        crystalRainCooldown = Math.max(0, tag.getInt("CrystalRainCooldown"));
        teleportCooldown = Math.max(0, tag.getInt("TeleportCooldown"));
        entityData.set(ENRAGED, tag.getBoolean("Enraged"));
        // The movement base value is set from the loaded flag, so an enraged beetle keeps its
        // faster speed after a reload.
        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.setBaseValue(isEnraged() ? ENRAGED_MOVE_SPEED : BASE_MOVE_SPEED);
        }
        // A loaded beetle always starts with no action, so it never resumes an attack partway
        // through.
        entityData.set(ACTION_STATE, ACTION_NONE);
        entityData.set(ACTION_TICKS, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller with a 3-tick transition: death overrides everything, then the
        // synced action, then walk or idle from GeckoLib's movement check.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (isDeadOrDying()) {
                return state.setAndContinue(DEATH_ANIM);
            }
            return switch (getActionState()) {
                case ACTION_BITE -> state.setAndContinue(BITE_ANIM);
                case ACTION_RIFT -> state.setAndContinue(RIFT_ANIM);
                case ACTION_CRYSTAL_RAIN -> state.setAndContinue(CRYSTAL_RAIN_ANIM);
                case ACTION_TELEPORT -> state.setAndContinue(TELEPORT_ANIM);
                default -> state.isMoving()
                        ? state.setAndContinue(WALK_ANIM) : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
