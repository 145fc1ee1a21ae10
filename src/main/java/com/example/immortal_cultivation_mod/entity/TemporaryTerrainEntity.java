/*
 * Temporarily changes a set of blocks and puts the previous blocks back when it expires. place
 * filters each requested position, applies the new state either directly or through
 * TerrainTransforms.replace, and records the placed block and the original state. It then moves
 * the entity to the average centre of the changed blocks and sets an absolute expiry game time. On
 * the server, tick calls cleanupNow at expiry, which restores only positions that still hold the
 * placed block and then discards the entity. The tracked data is saved in NBT so that restoration
 * survives a reload.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.TerrainTransforms;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Invisible owner for temporary terrain changes.
 *
 * The tracked blocks are saved with the entity and restored once it expires.
 */
public final class TemporaryTerrainEntity extends Entity {
    /**
     * Its key set drives both cleanup and saving, and the LinkedHashMap keeps placement order.
     * originalStates keeps full block states with properties, and a position can lack an entry
     * after a load.
     */
    private final Map<BlockPos, TrackedBlock> trackedBlocks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> originalStates = new LinkedHashMap<>();
    /**
     * An absolute level game time, compared against the current time in tick, not a countdown.
     */
    private long expireGameTime;

    public TemporaryTerrainEntity(EntityType<? extends TemporaryTerrainEntity> type, Level level) {
        super(type, level);
        setNoGravity(true); noPhysics = true; noCulling = true;
    }

    /**
     * Place only where the current block is air or replaceable. Returns null if nothing was placed.
     */
    public static TemporaryTerrainEntity place(ServerLevel level, Map<BlockPos, BlockState> placements,
            int lifetimeTicks) { return place(level, placements, lifetimeTicks, false); }

    /**
     * Replace existing terrain and later restore the previous blocks. Positions holding a block
     * entity are skipped.
     */
    public static TemporaryTerrainEntity replaceAndRestore(
            ServerLevel level, Map<BlockPos, BlockState> placements, int lifetimeTicks) {
        return place(level, placements, lifetimeTicks, true);
    }

    private static TemporaryTerrainEntity place(ServerLevel level, Map<BlockPos, BlockState> placements,
            int lifetimeTicks, boolean replaceExisting) {
        // A null or empty map returns null before any entity is created.
        if (placements == null || placements.isEmpty()) return null;
        TemporaryTerrainEntity terrain = ModEntities.TEMPORARY_TERRAIN.get().create(level);
        if (terrain == null) return null;

        double x = 0.0D, y = 0.0D, z = 0.0D; int count = 0;
        // Fetched once for the technique category with no actor argument. Each position below
        // checks whether its actor is a LivingEntity.
        BlockBreakingSettings.Source breakingSource = BlockBreakingSettings.source(BlockBreakingSettings.Category.TECHNIQUES, null);
        for (Map.Entry<BlockPos, BlockState> entry : placements.entrySet()) {
            BlockPos pos = entry.getKey().immutable();
            BlockState state = entry.getValue();
            BlockState original = level.getBlockState(pos);
            // A position is skipped if its state is null, if it holds a block entity in replace
            // mode, or if it is not air or replaceable in place mode. It is also skipped if it
            // already holds the target block, since tracking it would remove a block this entity
            // did not place.
            if (state == null || replaceExisting && original.hasBlockEntity()
                    || !replaceExisting && !canReplace(level, pos)
                    || original.is(state.getBlock())) continue;
            // Air, or a source with no living actor, gets a plain setBlock with flag 3. Otherwise
            // TerrainTransforms.replace decides, and a false result leaves the position untracked.
            boolean accepted = original.isAir() || !(breakingSource.actor() instanceof LivingEntity actor)
                    ? level.setBlock(pos, state, 3)
                    : TerrainTransforms.replace(level, pos, state, actor, breakingSource.category());
            if (!accepted) continue;
            terrain.trackedBlocks.put(pos, new TrackedBlock(state.getBlock(), original.getBlock()));
            terrain.originalStates.put(pos, original);
            // Sums block centres: blocks at (0,64,0) and (2,64,0) place the entity at (1.5, 64.5,
            // 0.5).
            x += pos.getX() + 0.5D; y += pos.getY() + 0.5D; z += pos.getZ() + 0.5D; count++;
        }
        // If every position was skipped, the created entity is never added to the level.
        if (count == 0) return null;

        terrain.setPos(x / count, y / count, z / count);
        // A lifetime of 0 or less still lasts one tick.
        terrain.expireGameTime = level.getGameTime() + Math.max(1, lifetimeTicks);
        level.addFreshEntity(terrain);
        return terrain;
    }

    public static boolean canReplace(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.canBeReplaced();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override public void tick() {
        super.tick();
        setNoGravity(true); noPhysics = true;
        if (!level().isClientSide && level().getGameTime() >= expireGameTime) cleanupNow();
    }

    /** Never restore over terrain that was overwritten or mined by another effect. */
    public void cleanupNow() {
        // Off the server nothing is restored, but the maps are still cleared and the entity
        // discarded.
        if (level() instanceof ServerLevel serverLevel) {
            for (Map.Entry<BlockPos, TrackedBlock> entry : trackedBlocks.entrySet()) {
                BlockPos pos = entry.getKey();
                TrackedBlock tracked = entry.getValue();
                // Falls back to the original block's default state when no full state was kept,
                // for example after a load that dropped it.
                BlockState restore = originalStates.getOrDefault(pos, tracked.original().defaultBlockState());
                // A position is restored only if its chunk is loaded and it still holds the placed
                // block. Positions that fail the check are dropped for good, because the maps are
                // cleared below.
                if (serverLevel.hasChunkAt(pos)
                        && serverLevel.getBlockState(pos).is(tracked.expected()))
                    if (restore.isAir())
                        serverLevel.removeBlock(pos, false);
                    else
                        serverLevel.setBlock(pos, restore, 3);
            }
        }
        trackedBlocks.clear();
        originalStates.clear();
        discard();
    }

    /**
     * Rebuilds both maps from the "Blocks" list. A missing "OriginalBlock" is treated as air.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        expireGameTime = tag.getLong("ExpireGameTime");
        trackedBlocks.clear();
        originalStates.clear();
        ListTag blocks = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompound(i);
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Block")));
            Block original = entry.contains("OriginalBlock", Tag.TAG_STRING)
                    ? BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("OriginalBlock")))
                    : Blocks.AIR;
            if (block != null) {
                BlockPos pos = BlockPos.of(entry.getLong("Pos"));
                trackedBlocks.put(pos, new TrackedBlock(block, original));
                if (entry.contains("OriginalState", Tag.TAG_COMPOUND)) {
                    BlockState originalState = NbtUtils.readBlockState(
                            level().holderLookup(Registries.BLOCK), entry.getCompound("OriginalState"));
                    // A stored state is kept only if it matches the original block. Otherwise
                    // cleanup uses that block's default state.
                    if (originalState.is(original)) originalStates.put(pos, originalState);
                }
            }
        }
    }

    /**
     * Each entry holds the packed position, the placed block ID and the original block ID, plus
     * the full original state when one is known.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putLong("ExpireGameTime", expireGameTime);
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, TrackedBlock> entry : trackedBlocks.entrySet()) {
            CompoundTag blockTag = new CompoundTag();
            blockTag.putLong("Pos", entry.getKey().asLong());
            blockTag.putString("Block", BuiltInRegistries.BLOCK.getKey(entry.getValue().expected()).toString());
            blockTag.putString("OriginalBlock", BuiltInRegistries.BLOCK.getKey(entry.getValue().original()).toString());
            BlockState originalState = originalStates.get(entry.getKey());
            if (originalState != null) blockTag.put("OriginalState", NbtUtils.writeBlockState(originalState));
            blocks.add(blockTag);
        }
        tag.put("Blocks", blocks);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    /**
     * expected is the block that must still be present at cleanup, and original is the block used
     * when no full state was kept.
     */
    private record TrackedBlock(Block expected, Block original) {}
}
