/*
 * Runs one hostile mob class that serves five beast kinds, chosen at construction, each with its
 * own attributes, spawn checks, abilities and damage reactions. Each server AI step runs timers,
 * burrow, action countdown, per-kind resources and passives, and charge movement in that order,
 * then picks an ability when the beast is free. hurt() applies per-kind dodges, directional armour
 * and shell damage before handing the adjusted amount to the base method. State that clients need
 * lives in synced entity data: the current action and its countdown, resource, armour mask, packed
 * shell damage, fracture events and visual flags. Cooldowns and timers are server-side fields
 * saved to NBT, and the GeckoLib controller reads the synced state to pick an animation.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.system.SystemShopPrices;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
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

public final class CultivationBestiaryBeastEntity extends Monster implements GeoEntity {

	/**
	 * Persistent-data key on a victim holding the game time until which its qi regeneration is
	 * reduced; spiritDevouringBite writes it.
	 */
	public static final String QI_REGEN_SUPPRESSION_UNTIL = "SpiritDevouringRegenSuppressionUntil";

	/**
	 * Reduces the amount by 15% while the stored time is still in the future, after clamping
	 * negatives to zero. For example, 20 while suppressed gives floor(17.0) = 17, and 20 otherwise
	 * stays 20. An absent key reads as 0, so the amount passes unchanged.
	 */
	public static int adjustQiRegeneration(LivingEntity entity, int amount) {
		var data = entity.getPersistentData();
		if (data.getLong(QI_REGEN_SUPPRESSION_UNTIL) > entity.level().getGameTime()) {
			return Math.max(0, Mth.floor(Math.max(0, amount) * 0.85));
		}
		return Math.max(0, amount);
	}

	/**
	 * Id of the move currently playing (one of the ACTION_* constants). startAction sets it, and
	 * tickAction clears it when ACTION_TICKS runs out.
	 */
	private static final EntityDataAccessor<Byte> ACTION =
			SynchedEntityData.defineId(CultivationBestiaryBeastEntity.class, EntityDataSerializers.BYTE);
	/**
	 * Remaining ticks of the current action; tickAction lowers it by one per AI step.
	 */
	private static final EntityDataAccessor<Integer> ACTION_TICKS =
			SynchedEntityData.defineId(CultivationBestiaryBeastEntity.class, EntityDataSerializers.INT);
	/**
	 * Per-kind gauge. The rat stores stacks from 0 to 3, the deer momentum and the owl heat, both
	 * from 0 to 100.
	 */
	private static final EntityDataAccessor<Integer> RESOURCE =
			SynchedEntityData.defineId(CultivationBestiaryBeastEntity.class, EntityDataSerializers.INT);
	/**
	 * Bit i set means armour section i is still present; it starts with all four low bits set.
	 */
	private static final EntityDataAccessor<Integer> ARMOR_MASK =
			SynchedEntityData.defineId(CultivationBestiaryBeastEntity.class, EntityDataSerializers.INT);
	/**
	 * One byte per tortoise quadrant, byte i holding that quadrant's damage scaled from 0 to 255
	 * of durability.
	 */
	private static final EntityDataAccessor<Integer> SHELL_DAMAGE_PACKED =
			SynchedEntityData.defineId(CultivationBestiaryBeastEntity.class, EntityDataSerializers.INT);
	// Low two bits identify the armoured quadrant and the next three the fracture stage. The
	// remaining bits carry an increasing sequence so identical fractures still notify every tracking client.
	private static final EntityDataAccessor<Integer> SHELL_BREAK_EVENT =
			SynchedEntityData.defineId(CultivationBestiaryBeastEntity.class, EntityDataSerializers.INT);
	/**
	 * Bitset of the FLAG_* values, read by client particles, animations and damage checks.
	 */
	private static final EntityDataAccessor<Byte> VISUAL_FLAGS =
			SynchedEntityData.defineId(CultivationBestiaryBeastEntity.class, EntityDataSerializers.BYTE);

	/**
	 * Move ids shared by all kinds; the animation controller maps some of them to different names
	 * per kind.
	 */
	public static final byte ACTION_NONE = 0;
	public static final byte ACTION_PRIMARY = 1;
	public static final byte ACTION_SECONDARY = 2;
	public static final byte ACTION_TERTIARY = 3;
	public static final byte ACTION_QUATERNARY = 4;
	public static final byte ACTION_QUINARY = 5;
	public static final byte ACTION_ENRAGE = 6;

	/**
	 * Visual flag bits; they all fit in the synced byte.
	 */
	private static final int FLAG_BURROWED = 1;
	private static final int FLAG_FORTIFIED = 1 << 1;
	private static final int FLAG_INCANDESCENT = 1 << 2;
	private static final int FLAG_COLD = 1 << 3;
	private static final int FLAG_PANIC = 1 << 4;

	/**
	 * Length of the burrow's stationary entry phase, counted against the 100-tick burrow set in
	 * burrowAmbush.
	 */
	private static final int SCORPION_BURROW_ENTRY_TICKS = 16;

	// Damage each tortoise shell quadrant absorbs before it breaks.
	private static final float TORTOISE_SHELL_DURABILITY = 140.0F;
	/**
	 * Shell damage is split into four equal bands of 35, and stage 4 means destroyed. The same
	 * value also bounds the quadrant index in shellDamageProgress.
	 */
	private static final int TORTOISE_SHELL_FRACTURE_STAGES = 4;
	/**
	 * Client-side lifetime of the shell recoil bump started by a fracture event.
	 */
	private static final int TORTOISE_SHELL_RECOIL_TICKS = 12;

	/**
	 * Fixed for the entity's life; it selects every per-kind branch in this class.
	 */
	private final BestiaryBeastKind kind;
	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

	/**
	 * Ability cooldowns indexed by slot, whose meaning differs per kind; 0 means ready, and each
	 * slot drops by one per AI step.
	 */
	private final int[] cooldowns = new int[5];
	/**
	 * Scorpion plate recovery countdowns per section; the plate returns when its timer reaches
	 * zero.
	 */
	private final int[] plateTimers = new int[4];
	/**
	 * Accumulated damage per tortoise quadrant, capped at TORTOISE_SHELL_DURABILITY and mirrored
	 * into SHELL_DAMAGE_PACKED.
	 */
	private final float[] shellDamage = new float[4];
	/**
	 * Entities already hit by the current charge, so each takes charge damage only once; it is
	 * cleared when a charge starts.
	 */
	private final Set<UUID> chargeVictims = new HashSet<>();
	/**
	 * Ticks until the rat's stacks reset to zero; each successful bite sets it back to 240.
	 */
	private int resourceTimeout;
	private int passiveTicks;
	private int counterTicks;
	private int chargeTicks;
	private int incandescentTicks;
	private int coldTicks;
	private int panicTicks;
	private int dodgeInvulnerableTicks;
	/**
	 * Game time before which melee and new abilities wait; it is set 10 ticks ahead after every
	 * melee attempt.
	 */
	private long normalAttackRecovery;
	/**
	 * Game time of the next allowed incoming-projectile check, spaced four ticks apart.
	 */
	private long nextThreatCheck;
	/**
	 * Remaining burrow ticks, counted down from 100 by tickBurrow; 0 means not burrowed.
	 */
	private int burrowTicks;
	private UUID burrowTargetId;
	private boolean panicTriggered;
	private boolean enrageTriggered;
	private Vec3 chargeDirection = Vec3.ZERO;
	/**
	 * Client-only recoil state: the quadrant being bumped (-1 for none) and current and previous
	 * tick counts for interpolation.
	 */
	private int clientShellBreakSection = -1;
	private int clientShellBreakTicks;
	private int clientShellBreakTicksO;

	/**
	 * Sets the kind-specific experience reward. For the owl it swaps in flying movement and
	 * navigation and disables gravity, which tick re-applies every tick.
	 */
	public CultivationBestiaryBeastEntity(EntityType<? extends CultivationBestiaryBeastEntity> type,
			Level level, BestiaryBeastKind kind) {
		super(type, level);
		this.kind = kind;
		this.noCulling = true;
		this.xpReward = switch (kind) {
			case SPIRIT_DEVOURING_RAT -> 18;
			case IRON_SCALE_SCORPION -> 32;
			case WIND_FEATHER_CLIFF_DEER -> 80;
			case STONE_DEVOURING_TORTOISE -> 150;
			case EMBER_FEATHER_FIRE_OWL -> 320;
		};
		if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) {
			// Maximum turn of 24 degrees per tick; true lets the owl hover in place without
			// sinking.
			this.moveControl = new FlyingMoveControl(this, 24, true);
			FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
			navigation.setCanFloat(true);
			navigation.setCanOpenDoors(false);
			navigation.setCanPassDoors(false);
			this.navigation = navigation;
			this.setNoGravity(true);
		}
	}

	public BestiaryBeastKind kind() {
		return kind;
	}

	public byte action() {
		return entityData.get(ACTION);
	}

	public int resource() {
		return entityData.get(RESOURCE);
	}

	/**
	 * Tests bit index of the synced mask. For example, mask 0b1011 reports section 2 as missing.
	 */
	public boolean hasArmorSection(int index) {
		return (entityData.get(ARMOR_MASK) & (1 << index)) != 0;
	}

	/**
	 * Returns the synced shell-damage ratio of a quadrant, from 0 to 1.
	 */
	public float shellDamageProgress(int index) {
		if (index < 0 || index >= TORTOISE_SHELL_FRACTURE_STAGES) {
			return 0.0F;
		}
		int packed = entityData.get(SHELL_DAMAGE_PACKED);
		// Extracts byte index from the packed int. For example, packed 0x00008000 with index 1
		// gives 0x80 = 128, or about 0.502.
		int encoded = (packed >>> (index * Byte.SIZE)) & 0xFF;
		return encoded / 255.0F;
	}

	/**
	 * Returns 0 unless this quadrant has an active recoil, otherwise a damped sine of the
	 * interpolated remaining ticks. For example, 6 of 12 ticks left gives life 0.5 and age 0.5, so
	 * sin(1.5π) × 0.5 = -0.5.
	 */
	public float shellBreakRecoil(int index, float partialTick) {
		if (index != clientShellBreakSection || clientShellBreakTicks <= 0) {
			return 0.0F;
		}
		float remaining = Mth.lerp(partialTick, clientShellBreakTicksO, clientShellBreakTicks);
		float life = Mth.clamp(remaining / TORTOISE_SHELL_RECOIL_TICKS, 0.0F, 1.0F);
		// A few quick rebounds that fade out, so the bump communicates impact without becoming
		// a persistent pose.
		float age = 1.0F - life;
		return Mth.sin(age * Mth.PI * 3.0F) * life;
	}

	public boolean hasVisualFlag(int flag) {
		return (entityData.get(VISUAL_FLAGS) & flag) != 0;
	}

	/**
	 * Argument order for attributes is health, attack, armour, speed, follow range, knockback
	 * resistance and step height.
	 */
	public static AttributeSupplier.Builder ratAttributes() {
		return attributes(85.0D, 16.0D, 3.0D, 0.38D, 14.0D, 0.05D, 0.75D);
	}

	public static AttributeSupplier.Builder scorpionAttributes() {
		return attributes(150.0D, 30.0D, 9.0D, 0.27D, 15.0D, 0.30D, 0.65D);
	}

	public static AttributeSupplier.Builder deerAttributes() {
		return attributes(310.0D, 60.0D, 8.0D, 0.40D, 18.0D, 0.20D, 1.35D);
	}

	public static AttributeSupplier.Builder tortoiseAttributes() {
		return attributes(950.0D, 75.0D, 26.0D, 0.18D, 20.0D, 0.80D, 0.75D)
				.add(Attributes.ARMOR_TOUGHNESS, 8.0D);
	}

	public static AttributeSupplier.Builder owlAttributes() {
		return attributes(1900.0D, 190.0D, 22.0D, 0.34D, 22.0D, 0.35D, 1.00D)
				.add(Attributes.FLYING_SPEED, 0.48D)
				.add(Attributes.ARMOR_TOUGHNESS, 6.0D);
	}

	/**
	 * Builds on the vanilla mob attributes with a fixed attack speed of 4 for every kind; callers
	 * add extra attributes on top.
	 */
	private static AttributeSupplier.Builder attributes(double health, double attack, double armor,
			double speed, double range, double knockbackResistance, double stepHeight) {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, health)
				.add(Attributes.ATTACK_DAMAGE, attack)
				.add(Attributes.ARMOR, armor)
				.add(Attributes.MOVEMENT_SPEED, speed)
				.add(Attributes.ATTACK_SPEED, 4.0D)
				.add(Attributes.FOLLOW_RANGE, range)
				.add(Attributes.KNOCKBACK_RESISTANCE, knockbackResistance)
				.add(Attributes.STEP_HEIGHT, stepHeight);
	}

	/**
	 * Only natural and chunk-generation spawns face the peaceful, world-border, habitat and crowd
	 * checks; other spawn types pass as soon as the vanilla rules do.
	 */
	public static boolean checkSpawnRules(EntityType<CultivationBestiaryBeastEntity> type,
			ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
		boolean owl = type == ModEntities.EMBER_FEATHER_FIRE_OWL.get();
		// The owl skips the vanilla mob rules; spawns that are not natural are always allowed,
		// natural ones go through the per-beast checks below.
		if (!owl && !Mob.checkMobSpawnRules(type, level, spawnType, pos, random)) {
			return false;
		}
		if (!isNaturalSpawn(spawnType)) {
			return true;
		}
		// Peaceful difficulty blocks every natural spawn, and the owl must also stand inside the
		// world border.
		if (level.getDifficulty() == Difficulty.PEACEFUL || (owl && !level.getWorldBorder().isWithinBounds(pos))) {
			return false;
		}
		if (type == ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get()) {
			// Each kind pairs its habitat check with a cap on living beasts of the same type
			// nearby. For example, a rat spawn succeeds only while 7 or fewer rats are within 64
			// blocks.
			return checkRatSpawn(level, pos) && belowNearbyCap(type, level, pos, 64.0D, 8);
		}
		if (type == ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get()) {
			return checkScorpionSpawn(level, pos) && belowNearbyCap(type, level, pos, 64.0D, 5);
		}
		if (type == ModEntities.WIND_FEATHER_CLIFF_DEER.get()) {
			return checkDeerSpawn(level, pos) && belowNearbyCap(type, level, pos, 96.0D, 6);
		}
		if (type == ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get()) {
			return checkTortoiseSpawn(level, pos) && belowNearbyCap(type, level, pos, 128.0D, 2);
		}
		// Any type not matched above spawns naturally only if it is the owl and passes the owl
		// check.
		return owl && checkOwlSpawn(level, pos);
	}

	private static boolean isNaturalSpawn(MobSpawnType spawnType) {
		return spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION;
	}

	/**
	 * Needs soil-like or stone ground, a sturdy dry footing and two clear blocks above. Under open
	 * sky the rat spawns only at night; under cover, only where sky light is zero.
	 */
	private static boolean checkRatSpawn(ServerLevelAccessor level, BlockPos pos) {
		BlockState ground = level.getBlockState(pos.below());
		if (!(ground.is(BlockTags.DIRT) || ground.is(Blocks.MUD) || ground.is(Blocks.MOSS_BLOCK)
				|| ground.is(Blocks.ROOTED_DIRT) || ground.is(Blocks.STONE))) {
			return false;
		}
		if (!hasGroundSupport(level, pos) || !hasClearSpawnVolume(level, pos, 0, 2)) {
			return false;
		}
		return level.canSeeSky(pos) ? level.getLevel().isNight()
				: level.getBrightness(LightLayer.SKY, pos) == 0;
	}

	private static boolean checkScorpionSpawn(ServerLevelAccessor level, BlockPos pos) {
		BlockState ground = level.getBlockState(pos.below());
		if (!(ground.is(Blocks.SAND) || ground.is(Blocks.RED_SAND) || ground.is(BlockTags.TERRACOTTA)
				|| ground.is(Blocks.GRAVEL) || ground.is(Blocks.DRIPSTONE_BLOCK)
				|| ground.is(Blocks.POINTED_DRIPSTONE))) {
			return false;
		}
		if (!hasGroundSupport(level, pos) || !hasClearSpawnVolume(level, pos, 0, 2)) {
			return false;
		}
		// Under cover the scorpion may spawn at any time, but under open sky only at night.
		return !level.canSeeSky(pos) || level.getLevel().isNight();
	}

	private static boolean checkDeerSpawn(ServerLevelAccessor level, BlockPos pos) {
		// Needs a height above 90, open sky, day or dawn, and a 3×3 footprint clear for five
		// blocks up.
		return pos.getY() > 90 && level.canSeeSky(pos) && isDayOrDawn(level)
				&& hasGroundSupport(level, pos) && hasClearSpawnVolume(level, pos, 1, 5);
	}

	private static boolean checkTortoiseSpawn(ServerLevelAccessor level, BlockPos pos) {
		// Allows either a high exposed peak or a deep spot with no sky light. Either way it needs
		// rocky ground and a 5×5 footprint clear three blocks high.
		boolean highPeak = pos.getY() > 100 && level.canSeeSky(pos);
		boolean deepCave = pos.getY() < 40 && level.getBrightness(LightLayer.SKY, pos) == 0;
		if (!highPeak && !deepCave) {
			return false;
		}
		BlockState ground = level.getBlockState(pos.below());
		if (!(ground.is(Blocks.STONE) || ground.is(Blocks.DEEPSLATE) || ground.is(Blocks.TUFF)
				|| ground.is(Blocks.CALCITE) || ground.is(Blocks.GRAVEL)
				|| ground.is(BlockTags.TERRACOTTA))) {
			return false;
		}
		return hasGroundSupport(level, pos) && hasClearSpawnVolume(level, pos, 2, 3);
	}

	private static boolean checkOwlSpawn(ServerLevelAccessor level, BlockPos pos) {
		// In the Nether the height and night rules are skipped, but the ground-distance and
		// clear-volume checks still apply.
		boolean nether = level.getLevel().dimension().equals(Level.NETHER);
		// Outside the Nether the owl only spawns high up and at night.
		if (!nether && (pos.getY() <= 140 || !level.getLevel().isNight())) {
			return false;
		}
		// The centered volume with radii 3 and 2 checks a 7×7×5 box around the spawn point.
		return isTenToTwentyFourBlocksAboveTerrain(level, pos)
				&& hasCenteredClearVolume(level, pos, 3, 2);
	}

	private static boolean isDayOrDawn(ServerLevelAccessor level) {
		// floorMod keeps the time of day in 0–23,999 even for negative day times.
		long dayTime = Math.floorMod(level.getLevel().getDayTime(), 24_000L);
		// Day runs until tick 13,000; dawn starts at tick 23,000.
		return dayTime < 13_000L || dayTime >= 23_000L;
	}

	/**
	 * Requires the block below to have a sturdy top face and the spawn block itself to hold no
	 * fluid.
	 */
	private static boolean hasGroundSupport(ServerLevelAccessor level, BlockPos pos) {
		BlockPos below = pos.below();
		return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
				&& level.getFluidState(pos).isEmpty();
	}

	/**
	 * Checks (2r+1)² columns, each height blocks tall, from the spawn level upward; any collision
	 * shape or fluid fails. For example, r = 1 and height 5 tests 45 blocks.
	 */
	private static boolean hasClearSpawnVolume(ServerLevelAccessor level, BlockPos pos,
			int horizontalRadius, int height) {
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
			for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
				for (int dy = 0; dy < height; dy++) {
					mutable.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
					if (!level.getBlockState(mutable).getCollisionShape(level, mutable).isEmpty()
							|| !level.getFluidState(mutable).isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Like hasClearSpawnVolume but spans verticalRadius blocks both below and above the point.
	 */
	private static boolean hasCenteredClearVolume(ServerLevelAccessor level, BlockPos pos,
			int horizontalRadius, int verticalRadius) {
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
			for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
				for (int dy = -verticalRadius; dy <= verticalRadius; dy++) {
					mutable.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
					if (!level.getBlockState(mutable).getCollisionShape(level, mutable).isEmpty()
							|| !level.getFluidState(mutable).isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Only the first non-air block down the column is judged. It passes if it sits 10 or more
	 * blocks below, has a sturdy top and holds no fluid. A fluid or a closer surface fails, and
	 * finding nothing within 24 blocks also fails.
	 */
	private static boolean isTenToTwentyFourBlocksAboveTerrain(ServerLevelAccessor level,
			BlockPos pos) {
		// Scan downward through the air column and measure the first block that collides or holds fluid.
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		for (int depth = 1; depth <= 24; depth++) {
			mutable.set(pos.getX(), pos.getY() - depth, pos.getZ());
			BlockState state = level.getBlockState(mutable);
			if (state.getCollisionShape(level, mutable).isEmpty() && level.getFluidState(mutable).isEmpty()) {
				continue;
			}
			return depth >= 10 && state.isFaceSturdy(level, mutable, Direction.UP)
					&& level.getFluidState(mutable).isEmpty();
		}
		return false;
	}

	/**
	 * Counts living beasts of the same type whose squared distance to the block center is within
	 * radius. The box query only narrows the candidates before that sphere test.
	 */
	private static boolean belowNearbyCap(EntityType<CultivationBestiaryBeastEntity> type,
			ServerLevelAccessor level, BlockPos pos, double radius, int maximum) {
		double x = pos.getX() + 0.5D;
		double y = pos.getY() + 0.5D;
		double z = pos.getZ() + 0.5D;
		double radiusSquared = radius * radius;
		AABB area = new AABB(pos).inflate(radius);
		int nearby = level.getEntitiesOfClass(CultivationBestiaryBeastEntity.class, area,
				beast -> beast.isAlive() && beast.getType() == type && beast.distanceToSqr(x, y, z) <= radiusSquared).size();
		return nearby < maximum;
	}

	/**
	 * Lower priority numbers win. Each kind gets only the flying or the ground wander goal, and
	 * player targeting follows being hurt.
	 */
	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) {
			this.goalSelector.addGoal(5, new WaterAvoidingRandomFlyingGoal(this, 1.0D));
		} else {
			this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
		}
		// The melee goal starts and continues only while no action is running, so special moves
		// are not overridden by plain pathing to the target.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true) {
			@Override
			public boolean canUse() {
				return CultivationBestiaryBeastEntity.this.action() == ACTION_NONE && super.canUse();
			}

			@Override
			public boolean canContinueToUse() {
				return CultivationBestiaryBeastEntity.this.action() == ACTION_NONE
						&& super.canContinueToUse();
			}
		});
		this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 14.0F));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, ACTION_NONE);
		builder.define(ACTION_TICKS, 0);
		builder.define(RESOURCE, 0);
		builder.define(ARMOR_MASK, 0b1111);
		builder.define(SHELL_DAMAGE_PACKED, 0);
		builder.define(SHELL_BREAK_EVENT, 0);
		builder.define(VISUAL_FLAGS, (byte) 0);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (SHELL_BREAK_EVENT.equals(key) && level().isClientSide) {
			int event = entityData.get(SHELL_BREAK_EVENT);
			int stage = (event >>> 2) & 7;
			if (stage <= 0) {
				return;
			}
			clientShellBreakSection = event & 3;
			clientShellBreakTicks = TORTOISE_SHELL_RECOIL_TICKS;
			clientShellBreakTicksO = TORTOISE_SHELL_RECOIL_TICKS;
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL && isAlive()) {
			this.setNoGravity(true);
			this.fallDistance = 0.0F;
		}
		if (level().isClientSide && isAlive()) {
			clientShellBreakTicksO = clientShellBreakTicks;
			if (clientShellBreakTicks > 0) {
				clientShellBreakTicks--;
			}
			spawnClientParticles();
		}
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (level().isClientSide || !isAlive() || isNoAi()) {
			return;
		}
		// A daze cancels every running move and stops navigation for as long as it lasts.
		if (BeastDazeControl.blocksMoves(this)) {
			cancelMovesForDaze();
			return;
		}
		tickTimers();
		tickBurrow();
		tickAction();
		tickResourcesAndPassives();
		tickCharge();

		// reactToIncomingAttack is evaluated last in the condition, so threat reactions only
		// happen when an ability could be chosen. A successful reaction takes the place of this
		// step's ability.
		LivingEntity target = getTarget();
		if (action() == ACTION_NONE && chargeTicks <= 0
				&& level().getGameTime() >= normalAttackRecovery
				&& target != null && target.isAlive() && hasLineOfSight(target)
				&& !reactToIncomingAttack()) {
			chooseAbility(target);
		}
		// The rat looks for loose spirit items only while it has no target.
		if (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && target == null) {
			followValuableSpiritItem();
		}
	}

	/**
	 * Reacts to a nearby projectile reported by NpcCombatReactions with one defensive move per
	 * kind, if that move's cooldown and range allow. It returns true only when a move actually
	 * fired, and it consumes the four-tick check window even when no projectile is found.
	 */
	boolean reactToIncomingAttack() {
		long now = level().getGameTime();
		// Threats are checked at most every four ticks, and only while the beast is free to act.
		if (action() != ACTION_NONE || chargeTicks > 0 || now < normalAttackRecovery
				|| now < nextThreatCheck || BeastDazeControl.blocksMoves(this)) {
			return false;
		}
		nextThreatCheck = now + 4L;
		Entity attack = NpcCombatReactions.projectile(this);
		if (attack == null) {
			return false;
		}
		switch (kind) {
			case SPIRIT_DEVOURING_RAT -> {
				if (cooldowns[1] > 0) return false;
				// The rat's dodge builds a damage source from the projectile only so shadowDodge
				// can read its position and dash away from it.
				if (!shadowDodge(damageSources().indirectMagic(attack, null))) return false;
			}
			case IRON_SCALE_SCORPION -> {
				if (cooldowns[2] > 0 || distanceToSqr(attack) > 16.0D) return false;
				armorCounter();
			}
			case WIND_FEATHER_CLIFF_DEER -> {
				if (cooldowns[1] > 0 || distanceToSqr(attack) > 16.0D) return false;
				antlerGale();
			}
			case STONE_DEVOURING_TORTOISE -> {
				if (cooldowns[3] > 0) return false;
				defensiveShell();
			}
			case EMBER_FEATHER_FIRE_OWL -> {
				// The owl needs the projectile within 6 blocks and at least 30 heat, which
				// heatBurst spends.
				if (cooldowns[3] > 0 || distanceToSqr(attack) > 36.0D || resource() < 30) return false;
				heatBurst();
			}
		}
		return true;
	}

	// ==================== Bounded abilities and timers ====================

	private void tickTimers() {
		// One tick of every countdown per AI step; a daze skips this, so cooldowns freeze while
		// dazed.
		for (int i = 0; i < cooldowns.length; i++) {
			if (cooldowns[i] > 0) cooldowns[i]--;
		}
		if (counterTicks > 0) counterTicks--;
		if (dodgeInvulnerableTicks > 0) {
			dodgeInvulnerableTicks--;
		}
		// The prefix decrement resets rat stacks only on the exact tick the timeout reaches zero,
		// not while it stays at zero.
		if (resourceTimeout > 0 && --resourceTimeout == 0 && kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT) {
			setResource(0);
		}
		if (panicTicks > 0 && --panicTicks == 0) {
			setFlag(FLAG_PANIC, false);
		}
		for (int i = 0; i < plateTimers.length; i++) {
			if (plateTimers[i] > 0 && --plateTimers[i] == 0 && kind == BestiaryBeastKind.IRON_SCALE_SCORPION) {
				// The scorpion's directional armour returns exactly when its recovery timer ends.
				setArmorSection(i, true);
			}
		}
	}

	/**
	 * On the last tick (remaining 1) the action clears together with burrow, invisibility and
	 * disabled physics. Fortify clears only for the tortoise. For example,
	 * startAction(ACTION_PRIMARY, 18) returns the beast to ACTION_NONE 18 steps later.
	 */
	private void tickAction() {
		int remaining = entityData.get(ACTION_TICKS);
		if (remaining <= 0) {
			return;
		}
		entityData.set(ACTION_TICKS, remaining - 1);
		if (remaining == 1) {
			entityData.set(ACTION, ACTION_NONE);
			setFlag(FLAG_BURROWED, false);
			if (kind == BestiaryBeastKind.STONE_DEVOURING_TORTOISE) {
				setFlag(FLAG_FORTIFIED, false);
			}
			this.noPhysics = false;
			this.setInvisible(false);
		}
	}

	private void tickResourcesAndPassives() {
		passiveTicks++;
		switch (kind) {
			// The rat's panic fires once per life at 30% health. It adds jump boost and holds the
			// bite cooldown at 40 ticks or more.
			case SPIRIT_DEVOURING_RAT -> {
				updateRatValuableDetection();
				if (!panicTriggered && getHealth() <= getMaxHealth() * 0.30F) {
					panicTriggered = true;
					panicTicks = 120;
					setFlag(FLAG_PANIC, true);
					startAction(ACTION_ENRAGE, 20);
					addEffect(new MobEffectInstance(MobEffects.JUMP, 120, 1, false, true));
					cooldowns[0] = Math.max(cooldowns[0], 40);
				}
				// The rat flees while at full stacks or panicking, and only when it has a target.
				if ((resource() >= 3 || panicTicks > 0) && getTarget() != null) {
					fleeFromTarget(11.0D, 1.35D);
				}
			}
			case WIND_FEATHER_CLIFF_DEER -> {
				double horizontal = getDeltaMovement().horizontalDistanceSqr();
				// Deer momentum rises by 2 each step while moving fast enough horizontally and
				// falls by 1 otherwise, clamped to 0–100.
				setResource(resource() + (horizontal > 0.020D ? 2 : -1), 0, 100);
				if (!panicTriggered && getHealth() <= getMaxHealth() * 0.40F) {
					panicTriggered = true;
					panicTicks = 160;
					setFlag(FLAG_PANIC, true);
					// The deer's panic fires once at 40% health and lifts momentum to at least 50,
					// which enables its projectile dodge and the wind particles.
					setResource(Math.max(50, resource()), 0, 100);
					startAction(ACTION_ENRAGE, 24);
				}
				if (panicTicks > 0 && resource() < 50) {
					setResource(50);
				}
				if (panicTicks > 0 && getTarget() != null) {
					fleeFromTarget(14.0D, 1.35D);
				}
			}
			case EMBER_FEATHER_FIRE_OWL -> tickOwlHeat();
			default -> {
			}
		}
		// Attributes are recomputed after resources change so speed and armour follow this step's
		// state.
		updateDynamicAttributes();
	}

	/**
	 * Cycles the owl's heat. At 100 heat it becomes incandescent for 120 ticks, then cold for 80
	 * ticks with heat reset to 20. Outside those phases it gains 1 heat every 8 ticks while moving
	 * and otherwise loses 1 every 20 ticks.
	 */
	private void tickOwlHeat() {
		if (incandescentTicks > 0) {
			incandescentTicks--;
			if (incandescentTicks == 0) {
				setFlag(FLAG_INCANDESCENT, false);
				coldTicks = 80;
				setFlag(FLAG_COLD, true);
				setResource(20);
			}
		} else if (coldTicks > 0) {
			coldTicks--;
			if (coldTicks == 0) setFlag(FLAG_COLD, false);
		} else if (getDeltaMovement().horizontalDistanceSqr() > 0.015D && passiveTicks % 8 == 0) {
			addResource(1, 100);
		} else if (passiveTicks % 20 == 0) {
			addResource(-1, 100);
		}
		// Incandescence can start only outside both the hot and cold phases, so the cold phase
		// always follows in full before heat builds again.
		if (resource() >= 100 && incandescentTicks <= 0 && coldTicks <= 0) {
			incandescentTicks = 120;
			setFlag(FLAG_INCANDESCENT, true);
		}
		// The owl's enrage fires once per life at 25% health, granting 200 panic ticks and 50
		// heat.
		if (!enrageTriggered && getHealth() <= getMaxHealth() * 0.25F) {
			enrageTriggered = true;
			panicTicks = 200;
			setFlag(FLAG_PANIC, true);
			addResource(50, 100);
			startAction(ACTION_ENRAGE, 30);
		}
	}

	/**
	 * Sets base values from the current state each step rather than adding modifiers, so effects
	 * never stack. For example, a panicking rat with 3 stacks gets 0.38 × 1.24 × 1.25 ≈ 0.589. A
	 * tortoise with 2 broken quadrants gets speed 0.1908 and armour 20.
	 */
	private void updateDynamicAttributes() {
		AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
		AttributeInstance armor = getAttribute(Attributes.ARMOR);
		if (speed == null || armor == null) return;
		switch (kind) {
			case SPIRIT_DEVOURING_RAT -> speed.setBaseValue(0.38D * (1.0D + resource() * 0.08D)
					* (panicTicks > 0 ? 1.25D : 1.0D));
			case WIND_FEATHER_CLIFF_DEER -> speed.setBaseValue(0.40D * (resource() >= 100 ? 1.15D : 1.0D)
					* (panicTicks > 0 ? 1.30D : 1.0D));
			case STONE_DEVOURING_TORTOISE -> {
				// Broken quadrants are counted from the low four mask bits.
				int broken = 4 - Integer.bitCount(entityData.get(ARMOR_MASK) & 0b1111);
				speed.setBaseValue(0.18D * (1.0D + broken * 0.03D));
				armor.setBaseValue(26.0D - broken * 3.0D);
			}
			case EMBER_FEATHER_FIRE_OWL -> {
				double multiplier = hasVisualFlag(FLAG_INCANDESCENT) ? 1.15D
						: hasVisualFlag(FLAG_COLD) ? 0.80D : 1.0D;
				if (panicTicks > 0) multiplier *= 1.20D;
				speed.setBaseValue(0.34D * multiplier);
				// The enraged owl's armour drops while its panic lasts.
				armor.setBaseValue(enrageTriggered && panicTicks > 0 ? 18.7D : 22.0D);
			}
		}
	}

	/**
	 * Runs at most once per AI step, and each branch fires at most one ability. Random chances
	 * such as the scorpion's 8% burrow roll are therefore per step.
	 */
	private void chooseAbility(LivingEntity target) {
		double distance = distanceTo(target);
		switch (kind) {
			case SPIRIT_DEVOURING_RAT -> {
				if (cooldowns[0] <= 0 && resource() < 3 && distance <= 2.2D) {
					spiritDevouringBite(target);
				}
			}
			case IRON_SCALE_SCORPION -> {
				// Abilities are tried in priority order; the first one that is ready and in range fires.
				if (cooldowns[3] <= 0 && getHealth() > getMaxHealth() * 0.40F
						&& distance > 7.0D && canBurrowHere() && random.nextFloat() < 0.08F) {
					burrowAmbush(target);
				} else if (cooldowns[2] <= 0 && distance < 4.0D && random.nextFloat() < 0.05F) {
					armorCounter();
				} else if (cooldowns[1] <= 0 && distance <= 3.5D && random.nextBoolean()) {
					tailSting(target);
				} else if (cooldowns[0] <= 0 && distance <= 2.3D) {
					pincerClamp(target);
				}
			}
			case WIND_FEATHER_CLIFF_DEER -> {
				if (cooldowns[2] <= 0 && distance > 6.0D && distance < 16.0D) {
					windFeatherScatter(target);
				} else if (cooldowns[1] <= 0 && distance <= 4.5D) {
					antlerGale();
				} else if (cooldowns[0] <= 0 && distance > 3.5D && distance < 10.0D) {
					cliffLeap(target);
				}
			}
			case STONE_DEVOURING_TORTOISE -> {
				if (cooldowns[4] <= 0 && distance <= 5.0D) {
					shellSlam();
				} else if (cooldowns[3] <= 0 && getHealth() < getMaxHealth() * 0.65F && random.nextFloat() < 0.04F) {
					defensiveShell();
				} else if (cooldowns[2] <= 0 && distance < 8.0D && random.nextFloat() < 0.05F) {
					earthArmorRising();
				} else if (cooldowns[1] <= 0 && distance >= 6.0D && distance <= 17.0D) {
					stonePelletSpit(target);
				} else if (cooldowns[0] <= 0 && distance > 2.5D && distance <= 7.0D) {
					profoundArmorCharge(target);
				}
			}
			case EMBER_FEATHER_FIRE_OWL -> {
				// Ascent takes priority whenever the owl is less than two blocks above its target.
				if (cooldowns[4] <= 0 && getY() < target.getY() + 2.0D) {
					featherAscent();
				} else if (cooldowns[3] <= 0 && resource() >= 30 && distance <= 6.5D) {
					heatBurst();
				} else if (cooldowns[2] <= 0 && distance <= 5.5D) {
					flameWindSweep();
				} else if (cooldowns[1] <= 0 && distance > 5.0D && distance <= 19.0D) {
					emberWindDive(target);
				} else if (cooldowns[0] <= 0 && distance <= 23.0D) {
					fireFeatherScatter(target);
				}
			}
		}
	}

	// ==================== Abilities ====================

	private void spiritDevouringBite(LivingEntity target) {
		cooldowns[0] = 100;
		startAction(ACTION_PRIMARY, 18);
		if (hurtTarget(target, 28.0F, false)) {
			CenterEffectSupport.drainQi(target, 8);
			target.getPersistentData().putLong(QI_REGEN_SUPPRESSION_UNTIL, level().getGameTime() + 40L);
			addResource(1, 3);
			resourceTimeout = 240;
			playSound(SoundEvents.GENERIC_EAT, 0.9F, 1.35F);
		}
	}

	/**
	 * Dashes sideways relative to the threat, picking a side at random and trying the other if
	 * that path is blocked. Distance is 5 plus 0.5 per stack, so 3 stacks give 6.5. Cooldown,
	 * speed boost and the four invulnerable ticks apply only when a dash happened.
	 */
	private boolean shadowDodge(DamageSource source) {
		Vec3 away = source.getSourcePosition() == null
				? getLookAngle().reverse()
				: position().subtract(source.getSourcePosition()).normalize();
		// The perpendicular's small upward part is discarded by dashAlongClearPath, which flattens
		// the direction.
		Vec3 side = new Vec3(-away.z, 0.15D, away.x).scale(random.nextBoolean() ? 1.0D : -1.0D);
		double distance = 5.0D + resource() * 0.5D;
		if (!dashAlongClearPath(side.normalize(), distance) && !dashAlongClearPath(side.reverse().normalize(), distance)) {
			return false;
		}
		cooldowns[1] = 160;
		startAction(ACTION_SECONDARY, 10);
		removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12, 1, false, false));
		dodgeInvulnerableTicks = 4;
		return true;
	}

	/**
	 * On a hit the target gets heavy slowness for 10 ticks and a push directed away from the
	 * scorpion.
	 */
	private void pincerClamp(LivingEntity target) {
		cooldowns[0] = 120;
		startAction(ACTION_PRIMARY, 20);
		if (hurtTarget(target, 55.0F, false)) {
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, true));
			Vec3 dir = target.position().subtract(position()).normalize();
			target.push(dir.x * 0.65D, 0.18D, dir.z * 0.65D);
		}
	}

	private void tailSting(LivingEntity target) {
		cooldowns[1] = 180;
		startAction(ACTION_SECONDARY, 24);
		if (hurtTarget(target, 42.0F, false)) {
			target.addEffect(new MobEffectInstance(ModEffects.SHIDU, 80, 1, false, true, true), this);
			target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 80, 9, false, true, true), this);
		}
	}

	/**
	 * Opens a 40-tick window; the next hurt() within it halves the damage and strikes the attacker
	 * back.
	 */
	private void armorCounter() {
		cooldowns[2] = 260;
		counterTicks = 40;
		startAction(ACTION_TERTIARY, 40);
	}

	/**
	 * burrowTicks and the action both last 100 ticks. Invisibility is applied by tickBurrow only
	 * after the entry phase, so it is explicitly cleared here.
	 */
	private void burrowAmbush(LivingEntity target) {
		cooldowns[3] = 320;
		startAction(ACTION_QUATERNARY, 100);
		setFlag(FLAG_BURROWED, true);
		this.setInvisible(false);
		burrowTicks = 100;
		burrowTargetId = target.getUUID();
	}

	private void cliffLeap(LivingEntity target) {
		cooldowns[0] = 140;
		startAction(ACTION_PRIMARY, 26);
		Vec3 direction = target.position().subtract(position()).normalize();
		// Full momentum (100) gives a stronger horizontal launch; the vertical lift is the same
		// either way.
		double power = resource() >= 100 ? 1.25D : 1.05D;
		setDeltaMovement(direction.x * power, 0.82D, direction.z * power);
		this.hasImpulse = true;
		if (resource() >= 100) {
			// A full leap spends the whole resource on an impact ahead of the deer.
			setResource(0);
			damageArea(position().add(direction.scale(6.0D)), 3.0D, 40.0F, 1.10D, false);
		}
	}

	/**
	 * Removes foreign projectiles within 4 blocks before dealing area damage around the deer.
	 */
	private void antlerGale() {
		cooldowns[1] = 200;
		startAction(ACTION_SECONDARY, 24);
		clearProjectiles(4.0D);
		damageArea(position(), 4.0D, 85.0F, 1.45D, false);
	}

	private void windFeatherScatter(LivingEntity target) {
		cooldowns[2] = 220;
		startAction(ACTION_TERTIARY, 28);
		// Five feathers with inaccuracy 4.0, 5.5, 7.0, 8.5 and 10.0, so later feathers spread
		// wider.
		for (int i = 0; i < 5; i++) {
			spawnProjectile(CultivationBeastProjectileEntity.Kind.WIND_FEATHER,
					target, 24.0F, 1.25F, 4.0F + i * 1.5F);
		}
	}

	private void profoundArmorCharge(LivingEntity target) {
		cooldowns[0] = 160;
		startAction(ACTION_PRIMARY, 28);
		chargeTicks = 9;
		// The charge direction is flattened to the horizontal plane and fixed for all 9 ticks that
		// tickCharge moves along it.
		chargeDirection = target.position().subtract(position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		chargeVictims.clear();
	}

	private void stonePelletSpit(LivingEntity target) {
		cooldowns[1] = 200;
		startAction(ACTION_SECONDARY, 32);
		// Six pellets, the last two dealing 42 instead of 31.5, with inaccuracy growing by 0.8
		// each.
		for (int i = 0; i < 6; i++) {
			float damage = i >= 4 ? 42.0F : 31.5F;
			spawnProjectile(CultivationBeastProjectileEntity.Kind.STONE_PELLET,
					target, damage, 1.05F, 5.0F + i * 0.8F);
		}
	}

	/**
	 * Places 22 ridge blocks at random radii of 2–5 around the tortoise, on top of the surface
	 * heightmap. Every fourth index (0, 4, …, 20) is gilded blackstone, and every fifth (0, 5, …,
	 * 20) also stacks tuff above. The LinkedHashMap merges repeated positions, keeping the last
	 * state written.
	 */
	private void earthArmorRising() {
		cooldowns[2] = 280;
		startAction(ACTION_TERTIARY, 30);
		if (!(level() instanceof ServerLevel server)) return;
		Map<BlockPos, BlockState> ridges = new LinkedHashMap<>();
		for (int i = 0; i < 22; i++) {
			double angle = Math.PI * 2.0D * i / 22.0D + random.nextDouble() * 0.2D;
			double radius = 2.0D + random.nextDouble() * 3.0D;
			int x = Mth.floor(getX() + Math.cos(angle) * radius);
			int z = Mth.floor(getZ() + Math.sin(angle) * radius);
			int y = server.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos pos = new BlockPos(x, y, z);
			ridges.put(pos, (i % 4 == 0 ? Blocks.GILDED_BLACKSTONE : Blocks.COBBLED_DEEPSLATE).defaultBlockState());
			if (i % 5 == 0) {
				ridges.put(pos.above(), Blocks.TUFF.defaultBlockState());
			}
		}
		// The ridges are placed as temporary terrain for 140 ticks inside the block-breaking
		// setting category, with this beast as the source.
		BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.COMPANIONS,
				this, () -> TemporaryTerrainEntity.place(server, ridges, 140));
		for (LivingEntity target : hostileTargets(getBoundingBox().inflate(5.0D))) {
			target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 140, 1, false, true));
		}
	}

	/**
	 * Fortify lasts 60 ticks. In hurt() it cuts incoming damage, and tickAction clears it when the
	 * action ends, since the beast is a tortoise.
	 */
	private void defensiveShell() {
		cooldowns[3] = 360;
		startAction(ACTION_QUATERNARY, 60);
		setFlag(FLAG_FORTIFIED, true);
		addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 10, false, false));
	}

	private void shellSlam() {
		cooldowns[4] = 320;
		startAction(ACTION_QUINARY, 28);
		damageArea(position(), 5.0D, 100.0F, 1.65D, false);
	}

	/**
	 * Fires 7 feathers, or 9 while the enraged owl is panicking; damage is scaled by owlDamage at
	 * the moment of firing.
	 */
	private void fireFeatherScatter(LivingEntity target) {
		cooldowns[0] = 180;
		startAction(ACTION_PRIMARY, 30);
		int count = enrageTriggered && panicTicks > 0 ? 9 : 7;
		for (int i = 0; i < count; i++) {
			spawnProjectile(CultivationBeastProjectileEntity.Kind.FIRE_FEATHER,
					target, owlDamage(70.0F), 1.35F, 6.0F + i * 0.7F);
		}
		addResource(12, 100);
	}

	/**
	 * Damage is applied in the same tick the dive starts, both as a direct hit and as a fire area
	 * around the target's position. Blocks in a sphere there are also broken. The launch speed is
	 * higher at 70 or more heat.
	 */
	private void emberWindDive(LivingEntity target) {
		cooldowns[1] = 240;
		startAction(ACTION_SECONDARY, 32);
		Vec3 direction = target.position().subtract(position()).normalize();
		setDeltaMovement(direction.scale(resource() >= 70 ? 1.75D : 1.58D));
		this.hasImpulse = true;
		hurtTarget(target, owlDamage(enrageTriggered ? 670.0F : 420.0F), true);
		damageArea(target.position(), 3.0D, owlDamage(180.0F), 1.35D, true);
		if (level() instanceof ServerLevel server) {
			BeastMoveBlockBreaker.breakSphere(server, this, target.position(), 3.2D, 2.2D, 64, 12.0F);
		}
		addResource(25, 100);
	}

	/**
	 * Hits targets within a 60-degree half-angle of the flattened look direction (dot ≥ 0.5). It
	 * pushes them sideways toward the side of the look line they stand on, and clears the owl's
	 * light frost.
	 */
	private void flameWindSweep() {
		cooldowns[2] = 200;
		if (level() instanceof ServerLevel server) {
			BeastMoveBlockBreaker.breakSphere(server, this, position(), 2.8D, 1.8D, 48, 12.0F);
		}
		startAction(ACTION_TERTIARY, 24);
		Vec3 look = getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
		for (LivingEntity target : hostileTargets(getBoundingBox().inflate(5.5D))) {
			Vec3 toward = target.position().subtract(position())
					.multiply(1.0D, 0.0D, 1.0D).normalize();
			if (look.dot(toward) >= 0.50D && hurtTarget(target, owlDamage(240.0F), true)) {
				Vec3 side = new Vec3(-look.z, 0.0D, look.x)
						.scale(Math.signum(sideOfLook(target.position())) * 1.20D);
				target.push(side.x, 0.25D, side.z);
			}
		}
		addResource(10, 100);
		clearWeakFrost();
	}

	/**
	 * Breaks nearby blocks, removes foreign projectiles within 6 blocks and burns targets within a
	 * 6-block sphere, then spends 30 heat. The reaction path and chooseAbility both require at
	 * least 30 heat before calling this.
	 */
	private void heatBurst() {
		cooldowns[3] = 320;
		if (level() instanceof ServerLevel server) {
			BeastMoveBlockBreaker.breakSphere(server, this, position(), 4.0D, 2.5D, 96, 12.0F);
		}
		startAction(ACTION_QUATERNARY, 30);
		clearProjectiles(6.0D);
		for (LivingEntity target : hostileTargets(getBoundingBox().inflate(6.0D))) {
			if (target.position().distanceToSqr(position()) <= 36.0D
					&& hurtTarget(target, owlDamage(300.0F), true)) {
				Vec3 away = target.position().subtract(position())
						.multiply(1.0D, 0.0D, 1.0D).normalize();
				target.push(away.x * 1.20D, 0.30D, away.z * 1.20D);
				target.addEffect(new MobEffectInstance(ModEffects.EMBER_BURN, 60, 0, false, true, true), this);
			}
		}
		if (level() instanceof ServerLevel server) {
			server.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.5D, getZ(),
					48, 2.20D, 0.80D, 2.20D, 0.12D);
		}
		addResource(-30, 100);
	}

	/**
	 * While ACTION_QUINARY runs (16 ticks), hurt() ignores projectile damage to the owl.
	 */
	private void featherAscent() {
		cooldowns[4] = 280;
		startAction(ACTION_QUINARY, 16);
		setDeltaMovement(getDeltaMovement().x, 1.25D, getDeltaMovement().z);
		removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		this.hasImpulse = true;
	}

	/**
	 * Incandescent heat beats cold, which beats high heat; enraged panic multiplies further. For
	 * example, 70 while incandescent and enraged gives 70 × 1.25 × 1.15 ≈ 100.6.
	 */
	private float owlDamage(float base) {
		double multiplier = hasVisualFlag(FLAG_INCANDESCENT) ? 1.25D
				: hasVisualFlag(FLAG_COLD) ? 0.85D
				: resource() >= 70 ? 1.15D : 1.0D;
		if (enrageTriggered && panicTicks > 0) multiplier *= 1.15D;
		return (float) (base * multiplier);
	}

	/**
	 * Keeps vertical motion while forcing horizontal speed along the fixed direction. A horizontal
	 * collision ends the charge early.
	 */
	private void tickCharge() {
		if (chargeTicks <= 0) return;
		chargeTicks--;
		setDeltaMovement(chargeDirection.x * 0.72D, getDeltaMovement().y, chargeDirection.z * 0.72D);
		this.hasImpulse = true;
		for (LivingEntity target : hostileTargets(getBoundingBox().inflate(0.65D))) {
			if (chargeVictims.add(target.getUUID()) && hurtTarget(target, 150.0F, false)) {
				target.push(chargeDirection.x * 1.5D, 0.45D, chargeDirection.z * 1.5D);
			}
		}
		if (this.horizontalCollision) {
			chargeTicks = 0;
		}
	}

	/**
	 * Server-only. The first decrement leaves 99, so the entry phase covers ticks 99 down to 85.
	 * After that the scorpion turns invisible and paths to its target, emerging when the target is
	 * gone or dead, the timer ends, or, from tick 88 on, it is within 2.5 blocks (6.25 squared).
	 */
	private void tickBurrow() {
		if (burrowTicks <= 0 || !(level() instanceof ServerLevel server)) return;
		burrowTicks--;
		if (burrowTicks > 100 - SCORPION_BURROW_ENTRY_TICKS) {
			// During the entry phase the scorpion stays in place and throws up ground particles.
			navigation.stop();
			if ((burrowTicks & 1) == 0) {
				BlockState ground = level().getBlockState(blockPosition().below());
				server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
						getX(), getY() + 0.12D, getZ(), 8, 0.65D, 0.12D, 0.65D, 0.08D);
			}
			return;
		}
		if (!isInvisible()) {
			this.setInvisible(true);
		}
		// The target is looked up by UUID each tick, so a target that leaves the level causes an
		// immediate emergence.
		Entity resolved = burrowTargetId == null ? null : server.getEntity(burrowTargetId);
		LivingEntity target = resolved instanceof LivingEntity living && living.isAlive() ? living : null;
		if (target == null || burrowTicks <= 0 || (burrowTicks <= 88 && distanceToSqr(target) <= 6.25D)) {
			emergeFromBurrow(target);
			return;
		}
		navigation.moveTo(target, 0.72D);
		if ((burrowTicks & 3) == 0) {
			BlockState ground = level().getBlockState(blockPosition().below());
			server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
					getX(), getY() + 0.08D, getZ(), 6, 0.45D, 0.08D, 0.45D, 0.05D);
		}
	}

	/**
	 * Clears burrow state, plays a 12-tick emergence action, and strikes the target if it is
	 * within 4 blocks.
	 */
	private void emergeFromBurrow(LivingEntity target) {
		burrowTicks = 0;
		burrowTargetId = null;
		setFlag(FLAG_BURROWED, false);
		this.setInvisible(false);
		navigation.stop();
		startAction(ACTION_QUATERNARY, 12);
		if (target != null && distanceToSqr(target) <= 16.0D && hurtTarget(target, 60.0F, false)) {
			Vec3 away = target.position().subtract(position()).normalize();
			target.push(away.x * 0.80D, 0.35D, away.z * 0.80D);
		}
	}

	private boolean canBurrowHere() {
		BlockState ground = level().getBlockState(blockPosition().below());
		return ground.is(Blocks.SAND) || ground.is(Blocks.RED_SAND) || ground.is(Blocks.DIRT)
				|| ground.is(Blocks.COARSE_DIRT) || ground.is(Blocks.PODZOL)
				|| ground.is(Blocks.ROOTED_DIRT) || ground.is(Blocks.GRAVEL);
	}

	/**
	 * Samples the flattened path every 0.25 blocks and stops at the first sample that is unloaded,
	 * outside the border, wet, unsupported, dangerous, forcefield-blocked or colliding. It
	 * teleports to the last good sample only if that is at least 1 block away. For example, a
	 * 6.5-block request blocked at 3.0 moves 2.75 blocks.
	 */
	private boolean dashAlongClearPath(Vec3 direction, double requestedDistance) {
		Vec3 flat = direction.multiply(1.0D, 0.0D, 1.0D).normalize();
		if (flat.lengthSqr() < 1.0E-4D) return false;
		double clear = 0.0D;
		for (double distance = 0.25D; distance <= requestedDistance; distance += 0.25D) {
			Vec3 candidate = position().add(flat.scale(distance));
			BlockPos feet = BlockPos.containing(candidate);
			if (!level().hasChunkAt(feet)
					|| !level().getWorldBorder().isWithinBounds(feet)
					|| !level().getFluidState(feet).isEmpty()
					|| !level().getBlockState(feet.below()).isFaceSturdy(level(), feet.below(), Direction.UP)
					|| CenterEffectSupport.isDangerousPosition(this, candidate)
					|| CenterEffectSupport.isForcefieldRouteBlocked(this, position(), candidate)
					|| !level().noCollision(this, getBoundingBox().move(flat.scale(distance)))) {
				break;
			}
			clear = distance;
		}
		if (clear < 1.0D) return false;
		Vec3 dashStart = position();
		teleportTo(getX() + flat.x * clear, getY(), getZ() + flat.z * clear);
		CombatFeedbackEvents.dashTravel(this, dashStart, position(), 0.45F);
		setDeltaMovement(flat.scale(0.32D));
		this.hasImpulse = true;
		return true;
	}

	/**
	 * Re-paths every fourth tick to a point distance blocks directly away from the target, plus a
	 * random sideways offset of up to ±2. Turning aggression off stops the run animation from
	 * treating this as an attack.
	 */
	private void fleeFromTarget(double distance, double speed) {
		LivingEntity target = getTarget();
		if (target == null || passiveTicks % 4 != 0) return;
		Vec3 away = position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		// If the beast stands on the target's position, the reversed look direction is used so the
		// destination is never the current spot.
		if (away.lengthSqr() < 1.0E-4D) away = getLookAngle().reverse();
		Vec3 side = new Vec3(-away.z, 0.0D, away.x).scale((random.nextDouble() - 0.5D) * 4.0D);
		Vec3 destination = position().add(away.scale(distance)).add(side);
		navigation.moveTo(destination.x, destination.y, destination.z, speed);
		setAggressive(false);
	}

	/**
	 * Every 10 ticks picks the nearest living non-spectator player within 22 blocks who carries a
	 * valuable item. The rat switches to them only if they are closer than its current target.
	 */
	private void updateRatValuableDetection() {
		if (passiveTicks % 10 != 0) return;
		Player nearest = null;
		double nearestDistance = 22.0D * 22.0D;
		for (Player player : level().getEntitiesOfClass(Player.class,
				getBoundingBox().inflate(22.0D),
				candidate -> candidate.isAlive() && !candidate.isSpectator()
						&& carriesValuableSpiritItem(candidate))) {
			double distance = distanceToSqr(player);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = player;
			}
		}
		if (nearest != null && (getTarget() == null || nearestDistance < distanceToSqr(getTarget()))) {
			startRatScentAnimation();
			setTarget(nearest);
			if (level() instanceof ServerLevel server) {
				server.sendParticles(ParticleTypes.HAPPY_VILLAGER,
						getX(), getEyeY(), getZ(), 3, 0.12D, 0.08D, 0.12D, 0.01D);
			}
		}
	}

	private void startRatScentAnimation() {
		if (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT
				&& cooldowns[2] <= 0
				&& action() == ACTION_NONE) {
			navigation.stop();
			startAction(ACTION_TERTIARY, 20);
			cooldowns[2] = 100;
		}
	}

	/**
	 * An item counts as valuable if its registry path ends in spirit_stone or contains pill, or if
	 * it is a purity material with a shop price of 100 or more. Every slot reported by getAllSlots
	 * is checked.
	 */
	private static boolean carriesValuableSpiritItem(Player player) {
		for (ItemStack stack : player.getAllSlots()) {
			if (stack.isEmpty()) continue;
			String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
			if (path.endsWith("spirit_stone") || path.contains("pill")
					|| (ForgingSystem.isPurityMaterial(stack) && SystemShopPrices.price(stack) >= 100)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only level-0 frost effects, and clears freeze build-up only while the owl is not yet
	 * fully frozen.
	 */
	private void clearWeakFrost() {
		MobEffectInstance frozen = getEffect(ModEffects.FROZEN);
		if (frozen != null && frozen.getAmplifier() <= 0) {
			removeEffect(ModEffects.FROZEN);
		}
		MobEffectInstance frozenQi = getEffect(ModEffects.FROZEN_QI);
		if (frozenQi != null && frozenQi.getAmplifier() <= 0) {
			removeEffect(ModEffects.FROZEN_QI);
		}
		if (getTicksFrozen() < getTicksRequiredToFreeze()) {
			setTicksFrozen(0);
		}
	}

	// ==================== Helpers ====================

	private void spawnProjectile(CultivationBeastProjectileEntity.Kind projectileKind, LivingEntity target,
			float damage, float speed, float inaccuracy) {
		if (!(level() instanceof ServerLevel server)) return;
		CultivationBeastProjectileEntity projectile =
				ModEntities.CULTIVATION_BEAST_PROJECTILE.get().create(server);
		if (projectile == null) return;
		projectile.configure(this, projectileKind, damage);
		projectile.setPos(getX(), getEyeY() - 0.12D, getZ());
		Vec3 aim = target.getBoundingBox().getCenter().subtract(projectile.position());
		projectile.shoot(aim.x, aim.y, aim.z, speed, inaccuracy);
		server.addFreshEntity(projectile);
	}

	/**
	 * Tests a box first, then a true sphere. Knockback is horizontal away from the center, with
	 * lift capped at 0.5; for example, 1.45 gives a lift of 0.3625. Particles show even when
	 * nothing is hit.
	 */
	private void damageArea(Vec3 center, double radius, float damage, double knockback, boolean fire) {
		for (LivingEntity target : hostileTargets(new AABB(center, center).inflate(radius))) {
			if (target.position().distanceToSqr(center) <= radius * radius
					&& hurtTarget(target, damage, true)) {
				Vec3 away = target.position().subtract(center).multiply(1.0D, 0.0D, 1.0D).normalize();
				target.push(away.x * knockback, Math.min(0.5D, knockback * 0.25D), away.z * knockback);
				if (fire) target.igniteForSeconds(3.0F);
			}
		}
		if (level() instanceof ServerLevel server) {
			server.sendParticles(fire ? ParticleTypes.FLAME : ParticleTypes.CLOUD,
					center.x, center.y + 0.25D, center.z, 28, radius * 0.35D, 0.35D, radius * 0.35D, 0.08D);
		}
	}

	/**
	 * Any living entity counts except this beast and every other bestiary beast, so these moves
	 * never hurt other beasts.
	 */
	private List<LivingEntity> hostileTargets(AABB box) {
		return level().getEntitiesOfClass(LivingEntity.class, box,
				target -> target.isAlive() && target != this
						&& !(target instanceof CultivationBestiaryBeastEntity));
	}

	/**
	 * Magic hits use indirect magic with this beast as both direct and causing entity; others use
	 * an ordinary mob attack.
	 */
	private boolean hurtTarget(LivingEntity target, float damage, boolean magic) {
		if (target == null || !target.isAlive()) {
			return false;
		}
		return target.hurt(magic ? damageSources().indirectMagic(this, this) : damageSources().mobAttack(this), damage);
	}

	/**
	 * Discards every projectile in range not owned by this beast, whatever its owner.
	 */
	private void clearProjectiles(double radius) {
		for (Projectile projectile : level().getEntitiesOfClass(Projectile.class,
				getBoundingBox().inflate(radius), shot -> shot.getOwner() != this)) {
			projectile.discard();
		}
	}

	/**
	 * Returns the vertical component of the cross product of look and target direction. A positive
	 * value means the target lies toward (-look.z, look.x), the side flameWindSweep pushes along.
	 */
	private double sideOfLook(Vec3 target) {
		Vec3 look = getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
		Vec3 toward = target.subtract(position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		return look.x * toward.z - look.z * toward.x;
	}

	/**
	 * Every 20 ticks, while not already navigating, looks for the nearest loose purity material
	 * within 22 blocks. The rat first plays its sniff animation if that is off cooldown, and on a
	 * later pass walks to the item.
	 */
	private void followValuableSpiritItem() {
		if (passiveTicks % 20 != 0 || navigation.isInProgress()) return;
		ItemEntity nearest = null;
		double best = 22.0D * 22.0D;
		for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class,
				getBoundingBox().inflate(22.0D),
				candidate -> !candidate.getItem().isEmpty()
						&& ForgingSystem.isPurityMaterial(candidate.getItem()))) {
			double distance = distanceToSqr(item);
			if (distance < best) {
				best = distance;
				nearest = item;
			}
		}
		if (nearest != null) {
			if (cooldowns[2] <= 0 && action() == ACTION_NONE) {
				startRatScentAnimation();
				return;
			}
			if (action() == ACTION_NONE) {
				navigation.moveTo(nearest, 1.15D);
			}
		}
	}

	// ==================== Damage and save ====================

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (level().isClientSide || amount <= 0.0F) {
			return super.hurt(source, amount);
		}
		if (dodgeInvulnerableTicks > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return false;
		}
		if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL
				&& action() == ACTION_QUINARY
				&& source.is(DamageTypeTags.IS_PROJECTILE)) {
			// Projectiles cannot hit the owl during its feather ascent.
			return false;
		}
		// Any living damage source becomes the new target before dodges, so a dodged hit still
		// redirects aggression.
		Entity attacker = source.getEntity();
		if (attacker instanceof LivingEntity living) {
			setTarget(living);
		}

		boolean scorpionCounterTriggered = false;

		// A daze suppresses dodges and counters.
		boolean movesBlocked = BeastDazeControl.blocksMoves(this);
		// The rat always tries to dodge projectiles and dodges other hits with an 18% chance, only
		// while the dodge cooldown is ready. A failed dash lets the hit through.
		if (!movesBlocked && kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && cooldowns[1] <= 0
				&& (source.is(DamageTypeTags.IS_PROJECTILE) || random.nextFloat() < 0.18F)
				&& shadowDodge(source)) {
			return false;
		}
		if (!movesBlocked && kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER
				&& source.is(DamageTypeTags.IS_PROJECTILE)) {
			// The deer's projectile dodge chance is 10% at 50 or more momentum, plus 15% while
			// panicking, so at most 25%.
			float dodge = resource() >= 50 ? 0.10F : 0.0F;
			if (panicTicks > 0) dodge += 0.15F;
			if (random.nextFloat() < dodge) return false;
		}
		if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL && source.is(DamageTypeTags.IS_FIRE)) {
			amount *= 0.70F;
		}

		// An intact plate on the struck side cuts damage by 25%. A reduced hit of 25 or more, or
		// any explosion, then strips that plate for 100 ticks. For example, 40 on an intact front
		// plate becomes 30 and removes it. An open counter window halves again and hits the
		// attacker back for 20.
		if (kind == BestiaryBeastKind.IRON_SCALE_SCORPION) {
			int section = directionalSection(source, 3);
			if (section >= 0 && hasArmorSection(section)) {
				amount *= 0.75F;
			}
			if (section >= 0 && (amount >= 25.0F || source.is(DamageTypeTags.IS_EXPLOSION))) {
				setArmorSection(section, false);
				plateTimers[section] = 100;
			}
			if (!movesBlocked && counterTicks > 0) {
				counterTicks = 0;
				scorpionCounterTriggered = true;
				amount *= 0.50F;
				if (attacker instanceof LivingEntity counterAttacker) {
					counterAttacker.hurt(damageSources().mobAttack(this), 20.0F);
					Vec3 away = counterAttacker.position().subtract(position()).normalize();
					counterAttacker.push(away.x * 1.4D, 0.35D, away.z * 1.4D);
				}
			}
		}

		// The shell tracks damage per quadrant but does not absorb it: the beast still takes the
		// full amount after the fortify reduction. A side whose quadrant is gone takes 15% more.
		// For example, 60 on a fresh quadrant moves it from stage 0 to floor(240/140) = 1 and
		// emits a fracture event.
		if (kind == BestiaryBeastKind.STONE_DEVOURING_TORTOISE) {
			if (hasVisualFlag(FLAG_FORTIFIED)) {
				amount *= 0.45F;
				setDeltaMovement(Vec3.ZERO);
			}
			int section = directionalSection(source, 4);
			if (section >= 0 && hasArmorSection(section)) {
				int previousStage = tortoiseShellFractureStage(shellDamage[section]);
				shellDamage[section] = Math.min(TORTOISE_SHELL_DURABILITY, shellDamage[section] + amount);
				syncTortoiseShellDamage(section);
				int newStage = tortoiseShellFractureStage(shellDamage[section]);
				if (newStage > previousStage) {
					emitTortoiseShellFracture(section, newStage);
				}
				if (shellDamage[section] >= TORTOISE_SHELL_DURABILITY) {
					// A destroyed quadrant is removed immediately and no longer protects its side.
					setArmorSection(section, false);
				}
			} else if (section >= 0) {
				amount *= 1.15F;
			}
		}

		// Animations below start only when the beast is still alive after this call.
		boolean damaged = super.hurt(source, amount);

		// Hurt animations play only for hits that actually dealt damage; a scorpion counter
		// plays either way.
		if (isAlive() && kind == BestiaryBeastKind.IRON_SCALE_SCORPION) {
			if (scorpionCounterTriggered) {
				startAction(ACTION_QUINARY, 8);
			} else if (damaged && action() == ACTION_NONE) {
				startAction(ACTION_ENRAGE, 7);
			}
		}
		if (damaged && isAlive() && kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT
				&& action() == ACTION_NONE) {
			startAction(ACTION_QUATERNARY, 7);
		}
		if (damaged && isAlive() && kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER
				&& action() == ACTION_NONE) {
			startAction(ACTION_QUINARY, 7);
		}
		return damaged;
	}

	@Override
	public boolean doHurtTarget(Entity target) {
		if (BeastDazeControl.blocksMoves(this)
				|| action() != ACTION_NONE || hasVisualFlag(FLAG_FORTIFIED)
				|| chargeTicks > 0 || level().getGameTime() < normalAttackRecovery) {
			return false;
		}
		if (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT
				&& (resource() >= 3 || panicTicks > 0)
				&& !horizontalCollision) {
			return false;
		}
		boolean hit = super.doHurtTarget(target);
		normalAttackRecovery = level().getGameTime() + 10L;
		if (hit && kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER) {
			startAction(ACTION_QUATERNARY, 12);
		}
		return hit;
	}

	/**
	 * Returns -1 when the source has no position and 0 when it sits almost at the center. With
	 * count 4 it splits by forward and side vectors from the yaw: 0 front, 1 side vector, 2 back,
	 * 3 opposite side. With count 3 it converts the atan2 angle to degrees relative to the body
	 * yaw.
	 */
	private int directionalSection(DamageSource source, int count) {
		Vec3 origin = source.getSourcePosition();
		if (origin == null) return -1;
		Vec3 local = origin.subtract(position()).multiply(1.0D, 0.0D, 1.0D);
		if (local.lengthSqr() < 1.0E-2D) return 0;
		if (count == 4) {
			double yaw = getYRot() * Mth.DEG_TO_RAD;
			Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
			Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
			Vec3 direction = local.normalize();
			double forwardAmount = direction.dot(forward);
			double rightAmount = direction.dot(right);
			if (Math.abs(forwardAmount) >= Math.abs(rightAmount)) {
				return forwardAmount >= 0.0D ? 0 : 2;
			}
			return rightAmount >= 0.0D ? 1 : 3;
		}
		double attackAngle = Mth.atan2(local.z, local.x) * 57.2957763671875D - 90.0D - getYRot();
		float relative = Mth.wrapDegrees((float) attackAngle);
		if (count == 3) {
			// A 120-degree sector is section 0; the remainder splits into sections 1 and 2 by side.
			if (Math.abs(relative) <= 60.0F) return 0;
			return relative > 0.0F ? 1 : 2;
		}
		// For other counts it maps the relative angle into four 90-degree bands; this class calls
		// the method only with 3 and 4.
		return Mth.floor((Mth.wrapDegrees(relative) + 180.0F) / 90.0F) & 3;
	}

	/**
	 * Does nothing while dazed, and forces at least one tick so tickAction always gets a chance to
	 * clear the action.
	 */
	private void startAction(byte action, int ticks) {
		if (BeastDazeControl.blocksMoves(this)) {
			return;
		}
		entityData.set(ACTION, action);
		entityData.set(ACTION_TICKS, Math.max(1, ticks));
	}

	/**
	 * Clears every running move and its side effects, including charge, burrow, counter window,
	 * dodge invulnerability, fortify, invisibility and navigation. Horizontal motion stops and
	 * vertical motion is kept.
	 */
	private void cancelMovesForDaze() {
		entityData.set(ACTION, ACTION_NONE);
		entityData.set(ACTION_TICKS, 0);
		chargeTicks = 0;
		chargeDirection = Vec3.ZERO;
		chargeVictims.clear();
		burrowTicks = 0;
		burrowTargetId = null;
		counterTicks = 0;
		dodgeInvulnerableTicks = 0;
		setFlag(FLAG_BURROWED, false);
		setFlag(FLAG_FORTIFIED, false);
		this.noPhysics = false;
		setInvisible(false);
		getNavigation().stop();
		Vec3 motion = getDeltaMovement();
		setDeltaMovement(0.0D, motion.y, 0.0D);
	}

	/**
	 * The default range is 0–3 for the rat and 0–100 for every other kind.
	 */
	private void setResource(int value) {
		setResource(value, 0, kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT ? 3 : 100);
	}

	private void setResource(int value, int minimum, int maximum) {
		entityData.set(RESOURCE, Mth.clamp(value, minimum, maximum));
	}

	private void addResource(int amount, int maximum) {
		setResource(resource() + amount, 0, maximum);
	}

	private void setArmorSection(int index, boolean present) {
		int mask = entityData.get(ARMOR_MASK);
		entityData.set(ARMOR_MASK, present ? mask | (1 << index) : mask & ~(1 << index));
	}

	/**
	 * Maps damage to a stage from 0 to 4. For example, 100 damage gives floor(400/140) = 2, and
	 * 140 gives 4.
	 */
	private static int tortoiseShellFractureStage(float damage) {
		return Mth.clamp(Mth.floor(damage * TORTOISE_SHELL_FRACTURE_STAGES
				/ TORTOISE_SHELL_DURABILITY), 0, TORTOISE_SHELL_FRACTURE_STAGES);
	}

	/**
	 * Rewrites only this quadrant's byte. For example, 70 damage encodes as round(127.5) = 128.
	 */
	private void syncTortoiseShellDamage(int section) {
		int shift = section * Byte.SIZE;
		int encoded = Mth.clamp(Math.round(shellDamage[section] * 255.0F
				/ TORTOISE_SHELL_DURABILITY), 0, 255);
		int packed = entityData.get(SHELL_DAMAGE_PACKED);
		entityData.set(SHELL_DAMAGE_PACKED, (packed & ~(0xFF << shift)) | (encoded << shift));
	}

	/**
	 * Bumps a sequence number kept in bits 5 and up, masked to 27 bits so it wraps instead of
	 * reaching the sign bit. Each event therefore differs from the last and triggers
	 * onSyncedDataUpdated on clients.
	 */
	private void emitTortoiseShellFracture(int section, int stage) {
		int previousEvent = entityData.get(SHELL_BREAK_EVENT);
		int sequence = ((previousEvent >>> 5) + 1) & 0x07FFFFFF;
		entityData.set(SHELL_BREAK_EVENT, (sequence << 5) | ((stage & 7) << 2) | (section & 3));

		boolean destroyed = stage >= TORTOISE_SHELL_FRACTURE_STAGES;
		playSound(destroyed ? SoundEvents.DEEPSLATE_BREAK : SoundEvents.DEEPSLATE_HIT,
				destroyed ? 1.35F : 0.85F, destroyed ? 0.72F : 0.88F + stage * 0.05F);
		if (!(level() instanceof ServerLevel server)) {
			return;
		}

		// Fragments grow with stage (7 + 4 × stage), and a destroyed quadrant bursts into 34
		// pieces of a different block.
		Vec3 center = tortoiseShellSectionCenter(section);
		int fragments = destroyed ? 34 : 7 + stage * 4;
		server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
				(destroyed ? Blocks.GILDED_BLACKSTONE : Blocks.DEEPSLATE_TILES).defaultBlockState()),
				center.x, center.y, center.z, fragments,
				destroyed ? 0.55D : 0.32D, destroyed ? 0.36D : 0.22D,
				destroyed ? 0.55D : 0.32D, destroyed ? 0.16D : 0.09D);
		server.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z,
				destroyed ? 12 : 3 + stage, 0.35D, 0.22D, 0.35D, 0.025D);
	}

	/**
	 * Places the quadrant 0.95 blocks out from the body along the same forward and side vectors
	 * used by directionalSection, at 1.05 blocks up.
	 */
	private Vec3 tortoiseShellSectionCenter(int section) {
		double yaw = getYRot() * Mth.DEG_TO_RAD;
		Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
		Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
		Vec3 outward = switch (section) {
			case 0 -> forward;
			case 1 -> right;
			case 2 -> forward.reverse();
			case 3 -> right.reverse();
			default -> Vec3.ZERO;
		};
		return position().add(outward.scale(0.95D)).add(0.0D, 1.05D, 0.0D);
	}

	/**
	 * The byte is widened unsigned so bit 4 and higher bits survive the int operations before
	 * narrowing back.
	 */
	private void setFlag(int flag, boolean enabled) {
		int flags = Byte.toUnsignedInt(entityData.get(VISUAL_FLAGS));
		flags = enabled ? flags | flag : flags & ~flag;
		entityData.set(VISUAL_FLAGS, (byte) flags);
	}

	/**
	 * Runs every third client tick, with particles keyed to each kind's synced resource or flags.
	 */
	private void spawnClientParticles() {
		if (tickCount % 3 != 0) return;
		switch (kind) {
			case SPIRIT_DEVOURING_RAT -> {
				if (resource() > 0) {
					level().addParticle(ParticleTypes.HAPPY_VILLAGER,
							getRandomX(0.7D), getRandomY(), getRandomZ(0.7D), 0.0D, 0.015D, 0.0D);
				}
			}
			case IRON_SCALE_SCORPION -> level().addParticle(ParticleTypes.SMALL_FLAME,
					getRandomX(0.9D), getY() + 0.4D, getRandomZ(0.9D), 0.0D, 0.010D, 0.0D);
			case WIND_FEATHER_CLIFF_DEER -> {
				if (resource() >= 50) {
					level().addParticle(ModParticles.METHOD_QI_WIND.get(),
							getRandomX(0.8D), getRandomY(), getRandomZ(0.8D), 0.0D, 0.020D, 0.0D);
				}
			}
			case STONE_DEVOURING_TORTOISE -> {
				if (hasVisualFlag(FLAG_FORTIFIED)) {
					level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
							getRandomX(1.0D), getY() + 0.4D, getRandomZ(1.0D), 0.0D, 0.030D, 0.0D);
				}
			}
			case EMBER_FEATHER_FIRE_OWL -> level().addParticle(hasVisualFlag(FLAG_INCANDESCENT)
					? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
					getRandomX(1.5D), getRandomY(), getRandomZ(1.5D), 0.0D, 0.030D, 0.0D);
		}
	}

	@Override
	public boolean fireImmune() {
		// The owl is immune to fire; the 30% fire reduction in hurt() covers fire damage types
		// that still reach it.
		return kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL || super.fireImmune();
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("BestiaryResource", resource());
		tag.putInt("ResourceTimeout", resourceTimeout);
		tag.putInt("BestiaryArmorMask", entityData.get(ARMOR_MASK));
		tag.putByte("BestiaryFlags", entityData.get(VISUAL_FLAGS));
		tag.putBoolean("PanicTriggered", panicTriggered);
		tag.putBoolean("EnrageTriggered", enrageTriggered);
		tag.putInt("PanicTicks", panicTicks);
		tag.putInt("IncandescentTicks", incandescentTicks);
		tag.putInt("ColdTicks", coldTicks);
		tag.putInt("DodgeInvulnerableTicks", dodgeInvulnerableTicks);
		for (int i = 0; i < cooldowns.length; i++) {
			tag.putInt("Cooldown" + i, cooldowns[i]);
		}
		for (int i = 0; i < plateTimers.length; i++) {
			tag.putInt("PlateTimer" + i, plateTimers[i]);
		}
		for (int i = 0; i < shellDamage.length; i++) {
			tag.putFloat("ShellDamage" + i, shellDamage[i]);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		setResource(tag.getInt("BestiaryResource"));
		resourceTimeout = Math.max(0, tag.getInt("ResourceTimeout"));
		// Only the low four mask bits are kept, matching the four sections.
		entityData.set(ARMOR_MASK, tag.contains("BestiaryArmorMask")
				? tag.getInt("BestiaryArmorMask") & 0b1111 : 0b1111);
		entityData.set(VISUAL_FLAGS, tag.getByte("BestiaryFlags"));
		panicTriggered = tag.getBoolean("PanicTriggered");
		enrageTriggered = tag.getBoolean("EnrageTriggered");
		panicTicks = Math.max(0, tag.getInt("PanicTicks"));
		incandescentTicks = Math.max(0, tag.getInt("IncandescentTicks"));
		coldTicks = Math.max(0, tag.getInt("ColdTicks"));
		dodgeInvulnerableTicks = Math.max(0, tag.getInt("DodgeInvulnerableTicks"));
		burrowTicks = 0;
		burrowTargetId = null;
		for (int i = 0; i < cooldowns.length; i++) {
			cooldowns[i] = Math.max(0, tag.getInt("Cooldown" + i));
		}
		for (int i = 0; i < plateTimers.length; i++) {
			plateTimers[i] = Math.max(0, tag.getInt("PlateTimer" + i));
		}
		for (int i = 0; i < shellDamage.length; i++) {
			shellDamage[i] = Mth.clamp(tag.getFloat("ShellDamage" + i), 0.0F, TORTOISE_SHELL_DURABILITY);
			if (kind == BestiaryBeastKind.STONE_DEVOURING_TORTOISE && !hasArmorSection(i)) {
				// A missing quadrant always counts as fully damaged, so saved data stays consistent
				// with the armour mask.
				shellDamage[i] = TORTOISE_SHELL_DURABILITY;
			}
			syncTortoiseShellDamage(i);
		}
		entityData.set(ACTION, ACTION_NONE);
		entityData.set(ACTION_TICKS, 0);
		setFlag(FLAG_BURROWED, false);
		setFlag(FLAG_FORTIFIED, false);
		setInvisible(false);
		this.noPhysics = false;
		if (kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) {
			this.setNoGravity(true);
		}
		updateDynamicAttributes();
	}

	// ==================== Animation ====================

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "main", 3, state -> {
			String prefix = "animation." + kind.id() + ".";
			if (isDeadOrDying()) {
				return state.setAndContinue(RawAnimation.begin().thenPlayAndHold(prefix + "death"));
			}
			String actionName = switch (action()) {
				case ACTION_PRIMARY -> "primary";
				case ACTION_SECONDARY -> "secondary";
				case ACTION_TERTIARY -> kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT ? "sniff" : "tertiary";
				case ACTION_QUATERNARY -> kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT ? "hurt"
						: kind == BestiaryBeastKind.IRON_SCALE_SCORPION
						? (hasVisualFlag(FLAG_BURROWED) ? "burrow" : "emerge")
						: kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER ? "horn_strike" : "quaternary";
				case ACTION_QUINARY -> kind == BestiaryBeastKind.IRON_SCALE_SCORPION ? "counter_hit"
						: kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER ? "hurt" : "quinary";
				case ACTION_ENRAGE -> kind == BestiaryBeastKind.IRON_SCALE_SCORPION ? "hurt"
						: kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER ? "panic" : "enrage";
				default -> null;
			};
			if (actionName != null) {
				return state.setAndContinue(RawAnimation.begin().thenPlay(prefix + actionName));
			}
			if (state.isMoving()) {
				// The owl always flies. Other kinds run while panicking, and also in these cases:
				// the rat at full stacks, the deer above a small horizontal speed, and the
				// scorpion while aggressive.
				String move = kind == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL ? "fly"
						: hasVisualFlag(FLAG_PANIC)
						|| (kind == BestiaryBeastKind.SPIRIT_DEVOURING_RAT && resource() >= 3)
						|| (kind == BestiaryBeastKind.WIND_FEATHER_CLIFF_DEER
						&& getDeltaMovement().horizontalDistanceSqr() > 0.012D)
						|| (kind == BestiaryBeastKind.IRON_SCALE_SCORPION && isAggressive()) ? "run" : "walk";
				return state.setAndContinue(RawAnimation.begin().thenLoop(prefix + move));
			}
			return state.setAndContinue(RawAnimation.begin().thenLoop(prefix + "idle"));
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return animationCache;
	}
}
