/*
 * Block entity that gives animated flame blocks a carrier for rendering and, for SpiritFlameBlock
 * flames, a burn-out deadline saved as ExpiresAt and IgnitedAt. serverTick recomputes that
 * deadline every tick from the ignition time and whether a ding sits directly above, and removes
 * the block once game time reaches it. onChunkLoaded queues loaded chunks that may hold animated
 * flames without carriers per level in MIGRATIONS. onLevelTick drains two of them per tick with
 * retries and hands them to migrateLoadedChunk, and onLevelUnloaded discards a level's queue.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.DingBlock;
import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.QiFireBlock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Render carrier for animated flame blocks; for special flames it also tracks
 * the placed flame's expiry.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritFlameBlockEntity extends BlockEntity {
	/**
	 * Lifetime of a placed special flame with no ding above: 600 ticks, thirty seconds.
	 */
	public static final int LIFETIME_TICKS = 20 * 30;
	/** Lifetime of a placed special flame with a ding directly above it: three minutes. */
	public static final int FORGE_LIFETIME_TICKS = 20 * 60 * 3;
	/**
	 * Loaded chunks holding animated flame blocks without carriers are queued
	 * and repaired a few chunks per tick.
	 */
	private static final int MIGRATION_CHUNKS_PER_TICK = 2;
	/**
	 * A chunk that fails migration is requeued with its count raised by one until the count
	 * reaches this value, giving 41 attempts: counts 0 through 40.
	 */
	private static final int MIGRATION_RETRIES = 40;
	/**
	 * Per-level queue from chunk positions packed by ChunkPos.toLong to retry counts; insertion
	 * order decides which chunks are taken first, and every access synchronizes on this map.
	 */
	private static final Map<ServerLevel, LinkedHashMap<Long, Integer>> MIGRATIONS = new HashMap<>();

	/**
	 * -1 means no deadline; a carrier keeps it unless serverTick runs for a SpiritFlameBlock.
	 */
	private long expiresAt = -1L;
	/**
	 * Long.MIN_VALUE marks an unknown ignition time, which serverTick fills in on the first tick.
	 */
	private long ignitedAt = Long.MIN_VALUE;

	public SpiritFlameBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SPIRIT_FLAME.get(), pos, state);
	}

	public FlameKind kind() {
		Block block = getBlockState().getBlock();
		return block instanceof SpiritFlameBlock flameBlock ? flameBlock.kind() : FlameKind.MORTAL;
	}

	public boolean isQiFire() {
		return getBlockState().getBlock() instanceof QiFireBlock;
	}

	private static boolean hasAnimatedFlame(BlockState state) {
		return state.getBlock() instanceof SpiritFlameBlock || state.getBlock() instanceof QiFireBlock;
	}

	public long expiresAt() {
		return expiresAt;
	}

	public static void serverTick(
			Level level,
			BlockPos pos,
			BlockState state,
			SpiritFlameBlockEntity flame
	) {
		// Returns when the ticker arguments no longer describe this carrier: removed, in another
		// level or position, or replaced at pos by another block entity.
		if (level.isClientSide || flame.isRemoved()
				|| flame.getLevel() != level || !flame.getBlockPos().equals(pos)
				|| level.getBlockEntity(pos) != flame) {
			return;
		}
		BlockState current = level.getBlockState(pos);
		// Only a SpiritFlameBlock matching the carrier's own block gets a deadline; carriers of
		// other animated blocks are never removed here.
		if (!(current.getBlock() instanceof SpiritFlameBlock currentFlame)
				|| currentFlame != flame.getBlockState().getBlock()) {
			return;
		}
		long now = level.getGameTime();
		if (flame.ignitedAt == Long.MIN_VALUE) {
			// Carriers saved with only a deadline derive their ignition time from it.
			flame.ignitedAt = flame.expiresAt >= 0L
					? flame.expiresAt - FORGE_LIFETIME_TICKS
					: now;
			flame.setChanged();
		}
		// The lifetime is chosen anew each tick, so placing or removing a ding moves the deadline:
		// ignitedAt 1000 gives expiry 1600 without a ding and 4600 with one.
		int lifetime = level.getBlockState(pos.above()).getBlock() instanceof DingBlock
				? FORGE_LIFETIME_TICKS
				: LIFETIME_TICKS;
		// Clamps to Long.MAX_VALUE where adding the lifetime would overflow.
		long desiredExpiry = flame.ignitedAt > Long.MAX_VALUE - lifetime
				? Long.MAX_VALUE
				: flame.ignitedAt + lifetime;
		if (flame.expiresAt != desiredExpiry) {
			flame.expiresAt = desiredExpiry;
			flame.setChanged();
		}
		if (now >= flame.expiresAt) {
			level.removeBlock(pos, false);
		}
	}

	@Override
	protected void saveAdditional(
			CompoundTag tag,
			HolderLookup.Provider registries
	) {
		super.saveAdditional(tag, registries);
		if (expiresAt >= 0L) tag.putLong("ExpiresAt", expiresAt);
		if (ignitedAt != Long.MIN_VALUE) tag.putLong("IgnitedAt", ignitedAt);
	}

	@Override
	protected void loadAdditional(
			CompoundTag tag,
			HolderLookup.Provider registries
	) {
		super.loadAdditional(tag, registries);
		// Negative deadlines collapse to -1, and ignition times are floored at -3600, the value
		// derived from a deadline of 0.
		expiresAt = tag.contains("ExpiresAt", Tag.TAG_LONG)
				? Math.max(-1L, tag.getLong("ExpiresAt"))
				: -1L;
		ignitedAt = tag.contains("IgnitedAt", Tag.TAG_LONG)
				? Math.max(-FORGE_LIFETIME_TICKS, tag.getLong("IgnitedAt"))
				: Long.MIN_VALUE;
	}

	@SubscribeEvent
	public static void onChunkLoaded(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !(event.getChunk() instanceof LevelChunk chunk)) return;
		Runnable enqueue = () -> {
			// Skips a level that the server no longer holds for its dimension; putIfAbsent keeps
			// the retry count of a chunk that is already queued.
			if (level.getServer().getLevel(level.dimension()) != level
					|| !containsAnimatedFlames(chunk)) return;
			synchronized (MIGRATIONS) {
				MIGRATIONS.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
						.putIfAbsent(chunk.getPos().toLong(), 0);
			}
		};
		// The enqueue step runs on the server thread, directly or scheduled through execute.
		if (level.getServer().isSameThread()) enqueue.run();
		else level.getServer().execute(enqueue);
	}

	private static boolean containsAnimatedFlames(LevelChunk chunk) {
		for (LevelChunkSection section : chunk.getSections()) {
			// maybeHas checks the section palette rather than each block, so it is a cheap filter
			// that can report a state no longer placed.
			if (!section.hasOnlyAir()
					&& section.maybeHas(SpiritFlameBlockEntity::hasAnimatedFlame)) {
				return true;
			}
		}
		return false;
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !level.getServer().isSameThread()) return;
		LinkedHashMap<Long, Integer> work = new LinkedHashMap<>();
		synchronized (MIGRATIONS) {
			LinkedHashMap<Long, Integer> pending = MIGRATIONS.get(level);
			if (pending == null) return;
			Iterator<Map.Entry<Long, Integer>> iterator = pending.entrySet().iterator();
			// Takes at most MIGRATION_CHUNKS_PER_TICK entries, oldest first, and removes them from
			// the queue so the work runs outside the lock.
			while (iterator.hasNext() && work.size() < MIGRATION_CHUNKS_PER_TICK) {
				Map.Entry<Long, Integer> entry = iterator.next();
				work.put(entry.getKey(), entry.getValue());
				iterator.remove();
			}
			if (pending.isEmpty()) MIGRATIONS.remove(level);
		}
		for (Map.Entry<Long, Integer> entry : work.entrySet()) {
			ChunkPos position = new ChunkPos(entry.getKey());
			LevelChunk chunk = level.getChunkSource().getChunkNow(position.x, position.z);
			// Parsed as (chunk loaded and migrated) or retries exhausted, and either way the entry
			// is finished. Otherwise it goes back to the end of the queue with its count raised,
			// unless the chunk was queued again meanwhile.
			if (chunk != null && migrateLoadedChunk(level, chunk)
					|| entry.getValue() >= MIGRATION_RETRIES) continue;
			synchronized (MIGRATIONS) {
				MIGRATIONS.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
						.putIfAbsent(entry.getKey(), entry.getValue() + 1);
			}
		}
	}

	public static boolean migrateLoadedChunk(ServerLevel level, LevelChunk chunk) {
		ChunkPos position = chunk.getPos();
		// Returns false when off the server thread, for a stale level, for a chunk that is not the
		// one loaded at its position, or for a chunk that is not yet FULL; onLevelTick retries
		// these.
		if (!level.getServer().isSameThread()
				|| level.getServer().getLevel(level.dimension()) != level
				|| level.getChunkSource().getChunkNow(position.x, position.z) != chunk
				|| !chunk.getFullStatus().isOrAfter(FullChunkStatus.FULL)) {
			return false;
		}
		LevelChunkSection[] sections = chunk.getSections();
		boolean repaired = false;
		for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
			LevelChunkSection section = sections[sectionIndex];
			if (section.hasOnlyAir()
					|| !section.maybeHas(SpiritFlameBlockEntity::hasAnimatedFlame)) continue;
			// Converts the section index to a block Y: a section at Y -4 starts at block -64.
			int baseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					for (int z = 0; z < 16; z++) {
						if (!hasAnimatedFlame(section.getBlockState(x, y, z))) continue;
						BlockPos pos = new BlockPos(
								position.getMinBlockX() + x,
								baseY + y,
								position.getMinBlockZ() + z
						);
						// Positions that already have a block entity are skipped, so repeated
						// migration keeps existing carriers.
						if (chunk.getBlockEntity(pos) != null) continue;
						// IMMEDIATE builds the block entity from the block state at once; only a
						// SpiritFlameBlockEntity counts as repaired and marks the chunk unsaved.
						if (chunk.getBlockEntity(
								pos,
								LevelChunk.EntityCreationType.IMMEDIATE
						) instanceof SpiritFlameBlockEntity) {
							repaired = true;
							chunk.setUnsaved(true);
						}
					}
				}
			}
		}
		if (repaired) {
			// Resend the chunk to players tracking it so the new carriers render right away.
			List<ServerPlayer> viewers = level.getChunkSource().chunkMap.getPlayers(position, false);
			if (!viewers.isEmpty()) {
				ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
						chunk,
						level.getChunkSource().getLightEngine(),
						null,
						null
				);
				for (ServerPlayer viewer : viewers) {
					if (viewer.serverLevel() == level) viewer.connection.send(packet);
				}
			}
		}
		// true means the chunk was scanned, even if nothing needed repair.
		return true;
	}

	@SubscribeEvent
	public static void onLevelUnloaded(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			synchronized (MIGRATIONS) {
				MIGRATIONS.remove(level);
			}
		}
	}
}
