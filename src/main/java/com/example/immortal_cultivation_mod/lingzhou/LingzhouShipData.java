/*
 * Lifts a connected group of blocks around a ship core out of the world, serialises it, and turns
 * it into a ship entity or a portable ship item. capture does a six-face flood fill inside a cube
 * whose size comes from the core's tier, checks the core, helm and door rules, and snapshots each
 * block with its offset from the core. encode turns that snapshot into a palette plus one packed
 * long per block, and decode reads it back, or reads the older per-entry "Blocks" list. Both
 * capture-and-convert paths clear the captured blocks in the same order: block entities first,
 * then air without drops, then neighbour updates only on exposed faces.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class LingzhouShipData {
    public static final String ITEM_STRUCTURE_TAG = "LingzhouStructure";
    public static final String BLOCKS_TAG = "Blocks";
    public static final String PACKED_BLOCKS_TAG = "PackedBlocks";
    private static final String PALETTE_TAG = "Palette";
    private static final String BLOCK_ENTITIES_TAG = "BlockEntities";
    /**
     * capture fails once the selection grows past this count, so the largest structure it accepts
     * has exactly this many blocks.
     */
    public static final int MAX_CAPTURED_BLOCKS = 131072;
    /**
     * Blocks in this tag fail isCompatible, so the flood fill neither takes them nor passes
     * through them.
     */
    public static final TagKey<Block> BLACKLIST = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "lingzhou_block_blacklist"));
    /**
     * Cached once so each six-face neighbour walk does not allocate a fresh array.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private LingzhouShipData() {
    }

    /**
     * If activateCore returns false, this returns before the entity is added or any block is
     * touched, so the world keeps the structure.
     */
    public static void captureAndActivate(ServerLevel level, BlockPos corePos, LingzhouCoreBlockEntity core, ServerPlayer player) {
        CaptureResult result = capture(level, corePos, core.tier());
        if (!result.success()) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou." + result.error(), result.detail()), true);
            return;
        }

        LingzhouShipEntity ship = ModEntities.LINGZHOU_SHIP.get().create(level);
        if (ship == null) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.create_failed"), true);
            return;
        }

        ship.setStructure(result.structure());
        ship.claim(player);
        if (!ship.activateCore(player)) {
            return;
        }

        // The entity sits at the core block's horizontal centre and bottom face with yaw 0, so
        // offsets measured from the core line up with the unrotated structure.
        ship.setPos(corePos.getX() + 0.5D, corePos.getY(), corePos.getZ() + 0.5D);
        ship.setYRot(0.0F);
        if (!level.addFreshEntity(ship)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.create_failed"), true);
            return;
        }

        // Block entities go first, so the air replacement below finds no block entity left to act
        // on; their data is already in the captured tags.
        for (ShipBlock block : result.blocks()) {
            level.removeBlockEntity(corePos.offset(block.localPos()));
        }
        // UPDATE_KNOWN_SHAPE skips shape updates while cells are cleared one by one, and
        // UPDATE_SUPPRESS_DROPS keeps removed blocks from dropping items.
        int removalFlags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
        for (ShipBlock block : result.blocks()) {
            level.setBlock(corePos.offset(block.localPos()), Blocks.AIR.defaultBlockState(), removalFlags);
        }
        // Only blocks with at least one face toward a cell outside the ship get a neighbour
        // update. In a solid 3x3x3 cube, 26 blocks are exposed and the centre one is skipped.
        Set<BlockPos> localPositions = new HashSet<>(result.blocks().size() * 2);
        for (ShipBlock block : result.blocks()) {
            localPositions.add(block.localPos());
        }
        for (ShipBlock block : result.blocks()) {
            boolean exposed = false;
            for (Direction direction : DIRECTIONS) {
                if (!localPositions.contains(block.localPos().relative(direction))) {
                    exposed = true;
                    break;
                }
            }
            if (exposed) {
                level.updateNeighborsAt(corePos.offset(block.localPos()), Blocks.AIR);
            }
        }
        // The open menu is closed because the block it may belong to has just been removed.
        player.closeContainer();
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.activated", result.blocks().size()), true);
    }

    /**
     * Same capture and clearing as captureAndActivate, except the structure ends up in an item
     * given to the player instead of in a spawned entity.
     */
    public static void captureAndMinimize(ServerLevel level, BlockPos corePos, LingzhouCoreBlockEntity core, ServerPlayer player) {
        CaptureResult result = capture(level, corePos, core.tier());
        if (!result.success()) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou." + result.error(), result.detail()), true);
            return;
        }

        // The core's saved tag is changed in place before encode runs. encode copies each tag, so
        // this step must come first. The structure that capture encoded earlier lacks the change,
        // which is why it is encoded again here.
        for (ShipBlock block : result.blocks()) {
            if (block.state().getBlock() instanceof LingzhouCoreBlock && block.blockEntityTag() != null) {
                block.blockEntityTag().putBoolean("LingzhouAnchored", false);
            }
        }
        CompoundTag portable = encode(core.tier(), result.blocks());

        for (ShipBlock block : result.blocks()) {
            level.removeBlockEntity(corePos.offset(block.localPos()));
        }
        int removalFlags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
        for (ShipBlock block : result.blocks()) {
            level.setBlock(corePos.offset(block.localPos()), Blocks.AIR.defaultBlockState(), removalFlags);
        }
        Set<BlockPos> localPositions = new HashSet<>(result.blocks().size() * 2);
        for (ShipBlock block : result.blocks()) {
            localPositions.add(block.localPos());
        }
        for (ShipBlock block : result.blocks()) {
            for (Direction direction : DIRECTIONS) {
                if (!localPositions.contains(block.localPos().relative(direction))) {
                    level.updateNeighborsAt(corePos.offset(block.localPos()), Blocks.AIR);
                    break;
                }
            }
        }

        ItemStack item = createShipItem(portable);
        // If the inventory cannot take the item, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(item)) {
            player.drop(item, false);
        }
        player.closeContainer();
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.minimized"), true);
    }

    /**
     * The cube has side tier.dimension(), starting half a side below the core on each axis. With
     * dimension 9: half is 4, min is core-4 and max is core+4. With dimension 8: min is core-4 and
     * max is core+3, so the extra layer falls on the low side.
     */
    public static CaptureResult capture(ServerLevel level, BlockPos corePos, LingzhouTier tier) {
        int half = tier.dimension() / 2;
        BlockPos min = corePos.offset(-half, -half, -half);
        BlockPos max = min.offset(tier.dimension() - 1, tier.dimension() - 1, tier.dimension() - 1);
        // Breadth-first search. A position is marked visited when it is queued, so each cell is
        // queued at most once even if several neighbours reach it.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        List<BlockPos> selected = new ArrayList<>();
        queue.add(corePos.immutable());
        visited.add(corePos.immutable());
        int coreCount = 0;
        int helmCount = 0;

        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            // Cells outside the world border are dropped and not expanded, so the fill cannot
            // cross the border.
            if (!within(pos, min, max) || !level.getWorldBorder().isWithinBounds(pos)) {
                continue;
            }
            if (!level.hasChunkAt(pos)) {
                // Load the chunk so blocks in unloaded parts of the cuboid are read too.
                level.getChunkAt(pos);
            }
            BlockState state = level.getBlockState(pos);
            // Air, liquids and blacklisted blocks are neither selected nor expanded, so blocks
            // count as connected only through chains of compatible blocks sharing a face.
            if (!isCompatible(state)) {
                continue;
            }

            selected.add(pos.immutable());
            if (state.getBlock() instanceof LingzhouCoreBlock) {
                coreCount++;
            }
            if (state.is(ModBlocks.LINGZHOU_HELM.get())) {
                helmCount++;
            }
            // The check runs after the add, so failure happens on the first block past the limit.
            // The limit itself is reported as the detail.
            if (selected.size() > MAX_CAPTURED_BLOCKS) {
                return CaptureResult.failure("too_large", MAX_CAPTURED_BLOCKS);
            }

            for (Direction direction : DIRECTIONS) {
                BlockPos next = pos.relative(direction);
                if (within(next, min, max) && visited.add(next.immutable())) {
                    queue.addLast(next.immutable());
                }
            }
        }

        // This happens only when the core position itself is incompatible or outside the border,
        // since the core is always the first cell examined.
        if (selected.isEmpty()) {
            return CaptureResult.failure("nothing_connected", 0);
        }
        // A count of zero also takes this branch, with detail 0.
        if (coreCount != 1) {
            return CaptureResult.failure("multiple_cores", coreCount);
        }
        if (helmCount == 0) {
            return CaptureResult.failure("need_helm", 1);
        }
        if (helmCount != 1) {
            return CaptureResult.failure("multiple_helms", helmCount);
        }

        // Every selected door half must have its other half directly above (for a lower half) or
        // below (for an upper half), also selected, of the same block and with the opposite HALF
        // value. Each half that fails counts once toward the reported detail.
        Set<BlockPos> selectedSet = new HashSet<>(selected);
        int incompleteDoors = 0;
        for (BlockPos worldPos : selected) {
            BlockState state = level.getBlockState(worldPos);
            if (!(state.getBlock() instanceof DoorBlock)) {
                continue;
            }
            BlockPos counterpart = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    ? worldPos.above()
                    : worldPos.below();
            BlockState counterpartState = level.getBlockState(counterpart);
            if (!selectedSet.contains(counterpart)
                    || counterpartState.getBlock() != state.getBlock()
                    || counterpartState.getValue(DoorBlock.HALF) == state.getValue(DoorBlock.HALF)) {
                incompleteDoors++;
            }
        }
        if (incompleteDoors > 0) {
            return CaptureResult.failure("incomplete_door", incompleteDoors);
        }

        // States are read again from the world. Each block is stored with its offset from the
        // core, so the core itself is at (0,0,0).
        List<ShipBlock> blocks = new ArrayList<>(selected.size());
        for (BlockPos worldPos : selected) {
            BlockState state = level.getBlockState(worldPos);
            BlockPos local = worldPos.subtract(corePos);
            CompoundTag blockEntityTag = null;
            BlockEntity blockEntity = level.getBlockEntity(worldPos);
            if (blockEntity != null) {
                // saveWithFullMetadata includes the block entity's type id. x/y/z are then
                // overwritten with local offsets so the tag no longer refers to world coordinates.
                blockEntityTag = blockEntity.saveWithFullMetadata(level.registryAccess());
                blockEntityTag.putInt("x", local.getX());
                blockEntityTag.putInt("y", local.getY());
                blockEntityTag.putInt("z", local.getZ());
            }
            blocks.add(new ShipBlock(local, state, blockEntityTag));
        }
        CompoundTag structure = encode(tier, blocks);
        // The list is unmodifiable, but the tags inside it are the same mutable compounds, which
        // captureAndMinimize relies on.
        return CaptureResult.success(structure, List.copyOf(blocks));
    }

    /**
     * Writes format version 2. Distinct states are stored once in a palette in first-seen order,
     * each block becomes one long in PackedBlocks, and block entity data refers to blocks by list
     * index. The bounds are the min/max local coordinates, and stay all zero for an empty list.
     */
    public static CompoundTag encode(LingzhouTier tier, List<ShipBlock> blocks) {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", 2);
        root.putInt("Tier", tier.level());

        Map<BlockState, Integer> paletteIndices = new LinkedHashMap<>();
        ListTag palette = new ListTag();
        ListTag blockEntities = new ListTag();
        long[] packedBlocks = new long[blocks.size()];
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        boolean first = true;

        for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
            ShipBlock block = blocks.get(blockIndex);
            BlockPos pos = block.localPos();
            // A palette entry is appended only the first time a state is seen. For states A, B, A
            // the palette is [A, B] and the indices are 0, 1, 0.
            int paletteIndex = paletteIndices.computeIfAbsent(block.state(), state -> {
                palette.add(NbtUtils.writeBlockState(state));
                return palette.size() - 1;
            });
            packedBlocks[blockIndex] = pack(pos, paletteIndex);

            // Empty tags are skipped, so decode sees those blocks as having no block entity.
            if (block.blockEntityTag() != null && !block.blockEntityTag().isEmpty()) {
                CompoundTag blockEntityEntry = new CompoundTag();
                blockEntityEntry.putInt("Index", blockIndex);
                blockEntityEntry.put("Data", block.blockEntityTag().copy());
                blockEntities.add(blockEntityEntry);
            }

            if (first) {
                minX = maxX = pos.getX();
                minY = maxY = pos.getY();
                minZ = maxZ = pos.getZ();
                first = false;
            } else {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
        }
        root.put(PALETTE_TAG, palette);
        root.putLongArray(PACKED_BLOCKS_TAG, packedBlocks);
        root.put(BLOCK_ENTITIES_TAG, blockEntities);
        root.putInt("BlockCount", blocks.size());
        root.putInt("MinX", minX);
        root.putInt("MinY", minY);
        root.putInt("MinZ", minZ);
        root.putInt("MaxX", maxX);
        root.putInt("MaxY", maxY);
        root.putInt("MaxZ", maxZ);
        return root;
    }

    /**
     * Uses the packed format when PackedBlocks is a long array, otherwise the legacy Blocks list
     * of X/Y/Z/State/BlockEntity entries. Air entries are dropped in both cases.
     */
    public static List<ShipBlock> decode(Level level, CompoundTag root) {
        HolderLookup.RegistryLookup<Block> blocks = level.registryAccess().lookupOrThrow(Registries.BLOCK);
        if (root.contains(PACKED_BLOCKS_TAG, Tag.TAG_LONG_ARRAY)) {
            ListTag paletteTags = root.getList(PALETTE_TAG, Tag.TAG_COMPOUND);
            List<BlockState> palette = new ArrayList<>(paletteTags.size());
            for (int index = 0; index < paletteTags.size(); index++) {
                palette.add(NbtUtils.readBlockState(blocks, paletteTags.getCompound(index)));
            }
            // Keyed by block index, the position in PackedBlocks. Entries without a Data compound
            // are ignored.
            Map<Integer, CompoundTag> blockEntities = new HashMap<>();
            ListTag blockEntityTags = root.getList(BLOCK_ENTITIES_TAG, Tag.TAG_COMPOUND);
            for (int index = 0; index < blockEntityTags.size(); index++) {
                CompoundTag entry = blockEntityTags.getCompound(index);
                if (entry.contains("Data", Tag.TAG_COMPOUND)) {
                    blockEntities.put(entry.getInt("Index"), entry.getCompound("Data").copy());
                }
            }

            long[] packed = root.getLongArray(PACKED_BLOCKS_TAG);
            List<ShipBlock> result = new ArrayList<>(packed.length);
            for (int index = 0; index < packed.length; index++) {
                // The palette index sits above bit 29. An index outside the palette skips that
                // block instead of failing the whole decode.
                int paletteIndex = (int) (packed[index] >>> 30);
                if (paletteIndex < 0 || paletteIndex >= palette.size()) {
                    continue;
                }
                BlockState state = palette.get(paletteIndex);
                if (state.isAir()) {
                    continue;
                }
                // normalizeBlockEntityTag rewrites the tag's coordinates to this block's local
                // position, so stale coordinates in stored data do not matter.
                BlockPos local = unpackPosition(packed[index]);
                result.add(new ShipBlock(local, state, normalizeBlockEntityTag(
                        local, state, blockEntities.get(index))));
            }
            return result;
        }

        ListTag list = root.getList(BLOCKS_TAG, Tag.TAG_COMPOUND);
        List<ShipBlock> result = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            BlockPos local = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
            BlockState state = NbtUtils.readBlockState(blocks, entry.getCompound("State"));
            if (state.isAir()) {
                continue;
            }
            CompoundTag blockEntity = entry.contains("BlockEntity", Tag.TAG_COMPOUND)
                    ? entry.getCompound("BlockEntity").copy() : null;
            result.add(new ShipBlock(local, state, normalizeBlockEntityTag(
                    local, state, blockEntity)));
        }
        return result;
    }

    /**
     * Answers from stored metadata without decoding: the BlockCount field, then the packed array
     * length, then the legacy list size. A null root gives 0.
     */
    public static int blockCount(CompoundTag root) {
        if (root == null) {
            return 0;
        }
        if (root.contains("BlockCount", Tag.TAG_INT)) {
            return root.getInt("BlockCount");
        }
        if (root.contains(PACKED_BLOCKS_TAG, Tag.TAG_LONG_ARRAY)) {
            return root.getLongArray(PACKED_BLOCKS_TAG).length;
        }
        return root.getList(BLOCKS_TAG, Tag.TAG_COMPOUND).size();
    }

    /**
     * Bits 0-9 hold x+512, bits 10-19 y+512, bits 20-29 z+512, and bits 30 and up hold the palette
     * index. Example: (1,-2,3) with index 5 gives 513 + 510·1024 + 515·1048576 + 5·2^30 =
     * 5909248513.
     */
    private static long pack(BlockPos pos, int paletteIndex) {
        // Ten bits per axis allow only -512..511 after the +512 offset, so larger offsets are
        // rejected instead of bleeding into the next field.
        if (pos.getX() < -512 || pos.getX() > 511
                || pos.getY() < -512 || pos.getY() > 511
                || pos.getZ() < -512 || pos.getZ() > 511) {
            throw new IllegalArgumentException(
                    "Lingzhou local position exceeds packed bounds: " + pos);
        }
        return (pos.getX() + 512L)
                | ((pos.getY() + 512L) << 10)
                | ((pos.getZ() + 512L) << 20)
                | ((long) paletteIndex << 30);
    }

    /**
     * Reverses pack: each 10-bit field is masked out and 512 is subtracted, so a field value of
     * 513 becomes x = 1.
     */
    private static BlockPos unpackPosition(long packed) {
        return new BlockPos(
                (int) (packed & 0x3FFL) - 512,
                (int) ((packed >>> 10) & 0x3FFL) - 512,
                (int) ((packed >>> 20) & 0x3FFL) - 512);
    }

    /**
     * If two blocks share a position, the later one in the list wins.
     */
    public static Map<BlockPos, ShipBlock> byPosition(List<ShipBlock> blocks) {
        Map<BlockPos, ShipBlock> result = new HashMap<>(blocks.size() * 2);
        for (ShipBlock block : blocks) {
            result.put(block.localPos(), block);
        }
        return result;
    }

    /**
     * Builds a fixed low-tier ship as a blueprint keyed by position. Because a LinkedHashMap keeps
     * the first insertion slot when a key is put again, a later putPremade at an existing position
     * replaces that block but keeps its place in the encoded order. The layers are the hull,
     * railings, raised bow, cabin, mast and sail, then the core and helm.
     */
    public static CompoundTag createPremadeLowTier(Level level) {
        Map<BlockPos, ShipBlock> blueprint = new LinkedHashMap<>();
        BlockState keelZ = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
        BlockState spruceY = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
        BlockState spruceX = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                .setValue(BlockStateProperties.AXIS, Direction.Axis.X);
        BlockState bowStairs = Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);

        // For each row along z: a keel log at y0, then decks that widen upward. With width 4 (for
        // example z=0), y1 spans x -2..2, y2 spans -3..3, and y3 and y4 span -4..4, with dark oak
        // at the y3 rim.
        for (int z = -13; z <= 11; z++) {
            int width = premadeHullHalfWidth(z);
            putPremade(blueprint, new BlockPos(0, 0, z), keelZ, null);
            int bottomWidth = Math.max(0, width - 2);
            for (int x = -bottomWidth; x <= bottomWidth; x++) {
                putPremade(blueprint, new BlockPos(x, 1, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), null);
            }
            int middleWidth = Math.max(0, width - 1);
            for (int x = -middleWidth; x <= middleWidth; x++) {
                putPremade(blueprint, new BlockPos(x, 2, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), null);
            }
            for (int x = -width; x <= width; x++) {
                BlockState side = Math.abs(x) == width
                        ? Blocks.DARK_OAK_PLANKS.defaultBlockState()
                        : Blocks.SPRUCE_PLANKS.defaultBlockState();
                putPremade(blueprint, new BlockPos(x, 3, z), side, null);
                putPremade(blueprint, new BlockPos(x, 4, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), null);
            }
            // Ribs go on every fourth row counted from z=-13 (z = -9, -5, -1, 3, 7, 11). z=-13 is
            // excluded by width 0. At y3 and y4 they replace the hull blocks already at ±width.
            if ((z + 13) % 4 == 0 && width > 0) {
                for (int y = 2; y <= 4; y++) {
                    putPremade(blueprint, new BlockPos(-width, y, z), Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState(), null);
                    putPremade(blueprint, new BlockPos(width, y, z), Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState(), null);
                }
            }
        }

        // Port and starboard railings on y5. Starboard leaves z=3 and z=4 open, and the stair
        // placed at (4,5,4) later uses that opening.
        for (int z = -8; z <= 4; z++) {
            int width = premadeHullHalfWidth(z);
            putPremade(blueprint, new BlockPos(-width, 5, z), Blocks.SPRUCE_FENCE.defaultBlockState(), null);
            if (z < 3 || z > 4) {
                putPremade(blueprint, new BlockPos(width, 5, z), Blocks.SPRUCE_FENCE.defaultBlockState(), null);
            }
        }
        // Raised bow deck on y5 for z -12..-9, with fences on its edges at y6 wherever the hull is
        // wider than the keel.
        for (int z = -12; z <= -9; z++) {
            int width = premadeHullHalfWidth(z);
            for (int x = -width; x <= width; x++) {
                putPremade(blueprint, new BlockPos(x, 5, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), null);
            }
            if (width > 0) {
                putPremade(blueprint, new BlockPos(-width, 6, z), Blocks.SPRUCE_FENCE.defaultBlockState(), null);
                putPremade(blueprint, new BlockPos(width, 6, z), Blocks.SPRUCE_FENCE.defaultBlockState(), null);
            }
        }
        // Three north-facing stairs at z=-8 lead up from the main deck onto the raised bow.
        for (int x = -1; x <= 1; x++) {
            putPremade(blueprint, new BlockPos(x, 5, -8), bowStairs, null);
        }
        // Bowsprit: a z-axis log along x=0 at y6, reaching four blocks past the hull tip.
        for (int z = -16; z <= -12; z++) {
            putPremade(blueprint, new BlockPos(0, 6, z), keelZ, null);
        }

        // Cabin walls on the perimeter of x -3..3, z 5..10, at y5 and y6. Only (0,5,5) is left
        // empty as a doorway. Glass panes sit at y6 on the side walls at z=6 and z=8, and a dark
        // oak roof covers y7.
        for (int z = 5; z <= 10; z++) {
            for (int y = 5; y <= 6; y++) {
                for (int x = -3; x <= 3; x++) {
                    boolean edge = Math.abs(x) == 3 || z == 5 || z == 10;
                    if (!edge || (z == 5 && x == 0)) {
                        continue;
                    }
                    boolean window = y == 6 && Math.abs(x) == 3 && (z == 6 || z == 8);
                    putPremade(blueprint, new BlockPos(x, y, z), window
                            ? Blocks.GLASS_PANE.defaultBlockState()
                            : Blocks.SPRUCE_PLANKS.defaultBlockState(), null);
                }
            }
            for (int x = -3; x <= 3; x++) {
                putPremade(blueprint, new BlockPos(x, 7, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), null);
            }
        }
        // A stair run climbing from the deck railing gap to the cabin roof, one block up and one
        // block south per step.
        putPremade(blueprint, new BlockPos(4, 5, 4), bowStairs, null);
        putPremade(blueprint, new BlockPos(4, 6, 5), bowStairs, null);
        putPremade(blueprint, new BlockPos(4, 7, 6), bowStairs, null);
        // Roof railing at y8. The x=3 side starts at z=7, leaving z=5..6 open next to the top of
        // the stair run.
        for (int z = 5; z <= 10; z++) {
            putPremade(blueprint, new BlockPos(-3, 8, z), Blocks.SPRUCE_FENCE.defaultBlockState(), null);
            if (z >= 7) {
                putPremade(blueprint, new BlockPos(3, 8, z), Blocks.SPRUCE_FENCE.defaultBlockState(), null);
            }
        }
        for (int x = -2; x <= 2; x++) {
            putPremade(blueprint, new BlockPos(x, 8, 10), Blocks.SPRUCE_FENCE.defaultBlockState(), null);
        }

        // A vertical mast at (0,y,-2). The later x-axis yards at y8 and y12 replace the mast logs
        // at those two heights.
        for (int y = 5; y <= 14; y++) {
            putPremade(blueprint, new BlockPos(0, y, -2), spruceY, null);
        }
        for (int x = -5; x <= 5; x++) {
            putPremade(blueprint, new BlockPos(x, 12, -2), spruceX, null);
        }
        for (int x = -4; x <= 4; x++) {
            putPremade(blueprint, new BlockPos(x, 8, -2), spruceX, null);
        }
        // Sail at z=-1 on y9..11, eight blocks wide with the top row narrower. A cell is light
        // grey when x+y is a multiple of 5: at y=9 that is x=-4 and x=1, giving diagonal stripes.
        for (int y = 9; y <= 11; y++) {
            int sailWidth = y == 11 ? 3 : 4;
            for (int x = -sailWidth; x <= sailWidth; x++) {
                putPremade(blueprint, new BlockPos(x, y, -1),
                        Math.floorMod(x + y, 5) == 0
                                ? Blocks.LIGHT_GRAY_WOOL.defaultBlockState()
                                : Blocks.WHITE_WOOL.defaultBlockState(), null);
            }
        }
        for (int x = -2; x <= 2; x++) {
            putPremade(blueprint, new BlockPos(x, 12, -1), Blocks.WHITE_WOOL.defaultBlockState(), null);
        }
        // Red wool caps the mast one block above its top log.
        putPremade(blueprint, new BlockPos(0, 15, -2), Blocks.RED_WOOL.defaultBlockState(), null);

        putPremade(blueprint, new BlockPos(-2, 5, 2), Blocks.LANTERN.defaultBlockState(), null);
        putPremade(blueprint, new BlockPos(2, 5, 2), Blocks.LANTERN.defaultBlockState(), null);
        putPremade(blueprint, new BlockPos(0, 5, 2), Blocks.DARK_OAK_TRAPDOOR.defaultBlockState(), null);

        // The core sits inside the cabin. Its block entity data holds five item slots with only
        // slots 0 and 4 filled, and its id and x/y/z are written explicitly because there is no
        // live block entity to save.
        BlockPos corePos = new BlockPos(0, 5, 8);
        CompoundTag coreData = new CompoundTag();
        NonNullList<ItemStack> plates = NonNullList.withSize(5, ItemStack.EMPTY);
        plates.set(0, new ItemStack(ModItems.ZHENPAN.get()));
        plates.set(4, new ItemStack(ModItems.SPIRIT_STONE.get()));
        ContainerHelper.saveAllItems(coreData, plates, level.registryAccess());
        coreData.putString("id", "immortal_cultivation_mod:lingzhou_core");
        coreData.putInt("x", corePos.getX());
        coreData.putInt("y", corePos.getY());
        coreData.putInt("z", corePos.getZ());
        putPremade(blueprint, corePos, ModBlocks.LINGZHOU_CORE_LOW.get().defaultBlockState(), coreData);
        // The helm stands on the cabin roof directly above the core, facing south.
        putPremade(blueprint, new BlockPos(0, 8, 8), ModBlocks.LINGZHOU_HELM.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), null);

        // The extra marker lets stored data identify which premade layout it came from.
        CompoundTag result = encode(LingzhouTier.LOW, List.copyOf(blueprint.values()));
        result.putInt("PremadeBlueprintVersion", 2);
        return result;
    }

    /**
     * Hull half-width by z: 0 at z≤-13, then 1, 2, 3 for z=-12, -11, -10, then 4 from z=-9 to 8,
     * and 3 beyond.
     */
    private static int premadeHullHalfWidth(int z) {
        if (z <= -13) {
            return 0;
        }
        if (z == -12) {
            return 1;
        }
        if (z == -11) {
            return 2;
        }
        if (z == -10) {
            return 3;
        }
        if (z <= 8) {
            return 4;
        }
        return 3;
    }

    /**
     * The tag is copied so blueprint entries do not share a compound with the caller or with each
     * other.
     */
    private static void putPremade(Map<BlockPos, ShipBlock> blueprint, BlockPos pos, BlockState state,
                                   CompoundTag blockEntityTag) {
        blueprint.put(pos, new ShipBlock(pos, state,
                blockEntityTag == null ? null : blockEntityTag.copy()));
    }

    /**
     * Returns null for a missing or empty tag. Otherwise it works on a copy with local
     * coordinates. A blank id is filled from the type of a prototype block entity that the block
     * would create. Blocks that create no block entity get no tag.
     */
    private static CompoundTag normalizeBlockEntityTag(BlockPos local, BlockState state,
                                                       CompoundTag source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        CompoundTag repaired = source.copy();
        repaired.putInt("x", local.getX());
        repaired.putInt("y", local.getY());
        repaired.putInt("z", local.getZ());
        if (!repaired.getString("id").isBlank()) {
            return repaired;
        }
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntity prototype = entityBlock.newBlockEntity(local, state);
        if (prototype == null) {
            return null;
        }
        ResourceLocation typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(prototype.getType());
        if (typeId == null) {
            return null;
        }
        repaired.putString("id", typeId.toString());
        return repaired;
    }

    /**
     * The Lingzhou item comes from the other ModItems class, not the magicritual one imported
     * above.
     */
    public static ItemStack createShipItem(CompoundTag structure) {
        ItemStack stack = new ItemStack(com.example.immortal_cultivation_mod.item.ModItems.LINGZHOU.get());
        setStructureOnItem(stack, structure);
        return stack;
    }

    /**
     * Existing custom data is copied and only the structure key is replaced, so any other custom
     * keys on the stack are kept. The structure is stored as a copy.
     */
    public static void setStructureOnItem(ItemStack stack, CompoundTag structure) {
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.put(ITEM_STRUCTURE_TAG, structure.copy());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }

    /**
     * Returns a copy, so changes to the result do not alter the stack. Returns null when no
     * structure compound is stored.
     */
    public static CompoundTag structureFromItem(ItemStack stack) {
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return custom.contains(ITEM_STRUCTURE_TAG, Tag.TAG_COMPOUND)
                ? custom.getCompound(ITEM_STRUCTURE_TAG).copy()
                : null;
    }

    /**
     * Rotation about the Y axis. With yaw 90, cos is 0 and sin is 1, so local (1,0,0) becomes
     * (0,0,1). Y passes through unchanged.
     */
    public static Vec3 rotateYaw(Vec3 local, float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(local.x * cos - local.z * sin, local.y, local.x * sin + local.z * cos);
    }

    /**
     * Undoes rotateYaw by rotating through the negated angle.
     */
    public static Vec3 inverseRotateYaw(Vec3 worldOffset, float yawDegrees) {
        return rotateYaw(worldOffset, -yawDegrees);
    }

    /**
     * Both bounds are inclusive on every axis.
     */
    private static boolean within(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    private static boolean isCompatible(BlockState state) {
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock) && !state.is(BLACKLIST);
    }

    /**
     * localPos is the offset from the core. blockEntityTag is null for blocks without block entity
     * data.
     */
    public record ShipBlock(BlockPos localPos, BlockState state, CompoundTag blockEntityTag) {
    }

    /**
     * On success, error is empty, detail is the block count and blocks holds the snapshot. On
     * failure, structure is null, blocks is empty and detail is the number passed with the error's
     * translation key.
     */
    public record CaptureResult(boolean success, String error, int detail, CompoundTag structure,
                                 List<ShipBlock> blocks) {
        private static CaptureResult success(CompoundTag structure, List<ShipBlock> blocks) {
            return new CaptureResult(true, "", blocks.size(), structure, blocks);
        }

        private static CaptureResult failure(String error, int detail) {
            return new CaptureResult(false, error, detail, null, List.of());
        }
    }
}
