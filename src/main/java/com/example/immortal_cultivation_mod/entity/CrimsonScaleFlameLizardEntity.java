/*
 * A large hostile fire lizard whose attacks run as a timed state machine held in two synced
 * values: an action id and a tick countdown, which the server drives and clients read for
 * animation. On each server tick, aiStep counts down three cooldowns. It then either advances the
 * running action through tickCurrentAction, which deals damage, spawns particles and launches a
 * fireball at fixed countdown values, or picks a new fireball, tail sweep or breath by health,
 * distance and line of sight; a landed melee hit starts a bite instead. On both sides, tick
 * rebuilds eleven part hitboxes by walking a bone tree whose motion is sampled from a hitbox clip
 * chosen by the same action id and timed from the same countdown. Below 40% health it sheds flame
 * particles and burns melee attackers, and of its own state only the cooldowns are saved.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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
 * GeoEntity lets GeckoLib drive the model through registerControllers and the instance cache,
 * while Monster supplies the hostile mob base with its goal and target selectors.
 */
public class CrimsonScaleFlameLizardEntity extends Monster implements GeoEntity {
    /**
     * Scale and yaw offset fed into the root of the hitbox pose chain in updateBoneHitboxes; they
     * are public, so code outside this class can read the same values.
     */
    public static final float MODEL_SCALE = 1.18F;
    public static final float RENDERER_YAW_OFFSET = -90.0F;

    /**
     * Current action id, synced to clients so the animation controller and the hitbox clip choice
     * see the action the server started; it holds ACTION_NONE when idle.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE =
            SynchedEntityData.defineId(CrimsonScaleFlameLizardEntity.class, EntityDataSerializers.BYTE);
    /**
     * Ticks left in the current action, counting down from the action length to 1 and reset to 0
     * with the state; both event timing in tickCurrentAction and the hitbox clip time read it.
     */
    private static final EntityDataAccessor<Integer> ACTION_TICKS =
            SynchedEntityData.defineId(CrimsonScaleFlameLizardEntity.class, EntityDataSerializers.INT);

    /**
     * Values stored in ACTION_STATE; the switches in currentHitboxAnimation,
     * currentHitboxAnimationTime and the animation controller all map the same four ids, and
     * anything else falls to the idle or walk branch.
     */
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_BITE = 1;
    private static final byte ACTION_BREATH = 2;
    private static final byte ACTION_TAIL_SWEEP = 3;
    private static final byte ACTION_FIREBALL = 4;

    /**
     * Action lengths match the hitbox clip lengths at 20 ticks per second: breath 34 is 1.7 s,
     * tail sweep 26 is 1.3 s, fireball 24 is 1.2 s and bite 12 is 0.6 s.
     */
    private static final int BREATH_ACTION_TICKS = 34;
    private static final int TAIL_SWEEP_ACTION_TICKS = 26;
    private static final int FIREBALL_ACTION_TICKS = 24;
    private static final int BITE_ACTION_TICKS = 12;
    /**
     * Each cooldown is set when its action starts and counts down on every undazed server tick,
     * including ticks spent in the action itself, so a breath can start again 100 ticks (5 s)
     * after the last one began.
     */
    private static final int BREATH_COOLDOWN_TICKS = 100;
    private static final int TAIL_SWEEP_COOLDOWN_TICKS = 80;
    private static final int FIREBALL_COOLDOWN_TICKS = 80;
    /**
     * Breath damage is dealt per pulse, with three pulses per breath; tail sweep damage is per
     * target in reach; heated scale damage is the counter-burn dealt from hurt.
     */
    private static final float BREATH_PULSE_DAMAGE = 55.0F;
    private static final float TAIL_SWEEP_DAMAGE = 200.0F;
    private static final float HEATED_SCALE_DAMAGE = 40.0F;
    /**
     * Breath range is measured from breathOrigin to a target's chest point, while tail sweep range
     * is measured between entity positions.
     */
    private static final double BREATH_RANGE = 6.5D;
    private static final double TAIL_SWEEP_RANGE = 3.35D;

    /**
     * Idle and walk loop; the action clips use thenPlay and run once, and the death clip holds its
     * last frame.
     */
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin()
            .thenLoop("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.walk");
    private static final RawAnimation BITE_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.bite");
    private static final RawAnimation BREATH_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.breath");
    private static final RawAnimation TAIL_SWEEP_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.tail_sweep");
    private static final RawAnimation FIREBALL_ANIM = RawAnimation.begin()
            .thenPlay("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.core_blast");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin()
            .thenPlayAndHold("animation.immortal_cultivation_mod.crimson_scale_flame_lizard.death");
    /**
     * Hitbox-only copy of the idle motion, looping every 2.4 s. Each curve returns to its starting
     * value at 2.4 so the loop has no jump, and the tail swing grows from base to tip (7, 11, then
     * 17 degrees), so the tip moves farthest.
     */
    private static final BoneHitboxAnimation.Clip IDLE_HITBOX_ANIMATION = BoneHitboxAnimation.clip(2.4F, true,
            BoneHitboxAnimation.positionAndRotation("body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -0.8F,
                            1.2F, 0.8F,
                            2.4F, -0.8F),
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            1.2F, 0.35F,
                            2.4F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 1.5F,
                            1.2F, -2.5F,
                            2.4F, 1.5F)),
            BoneHitboxAnimation.rotation("jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            1.2F, 3.0F,
                            2.4F, 0.0F)),
            BoneHitboxAnimation.rotation("tail_base",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -7.0F,
                            1.2F, 7.0F,
                            2.4F, -7.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 3.0F,
                            2.4F, 3.0F)),
            BoneHitboxAnimation.rotation("tail_mid",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -11.0F,
                            1.2F, 11.0F,
                            2.4F, -11.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 4.0F,
                            2.4F, 4.0F)),
            BoneHitboxAnimation.rotation("tail_tip",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -17.0F,
                            1.2F, 17.0F,
                            2.4F, -17.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 5.0F,
                            2.4F, 5.0F)));
    /**
     * Walk loops every 0.8 s with the body bobbing twice per loop (peaks at 0.2 and 0.6).
     * Front-left and back-right legs start positive while front-right and back-left start
     * negative, so diagonal legs swing together.
     */
    private static final BoneHitboxAnimation.Clip WALK_HITBOX_ANIMATION = BoneHitboxAnimation.clip(0.8F, true,
            BoneHitboxAnimation.positionAndRotation("body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.2F, 0.45F,
                            0.4F, 0.0F,
                            0.6F, 0.45F,
                            0.8F, 0.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("tail_base",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -10.0F,
                            0.4F, 10.0F,
                            0.8F, -10.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 3.0F,
                            0.8F, 3.0F)),
            BoneHitboxAnimation.rotation("tail_mid",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -16.0F,
                            0.4F, 16.0F,
                            0.8F, -16.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 4.0F,
                            0.8F, 4.0F)),
            BoneHitboxAnimation.rotation("tail_tip",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -24.0F,
                            0.4F, 24.0F,
                            0.8F, -24.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 5.0F,
                            0.8F, 5.0F)),
            BoneHitboxAnimation.rotation("front_left_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 25.0F,
                            0.4F, -25.0F,
                            0.8F, 25.0F)),
            BoneHitboxAnimation.rotation("front_right_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -25.0F,
                            0.4F, 25.0F,
                            0.8F, -25.0F)),
            BoneHitboxAnimation.rotation("back_left_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -22.0F,
                            0.4F, 22.0F,
                            0.8F, -22.0F)),
            BoneHitboxAnimation.rotation("back_right_leg",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 22.0F,
                            0.4F, -22.0F,
                            0.8F, 22.0F)));
    /**
     * Bite runs once over 0.6 s, the twelve bite ticks: neck and head strike hardest at 0.2 s,
     * while the jaw starts open at 26 and has shut by 0.22 s.
     */
    private static final BoneHitboxAnimation.Clip BITE_HITBOX_ANIMATION = BoneHitboxAnimation.clip(0.6F, false,
            BoneHitboxAnimation.rotation("neck",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 8.0F,
                            0.2F, -22.0F,
                            0.6F, 0.0F)),
            BoneHitboxAnimation.rotation("head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -5.0F,
                            0.2F, 15.0F,
                            0.6F, 0.0F)),
            BoneHitboxAnimation.rotation("jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 26.0F,
                            0.22F, 0.0F,
                            0.6F, 0.0F)));
    /**
     * Breath holds the raised, open-jaw pose from 0.35 to 1.35 s, which is elapsed ticks 7 to 27.
     * That is the span in which tickCurrentAction emits breath particles, countdown 27 down to 7.
     */
    private static final BoneHitboxAnimation.Clip BREATH_HITBOX_ANIMATION = BoneHitboxAnimation.clip(1.7F, false,
            BoneHitboxAnimation.rotation("body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.35F, 5.0F,
                            1.35F, 5.0F,
                            1.7F, 0.0F)),
            BoneHitboxAnimation.rotation("neck",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.35F, -16.0F,
                            1.35F, -16.0F,
                            1.7F, 0.0F)),
            BoneHitboxAnimation.rotation("head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.35F, 11.0F,
                            1.35F, 11.0F,
                            1.7F, 0.0F)),
            BoneHitboxAnimation.rotation("jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.3F, 33.0F,
                            1.4F, 33.0F,
                            1.7F, 0.0F)));
    /**
     * The root bone spins a full 360 degrees, passing 180 at 0.65 s; every other bone hangs under
     * root in updateBoneHitboxes, so all hitboxes circle the lizard. 0.65 s is elapsed tick 13 of
     * 26, the countdown value at which performTailSweep fires.
     */
    private static final BoneHitboxAnimation.Clip TAIL_SWEEP_HITBOX_ANIMATION = BoneHitboxAnimation.clip(1.3F, false,
            BoneHitboxAnimation.rotation("root",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.2F, -35.0F,
                            0.65F, 180.0F,
                            1.05F, 360.0F,
                            1.3F, 360.0F),
                    BoneHitboxAnimation.ZERO),
            BoneHitboxAnimation.rotation("tail_base",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -20.0F,
                            0.35F, 55.0F,
                            0.8F, -50.0F,
                            1.3F, 0.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 3.0F,
                            1.3F, 3.0F)),
            BoneHitboxAnimation.rotation("tail_mid",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -35.0F,
                            0.35F, 70.0F,
                            0.8F, -70.0F,
                            1.3F, 0.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 4.0F,
                            1.3F, 4.0F)),
            BoneHitboxAnimation.rotation("tail_tip",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, -50.0F,
                            0.35F, 90.0F,
                            0.8F, -90.0F,
                            1.3F, 0.0F),
                    BoneHitboxAnimation.curve(
                            0.0F, 5.0F,
                            1.3F, 5.0F)));
    /**
     * Rears back at 0.4 s and lunges at 0.75 s; 0.75 s is elapsed tick 15, countdown 9 of 24, when
     * launchDemonCoreFireball runs.
     */
    private static final BoneHitboxAnimation.Clip FIREBALL_HITBOX_ANIMATION = BoneHitboxAnimation.clip(1.2F, false,
            BoneHitboxAnimation.rotation("body",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.4F, -7.0F,
                            0.75F, 8.0F,
                            1.2F, 0.0F)),
            BoneHitboxAnimation.rotation("neck",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.4F, 18.0F,
                            0.75F, -24.0F,
                            1.2F, 0.0F)),
            BoneHitboxAnimation.rotation("head",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.4F, -12.0F,
                            0.75F, 18.0F,
                            1.2F, 0.0F)),
            BoneHitboxAnimation.rotation("jaw",
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.ZERO,
                    BoneHitboxAnimation.curve(
                            0.0F, 0.0F,
                            0.4F, 30.0F,
                            0.8F, 30.0F,
                            1.2F, 0.0F)));

    /**
     * GeckoLib animation state for this instance, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * One hitbox entity per bone, each built with its bone name and two size values and moved
     * every tick by updateBoneHitboxes.
     */
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> bodyPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> neckPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> headPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> jawPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> tailBasePart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> tailMidPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> tailTipPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> frontLeftLegPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> frontRightLegPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> backLeftLegPart;
    private final ModelBonePartEntity<CrimsonScaleFlameLizardEntity> backRightLegPart;
    /**
     * The same parts in a fixed order; that order sets each part's id offset in setId and is
     * exactly what getParts returns.
     */
    private final ModelBonePartEntity<?>[] boneParts;

    /**
     * Ability cooldowns in ticks, used only on the server and saved to NBT; zero or below means
     * ready.
     */
    private int breathCooldown;
    private int tailSweepCooldown;
    private int fireballCooldown;
    /**
     * Last explosion source object and the game tick it hit, used by hurt to count one explosion
     * source once per tick; the initial null and MIN_VALUE never match a real hit.
     */
    private DamageSource lastExplosionDamageSource;
    private long lastExplosionDamageTick = Long.MIN_VALUE;

    public CrimsonScaleFlameLizardEntity(EntityType<? extends CrimsonScaleFlameLizardEntity> type, Level level) {
        super(type, level);
        this.bodyPart = new ModelBonePartEntity<>(this, "body", 1.45F, 0.90F);
        this.neckPart = new ModelBonePartEntity<>(this, "neck", 0.68F, 0.56F);
        this.headPart = new ModelBonePartEntity<>(this, "head", 0.76F, 0.58F);
        this.jawPart = new ModelBonePartEntity<>(this, "jaw", 0.58F, 0.32F);
        this.tailBasePart = new ModelBonePartEntity<>(this, "tail_base", 0.64F, 0.48F);
        this.tailMidPart = new ModelBonePartEntity<>(this, "tail_mid", 0.48F, 0.35F);
        this.tailTipPart = new ModelBonePartEntity<>(this, "tail_tip", 0.38F, 0.27F);
        this.frontLeftLegPart = new ModelBonePartEntity<>(this, "front_left_leg", 0.43F, 0.54F);
        this.frontRightLegPart = new ModelBonePartEntity<>(this, "front_right_leg", 0.43F, 0.54F);
        this.backLeftLegPart = new ModelBonePartEntity<>(this, "back_left_leg", 0.43F, 0.54F);
        this.backRightLegPart = new ModelBonePartEntity<>(this, "back_right_leg", 0.43F, 0.54F);
        this.boneParts = new ModelBonePartEntity[] {
                bodyPart,
                neckPart,
                headPart,
                jawPart,
                tailBasePart,
                tailMidPart,
                tailTipPart,
                frontLeftLegPart,
                frontRightLegPart,
                backLeftLegPart,
                backRightLegPart
        };
        // getAndAdd returns the old counter value v and advances it by twelve, so the lizard takes
        // v + 1 and its eleven parts take v + 2 to v + 12. For example, with a counter at 100, the
        // lizard gets 101, the parts get 102 to 112, and the next entity starts after 112.
        setId(ENTITY_COUNTER.getAndAdd(boneParts.length + 1) + 1);
        // Vanilla renderers then skip frustum culling for it, so it is drawn even when its own
        // bounding box is off screen.
        this.noCulling = true;
        this.xpReward = 350;
        // Places the parts once at construction so they have positions before the first tick.
        updateBoneHitboxes();
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // setId can run while boneParts is still unassigned, during construction, so the loop is
        // skipped until the array exists.
        if (boneParts != null) {
            for (int i = 0; i < boneParts.length; i++) {
                // Parts take the ids right after the lizard's, body at id + 1 through back right
                // leg at id + 11, which is the block the constructor reserved.
                boneParts[i].setId(id + i + 1);
            }
        }
    }

    /**
     * With 2000 health, the 40% thresholds in tick and hurt fall at 800 and the 15% fireball
     * threshold at 300.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 2000.0D)
                .add(Attributes.ATTACK_DAMAGE, 200.0D)
                .add(Attributes.ARMOR, 55.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.65D);
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers win: staying afloat first, then a melee chase at 1.08 speed that
        // keeps following a target out of sight, then strolling and looking around.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.08D, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.82D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation against whoever hurt it comes first; otherwise it picks the nearest Player
        // or CultivationNpc, and the true flag requires it to see that target.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both synced values must be defined here before any get or set; they start idle with zero
        // ticks.
        super.defineSynchedData(builder);
        builder.define(ACTION_STATE, ACTION_NONE);
        builder.define(ACTION_TICKS, 0);
    }

    @Override
    public void tick() {
        // Runs after super.tick so the hitboxes use this tick's position and rotation; it runs on
        // both sides, with clients using the synced action state.
        super.tick();
        updateBoneHitboxes();
        // Client-only low-health effect: at or below 40% health, every third tick spawns one flame
        // in a box 1.2 times the body width, plus lava on about one in four of those ticks.
        if (level().isClientSide && isAlive() && getHealth() <= getMaxHealth() * 0.40F && tickCount % 3 == 0) {
            double px = getX() + (random.nextDouble() - 0.5D) * getBbWidth() * 1.2D;
            double py = getY() + 0.2D + random.nextDouble() * getBbHeight() * 0.9D;
            double pz = getZ() + (random.nextDouble() - 0.5D) * getBbWidth() * 1.2D;
            level().addParticle(ParticleTypes.FLAME, px, py, pz, 0.0D, 0.025D, 0.0D);
            if (random.nextInt(4) == 0) {
                level().addParticle(ParticleTypes.LAVA, px, py, pz, 0.0D, 0.01D, 0.0D);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        // Tells the game to treat boneParts as this entity's parts, for hit detection and id
        // lookup.
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Returns the live array rather than a copy, so callers see the same parts this class
        // moves.
        return boneParts;
    }

    /**
     * 鼠标射线走 boneParts，主体不参与选中。
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Rebuilds the part positions from scratch each call, using the current clip and time, so no
     * pose state carries over between ticks.
     */
    private void updateBoneHitboxes() {
        BoneHitboxAnimation.Clip animation = currentHitboxAnimation();
        float seconds = animation.normalizedTime(currentHitboxAnimationTime());
        // The root pose starts at the entity position and body yaw, with the model's yaw offset
        // and scale applied beneath everything else.
        ModelBoneHitboxPose root = ModelBoneHitboxPose.root(
                position(),
                getYRot(),
                RENDERER_YAW_OFFSET,
                MODEL_SCALE);

        // The chain runs root, body, then neck, head and jaw; body also carries the tail base, mid
        // and tip and the four legs. Rotating a parent, as the tail sweep does to root, carries
        // all its children. Pivots are added to sampled clip positions, and the tail bones add
        // base rotations of 3, 4 and 5 on the last axis.
        ModelBoneHitboxPose modelRoot = animatedBone(root, animation, "root", seconds, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose body = animatedBone(modelRoot, animation, "body", seconds, 0.0D, 9.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose neck = animatedBone(body, animation, "neck", seconds, 8.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose head = animatedBone(neck, animation, "head", seconds, 4.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose jaw = animatedBone(head, animation, "jaw", seconds, 5.0D, -2.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose tailBase = animatedBone(body, animation, "tail_base", seconds, -8.0D, 0.0D, 0.0D, 0.0F, 0.0F, 3.0F);
        ModelBoneHitboxPose tailMid = animatedBone(tailBase, animation, "tail_mid", seconds, -6.0D, 0.0D, 0.0D, 0.0F, 0.0F, 4.0F);
        ModelBoneHitboxPose tailTip = animatedBone(tailMid, animation, "tail_tip", seconds, -4.0D, 0.0D, 0.0D, 0.0F, 0.0F, 5.0F);
        ModelBoneHitboxPose frontLeft = animatedBone(body, animation, "front_left_leg", seconds, 5.0D, -3.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose frontRight = animatedBone(body, animation, "front_right_leg", seconds, 5.0D, -3.0D, 4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backLeft = animatedBone(body, animation, "back_left_leg", seconds, -5.0D, -3.0D, -4.0D, 0.0F, 0.0F, 0.0F);
        ModelBoneHitboxPose backRight = animatedBone(body, animation, "back_right_leg", seconds, -5.0D, -3.0D, 4.0D, 0.0F, 0.0F, 0.0F);

        // Each part is centred on a point offset within its own bone's pose: for example, 2.5
        // along the head bone, or 2.5 below each leg pivot with a 0.75 sideways shift.
        bodyPart.moveCenterTo(body.point(0.0D, 0.5D, 0.0D));
        neckPart.moveCenterTo(neck.point(2.0D, 0.0D, 0.0D));
        headPart.moveCenterTo(head.point(2.5D, 0.0D, 0.0D));
        jawPart.moveCenterTo(jaw.point(1.0D, -1.0D, 0.0D));
        tailBasePart.moveCenterTo(tailBase.point(-2.5D, 0.0D, 0.0D));
        tailMidPart.moveCenterTo(tailMid.point(-1.5D, 0.0D, 0.0D));
        tailTipPart.moveCenterTo(tailTip.point(-2.5D, 0.0D, 0.0D));
        frontLeftLegPart.moveCenterTo(frontLeft.point(0.0D, -2.5D, -0.75D));
        frontRightLegPart.moveCenterTo(frontRight.point(0.0D, -2.5D, 0.75D));
        backLeftLegPart.moveCenterTo(backLeft.point(0.0D, -2.5D, -0.75D));
        backRightLegPart.moveCenterTo(backRight.point(0.0D, -2.5D, 0.75D));
    }

    /**
     * Action clips take precedence; otherwise, horizontal speed squared above 0.0025, which is
     * 0.05 blocks per tick, picks the walk clip.
     */
    private BoneHitboxAnimation.Clip currentHitboxAnimation() {
        return switch (getActionState()) {
            case ACTION_BITE -> BITE_HITBOX_ANIMATION;
            case ACTION_BREATH -> BREATH_HITBOX_ANIMATION;
            case ACTION_TAIL_SWEEP -> TAIL_SWEEP_HITBOX_ANIMATION;
            case ACTION_FIREBALL -> FIREBALL_HITBOX_ANIMATION;
            default -> getDeltaMovement().horizontalDistanceSqr() > 0.0025D ? WALK_HITBOX_ANIMATION : IDLE_HITBOX_ANIMATION;
        };
    }

    /**
     * Returns the elapsed time in seconds, which normalizedTime then fits to the chosen clip.
     */
    private float currentHitboxAnimationTime() {
        int duration = switch (getActionState()) {
            case ACTION_BITE -> BITE_ACTION_TICKS;
            case ACTION_BREATH -> BREATH_ACTION_TICKS;
            case ACTION_TAIL_SWEEP -> TAIL_SWEEP_ACTION_TICKS;
            case ACTION_FIREBALL -> FIREBALL_ACTION_TICKS;
            default -> -1;
        };
        // Idle and walk have no countdown, so their time comes from the entity's age.
        if (duration < 0) {
            return tickCount / 20.0F;
        }
        // Elapsed ticks are the length minus what remains; breath at countdown 27 gives 34 minus
        // 27, which is 7 ticks or 0.35 s. max keeps the time at zero if the countdown ever exceeds
        // the length.
        return Math.max(0, duration - getActionTicks()) / 20.0F;
    }

    private static ModelBoneHitboxPose animatedBone(
            ModelBoneHitboxPose parent,
            BoneHitboxAnimation.Clip animation,
            String boneName,
            float seconds,
            double pivotX,
            double pivotY,
            double pivotZ,
            float baseRotationX,
            float baseRotationY,
            float baseRotationZ) {
        BoneHitboxAnimation.Motion motion = animation.motion(boneName);
        return parent.child(
                pivotX + motion.positionX().sample(seconds),
                pivotY + motion.positionY().sample(seconds),
                pivotZ + motion.positionZ().sample(seconds),
                baseRotationX + motion.rotationX().sample(seconds),
                baseRotationY + motion.rotationY().sample(seconds),
                baseRotationZ + motion.rotationZ().sample(seconds),
                motion.scaleX().sample(seconds),
                motion.scaleY().sample(seconds),
                motion.scaleZ().sample(seconds));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Abilities are decided only on the server for a living lizard; clients just follow the
        // synced state.
        if (level().isClientSide || !isAlive()) {
            return;
        }

        // While dazed, any running action is dropped and the cooldowns freeze, because this return
        // comes before the decrements.
        if (BeastDazeControl.blocksMoves(this)) {
            cancelActionForDaze();
            return;
        }

        if (breathCooldown > 0) breathCooldown--;
        if (tailSweepCooldown > 0) tailSweepCooldown--;
        if (fireballCooldown > 0) fireballCooldown--;

        // A running action blocks choosing a new one until its countdown ends.
        if (getActionState() != ACTION_NONE) {
            tickCurrentAction();
            return;
        }

        LivingEntity target = getTarget();
        if (!canUseAbilityOn(target)) {
            return;
        }

        // Squared distances are compared against squared ranges, so no square root is needed.
        double distanceSqr = distanceToSqr(target);
        // Fireball only at or below 15% health, within 20 blocks, and in sight, and even then only
        // with a one-in-80 chance per tick, so it is a rare opener.
        if (getHealth() <= getMaxHealth() * 0.15F
                && fireballCooldown <= 0
                && distanceSqr <= 20.0D * 20.0D
                && hasLineOfSight(target)
                && random.nextInt(80) == 0) {
            beginAction(ACTION_FIREBALL, FIREBALL_ACTION_TICKS);
            fireballCooldown = FIREBALL_COOLDOWN_TICKS;
        } else if (tailSweepCooldown <= 0 && distanceSqr <= TAIL_SWEEP_RANGE * TAIL_SWEEP_RANGE) {
            beginAction(ACTION_TAIL_SWEEP, TAIL_SWEEP_ACTION_TICKS);
            tailSweepCooldown = TAIL_SWEEP_COOLDOWN_TICKS;
        } else if (breathCooldown <= 0 && distanceSqr >= 2.5D * 2.5D && distanceSqr <= BREATH_RANGE * BREATH_RANGE
                && hasLineOfSight(target)) {
            beginAction(ACTION_BREATH, BREATH_ACTION_TICKS);
            breathCooldown = BREATH_COOLDOWN_TICKS;
        }
    }

    private void tickCurrentAction() {
        // Reads the countdown before it is decremented below, so every event check uses the value
        // this tick started with.
        int ticks = getActionTicks();
        byte state = getActionState();
        LivingEntity target = getTarget();
        // Each action tick halts pathing and cuts horizontal speed to a quarter, so 0.4 becomes
        // 0.1, then 0.025, while vertical motion is left to gravity.
        getNavigation().stop();
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * 0.25D, motion.y, motion.z * 0.25D);

        if (canUseAbilityOn(target)) {
            // Keeps turning toward a valid target during the action, capped at 35 degrees per tick
            // on each axis.
            lookAt(target, 35.0F, 35.0F);
        }

        if (state == ACTION_BREATH && level() instanceof ServerLevel serverLevel) {
            // Countdown 27 to 7 is elapsed 0.35 to 1.35 s, the hold of the breath clip.
            if (ticks <= 27 && ticks >= 7) {
                emitBreathParticles(serverLevel);
            }
            // Pulses at elapsed 10, 18 and 26 ticks (0.5, 0.9 and 1.3 s), all inside the particle
            // window.
            if (ticks == 24 || ticks == 16 || ticks == 8) {
                damageBreathCone(serverLevel);
            }
        } else if (state == ACTION_TAIL_SWEEP && ticks == 13 && level() instanceof ServerLevel serverLevel) {
            performTailSweep(serverLevel);
        } else if (state == ACTION_FIREBALL && ticks == 9 && level() instanceof ServerLevel serverLevel && canUseAbilityOn(target)) {
            launchDemonCoreFireball(serverLevel, target);
        }

        // At countdown 1, the action ends and returns to idle, so an action of length n runs
        // exactly n ticks.
        if (ticks <= 1) {
            entityData.set(ACTION_STATE, ACTION_NONE);
            entityData.set(ACTION_TICKS, 0);
        } else {
            entityData.set(ACTION_TICKS, ticks - 1);
        }
    }

    /**
     * Deals one breath pulse to every valid target inside a cone in front of breathOrigin.
     */
    private void damageBreathCone(ServerLevel serverLevel) {
        Vec3 origin = breathOrigin();
        Vec3 look = getLookAngle().normalize();
        // The inflated box is only a cheap prefilter; the exact range and angle tests follow per
        // target.
        AABB area = getBoundingBox().inflate(BREATH_RANGE, 3.0D, BREATH_RANGE);
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, area, this::canUseAbilityOn)) {
            // Aims at 55% of the target's height, roughly its chest.
            Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
            Vec3 to = targetPos.subtract(origin);
            double distance = to.length();
            // A target at the origin itself is skipped, which also avoids dividing by almost zero
            // below.
            if (distance <= 0.001D || distance > BREATH_RANGE) {
                continue;
            }
            // The dot product of two unit vectors is the cosine of the angle between them; 0.82 is
            // about 35 degrees, so the cone is about 70 degrees wide and blocked by walls through
            // the line-of-sight check.
            double dot = look.dot(to.scale(1.0D / distance));
            if (dot < 0.82D || !hasLineOfSight(target)) {
                continue;
            }
            // Each pulse uses mob attack damage and sets the target on fire for 5 s.
            target.hurt(damageSources().mobAttack(this), BREATH_PULSE_DAMAGE);
            target.igniteForSeconds(5.0F);
        }
    }

    private void emitBreathParticles(ServerLevel serverLevel) {
        Vec3 origin = breathOrigin();
        Vec3 look = getLookAngle().normalize();
        // Nine points 0.68 apart reach 6.12 blocks, just inside the 6.5 range, and the spread
        // grows from 0.1 to 0.54 so the plume widens like the cone.
        for (int i = 1; i <= 9; i++) {
            double distance = i * 0.68D;
            double spread = 0.045D + i * 0.055D;
            Vec3 point = origin.add(look.scale(distance));
            serverLevel.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z,
                    3, spread, spread * 0.65D, spread, 0.025D);
            // Smoke is added only at points 3, 6 and 9.
            if (i % 3 == 0) {
                serverLevel.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z,
                        1, spread * 0.5D, spread * 0.35D, spread * 0.5D, 0.01D);
            }
        }
        // The roar plays once, on the first tick of the particle window.
        if (getActionTicks() == 27) {
            serverLevel.playSound(null, blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.2F, 0.68F);
        }
    }

    private void performTailSweep(ServerLevel serverLevel) {
        // The box is only a prefilter; it reaches 1.5 blocks vertically, while the reach is then
        // checked between positions.
        AABB area = getBoundingBox().inflate(TAIL_SWEEP_RANGE, 1.5D, TAIL_SWEEP_RANGE);
        for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, area, this::canUseAbilityOn)) {
            if (distanceToSqr(target) > TAIL_SWEEP_RANGE * TAIL_SWEEP_RANGE) {
                continue;
            }
            target.hurt(damageSources().mobAttack(this), TAIL_SWEEP_DAMAGE);
            // Vanilla knockback pushes opposite to the vector it is given, so negating the
            // lizard-to-target vector sends targets outward, reduced by their knockback
            // resistance.
            Vec3 away = target.position().subtract(position());
            target.knockback(1.8D, -away.x, -away.z);
        }
        // A square 6.7 blocks across at the lizard's feet, up to 2 blocks tall or its height plus
        // 0.5, whichever is lower.
        AABB sweepCore = new AABB(
                getX() - TAIL_SWEEP_RANGE,
                getY(),
                getZ() - TAIL_SWEEP_RANGE,
                getX() + TAIL_SWEEP_RANGE,
                getY() + Math.min(2.0D, getBbHeight() + 0.5D),
                getZ() + TAIL_SWEEP_RANGE);
        // This ground-level square, not the entity search box, is what BeastMoveBlockBreaker
        // receives, along with the lizard's centre.
        BeastMoveBlockBreaker.breakBox(serverLevel, this, sweepCore, getBoundingBox().getCenter(), 28, 4.0F);
        serverLevel.sendParticles(ParticleTypes.SWEEP_ATTACK, getX(), getY() + 0.75D, getZ(),
                18, 2.1D, 0.35D, 2.1D, 0.0D);
        serverLevel.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.55D, getZ(),
                36, 2.0D, 0.25D, 2.0D, 0.035D);
        serverLevel.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.4F, 0.55F);
    }

    private void launchDemonCoreFireball(ServerLevel serverLevel, LivingEntity target) {
        Vec3 forward = getLookAngle().normalize();
        // Spawns 0.65 blocks beyond the breath origin, so the fireball starts clear of the head.
        Vec3 origin = breathOrigin().add(forward.scale(0.65D));
        Vec3 targetPoint = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        Vec3 velocity = targetPoint.subtract(origin);
        CrimsonFlameFireballEntity fireball = new CrimsonFlameFireballEntity(serverLevel, this);
        fireball.setPos(origin.x, origin.y, origin.z);
        // Projectile shoot normalizes the vector, so distance sets only the direction; speed is
        // 1.05 with an inaccuracy of 1.5.
        fireball.shoot(velocity.x, velocity.y, velocity.z, 1.05F, 1.5F);
        serverLevel.addFreshEntity(fireball);
        serverLevel.sendParticles(ParticleTypes.LAVA, origin.x, origin.y, origin.z, 12, 0.28D, 0.28D, 0.28D, 0.04D);
        serverLevel.sendParticles(ParticleTypes.FLAME, origin.x, origin.y, origin.z, 24, 0.35D, 0.35D, 0.35D, 0.07D);
        serverLevel.playSound(null, blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.5F, 0.52F);
    }

    private Vec3 breathOrigin() {
        // The mouth point sits at 72% of the lizard's height and 0.85 blocks along its look
        // direction; breath, its particles and the fireball all start from here.
        return position().add(0.0D, getBbHeight() * 0.72D, 0.0D).add(getLookAngle().normalize().scale(0.85D));
    }

    /**
     * Shared filter for targets and area hits: it excludes null, itself, the dead, any other
     * lizard of this kind and allies.
     */
    private boolean canUseAbilityOn(LivingEntity target) {
        return target != null
                && target != this
                && target.isAlive()
                && !(target instanceof CrimsonScaleFlameLizardEntity)
                && !isAlliedTo(target);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Melee is refused while dazed or during another action, so a bite never interrupts a
        // sweep or breath.
        if (BeastDazeControl.blocksMoves(this) || getActionState() != ACTION_NONE) {
            return false;
        }
        boolean hurt = super.doHurtTarget(target);
        if (hurt) {
            // Only a hit that landed starts the bite, which sets no cooldown.
            beginAction(ACTION_BITE, BITE_ACTION_TICKS);
        }
        return hurt;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Repeat hits from the same source object within one game tick are refused, so an
        // explosion that reaches the lizard more than once in that tick counts once.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            long gameTime = level().getGameTime();
            if (lastExplosionDamageSource == source && lastExplosionDamageTick == gameTime) {
                return false;
            }
            lastExplosionDamageSource = source;
            lastExplosionDamageTick = gameTime;
        }

        boolean hurt = super.hurt(source, amount);
        // The counter-burn runs only on the server, after a hit that landed, while alive and at or
        // below 40% health (800 of 2000).
        if (!hurt || level().isClientSide || !isAlive() || getHealth() > getMaxHealth() * 0.40F) {
            return hurt;
        }

        // The direct entity must be the attacker, so an arrow or other projectile does not trigger
        // it; the attacker must also be within 4.5 blocks and not another lizard.
        if (source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker
                && !(attacker instanceof CrimsonScaleFlameLizardEntity)
                && distanceToSqr(attacker) <= 4.5D * 4.5D) {
            // Burns back with 40 damage and 3 seconds of fire, plus flame particles on the server.
            attacker.hurt(damageSources().mobAttack(this), HEATED_SCALE_DAMAGE);
            attacker.igniteForSeconds(3.0F);
            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.FLAME, attacker.getX(), attacker.getY() + attacker.getBbHeight() * 0.5D,
                        attacker.getZ(), 14, 0.35D, 0.45D, 0.35D, 0.04D);
            }
        }
        return hurt;
    }

    private void beginAction(byte state, int ticks) {
        // A dazed lizard cannot start any action, including the bite from doHurtTarget.
        if (BeastDazeControl.blocksMoves(this)) {
            return;
        }
        entityData.set(ACTION_STATE, state);
        // At least one tick is stored, so tickCurrentAction always clears the action at its
        // ticks-at-most-1 step.
        entityData.set(ACTION_TICKS, Math.max(1, ticks));
    }

    private void cancelActionForDaze() {
        entityData.set(ACTION_STATE, ACTION_NONE);
        entityData.set(ACTION_TICKS, 0);
    }

    /**
     * Both getters read the synced values, so they give the same answer on client and server once
     * synced.
     */
    public byte getActionState() {
        return entityData.get(ACTION_STATE);
    }

    public int getActionTicks() {
        return entityData.get(ACTION_TICKS);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only cooldowns are saved; the action in progress is not.
        tag.putInt("BreathCooldown", breathCooldown);
        tag.putInt("TailSweepCooldown", tailSweepCooldown);
        tag.putInt("FireballCooldown", fireballCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0 (ready), and negative values are clamped to 0.
        breathCooldown = Math.max(0, tag.getInt("BreathCooldown"));
        tailSweepCooldown = Math.max(0, tag.getInt("TailSweepCooldown"));
        fireballCooldown = Math.max(0, tag.getInt("FireballCooldown"));
        // A loaded lizard always starts idle rather than resuming mid-action.
        entityData.set(ACTION_STATE, ACTION_NONE);
        entityData.set(ACTION_TICKS, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named main blends between clips over 3 ticks.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            // Death is checked first, so it overrides any action that was playing.
            if (isDeadOrDying()) {
                return state.setAndContinue(DEATH_ANIM);
            }
            return switch (getActionState()) {
                case ACTION_BITE -> state.setAndContinue(BITE_ANIM);
                case ACTION_BREATH -> state.setAndContinue(BREATH_ANIM);
                case ACTION_TAIL_SWEEP -> state.setAndContinue(TAIL_SWEEP_ANIM);
                case ACTION_FIREBALL -> state.setAndContinue(FIREBALL_ANIM);
                // Idle versus walk here follows GeckoLib's isMoving, while the hitbox clip uses
                // the 0.05 blocks-per-tick speed test in currentHitboxAnimation.
                default -> state.isMoving() ? state.setAndContinue(WALK_ANIM) : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
