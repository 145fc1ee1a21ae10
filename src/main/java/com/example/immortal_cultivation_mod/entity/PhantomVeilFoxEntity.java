/*
 * Runs a hostile illusion fox that fights with a stock of masks, decoy clones and a set of
 * cooldown-gated techniques. On each server tick, tick() counts down the synced and local timers,
 * refreshes the reveal state and the stats, and runs the fog and corridor areas. If the fox is
 * dazed, it then cancels its moves; otherwise it sends mob aggro to clones, grows masks, checks
 * the low-health burst, advances any wind-up cast and now and then picks a new technique. Masks
 * are shared state: hits spend them to dodge, several actions add them, and the ultimate uses all
 * of them up for damage. Synced data carries masks, action state and reveal time to clients, which
 * use them only for particles and animation choice.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.PhantomVeilFurItem;
import com.example.immortal_cultivation_mod.spiritual.SpiritualSenseSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class PhantomVeilFoxEntity extends Monster implements GeoEntity {
    /**
     * Mask count, kept between 0 and the tier's maxMasks by setMasks. It is synced so the client
     * can draw one orbiting particle per mask.
     */
    private static final EntityDataAccessor<Integer> MASKS = SynchedEntityData.defineId(PhantomVeilFoxEntity.class, EntityDataSerializers.INT);
    /**
     * Holds one of the ACTION_ bytes. tickSyncedState resets it to ACTION_NONE when ACTION_TICKS
     * runs out, and it picks both the animation and the client particles.
     */
    private static final EntityDataAccessor<Byte> ACTION_STATE = SynchedEntityData.defineId(PhantomVeilFoxEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> ACTION_TICKS = SynchedEntityData.defineId(PhantomVeilFoxEntity.class, EntityDataSerializers.INT);
    /**
     * True only while hundredFacesTicks is running. It is restored from hundredFacesTicks on load,
     * so it is not saved on its own.
     */
    private static final EntityDataAccessor<Boolean> HUNDRED_FACES = SynchedEntityData.defineId(PhantomVeilFoxEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Ticks of forced glowing. Spiritual sense and light or strong-sense hits set it; each writer
     * takes the max, so a longer reveal is never cut short.
     */
    private static final EntityDataAccessor<Integer> REVEALED_TICKS = SynchedEntityData.defineId(PhantomVeilFoxEntity.class, EntityDataSerializers.INT);

    /**
     * The order of these values matters: isSpiritMaskVisible treats every value at or above
     * ACTION_MAJOR_ILLUSION as showing the mask, so the illusion and ultimate states must stay the
     * highest.
     */
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_POUNCE = 1;
    private static final byte ACTION_VANISH = 2;
    private static final byte ACTION_MAJOR_ILLUSION = 3;
    private static final byte ACTION_ULTIMATE = 4;

    /**
     * Full cooldowns in ticks, set once a technique has gone off. At 20 ticks per second, 140 is
     * seven seconds. Hundred Faces counts them down faster.
     */
    private static final int SHIFT_COOLDOWN = 140;
    private static final int FOXFIRE_COOLDOWN = 200;
    private static final int SEVEN_ASPECTS_COOLDOWN = 320;
    private static final int FOG_COOLDOWN = 440;
    private static final int TAIL_STRIKE_COOLDOWN = 180;
    private static final int REFLECTION_COOLDOWN = 300;
    private static final int SEIZE_SENSE_COOLDOWN = 400;
    private static final int CORRIDOR_COOLDOWN = 560;
    private static final int ULTIMATE_COOLDOWN = 700;

    /**
     * Looping clips for movement and idle, one-shot clips for actions, and a held final pose for
     * death.
     */
    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.walk");
    private static final RawAnimation RUN_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.run");
    private static final RawAnimation POUNCE_ANIM = RawAnimation.begin().thenPlay("animation.phantom_veil_fox.pounce");
    private static final RawAnimation VANISH_ANIM = RawAnimation.begin().thenPlay("animation.phantom_veil_fox.vanish");
    private static final RawAnimation DEATH_ANIM = RawAnimation.begin().thenPlayAndHold("animation.phantom_veil_fox.death");

    /**
     * GeckoLib animation state for this instance, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Foxfire hits per volley, keyed by the random cast id shared by the five flames. The third
     * hit triggers the bewilder effect, and the entry is dropped once five hits are recorded.
     */
    private final Map<UUID, Integer> foxfireHitCounts = new HashMap<>();

    /**
     * Gap in ticks between mask dodges in hurt. Each dodge sets it to 40, so at most one free
     * dodge happens every two seconds.
     */
    private int maskEvadeCooldown;
    /**
     * Grows in steps of 10 only on checks where nothing is targeting or aiming at the fox.
     * Reaching 60 grants a mask and resets it.
     */
    private int untargetedTicks;
    /**
     * Ticks until the next chooseTechnique call. It starts at 25, so a new fox waits before its
     * first technique, and is then reset to 8 to 15.
     */
    private int combatDecisionCooldown = 25;
    /**
     * While above zero, hurt returns false for every source. Phantom Exchange sets it to 6 and a
     * daze clears it.
     */
    private int untargetableTicks;
    /**
     * Speed stacks from lost clones, 5% each up to 8. All stacks drop together when the 20-tick
     * timer, refreshed by each clone loss, runs out.
     */
    private int cloneSpeedBoostTicks;
    private int cloneSpeedBoostStacks;

    /**
     * Opening cooldowns, shorter than the full values, so a freshly spawned fox can shift after 35
     * ticks but waits 500 for its ultimate.
     */
    private int shiftCooldown = 35;
    private int foxfireCooldown = 80;
    private int sevenAspectsCooldown = 150;
    private int fogCooldown = 220;
    private int tailStrikeCooldown = 100;
    private int reflectionCooldown = 180;
    private int seizeSenseCooldown = 260;
    private int corridorCooldown = 360;
    private int ultimateCooldown = 500;

    /**
     * One-shot latch so Hundred Faces fires once per fox. It is saved, so a reload does not set it
     * off again.
     */
    private boolean hundredFacesTriggered;
    private int hundredFacesTicks;
    /**
     * The fog stays where it was cast. wasInsideFog and fogExitBonusReady track the fox leaving
     * the fog, or the fog ending around it, which arms a bonus of 300 scaled damage on the next
     * landed technique or melee hit.
     */
    private Vec3 fogCenter;
    private int fogTicks;
    private boolean wasInsideFog;
    private boolean fogExitBonusReady;

    /**
     * The corridor is fixed on the target's position at cast time and lasts corridorTicks.
     */
    private Vec3 corridorCenter;
    private int corridorTicks;

    /**
     * Wind-up cast state. The target is kept as a UUID and looked up again each tick, so a target
     * that dies or unloads cancels the cast.
     */
    private UUID pendingCastTarget;
    private int pendingCastTicks;
    private PendingTechnique pendingTechnique = PendingTechnique.NONE;
    /**
     * Damage for the ultimate, worked out when the cast starts because the masks that set it are
     * used up at that moment.
     */
    private int pendingUltimateDamage;

    public PhantomVeilFoxEntity(EntityType<? extends PhantomVeilFoxEntity> entityType, Level level) {
        super(entityType, level);
        // realmTier reads getType, which the super constructor has already set, so the XP reward
        // matches the tier of the registered type.
        this.xpReward = realmTier().experienceReward();
        // Keeps the fox from being frustum-culled, so it still renders when its bounding box is
        // off-screen.
        this.noCulling = true;
    }

    /**
     * Default attributes, using the YUANYING tier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createAttributes(PhantomVeilFoxTier.YUANYING);
    }

    public static AttributeSupplier.Builder createAttributes(PhantomVeilFoxTier tier) {
        // Attack speed, follow range and step height are fixed, and everything else comes from the
        // tier. Note that updateDynamicAttributes overwrites the base movement speed and armor
        // from the tier every 5 ticks.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, tier.maxHealth())
                .add(Attributes.ATTACK_DAMAGE, tier.attackDamage())
                .add(Attributes.ARMOR, tier.armor())
                .add(Attributes.ARMOR_TOUGHNESS, tier.armorToughness())
                .add(Attributes.MOVEMENT_SPEED, tier.movementSpeed())
                .add(Attributes.ATTACK_SPEED, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, tier.knockbackResistance());
    }

    /**
     * Maps the entity type to its tier. Any type other than the two checked falls back to
     * YUANYING.
     */
    public PhantomVeilFoxTier realmTier() {
        if (this.getType() == ModEntities.ZHUJI_PHANTOM_VEIL_FOX.get()) {
            return PhantomVeilFoxTier.ZHUJI;
        }
        if (this.getType() == ModEntities.JINDAN_PHANTOM_VEIL_FOX.get()) {
            return PhantomVeilFoxTier.JINDAN;
        }
        return PhantomVeilFoxTier.YUANYING;
    }

    public String cultivationRealm() {
        return realmTier().cultivationRealm();
    }

    @Override
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        // The fur stack is copied before the realm is written into it, so the stack the caller
        // passed in stays as it was.
        if (stack.is(ModItems.PHANTOM_VEIL_FUR.get())) {
            stack = stack.copy();
            PhantomVeilFurItem.setRealm(stack, this.cultivationRealm());
        }
        return super.spawnAtLocation(stack, yOffset);
    }

    /**
     * Technique damage in this class is written at YUANYING values and scaled here for the fox's
     * real tier.
     */
    public float techniqueDamage(float yuanyingDamage) {
        return realmTier().scaleTechniqueDamage(yuanyingDamage);
    }

    /**
     * Besides the vanilla monster rules, needs a block below with a sturdy top face and no fluid
     * in either of the two blocks the body occupies.
     */
    public static boolean checkSpawnRules(EntityType<PhantomVeilFoxEntity> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        if (!Monster.checkMonsterSpawnRules(type, level, spawnType, pos, random)) {
            return false;
        }
        BlockPos floor = pos.below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }

    @Override
    protected void registerGoals() {
        // A lower number means a higher priority. The melee goal's true flag keeps chasing a
        // target it cannot see, and targeting only picks players or CultivationNpc, while
        // HurtByTargetGoal still answers any attacker.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.22D, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.88D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, true,
                target -> target instanceof Player || target instanceof CultivationNpc));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts with 3 masks, the same fallback readAdditionalSaveData uses and the minimum the
        // ultimate needs.
        builder.define(MASKS, 3);
        builder.define(ACTION_STATE, ACTION_NONE);
        builder.define(ACTION_TICKS, 0);
        builder.define(HUNDRED_FACES, false);
        builder.define(REVEALED_TICKS, 0);
    }

    public int maskCount() {
        return this.entityData.get(MASKS);
    }

    public boolean isSpiritMaskVisible() {
        // True during the major-illusion and ultimate actions and for the whole of Hundred Faces.
        // The client uses it for extra witch particles.
        return this.entityData.get(ACTION_STATE) >= ACTION_MAJOR_ILLUSION || this.entityData.get(HUNDRED_FACES);
    }

    /**
     * Mirrored into the glowing tag every server tick by tickSyncedState.
     */
    public boolean isRevealed() {
        return this.entityData.get(REVEALED_TICKS) > 0;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only draw particles. All combat state lives on the server.
        if (this.level().isClientSide) {
            clientIllusionEffects();
            return;
        }
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Timers run first so every later check this tick sees current values. The fog and
        // corridor run before the daze check, so they keep going while the fox is dazed, and
        // everything after the check is skipped.
        tickSyncedState();
        tickCooldowns();
        updateSpiritualSenseReveal(serverLevel);
        updateDynamicAttributes(serverLevel);
        tickFogDomain(serverLevel);
        tickThousandIllusionCorridor(serverLevel);
        // A daze cancels any wind-up and current action and skips mask gain, aggro redirect and
        // technique choice for this tick.
        if (BeastDazeControl.blocksMoves(this)) {
            interruptMovesForDaze();
            return;
        }
        redirectMobTargetsToClones(serverLevel);
        updateUntargetedMaskGain(serverLevel);
        triggerHundredFaces(serverLevel);
        tickPendingTechnique(serverLevel);

        // No new technique starts while a wind-up is pending. nextInt(8) gives 0 to 7, so
        // decisions come every 8 to 15 ticks.
        if (this.pendingTechnique == PendingTechnique.NONE && --this.combatDecisionCooldown <= 0) {
            this.combatDecisionCooldown = 8 + this.random.nextInt(8);
            chooseTechnique(serverLevel);
        }
    }

    private void tickSyncedState() {
        // When the count steps from 1 to 0 the action state goes back to none. setAction always
        // writes at least 1, so every action ends this way.
        int actionTicks = this.entityData.get(ACTION_TICKS);
        if (actionTicks > 0) {
            this.entityData.set(ACTION_TICKS, actionTicks - 1);
            if (actionTicks == 1) {
                this.entityData.set(ACTION_STATE, ACTION_NONE);
            }
        }
        int revealed = this.entityData.get(REVEALED_TICKS);
        if (revealed > 0) {
            this.entityData.set(REVEALED_TICKS, revealed - 1);
        }
        if (this.maskEvadeCooldown > 0) {
            this.maskEvadeCooldown--;
        }
        if (this.untargetableTicks > 0) {
            this.untargetableTicks--;
        }
        // The speed stacks drop only on the tick the boost timer reaches zero.
        if (this.cloneSpeedBoostTicks > 0 && --this.cloneSpeedBoostTicks == 0) {
            this.cloneSpeedBoostStacks = 0;
        }
        // Hundred Faces ends when its local timer runs out, and the synced flag turns off with it.
        if (this.hundredFacesTicks > 0 && --this.hundredFacesTicks == 0) {
            this.entityData.set(HUNDRED_FACES, false);
        }
        this.setGlowingTag(isRevealed());
    }

    /**
     * Each decrement stops at zero, so a cooldown of 0 means the technique is ready.
     */
    private void tickCooldowns() {
        shiftCooldown = decrement(shiftCooldown);
        foxfireCooldown = decrement(foxfireCooldown);
        sevenAspectsCooldown = decrement(sevenAspectsCooldown);
        fogCooldown = decrement(fogCooldown);
        tailStrikeCooldown = decrement(tailStrikeCooldown);
        reflectionCooldown = decrement(reflectionCooldown);
        seizeSenseCooldown = decrement(seizeSenseCooldown);
        corridorCooldown = decrement(corridorCooldown);
        ultimateCooldown = decrement(ultimateCooldown);
        // During Hundred Faces, 3 ticks in every 10 give an extra decrement, so cooldowns run 1.3
        // times as fast: a 140-tick cooldown clears in about 108 ticks.
        if (this.entityData.get(HUNDRED_FACES) && this.tickCount % 10 < 3) {
            shiftCooldown = decrement(shiftCooldown);
            foxfireCooldown = decrement(foxfireCooldown);
            sevenAspectsCooldown = decrement(sevenAspectsCooldown);
            fogCooldown = decrement(fogCooldown);
            tailStrikeCooldown = decrement(tailStrikeCooldown);
            reflectionCooldown = decrement(reflectionCooldown);
            seizeSenseCooldown = decrement(seizeSenseCooldown);
            corridorCooldown = decrement(corridorCooldown);
            ultimateCooldown = decrement(ultimateCooldown);
        }
    }

    private static int decrement(int value) {
        return value > 0 ? value - 1 : 0;
    }

    /**
     * An ordered chain in which the first branch whose conditions hold wins, so at most one
     * technique fires per decision. A branch's random roll is only used when the checks before it
     * pass, so the later techniques work as fallbacks.
     */
    private void chooseTechnique(ServerLevel level) {
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        double distance = this.distanceTo(target);
        // The ultimate needs a ready cooldown, at least 3 masks and a target within 15. It then
        // always fires at 65% health or below, and otherwise on a 24% roll.
        if (ultimateCooldown == 0 && maskCount() >= 3 && distance <= 15.0
                && (this.getHealth() <= this.getMaxHealth() * 0.65F || this.random.nextFloat() < 0.24F)) {
            beginMyriadMasks(target);
        } else if (fogCooldown == 0 && distance <= 10.0 && maskCount() <= 3) {
            useIllusionFog(level);
        } else if (sevenAspectsCooldown == 0 && distance <= 18.0 && activeClones(level).size() < 3) {
            useSevenAspects(level, target);
        } else if (corridorCooldown == 0 && distance <= 12.0 && this.random.nextFloat() < 0.35F) {
            useThousandIllusionCorridor(level, target);
        } else if (seizeSenseCooldown == 0 && distance <= 15.0 && this.random.nextFloat() < 0.4F) {
            beginSeizeSense(target);
        } else if (foxfireCooldown == 0 && distance <= 22.0 && distance >= 5.0) {
            useBewilderingFoxfire(level, target);
        } else if (tailStrikeCooldown == 0 && distance <= extendedTailStrikeRange()) {
            useSoulSeveringTail(level, target);
        } else if (reflectionCooldown == 0 && distance <= 18.0) {
            useSpiritReflection(level, target);
        } else if (shiftCooldown == 0 && distance <= 12.0) {
            usePhantomExchange(level, target);
        }
    }

    /**
     * Teleports to a spot 5 to 12 blocks from the target. If no spot can be found, only a 25-tick
     * retry delay is set instead of the full cooldown, and no clones spawn.
     */
    private void usePhantomExchange(ServerLevel level, LivingEntity target) {
        Vec3 oldPosition = this.position();
        Vec3 destination = findSafePositionNear(target.position(), 5.0, 12.0);
        if (destination == null) {
            shiftCooldown = 25;
            return;
        }
        setAction(ACTION_VANISH, 16);
        burst(level, ParticleTypes.REVERSE_PORTAL, oldPosition.add(0.0, 0.8, 0.0), 34, 0.8, 0.09);
        // Stopping navigation and zeroing velocity keeps the fox from walking or drifting along
        // its old path after the jump.
        this.teleportTo(destination.x, destination.y, destination.z);
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        // The exchange also clears slowness and mining fatigue.
        this.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        this.removeEffect(MobEffects.DIG_SLOWDOWN);
        this.untargetableTicks = 6;
        // The exchange grants one mask, up to the tier cap, and gives 6 ticks of full immunity in
        // hurt.
        addMasks(1);

        // Tier clones plus one during Hundred Faces. The first clone is left at the old position
        // as a decoy and the rest spawn near the new one.
        int cloneCount = realmTier().exchangeClones() + (this.entityData.get(HUNDRED_FACES) ? 1 : 0);
        for (int i = 0; i < cloneCount; i++) {
            spawnClone(level, target, i == 0 ? oldPosition : destination, 80);
        }
        burst(level, ParticleTypes.WITCH, destination.add(0.0, 0.8, 0.0), 28, 0.7, 0.05);
        // The sound plays at the fox's new position, since the fox has already teleported.
        level.playSound(null, BlockPos.containing(this.getX(), this.getY(), this.getZ()),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.75F, 1.35F);
        shiftCooldown = SHIFT_COOLDOWN;
    }

    private void useBewilderingFoxfire(ServerLevel level, LivingEntity target) {
        setAction(ACTION_MAJOR_ILLUSION, 18);
        // One id is shared by all five flames, so recordFoxfireHit counts hits per volley rather
        // than per flame.
        UUID castId = UUID.randomUUID();
        foxfireHitCounts.put(castId, 0);
        Vec3 forward = target.getEyePosition().subtract(this.getEyePosition()).normalize();
        // Turns the forward vector 90 degrees in the horizontal plane to get a sideways axis for
        // spreading the flames.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x).normalize();
        for (int i = 0; i < 5; i++) {
            PhantomFoxfireProjectileEntity flame = new PhantomFoxfireProjectileEntity(level, this);
            // For i from 0 to 4, i - 2 runs from -2 to 2, giving sideways offsets from -0.76 to
            // 0.76, with the outer flames up to 0.24 higher. Integer.compare passes each flame a
            // side of -1, 0 or 1.
            double offset = (i - 2) * 0.38;
            Vec3 source = this.position().add(right.scale(offset)).add(0.0, 0.9 + Math.abs(i - 2) * 0.12, 0.0);
            flame.setPos(source.x, source.y, source.z);
            flame.configure(target, castId, Integer.compare(i - 2, 0));
            Vec3 targetPoint = target.getEyePosition().subtract(source).normalize();
            // The aim is bent slightly outward by a tenth of each flame's offset, so the volley
            // fans out a little instead of meeting at one point.
            targetPoint = targetPoint.add(right.scale(offset * 0.10)).normalize();
            flame.shoot(targetPoint.x, targetPoint.y, targetPoint.z, 1.15F, 2.0F);
            level.addFreshEntity(flame);
        }
        burst(level, ParticleTypes.SOUL_FIRE_FLAME, this.position().add(0.0, 1.0, 0.0), 25, 1.0, 0.03);
        level.playSound(null, BlockPos.containing(this.getX(), this.getY(), this.getZ()),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.9F, 1.4F);
        foxfireCooldown = FOXFIRE_COOLDOWN;
    }

    /**
     * Called back with a volley's cast id. The third hit from one volley applies the bewilder and
     * lock-on deadlines and the debuffs, and the entry is removed once five hits are counted.
     */
    public void recordFoxfireHit(LivingEntity target, UUID castId) {
        if (castId == null || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        // merge starts an unseen id at 1, so a hit from a volley already removed starts a new
        // count.
        int hits = foxfireHitCounts.merge(castId, 1, Integer::sum);
        if (hits == 3) {
            // Deadlines are absolute game times 120 ticks ahead, kept in the target's persistent
            // data. Readers compare them with the current game time, as redirectMobTargetsToClones
            // does for the lock-on key.
            long until = level.getGameTime() + 20L * 6L;
            target.getPersistentData().putLong("PhantomVeilBewilderedUntil", until);
            target.getPersistentData().putLong("PhantomVeilLockOnDisruptedUntil", until);
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20 * 6, 0, false, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 6, 0, false, true, true));
            burst(level, ParticleTypes.WITCH, target.position().add(0.0, target.getBbHeight() * 0.65, 0.0), 30, 0.65, 0.05);
        }
        if (hits >= 5) {
            foxfireHitCounts.remove(castId);
        }
    }

    /**
     * Clones are spread evenly on a ring of radius 4.2 around the target. With 4 clones the angles
     * are 0, 90, 180 and 270 degrees.
     */
    private void useSevenAspects(ServerLevel level, LivingEntity target) {
        setAction(ACTION_MAJOR_ILLUSION, 28);
        // The tier count plus two during Hundred Faces. chooseTechnique only gets here with fewer
        // than 3 active clones.
        int count = realmTier().sevenAspectsClones() + (this.entityData.get(HUNDRED_FACES) ? 2 : 0);
        mistCurtain(level, this.position(), 4.0);
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 around = target.position().add(Math.cos(angle) * 4.2, 0.0, Math.sin(angle) * 4.2);
            spawnClone(level, target, around, 20 * 8);
        }
        level.playSound(null, BlockPos.containing(this.getX(), this.getY(), this.getZ()),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.0F, 0.85F);
        sevenAspectsCooldown = SEVEN_ASPECTS_COOLDOWN;
    }

    /**
     * The fog is centred on the fox, lasts 200 ticks, reaches 10 blocks horizontally and grants a
     * mask on cast.
     */
    private void useIllusionFog(ServerLevel level) {
        setAction(ACTION_MAJOR_ILLUSION, 25);
        fogCenter = this.position();
        fogTicks = 20 * 10;
        // Marking the fox as inside means that either walking out or the fog running out will arm
        // the exit bonus. Clearing the flag drops any bonus left over from an earlier fog.
        wasInsideFog = true;
        fogExitBonusReady = false;
        addMasks(1);
        mistCurtain(level, fogCenter, 10.0);
        fogCooldown = FOG_COOLDOWN;
    }

    private void tickFogDomain(ServerLevel level) {
        // After the fog ends, the first pass here arms the bonus if the fox was still inside, and
        // then returns early from then on.
        if (fogTicks <= 0 || fogCenter == null) {
            if (wasInsideFog) {
                wasInsideFog = false;
                fogExitBonusReady = true;
            }
            return;
        }
        fogTicks--;
        boolean inside = isInsideFog(this.position());
        // Leaving the edge while the fog is still up also arms the bonus. It stays armed until a
        // hit uses it, even if the fox goes back in.
        if (wasInsideFog && !inside) {
            fogExitBonusReady = true;
        }
        wasInsideFog = inside;

        if (inside) {
            // Inside the fog the shift cooldown gets an extra decrement every 4 ticks, about 25%
            // faster.
            if (this.tickCount % 4 == 0) {
                shiftCooldown = decrement(shiftCooldown);
            }
        }
        // One mask every 50 ticks while the fog lasts, whether or not the fox is inside it. Since
        // this is keyed to tickCount, the first gain can come at any point in that window.
        if (this.tickCount % 50 == 0) {
            addMasks(1);
            maskGainParticles(level);
        }
        if (this.tickCount % 20 == 0) {
            // Once a second, hits every player or NPC within combatTargets' square box, 10 blocks
            // horizontally and 4 vertically, so corners up to about 14 blocks away are included.
            for (LivingEntity living : combatTargets(level, fogCenter, 10.0)) {
                living.hurt(this.damageSources().indirectMagic(this, this), techniqueDamage(90.0F));
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 35, 0, false, true, true));
                living.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 35, 0, false, false, true));
                // A short lock-on deadline, refreshed each second, so retargeting stays disrupted
                // only while a victim is in the fog.
                living.getPersistentData().putLong("PhantomVeilLockOnDisruptedUntil", level.getGameTime() + 35L);
            }
        }
        if (this.tickCount % 3 == 0) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            // The square root spreads the particle points evenly over the disc's area instead of
            // bunching them at the centre.
            double radius = Math.sqrt(this.random.nextDouble()) * 10.0;
            Vec3 point = fogCenter.add(Math.cos(angle) * radius, this.random.nextDouble() * 2.2, Math.sin(angle) * radius);
            burst(level, this.random.nextBoolean() ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.WITCH, point, 2, 0.25, 0.015);
        }
    }

    private boolean isInsideFog(Vec3 point) {
        // Only horizontal distance counts, so height inside the fog makes no difference.
        return fogTicks > 0 && fogCenter != null && horizontalDistanceSqr(point, fogCenter) <= 10.0 * 10.0;
    }

    private void useSoulSeveringTail(ServerLevel level, LivingEntity target) {
        double distance = this.distanceTo(target);
        // Past 12 blocks the strike uses its extended reach and costs one mask.
        if (distance > 12.0 && maskCount() > 0) {
            setMasks(maskCount() - 1);
        }
        Vec3 targetLook = horizontalLook(target);
        // Aims for a point 2 blocks behind the target's horizontal facing and looks up to 1.8
        // blocks around it for room to stand.
        Vec3 behind = target.position().subtract(targetLook.scale(2.0));
        Vec3 safe = findSafePositionNear(behind, 0.0, 1.8);
        // It counts as a back attack only when the teleport worked: 1050 damage instead of 780,
        // plus 250 during Hundred Faces, all tier-scaled.
        boolean backAttack = safe != null;
        if (safe != null) {
            setAction(ACTION_VANISH, 11);
            this.teleportTo(safe.x, safe.y, safe.z);
            this.getLookControl().setLookAt(target, 90.0F, 90.0F);
        }
        float damage = techniqueDamage(backAttack ? 1050.0F : 780.0F);
        if (this.entityData.get(HUNDRED_FACES)) {
            damage += techniqueDamage(250.0F);
        }
        hurtWithTechnique(target, damage);
        // Blocks are only broken when the destructive realm is at least 3.
        if (BeastMoveBlockBreaker.destructiveRealm(this) >= 3) {
            BeastMoveBlockBreaker.breakSphere(level, this, target.position(), 2.8, 1.8, 48, 8.0F);
        }
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 20 * 4, 0, false, true, true));
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20 * 4, 0, false, false, true));
        target.getPersistentData().putLong("PhantomVeilSenseShockUntil", level.getGameTime() + 20L * 4L);
        crescentParticles(level, target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), targetLook);
        level.playSound(null, BlockPos.containing(target.getX(), target.getY(), target.getZ()),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2F, 0.55F);
        tailStrikeCooldown = TAIL_STRIKE_COOLDOWN;
    }

    private double extendedTailStrikeRange() {
        return maskCount() > 0 ? 16.0 : 12.0;
    }

    /**
     * Deals 420 scaled damage and sets 140-tick wrong-distance and lock-on deadlines.
     * onCloneDestroyed reads the wrong-distance key to shorten the shift cooldown.
     */
    private void useSpiritReflection(ServerLevel level, LivingEntity target) {
        setAction(ACTION_MAJOR_ILLUSION, 20);
        hurtWithTechnique(target, techniqueDamage(420.0F));
        long until = level.getGameTime() + 20L * 7L;
        target.getPersistentData().putLong("PhantomVeilWrongDistanceUntil", until);
        target.getPersistentData().putLong("PhantomVeilLockOnDisruptedUntil", until);
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20 * 7, 0, false, true, true));
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.7, 0.0);
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2.0 * i / 24.0;
            // Twenty-four points on a flattened ring around the target's upper body, 1.4 wide and
            // 0.45 deep, with a vertical wobble of 0.6.
            Vec3 point = center.add(Math.cos(angle) * 1.4, Math.sin(angle * 2.0) * 0.6, Math.sin(angle) * 0.45);
            burst(level, ParticleTypes.REVERSE_PORTAL, point, 1, 0.02, 0.0);
        }
        level.playSound(null, BlockPos.containing(target.getX(), target.getY(), target.getZ()),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.0F, 0.7F);
        reflectionCooldown = REFLECTION_COOLDOWN;
    }

    /**
     * Starts a 24-tick wind-up that tickPendingTechnique resolves. The cooldown is set now, so a
     * cast cancelled by a daze or a lost target still uses it up.
     */
    private void beginSeizeSense(LivingEntity target) {
        setAction(ACTION_MAJOR_ILLUSION, 28);
        pendingTechnique = PendingTechnique.SEIZE_SENSE;
        pendingCastTarget = target.getUUID();
        pendingCastTicks = 24;
        this.getNavigation().stop();
        seizeSenseCooldown = SEIZE_SENSE_COOLDOWN;
    }

    private void finishSeizeSense(ServerLevel level, LivingEntity target) {
        hurtWithTechnique(target, techniqueDamage(600.0F));
        // The sense loss and blindness last only 20 ticks against a higher realm or stronger
        // target, and 50 otherwise.
        int duration = isHigherRealmOrBoss(target) ? 20 : 50;
        long until = level.getGameTime() + duration;
        target.getPersistentData().putLong("PhantomVeilSenseLostUntil", until);
        target.getPersistentData().putLong("PhantomVeilLockOnDisruptedUntil", until);
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, duration, 0, false, true, true));
        Vec3 forehead = target.getEyePosition();
        for (int i = 0; i < 32; i++) {
            double angle = Math.PI * 2.0 * i / 32.0;
            Vec3 point = forehead.add(Math.cos(angle) * 0.85, Math.sin(angle) * 0.55, Math.sin(angle * 2.0) * 0.35);
            burst(level, ParticleTypes.WITCH, point, 1, 0.01, 0.0);
        }
        level.playSound(null, BlockPos.containing(target.getX(), target.getY(), target.getZ()),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.45F, 1.75F);
    }

    /**
     * Compares stage indexes for players, through their attachment, and for NPCs. Any other entity
     * counts as higher when its max health is above the fox's.
     */
    private boolean isHigherRealmOrBoss(LivingEntity target) {
        int foxRealm = CultivationLevels.getStageIndex(this.cultivationRealm());
        if (target instanceof ServerPlayer player) {
            return CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel()) > foxRealm;
        }
        if (target instanceof CultivationNpc npc) {
            return CultivationLevels.getStageIndex(npc.npcRealm()) > foxRealm;
        }
        return target.getMaxHealth() > this.getMaxHealth();
    }

    /**
     * Centred on the target for 160 ticks, with three clones on a ring 8 blocks out, 120 degrees
     * apart.
     */
    private void useThousandIllusionCorridor(ServerLevel level, LivingEntity target) {
        setAction(ACTION_MAJOR_ILLUSION, 30);
        corridorCenter = target.position();
        corridorTicks = 20 * 8;
        for (int i = 0; i < 3; i++) {
            double angle = Math.PI * 2.0 * i / 3.0;
            Vec3 point = corridorCenter.add(Math.cos(angle) * 8.0, 0.0, Math.sin(angle) * 8.0);
            spawnClone(level, target, point, 20 * 8);
        }
        corridorSheets(level);
        corridorCooldown = CORRIDOR_COOLDOWN;
    }

    private void tickThousandIllusionCorridor(ServerLevel level) {
        if (corridorTicks <= 0 || corridorCenter == null) {
            return;
        }
        // Every 20 ticks, players and NPCs within 12 blocks are slowed and get a 30-tick
        // direction-disruption deadline. The particle sheets redraw every 5 ticks.
        corridorTicks--;
        if (this.tickCount % 20 == 0) {
            for (LivingEntity living : combatTargets(level, corridorCenter, 12.0)) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0, false, true, true));
                living.getPersistentData().putLong("PhantomVeilDirectionDisruptedUntil", level.getGameTime() + 30L);
            }
        }
        if (this.tickCount % 5 == 0) {
            corridorSheets(level);
        }
    }

    /**
     * Only called while corridorCenter is set. Each call scatters 7 points 3 to 12 blocks from the
     * centre, pairing smoke with stone or plank block particles.
     */
    private void corridorSheets(ServerLevel level) {
        for (int i = 0; i < 7; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double radius = 3.0 + this.random.nextDouble() * 9.0;
            Vec3 base = corridorCenter.add(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);
            burst(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, base.add(0.0, this.random.nextDouble() * 3.0, 0.0), 2, 0.15, 0.005);
            BlockParticleOption fakeSurface = new BlockParticleOption(ParticleTypes.BLOCK,
                    this.random.nextBoolean() ? Blocks.STONE.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState());
            burst(level, fakeSurface, base.add(0.0, 1.0, 0.0), 2, 0.3, 0.01);
        }
    }

    /**
     * Fires once, the first tick health is at or below 30%: 240 ticks of Hundred Faces, with masks
     * filled to the tier maximum.
     */
    private void triggerHundredFaces(ServerLevel level) {
        if (hundredFacesTriggered || this.getHealth() > this.getMaxHealth() * 0.30F) {
            return;
        }
        hundredFacesTriggered = true;
        hundredFacesTicks = 20 * 12;
        this.entityData.set(HUNDRED_FACES, true);
        setMasks(realmTier().maxMasks());
        setAction(ACTION_MAJOR_ILLUSION, 40);
        mistCurtain(level, this.position(), 7.0);
        burst(level, ParticleTypes.END_ROD, this.position().add(0.0, 1.1, 0.0), 70, 1.8, 0.08);
        level.playSound(null, BlockPos.containing(this.getX(), this.getY(), this.getZ()),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 1.5F, 0.55F);
    }

    /**
     * Needs at least 3 masks and uses up all of them. The damage is 900 plus 300 per mask before
     * tier scaling, so 4 masks give 2100, and one clone spawns per mask with a 22-tick life, long
     * enough to outlast the 12-tick wind-up.
     */
    private void beginMyriadMasks(LivingEntity target) {
        int consumed = maskCount();
        if (consumed < 3) {
            return;
        }
        setMasks(0);
        pendingUltimateDamage = Math.round(techniqueDamage(900 + consumed * 300));
        pendingTechnique = PendingTechnique.MYRIAD_MASKS;
        pendingCastTarget = target.getUUID();
        pendingCastTicks = 12;
        setAction(ACTION_ULTIMATE, 28);
        this.getNavigation().stop();

        // The clones and sound need a server level. The damage and the pending cast are set up
        // either way.
        if (this.level() instanceof ServerLevel level) {
            for (int i = 0; i < consumed; i++) {
                double angle = Math.PI * 2.0 * i / consumed;
                Vec3 point = target.position().add(Math.cos(angle) * 5.5, 0.0, Math.sin(angle) * 5.5);
                spawnClone(level, target, point, 22);
            }
            this.level().playSound(null, BlockPos.containing(target.getX(), target.getY(), target.getZ()),
                    SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.3F, 0.65F);
        }
        ultimateCooldown = ULTIMATE_COOLDOWN;
    }

    /**
     * Goes through hurtWithTechnique, so an armed fog-exit bonus adds to the ultimate.
     */
    private void finishMyriadMasks(ServerLevel level, LivingEntity target) {
        hurtWithTechnique(target, pendingUltimateDamage);
        Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        burst(level, ParticleTypes.END_ROD, impact, 55, 1.2, 0.18);
        burst(level, ParticleTypes.WITCH, impact, 80, 1.5, 0.12);
        burst(level, ParticleTypes.REVERSE_PORTAL, impact, 60, 1.0, 0.18);
        level.playSound(null, BlockPos.containing(target.getX(), target.getY(), target.getZ()),
                SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 1.4F, 0.45F);
        pendingUltimateDamage = 0;
    }

    private void tickPendingTechnique(ServerLevel level) {
        if (pendingTechnique == PendingTechnique.NONE) {
            return;
        }
        // Looks the target up again by UUID each tick. A missing or dead target cancels the cast
        // quietly, and the cooldown already spent is not refunded.
        LivingEntity target = pendingCastTarget != null && level.getEntity(pendingCastTarget) instanceof LivingEntity living ? living : null;
        if (target == null || !target.isAlive()) {
            clearPendingTechnique();
            return;
        }
        // Holds the fox still and facing the target for the whole wind-up.
        this.getLookControl().setLookAt(target, 80.0F, 80.0F);
        this.getNavigation().stop();
        if (pendingTechnique == PendingTechnique.SEIZE_SENSE && this.tickCount % 3 == 0) {
            drawMaskBeam(level, target);
        } else if (pendingTechnique == PendingTechnique.MYRIAD_MASKS && this.tickCount % 2 == 0) {
            inwardUltimateParticles(level, target);
        }
        // The pre-decrement resolves the cast on the tick the count reaches zero, so 24 set at
        // cast resolves 24 ticks later.
        if (--pendingCastTicks <= 0) {
            if (pendingTechnique == PendingTechnique.SEIZE_SENSE) {
                finishSeizeSense(level, target);
            } else if (pendingTechnique == PendingTechnique.MYRIAD_MASKS) {
                finishMyriadMasks(level, target);
            }
            clearPendingTechnique();
        }
    }

    /**
     * pendingUltimateDamage is not cleared here; finishMyriadMasks and interruptMovesForDaze clear
     * it.
     */
    private void clearPendingTechnique() {
        pendingTechnique = PendingTechnique.NONE;
        pendingCastTarget = null;
        pendingCastTicks = 0;
    }

    /**
     * A daze also removes the brief immunity and resets the synced action at once, so the
     * animation drops out of whatever action was playing.
     */
    private void interruptMovesForDaze() {
        clearPendingTechnique();
        pendingUltimateDamage = 0;
        untargetableTicks = 0;
        this.entityData.set(ACTION_STATE, ACTION_NONE);
        this.entityData.set(ACTION_TICKS, 0);
        this.getNavigation().stop();
    }

    /**
     * Every 5 ticks, any living player within 32 blocks who has spiritual sense active, is at or
     * above the fox's realm and can see it, keeps it revealed. Eight ticks is longer than the
     * 5-tick check gap, so the reveal stays unbroken while those conditions hold.
     */
    private void updateSpiritualSenseReveal(ServerLevel level) {
        if (this.tickCount % 5 != 0) {
            return;
        }
        int foxRealm = CultivationLevels.getStageIndex(this.cultivationRealm());
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(32.0),
                p -> p.isAlive() && SpiritualSenseSystem.isActive(p))) {
            int playerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
            if (playerRealm >= foxRealm && player.hasLineOfSight(this)) {
                this.entityData.set(REVEALED_TICKS, Math.max(this.entityData.get(REVEALED_TICKS), 8));
            }
        }
    }

    /**
     * Rebuilds base speed and armor from the tier's raw values every 5 ticks, so the multipliers
     * never pile up on each other. For example, Hundred Faces with 3 clones, inside the fog and
     * with 2 stacks gives 1.35 × 1.25 × 1.25 × 1.10, about 2.32 times the tier speed.
     */
    private void updateDynamicAttributes(ServerLevel level) {
        if (this.tickCount % 5 != 0) {
            return;
        }
        boolean vulnerable = maskCount() == 0;
        int cloneCount = activeClones(level).size();
        boolean inFog = isInsideFog(this.position());

        PhantomVeilFoxTier tier = realmTier();
        double speed = tier.movementSpeed();
        if (vulnerable) {
            speed *= 0.90;
        }
        if (this.entityData.get(HUNDRED_FACES)) {
            speed *= 1.35;
        }
        if (cloneCount >= 3) {
            speed *= 1.25;
        }
        if (inFog) {
            speed *= 1.25;
        }
        speed *= 1.0 + cloneSpeedBoostStacks * 0.05;

        // Armor drops to 80% with no masks and to 75% in Hundred Faces, or 60% with both.
        double armor = tier.armor();
        if (vulnerable) {
            armor *= 0.80;
        }
        if (this.entityData.get(HUNDRED_FACES)) {
            armor *= 0.75;
        }

        // getAttribute returns null for an attribute the entity lacks, so each write is guarded.
        AttributeInstance speedAttribute = this.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance armorAttribute = this.getAttribute(Attributes.ARMOR);
        if (speedAttribute != null) {
            speedAttribute.setBaseValue(speed);
        }
        if (armorAttribute != null) {
            armorAttribute.setBaseValue(armor);
        }
    }

    /**
     * Checked every 10 ticks below the mask cap. Any mob within 20 blocks targeting the fox, any
     * player within 32 looking at it, or a recent hurt resets the count, so six clean checks in a
     * row earn one mask.
     */
    private void updateUntargetedMaskGain(ServerLevel level) {
        if (this.tickCount % 10 != 0 || maskCount() >= realmTier().maxMasks()) {
            return;
        }
        boolean mobTargeting = !level.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(20.0),
                mob -> mob != this && mob.getTarget() == this).isEmpty();
        boolean playerAiming = !level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(32.0),
                this::isLookingAtFox).isEmpty();
        if (mobTargeting || playerAiming || this.hurtTime > 0) {
            untargetedTicks = 0;
            return;
        }
        untargetedTicks += 10;
        if (untargetedTicks >= 60) {
            addMasks(1);
            untargetedTicks = 0;
            maskGainParticles(level);
        }
    }

    /**
     * Counts as looking when the player can see the fox and the view direction is within about 15
     * degrees of it (a cosine above 0.965). Eyes at the same point count as looking.
     */
    private boolean isLookingAtFox(ServerPlayer player) {
        if (!player.isAlive() || !player.hasLineOfSight(this)) {
            return false;
        }
        Vec3 toFox = this.getEyePosition().subtract(player.getEyePosition());
        if (toFox.lengthSqr() < 0.00001) {
            return true;
        }
        return player.getViewVector(1.0F).dot(toFox.normalize()) > 0.965;
    }

    /**
     * Every 10 ticks, while the fox has clones, any mob within 24 blocks targeting the fox is
     * switched to a random clone.
     */
    private void redirectMobTargetsToClones(ServerLevel level) {
        if (this.tickCount % 10 != 0) {
            return;
        }
        List<PhantomVeilFoxCloneEntity> clones = activeClones(level);
        if (clones.isEmpty()) {
            return;
        }
        for (Mob mob : level.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(24.0),
                other -> other != this && other.getTarget() == this)) {
            mob.setTarget(clones.get(this.random.nextInt(clones.size())));
        }
        LivingEntity target = this.getTarget();
        // getLong returns 0 for a missing key, so only a mob with a live lock-on deadline has its
        // target swapped. Note that this swaps the target of the fox's own target, not the fox's
        // own target.
        if (target instanceof Mob mob && level.getGameTime() < mob.getPersistentData().getLong("PhantomVeilLockOnDisruptedUntil")) {
            mob.setTarget(clones.get(this.random.nextInt(clones.size())));
        }
    }

    /**
     * Called when one of this fox's clones is destroyed. Adds a speed stack, capped at 8, renews
     * the 20-tick boost, grants a mask and, if the attacker is under a wrong-distance deadline,
     * takes 20 ticks off the shift cooldown.
     */
    public void onCloneDestroyed(Entity attacker) {
        cloneSpeedBoostStacks = Math.min(8, cloneSpeedBoostStacks + 1);
        cloneSpeedBoostTicks = 20;
        addMasks(1);
        if (this.level() instanceof ServerLevel level) {
            maskGainParticles(level);
        }
        if (attacker instanceof LivingEntity living) {
            if (this.level().getGameTime() < living.getPersistentData().getLong("PhantomVeilWrongDistanceUntil")) {
                shiftCooldown = Math.max(0, shiftCooldown - 20);
            }
        }
    }

    /**
     * Looks for standing room within 2.5 blocks of the preferred point and falls back to the fox's
     * own position. If create returns null, no clone is made.
     */
    private void spawnClone(ServerLevel level, LivingEntity target, Vec3 preferred, int lifetime) {
        PhantomVeilFoxCloneEntity clone = ModEntities.PHANTOM_VEIL_FOX_CLONE.get().create(level);
        if (clone == null) {
            return;
        }
        Vec3 safe = findSafePositionNear(preferred, 0.0, 2.5);
        if (safe == null) {
            safe = this.position();
        }
        clone.moveTo(safe.x, safe.y, safe.z, this.getYRot(), 0.0F);
        clone.configure(this, target, lifetime);
        level.addFreshEntity(clone);
        burst(level, ParticleTypes.WITCH, safe.add(0.0, 0.8, 0.0), 12, 0.4, 0.03);
    }

    /**
     * Owned clones are found by scanning a 64-block box and matching the owner UUID. Clones
     * farther away are not counted by callers such as the aggro redirect or the speed bonus.
     */
    private List<PhantomVeilFoxCloneEntity> activeClones(ServerLevel level) {
        return level.getEntitiesOfClass(PhantomVeilFoxCloneEntity.class, this.getBoundingBox().inflate(64.0),
                clone -> clone.ownerUuid().filter(this.getUUID()::equals).isPresent());
    }

    /**
     * The armed fog-exit bonus, 300 scaled, is added to the hit and used up only when hurt reports
     * that damage landed, so a blocked hit keeps it for later.
     */
    private boolean hurtWithTechnique(LivingEntity target, float amount) {
        float bonus = fogExitBonusReady ? techniqueDamage(300.0F) : 0.0F;
        boolean hurt = target.hurt(this.damageSources().indirectMagic(this, this), amount + bonus);
        if (hurt && fogExitBonusReady) {
            fogExitBonusReady = false;
        }
        return hurt;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (BeastDazeControl.blocksMoves(this)) {
            return false;
        }
        setAction(ACTION_POUNCE, 15);
        boolean hurt = super.doHurtTarget(target);
        if (hurt && target instanceof LivingEntity living) {
            if (fogExitBonusReady) {
                // Clears the invulnerability frames set by the melee hit, so the bonus hit is not
                // ignored as a repeat.
                living.invulnerableTime = 0;
                living.hurt(this.damageSources().indirectMagic(this, this), techniqueDamage(300.0F));
                fogExitBonusReady = false;
            }
            living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, true, true));
        }
        return hurt;
    }

    /**
     * The checks run in order: immunity window, reveal on light or strong-sense hits, corridor
     * dodge against projectiles, mask dodge against living attackers, then element-adjusted
     * damage. Clients pass damage straight through.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide) {
            return super.hurt(source, amount);
        }
        if (this.untargetableTicks > 0) {
            return false;
        }

        boolean lightOrPurification = isLightOrPurification(source);
        boolean strongSense = isStrongSenseStrike(source, amount);
        if (lightOrPurification || strongSense) {
            // Light, purification or a strong-sense hit reveals the fox for 80 ticks and also
            // skips the mask dodge below.
            this.entityData.set(REVEALED_TICKS, Math.max(this.entityData.get(REVEALED_TICKS), 20 * 4));
        }

        // Inside its own corridor, within 12 blocks horizontally, a projectile is dodged on a 30%
        // roll without spending a mask.
        if (!BeastDazeControl.blocksMoves(this) && source.is(DamageTypeTags.IS_PROJECTILE) && corridorTicks > 0 && corridorCenter != null
                && horizontalDistanceSqr(this.position(), corridorCenter) <= 12.0 * 12.0 && this.random.nextFloat() < 0.30F) {
            evadeWithoutMask();
            return false;
        }

        boolean directHit = source.getEntity() instanceof LivingEntity;
        // When masks remain, a dodge always uses one. With none left there is a 16% chance to
        // dodge and gain a mask instead. Both set the 40-tick gap.
        if (!BeastDazeControl.blocksMoves(this) && directHit && !lightOrPurification && !strongSense && maskEvadeCooldown == 0) {
            if (maskCount() > 0) {
                setMasks(maskCount() - 1);
                maskEvadeCooldown = 40;
                shatterMaskAndEvade();
                return false;
            }
            if (this.random.nextFloat() < 0.16F) {
                addMasks(1);
                maskEvadeCooldown = 40;
                shatterMaskAndEvade();
                return false;
            }
        }
        return super.hurt(source, adjustedIncomingDamage(source, amount));
    }

    /**
     * Picks the multiplier by the attacker's recent spell element, with the first match winning:
     * the element checked first gives 1.2, the next two give 0.7, and otherwise plain or indirect
     * magic takes 0.4. Since the checks return early, element-tagged magic is never reduced twice.
     */
    private float adjustedIncomingDamage(DamageSource source, float amount) {
        String attackElement = recentSpellElement(source);
        if (SpiritRoots.elementMatches(attackElement, "\u5149")) {
            return amount * 1.20F;
        }
        if (SpiritRoots.elementMatches(attackElement, "\u98ce")
                || SpiritRoots.elementMatches(attackElement, "\u6697")) {
            return amount * 0.70F;
        }
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) {
            return amount * 0.40F;
        }
        return amount;
    }

    /**
     * Counts as light when the direct entity is a light beam projectile or the player's recent
     * spell element matches the same element that gets the 1.2 multiplier.
     */
    private boolean isLightOrPurification(DamageSource source) {
        return source.getDirectEntity() instanceof LightBeamProjectileEntity
                || SpiritRoots.elementMatches(recentSpellElement(source), "\u5149");
    }

    /**
     * For a player with spiritual sense active, a realm at or above the fox's is enough, or damage
     * of at least 700 scaled. For other sources, only magic damage of at least 900 scaled counts.
     */
    private boolean isStrongSenseStrike(DamageSource source, float amount) {
        if (source.getEntity() instanceof ServerPlayer player && SpiritualSenseSystem.isActive(player)) {
            int foxRealm = CultivationLevels.getStageIndex(this.cultivationRealm());
            int playerRealm = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
            return playerRealm >= foxRealm || amount >= techniqueDamage(700.0F);
        }
        return (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) && amount >= techniqueDamage(900.0F);
    }

    /**
     * An element is only credited when a player dealt the damage through some other direct entity
     * and cast a spell within the last 100 ticks. Otherwise the element string is empty, so no
     * element check matches.
     */
    private String recentSpellElement(DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer player && source.getDirectEntity() != player) {
            long elapsed = player.level().getGameTime() - player.getPersistentData().getLong("MagicCenterLastSpellTime");
            return elapsed <= 100L ? player.getPersistentData().getString("MagicCenterLastSpellElement") : "";
        }
        return "";
    }

    /**
     * Teleports 4 to 7 blocks away if room can be found. The vanish action, particles and sound
     * play even when the fox stays put.
     */
    private void shatterMaskAndEvade() {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 old = this.position();
        Vec3 safe = findSafePositionNear(old, 4.0, 7.0);
        if (safe != null) {
            this.teleportTo(safe.x, safe.y, safe.z);
        }
        setAction(ACTION_VANISH, 14);
        burst(level, ParticleTypes.WITCH, old.add(0.0, 0.8, 0.0), 24, 0.75, 0.08);
        burst(level, ParticleTypes.REVERSE_PORTAL, this.position().add(0.0, 0.8, 0.0), 22, 0.65, 0.08);
        level.playSound(null, BlockPos.containing(this.getX(), this.getY(), this.getZ()), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.7F, 1.65F);
    }

    /**
     * A shorter hop of 3 to 5.5 blocks, used by the corridor dodge.
     */
    private void evadeWithoutMask() {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 safe = findSafePositionNear(this.position(), 3.0, 5.5);
        if (safe != null) {
            this.teleportTo(safe.x, safe.y, safe.z);
        }
        setAction(ACTION_VANISH, 10);
        burst(level, ParticleTypes.WITCH, this.position().add(0.0, 0.8, 0.0), 12, 0.5, 0.04);
    }

    /**
     * Negative amounts are treated as zero, so this never lowers masks. setMasks applies the upper
     * cap.
     */
    private void addMasks(int amount) {
        setMasks(maskCount() + Math.max(0, amount));
    }

    private void setMasks(int masks) {
        // Every mask change passes through here, so the synced count always stays between 0 and
        // the tier's maxMasks.
        this.entityData.set(MASKS, Math.max(0, Math.min(realmTier().maxMasks(), masks)));
    }

    private void setAction(byte action, int ticks) {
        this.entityData.set(ACTION_STATE, action);
        // At least 1 tick, so tickSyncedState always reaches the reset back to none.
        this.entityData.set(ACTION_TICKS, Math.max(1, ticks));
    }

    /**
     * Tries 18 random points in the ring between the two radii, each at heights 0, +1, -1, +2 and
     * -2, and returns the first that canStandAt accepts, or null after all 90 fail. The width is
     * at least 0.2, so a zero-width ring still varies.
     */
    private Vec3 findSafePositionNear(Vec3 center, double minRadius, double maxRadius) {
        for (int attempt = 0; attempt < 18; attempt++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double radius = minRadius + this.random.nextDouble() * Math.max(0.2, maxRadius - minRadius);
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            for (int yOffset : new int[]{0, 1, -1, 2, -2}) {
                Vec3 candidate = new Vec3(x, center.y + yOffset, z);
                if (canStandAt(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Tests the fox's current box moved to the candidate: inside the world border, no collision,
     * no fluid at the feet or head block, and a sturdy floor below.
     */
    private boolean canStandAt(Vec3 candidate) {
        Vec3 offset = candidate.subtract(this.position());
        AABB movedBox = this.getBoundingBox().move(offset);
        BlockPos feet = BlockPos.containing(candidate);
        BlockPos floor = feet.below();
        return this.level().getWorldBorder().isWithinBounds(feet)
                && this.level().noCollision(this, movedBox)
                && this.level().getFluidState(feet).isEmpty()
                && this.level().getFluidState(feet.above()).isEmpty()
                && this.level().getBlockState(floor).isFaceSturdy(this.level(), floor, Direction.UP);
    }

    private List<LivingEntity> combatTargets(ServerLevel level, Vec3 center, double radius) {
        // A box reaching radius horizontally and 4 blocks up and down from the centre. Clones and
        // the fox are excluded, and only players and NPCs are returned.
        AABB bounds = new AABB(center, center).inflate(radius, 4.0, radius);
        return level.getEntitiesOfClass(LivingEntity.class, bounds,
                target -> target.isAlive()
                        && target != this
                        && !(target instanceof PhantomVeilFoxCloneEntity)
                        && (target instanceof Player || target instanceof CultivationNpc));
    }

    private void clientIllusionEffects() {
        if (!this.isAlive()) {
            return;
        }
        // Cloud puffs every 4 ticks only while moving horizontally.
        if (this.tickCount % 4 == 0 && this.getDeltaMovement().horizontalDistanceSqr() > 0.005) {
            this.level().addParticle(ParticleTypes.CLOUD,
                    this.getX() + (this.random.nextDouble() - 0.5) * 0.7,
                    this.getY() + 0.08,
                    this.getZ() + (this.random.nextDouble() - 0.5) * 0.7,
                    0.0, 0.005, 0.0);
        }
        if (this.tickCount % 3 == 0 && (isSpiritMaskVisible() || this.entityData.get(ACTION_STATE) == ACTION_VANISH)) {
            this.level().addParticle(ParticleTypes.WITCH,
                    this.getX() + (this.random.nextDouble() - 0.5) * 1.1,
                    this.getY() + 0.30 + this.random.nextDouble() * 1.25,
                    this.getZ() + (this.random.nextDouble() - 0.5) * 1.1,
                    0.0, 0.015, 0.0);
        }
        int masks = maskCount();
        if (masks > 0 && this.tickCount % 5 == 0) {
            for (int i = 0; i < masks; i++) {
                // The masks are spaced evenly on a ring of radius 1 and turn 0.08 radians per
                // tick, with a small vertical wave.
                double angle = this.tickCount * 0.08 + Math.PI * 2.0 * i / masks;
                this.level().addParticle(ParticleTypes.END_ROD,
                        this.getX() + Math.cos(angle) * 1.0,
                        this.getY() + 1.05 + Math.sin(angle * 2.0) * 0.18,
                        this.getZ() + Math.sin(angle) * 1.0,
                        0.0, 0.0, 0.0);
            }
        }
    }

    private void maskGainParticles(ServerLevel level) {
        burst(level, ParticleTypes.END_ROD, this.position().add(0.0, 1.1, 0.0), 12, 0.7, 0.03);
    }

    private void mistCurtain(ServerLevel level, Vec3 center, double radius) {
        for (int i = 0; i < 72; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            // Points fall between 55% and 100% of the radius, which gives a ring more than a
            // filled disc. Every third point is a witch particle.
            double r = radius * (0.55 + this.random.nextDouble() * 0.45);
            Vec3 point = center.add(Math.cos(angle) * r, this.random.nextDouble() * 3.2, Math.sin(angle) * r);
            burst(level, i % 3 == 0 ? ParticleTypes.WITCH : ParticleTypes.CAMPFIRE_COSY_SMOKE, point, 1, 0.08, 0.01);
        }
    }

    private void crescentParticles(ServerLevel level, Vec3 center, Vec3 forward) {
        // Twenty-five points, with t running from -1 to 1 sideways across ±3.6 blocks, rising in
        // an arch up to 1.6 blocks high at the centre.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x).normalize();
        for (int i = -12; i <= 12; i++) {
            double t = i / 12.0;
            Vec3 point = center.add(right.scale(t * 3.6)).add(0.0, (1.0 - t * t) * 1.6, 0.0);
            burst(level, i % 2 == 0 ? ParticleTypes.WITCH : ParticleTypes.REVERSE_PORTAL, point, 2, 0.04, 0.01);
        }
    }

    private void drawMaskBeam(ServerLevel level, LivingEntity target) {
        Vec3 start = this.getEyePosition();
        Vec3 end = target.getEyePosition();
        Vec3 delta = end.subtract(start);
        // About 3 points per block of distance, with at least 2 steps so even very close targets
        // get a line.
        int steps = Math.max(2, (int) (delta.length() * 3.0));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) steps));
            burst(level, ParticleTypes.WITCH, point, 1, 0.01, 0.0);
        }
    }

    private void inwardUltimateParticles(ServerLevel level, LivingEntity target) {
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        for (int i = 0; i < 10; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            // Ten points on a ring of radius 5.5 around the target's middle, varying up to 1 block
            // up or down.
            Vec3 outer = center.add(Math.cos(angle) * 5.5, (this.random.nextDouble() - 0.5) * 2.0, Math.sin(angle) * 5.5);
            Vec3 velocity = center.subtract(outer).normalize().scale(0.18);
            level.sendParticles(ParticleTypes.WITCH, outer.x, outer.y, outer.z, 1, 0.0, 0.0, 0.0, velocity.length());
        }
    }

    /**
     * The same spread is used on all three axes. speed goes through as the particle speed
     * argument.
     */
    private static void burst(ServerLevel level, ParticleOptions particle, Vec3 position, int count, double spread, double speed) {
        level.sendParticles(particle, position.x, position.y, position.z, count, spread, spread, spread, speed);
    }

    /**
     * Falls back to +Z when the entity looks straight up or down and there is no horizontal
     * component.
     */
    private static Vec3 horizontalLook(LivingEntity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        return horizontal.lengthSqr() < 0.00001 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return x * x + z * z;
    }

    /**
     * Saves masks, the Hundred Faces latch and timer, and every cooldown. Fog, corridor, pending
     * cast and clone stacks are not saved, so they start empty after a reload.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Masks", maskCount());
        tag.putBoolean("HundredFacesTriggered", hundredFacesTriggered);
        tag.putInt("HundredFacesTicks", hundredFacesTicks);
        tag.putInt("ShiftCooldown", shiftCooldown);
        tag.putInt("FoxfireCooldown", foxfireCooldown);
        tag.putInt("SevenAspectsCooldown", sevenAspectsCooldown);
        tag.putInt("FogCooldown", fogCooldown);
        tag.putInt("TailStrikeCooldown", tailStrikeCooldown);
        tag.putInt("ReflectionCooldown", reflectionCooldown);
        tag.putInt("SeizeSenseCooldown", seizeSenseCooldown);
        tag.putInt("CorridorCooldown", corridorCooldown);
        tag.putInt("UltimateCooldown", ultimateCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key gives 3 masks. setMasks clamps the saved value to the tier's cap.
        setMasks(tag.contains("Masks") ? tag.getInt("Masks") : 3);
        hundredFacesTriggered = tag.getBoolean("HundredFacesTriggered");
        hundredFacesTicks = tag.getInt("HundredFacesTicks");
        // The synced flag comes back only if time remains on the timer.
        this.entityData.set(HUNDRED_FACES, hundredFacesTicks > 0);
        shiftCooldown = tag.getInt("ShiftCooldown");
        foxfireCooldown = tag.getInt("FoxfireCooldown");
        sevenAspectsCooldown = tag.getInt("SevenAspectsCooldown");
        fogCooldown = tag.getInt("FogCooldown");
        tailStrikeCooldown = tag.getInt("TailStrikeCooldown");
        reflectionCooldown = tag.getInt("ReflectionCooldown");
        seizeSenseCooldown = tag.getInt("SeizeSenseCooldown");
        corridorCooldown = tag.getInt("CorridorCooldown");
        ultimateCooldown = tag.getInt("UltimateCooldown");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 3-tick blend. Death overrides everything, the three illusion actions share the vanish
        // clip, and movement runs once horizontal speed squared is above 0.08, otherwise it walks.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (this.isDeadOrDying()) {
                return state.setAndContinue(DEATH_ANIM);
            }
            return switch (this.entityData.get(ACTION_STATE)) {
                case ACTION_POUNCE -> state.setAndContinue(POUNCE_ANIM);
                case ACTION_VANISH, ACTION_MAJOR_ILLUSION, ACTION_ULTIMATE -> state.setAndContinue(VANISH_ANIM);
                default -> state.isMoving()
                        ? state.setAndContinue(this.getDeltaMovement().horizontalDistanceSqr() > 0.08 ? RUN_ANIM : WALK_ANIM)
                        : state.setAndContinue(IDLE_ANIM);
            };
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * The wind-up casts that tickPendingTechnique can resolve. NONE means no cast is pending,
     * which lets chooseTechnique run.
     */
    private enum PendingTechnique {
        NONE,
        SEIZE_SENSE,
        MYRIAD_MASKS
    }
}
