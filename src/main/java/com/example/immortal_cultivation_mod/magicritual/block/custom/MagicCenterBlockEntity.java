/*
 * Block entity for a magic center: it holds the center's type, radius, fuel energy, barrier
 * health, flags and access lists, and runs a server tick loop that migrates old data, tracks
 * players in range, pulls and burns fuel, and hands work to the type's behavior while the center
 * is active. Blank centers count the magic circles around them. Transformations turn a blank
 * center into a typed one, and breakTransformation turns it back while restoring most of the
 * consumed circles. Teleport centers keep a list of destination codes resolved through
 * TeleportCodeRegistry, plus a single link read from older saves. State is saved by
 * saveAdditional/loadAdditional, mirrored to clients through a smaller update tag and sent to the
 * menu by writeClientSideData, and most mutators call setChangedAndSync so the save and the client
 * copy both follow.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterRitualDefinition;
import com.example.immortal_cultivation_mod.magicritual.center.CenterRitualManager;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterType;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportCodeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.TeleportCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelMenu;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Implements MenuProvider so the block can open CenterFuelMenu through createMenu; getDisplayName
 * supplies the menu title.
 */
public class MagicCenterBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Save-format version written as DataVersion. loadAdditional converts Energy from any tag with
     * a lower version using LEGACY_ENERGY_PER_STONE, so raising this number changes how older
     * saves load.
     */
    private static final int DATA_VERSION = 3;
    /**
     * Divisor used to convert energy from saves older than DATA_VERSION, and the modulus applied
     * to a loaded FuelCostRemainder.
     */
    private static final long LEGACY_ENERGY_PER_STONE = 1200L;
    /**
     * Target value for legacyComboMigrationVersion; a blank center whose saved version is lower
     * runs the old combo-structure scan.
     */
    private static final int LEGACY_COMBO_MIGRATION_VERSION = 1;
    /**
     * Minimum ticks between passive circle rescans of a blank center whose cache is not marked
     * dirty.
     */
    private static final int CACHE_VALIDATION_TICKS = 100;
    /**
     * Limits for controllers, blacklist entries (UUIDs and legacy names together) and teleport
     * destination codes; each is checked both when adding and when loading from a tag.
     */
    public static final int MAX_CONTROLLER_PLAYERS = 16;
    public static final int MAX_BLACKLISTED_PLAYERS = 64;
    public static final int MAX_TELEPORT_DESTINATIONS = 32;
    /**
     * Longest label returned by destinationLabel; longer labels are cut to 177 characters plus an
     * ellipsis.
     */
    private static final int MAX_TELEPORT_DESTINATION_LABEL_LENGTH = 180;

    /**
     * Outcome of addTeleportDestination. ALREADY_LINKED still selects the existing code, and
     * NOT_FOUND is also returned when the call runs client side, on a non-teleport center or on a
     * temporary center.
     */
    public enum TeleportLinkResult {
        ADDED,
        ALREADY_LINKED,
        INVALID_CODE,
        SELF,
        NOT_FOUND,
        FULL
    }
    /**
     * Radius bounds used by normalizeRadius, which also forces the result to be odd.
     */
    public static final int MIN_RADIUS = 3;
    public static final int MAX_RADIUS = 303;
    public static final int GLYPH_RENDER_MARGIN = 128;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Point sets loaded from the pattern JSON files by loadPatterns. They are volatile so a reload
     * can swap in new arrays that other threads reading the fields will see, and they stay empty
     * until the first load.
     */
    public static volatile double[][] FOG_POINTS = new double[0][];
    public static volatile double[][] INVERTED_POINTS = new double[0][];
    public static volatile double[][] FORCEFIELD_POINTS = new double[0][];
    public static volatile double[][] NORMAL_POINTS = new double[0][];

    /**
     * Registry id of the behavior this center runs; BLANK means untransformed, and getCenterType
     * falls back to blank for ids missing from the registry.
     */
    private ResourceLocation centerTypeId = MagicCenterTypeRegistry.BLANK;
    /**
     * Type id that was saved or pending but is not registered; it is written back on save so it is
     * kept while the center runs as blank.
     */
    private ResourceLocation unknownRecoveryType;
    /**
     * Range in blocks, kept odd and within MIN_RADIUS..MAX_RADIUS by normalizeRadius; the default
     * 5 is also the value migrateLegacyRadius treats as not yet set.
     */
    private int radius = 5;
    /**
     * Stored fuel energy, kept non-negative by every writer in this class; dropContents turns each
     * unit back into one spirit stone.
     */
    private long energy;
    /**
     * Leftover fuel cost exposed through its getter and setter; reset to zero whenever the type
     * changes and reduced modulo LEGACY_ENERGY_PER_STONE on load.
     */
    private long fuelCostRemainder;
    /**
     * Damage pool of a forcefield center; absorbBarrierDamage refills it from spirit stones, and
     * collapse or breaking the transformation resets it to zero.
     */
    private float barrierHealth;
    private boolean enabled = true;
    private boolean active;
    private boolean particlesEnabled = true;
    private int glyphColor = 0xFFFFFF;
    /**
     * Set at most once through setOwnerUuid and cleared by configureStructureTrap; the owner is
     * kept out of the controller list.
     */
    private UUID ownerUuid;
    /**
     * Identity of this center, saved as CenterId; its teleport code is derived from it, and
     * markTemporary replaces it.
     */
    private UUID centerId = UUID.randomUUID();
    /**
     * Single teleport link read from older saves; resolveTeleportTarget consults it only when the
     * selected code matches the linked center's code.
     */
    private ResourceLocation teleportLinkedDimension;
    private BlockPos teleportLinkedPos;
    private UUID teleportLinkedCenterId;
    private UUID teleportSourceCenterId;
    /**
     * Normalized destination codes in insertion order, capped at MAX_TELEPORT_DESTINATIONS;
     * hasTeleportLink is true only when selectedTeleportDestinationCode is one of them.
     */
    private final List<String> teleportDestinationCodes = new ArrayList<>();
    private String selectedTeleportDestinationCode = "";
    /**
     * Running teleport channel: the channelling player, the start game time (-1 when none), the
     * length in ticks (0 when none), and the health and hurt time captured at its start.
     */
    private UUID teleportChannelPlayer;
    private long teleportChannelStartTime = -1L;
    private int teleportChannelDurationTicks;
    private float teleportChannelStartHealth;
    private int teleportChannelObservedHurtTime;
    /**
     * Controller UUIDs mapped to a display label, normally the player name and a UUID string where
     * names would clash; labels are kept unique ignoring case.
     */
    private final Map<UUID, String> controllerPlayers = new HashMap<>();
    /**
     * Blacklist by UUID; legacyExcludedNames holds name-only entries that isPlayerExcluded
     * converts to UUIDs when the named player is first checked.
     */
    private final Set<UUID> excludedPlayers = new HashSet<>();
    private final Set<String> legacyExcludedNames = new HashSet<>();
    /**
     * Authorized players found inside the radius on the last tick, used to detect new arrivals;
     * the derived flag and entry time are sent to clients.
     */
    private final Set<UUID> authorizedPlayersInside = new HashSet<>();
    private boolean authorizedPlayerInside;
    private long authorizedEntryGameTime = -1L;
    private boolean allowHostileMobs = true;
    private boolean allowPassiveMobs = true;
    private String customName = "";

    /**
     * Attack, defense and regeneration circle totals around a blank center, rescanned at most
     * every CACHE_VALIDATION_TICKS unless marked dirty, and zero for typed centers.
     */
    private CircleCounts passiveCircleCounts = CircleCounts.ZERO;
    private boolean passiveCacheDirty = true;
    private long lastPassiveScan = Long.MIN_VALUE;

    /**
     * Transformation that has been started but not applied; recoverPendingTransformation finishes
     * it on the next tick, including after a reload.
     */
    private PendingTransformation pendingTransformation;
    /**
     * Positions and types of the circles consumed by the current transformation, used by
     * breakTransformation to put them back.
     */
    private List<ConsumedCircle> transformationCircles = List.of();
    /**
     * Not saved, so the radius migration runs once after each load.
     */
    private boolean legacyRadiusMigrated;
    private int legacyComboMigrationVersion;
    /**
     * A temporary center expires at temporaryExpiresAt game time, runs without fuel and drops
     * nothing; a structure trap activates only with a player inside the radius and also drops
     * nothing.
     */
    private boolean temporary;
    private long temporaryExpiresAt = -1L;
    private boolean structureTrap;
    /**
     * Set just before removal so dropContents wipes all inventories, or only the flag grid,
     * instead of dropping them.
     */
    private boolean suppressContentsDrop;
    private boolean suppressOctagonDrop;

    /**
     * Single fuel slot that accepts only spirit stones; every change saves and syncs to clients.
     */
    private final ItemStackHandler fuelSlot = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChangedAndSync();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return ModItems.isSpiritStone(stack.getItem());
        }
    };

    /**
     * Holds one damageable item, and accepts it only while the center is a reforge blade; the type
     * is checked when an item is offered.
     */
    private final ItemStackHandler reforgeWeaponSlot = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChangedAndSync();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return MagicCenterTypeRegistry.REFORGE_BLADE.equals(centerTypeId) && stack.isDamageableItem();
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };

    /**
     * Twenty-four unfiltered slots for formation flags; flag counts sum stack sizes across all
     * slots.
     */
    private final ItemStackHandler octagonGrid = new ItemStackHandler(24) {
        @Override
        protected void onContentsChanged(int slot) {
            setChangedAndSync();
        }
    };

    /**
     * Seeds the radius from the block state's RADIUS property when present; loadAdditional may
     * replace it.
     */
    public MagicCenterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MAGIC_CENTER_BE.get(), pos, state);
        if (state.hasProperty(MagicCenterBlock.RADIUS)) {
            radius = normalizeRadius(state.getValue(MagicCenterBlock.RADIUS));
        }
    }

    /**
     * Replaces all four point arrays with fresh loads from the given resource manager.
     */
    public static void loadPatterns(ResourceManager manager) {
        FOG_POINTS = MagicPatternLoader.load(manager, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "pattern/fog.json"));
        INVERTED_POINTS = MagicPatternLoader.load(manager, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "pattern/inverted.json"));
        FORCEFIELD_POINTS = MagicPatternLoader.load(manager, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "pattern/forcefield.json"));
        NORMAL_POINTS = MagicPatternLoader.load(manager, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "pattern/normal.json"));
    }

    public static void spawnParticles(Level level, BlockPos pos, BlockState state, MagicCenterBlockEntity center, double[][] points, Vector3f c) {
    }

    /**
     * Server tick. An expired temporary center is removed and nothing else runs. Otherwise pending
     * transformations, migrations and player presence are brought up to date, fuel is pulled from
     * neighbors once a second, and active is recomputed: teleport centers need a player inside and
     * some fuel, temporary ones only need to be enabled, and all others must pay this tick's fuel
     * cost; structure traps also stay idle with nobody inside.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MagicCenterBlockEntity center) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Checked first so an expired center is removed before doing any other work that tick.
        if (center.temporary && serverLevel.getGameTime() >= center.temporaryExpiresAt) {
            center.removeWithoutDrops();
            return;
        }
        // Recovery and migrations run before the type is read below, so this tick already uses the
        // updated type.
        center.recoverPendingTransformation();
        center.migrateLegacyRadius(state);
        center.migrateLegacyComboIfNeeded(serverLevel);
        center.updateAuthorizedPlayerPresence(serverLevel);

        MagicCenterType type = center.getCenterType();
        CenterContext context = new CenterContext(serverLevel, pos, state, center);
        // Once a second, non-temporary centers pull fuel from adjacent inventories; temporary
        // centers run without fuel.
        if (!center.temporary && serverLevel.getGameTime() % 20L == 0L) {
            CenterFuelController.pullFromAdjacentInventories(context);
        }
        // Only blank centers keep passive circle counts.
        if (MagicCenterTypeRegistry.BLANK.equals(type.id())) {
            center.refreshPassiveCircleCacheIfNeeded(false);
        }
        // The behavior's cost is clamped to non-negative, then scaled by the flags: a base of 10
        // with one ordinary formation flag becomes 15.
        int baseCostPerMinute = Math.max(0, type.behavior().getFuelCostPerMinute(context));
        int costPerMinute = center.applyFormationFlagFuelMultiplier(baseCostPerMinute);

        boolean wasActive = center.active;
        boolean teleportCenter = MagicCenterTypeRegistry.TELEPORT.equals(type.id());
        // Re-registers this center's teleport code once a second.
        if (teleportCenter && serverLevel.getGameTime() % 20L == 0L) {
            TeleportCodeRegistry.register(center);
        }
        boolean teleportChannelPending = teleportCenter && center.hasTeleportChannel();
        boolean automaticTemporaryTeleport = teleportCenter && center.temporary && center.hasTeleportLink();
        // Because && short-circuits, a structure trap with no player inside never reaches
        // consumeActiveTick below.
        boolean proximityReady = !center.structureTrap || center.hasPlayerInsideRadius(serverLevel);
        center.active = proximityReady && (teleportCenter
                ? center.enabled && center.hasFuel() && center.hasPlayerInsideRadius(serverLevel)
                : center.temporary ? center.enabled
                : CenterFuelController.consumeActiveTick(context, costPerMinute));
        // The behavior also ticks while inactive when a teleport channel is pending or a temporary
        // teleport center has a link, so those cases bypass the normal activity test.
        if (center.active || teleportChannelPending || automaticTemporaryTeleport) {
            type.behavior().serverTick(context);
        }
        CenterEffectSupport.track(center);
        // A change in active is synced to clients at once; otherwise the entity is only marked
        // dirty once per second.
        if (wasActive != center.active) {
            center.setChangedAndSync();
        } else if (serverLevel.getGameTime() % 20L == 0L) {
            center.setChanged();
        }
    }

    /**
     * Recomputes which living, authorized players stand at or above the center's Y inside the
     * horizontal circle of the radius, with no limit on height above. Any new arrival updates
     * authorizedEntryGameTime. Clients are synced when someone enters or the inside flag flips, so
     * one player leaving while others remain does not sync.
     */
    private void updateAuthorizedPlayerPresence(ServerLevel serverLevel) {
        Set<UUID> current = new HashSet<>();
        Vec3 center = centerPoint();
        double radiusSquared = (double) radius * radius;
        for (ServerPlayer player : serverLevel.players()) {
            if (!player.isAlive() || player.getY() < worldPosition.getY()
                    || !CenterTargetPolicy.isAuthorizedPlayer(this, player)) {
                continue;
            }
            double dx = player.getX() - center.x;
            double dz = player.getZ() - center.z;
            if (dx * dx + dz * dz <= radiusSquared) {
                current.add(player.getUUID());
            }
        }
        // Compared against the previous set before it is replaced below.
        boolean entered = current.stream().anyMatch(uuid -> !authorizedPlayersInside.contains(uuid));
        boolean nextInside = !current.isEmpty();
        boolean changed = nextInside != authorizedPlayerInside;
        authorizedPlayersInside.clear();
        authorizedPlayersInside.addAll(current);
        authorizedPlayerInside = nextInside;
        if (entered) {
            authorizedEntryGameTime = serverLevel.getGameTime();
        }
        if (entered || changed) {
            setChangedAndSync();
        }
    }

    /**
     * Unlike presence tracking, this uses spherical distance, ignores authorization and skips
     * spectators; one living player inside is enough.
     */
    private boolean hasPlayerInsideRadius(ServerLevel serverLevel) {
        for (ServerPlayer player : serverLevel.players()) {
            if (player.isAlive() && !player.isSpectator() && isInsideRadius(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Older saves kept the radius only in the block state; if the loaded radius is still the
     * default 5, the state value is taken instead. Marks the circle cache dirty.
     */
    private void migrateLegacyRadius(BlockState state) {
        if (legacyRadiusMigrated) {
            return;
        }
        legacyRadiusMigrated = true;
        if (state.hasProperty(MagicCenterBlock.RADIUS) && radius == 5) {
            radius = normalizeRadius(state.getValue(MagicCenterBlock.RADIUS));
        }
        passiveCacheDirty = true;
        setChanged();
    }

    /**
     * One-time conversion of an old combo structure near a blank center. Until every chunk
     * overlapping the radius square is loaded it returns without recording progress, so a later
     * tick retries. With exactly one matching structure the combo block and its circles are
     * removed and the center takes the combo's type; with none or several it only records that the
     * scan ran.
     */
    private void migrateLegacyComboIfNeeded(ServerLevel serverLevel) {
        if (legacyComboMigrationVersion >= LEGACY_COMBO_MIGRATION_VERSION || !isBlank()) {
            return;
        }
        // Chunk range of the square around the center: x = 20 with radius 5 spans chunk 0
        // (floorDiv(15,16)) to chunk 1 (floorDiv(25,16)); floorDiv keeps negative coordinates
        // right, -8 giving -1.
        int minChunkX = Math.floorDiv(worldPosition.getX() - radius, 16);
        int maxChunkX = Math.floorDiv(worldPosition.getX() + radius, 16);
        int minChunkZ = Math.floorDiv(worldPosition.getZ() - radius, 16);
        int maxChunkZ = Math.floorDiv(worldPosition.getZ() + radius, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!serverLevel.hasChunk(chunkX, chunkZ)) {
                    return;
                }
            }
        }
        List<LegacyComboMatch> matches = new ArrayList<>();
        for (BlockEntity blockEntity : getLoadedBlockEntitiesNear(serverLevel, worldPosition, radius)) {
            // Combo blocks more than three blocks above or below the center are ignored.
            if (!(blockEntity instanceof ComboBlockEntity)
                    || Math.abs(blockEntity.getBlockPos().getY() - worldPosition.getY()) > 3) {
                continue;
            }
            BlockPos comboPos = blockEntity.getBlockPos();
            BlockState comboState = blockEntity.getBlockState();
            if (!comboState.is(ModBlocks.COMBO_BLOCK.get())) {
                continue;
            }
            LegacyComboMatch match = findLegacyComboMatch(serverLevel, comboPos,
                    comboState.getValue(ComboBlock.COMBO_TYPE));
            if (match != null) {
                matches.add(match);
            }
        }
        // Recorded before the outcome is handled, so an area with no or several matches is not
        // scanned again.
        legacyComboMigrationVersion = LEGACY_COMBO_MIGRATION_VERSION;
        if (matches.size() > 1) {
            LOGGER.warn("Magic Center at {} has {} old combo structures; leaving it blank for manual repair",
                    worldPosition, matches.size());
            setChanged();
            return;
        }
        if (matches.isEmpty()) {
            setChanged();
            return;
        }
        LegacyComboMatch match = matches.getFirst();
        // Started before the blocks are removed because the circle snapshot reads the current
        // block states and keeps only positions holding a magic circle.
        beginPendingTransformation(match.outputType(), match.circlePositions());
        // Flag 3 notifies neighbors and sends the change to clients.
        serverLevel.setBlock(match.comboPos(), Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos circlePos : match.circlePositions()) {
            if (serverLevel.getBlockState(circlePos).is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                serverLevel.setBlock(circlePos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        completeTransformation(match.outputType());
        LOGGER.info("Migrated old {} combo at {} into Magic Center at {}",
                match.outputType(), match.comboPos(), worldPosition);
    }

    /**
     * Tries the pattern in four quarter-turn rotations, searching each entry at heights -1, 0 and
     * +1 around the combo block, and returns the first rotation in which every entry finds a
     * circle of its type, or null. Rotation 1 maps an offset (dx, dz) to (-dz, dx): an entry at
     * (2, 0) is sought at (0, 2), then at (-2, 0) and (0, -2) for rotations 2 and 3.
     */
    private static LegacyComboMatch findLegacyComboMatch(ServerLevel level, BlockPos comboPos, ComboType comboType) {
        ComboBlockEntity.PatternEntry[] entries = ComboBlockEntity.getPattern(comboType);
        for (int rotation = 0; rotation < 4; rotation++) {
            List<BlockPos> circles = new ArrayList<>();
            boolean valid = true;
            for (ComboBlockEntity.PatternEntry entry : entries) {
                int dx = switch (rotation) {
                    case 1 -> -entry.dz();
                    case 2 -> -entry.dx();
                    case 3 -> entry.dz();
                    default -> entry.dx();
                };
                int dz = switch (rotation) {
                    case 1 -> entry.dx();
                    case 2 -> -entry.dz();
                    case 3 -> -entry.dx();
                    default -> entry.dz();
                };
                BlockPos found = null;
                // The lowest matching height is taken; a circle at any of the three heights
                // satisfies the entry.
                for (int y = -1; y <= 1; y++) {
                    BlockPos candidate = comboPos.offset(dx, y, dz);
                    BlockState state = level.getBlockState(candidate);
                    if (!state.is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())
                            || state.getValue(MagicCircleBlock.CIRCLE_TYPE) != entry.type()) {
                        continue;
                    }
                    found = candidate.immutable();
                    break;
                }
                if (found == null) {
                    valid = false;
                    break;
                }
                circles.add(found);
            }
            if (!valid) {
                continue;
            }
            // A switch expression without default must cover every combo type constant; each maps
            // to the center type it becomes.
            ResourceLocation output = switch (comboType) {
                case FOG -> MagicCenterTypeRegistry.FOG;
                case INVERTED -> MagicCenterTypeRegistry.INVERTED;
                case FORCEFIELD -> MagicCenterTypeRegistry.FORCEFIELD;
            };
            // Immutable positions so the match does not change if the originals were mutable.
            return new LegacyComboMatch(comboPos.immutable(), output, List.copyOf(circles));
        }
        return null;
    }

    /**
     * Finishes a transformation left pending. An unregistered output is set aside in
     * unknownRecoveryType and dropped, leaving the current type. Otherwise circles are snapshotted
     * if none were stored, circle blocks still at the consumed positions are removed, and the
     * output type is applied with a reset fuel remainder and circle cache.
     */
    private void recoverPendingTransformation() {
        if (pendingTransformation == null || level == null || level.isClientSide) {
            return;
        }
        if (!MagicCenterTypeRegistry.contains(pendingTransformation.outputType())) {
            unknownRecoveryType = pendingTransformation.outputType();
            pendingTransformation = null;
            setChangedAndSync();
            return;
        }
        // The snapshot must come before the removal below, since it records only positions that
        // still hold a circle block.
        if (transformationCircles.isEmpty()) {
            transformationCircles = snapshotCircles(pendingTransformation.consumedPositions());
        }
        for (BlockPos consumed : pendingTransformation.consumedPositions()) {
            if (level.getBlockState(consumed).is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                level.setBlock(consumed, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        centerTypeId = pendingTransformation.outputType();
        pendingTransformation = null;
        fuelCostRemainder = 0L;
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        setChangedAndSync();
    }

    /**
     * First half of a transformation: records the consumed circles and target type and syncs,
     * leaving the type change to completeTransformation or the next tick's recovery.
     */
    public void beginPendingTransformation(ResourceLocation outputType, List<BlockPos> consumedPositions) {
        transformationCircles = snapshotCircles(consumedPositions);
        pendingTransformation = new PendingTransformation(outputType, consumedPositions.stream()
                .map(BlockPos::immutable)
                .toList());
        setChangedAndSync();
    }

    /**
     * Applies a registered, non-blank type and clears the pending record; unknown or blank outputs
     * change nothing.
     */
    public void completeTransformation(ResourceLocation outputType) {
        if (!MagicCenterTypeRegistry.contains(outputType) || MagicCenterTypeRegistry.BLANK.equals(outputType)) {
            return;
        }
        centerTypeId = outputType;
        pendingTransformation = null;
        fuelCostRemainder = 0L;
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        setChangedAndSync();
    }

    /**
     * Records position and circle type for each listed position that currently holds a magic
     * circle block, skipping the rest; no level or no positions yields an empty list.
     */
    private List<ConsumedCircle> snapshotCircles(List<BlockPos> positions) {
        if (level == null || positions.isEmpty()) {
            return List.of();
        }
        List<ConsumedCircle> snapshots = new ArrayList<>();
        for (BlockPos position : positions) {
            BlockState state = level.getBlockState(position);
            if (state.is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                snapshots.add(new ConsumedCircle(position.immutable(),
                        state.getValue(MagicCircleBlock.CIRCLE_TYPE)));
            }
        }
        return List.copyOf(snapshots);
    }

    /**
     * Reverts a typed center to blank. A quarter of the consumed circles, at least one, are
     * destroyed at random and the rest are put back where their position is air. Returns false for
     * an already blank center.
     */
    public boolean breakTransformation(ServerLevel serverLevel) {
        if (isBlank()) {
            return false;
        }
        // Must run while the type is still teleport; the type is reset to blank a few lines below.
        if (MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)) {
            unlinkTeleportPair();
            TeleportCodeRegistry.unregister(this);
        }
        // Without a stored snapshot, the circle layout is rebuilt from the ritual definition for
        // this type.
        List<ConsumedCircle> circles = transformationCircles.isEmpty()
                ? recoverCanonicalPattern()
                : transformationCircles;
        // 8 circles give round(2.0) = 2 broken and 3 circles give round(0.75) = 1; the count never
        // exceeds the list size, so the loop drawing distinct random indices ends.
        int brokenCount = circles.isEmpty()
                ? 0
                : Math.max(1, Math.round(circles.size() * 0.25F));
        Set<Integer> brokenIndices = new HashSet<>();
        while (brokenIndices.size() < brokenCount) {
            brokenIndices.add(serverLevel.random.nextInt(circles.size()));
        }
        centerTypeId = MagicCenterTypeRegistry.BLANK;
        pendingTransformation = null;
        transformationCircles = List.of();
        fuelCostRemainder = 0L;
        active = false;
        barrierHealth = 0.0F;
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        lastPassiveScan = Long.MIN_VALUE;
        for (int index = 0; index < circles.size(); index++) {
            ConsumedCircle circle = circles.get(index);
            BlockState circleState = ModBlocks.MAGIC_CIRCLE_BLOCK.get().defaultBlockState()
                    .setValue(MagicCircleBlock.CIRCLE_TYPE, circle.type());
            BlockState currentState = serverLevel.getBlockState(circle.pos());
            // A position that is no longer air counts as broken so no other block is overwritten;
            // it is cleared only when it still holds a circle block.
            boolean broken = brokenIndices.contains(index) || !currentState.isAir();
            if (!broken) {
                serverLevel.setBlock(circle.pos(), circleState, 3);
                serverLevel.sendParticles(ParticleTypes.ENCHANT,
                        circle.pos().getX() + 0.5, circle.pos().getY() + 0.2, circle.pos().getZ() + 0.5,
                        8, 0.18, 0.08, 0.18, 0.02);
            } else {
                if (currentState.is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                    serverLevel.setBlock(circle.pos(), Blocks.AIR.defaultBlockState(), 3);
                }
                serverLevel.sendParticles(ParticleTypes.ENCHANT,
                        circle.pos().getX() + 0.5, circle.pos().getY() + 0.15, circle.pos().getZ() + 0.5,
                        20, 0.32, 0.12, 0.32, 0.04);
                serverLevel.sendParticles(ParticleTypes.SMOKE,
                        circle.pos().getX() + 0.5, circle.pos().getY() + 0.18, circle.pos().getZ() + 0.5,
                        8, 0.22, 0.08, 0.22, 0.015);
            }
        }
        serverLevel.playSound(null, worldPosition, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.2F, 0.65F);
        serverLevel.sendParticles(ParticleTypes.POOF,
                worldPosition.getX() + 0.5, worldPosition.getY() + 0.35, worldPosition.getZ() + 0.5,
                28, 0.55, 0.25, 0.55, 0.04);
        // Besides the block entity sync, the position is marked changed in the server chunk cache.
        setChangedAndSync();
        serverLevel.getChunkSource().blockChanged(worldPosition);
        return true;
    }

    /**
     * Builds the circle list from the first ritual definition whose output is the current type,
     * placing each requirement at its offset from this center; empty when no definition matches.
     */
    private List<ConsumedCircle> recoverCanonicalPattern() {
        for (CenterRitualDefinition definition : CenterRitualManager.INSTANCE.definitions()) {
            if (!definition.output().equals(centerTypeId)) {
                continue;
            }
            List<ConsumedCircle> recovered = new ArrayList<>();
            for (CenterRitualDefinition.Requirement requirement : definition.pattern()) {
                CircleType type = parseCircleType(requirement.properties().get("circle_type"));
                recovered.add(new ConsumedCircle(worldPosition.offset(requirement.offset()).immutable(), type));
            }
            return List.copyOf(recovered);
        }
        return List.of();
    }

    /**
     * Matches a serialized circle name; null or unknown names fall back to ATTACK.
     */
    private static CircleType parseCircleType(String name) {
        for (CircleType type : CircleType.values()) {
            if (type.getSerializedName().equals(name)) {
                return type;
            }
        }
        return CircleType.ATTACK;
    }

    public MagicCenterType getCenterType() {
        return MagicCenterTypeRegistry.getOrBlank(centerTypeId);
    }

    public ResourceLocation getCenterTypeId() {
        return centerTypeId;
    }

    /**
     * Configures a structure trap of the given registered, non-blank type: ownership and access
     * lists are cleared, the fuel slot gets an infinite spirit stone, and the first amplifierFlags
     * grid slots, clamped to 0..24, each receive one amplifier flag. Unknown or blank types are
     * ignored.
     */
    public void configureStructureTrap(ResourceLocation typeId, int requestedRadius, int amplifierFlags) {
        if (!MagicCenterTypeRegistry.contains(typeId) || MagicCenterTypeRegistry.BLANK.equals(typeId)) {
            return;
        }
        centerTypeId = typeId;
        unknownRecoveryType = null;
        radius = normalizeRadius(requestedRadius);
        energy = 0L;
        fuelCostRemainder = 0L;
        enabled = true;
        active = false;
        structureTrap = true;
        ownerUuid = null;
        controllerPlayers.clear();
        excludedPlayers.clear();
        legacyExcludedNames.clear();
        pendingTransformation = null;
        transformationCircles = List.of();
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        fuelSlot.setStackInSlot(0, new ItemStack(ModItems.INFINITE_SPIRIT_STONE.get()));
        clearOctagonGrid();
        int flagCount = Math.max(0, Math.min(octagonGrid.getSlots(), amplifierFlags));
        for (int slot = 0; slot < flagCount; slot++) {
            octagonGrid.setStackInSlot(slot, new ItemStack(ModItems.AMPLIFIER_FLAG.get()));
        }
        setChangedAndSync();
    }

    public boolean isStructureTrap() {
        return structureTrap;
    }

    public UUID getCenterId() {
        return centerId;
    }

    public String getTeleportCode() {
        return TeleportCodeRegistry.codeFor(centerId);
    }

    /**
     * True only when a destination is selected and still in the list; the other teleport methods
     * rely on this test.
     */
    public boolean hasTeleportLink() {
        return !selectedTeleportDestinationCode.isEmpty()
                && teleportDestinationCodes.contains(selectedTeleportDestinationCode);
    }

    public boolean canTeleportOut() {
        return hasTeleportLink();
    }

    /**
     * 0 while a destination is linked, -1 otherwise.
     */
    public int getTeleportLinkMode() {
        return hasTeleportLink() ? 0 : -1;
    }

    /**
     * Gives "-" without a link; on the server a registry entry yields a readable label, otherwise
     * the raw code is shown.
     */
    public String getTeleportDestinationLabel() {
        if (!hasTeleportLink()) return "-";
        if (level instanceof ServerLevel serverLevel) {
            TeleportCodeRegistry.TargetRef ref = TeleportCodeRegistry.lookup(
                    serverLevel.getServer(), selectedTeleportDestinationCode);
            if (ref != null) return destinationLabel(ref);
        }
        return selectedTeleportDestinationCode;
    }

    public String getSelectedTeleportDestinationCode() { return selectedTeleportDestinationCode; }

    public List<String> getTeleportDestinationCodes() { return List.copyOf(teleportDestinationCodes); }

    /**
     * Checks run in order: server side, teleport type and not temporary; a non-empty normalized
     * code; not this center's own code; an existing code is simply reselected; the 32-code limit;
     * and last the code must resolve to another non-temporary center. Success selects the new code
     * and cancels any channel.
     */
    public TeleportLinkResult addTeleportDestination(String rawCode) {
        if (!(level instanceof ServerLevel serverLevel)
                || !MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId) || temporary) {
            return TeleportLinkResult.NOT_FOUND;
        }
        String code = TeleportCodeRegistry.normalize(rawCode);
        if (code.isEmpty()) return TeleportLinkResult.INVALID_CODE;
        if (code.equals(getTeleportCode())) return TeleportLinkResult.SELF;
        if (teleportDestinationCodes.contains(code)) {
            selectedTeleportDestinationCode = code;
            clearTeleportChannel();
            setChangedAndSync();
            return TeleportLinkResult.ALREADY_LINKED;
        }
        if (teleportDestinationCodes.size() >= MAX_TELEPORT_DESTINATIONS) {
            return TeleportLinkResult.FULL;
        }
        TeleportCodeRegistry.ResolvedTarget target = TeleportCodeRegistry.resolve(serverLevel.getServer(), code);
        if (target == null || target.center() == this || target.center().isTemporary()) {
            return TeleportLinkResult.NOT_FOUND;
        }
        teleportDestinationCodes.add(code);
        selectedTeleportDestinationCode = code;
        clearTeleportChannel();
        setChangedAndSync();
        return TeleportLinkResult.ADDED;
    }

    /**
     * Only listed codes can be selected; switching cancels any running channel, while reselecting
     * the current code changes nothing and still returns true.
     */
    public boolean selectTeleportDestination(String rawCode) {
        String code = TeleportCodeRegistry.normalize(rawCode);
        if (code.isEmpty() || !teleportDestinationCodes.contains(code)) return false;
        if (!code.equals(selectedTeleportDestinationCode)) {
            selectedTeleportDestinationCode = code;
            clearTeleportChannel();
            setChangedAndSync();
        }
        return true;
    }

    /**
     * Removes a code; when it belongs to the stored older link that link is cleared too, and when
     * it was selected the first remaining code, or none, becomes the selection.
     */
    public boolean removeTeleportDestination(String rawCode) {
        String code = TeleportCodeRegistry.normalize(rawCode);
        if (code.isEmpty() || !teleportDestinationCodes.remove(code)) return false;
        if (teleportLinkedCenterId != null
                && code.equals(TeleportCodeRegistry.codeFor(teleportLinkedCenterId))) {
            clearLegacyTeleportLink();
        }
        if (code.equals(selectedTeleportDestinationCode)) {
            selectedTeleportDestinationCode = teleportDestinationCodes.isEmpty()
                    ? "" : teleportDestinationCodes.getFirst();
        }
        clearTeleportChannel();
        setChangedAndSync();
        return true;
    }

    /**
     * Lists destinations for the menu after re-registering this center. Codes the registry cannot
     * look up are shown with the code as label, zero energy cost and marked unavailable; the qi
     * cost is a fixed 100 for every entry.
     */
    public List<TeleportDestinationInfo> getTeleportDestinationInfo() {
        if (!(level instanceof ServerLevel serverLevel)
                || !MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)) {
            return List.of();
        }
        TeleportCodeRegistry.register(this);
        List<TeleportDestinationInfo> destinations = new ArrayList<>();
        for (String code : teleportDestinationCodes) {
            TeleportCodeRegistry.TargetRef ref = TeleportCodeRegistry.lookup(serverLevel.getServer(), code);
            if (ref == null) {
                destinations.add(new TeleportDestinationInfo(code, code, 100, 0L, false));
            } else {
                destinations.add(new TeleportDestinationInfo(code, destinationLabel(ref), 100,
                        TeleportCenterBehavior.energyCostPerEntity(this, ref.pos()), true));
            }
        }
        return List.copyOf(destinations);
    }

    /**
     * Format is "name · dimension @ x, y, z", with the dimension id as name when the label is
     * blank. Over 180 characters it becomes the first 177 plus "...", exactly 180 in total.
     */
    private static String destinationLabel(TeleportCodeRegistry.TargetRef ref) {
        String name = ref.label() == null || ref.label().isBlank() ? ref.dimension().toString() : ref.label();
        String label = name + " · " + ref.dimension() + " @ " + ref.pos().getX() + ", "
                + ref.pos().getY() + ", " + ref.pos().getZ();
        return label.length() <= MAX_TELEPORT_DESTINATION_LABEL_LENGTH
                ? label : label.substring(0, MAX_TELEPORT_DESTINATION_LABEL_LENGTH - 3) + "...";
    }

    /**
     * Makes two distinct loaded teleport centers each other's sole destination: both are
     * registered so their codes exist, their previous destinations, older links and channels are
     * cleared, then each adds and selects the other's code.
     */
    public void linkTeleportPair(MagicCenterBlockEntity other) {
        if (other == null || other == this || level == null || other.level == null
                || !MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)
                || !MagicCenterTypeRegistry.TELEPORT.equals(other.centerTypeId)) {
            return;
        }
        TeleportCodeRegistry.register(this);
        TeleportCodeRegistry.register(other);
        clearTeleportLinkLocal();
        other.clearTeleportLinkLocal();
        teleportDestinationCodes.add(other.getTeleportCode());
        selectedTeleportDestinationCode = other.getTeleportCode();
        other.teleportDestinationCodes.add(getTeleportCode());
        other.selectedTeleportDestinationCode = getTeleportCode();
        clearTeleportChannel();
        other.clearTeleportChannel();
        setChangedAndSync();
        other.setChangedAndSync();
    }

    public void cycleTeleportLinkMode() {
    }

    /**
     * Finds the center to teleport to. The registry is asked first, ignoring a result that points
     * at this center. Otherwise the older stored link is used only if the selected code is that
     * linked center's code: its chunk is loaded, the block entity must still be a teleport center
     * with the saved id, and it is then registered. Null when nothing matches.
     */
    public ResolvedTeleportTarget resolveTeleportTarget() {
        if (!(level instanceof ServerLevel sourceLevel) || !hasTeleportLink()) {
            return null;
        }
        TeleportCodeRegistry.ResolvedTarget resolved = TeleportCodeRegistry.resolve(
                sourceLevel.getServer(), selectedTeleportDestinationCode);
        if (resolved != null && resolved.center() != this) {
            return new ResolvedTeleportTarget(resolved.level(), resolved.center());
        }
        if (teleportLinkedDimension == null || teleportLinkedPos == null
                || teleportLinkedCenterId == null
                || !selectedTeleportDestinationCode.equals(TeleportCodeRegistry.codeFor(teleportLinkedCenterId))) {
            return null;
        }
        ServerLevel targetLevel = sourceLevel.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, teleportLinkedDimension));
        if (targetLevel == null) return null;
        // getChunkAt loads the chunk if needed so the block entity lookup below can find the
        // target.
        targetLevel.getChunkAt(teleportLinkedPos);
        BlockEntity targetEntity = targetLevel.getBlockEntity(teleportLinkedPos);
        if (!(targetEntity instanceof MagicCenterBlockEntity target)
                || !MagicCenterTypeRegistry.TELEPORT.equals(target.centerTypeId)
                || !teleportLinkedCenterId.equals(target.centerId)) {
            return null;
        }
        TeleportCodeRegistry.register(target);
        return new ResolvedTeleportTarget(targetLevel, target);
    }

    public void reconcileTeleportLinkAfterPlacement() {
        TeleportCodeRegistry.register(this);
    }

    /**
     * Removes this center's code from every destination the registry can resolve, then clears all
     * local link state. The list is copied so edits made by those calls cannot disturb the
     * iteration.
     */
    public void unlinkTeleportPair() {
        if (level instanceof ServerLevel serverLevel) {
            String ownCode = getTeleportCode();
            for (String code : List.copyOf(teleportDestinationCodes)) {
                TeleportCodeRegistry.ResolvedTarget target = TeleportCodeRegistry.resolve(serverLevel.getServer(), code);
                if (target != null) {
                    target.center().removeTeleportDestination(ownCode);
                }
            }
        }
        clearTeleportLinkLocal();
        setChangedAndSync();
    }

    private void clearTeleportLinkLocal() {
        clearLegacyTeleportLink();
        teleportDestinationCodes.clear();
        selectedTeleportDestinationCode = "";
        clearTeleportChannel();
    }

    private void clearLegacyTeleportLink() {
        teleportLinkedDimension = null;
        teleportLinkedPos = null;
        teleportLinkedCenterId = null;
        teleportSourceCenterId = null;
    }

    /**
     * Spherical test: squared distance from the block's center point to the entity, against radius
     * squared; null counts as outside.
     */
    public boolean isInsideRadius(Entity entity) {
        return entity != null && entity.position().distanceToSqr(centerPoint()) <= (double) radius * radius;
    }

    public boolean hasTeleportChannel() {
        return teleportChannelPlayer != null;
    }

    public UUID getTeleportChannelPlayer() {
        return teleportChannelPlayer;
    }

    public long getTeleportChannelStartTime() {
        return teleportChannelStartTime;
    }

    public int getTeleportChannelDurationTicks() {
        return teleportChannelDurationTicks;
    }

    public float getTeleportChannelStartHealth() {
        return teleportChannelStartHealth;
    }

    public int getTeleportChannelObservedHurtTime() {
        return teleportChannelObservedHurtTime;
    }

    /**
     * Stored clamped to zero.
     */
    public void observeTeleportHurtTime(int hurtTime) {
        teleportChannelObservedHurtTime = Math.max(0, hurtTime);
    }

    /**
     * Starts a channel and syncs; duration is at least 1 tick and hurt time at least 0.
     */
    public void beginTeleportChannel(UUID playerId, long startTime, int durationTicks,
                                     float startHealth, int observedHurtTime) {
        teleportChannelPlayer = playerId;
        teleportChannelStartTime = startTime;
        teleportChannelDurationTicks = Math.max(1, durationTicks);
        teleportChannelStartHealth = startHealth;
        teleportChannelObservedHurtTime = Math.max(0, observedHurtTime);
        setChangedAndSync();
    }

    /**
     * Returns early when already clear, so repeated calls from link edits do not cause extra
     * syncs.
     */
    public void clearTeleportChannel() {
        if (teleportChannelPlayer == null && teleportChannelStartTime < 0L
                && teleportChannelDurationTicks == 0) {
            return;
        }
        teleportChannelPlayer = null;
        teleportChannelStartTime = -1L;
        teleportChannelDurationTicks = 0;
        teleportChannelStartHealth = 0.0F;
        teleportChannelObservedHurtTime = 0;
        setChangedAndSync();
    }

    /**
     * Checks without changing anything whether stored energy plus the fuel stack covers the cost.
     * Zero cost or an infinite stone always passes. The stack is worth fuel value times count,
     * capped at Long.MAX_VALUE instead of overflowing.
     */
    public boolean hasTeleportEnergy(long requestedEnergy) {
        long cost = Math.max(0L, requestedEnergy);
        if (cost == 0L || hasInfiniteFuel()) {
            return true;
        }
        ItemStack storedFuel = fuelSlot.getStackInSlot(0);
        long fuelValue = CenterFuelController.fuelValue(storedFuel);
        long itemEnergy = fuelValue <= 0L ? 0L
                : fuelValue > Long.MAX_VALUE / storedFuel.getCount() ? Long.MAX_VALUE
                : fuelValue * storedFuel.getCount();
        return energy >= cost || itemEnergy >= cost - energy;
    }

    /**
     * Pays the cost from stored energy, turning spirit stones into energy as needed in one
     * extraction of ceil(missing / value): missing 250 at value 100 takes 3 stones, adds 300, and
     * after paying 250 leaves 50 stored. A zero value or empty extraction returns false.
     */
    public boolean consumeTeleportEnergy(long requestedEnergy) {
        long cost = Math.max(0L, requestedEnergy);
        if (cost == 0L || hasInfiniteFuel()) {
            return true;
        }
        if (!hasTeleportEnergy(cost)) {
            return false;
        }
        while (energy < cost) {
            ItemStack fuel = fuelSlot.getStackInSlot(0);
            int value = CenterFuelController.fuelValue(fuel);
            if (value <= 0) {
                return false;
            }
            long missing = cost - energy;
            int needed = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, (missing + value - 1L) / value));
            ItemStack consumed = fuelSlot.extractItem(0, needed, false);
            if (consumed.isEmpty()) {
                return false;
            }
            long added = (long) value * consumed.getCount();
            // Saturating add so energy cannot wrap past Long.MAX_VALUE.
            energy = added > Long.MAX_VALUE - energy ? Long.MAX_VALUE : energy + added;
        }
        energy -= cost;
        setChangedAndSync();
        return true;
    }

    public boolean isBlank() {
        return MagicCenterTypeRegistry.BLANK.equals(centerTypeId);
    }

    /**
     * On the server the type's behavior gives the base cost; elsewhere the radius-based base cost
     * is used. Both pass through the flag multiplier.
     */
    public int getCurrentFuelCostPerMinute() {
        if (level instanceof ServerLevel serverLevel) {
            CenterContext context = new CenterContext(serverLevel, worldPosition, getBlockState(), this);
            int baseCost = Math.max(0, getCenterType().behavior().getFuelCostPerMinute(context));
            return applyFormationFlagFuelMultiplier(baseCost);
        }
        return applyFormationFlagFuelMultiplier(CenterFuelController.baseRadiusCost(radius));
    }

    public int getRadius() { return radius; }

    /**
     * Acts only on a real change after normalizing, marking the circle cache dirty because the
     * scanned area changed.
     */
    public void setRadius(int requestedRadius) {
        int normalized = normalizeRadius(requestedRadius);
        if (radius != normalized) {
            radius = normalized;
            invalidatePassiveCache();
            setChangedAndSync();
        }
    }

    /**
     * Clamps to 3..303, then lowers an even result by one: 4 becomes 3, 10 becomes 9, 2 becomes 3
     * and 400 becomes 303.
     */
    public static int normalizeRadius(int requestedRadius) {
        int clamped = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, requestedRadius));
        return (clamped & 1) == 0 ? clamped - 1 : clamped;
    }

    /**
     * Collects block entities from loaded chunks whose X and Z lie within the radius as a square;
     * Y is not filtered, unloaded chunks are skipped rather than loaded, and a negative radius
     * acts as 0.
     */
    public static List<BlockEntity> getLoadedBlockEntitiesNear(Level level, BlockPos origin, int horizontalRadius) {
        int radius = Math.max(0, horizontalRadius);
        int minChunkX = Math.floorDiv(origin.getX() - radius, 16);
        int maxChunkX = Math.floorDiv(origin.getX() + radius, 16);
        int minChunkZ = Math.floorDiv(origin.getZ() - radius, 16);
        int maxChunkZ = Math.floorDiv(origin.getZ() + radius, 16);
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                for (BlockEntity blockEntity : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                    BlockPos blockPos = blockEntity.getBlockPos();
                    if (Math.abs(blockPos.getX() - origin.getX()) <= radius
                            && Math.abs(blockPos.getZ() - origin.getZ()) <= radius) {
                        blockEntities.add(blockEntity);
                    }
                }
            }
        }
        return blockEntities;
    }

    /**
     * Same search, keeping only magic center block entities.
     */
    public static List<MagicCenterBlockEntity> getLoadedCentersNear(Level level, BlockPos origin, int horizontalRadius) {
        List<MagicCenterBlockEntity> centers = new ArrayList<>();
        for (BlockEntity blockEntity : getLoadedBlockEntitiesNear(level, origin, horizontalRadius)) {
            if (blockEntity instanceof MagicCenterBlockEntity center) {
                centers.add(center);
            }
        }
        return centers;
    }

    public Vec3 centerPoint() {
        return Vec3.atCenterOf(worldPosition);
    }

    public long getEnergy() { return energy; }

    public void setEnergy(long energy) {
        this.energy = Math.max(0L, energy);
    }

    public long getFuelCostRemainder() { return fuelCostRemainder; }

    public void setFuelCostRemainder(long fuelCostRemainder) {
        this.fuelCostRemainder = Math.max(0L, fuelCostRemainder);
    }

    /**
     * Ignores non-positive amounts and adds at most the room left below Long.MAX_VALUE; marks
     * dirty without syncing clients.
     */
    public void addEnergy(long energy) {
        if (energy <= 0L) return;
        this.energy = Math.min(Long.MAX_VALUE, this.energy + Math.min(energy, Long.MAX_VALUE - this.energy));
        setChanged();
    }

    public float getBarrierHealth() {
        return barrierHealth;
    }

    /**
     * Only positive amounts; the sum is capped at Float.MAX_VALUE.
     */
    public void addBarrierHealth(float amount) {
        if (amount <= 0.0F) {
            return;
        }
        barrierHealth = Math.min(Float.MAX_VALUE, barrierHealth + amount);
        setChangedAndSync();
    }

    /**
     * Lets a forcefield center take a hit and returns whether it was absorbed. A temporary
     * forcefield blocks while active at no cost, and an infinite stone blocks everything.
     * Otherwise at least 1 damage is charged: spirit stones are taken one at a time into barrier
     * health until it covers the hit, and if the slot empties first the barrier collapses and the
     * hit is not blocked.
     */
    public boolean absorbBarrierDamage(float amount) {
        if (!(level instanceof ServerLevel serverLevel) || !MagicCenterTypeRegistry.FORCEFIELD.equals(centerTypeId)) {
            return false;
        }
        if (temporary) {
            return active;
        }
        if (hasInfiniteFuel()) {
            return true;
        }
        float remainingDamage = Math.max(1.0F, amount);
        while (barrierHealth < remainingDamage) {
            ItemStack reserveStone = fuelSlot.extractItem(0, 1, false);
            if (reserveStone.isEmpty()) {
                collapseBarrier(serverLevel);
                return false;
            }
            barrierHealth += (float) CenterFuelController.barrierHealthFor(reserveStone);
        }
        barrierHealth = Math.max(0.0F, barrierHealth - remainingDamage);
        setChangedAndSync();
        return true;
    }

    /**
     * Zeroes energy and health, makes a power 3 explosion at the center that breaks no blocks,
     * then reverts the center to blank through breakTransformation.
     */
    private void collapseBarrier(ServerLevel serverLevel) {
        active = false;
        energy = 0L;
        barrierHealth = 0.0F;
        Vec3 center = centerPoint();
        serverLevel.explode((Entity) null, center.x, center.y, center.z, 3.0F,
                Level.ExplosionInteraction.NONE);
        breakTransformation(serverLevel);
    }

    /**
     * Any stack in the fuel slot counts, without checking its value.
     */
    public boolean hasFuel() { return energy > 0L || !fuelSlot.getStackInSlot(0).isEmpty(); }

    public boolean hasInfiniteFuel() { return fuelSlot.getStackInSlot(0).is(ModItems.INFINITE_SPIRIT_STONE.get()); }

    public boolean isEnabled() { return enabled; }

    /**
     * Disabling also clears active at once instead of waiting for the next tick.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (!enabled) active = false;
        setChangedAndSync();
    }

    public boolean isActive() { return active; }

    public boolean isParticlesEnabled() { return particlesEnabled; }

    public boolean hasAuthorizedPlayerInside() { return authorizedPlayerInside; }

    public long getAuthorizedEntryGameTime() { return authorizedEntryGameTime; }

    public void setParticlesEnabled(boolean particlesEnabled) {
        if (this.particlesEnabled == particlesEnabled) return;
        this.particlesEnabled = particlesEnabled;
        setChangedAndSync();
    }

    public int getGlyphColor() { return glyphColor; }

    /**
     * Keeps only the RGB bits; any alpha is discarded.
     */
    public void setGlyphColor(int glyphColor) {
        int normalized = glyphColor & 0xFFFFFF;
        if (this.glyphColor == normalized) return;
        this.glyphColor = normalized;
        setChangedAndSync();
    }

    public UUID getOwnerUuid() { return ownerUuid; }

    /**
     * Owner's current name when online, otherwise the UUID string; "-" when there is no owner.
     */
    public String getOwnerDisplayLabel() {
        if (ownerUuid == null) return "-";
        if (level instanceof ServerLevel serverLevel) {
            ServerPlayer owner = serverLevel.getServer().getPlayerList().getPlayer(ownerUuid);
            if (owner != null) return owner.getGameProfile().getName();
        }
        return ownerUuid.toString();
    }

    /**
     * Only the first owner is accepted; later calls and null are ignored. Claiming clears
     * controllers and both blacklists.
     */
    public void setOwnerUuid(UUID ownerUuid) {
        if (this.ownerUuid != null || ownerUuid == null) return;
        this.ownerUuid = ownerUuid;
        controllerPlayers.clear();
        excludedPlayers.clear();
        legacyExcludedNames.clear();
        setChangedAndSync();
    }

    public boolean isOwner(Player player) {
        return ownerUuid != null && ownerUuid.equals(player.getUUID());
    }

    /**
     * Checks controller status and keeps labels current. The owner is never a controller, and a
     * stale owner entry is removed. When the player's name differs from the saved label, other
     * entries holding that name ignoring case fall back to their UUID string before this entry
     * takes it, keeping labels unique.
     */
    public boolean isController(Player player) {
        UUID playerUuid = player.getUUID();
        if (isOwner(player)) {
            if (controllerPlayers.remove(playerUuid) != null) setChanged();
            return false;
        }
        String savedName = controllerPlayers.get(playerUuid);
        if (savedName == null) return false;

        String currentName = player.getGameProfile().getName();
        if (!currentName.equals(savedName)) {
            controllerPlayers.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(playerUuid)
                            && entry.getValue().equalsIgnoreCase(currentName))
                    .forEach(entry -> entry.setValue(entry.getKey().toString()));
            controllerPlayers.put(playerUuid, currentName);
            setChanged();
        }
        return true;
    }

    public Set<UUID> getControllerPlayers() { return Set.copyOf(controllerPlayers.keySet()); }

    /**
     * Display labels, refreshed from live names on the server first; blank labels show the UUID.
     */
    public Set<String> getControllerWhitelist() {
        if (level instanceof ServerLevel serverLevel) {
            refreshControllerNames(serverLevel);
        }
        Set<String> labels = new HashSet<>();
        controllerPlayers.forEach((uuid, name) -> labels.add(
                name == null || name.isBlank() ? uuid.toString() : name));
        return labels;
    }

    /**
     * Updates each label to the online name, else the profile cache name, else keeps it. Invalid
     * names are skipped, and a name another entry already holds ignoring case is not taken. Values
     * are edited through entry.setValue, which leaves the map's keys untouched during iteration.
     */
    private void refreshControllerNames(ServerLevel serverLevel) {
        boolean changed = false;
        for (Map.Entry<UUID, String> entry : controllerPlayers.entrySet()) {
            ServerPlayer online = serverLevel.getServer().getPlayerList().getPlayer(entry.getKey());
            String currentName = online == null
                    ? serverLevel.getServer().getProfileCache().get(entry.getKey())
                    .map(GameProfile::getName).orElse(entry.getValue())
                    : online.getGameProfile().getName();
            if (!isValidPlayerName(currentName)) continue;
            if (!currentName.equals(entry.getValue()) && controllerPlayers.entrySet().stream()
                    .noneMatch(other -> !other.getKey().equals(entry.getKey())
                            && other.getValue().equalsIgnoreCase(currentName))) {
                entry.setValue(currentName);
                changed = true;
            }
        }
        if (changed) setChanged();
    }

    /**
     * Adds a controller by name, server only, resolving it to a profile from online players or the
     * profile cache. Refused when unresolved, the owner, already a controller by UUID or by name
     * ignoring case, or when 16 controllers exist. The stored label prefers the profile's own
     * name.
     */
    public boolean addController(String name) {
        if (!isValidPlayerName(name)) return false;
        String normalizedName = name.trim();
        if (level instanceof ServerLevel serverLevel) {
            refreshControllerNames(serverLevel);
            ServerPlayer online = serverLevel.getServer().getPlayerList().getPlayerByName(normalizedName);
            GameProfile profile = online == null
                    ? serverLevel.getServer().getProfileCache().get(normalizedName).orElse(null)
                    : online.getGameProfile();
            if (profile == null || profile.getId() == null || profile.getId().equals(ownerUuid)
                    || controllerPlayers.containsKey(profile.getId()) || controllerPlayers.values().stream()
                    .anyMatch(savedName -> savedName.equalsIgnoreCase(normalizedName))
                    || controllerPlayers.size() >= MAX_CONTROLLER_PLAYERS) {
                return false;
            }
            String profileName = profile.getName();
            controllerPlayers.put(profile.getId(), profileName == null || profileName.isBlank()
                    ? normalizedName : profileName);
            setChangedAndSync();
            return true;
        }
        return false;
    }

    /**
     * Accepts a UUID string or a name of up to 64 characters. A name is resolved through online
     * players and the profile cache; failing that, a saved label matching ignoring case is used.
     * Returns whether an entry was removed.
     */
    public boolean removeController(String name) {
        if (name == null || name.isBlank() || name.length() > 64) return false;
        String normalizedName = name.trim();
        UUID controllerUuid = null;
        try {
            controllerUuid = UUID.fromString(normalizedName);
        } catch (IllegalArgumentException ignored) {
        }
        if (controllerUuid == null && level instanceof ServerLevel serverLevel) {
            refreshControllerNames(serverLevel);
            ServerPlayer online = serverLevel.getServer().getPlayerList().getPlayerByName(normalizedName);
            GameProfile profile = online == null
                    ? serverLevel.getServer().getProfileCache().get(normalizedName).orElse(null)
                    : online.getGameProfile();
            if (profile != null && controllerPlayers.containsKey(profile.getId())) {
                controllerUuid = profile.getId();
            }
        }
        if (controllerUuid == null) {
            controllerUuid = controllerPlayers.entrySet().stream()
                    .filter(entry -> entry.getValue().equalsIgnoreCase(normalizedName))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        }
        boolean changed = controllerUuid != null && controllerPlayers.remove(controllerUuid) != null;
        if (changed) setChangedAndSync();
        return changed;
    }

    /**
     * 1 to 16 letters, digits or underscores after trimming; the same rule gates every stored
     * name.
     */
    private static boolean isValidPlayerName(String name) {
        if (name == null) return false;
        String trimmed = name.trim();
        return trimmed.length() >= 1 && trimmed.length() <= 16 && trimmed.matches("[A-Za-z0-9_]+");
    }

    /**
     * First element equal to target ignoring case, or null.
     */
    private static String findIgnoreCase(Set<String> values, String target) {
        return target == null ? null : values.stream()
                .filter(value -> value.equalsIgnoreCase(target)).findFirst().orElse(null);
    }

    /**
     * Online name, else a valid cached profile name, else the UUID string; off the server it is
     * the UUID string.
     */
    private String resolvePlayerLabel(UUID uuid) {
        if (level instanceof ServerLevel serverLevel) {
            ServerPlayer online = serverLevel.getServer().getPlayerList().getPlayer(uuid);
            return online != null ? online.getGameProfile().getName()
                    : serverLevel.getServer().getProfileCache().get(uuid).map(GameProfile::getName)
                    .filter(MagicCenterBlockEntity::isValidPlayerName).orElse(uuid.toString());
        }
        return uuid.toString();
    }

    /**
     * Writes controllers and the blacklist in two forms: entries with UUID and, when valid, a
     * name; and plain name lists under ControllerWhitelist and BlacklistedPlayerNames. Blacklist
     * names are deduplicated ignoring case across UUID entries and legacy names, so each appears
     * once.
     */
    private void saveAccessLists(CompoundTag tag) {
        ListTag controllers = new ListTag();
        ListTag controllerNames = new ListTag();
        for (Map.Entry<UUID, String> controller : controllerPlayers.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("UUID", controller.getKey());
            String name = controller.getValue();
            if (!isValidPlayerName(name)) name = resolvePlayerLabel(controller.getKey());
            if (isValidPlayerName(name)) {
                entry.putString("Name", name);
                controllerNames.add(StringTag.valueOf(name));
            }
            controllers.add(entry);
        }
        tag.put("ControllerPlayers", controllers);
        tag.put("ControllerWhitelist", controllerNames);

        ListTag excluded = new ListTag();
        ListTag blacklistedNames = new ListTag();
        Set<String> savedNames = new HashSet<>();
        for (UUID uuid : excludedPlayers) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("UUID", uuid);
            String name = resolvePlayerLabel(uuid);
            if (isValidPlayerName(name)) {
                entry.putString("Name", name);
                if (findIgnoreCase(savedNames, name) == null) {
                    savedNames.add(name);
                    blacklistedNames.add(StringTag.valueOf(name));
                }
            }
            excluded.add(entry);
        }
        tag.put("ExcludedPlayers", excluded);
        ListTag legacy = new ListTag();
        for (String name : legacyExcludedNames) {
            legacy.add(StringTag.valueOf(name));
            if (findIgnoreCase(savedNames, name) == null) {
                savedNames.add(name);
                blacklistedNames.add(StringTag.valueOf(name));
            }
        }
        tag.put("LegacyExcludedNames", legacy);
        tag.put("BlacklistedPlayerNames", blacklistedNames);
    }

    /**
     * Reads the access lists back under the same limits. Controllers stop at 16 and skip the owner
     * and duplicates, and a label clashing with an earlier one ignoring case becomes the UUID
     * string; ownerUuid must be loaded first for the owner check. Names attached to excluded UUIDs
     * are remembered so the name-only lists do not add them again as legacy entries.
     */
    private void loadAccessLists(CompoundTag tag) {
        controllerPlayers.clear();
        ListTag controllers = tag.getList("ControllerPlayers", Tag.TAG_COMPOUND);
        for (int i = 0; i < controllers.size() && controllerPlayers.size() < MAX_CONTROLLER_PLAYERS; i++) {
            CompoundTag entry = controllers.getCompound(i);
            if (!entry.hasUUID("UUID")) continue;
            UUID uuid = entry.getUUID("UUID");
            if (uuid.equals(ownerUuid) || controllerPlayers.containsKey(uuid)) continue;
            String name = entry.getString("Name");
            if (!isValidPlayerName(name)) name = resolvePlayerLabel(uuid);
            String proposedLabel = name;
            String label = controllerPlayers.values().stream()
                    .anyMatch(existing -> existing.equalsIgnoreCase(proposedLabel)) ? uuid.toString() : proposedLabel;
            controllerPlayers.put(uuid, label);
        }

        excludedPlayers.clear();
        legacyExcludedNames.clear();
        Set<String> loadedNames = new HashSet<>();
        ListTag excluded = tag.getList("ExcludedPlayers", Tag.TAG_COMPOUND);
        for (int i = 0; i < excluded.size() && excludedPlayers.size() < MAX_BLACKLISTED_PLAYERS; i++) {
            CompoundTag entry = excluded.getCompound(i);
            if (entry.hasUUID("UUID")) excludedPlayers.add(entry.getUUID("UUID"));
            String name = entry.getString("Name");
            if (isValidPlayerName(name)) loadedNames.add(name);
        }
        // Legacy names fill the room left by UUID entries; "blacklistedPlayers" is an older key
        // for the same kind of list.
        readPlayerNameSet(tag.getList("LegacyExcludedNames", Tag.TAG_STRING),
                legacyExcludedNames, MAX_BLACKLISTED_PLAYERS - excludedPlayers.size(), loadedNames);
        readPlayerNameSet(tag.getList("blacklistedPlayers", Tag.TAG_STRING),
                legacyExcludedNames, MAX_BLACKLISTED_PLAYERS - excludedPlayers.size(), loadedNames);
        // The plain name list is read only when no UUID entries were saved, with nothing ignored
        // and the full limit.
        if (excluded.isEmpty()) {
            readPlayerNameSet(tag.getList("BlacklistedPlayerNames", Tag.TAG_STRING),
                    legacyExcludedNames, MAX_BLACKLISTED_PLAYERS, Set.of());
        }
    }

    /**
     * A legacy name matching the player ignoring case is moved to the UUID set on the spot, which
     * saves and syncs.
     */
    public boolean isPlayerExcluded(Player player) {
        if (excludedPlayers.contains(player.getUUID())) return true;
        String legacyName = findIgnoreCase(legacyExcludedNames, player.getGameProfile().getName());
        if (legacyName == null) return false;
        legacyExcludedNames.remove(legacyName);
        excludedPlayers.add(player.getUUID());
        setChangedAndSync();
        return true;
    }

    public Set<UUID> getExcludedPlayers() { return Set.copyOf(excludedPlayers); }

    /**
     * Legacy names plus a resolved label for each excluded UUID.
     */
    public Set<String> getBlacklistedPlayers() {
        Set<String> labels = new HashSet<>(legacyExcludedNames);
        for (UUID uuid : excludedPlayers) labels.add(resolvePlayerLabel(uuid));
        return labels;
    }

    /**
     * The 64 limit counts UUIDs and legacy names together; false for null, a full list or a UUID
     * already present.
     */
    public boolean addExcludedPlayer(UUID uuid) {
        boolean changed = uuid != null && excludedPlayers.size() + legacyExcludedNames.size()
                < MAX_BLACKLISTED_PLAYERS && excludedPlayers.add(uuid);
        if (changed) setChangedAndSync();
        return changed;
    }

    public boolean removeExcludedPlayer(UUID uuid) {
        boolean changed = uuid != null && excludedPlayers.remove(uuid);
        if (changed) setChangedAndSync();
        return changed;
    }

    /**
     * Blacklists by name, server only, after resolving it to a profile; an already excluded UUID
     * or an existing legacy entry with that name is refused.
     */
    public boolean addBlacklistedPlayer(String name) {
        if (!isValidPlayerName(name)
                || excludedPlayers.size() + legacyExcludedNames.size() >= MAX_BLACKLISTED_PLAYERS) {
            return false;
        }
        if (!(level instanceof ServerLevel serverLevel)) return false;
        String trimmedName = name.trim();
        ServerPlayer online = serverLevel.getServer().getPlayerList().getPlayerByName(trimmedName);
        GameProfile profile = online == null
                ? serverLevel.getServer().getProfileCache().get(trimmedName).orElse(null)
                : online.getGameProfile();
        if (profile == null || profile.getId() == null
                || excludedPlayers.contains(profile.getId())
                || findIgnoreCase(legacyExcludedNames, trimmedName) != null) {
            return false;
        }
        boolean changed = excludedPlayers.add(profile.getId());
        if (changed) setChangedAndSync();
        return changed;
    }

    /**
     * Tries every reading of the input: a UUID string, a player resolved by name, and a legacy
     * name ignoring case; succeeds when any of them removed something.
     */
    public boolean removeBlacklistedPlayer(String name) {
        String normalizedName = name == null ? "" : name.trim();
        boolean changed = false;
        try {
            changed = excludedPlayers.remove(UUID.fromString(normalizedName));
        } catch (IllegalArgumentException ignored) {
        }
        if (level instanceof ServerLevel serverLevel) {
            ServerPlayer online = serverLevel.getServer().getPlayerList().getPlayerByName(normalizedName);
            GameProfile profile = online == null && isValidPlayerName(normalizedName)
                    ? serverLevel.getServer().getProfileCache().get(normalizedName).orElse(null)
                    : online == null ? null : online.getGameProfile();
            if (profile != null) changed |= excludedPlayers.remove(profile.getId());
        }
        String legacyName = findIgnoreCase(legacyExcludedNames, normalizedName);
        if (legacyName != null) changed |= legacyExcludedNames.remove(legacyName);
        if (changed) setChangedAndSync();
        return changed;
    }

    public boolean isAllowHostileMobs() { return allowHostileMobs; }

    /**
     * Saved but not pushed to clients; the menu gets the value when it is opened.
     */
    public void setAllowHostileMobs(boolean allowHostileMobs) {
        if (this.allowHostileMobs == allowHostileMobs) return;
        this.allowHostileMobs = allowHostileMobs;
        setChanged();
    }

    public boolean isAllowPassiveMobs() { return allowPassiveMobs; }

    public void setAllowPassiveMobs(boolean allowPassiveMobs) {
        if (this.allowPassiveMobs == allowPassiveMobs) return;
        this.allowPassiveMobs = allowPassiveMobs;
        setChanged();
    }

    /**
     * Players are affected unless blacklisted; Enemy mobs follow the hostile toggle and every
     * other living entity the passive toggle.
     */
    public boolean isAffectedByCircle(LivingEntity entity) {
        if (entity instanceof Player player) return !isPlayerExcluded(player);
        return entity instanceof Enemy ? allowHostileMobs : allowPassiveMobs;
    }

    public String getCustomNameText() { return customName; }

    /**
     * Null becomes empty and surrounding whitespace is stripped.
     */
    public void setCustomNameText(String customName) {
        this.customName = customName == null ? "" : customName.strip();
        setChanged();
    }

    public CircleCounts getPassiveCircleCounts() { return passiveCircleCounts; }

    public void invalidatePassiveCache() { passiveCacheDirty = true; }

    /**
     * Recounts magic circles around a blank center, or zeroes the counts for a typed one. Unless
     * forced, the scan is skipped while the cache is clean and the last scan was under 100 ticks
     * ago. A circle counts when within 3 blocks vertically and inside the sphere of the radius,
     * measured between block centers.
     */
    public void refreshPassiveCircleCacheIfNeeded(boolean force) {
        if (!isBlank() || level == null) {
            passiveCircleCounts = CircleCounts.ZERO;
            return;
        }
        long gameTime = level.getGameTime();
        if (!force && !passiveCacheDirty && gameTime - lastPassiveScan < CACHE_VALIDATION_TICKS) {
            return;
        }
        int attack = 0;
        int defense = 0;
        int regeneration = 0;
        double radiusSquared = (double) radius * radius;
        for (BlockEntity blockEntity : getLoadedBlockEntitiesNear(level, worldPosition, radius)) {
            BlockPos scanPos = blockEntity.getBlockPos();
            if (Math.abs(scanPos.getY() - worldPosition.getY()) > 3
                    || Vec3.atCenterOf(scanPos).distanceToSqr(centerPoint()) > radiusSquared) {
                continue;
            }
            BlockState state = blockEntity.getBlockState();
            if (!state.is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) continue;
            switch (state.getValue(MagicCircleBlock.CIRCLE_TYPE)) {
                case ATTACK -> attack++;
                case DEFENSE -> defense++;
                case REGENERATION -> regeneration++;
                default -> {
                }
            }
        }
        passiveCircleCounts = new CircleCounts(attack, defense, regeneration);
        passiveCacheDirty = false;
        lastPassiveScan = gameTime;
        setChanged();
    }

    /**
     * For a changed circle, every blank center within MAX_RADIUS horizontally, within 3 blocks
     * vertically and whose own radius covers the circle gets its cache marked dirty, so its next
     * scan sees the change.
     */
    public static void invalidateNearbyBlankCenters(Level level, BlockPos circlePos) {
        if (level.isClientSide) return;
        for (MagicCenterBlockEntity center : getLoadedCentersNear(level, circlePos, MAX_RADIUS)) {
            if (Math.abs(center.worldPosition.getY() - circlePos.getY()) <= 3 && center.isBlank()
                    && Vec3.atCenterOf(circlePos).distanceToSqr(center.centerPoint())
                    <= (double) center.radius * center.radius) {
                center.invalidatePassiveCache();
            }
        }
    }

    public ItemStackHandler getFuelSlot() { return fuelSlot; }

    public ItemStackHandler getReforgeWeaponSlot() { return reforgeWeaponSlot; }

    public ItemStackHandler getOctagonGrid() { return octagonGrid; }

    public int countDurationFlags() { return countFlags(ModItems.DURATION_FLAG.get()); }

    public int countAmplifierFlags() { return countFlags(ModItems.AMPLIFIER_FLAG.get()); }

    public int countSpiritGatheringFlags() {
        return countFlags(ModItems.SPIRIT_GATHERING_FLAG.get());
    }

    public int countHasteFlags() {
        return countFlags(ModItems.HASTE_FLAG.get());
    }

    public int countQiReturnFlags() {
        return countFlags(ModItems.QI_RETURN_FLAG.get());
    }

    /**
     * Sums stack sizes of every item accepted as a formation flag across all grid slots.
     */
    public int countFormationFlags() {
        int count = 0;
        for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
            ItemStack stack = octagonGrid.getStackInSlot(slot);
            if (ModItems.isFormationFlag(stack.getItem())) count += stack.getCount();
        }
        return count;
    }

    /**
     * Scales a fuel cost by the flags. Each formation flag beyond the gathering-flag count
     * multiplies by 1.5 rounded up, each haste flag by 1.3 rounded up, and each gathering flag by
     * 0.75 rounded down but at least 1. Base 10 with one ordinary, one haste and one gathering
     * flag goes 10, 15, 20 (204 / 10), 15. Results cap at Integer.MAX_VALUE, and a base of 0 stays
     * 0.
     */
    private int applyFormationFlagFuelMultiplier(int baseCost) {
        long adjustedCost = Math.max(0, baseCost);
        if (adjustedCost == 0L) return 0;
        int gatheringFlags = countSpiritGatheringFlags();
        int normalCostFlags = Math.max(0, countFormationFlags() - gatheringFlags);
        for (int i = 0; i < normalCostFlags; i++) {
            adjustedCost = (adjustedCost * 3L + 1L) / 2L;
            if (adjustedCost >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        for (int i = 0; i < countHasteFlags(); i++) {
            adjustedCost = (adjustedCost * 13L + 9L) / 10L;
            if (adjustedCost >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        for (int i = 0; i < gatheringFlags; i++) {
            adjustedCost = Math.max(1L, adjustedCost * 3L / 4L);
        }
        return (int) Math.min(Integer.MAX_VALUE, adjustedCost);
    }

    /**
     * Each haste flag divides the interval by 1.3, rounded and never below 1: 20 becomes 15 with
     * one flag and 12 with two.
     */
    public int adjustedTriggerInterval(int baseTicks) {
        int interval = Math.max(1, baseTicks);
        for (int i = 0; i < countHasteFlags(); i++) {
            interval = Math.max(1, (int) Math.round(interval / 1.30));
        }
        return interval;
    }

    /**
     * True on game times that are multiples of the adjusted interval.
     */
    public boolean shouldTriggerEvery(long gameTime, int baseTicks) {
        return gameTime % adjustedTriggerInterval(baseTicks) == 0L;
    }

    public int getQiReturnAmount() {
        return countQiReturnFlags() * 10;
    }

    /**
     * One attack plus one per amplifier flag.
     */
    public int getAttackCount() { return 1 + countAmplifierFlags(); }

    public boolean hasFormationFlags() { return countFormationFlags() > 0; }

    /**
     * Out-of-range slots and non-flag items give an empty stack.
     */
    public ItemStack getFormationFlagForRender(int slot) {
        if (slot < 0 || slot >= octagonGrid.getSlots()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = octagonGrid.getStackInSlot(slot);
        return ModItems.isFormationFlag(stack.getItem()) ? stack : ItemStack.EMPTY;
    }

    private int countFlags(Item flagItem) {
        int count = 0;
        for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
            ItemStack stack = octagonGrid.getStackInSlot(slot);
            if (stack.is(flagItem)) count += stack.getCount();
        }
        return count;
    }

    public ItemStack getReforgeWeapon() {
        return reforgeWeaponSlot.getStackInSlot(0);
    }

    /**
     * Lowers damage, not below 0, on a copy that is set back into the slot so the handler's change
     * callback saves and syncs. Does nothing for non-positive amounts or an empty, undamaged or
     * non-damageable item.
     */
    public void repairReforgeWeapon(int amount) {
        ItemStack weapon = reforgeWeaponSlot.getStackInSlot(0);
        if (amount <= 0 || weapon.isEmpty() || !weapon.isDamageableItem() || !weapon.isDamaged()) {
            return;
        }
        ItemStack repaired = weapon.copy();
        repaired.setDamageValue(Math.max(0, repaired.getDamageValue() - amount));
        reforgeWeaponSlot.setStackInSlot(0, repaired);
    }

    @Override
    public Component getDisplayName() {
        return customName.isBlank()
                ? Component.translatable(getCenterType().translationKey())
                : Component.literal(customName);
    }

    /**
     * Writes the center id, destination list and, when valid, the selection. The older link
     * compound is written only when dimension, position and linked id are all present.
     */
    private void saveCenterIdentityAndTeleportLink(CompoundTag tag) {
        tag.putUUID("CenterId", centerId);
        ListTag destinations = new ListTag();
        for (String code : teleportDestinationCodes) destinations.add(StringTag.valueOf(code));
        tag.put("TeleportDestinations", destinations);
        if (hasTeleportLink()) tag.putString("SelectedTeleportDestination", selectedTeleportDestinationCode);
        if (teleportLinkedDimension != null && teleportLinkedPos != null && teleportLinkedCenterId != null) {
            CompoundTag link = new CompoundTag();
            link.putString("Dimension", teleportLinkedDimension.toString());
            link.putLong("Pos", teleportLinkedPos.asLong());
            link.putUUID("CenterId", teleportLinkedCenterId);
            if (teleportSourceCenterId != null) {
                link.putUUID("SourceCenterId", teleportSourceCenterId);
            }
            tag.put("TeleportLink", link);
        }
    }

    /**
     * centerId is restored first because getTeleportCode, used below to reject this center's own
     * code, derives from it; a missing id gets a fresh random one. Loaded codes are normalized,
     * and empty, own and duplicate codes are dropped, up to 32.
     */
    private void loadCenterIdentityAndTeleportLink(CompoundTag tag) {
        centerId = tag.hasUUID("CenterId") ? tag.getUUID("CenterId") : UUID.randomUUID();
        teleportLinkedDimension = null;
        teleportLinkedPos = null;
        teleportLinkedCenterId = null;
        teleportSourceCenterId = null;
        teleportDestinationCodes.clear();
        selectedTeleportDestinationCode = "";
        ListTag destinations = tag.getList("TeleportDestinations", Tag.TAG_STRING);
        for (int index = 0; index < destinations.size()
                && teleportDestinationCodes.size() < MAX_TELEPORT_DESTINATIONS; index++) {
            String code = TeleportCodeRegistry.normalize(destinations.getString(index));
            if (!code.isEmpty() && !code.equals(getTeleportCode())
                    && !teleportDestinationCodes.contains(code)) {
                teleportDestinationCodes.add(code);
            }
        }
        String selected = TeleportCodeRegistry.normalize(tag.getString("SelectedTeleportDestination"));
        if (teleportDestinationCodes.contains(selected)) {
            selectedTeleportDestinationCode = selected;
        }
        if (!tag.contains("TeleportLink", Tag.TAG_COMPOUND)) {
            normalizeSelectedTeleportDestination();
            return;
        }
        CompoundTag link = tag.getCompound("TeleportLink");
        ResourceLocation dimension = ResourceLocation.tryParse(link.getString("Dimension"));
        if (dimension == null || !link.contains("Pos", Tag.TAG_LONG) || !link.hasUUID("CenterId")) {
            normalizeSelectedTeleportDestination();
            return;
        }
        teleportLinkedDimension = dimension;
        teleportLinkedPos = BlockPos.of(link.getLong("Pos"));
        teleportLinkedCenterId = link.getUUID("CenterId");
        teleportSourceCenterId = link.hasUUID("SourceCenterId")
                ? link.getUUID("SourceCenterId") : null;
        // An older link becomes a destination only when no codes were loaded and the link's source
        // is unset or this center.
        if (teleportDestinationCodes.isEmpty()
                && (teleportSourceCenterId == null || centerId.equals(teleportSourceCenterId))) {
            teleportDestinationCodes.add(TeleportCodeRegistry.codeFor(teleportLinkedCenterId));
        }
        normalizeSelectedTeleportDestination();
    }

    /**
     * Falls back to the first destination, or empty, when the selection is not in the list.
     */
    private void normalizeSelectedTeleportDestination() {
        if (!teleportDestinationCodes.contains(selectedTeleportDestinationCode)) {
            selectedTeleportDestinationCode = teleportDestinationCodes.isEmpty()
                    ? "" : teleportDestinationCodes.getFirst();
        }
    }

    /**
     * Serializes menu state for the client; whatever reads it must read these fields in exactly
     * this order and encoding. It includes derived values such as the current fuel cost, owner
     * label and per-destination costs, and whether the viewing menu may control the center or
     * manage controllers.
     */
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(worldPosition);
        buffer.writeBoolean(allowHostileMobs);
        buffer.writeBoolean(allowPassiveMobs);
        buffer.writeCollection(getBlacklistedPlayers(), (buf, name) -> buf.writeUtf(name));
        buffer.writeBoolean(particlesEnabled);
        buffer.writeInt(glyphColor);
        buffer.writeResourceLocation(centerTypeId);
        buffer.writeVarInt(radius);
        buffer.writeVarLong(energy);
        buffer.writeFloat(barrierHealth);
        buffer.writeBoolean(enabled);
        buffer.writeBoolean(active);
        buffer.writeVarInt(getCurrentFuelCostPerMinute());
        buffer.writeVarInt(passiveCircleCounts.attack());
        buffer.writeVarInt(passiveCircleCounts.defense());
        buffer.writeVarInt(passiveCircleCounts.regeneration());
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) buffer.writeUUID(ownerUuid);
        buffer.writeUtf(getOwnerDisplayLabel());
        buffer.writeCollection(excludedPlayers, (buf, uuid) -> buf.writeUUID(uuid));
        buffer.writeCollection(getControllerWhitelist(), (buf, name) -> buf.writeUtf(name));
        buffer.writeBoolean(menu instanceof CenterFuelMenu fuelMenu && fuelMenu.canControlCenter());
        buffer.writeBoolean(menu instanceof CenterFuelMenu fuelMenu && fuelMenu.canManageControllers());
        buffer.writeVarInt(getTeleportLinkMode());
        buffer.writeUtf(getTeleportDestinationLabel());
        buffer.writeUtf(getTeleportCode());
        buffer.writeUtf(getSelectedTeleportDestinationCode());
        List<TeleportDestinationInfo> destinations = getTeleportDestinationInfo();
        buffer.writeVarInt(destinations.size());
        for (TeleportDestinationInfo destination : destinations) {
            buffer.writeUtf(destination.code());
            buffer.writeUtf(destination.label());
            buffer.writeVarInt(destination.qiCost());
            buffer.writeVarLong(destination.energyCost());
            buffer.writeBoolean(destination.available());
        }
    }

    /**
     * Builds the server-side menu with the live item handlers plus a snapshot of settings and this
     * player's permissions, then binds it to this center.
     */
    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        CenterFuelMenu menu = new CenterFuelMenu(id, inventory, fuelSlot, reforgeWeaponSlot, octagonGrid,
                ContainerLevelAccess.create(level, worldPosition), worldPosition,
                allowHostileMobs, allowPassiveMobs, getBlacklistedPlayers(), glyphColor, centerTypeId,
                radius, CenterFuelMenu.energyData(this), barrierHealth, enabled, active, getCurrentFuelCostPerMinute(),
                passiveCircleCounts, ownerUuid,
                excludedPlayers, getControllerWhitelist(),
                CenterTargetPolicy.canEdit(this, player),
                CenterTargetPolicy.canManageControllers(this, player),
                getTeleportLinkMode(), getTeleportDestinationLabel(),
                getTeleportCode(), getSelectedTeleportDestinationCode(),
                getTeleportDestinationInfo());
        menu.bindCenter(this);
        return menu;
    }

    /**
     * Full save. Temporary, trap and migration state are kept here but left out of the client tag,
     * and the circle snapshot and any pending transformation are stored so breaking or recovery
     * still works after a reload.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("DataVersion", DATA_VERSION);
        tag.putString("CenterType", centerTypeId.toString());
        if (unknownRecoveryType != null) {
            tag.putString("UnknownRecoveryType", unknownRecoveryType.toString());
        }
        tag.putInt("Radius", radius);
        tag.putLong("Energy", energy);
        tag.putLong("FuelCostRemainder", fuelCostRemainder);
        tag.putFloat("BarrierHealth", barrierHealth);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putBoolean("ParticlesEnabled", particlesEnabled);
        tag.putInt("GlyphColor", glyphColor);
        tag.putBoolean("AllowHostileMobs", allowHostileMobs);
        tag.putBoolean("AllowPassiveMobs", allowPassiveMobs);
        tag.putString("CustomNameText", customName);
        tag.putInt("LegacyComboMigrationVersion", legacyComboMigrationVersion);
        tag.putBoolean("Temporary", temporary);
        tag.putLong("TemporaryExpiresAt", temporaryExpiresAt);
        tag.putBoolean("StructureTrap", structureTrap);
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        saveCenterIdentityAndTeleportLink(tag);
        saveAccessLists(tag);
        tag.put("FuelInventory", fuelSlot.serializeNBT(registries));
        tag.put("ReforgeInventory", reforgeWeaponSlot.serializeNBT(registries));
        tag.put("OctagonGridInventory", octagonGrid.serializeNBT(registries));

        ListTag savedCircles = new ListTag();
        for (ConsumedCircle circle : transformationCircles) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", circle.pos().asLong());
            entry.putString("Type", circle.type().getSerializedName());
            savedCircles.add(entry);
        }
        tag.put("TransformationCircles", savedCircles);
        if (pendingTransformation != null) {
            CompoundTag pending = new CompoundTag();
            pending.putString("OutputType", pendingTransformation.outputType().toString());
            ListTag positions = new ListTag();
            for (BlockPos pos : pendingTransformation.consumedPositions()) {
                positions.add(LongTag.valueOf(pos.asLong()));
            }
            pending.put("ConsumedPositions", positions);
            tag.put("PendingTransformation", pending);
        }
    }

    /**
     * Loads full state, accepting older key names. A registered CenterType is used as is; an
     * unregistered one makes the center blank and is kept as unknownRecoveryType; a missing or
     * unparsable one leaves the current type.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        int dataVersion = tag.getInt("DataVersion");
        ResourceLocation loadedType = ResourceLocation.tryParse(tag.getString("CenterType"));
        if (loadedType != null && MagicCenterTypeRegistry.contains(loadedType)) {
            centerTypeId = loadedType;
        } else if (loadedType != null) {
            unknownRecoveryType = loadedType;
            centerTypeId = MagicCenterTypeRegistry.BLANK;
        }
        if (tag.contains("UnknownRecoveryType", Tag.TAG_STRING)) {
            unknownRecoveryType = ResourceLocation.tryParse(tag.getString("UnknownRecoveryType"));
        }
        if (tag.contains("Radius", Tag.TAG_INT)) radius = normalizeRadius(tag.getInt("Radius"));
        // Energy from saves before DATA_VERSION is converted by ceiling division: 2500 becomes 1 +
        // 2499 / 1200 = 3, and 1200 becomes 1. Saves with only the float "fuel" key round it up.
        if (tag.contains("Energy", Tag.TAG_LONG)) {
            long storedEnergy = Math.max(0L, tag.getLong("Energy"));
            energy = dataVersion < DATA_VERSION && storedEnergy > 0L
                    ? 1L + (storedEnergy - 1L) / LEGACY_ENERGY_PER_STONE
                    : storedEnergy;
        } else if (tag.contains("fuel", Tag.TAG_FLOAT)) {
            energy = Math.max(0L, (long) Math.ceil(tag.getFloat("fuel")));
        }
        // Reduced modulo 1200 so the loaded remainder stays below 1200.
        fuelCostRemainder = Math.max(0L, tag.getLong("FuelCostRemainder")) % LEGACY_ENERGY_PER_STONE;
        barrierHealth = Math.max(0.0F, tag.getFloat("BarrierHealth"));
        // An absent key means enabled; particles, color and mob toggles try the capitalized key,
        // then the lowercase one, then a default.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        active = tag.getBoolean("Active");
        particlesEnabled = tag.contains("ParticlesEnabled") ? tag.getBoolean("ParticlesEnabled")
                : !tag.contains("particlesEnabled") || tag.getBoolean("particlesEnabled");
        glyphColor = tag.contains("GlyphColor") ? tag.getInt("GlyphColor") & 0xFFFFFF
                : tag.contains("glyphColor") ? tag.getInt("glyphColor") & 0xFFFFFF : 0xFFFFFF;
        allowHostileMobs = tag.contains("AllowHostileMobs")
                ? tag.getBoolean("AllowHostileMobs")
                : !tag.contains("allowHostileMobs") || tag.getBoolean("allowHostileMobs");
        allowPassiveMobs = tag.contains("AllowPassiveMobs")
                ? tag.getBoolean("AllowPassiveMobs")
                : !tag.contains("allowPassiveMobs") || tag.getBoolean("allowPassiveMobs");
        customName = tag.getString("CustomNameText");
        legacyComboMigrationVersion = tag.getInt("LegacyComboMigrationVersion");
        temporary = tag.getBoolean("Temporary");
        // Expiry is kept only for temporary centers, otherwise -1.
        temporaryExpiresAt = temporary ? tag.getLong("TemporaryExpiresAt") : -1L;
        structureTrap = tag.getBoolean("StructureTrap");
        ownerUuid = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        loadCenterIdentityAndTeleportLink(tag);
        loadAccessLists(tag);

        List<ConsumedCircle> loadedCircles = new ArrayList<>();
        ListTag savedCircles = tag.getList("TransformationCircles", Tag.TAG_COMPOUND);
        for (int i = 0; i < savedCircles.size(); i++) {
            CompoundTag entry = savedCircles.getCompound(i);
            if (!entry.contains("Pos", Tag.TAG_LONG)) continue;
            loadedCircles.add(new ConsumedCircle(BlockPos.of(entry.getLong("Pos")),
                    parseCircleType(entry.getString("Type"))));
        }
        transformationCircles = List.copyOf(loadedCircles);

        if (tag.contains("FuelInventory", Tag.TAG_COMPOUND)) {
            fuelSlot.deserializeNBT(registries, tag.getCompound("FuelInventory"));
        } else if (tag.contains("inventory", Tag.TAG_COMPOUND)) {
            fuelSlot.deserializeNBT(registries, tag.getCompound("inventory"));
        }
        if (tag.contains("ReforgeInventory", Tag.TAG_COMPOUND)) {
            reforgeWeaponSlot.deserializeNBT(registries, tag.getCompound("ReforgeInventory"));
        }
        if (tag.contains("OctagonGridInventory", Tag.TAG_COMPOUND)) {
            octagonGrid.deserializeNBT(registries, tag.getCompound("OctagonGridInventory"));
        }
        // A pending transformation with an unparsable output is dropped; positions saved under
        // another tag type read as an empty list.
        pendingTransformation = null;
        if (tag.contains("PendingTransformation", Tag.TAG_COMPOUND)) {
            CompoundTag pending = tag.getCompound("PendingTransformation");
            ResourceLocation output = ResourceLocation.tryParse(pending.getString("OutputType"));
            if (output != null) {
                List<BlockPos> positions = new ArrayList<>();
                ListTag savedPositions = pending.getList("ConsumedPositions", Tag.TAG_LONG);
                for (int i = 0; i < savedPositions.size(); i++) {
                    positions.add(BlockPos.of(((LongTag) savedPositions.get(i)).getAsLong()));
                }
                pendingTransformation = new PendingTransformation(output, List.copyOf(positions));
            }
        }
        // The circle cache is not saved, so it starts at zero and dirty to force a scan.
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        lastPassiveScan = Long.MIN_VALUE;
    }

    /**
     * Adds valid names to target until it reaches maxSize, skipping names already present or in
     * ignoredNames, compared ignoring case.
     */
    private static void readPlayerNameSet(ListTag list, Set<String> target, int maxSize,
                                           Set<String> ignoredNames) {
        for (int i = 0; i < list.size() && target.size() < maxSize; i++) {
            String value = list.getString(i);
            if (isValidPlayerName(value) && findIgnoreCase(target, value) == null
                    && findIgnoreCase(ignoredNames, value) == null) {
                target.add(value);
            }
        }
    }

    /**
     * Client copy of visible state only; access lists, owner, fuel slot, destinations and the
     * transformation record stay on the server. Channel data is sent only while a channel runs,
     * and the reforge and flag inventories are included for client-side use.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("CenterType", centerTypeId.toString());
        tag.putInt("Radius", radius);
        tag.putLong("Energy", energy);
        tag.putFloat("BarrierHealth", barrierHealth);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Active", active);
        tag.putBoolean("ParticlesEnabled", particlesEnabled);
        tag.putInt("GlyphColor", glyphColor);
        tag.putBoolean("AuthorizedPlayerInside", authorizedPlayerInside);
        tag.putLong("AuthorizedEntryGameTime", authorizedEntryGameTime);
        tag.putBoolean("Temporary", temporary);
        tag.putBoolean("StructureTrap", structureTrap);
        if (temporary) tag.putLong("TemporaryExpiresAt", temporaryExpiresAt);
        if (teleportChannelPlayer != null) {
            tag.putUUID("TeleportChannelPlayer", teleportChannelPlayer);
            tag.putLong("TeleportChannelStartTime", teleportChannelStartTime);
            tag.putInt("TeleportChannelDuration", teleportChannelDurationTicks);
        }
        tag.put("ReforgeInventory", reforgeWeaponSlot.serializeNBT(registries));
        tag.put("OctagonGridInventory", octagonGrid.serializeNBT(registries));
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readClientTag(tag, registries);
    }

    @Override
    public void onDataPacket(Connection connection,
                             ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        readClientTag(packet.getTag(), registries);
    }

    /**
     * Replaces client state from an update tag. Unknown types show as blank and missing keys read
     * as defaults, so absent inventories are cleared to mirror the server.
     */
    private void readClientTag(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation type = ResourceLocation.tryParse(tag.getString("CenterType"));
        centerTypeId = type != null && MagicCenterTypeRegistry.contains(type)
                ? type : MagicCenterTypeRegistry.BLANK;
        radius = normalizeRadius(tag.getInt("Radius"));
        energy = Math.max(0L, tag.getLong("Energy"));
        barrierHealth = Math.max(0.0F, tag.getFloat("BarrierHealth"));
        enabled = tag.getBoolean("Enabled");
        active = tag.getBoolean("Active");
        particlesEnabled = tag.getBoolean("ParticlesEnabled");
        glyphColor = tag.getInt("GlyphColor") & 0xFFFFFF;
        authorizedPlayerInside = tag.getBoolean("AuthorizedPlayerInside");
        authorizedEntryGameTime = tag.contains("AuthorizedEntryGameTime", Tag.TAG_LONG)
                ? tag.getLong("AuthorizedEntryGameTime") : -1L;
        temporary = tag.getBoolean("Temporary");
        temporaryExpiresAt = temporary && tag.contains("TemporaryExpiresAt", Tag.TAG_LONG)
                ? tag.getLong("TemporaryExpiresAt") : -1L;
        structureTrap = tag.getBoolean("StructureTrap");
        teleportChannelPlayer = tag.hasUUID("TeleportChannelPlayer")
                ? tag.getUUID("TeleportChannelPlayer") : null;
        teleportChannelStartTime = teleportChannelPlayer == null
                ? -1L : tag.getLong("TeleportChannelStartTime");
        teleportChannelDurationTicks = teleportChannelPlayer == null
                ? 0 : Math.max(1, tag.getInt("TeleportChannelDuration"));
        if (tag.contains("ReforgeInventory", Tag.TAG_COMPOUND)) {
            reforgeWeaponSlot.deserializeNBT(registries, tag.getCompound("ReforgeInventory"));
        } else {
            reforgeWeaponSlot.setStackInSlot(0, ItemStack.EMPTY);
        }
        if (tag.contains("OctagonGridInventory", Tag.TAG_COMPOUND)) {
            octagonGrid.deserializeNBT(registries, tag.getCompound("OctagonGridInventory"));
        } else {
            clearOctagonGrid();
        }
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Drops the inventories at the block. Temporary, trap and suppressed centers wipe fuel,
     * weapon, flags and energy instead, and packing wipes only the flag grid. Stored energy comes
     * back as spirit stones, one per unit, in stacks of at most 64: 130 energy drops 64, 64 and 2.
     */
    public void dropContents() {
        if (level == null) return;
        if (suppressContentsDrop || temporary || structureTrap) {
            fuelSlot.setStackInSlot(0, ItemStack.EMPTY);
            reforgeWeaponSlot.setStackInSlot(0, ItemStack.EMPTY);
            clearOctagonGrid();
            energy = 0L;
            return;
        }
        for (int slot = 0; slot < fuelSlot.getSlots(); slot++) {
            ItemStack stack = fuelSlot.extractItem(slot, Integer.MAX_VALUE, false);
            if (!stack.isEmpty()) Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack);
        }
        for (int slot = 0; slot < reforgeWeaponSlot.getSlots(); slot++) {
            ItemStack stack = reforgeWeaponSlot.extractItem(slot, Integer.MAX_VALUE, false);
            if (!stack.isEmpty()) Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack);
        }
        if (suppressOctagonDrop) {
            clearOctagonGrid();
        } else {
            for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
                ItemStack stack = octagonGrid.extractItem(slot, Integer.MAX_VALUE, false);
                if (!stack.isEmpty()) Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack);
            }
        }
        long wholeStones = energy;
        energy = 0L;
        while (wholeStones > 0L) {
            int count = (int) Math.min(64L, wholeStones);
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                    new ItemStack(ModItems.SPIRIT_STONE.get(), count));
            wholeStones -= count;
        }
    }

    /**
     * Portable copy of settings, identity, destinations, access lists and flags; fuel, energy,
     * weapon and runtime state are left out.
     */
    public CompoundTag createPortableConfigurationTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", DATA_VERSION);
        tag.putString("CenterType", centerTypeId.toString());
        tag.putInt("Radius", radius);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("ParticlesEnabled", particlesEnabled);
        tag.putInt("GlyphColor", glyphColor);
        tag.putBoolean("AllowHostileMobs", allowHostileMobs);
        tag.putBoolean("AllowPassiveMobs", allowPassiveMobs);
        tag.putString("CustomNameText", customName);
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        saveCenterIdentityAndTeleportLink(tag);
        saveAccessLists(tag);
        tag.put("OctagonGridInventory", octagonGrid.serializeNBT(registries));
        return tag;
    }

    /**
     * Loads a portable configuration through loadAdditional on a copy, then resets runtime state
     * and empties fuel and weapon. The radius is capped at 5: a saved 9 becomes 5 and a saved 3
     * stays 3.
     */
    public void applyPortableConfigurationTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag.copy(), registries);
        radius = normalizeRadius(Math.min(5, radius));
        energy = 0L;
        fuelCostRemainder = 0L;
        barrierHealth = 0.0F;
        active = false;
        temporary = false;
        temporaryExpiresAt = -1L;
        structureTrap = false;
        suppressContentsDrop = false;
        suppressOctagonDrop = false;
        pendingTransformation = null;
        transformationCircles = List.of();
        fuelSlot.setStackInSlot(0, ItemStack.EMPTY);
        reforgeWeaponSlot.setStackInSlot(0, ItemStack.EMPTY);
        setChangedAndSync();
    }

    public boolean isTemporary() { return temporary; }

    public long getTemporaryExpiresAt() { return temporaryExpiresAt; }

    /**
     * Turns this center into a temporary one expiring at expiresAt. A fresh id gives it its own
     * teleport code, and links, channel, energy, pending work and the fuel and weapon slots are
     * cleared; it starts active if enabled.
     */
    public void markTemporary(long expiresAt) {
        centerId = UUID.randomUUID();
        teleportLinkedDimension = null;
        teleportLinkedPos = null;
        teleportLinkedCenterId = null;
        teleportSourceCenterId = null;
        teleportDestinationCodes.clear();
        selectedTeleportDestinationCode = "";
        teleportChannelPlayer = null;
        teleportChannelStartTime = -1L;
        teleportChannelDurationTicks = 0;
        teleportChannelStartHealth = 0.0F;
        teleportChannelObservedHurtTime = 0;
        temporary = true;
        temporaryExpiresAt = Math.max(0L, expiresAt);
        active = enabled;
        energy = 0L;
        fuelCostRemainder = 0L;
        barrierHealth = 0.0F;
        pendingTransformation = null;
        transformationCircles = List.of();
        fuelSlot.setStackInSlot(0, ItemStack.EMPTY);
        reforgeWeaponSlot.setStackInSlot(0, ItemStack.EMPTY);
        setChangedAndSync();
    }

    private void clearOctagonGrid() {
        for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
            if (!octagonGrid.getStackInSlot(slot).isEmpty()) {
                octagonGrid.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Marks the flag grid to be wiped rather than dropped, then removes the block server side.
     */
    public void removeForPacking() {
        suppressOctagonDrop = true;
        if (level != null && !level.isClientSide) {
            level.removeBlock(worldPosition, false);
        }
    }

    /**
     * Removes the block with drops suppressed; a temporary teleport center is first forgotten by
     * the teleport behavior and unlinked from its destinations.
     */
    public void removeWithoutDrops() {
        suppressContentsDrop = true;
        if (level != null && !level.isClientSide) {
            if (temporary && MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)) {
                TeleportCenterBehavior.forgetAutomaticCenter(this);
                unlinkTeleportPair();
            }
            level.removeBlock(worldPosition, false);
        }
    }

    /**
     * Marks the entity for saving and, on the server, sends a block update so clients receive
     * getUpdatePacket.
     */
    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Circle totals by type for a blank center; ZERO is the shared empty value.
     */
    public record CircleCounts(int attack, int defense, int regeneration) {
        public static final CircleCounts ZERO = new CircleCounts(0, 0, 0);
    }

    /**
     * Target type and immutable consumed positions of an unfinished transformation.
     */
    public record PendingTransformation(ResourceLocation outputType, List<BlockPos> consumedPositions) {}

    public record ConsumedCircle(BlockPos pos, CircleType type) {}

    /**
     * A teleport target together with the level holding it.
     */
    public record ResolvedTeleportTarget(ServerLevel level, MagicCenterBlockEntity center) {}

    /**
     * One old combo structure: its block position, the center type it becomes and the circles to
     * consume.
     */
    private record LegacyComboMatch(BlockPos comboPos, ResourceLocation outputType,
                                     List<BlockPos> circlePositions) {}
}
