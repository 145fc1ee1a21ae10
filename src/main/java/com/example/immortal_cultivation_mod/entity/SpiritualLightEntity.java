/*
 * Glowing companion that either floats beside its owning player or stays fixed at an anchor block.
 * It lights its surroundings by placing a vanilla light block at its position or next to it. spawn
 * sets the synced owner UUID and anchored flag and draws a random lifetime. Each server tick then
 * ages the entity, moves it, checks for water and moves the light block along with it. Every exit
 * path (lifetime over, anchor or owner lost, water, removal) goes through clearLightBlock, which
 * takes the placed light block away unless another light still claims it. Age, lifetime and both
 * positions are saved to NBT, so a reloaded light resumes its countdown.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiritualLightEntity extends Entity {
	/**
	 * Lifetimes are in ticks at 20 per second, so the range is 2400 to 3600 ticks, or two to three
	 * minutes.
	 */
	public static final int MIN_LIFETIME = 20 * 120;
	public static final int MAX_LIFETIME = 20 * 180;
	/**
	 * Value written into the placed light block's LEVEL property.
	 */
	public static final int LIGHT_LEVEL = 12;
	private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
			SynchedEntityData.defineId(SpiritualLightEntity.class, EntityDataSerializers.OPTIONAL_UUID);
	private static final EntityDataAccessor<Boolean> DATA_ANCHORED =
			SynchedEntityData.defineId(SpiritualLightEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Block whose center an anchored light stays at; null for a following light.
	 */
	@Nullable
	private BlockPos anchorPos;
	/**
	 * Position of the light block this entity placed, or null when it holds none; it is saved so
	 * that a reloaded entity can still remove that block.
	 */
	@Nullable
	private BlockPos lightBlockPos;
	private int ageTicks;
	/**
	 * This default applies only until spawn or loaded NBT replaces it.
	 */
	private int lifetimeTicks = MAX_LIFETIME;

	public SpiritualLightEntity(EntityType<? extends SpiritualLightEntity> type, Level level) {
		super(type, level);
		setNoGravity(true);
		noPhysics = true;
		noCulling = true;
	}

	/**
	 * A null anchorPos makes the light follow the owner; otherwise it is pinned to the center of
	 * that block. Nothing happens if the entity type fails to create an instance.
	 */
	public static void spawn(ServerLevel level, ServerPlayer owner, @Nullable BlockPos anchorPos) {
		SpiritualLightEntity light = ModEntities.SPIRITUAL_LIGHT.get().create(level);
		if (light == null) {
			return;
		}
		boolean anchored = anchorPos != null;
		light.entityData.set(DATA_OWNER_UUID, Optional.of(owner.getUUID()));
		light.entityData.set(DATA_ANCHORED, anchored);
		light.anchorPos = anchored ? anchorPos.immutable() : null;
		// The upper bound is inclusive, so the light lives between 2400 and 3600 ticks.
		light.lifetimeTicks = Mth.nextInt(level.random, MIN_LIFETIME, MAX_LIFETIME);
		Vec3 initial = anchored ? Vec3.atCenterOf(anchorPos) : followTarget(owner, level.getGameTime());
		light.setPos(initial.x, initial.y, initial.z);
		level.addFreshEntity(light);
		level.sendParticles(ParticleTypes.END_ROD, initial.x, initial.y, initial.z, 10, 0.12, 0.12, 0.12, 0.018);
		level.playSound(null, BlockPos.containing(initial), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.42F, 1.65F);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_OWNER_UUID, Optional.empty());
		builder.define(DATA_ANCHORED, false);
	}

	@Override
	public void tick() {
		super.tick();
		// Set again on every tick so the light never falls or collides, even if something else
		// changed these flags.
		setNoGravity(true);
		noPhysics = true;
		// Aging, movement and block placement run only on the server; clients just receive the
		// synced position.
		if (level().isClientSide) {
			return;
		}
		ServerLevel serverLevel = (ServerLevel) level();
		ageTicks++;
		if (ageTicks >= lifetimeTicks) {
			extinguish(serverLevel);
			return;
		}
		Player owner = owner();
		if (anchored()) {
			// An anchored light whose anchor was not restored from NBT has nowhere to sit, so it
			// goes out.
			if (anchorPos == null) {
				extinguish(serverLevel);
				return;
			}
			Vec3 anchor = Vec3.atCenterOf(anchorPos);
			setPos(anchor.x, anchor.y, anchor.z);
		} else {
			if (owner == null || !owner.isAlive() || owner.isRemoved()) {
				extinguish(serverLevel);
				return;
			}
			Vec3 target = followTarget(owner, serverLevel.getGameTime());
			Vec3 current = position();
			// A squared distance of 36 means 6 blocks. Beyond that the light snaps to the target;
			// closer in, it covers 14% of the remaining gap per tick, so a light 2 blocks away
			// ends up 1.72 blocks away.
			Vec3 next = current.distanceToSqr(target) > 36.0 ? target : current.lerp(target, 0.14);
			setPos(next.x, next.y, next.z);
		}
		// The light goes out if its own block holds water. A following light also goes out when
		// its owner is in water or a bubble column.
		if (serverLevel.getFluidState(blockPosition()).is(FluidTags.WATER)
				|| (!anchored() && owner != null && owner.isInWaterOrBubble())) {
			extinguish(serverLevel);
			return;
		}
		updateLightBlock(serverLevel);
		// Every 8 ticks one small particle appears at a random angle, at a radius of 0.18 to 0.31
		// blocks around the light.
		if (tickCount % 8 == 0) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			double radius = 0.18 + random.nextDouble() * 0.13;
			serverLevel.sendParticles(ParticleTypes.END_ROD,
					getX() + Math.cos(angle) * radius,
					getY() + (random.nextDouble() - 0.5) * 0.22,
					getZ() + Math.sin(angle) * radius,
					1, 0.0, 0.0, 0.0, 0.002);
		}
	}

	private void updateLightBlock(ServerLevel level) {
		// The light block is moved only when the chosen spot changes, so a light that stays still
		// does not rewrite the block every tick.
		BlockPos desired = findAirPosition(level, blockPosition());
		if (desired == null || desired.equals(lightBlockPos)) {
			return;
		}
		clearLightBlock(level);
		// findAirPosition also accepts a spot that already holds a light block. Such a spot fails
		// this air check, so nothing is placed and lightBlockPos stays null until a later tick
		// finds plain air.
		if (level.getBlockState(desired).isAir()) {
			level.setBlock(desired, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, LIGHT_LEVEL), Block.UPDATE_CLIENTS);
			lightBlockPos = desired.immutable();
		}
	}

	@Nullable
	private static BlockPos findAirPosition(ServerLevel level, BlockPos origin) {
		if (level.getBlockState(origin).isAir() || level.getBlockState(origin).is(Blocks.LIGHT)) {
			return origin;
		}
		for (Direction direction : new Direction[] {
				Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN
		}) {
			BlockPos candidate = origin.relative(direction);
			if (level.getBlockState(candidate).isAir() || level.getBlockState(candidate).is(Blocks.LIGHT)) {
				return candidate;
			}
		}
		return null;
	}

	private void clearLightBlock(ServerLevel level) {
		if (lightBlockPos == null) {
			return;
		}
		if (level.getBlockState(lightBlockPos).is(Blocks.LIGHT)) {
			// Looks for other live lights near the block that record the same lightBlockPos, and
			// removes the block only when none is found, so two lights sharing a spot do not
			// darken each other.
			AABB search = new AABB(lightBlockPos).inflate(0.25);
			boolean shared = !level.getEntitiesOfClass(SpiritualLightEntity.class, search,
					other -> other != this && lightBlockPos.equals(other.lightBlockPos) && !other.isRemoved()).isEmpty();
			if (!shared) {
				level.removeBlock(lightBlockPos, false);
			}
		}
		// Reset even when the block was already gone or replaced, so this entity never later
		// removes a block it does not hold.
		lightBlockPos = null;
	}

	private void extinguish(ServerLevel level) {
		clearLightBlock(level);
		level.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 5, 0.08, 0.08, 0.08, 0.008);
		level.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35F, 1.55F);
		discard();
	}

	/**
	 * Builds a horizontal unit vector from yaw alone and a horizontal vector perpendicular to it.
	 * The result sits 0.58 blocks along the perpendicular, 0.16 blocks behind the owner and at 82%
	 * of the owner's height. The bob phase adds the owner's id times 5, so lights of different
	 * players swing out of step; the amplitude is 0.075 blocks.
	 */
	private static Vec3 followTarget(Player owner, long gameTime) {
		Vec3 forward = Vec3.directionFromRotation(0.0F, owner.getYRot());
		forward = new Vec3(forward.x, 0.0, forward.z).normalize();
		Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
		double bob = Mth.sin((gameTime + owner.getId() * 5L) * 0.09F) * 0.075;
		return owner.position()
				.add(right.scale(0.58))
				.add(forward.scale(-0.16))
				.add(0.0, owner.getBbHeight() * 0.82 + bob, 0.0);
	}

	public boolean anchored() {
		return entityData.get(DATA_ANCHORED);
	}

	public Optional<UUID> ownerUuid() {
		return entityData.get(DATA_OWNER_UUID);
	}

	@Nullable
	public Player owner() {
		// Looks the player up by UUID in this level on every call. Returns null when no owner UUID
		// is stored or that player is not found in this level.
		return ownerUuid().map(level()::getPlayerByUUID).orElse(null);
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		entityData.set(DATA_OWNER_UUID, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
		entityData.set(DATA_ANCHORED, tag.getBoolean("Anchored"));
		anchorPos = tag.contains("AnchorPos") ? BlockPos.of(tag.getLong("AnchorPos")) : null;
		lightBlockPos = tag.contains("LightBlockPos") ? BlockPos.of(tag.getLong("LightBlockPos")) : null;
		// Missing tags read as 0, so a partial save starts at age 0 with the minimum lifetime of
		// 2400 ticks.
		ageTicks = Math.max(0, tag.getInt("Age"));
		lifetimeTicks = Math.max(MIN_LIFETIME, tag.getInt("Lifetime"));
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		ownerUuid().ifPresent(uuid -> tag.putUUID("Owner", uuid));
		tag.putBoolean("Anchored", anchored());
		if (anchorPos != null) {
			tag.putLong("AnchorPos", anchorPos.asLong());
		}
		if (lightBlockPos != null) {
			tag.putLong("LightBlockPos", lightBlockPos.asLong());
		}
		tag.putInt("Age", ageTicks);
		tag.putInt("Lifetime", lifetimeTicks);
	}

	/**
	 * Clears the light block when the entity is removed, such as by kill; on chunk unload the block
	 * position is saved and reclaimed after reload, so no orphaned light block is left behind.
	 */
	@Override
	public void remove(RemovalReason reason) {
		if (!level().isClientSide && level() instanceof ServerLevel serverLevel) {
			clearLightBlock(serverLevel);
		}
		super.remove(reason);
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isAttackable() {
		return false;
	}
}
