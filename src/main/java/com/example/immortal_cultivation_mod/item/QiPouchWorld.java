/*
 * Maps each qi pouch item onto its own 30 by 30 by 5 block plot in a separate dimension, so blocks
 * put into the pouch are real placed blocks, while non-block items are kept as per-cell artifact
 * stacks in the pouch's custom data. Menu code addresses a cell by layer and a menu index of row *
 * 30 + column. cellPos centres the active square, whose side follows purity, inside the plot, and
 * globalCell turns that world position into the plot-absolute key used for artifacts and backups.
 * loadVolume reads the pouch, while placeCell, removeCell, cycleDirection and insertArtifact
 * change it and also record or clear backup entries. openCell, tickPlayer, isRemoteInteraction and
 * blocksSessionPouchMove share REMOTE_SESSIONS so a player can use a block's own menu from inside
 * the pouch and then return to the pouch menu.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class QiPouchWorld {
    /**
     * Width and depth of a plot in blocks. The active square is never wider than this, and menu
     * indices use it as the row stride even when the active side is smaller.
     */
    public static final int MAX_SIDE = 30;
    /**
     * Number of stacked layers in a plot; layer 0 sits at the plot origin's y level.
     */
    public static final int HEIGHT = 5;
    /**
     * 900 indices per layer, one for each position of the full 30 by 30 grid.
     */
    public static final int LAYER_SLOTS = MAX_SIDE * MAX_SIDE;
    /**
     * 4500 slots in the list loadVolume returns, indexed as layer * 900 + row * 30 + column.
     */
    public static final int MAX_CELLS = LAYER_SLOTS * HEIGHT;

    /**
     * Plot origins sit at y = 5, with the generated grass floor one block below them and stone
     * under that.
     */
    private static final int FLOOR_Y = HEIGHT;
    /**
     * Plots are laid out on a 64-block grid, which leaves 34 empty blocks between neighbouring
     * 30-wide plots.
     */
    private static final int PLOT_PITCH = MAX_SIDE + 34;
    /**
     * Keeps 19 bits of each half of the id. Subtracting the centre value 0x40000 gives plot
     * indices from -262144 to 262143, so origins range from -16777216 to 16777152 on each
     * horizontal axis.
     */
    private static final int PLOT_COORD_MASK = 0x7FFFF;
    private static final int PLOT_COORD_CENTER = 0x40000;
    /**
     * Boolean flag in the pouch's custom data, set once the old Items list has been moved into the
     * world; migrateLegacy returns at once when it is present.
     */
    private static final String MIGRATED_TAG = "immortal_cultivation_mod:qi_pouch_real_world_v1";
    /**
     * Custom-data list of {Cell, Stack} compounds holding non-block items, keyed by plot-absolute
     * cell index rather than by menu index.
     */
    private static final String ARTIFACTS_TAG = "immortal_cultivation_mod:qi_pouch_artifacts";
    private static final String ARTIFACT_CELL_TAG = "Cell";
    private static final String ARTIFACT_STACK_TAG = "Stack";
    private static final String LEGACY_ITEMS_TAG = "Items";
    /**
     * Marker added to display stacks so that displayState renders a piston head instead of a
     * piston.
     */
    private static final String DISPLAY_PISTON_HEAD_TAG = "immortal_cultivation_mod:qi_pouch_piston_head";
    /**
     * Dimension holding every pouch plot. The level helper looks it up, and the callers that use
     * the result do nothing when the server has no level under this key.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "qi_pouch"));

    /**
     * Maps a player id to the pouch and position whose block menu that player opened through
     * openCell. openCell adds entries, and openCell or tickPlayer removes them.
     */
    private static final Map<UUID, RemoteSession> REMOTE_SESSIONS = new ConcurrentHashMap<>();

    private QiPouchWorld() {
    }

    /**
     * Clamps purity into 1..100 and picks the active square side. For example, purity 0 is clamped
     * to 1 and gives 2, purity 85 gives 12, and only 100 reaches the full 30.
     */
    public static int sideForPurity(int purity) {
        int value = Math.max(1, Math.min(100, purity));
        if (value <= 10) return 2;
        if (value <= 20) return 3;
        if (value <= 30) return 4;
        if (value <= 40) return 5;
        if (value <= 50) return 6;
        if (value <= 60) return 7;
        if (value <= 70) return 8;
        if (value <= 80) return 10;
        if (value <= 90) return 12;
        if (value <= 95) return 15;
        if (value <= 99) return 20;
        return MAX_SIDE;
    }

    public static int side(ItemStack pouch) {
        return sideForPurity(QiPouchStorage.purity(pouch));
    }

    /**
     * Walks every active cell on all layers and returns the chests that have a Container block
     * entity, each tagged with its plot-absolute cell index. The list is empty when the pouch gets
     * no id or the dimension is missing.
     */
    public static List<ChestInventory> chestInventories(ItemStack pouch, ServerPlayer player) {
        UUID pouchId = QiPouchStorage.ensureIdentity(pouch, player);
        ServerLevel level = level(player);
        if (pouchId == null || level == null) return List.of();
        ensurePlotLoaded(level, pouchId);
        int activeSide = side(pouch);
        List<ChestInventory> chests = new ArrayList<>();
        for (int layer = 0; layer < HEIGHT; layer++) {
            for (int row = 0; row < activeSide; row++) {
                for (int column = 0; column < activeSide; column++) {
                    // The menu index uses the full 30-wide stride, so row 1, column 2 is 32
                    // whatever the active side.
                    int menuCell = row * MAX_SIDE + column;
                    BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
                    // Both checks matter: a cell can hold a container that is not a chest, and a
                    // chest state without a Container block entity is also skipped.
                    if (!(level.getBlockState(pos).getBlock() instanceof ChestBlock)
                            || !(level.getBlockEntity(pos) instanceof Container container)) continue;
                    chests.add(new ChestInventory(globalCell(pouchId, pos), container));
                }
            }
        }
        return chests;
    }

    /**
     * Builds the menu view of the pouch: a 4500-slot list in which each active cell shows either a
     * one-count stack describing its placed block or its stored artifact, and inactive cells stay
     * empty. Along the way it refreshes backups from what it sees, and when the backup store
     * starts a recovery pass it refills empty cells from their backups.
     */
    public static NonNullList<ItemStack> loadVolume(ItemStack pouch, ServerPlayer player) {
        NonNullList<ItemStack> cells = NonNullList.withSize(MAX_CELLS, ItemStack.EMPTY);
        UUID pouchId = QiPouchStorage.ensureIdentity(pouch, player);
        ServerLevel level = level(player);
        if (pouchId == null || level == null) return cells;
        // The plot must be loaded and floored before migration places legacy blocks into it, and
        // migration must run before the scan so that migrated blocks show up in the result.
        ensurePlotLoaded(level, pouchId);
        migrateLegacy(pouch, player, level, pouchId);
        int activeSide = side(pouch);
        QiPouchBackupData backups = QiPouchBackupData.get(player.server);
        // Read once per call. When true, empty cells with no artifact are refilled from their
        // backups instead of having their backup entry dropped.
        boolean recoverMissing = backups.beginRecovery(pouchId);
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, player.registryAccess());
        for (int layer = 0; layer < HEIGHT; layer++) {
            for (int row = 0; row < activeSide; row++) {
                for (int column = 0; column < activeSide; column++) {
                    int layerCell = row * MAX_SIDE + column;
                    // The slot in the returned list uses the menu index, while storageCell uses
                    // the plot-absolute index. With side 12, layer 0, row 1 and column 1, the slot
                    // is 31 but the storage cell is 310, because the square is offset by 9.
                    int volumeCell = layer * LAYER_SLOTS + layerCell;
                    BlockPos pos = cellPos(pouchId, activeSide, layerCell, layer);
                    int storageCell = globalCell(pouchId, pos);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) {
                        // A block in the middle of a piston move is shown as the block being
                        // moved, not as the moving-piston placeholder.
                        if (state.is(Blocks.MOVING_PISTON)
                                && level.getBlockEntity(pos) instanceof PistonMovingBlockEntity moving) {
                            state = moving.getMovedState();
                        }
                        cells.set(volumeCell, displayStateStack(state));
                        ItemStack snapshot = snapshotCellStack(level, pos);
                        // Each occupied cell that yields a snapshot refreshes its backup with the
                        // full stack, including block entity data.
                        if (!snapshot.isEmpty()) backups.put(pouchId, storageCell, snapshot);
                        continue;
                    }
                    ItemStack artifact = artifacts.get(storageCell);
                    if (artifact != null && !artifact.isEmpty()) {
                        // This is only a display copy; the artifact itself stays in the pouch's
                        // custom data.
                        cells.set(volumeCell, artifact.copyWithCount(1));
                        backups.put(pouchId, storageCell, artifact);
                    } else if (recoverMissing) {
                        ItemStack backup = backups.get(pouchId, storageCell);
                        // Only backups that still count as floor items are restored, and placeCell
                        // decides whether each comes back as a placed block or as an artifact.
                        if (!backup.isEmpty() && QiPouchStorage.isFloorItem(backup)) {
                            ItemStack recovered = placeCell(pouch, player, layer, layerCell, backup);
                            if (!recovered.isEmpty()) cells.set(volumeCell, recovered.copyWithCount(1));
                        }
                    } else {
                        // An empty cell with no artifact outside a recovery pass has its stale
                        // backup entry cleared.
                        backups.remove(pouchId, storageCell);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Places using the player's current facing.
     */
    public static ItemStack placeCell(ItemStack pouch, ServerPlayer player, int layer, int menuCell, ItemStack source) {
        return placeCell(pouch, player, layer, menuCell, source, player.getDirection());
    }

    /**
     * Puts one unit of source into a cell and returns a one-count stack describing what was
     * stored, or EMPTY when nothing was stored. Source is only read, so callers remove the unit
     * themselves. The call fails for an invalid cell or layer, a non-floor item, an occupied block
     * position, or a cell that already holds an artifact.
     */
    public static ItemStack placeCell(ItemStack pouch, ServerPlayer player, int layer, int menuCell, ItemStack source,
            Direction placerDirection) {
        UUID pouchId = QiPouchStorage.ensureIdentity(pouch, player);
        ServerLevel level = level(player);
        int activeSide = side(pouch);
        if (pouchId == null || level == null || !validMenuCell(menuCell, activeSide) || layer < 0
                || layer >= HEIGHT || !QiPouchStorage.isFloorItem(source)) return ItemStack.EMPTY;
        ensurePlotLoaded(level, pouchId);
        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        if (!level.getBlockState(pos).isAir()) return ItemStack.EMPTY;
        // Artifact cells are air in the world, so this check stops a block from being placed over
        // a stored item.
        if (hasArtifact(pouch, player.registryAccess(), globalCell(pouchId, pos))) return ItemStack.EMPTY;
        if (!(source.getItem() instanceof BlockItem blockItem)) {
            // Non-block items are stored on the pouch as artifacts rather than placed in the world.
            ItemStack artifact = source.copyWithCount(1);
            // Flying weapons are passed to linkArtifact together with the pouch and the player's
            // id before they are stored.
            if (FlyingSwordEntity.isFlyingWeapon(artifact)) {
                QiPouchStorage.linkArtifact(pouch, artifact, player.getUUID());
            }
            putArtifact(pouch, player.registryAccess(), globalCell(pouchId, pos), artifact);
            QiPouchBackupData.get(player.server).put(pouchId, globalCell(pouchId, pos), artifact);
            return artifact;
        }
        Block block = blockItem.getBlock();
        // Starts from the block's default state plus any properties the item carries, so a stack
        // made by stateStack restores its exact state.
        BlockState state = source.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                .apply(block.defaultBlockState());
        // Kept separately so that facing is defaulted only when the item did not specify it.
        BlockItemStateProperties specified = source.getOrDefault(DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY);
        // A null or vertical direction falls back to the player's facing, and the block is then
        // turned to face back toward the placer.
        Direction horizontalPlacerDirection = placerDirection != null && placerDirection.getAxis().isHorizontal()
                ? placerDirection
                : player.getDirection();
        Direction blockFacing = horizontalPlacerDirection.getOpposite();
        // HORIZONTAL_FACING is checked before FACING, and a six-way block without a specified
        // facing is given the same horizontal direction.
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                && specified.get(BlockStateProperties.HORIZONTAL_FACING) == null) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, blockFacing);
        } else if (state.hasProperty(BlockStateProperties.FACING)
                && specified.get(BlockStateProperties.FACING) == null) {
            state = state.setValue(BlockStateProperties.FACING, blockFacing);
        }
        // Chests are first forced to single so that a LEFT or RIGHT value carried by the item
        // cannot point at a missing partner; connectPlacedChest then pairs the chest with a
        // matching neighbour.
        if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)) {
            state = state.setValue(ChestBlock.TYPE, ChestType.SINGLE);
        }
        // If setBlock refuses the state, nothing was stored and EMPTY is returned.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return ItemStack.EMPTY;
        state = connectPlacedChest(level, pos, level.getBlockState(pos));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            // Saved block entity data such as chest contents is loaded first, the stack's other
            // components are applied on top, and the entity is marked changed so it gets saved.
            CustomData customData = source.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
            if (!customData.isEmpty()) {
                customData.loadInto(blockEntity, level.registryAccess());
            }
            blockEntity.applyComponentsFromItemStack(source);
            blockEntity.setChanged();
        }
        // Re-read because chest pairing may have changed the state since setBlock.
        BlockState placedState = level.getBlockState(pos);
        // setPlacedBy lets the block run its own placement logic with the player as placer; it
        // receives a copy, so source is untouched.
        placedState.getBlock().setPlacedBy(level, pos, placedState, player, source.copyWithCount(1));
        level.updateNeighborsAt(pos, placedState.getBlock());
        // The returned stack is a fresh snapshot of the world block including its block entity
        // data, and the backup stores the same stack.
        ItemStack placed = snapshotCellStack(level, pos);
        if (!placed.isEmpty()) {
            QiPouchBackupData.get(player.server).put(pouchId, globalCell(pouchId, pos), placed);
        }
        return placed;
    }

    /**
     * Takes whatever occupies a cell and returns it as a stack, or EMPTY for an invalid cell, an
     * empty cell or a block with no item form. An artifact on the cell is returned before the
     * world block is looked at, and a successful removal clears the cell's backup entry.
     */
    public static ItemStack removeCell(ItemStack pouch, ServerPlayer player, int layer, int menuCell) {
        // Uses only the existing id, so a pouch without one gets no id here and the call returns
        // EMPTY.
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel level = level(player);
        int activeSide = side(pouch);
        if (pouchId == null || level == null || !validMenuCell(menuCell, activeSide) || layer < 0
                || layer >= HEIGHT) return ItemStack.EMPTY;
        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        int globalCell = globalCell(pouchId, pos);
        ItemStack artifact = removeArtifact(pouch, player.registryAccess(), globalCell);
        if (!artifact.isEmpty()) {
            QiPouchBackupData.get(player.server).remove(pouchId, globalCell);
            return artifact;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return ItemStack.EMPTY;
        ItemStack removed = stateStack(state);
        if (removed.isEmpty()) return ItemStack.EMPTY;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && !removed.isEmpty()) {
            // Block entity data, including any container contents, is written into the returned
            // stack.
            blockEntity.saveToItem(removed, level.registryAccess());
            if (blockEntity instanceof Container container) {
                // Clearing the container after saving it leaves the contents only in the returned
                // stack when the block is replaced with air below.
                container.clearContent();
                blockEntity.setChanged();
            }
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.updateNeighborsAt(pos, state.getBlock());
        QiPouchBackupData.get(player.server).remove(pouchId, globalCell);
        return removed;
    }

    /**
     * Rotates the block in a cell to the next value of its direction-like property and reports
     * whether the world changed.
     */
    public static boolean cycleDirection(ItemStack pouch, ServerPlayer player, int layer, int menuCell) {
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel level = level(player);
        int activeSide = side(pouch);
        if (pouchId == null || level == null || !validMenuCell(menuCell, activeSide) || layer < 0 || layer >= HEIGHT)
            return false;
        ensurePlotLoaded(level, pouchId);
        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        BlockState state = level.getBlockState(pos);
        // Piston heads, moving pistons and extended pistons are not rotated.
        if (state.isAir() || state.is(Blocks.PISTON_HEAD) || state.is(Blocks.MOVING_PISTON)
                || (state.is(Blocks.PISTON) || state.is(Blocks.STICKY_PISTON))
                && state.hasProperty(BlockStateProperties.EXTENDED)
                && state.getValue(BlockStateProperties.EXTENDED)) return false;
        // A double chest is split first, so rotating one half cannot leave its partner joined to a
        // chest that now faces elsewhere.
        state = detachDoubleChest(level, pos, state);
        Property<?> property = directionalProperty(state);
        if (property == null) return false;
        // Cycling moves to the next allowed value and wraps at the end; for example, a ROTATION_16
        // value of 15 becomes 0.
        BlockState rotated = cycleProperty(state, property);
        // Getting the same instance back, or a refused setBlock, means nothing changed, and no
        // updates or backups follow.
        if (rotated == state || !level.setBlock(pos, rotated, Block.UPDATE_ALL)) return false;
        // After rotating, the chest may line up with a single neighbour and is paired with it if
        // so.
        connectPlacedChest(level, pos, level.getBlockState(pos));
        // Neighbours are notified twice outward so nearby redstone reacts to the new orientation.
        updateRedstoneAround(level, pos);
        ItemStack snapshot = snapshotCellStack(level, pos);
        if (!snapshot.isEmpty()) {
            QiPouchBackupData.get(player.server).put(pouchId, globalCell(pouchId, pos), snapshot);
        }
        return true;
    }

    /**
     * Opens a cell's block as if the player used its top face with an empty hand, returning true
     * when a new menu opened or the block consumed the use. The session is stored before the call
     * so checks made during it can recognise the remote use. It is kept only while a new menu
     * stays open, so tickPlayer can bring the player back to the pouch afterwards.
     */
    @SuppressWarnings("deprecation")
    public static boolean openCell(ItemStack pouch, ServerPlayer player, int layer, int menuCell) {
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel level = level(player);
        int activeSide = side(pouch);
        if (pouchId == null || level == null || !validMenuCell(menuCell, activeSide) || layer < 0 || layer >= HEIGHT)
            return false;
        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        // A newly opened block menu is detected by comparing the menu object before and after the
        // use.
        AbstractContainerMenu before = player.containerMenu;
        REMOTE_SESSIONS.put(player.getUUID(), new RemoteSession(pouchId, pos.immutable()));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        InteractionResult result = state.useWithoutItem(level, player, hit);
        if (player.containerMenu != before) return true;
        REMOTE_SESSIONS.remove(player.getUUID());
        // Blocks that react without opening a menu report through the interaction result instead.
        return result.consumesAction();
    }

    /**
     * Stores one unit of artifact in the first free active cell, scanning layer by layer, then
     * row, then column, and returns false when every active cell holds a block or an artifact. The
     * stack passed in is not shrunk.
     */
    public static boolean insertArtifact(ItemStack pouch, ServerPlayer owner, ItemStack artifact) {
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel level = level(owner);
        if (pouchId == null || level == null || artifact.isEmpty()) return false;
        int activeSide = side(pouch);
        ensurePlotLoaded(level, pouchId);
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, owner.registryAccess());
        for (int layer = 0; layer < HEIGHT; layer++) {
            for (int row = 0; row < activeSide; row++) {
                for (int column = 0; column < activeSide; column++) {
                    int cell = row * MAX_SIDE + column;
                    BlockPos pos = cellPos(pouchId, activeSide, cell, layer);
                    int globalCell = globalCell(pouchId, pos);
                    // A cell is free only if its world position is air and no artifact uses its
                    // plot-absolute index.
                    if (!level.getBlockState(pos).isAir() || artifacts.containsKey(globalCell)) continue;
                    ItemStack stored = artifact.copyWithCount(1);
                    QiPouchStorage.linkArtifact(pouch, stored, owner.getUUID());
                    artifacts.put(globalCell, stored);
                    // The whole artifact list is rewritten with the new entry, which is then
                    // backed up under the same index.
                    saveArtifacts(pouch, artifacts, owner.registryAccess());
                    QiPouchBackupData.get(owner.server).put(pouchId, globalCell, stored);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for positions in the pouch dimension that lie inside the full 30 by 30 by 5 box of
     * the pouch from the player's session. The box covers the whole plot, not just the active
     * square.
     */
    public static boolean isRemoteInteraction(Player player, Level level, BlockPos pos) {
        if (player == null || level == null || pos == null || !DIMENSION.equals(level.dimension())) return false;
        RemoteSession session = REMOTE_SESSIONS.get(player.getUUID());
        if (session == null) return false;
        BlockPos origin = plotOrigin(session.pouchId());
        int x = pos.getX() - origin.getX();
        int y = pos.getY() - origin.getY();
        int z = pos.getZ() - origin.getZ();
        return x >= 0 && x < MAX_SIDE && z >= 0 && z < MAX_SIDE && y >= 0 && y < HEIGHT;
    }

    /**
     * While a remote session is open, refuses any click that would pick up, click on or number-key
     * swap the pouch the session came from. Clicks inside a QiPouchMenu are never refused here.
     */
    public static boolean blocksSessionPouchMove(Player player, AbstractContainerMenu menu, int slotId, int button,
            ClickType clickType) {
        RemoteSession session = REMOTE_SESSIONS.get(player.getUUID());
        if (session == null || menu instanceof QiPouchMenu) return false;
        if (samePouch(menu.getCarried(), session.pouchId())) return true;
        if (slotId >= 0 && slotId < menu.slots.size()
                && samePouch(menu.getSlot(slotId).getItem(), session.pouchId())) return true;
        // For SWAP the button is the inventory slot being swapped with, so it is bounds-checked
        // before that slot is read.
        return clickType == ClickType.SWAP
                && button >= 0 && button < player.getInventory().getContainerSize()
                && samePouch(player.getInventory().getItem(button), session.pouchId());
    }

    /**
     * Runs per player tick to end or resume a remote session. The session is dropped when the
     * player is dead, is back in a pouch menu or no longer has the pouch. While another menu is
     * open it waits, and once only the plain inventory menu is open the pouch menu is reopened.
     */
    public static void tickPlayer(ServerPlayer player) {
        RemoteSession session = REMOTE_SESSIONS.get(player.getUUID());
        if (session == null) return;
        if (!player.isAlive()) {
            REMOTE_SESSIONS.remove(player.getUUID());
            return;
        }
        if (player.containerMenu instanceof QiPouchMenu) {
            REMOTE_SESSIONS.remove(player.getUUID());
            return;
        }
        // The block's menu is still open, so wait for it to close.
        if (player.containerMenu != player.inventoryMenu) return;
        ItemStack pouch = QiPouchStorage.findPouch(player, session.pouchId());
        if (pouch.isEmpty()) {
            REMOTE_SESSIONS.remove(player.getUUID());
            return;
        }
        // The session stays until the next tick sees the reopened QiPouchMenu and removes it.
        player.openMenu(new SimpleMenuProvider((containerId, inventory, openedPlayer) ->
                new QiPouchMenu(containerId, inventory, pouch), Component.translatable("container.immortal_cultivation_mod.qi_pouch")));
    }

    /**
     * Returns null when the server has no level for DIMENSION; callers that use the result check
     * for that.
     */
    private static ServerLevel level(ServerPlayer player) {
        return player.server.getLevel(DIMENSION);
    }

    /**
     * Matches only qi pouch stacks that carry the given id; a stack without an id fails the equals
     * check.
     */
    private static boolean samePouch(ItemStack stack, UUID pouchId) {
        return !stack.isEmpty() && stack.is(ModItems.QI_POUCH.get()) && pouchId.equals(QiPouchStorage.pouchId(stack));
    }

    /**
     * Accepts only indices inside the active square under the 30-wide stride. For example, with
     * side 4 the index 33 (row 1, column 3) is valid but 34 (column 4) is not.
     */
    private static boolean validMenuCell(int menuCell, int side) {
        if (menuCell < 0 || menuCell >= LAYER_SLOTS) return false;
        int row = menuCell / MAX_SIDE;
        int column = menuCell % MAX_SIDE;
        return row < side && column < side;
    }

    // Each pouch gets its own plot in the pouch dimension, derived from the bits of its id.
    private static BlockPos plotOrigin(UUID pouchId) {
        // Each half of the id is cut to an int and masked to 19 bits. For example, masked bits
        // 0x40001 give plot index 1 and an origin x of 64, and 0x3FFFF gives -1 and an origin x of
        // -64.
        int plotX = ((int) pouchId.getMostSignificantBits() & PLOT_COORD_MASK) - PLOT_COORD_CENTER;
        int plotZ = ((int) pouchId.getLeastSignificantBits() & PLOT_COORD_MASK) - PLOT_COORD_CENTER;
        return new BlockPos(plotX * PLOT_PITCH, FLOOR_Y, plotZ * PLOT_PITCH);
    }

    /**
     * Centres the active square in the plot, with menu rows running along z and columns along x.
     * With side 12 the offset is 9, so menu index 31 (row 1, column 1) lands at origin plus (10,
     * layer, 10).
     */
    private static BlockPos cellPos(UUID pouchId, int side, int menuCell, int layer) {
        int row = menuCell / MAX_SIDE;
        int column = menuCell % MAX_SIDE;
        int offset = (MAX_SIDE - side) / 2;
        return plotOrigin(pouchId).offset(offset + column, layer, offset + row);
    }

    /**
     * Computes y * 900 + z * 30 + x relative to the origin. It does not depend on the active side,
     * so a world block keeps its index when a purity change alters the side.
     */
    private static int globalCell(UUID pouchId, BlockPos pos) {
        BlockPos origin = plotOrigin(pouchId);
        int x = pos.getX() - origin.getX();
        int y = pos.getY() - origin.getY();
        int z = pos.getZ() - origin.getZ();
        return y * LAYER_SLOTS + z * MAX_SIDE + x;
    }

    /**
     * Forces and loads the chunks under the plot, then lays a 30 by 30 grass floor over stone
     * below the origin if it is missing.
     */
    private static void ensurePlotLoaded(ServerLevel level, UUID pouchId) {
        BlockPos origin = plotOrigin(pouchId);
        ChunkPos minimum = new ChunkPos(origin);
        // Origins are multiples of 64 and therefore chunk-aligned, so the 30-block footprint spans
        // exactly 2 by 2 chunks.
        ChunkPos maximum = new ChunkPos(origin.offset(MAX_SIDE - 1, 0, MAX_SIDE - 1));
        for (int chunkX = minimum.x; chunkX <= maximum.x; chunkX++) {
            for (int chunkZ = minimum.z; chunkZ <= maximum.z; chunkZ++) {
                level.setChunkForced(chunkX, chunkZ, true);
                level.getChunk(chunkX, chunkZ);
            }
        }
        // Grass under the origin is taken as the sign that the floor is already built; only that
        // one position is checked.
        if (level.getBlockState(origin.below()).is(Blocks.GRASS_BLOCK)) return;
        for (int x = 0; x < MAX_SIDE; x++) {
            for (int z = 0; z < MAX_SIDE; z++) {
                BlockPos floor = origin.offset(x, -1, z);
                // UPDATE_INVISIBLE writes the floor without sending neighbour updates.
                level.setBlock(floor.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_INVISIBLE);
                level.setBlock(floor, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_INVISIBLE);
            }
        }
    }

    /**
     * Moves an older pouch's Items list into the world once. Floor items are placed one unit per
     * free active cell, and anything else, or anything that does not fit, goes back to the player
     * through giveOrDrop.
     */
    private static void migrateLegacy(ItemStack pouch, ServerPlayer player, ServerLevel level, UUID pouchId) {
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root.getBoolean(MIGRATED_TAG)) return;
        // Up to 108 legacy slots are read.
        NonNullList<ItemStack> legacy = NonNullList.withSize(108, ItemStack.EMPTY);
        if (root.contains(LEGACY_ITEMS_TAG)) {
            ContainerHelper.loadAllItems(root, legacy, player.registryAccess());
        }
        // The legacy list is removed and the flag set on the stack before any placement. placeCell
        // may rewrite the custom data for artifacts, and writing this older copy afterwards would
        // discard those entries.
        root.remove(LEGACY_ITEMS_TAG);
        root.putBoolean(MIGRATED_TAG, true);
        pouch.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        int activeSide = side(pouch);
        // The cursor is shared by all legacy stacks and counts active cells in layer, row, column
        // order, so placement continues where the previous stack stopped.
        int cursor = 0;
        for (ItemStack legacyStack : legacy) {
            if (legacyStack.isEmpty()) continue;
            if (!QiPouchStorage.isFloorItem(legacyStack)) {
                QiPouchStorage.giveOrDrop(player, legacyStack);
                continue;
            }
            ItemStack remaining = legacyStack.copy();
            while (!remaining.isEmpty()) {
                boolean placed = false;
                while (cursor < activeSide * activeSide * HEIGHT) {
                    // For example, with side 2, cursor 5 is layer 1, position 1 within that layer,
                    // so row 0, column 1 and menu index 1.
                    int layer = cursor / (activeSide * activeSide);
                    int withinLayer = cursor++ % (activeSide * activeSide);
                    int row = withinLayer / activeSide;
                    int column = withinLayer % activeSide;
                    int menuCell = row * MAX_SIDE + column;
                    BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
                    if (!level.getBlockState(pos).isAir()) continue;
                    // placeCell returns a non-empty stack on success without touching remaining,
                    // so one unit is taken off here. A cell that fails is still used up by the
                    // cursor.
                    if (!placeCell(pouch, player, layer, menuCell, remaining).isEmpty()) {
                        remaining.shrink(1);
                        placed = true;
                        break;
                    }
                }
                // No free cell is left for this unit, so stop and hand back the rest.
                if (!placed) break;
            }
            if (!remaining.isEmpty()) QiPouchStorage.giveOrDrop(player, remaining);
        }
    }

    /**
     * Joins a single chest with a neighbour to form a double chest, trying the LEFT role first. A
     * LEFT chest has its partner on the clockwise side of its facing and a RIGHT chest on the
     * counterclockwise side, and the neighbour must be the same block, single and facing the same
     * way. Both halves are rewritten and the re-read state is returned, or the input state when no
     * partner fits.
     */
    private static BlockState connectPlacedChest(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ChestBlock) || !state.hasProperty(ChestBlock.FACING)
                || !state.hasProperty(ChestBlock.TYPE)) return state;
        Direction facing = state.getValue(ChestBlock.FACING);
        for (ChestType type : new ChestType[]{ChestType.LEFT, ChestType.RIGHT}) {
            Direction connection = type == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
            BlockPos neighborPos = pos.relative(connection);
            BlockState neighbor = level.getBlockState(neighborPos);
            if (!neighbor.is(state.getBlock()) || !neighbor.hasProperty(ChestBlock.TYPE)
                    || neighbor.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                    || neighbor.getValue(ChestBlock.FACING) != facing) continue;
            BlockState connected = state.setValue(ChestBlock.TYPE, type);
            // Uses UPDATE_CLIENTS only; neighbour updates are sent explicitly once both halves are
            // consistent.
            level.setBlock(pos, connected, Block.UPDATE_CLIENTS);
            level.setBlock(neighborPos, neighbor.setValue(ChestBlock.TYPE, type.getOpposite()),
                    Block.UPDATE_CLIENTS);
            level.updateNeighborsAt(pos, state.getBlock());
            level.updateNeighborsAt(neighborPos, neighbor.getBlock());
            return level.getBlockState(pos);
        }
        return state;
    }

    /**
     * Turns one half of a double chest back into a single chest and, if its partner still points
     * back at it, makes the partner single too, returning the re-read state. Single chests and
     * other blocks are returned unchanged.
     */
    private static BlockState detachDoubleChest(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof ChestBlock) || !state.hasProperty(ChestBlock.FACING)
                || !state.hasProperty(ChestBlock.TYPE) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return state;
        }
        Direction facing = state.getValue(ChestBlock.FACING);
        ChestType type = state.getValue(ChestBlock.TYPE);
        Direction connection = type == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
        BlockPos neighborPos = pos.relative(connection);
        BlockState neighbor = level.getBlockState(neighborPos);
        if (neighbor.is(state.getBlock()) && neighbor.hasProperty(ChestBlock.TYPE)
                && neighbor.getValue(ChestBlock.TYPE) == type.getOpposite()) {
            level.setBlock(neighborPos, neighbor.setValue(ChestBlock.TYPE, ChestType.SINGLE), Block.UPDATE_ALL);
        }
        BlockState single = state.setValue(ChestBlock.TYPE, ChestType.SINGLE);
        level.setBlock(pos, single, Block.UPDATE_ALL);
        return level.getBlockState(pos);
    }

    /**
     * Chooses the property cycleDirection rotates, in priority order: horizontal facing, six-way
     * facing, any other property named facing, 16-step rotation, axis, then horizontal axis. Null
     * means the block cannot be rotated.
     */
    private static Property<?> directionalProperty(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return BlockStateProperties.HORIZONTAL_FACING;
        if (state.hasProperty(BlockStateProperties.FACING)) return BlockStateProperties.FACING;
        for (Property<?> property : state.getProperties()) {
            if ("facing".equals(property.getName())) return property;
        }
        if (state.hasProperty(BlockStateProperties.ROTATION_16)) {
            return BlockStateProperties.ROTATION_16;
        }
        if (state.hasProperty(BlockStateProperties.AXIS)) return BlockStateProperties.AXIS;
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)) return BlockStateProperties.HORIZONTAL_AXIS;
        return null;
    }

    /**
     * A typed helper that lets a wildcard Property be passed to cycle.
     */
    private static <T extends Comparable<T>> BlockState cycleProperty(BlockState state, Property<T> property) {
        return state.cycle(property);
    }

    /**
     * Notifies the neighbours of the cell and of each of its six neighbours, reaching blocks two
     * steps away.
     */
    private static void updateRedstoneAround(ServerLevel level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        level.updateNeighborsAt(pos, block);
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            level.updateNeighborsAt(neighborPos, level.getBlockState(neighborPos).getBlock());
        }
    }

    /**
     * Builds a stack of the block's item carrying the state's properties; blocks with no item form
     * give EMPTY.
     */
    private static ItemStack stateStack(BlockState state) {
        if (state.isAir() || state.getBlock().asItem() == Items.AIR) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        return applyStateProperties(stack, state);
    }

    /**
     * Builds a one-count stack describing the cell as it stands, with the block entity saved into
     * it. For a moving piston the moved block's state is used, and block entity data is skipped,
     * because the block entity there is the piston's moving entity rather than the moved block's
     * own.
     */
    private static ItemStack snapshotCellStack(ServerLevel level, BlockPos pos) {
        BlockState worldState = level.getBlockState(pos);
        boolean movingPiston = worldState.is(Blocks.MOVING_PISTON);
        BlockState itemState = worldState;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (movingPiston && blockEntity instanceof PistonMovingBlockEntity moving) {
            itemState = moving.getMovedState();
        }
        ItemStack snapshot = stateStack(itemState);
        if (snapshot.isEmpty() || blockEntity == null || movingPiston) return snapshot;
        blockEntity.saveToItem(snapshot, level.registryAccess());
        return snapshot;
    }

    /**
     * Builds the menu display stack. A piston head becomes a piston item carrying the head's
     * properties plus a marker tag, which displayState reads to render the head again; other
     * states go through stateStack.
     */
    private static ItemStack displayStateStack(BlockState state) {
        if (!state.is(Blocks.PISTON_HEAD)) return stateStack(state);
        ItemStack stack = applyStateProperties(new ItemStack(Items.PISTON), state);
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.putBoolean(DISPLAY_PISTON_HEAD_TAG, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    @SuppressWarnings("deprecation")
    public static BlockState displayState(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return Blocks.AIR.defaultBlockState();
        }
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        Block block = root.getBoolean(DISPLAY_PISTON_HEAD_TAG) ? Blocks.PISTON_HEAD : blockItem.getBlock();
        return stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                .apply(block.defaultBlockState());
    }

    /**
     * Records every property value of the state in the stack's BLOCK_STATE component so placeCell
     * can rebuild the exact state; blocks without properties get no component.
     */
    private static ItemStack applyStateProperties(ItemStack stack, BlockState state) {
        BlockItemStateProperties properties = BlockItemStateProperties.EMPTY;
        for (Property<?> property : state.getProperties()) {
            properties = withStateProperty(properties, state, property);
        }
        if (!properties.isEmpty()) stack.set(DataComponents.BLOCK_STATE, properties);
        return stack;
    }

    private static <T extends Comparable<T>> BlockItemStateProperties withStateProperty(
            BlockItemStateProperties properties, BlockState state, Property<T> property) {
        return properties.with(property, state);
    }

    /**
     * Reads the artifact list into a fresh map keyed by plot-absolute cell. Entries with a cell
     * outside 0..4499, no Stack tag, or a stack that fails to parse are skipped, and a missing
     * Cell tag reads as 0. Changes to the map reach the pouch only through saveArtifacts.
     */
    private static Map<Integer, ItemStack> loadArtifacts(ItemStack pouch, HolderLookup.Provider registries) {
        Map<Integer, ItemStack> artifacts = new HashMap<>();
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = root.getList(ARTIFACTS_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            int cell = entry.getInt(ARTIFACT_CELL_TAG);
            if (cell < 0 || cell >= MAX_CELLS || !entry.contains(ARTIFACT_STACK_TAG)) continue;
            ItemStack stack = ItemStack.parse(registries, entry.get(ARTIFACT_STACK_TAG))
                    .orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()) artifacts.put(cell, stack);
        }
        return artifacts;
    }

    /**
     * Rewrites the whole artifact list sorted by cell index, so the saved order is stable. Empty
     * stacks are dropped, and the tag is removed when nothing remains.
     */
    private static void saveArtifacts(ItemStack pouch, Map<Integer, ItemStack> artifacts,
            HolderLookup.Provider registries) {
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag();
        artifacts.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            if (entry.getValue().isEmpty()) return;
            CompoundTag artifact = new CompoundTag();
            artifact.putInt(ARTIFACT_CELL_TAG, entry.getKey());
            artifact.put(ARTIFACT_STACK_TAG, entry.getValue().save(registries));
            list.add(artifact);
        });
        if (list.isEmpty()) {
            root.remove(ARTIFACTS_TAG);
        } else {
            root.put(ARTIFACTS_TAG, list);
        }
        pouch.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Parses the full artifact list on every call.
     */
    private static boolean hasArtifact(ItemStack pouch, HolderLookup.Provider registries, int cell) {
        return loadArtifacts(pouch, registries).containsKey(cell);
    }

    /**
     * Stores a one-count copy, replacing any artifact already at that cell.
     */
    private static void putArtifact(ItemStack pouch, HolderLookup.Provider registries, int cell, ItemStack stack) {
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, registries);
        artifacts.put(cell, stack.copyWithCount(1));
        saveArtifacts(pouch, artifacts, registries);
    }

    /**
     * Saves only when something was actually removed; otherwise the pouch data is left as it was
     * and EMPTY is returned.
     */
    private static ItemStack removeArtifact(ItemStack pouch, HolderLookup.Provider registries, int cell) {
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, registries);
        ItemStack removed = artifacts.remove(cell);
        if (removed == null || removed.isEmpty()) return ItemStack.EMPTY;
        saveArtifacts(pouch, artifacts, registries);
        return removed;
    }

    /**
     * Holds the pouch id and block position that openCell records for the player whose block menu
     * it opened.
     */
    private record RemoteSession(UUID pouchId, BlockPos pos) {
    }

    /**
     * A chest container found by chestInventories; cell is the plot-absolute index, not the menu
     * index.
     */
    public record ChestInventory(int cell, Container container) {
    }
}
