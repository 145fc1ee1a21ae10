/*
 * Entity for a free-standing special flame that never moves, takes no damage and stays pickable,
 * so a player holding a FlameVesselItem can capture it through FlameVesselItem.capture. spawn
 * checks the kind and position before adding the entity. The kind lives in synced data as its id
 * and is saved under FlameKind; a non-special kind read from save data is replaced by crimson.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A stationary, invulnerable special flame that can be captured with a flame
 * vessel.  Its kind is synced as the flame's id string.
 */
public final class SpiritFlameEntity extends Entity {
	/**
	 * Synced so clients render the same kind; it holds crimson's id until setKind runs.
	 */
	private static final EntityDataAccessor<String> KIND = SynchedEntityData.defineId(
			SpiritFlameEntity.class, EntityDataSerializers.STRING);

	public SpiritFlameEntity(EntityType<? extends SpiritFlameEntity> type, Level level) {
		super(type, level);
		setNoGravity(true);
		// noPhysics, together with the motion zeroed in tick, keeps the flame where spawn placed
		// it.
		noPhysics = true;
	}

	public FlameKind kind() { return FlameKind.fromId(entityData.get(KIND)); }
	public void setKind(FlameKind kind) { entityData.set(KIND, kind.id()); }

	public static SpiritFlameEntity spawn(ServerLevel level, Vec3 position, FlameKind kind) {
		// Returns null for a missing or non-special kind, a non-finite coordinate, or a position
		// outside the level's height range or world border, and also when the level rejects the
		// entity.
		if (kind == null || !kind.special()
				|| !Double.isFinite(position.x)
				|| !Double.isFinite(position.y)
				|| !Double.isFinite(position.z)
				|| !level.isInWorldBounds(BlockPos.containing(position))
				|| !level.getWorldBorder().isWithinBounds(BlockPos.containing(position))) {
			return null;
		}
		SpiritFlameEntity flame = new SpiritFlameEntity(ModEntities.SPIRIT_FLAME.get(), level);
		flame.setKind(kind);
		flame.setPos(position);
		return level.addFreshEntity(flame) ? flame : null;
	}

	@Override
	public void tick() {
		super.tick();
		setDeltaMovement(Vec3.ZERO);
		// The flame entity itself is never set on fire.
		clearFire();
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		if (!(player.getItemInHand(hand).getItem() instanceof FlameVesselItem)) {
			return InteractionResult.PASS;
		}
		// The client reports success without capturing; the server decides the real result.
		if (player.level().isClientSide) return InteractionResult.SUCCESS;
		// CONSUME when the capture succeeds, FAIL when it does not or the player is not a
		// ServerPlayer.
		return player instanceof ServerPlayer serverPlayer
				&& FlameVesselItem.capture(serverPlayer, player.getItemInHand(hand), this)
				? InteractionResult.CONSUME : InteractionResult.FAIL;
	}

	@Override public boolean hurt(DamageSource source, float amount) { return false; }
	@Override public boolean isInvulnerableTo(DamageSource source) { return true; }
	@Override public boolean isAttackable() { return false; }
	/**
	 * Pickable lets the player target the entity, so interact can be reached although it cannot be
	 * attacked.
	 */
	@Override public boolean isPickable() { return true; }
	@Override public boolean isPushable() { return false; }
	@Override public void push(double x, double y, double z) {}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(KIND, FlameKind.CRIMSON.id());
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.putString("FlameKind", kind().id());
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		FlameKind loaded = FlameKind.fromId(tag.getString("FlameKind"));
		// A saved kind that is not special falls back to crimson.
		setKind(loaded.special() ? loaded : FlameKind.CRIMSON);
	}
}
