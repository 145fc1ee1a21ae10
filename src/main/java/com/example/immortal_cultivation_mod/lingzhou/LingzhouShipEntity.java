/*
 * Runs a ship whose body is a list of virtual blocks stored in a structure tag: edits re-encode
 * the tag, sync it through entity data, and rebuildStructure derives the block map, outer
 * collision samples, bounds and the core and helm cells from it. Each server tick applies pilot or
 * autopilot input, burns fuel from the core inventory, sub-steps the motion against world blocks
 * and other ships, then carries deck entities and advances virtual fire. Ray traces map player
 * actions into ship-local cells, where block (x, y, z) spans x±0.5, y..y+1, z±0.5. Runtime
 * settings are mirrored into the core block's tag; anchoring or settling writes the blocks into
 * the world and discards the entity.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.mixin.ProjectileInvoker;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Serves as its own five-slot Container (four zhenpan slots and one fuel slot) and as the
 * MenuProvider for the core screen, so interacting with the virtual core block opens
 * LingzhouCoreMenu on this entity. Motion is computed by hand in tick rather than by vanilla
 * entity physics.
 */
public final class LingzhouShipEntity extends Entity implements Container, MenuProvider {
    /**
     * Receives the periodic [LingzhouDebug] movement traces and the warnings from failed
     * block-entity loads.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Synced copy of the structure tag. The server sets it after structural edits and inventory
     * changes, and clients rebuild their block list, hull and bounds from it in
     * onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_STRUCTURE =
            SynchedEntityData.defineId(LingzhouShipEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Number of ticks one pilot input packet stays in effect; tick clears the held flags once
     * inputTicks runs out, so a pilot whose packets stop coasts to a halt.
     */
    private static final int INPUT_TIMEOUT = 10;
    /**
     * Cap on hull cells tested per collision check; rebuildStructure subsamples larger hulls
     * evenly down to this count.
     */
    private static final int MAX_COLLISION_SAMPLES = 4096;
    /**
     * Largest sub-step in blocks for ship collision, swept-entity stops and explosion ray
     * marching; a 0.9-block move, for example, is tested as three 0.3-block steps.
     */
    private static final double MAX_COLLISION_STEP = 0.3;
    /**
     * Added downward each tick while the core is off; from rest the ship reaches
     * TERMINAL_FALL_SPEED after 3.92 / 0.08 = 49 ticks.
     */
    private static final double FALL_ACCELERATION = 0.08;
    private static final double TERMINAL_FALL_SPEED = -3.92;
    /**
     * Arrival radius in blocks; comparisons use the square, 0.0025, against squared distances.
     */
    private static final double AUTOPILOT_ARRIVAL_DISTANCE = 0.05;
    /**
     * Ticks without getting closer to the destination before autopilot gives up and reports that
     * it is blocked.
     */
    private static final int AUTOPILOT_BLOCKED_TIMEOUT = 100;
    /**
     * Consecutive ticks of clear forward progress needed before a climb or dive around an obstacle
     * is abandoned.
     */
    private static final int AUTOPILOT_AVOIDANCE_CLEAR_TICKS = 5;
    /**
     * Avoidance probing tests vertical offsets of 0.75, 1.5, ... up to 12 blocks (16 levels each
     * way), each also nudged 0.75 blocks along the route.
     */
    private static final double AUTOPILOT_AVOIDANCE_PROBE_STEP = 0.75;
    private static final double AUTOPILOT_AVOIDANCE_PROBE_DISTANCE = 12.0;
    private static final double AUTOPILOT_AVOIDANCE_FORWARD_PROBE = 0.75;
    /**
     * A player who stood on the deck within the last 20 ticks keeps being carried while up to 3
     * blocks above a deck floor, so a jump does not leave them behind as the ship moves.
     */
    private static final int DECK_AIRBORNE_CARRY_TICKS = 20;
    private static final double DECK_AIRBORNE_MAX_HEIGHT = 3.0;
    /**
     * DeckCarryState entries untouched for more than 100 ticks are pruned at the start of each
     * server tick.
     */
    private static final int DECK_CARRY_STATE_TIMEOUT = 100;
    /**
     * Once this many carry packets wait for acknowledgement, syncPlayerCarry sends a full position
     * correction instead of queueing another.
     */
    private static final int MAX_PENDING_PLAYER_CARRIES = 40;

    /**
     * Movement modes reported by movementMode() and mapped to energy multipliers by
     * movementMultiplier; MODE_FALLING is reported whenever the core is off.
     */
    public static final int MODE_HOVER = 0;
    public static final int MODE_CRUISE = 1;
    public static final int MODE_ASCEND = 2;
    public static final int MODE_REVERSE = 3;
    public static final int MODE_HIGH_SPEED = 4;
    public static final int MODE_FALLING = 5;
    public static final int MODE_PRECISION = 6;

    /**
     * Control presets that cycleControlMode steps through in this order, wrapping after
     * CONTROL_HIGH_SPEED back to CONTROL_PRECISION; they pick speed, climb rate, response and turn
     * rate.
     */
    public static final int CONTROL_PRECISION = 0;
    public static final int CONTROL_CRUISE = 1;
    public static final int CONTROL_HIGH_SPEED = 2;
    public static final int CONTROL_MODE_COUNT = 3;
    /**
     * The speed multiplier is layer × 0.5, so the default layer 2 gives 1.0 and the range 1..40
     * gives 0.5..20.
     */
    public static final int MIN_SPEED_LAYER = 1;
    public static final int MAX_SPEED_LAYER = 40;
    public static final int DEFAULT_SPEED_LAYER = 2;
    public static final double SPEED_MULTIPLIER_PER_LAYER = 0.5;
    /**
     * Largest layer change a single adjustSpeed request may apply, in either direction.
     */
    private static final int MAX_SPEED_STEPS_PER_PACKET = 8;

    /**
     * TAG_CORE_ACTIVE is written into the core block's tag; the autopilot keys go into the
     * entity's own save data.
     */
    private static final String TAG_CORE_ACTIVE = "LingzhouCoreActive";
    private static final String TAG_AUTOPILOT_ACTIVE = "AutopilotActive";
    private static final String TAG_AUTOPILOT_X = "AutopilotX";
    private static final String TAG_AUTOPILOT_Y = "AutopilotY";
    private static final String TAG_AUTOPILOT_Z = "AutopilotZ";

    /**
     * Encoded tier, bounds and blocks; rebuildStructure recomputes the derived fields below from
     * it.
     */
    private CompoundTag structure = new CompoundTag();
    /**
     * Current virtual blocks in ship-local cells; updateBlocks, rebuildStructure and
     * replaceVirtualBlock replace the whole list rather than editing it.
     */
    private List<LingzhouShipData.ShipBlock> blocks = List.of();
    /**
     * The same blocks keyed by local cell; collision, floor search, ray tracing and fire all look
     * blocks up through this map.
     */
    private Map<BlockPos, LingzhouShipData.ShipBlock> blockMap = Map.of();
    /**
     * Local cells of colliding blocks on the outer surface, subsampled to at most
     * MAX_COLLISION_SAMPLES; when empty, wouldCollide reports no collision at all.
     */
    private List<BlockPos> collisionHull = List.of();
    /**
     * Slots 0-3 accept zhenpans and slot 4 accepts spirit-stone fuel; saveRuntimeToCore and
     * loadRuntimeFromCore mirror these into the core block's tag.
     */
    private final NonNullList<ItemStack> inventory = NonNullList.withSize(5, ItemStack.EMPTY);
    private LingzhouTier tier = LingzhouTier.LOW;
    /**
     * Local cells of the core and helm; they stay ZERO when the block is absent, and helm lookups
     * that miss fall back to default facings.
     */
    private BlockPos coreLocal = BlockPos.ZERO;
    private BlockPos helmLocal = BlockPos.ZERO;
    /**
     * Structure extents read from the tag's MinX..MaxZ; they drive hull sizes, the bounding box
     * and the rotation radius used by collision sub-stepping.
     */
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;
    /**
     * Tight box around the collisionHull cells, used for ship-to-ship overlap, avoidance
     * build-height checks and deck carrying; all zero when the hull is empty.
     */
    private int collisionMinX;
    private int collisionMinY;
    private int collisionMinZ;
    private int collisionMaxX;
    private int collisionMaxY;
    private int collisionMaxZ;
    /**
     * Flags from the last pilot input packet; tick ORs them with the rider's own movement fields.
     */
    private boolean inputForward;
    private boolean inputBack;
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;
    /**
     * Remaining ticks the packet flags stay valid; reset to INPUT_TIMEOUT by setPilotInput.
     */
    private int inputTicks;
    /**
     * Visual bank in degrees; previousRoll keeps the prior tick's value so roll(partialTick) can
     * interpolate.
     */
    private float roll;
    private float previousRoll;
    /**
     * Starts true; rebuildStructure, loadRuntimeFromCore and save data can overwrite it.
     */
    private boolean coreActive = true;
    /**
     * Fuel energy in the core, kept between 0 and the tier's capacity; currentConsumption is the
     * per-second draw chosen in the last powered tick.
     */
    private double storedEnergy;
    private double currentConsumption;
    private int movementMode = MODE_HOVER;
    private int controlMode = CONTROL_CRUISE;
    private int speedLayer = DEFAULT_SPEED_LAYER;
    /**
     * autopilotAvoidanceDirection is +1 while climbing around an obstacle, -1 while diving and 0
     * when flying straight; autopilotAvoidanceClearTicks counts consecutive unobstructed ticks.
     */
    private boolean autopilotActive;
    private int autopilotTargetX;
    private int autopilotTargetY;
    private int autopilotTargetZ;
    private int autopilotBlockedTicks;
    private int autopilotAvoidanceDirection;
    private int autopilotAvoidanceClearTicks;
    /**
     * A null owner means the ship is unclaimed and anyone may manage it; activePilot is the player
     * whose input is accepted, mounted or standing within 8 blocks of the helm seat.
     */
    private UUID owner;
    private UUID activePilot;
    private String ownerName = "";
    private boolean publicAccess;
    /**
     * Set for a piece with no core, either a section split off by detachDisconnectedSections or a
     * structure decoded without one; such a piece falls and later settles into the world.
     */
    private boolean detachedDebris;
    /**
     * Position at the end of the previous server tick, compared at the start of the next to log
     * moves made by other code while piloted.
     */
    @Nullable
    private Vec3 lastServerTickPosition;
    /**
     * Per-player mining of one virtual block, pruned in tick when not refreshed for more than two
     * game ticks.
     */
    private final Map<UUID, VirtualMiningProgress> miningProgress = new HashMap<>();
    /**
     * Per-entity deck support times and pending carry packets, keyed by entity UUID.
     */
    private final Map<UUID, DeckCarryState> deckCarryStates = new HashMap<>();
    /**
     * Shared item copies of virtual containers, keyed by local cell, reused while a viewer still
     * has that copy open.
     */
    private final Map<BlockPos, SimpleContainer> openContainers = new HashMap<>();
    /**
     * Next carry packet sequence; starts at 1 and wraps from Integer.MAX_VALUE back to 1, so zero
     * and negative values are never sent.
     */
    private int nextCarrySequence = 1;

    /**
     * noPhysics and no gravity keep vanilla movement from acting on the ship; tick re-applies both
     * each tick and moves the entity itself.
     */
    public LingzhouShipEntity(EntityType<? extends LingzhouShipEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Starts with an empty structure tag, which rebuildStructure ignores until a real structure
     * arrives.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STRUCTURE, new CompoundTag());
    }

    /**
     * A null tag becomes an empty one; the tag is copied once for the field and once for synced
     * data, so the caller's tag and the two stored tags do not share an instance.
     */
    public void setStructure(CompoundTag tag) {
        this.structure = tag == null ? new CompoundTag() : tag.copy();
        this.entityData.set(DATA_STRUCTURE, this.structure.copy());
        rebuildStructure();
    }

    /**
     * Runtime state is written into the core tag before encoding, so the returned structure
     * carries current fuel, inventory and settings; the field itself is refreshed as a side
     * effect.
     */
    public CompoundTag structureCopy() {
        saveRuntimeToCore(false);
        this.structure = LingzhouShipData.encode(this.tier, this.blocks);
        return this.structure.copy();
    }

    public List<LingzhouShipData.ShipBlock> blocks() {
        return this.blocks;
    }

    public LingzhouTier tier() {
        return this.tier;
    }

    /**
     * Checks the first requiredZhenpan() slots in order, so a tier requiring two needs zhenpans in
     * slots 0 and 1; one in slot 3 does not help.
     */
    public boolean hasRequiredZhenpans() {
        for (int slot = 0; slot < this.tier.requiredZhenpan(); slot++) {
            if (!this.inventory.get(slot).is(ModItems.ZHENPAN.get())) {
                return false;
            }
        }
        return true;
    }

    public boolean coreActive() {
        return this.coreActive;
    }

    public double storedEnergy() {
        return this.storedEnergy;
    }

    public int energyCapacity() {
        return this.tier.energyCapacity();
    }

    /**
     * Scales with block count: 300 blocks cost 20 + 300 / 10 = 50 energy per second before the
     * movement-mode multiplier.
     */
    public double baseConsumptionPerSecond() {
        return 20.0 + this.blocks.size() / 10.0;
    }

    /**
     * Reports zero while the core is off, even if currentConsumption still holds an old value.
     */
    public double currentConsumptionPerSecond() {
        return this.coreActive ? this.currentConsumption : 0.0;
    }

    /**
     * Reports MODE_FALLING whenever the core is off, regardless of the stored mode.
     */
    public int movementMode() {
        return this.coreActive ? this.movementMode : MODE_FALLING;
    }

    public int controlMode() {
        return this.controlMode;
    }

    public int speedLayer() {
        return this.speedLayer;
    }

    /**
     * Layer 2 gives 1.0; layer 40 gives 20.0.
     */
    public double speedMultiplier() {
        return this.speedLayer * SPEED_MULTIPLIER_PER_LAYER;
    }

    /**
     * Autopilot is reported active only while the core is also on.
     */
    public boolean autopilotActive() {
        return this.coreActive && this.autopilotActive;
    }

    public int autopilotTargetX() {
        return this.autopilotTargetX;
    }

    public int autopilotTargetY() {
        return this.autopilotTargetY;
    }

    public int autopilotTargetZ() {
        return this.autopilotTargetZ;
    }

    public String ownerName() {
        return this.ownerName;
    }

    public boolean publicAccess() {
        return this.publicAccess;
    }

    /**
     * Sizes are inclusive: MinX -3 and MaxX 3 give 7 blocks.
     */
    public int hullSizeX() {
        return this.maxX - this.minX + 1;
    }

    public int hullSizeY() {
        return this.maxY - this.minY + 1;
    }

    public int hullSizeZ() {
        return this.maxZ - this.minZ + 1;
    }

    /**
     * Delta movement is blocks per tick, so ×20 converts to blocks per second at the normal 20
     * ticks per second.
     */
    public double speedBlocksPerSecond() {
        return getDeltaMovement().length() * 20.0;
    }

    public double verticalSpeedBlocksPerSecond() {
        return getDeltaMovement().y * 20.0;
    }

    /**
     * Counts all four zhenpan slots, unlike hasRequiredZhenpans, which stops at the tier's
     * requirement.
     */
    public int installedZhenpans() {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (this.inventory.get(slot).is(ModItems.ZHENPAN.get())) {
                count++;
            }
        }
        return count;
    }

    /**
     * An infinite spirit stone in the fuel slot makes consumeFlightEnergy succeed without spending
     * anything.
     */
    public boolean hasInfiniteFuel() {
        return this.inventory.get(4).is(ModItems.INFINITE_SPIRIT_STONE.get());
    }

    /**
     * Only an unowned ship is claimed; the management actions call this first, so the first player
     * to use one becomes the owner and then passes canManage.
     */
    public void claim(ServerPlayer player) {
        if (this.owner == null) {
            this.owner = player.getUUID();
            this.ownerName = player.getGameProfile().getName();
            saveRuntimeToCore(false);
        }
    }

    /**
     * Unclaimed ships are open to everyone; permission level 2 lets operators manage any ship.
     */
    public boolean canManage(Player player) {
        return this.owner == null || this.owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /**
     * Public access widens piloting to anyone but leaves management with the owner and operators.
     */
    public boolean canPilot(Player player) {
        return this.publicAccess || canManage(player);
    }

    /**
     * The ship is claimed before the permission check, so on an unowned ship the caller takes
     * ownership and the toggle succeeds.
     */
    public void togglePublicAccess(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        this.publicAccess = !this.publicAccess;
        saveRuntimeToCore(false);
    }

    /**
     * Steps precision → cruise → high speed → precision; the click pitch is 0.95, 1.05 or 1.15 for
     * the new mode.
     */
    public void cycleControlMode(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        this.controlMode = (this.controlMode + 1) % CONTROL_MODE_COUNT;
        saveRuntimeToCore(false);
        level().playSound(null, blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.65F,
                0.95F + this.controlMode * 0.1F);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.lingzhou.control_mode_changed",
                Component.translatable("screen.immortal_cultivation_mod.lingzhou.control."
                        + controlModeKey(this.controlMode))), true);
    }

    /**
     * Uses pilot permission (acceptsPilotInput) rather than management permission, so a
     * public-access pilot can change speed.
     */
    public void adjustSpeed(ServerPlayer player, int requestedSteps) {
        if (requestedSteps == 0 || !acceptsPilotInput(player)) {
            return;
        }
        // A request of +20 is cut to +8; from layer 38 that gives 46, which the second clamp holds
        // at 40.
        int steps = Mth.clamp(requestedSteps, -MAX_SPEED_STEPS_PER_PACKET, MAX_SPEED_STEPS_PER_PACKET);
        this.speedLayer = Mth.clamp(this.speedLayer + steps, MIN_SPEED_LAYER, MAX_SPEED_LAYER);
        saveRuntimeToCore(false);
        // For example, a tier speed of 0.5 blocks per tick in high-speed mode at layer 4 gives 0.5
        // × 1.5 × 2.0 × 20 = 30 blocks per second.
        double targetBlocksPerSecond = this.tier.maximumSpeed()
                * controlSpeedMultiplier(this.controlMode)
                * speedMultiplier()
                * 20.0;
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.lingzhou.speed_changed",
                String.format(Locale.ROOT, "%.1f", speedMultiplier()),
                String.format(Locale.ROOT, "%.1f", targetBlocksPerSecond)), true);
        // Pitch rises 0.025 per layer: layer 2 gives 0.8 and layer 40 gives 1.75.
        level().playSound(null, blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.45F,
                Mth.clamp(0.75F + this.speedLayer * 0.025F, 0.75F, 1.75F));
    }

    /**
     * The target is the ship origin's destination cell, not where any particular block ends up.
     */
    public void setAutopilotTarget(ServerPlayer player, int x, int y, int z) {
        claim(player);
        if (!stillValid(player) || !canManage(player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        if (!this.coreActive) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.lingzhou.autopilot_core_inactive"), true);
            return;
        }
        // Bounds keep the whole hull inside the build height: with build limits -64 and 320, MinY
        // -3 and MaxY 4, the origin may go from -61 to 315.
        int lowestOrigin = level().getMinBuildHeight() - this.minY;
        int highestOrigin = level().getMaxBuildHeight() - 1 - this.maxY;
        BlockPos destination = new BlockPos(x, y, z);
        if (y < lowestOrigin || y > highestOrigin || !level().getWorldBorder().isWithinBounds(destination)) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.lingzhou.autopilot_invalid_target"), true);
            return;
        }
        // Clearing input stops flags held from the last packet from being seen as a manual
        // override on the next tick, which would cancel the new route.
        this.autopilotTargetX = x;
        this.autopilotTargetY = y;
        this.autopilotTargetZ = z;
        this.autopilotActive = true;
        this.autopilotBlockedTicks = 0;
        resetAutopilotAvoidance();
        clearInput();
        saveRuntimeToCore(false);
        level().playSound(null, blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.75F, 1.2F);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.lingzhou.autopilot_started", x, y, z), true);
    }

    /**
     * Cancelling an inactive autopilot does nothing and sends no message.
     */
    public void cancelAutopilot(ServerPlayer player) {
        if (!stillValid(player) || !canManage(player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        if (!this.autopilotActive) {
            return;
        }
        clearAutopilot();
        saveRuntimeToCore(false);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.lingzhou.autopilot_cancelled"), true);
    }

    /**
     * Activation succeeds without burning a stone if any energy is stored; otherwise one stone
     * from slot 4 is consumed. On failure the core is left off and the ship falls.
     */
    public boolean activateCore(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return false;
        }
        if (hasInfiniteFuel() || storedEnergy > 0.0 || consumeOneFuel()) {
            this.coreActive = true;
            this.movementMode = MODE_HOVER;
            saveRuntimeToCore(false);
            return true;
        }
        this.coreActive = false;
        this.movementMode = MODE_FALLING;
        saveRuntimeToCore(false);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.need_fuel"), true);
        return false;
    }

    /**
     * Turning the core off also drops autopilot and held input, so a later activation starts from
     * hover with no stale commands.
     */
    public void deactivateCore(ServerPlayer player) {
        if (!canManage(player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.lingzhou.not_owner"), true);
            return;
        }
        this.coreActive = false;
        this.currentConsumption = 0.0;
        this.movementMode = MODE_FALLING;
        clearAutopilot();
        clearInput();
        saveRuntimeToCore(false);
        level().playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2F, 0.65F);
    }

    /**
     * Interpolates between the previous and current tick's roll for smooth rendering.
     */
    public float roll(float partialTick) {
        return Mth.lerp(partialTick, this.previousRoll, this.roll);
    }

    /**
     * Uses the wider horizontal extent: 11 blocks gives 6 + 7.15 = 13.15; 2 blocks gives 7.3,
     * raised to the minimum of 10.
     */
    public double cameraDistance() {
        double horizontal = Math.max(maxX - minX + 1, maxZ - minZ + 1);
        return Mth.clamp(6.0 + horizontal * 0.65, 10.0, 64.0);
    }

    /**
     * Clients rebuild their block list, hull and bounds here each time a new structure tag is
     * synced.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_STRUCTURE.equals(key)) {
            this.structure = this.entityData.get(DATA_STRUCTURE).copy();
            rebuildStructure();
        }
    }

    /**
     * Derives everything from the structure tag: decoded blocks, the position map, tier and
     * extents, the core and helm cells, and the collision hull. With a core present the runtime
     * state is reloaded from its tag; without one the entity becomes falling debris. Dimensions
     * are refreshed last because they depend on the new extents.
     */
    private void rebuildStructure() {
        // Before the level exists, or for an empty tag, the previous derived data is left
        // untouched.
        if (level() == null || this.structure.isEmpty()) {
            return;
        }
        List<LingzhouShipData.ShipBlock> decoded = LingzhouShipData.decode(level(), this.structure);
        // The connection refresh runs before indexing, so blockMap and every later lookup see the
        // refreshed states.
        this.blocks = LingzhouVirtualBlockConnections.refresh(level(), decoded);
        this.blockMap = LingzhouShipData.byPosition(this.blocks);
        this.tier = LingzhouTier.byLevel(this.structure.getInt("Tier"));
        this.minX = this.structure.getInt("MinX");
        this.minY = this.structure.getInt("MinY");
        this.minZ = this.structure.getInt("MinZ");
        this.maxX = this.structure.getInt("MaxX");
        this.maxY = this.structure.getInt("MaxY");
        this.maxZ = this.structure.getInt("MaxZ");
        List<BlockPos> hull = new ArrayList<>();
        this.coreLocal = BlockPos.ZERO;
        this.helmLocal = BlockPos.ZERO;
        boolean foundCore = false;
        // If several cores exist, the last one in list order becomes coreLocal; the same holds for
        // helms.
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            if (block.state().getBlock() instanceof LingzhouCoreBlock) {
                this.coreLocal = block.localPos();
                foundCore = true;
            }
            if (block.state().is(ModBlocks.LINGZHOU_HELM.get())) {
                this.helmLocal = block.localPos();
            }
            // Only colliding blocks that have an exposed face enter the hull; interior blocks
            // cannot touch the world first, so they are skipped.
            if (!block.state().getCollisionShape(level(), BlockPos.ZERO).isEmpty() && isHull(block.localPos())) {
                hull.add(block.localPos());
            }
        }
        // A coreless structure with no colliding surface blocks falls back to using every block as
        // hull, so it still has something to collide with.
        if (!foundCore && hull.isEmpty() && !this.blocks.isEmpty()) {
            for (LingzhouShipData.ShipBlock block : this.blocks) {
                hull.add(block.localPos());
            }
        }
        rebuildCollisionBounds(hull);
        // Evenly strided subsample: 10,000 hull cells give a stride of about 2.44, so sample i
        // takes cell floor(i × 2.44) and coverage spans the whole list.
        if (hull.size() > MAX_COLLISION_SAMPLES) {
            List<BlockPos> sampled = new ArrayList<>(MAX_COLLISION_SAMPLES);
            double stride = hull.size() / (double) MAX_COLLISION_SAMPLES;
            for (int index = 0; index < MAX_COLLISION_SAMPLES; index++) {
                sampled.add(hull.get(Math.min(hull.size() - 1, (int) Math.floor(index * stride))));
            }
            this.collisionHull = List.copyOf(sampled);
        } else {
            this.collisionHull = List.copyOf(hull);
        }
        // A non-empty structure without a core is treated as debris: its inventory is cleared and
        // it falls with autopilot off.
        this.detachedDebris = !this.blocks.isEmpty() && !foundCore;
        if (this.detachedDebris) {
            this.inventory.clear();
            this.coreActive = false;
            this.currentConsumption = 0.0;
            this.movementMode = MODE_FALLING;
            clearAutopilot();
        } else {
            loadRuntimeFromCore();
        }
        // Recomputes the entity dimensions from the new extents.
        refreshDimensions();
    }

    /**
     * Computes min and max over the hull cells, seeded from the first; an empty hull gives an
     * all-zero box.
     */
    private void rebuildCollisionBounds(List<BlockPos> hull) {
        if (hull.isEmpty()) {
            this.collisionMinX = this.collisionMinY = this.collisionMinZ = 0;
            this.collisionMaxX = this.collisionMaxY = this.collisionMaxZ = 0;
            return;
        }
        BlockPos first = hull.getFirst();
        this.collisionMinX = this.collisionMaxX = first.getX();
        this.collisionMinY = this.collisionMaxY = first.getY();
        this.collisionMinZ = this.collisionMaxZ = first.getZ();
        for (int index = 1; index < hull.size(); index++) {
            BlockPos pos = hull.get(index);
            this.collisionMinX = Math.min(this.collisionMinX, pos.getX());
            this.collisionMinY = Math.min(this.collisionMinY, pos.getY());
            this.collisionMinZ = Math.min(this.collisionMinZ, pos.getZ());
            this.collisionMaxX = Math.max(this.collisionMaxX, pos.getX());
            this.collisionMaxY = Math.max(this.collisionMaxY, pos.getY());
            this.collisionMaxZ = Math.max(this.collisionMaxZ, pos.getZ());
        }
    }

    /**
     * A cell is on the hull when any of its six neighbours is missing or has no collision shape,
     * that is when one of its faces is exposed.
     */
    private boolean isHull(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = this.blockMap.get(pos.relative(direction));
            if (neighbor == null || neighbor.state().getCollisionShape(level(), BlockPos.ZERO).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Server tick order matters: prune stale state, read input, charge energy, plan velocity,
     * collide, move, update autopilot, store the accepted delta, place riders, carry deck
     * entities, then fire and debris settling. Clients only refresh flags and roll history.
     */
    @Override
    public void tick() {
        super.tick();
        // Re-applied every tick so any code that re-enables gravity or physics does not take
        // effect.
        setNoGravity(true);
        this.noPhysics = true;
        this.previousRoll = this.roll;
        if (level().isClientSide) {
            return;
        }
        // Mining progress expires after two game ticks without refresh; carry states expire after
        // 100 of this entity's ticks without contact.
        long gameTime = level().getGameTime();
        this.miningProgress.entrySet().removeIf(entry ->
                gameTime - entry.getValue().lastUpdateTick() > 2L);
        this.deckCarryStates.entrySet().removeIf(entry ->
                this.tickCount - entry.getValue().lastTouchedTick > DECK_CARRY_STATE_TIMEOUT);

        Vec3 oldPosition = position();
        float oldYaw = getYRot();
        // A pilot's ship should only move in this method, so a position changed since the last
        // tick is logged as an external correction.
        LivingEntity pilot = resolvePilot();
        if (pilot != null && this.lastServerTickPosition != null
                && oldPosition.distanceToSqr(this.lastServerTickPosition) > 1.0e-8) {
            LOGGER.warn("[LingzhouDebug] external position correction ship={} expected={} actual={}",
                    getId(), formatVector(this.lastServerTickPosition), formatVector(oldPosition));
        }
        // The check comes before the decrement: a packet sets 10, ticks see 10 down to 1 and keep
        // the input, and the eleventh tick sees 0 and clears it. With no pilot, input is cleared
        // at once without counting down.
        if (pilot == null || this.inputTicks-- <= 0) {
            clearInput();
        }

        // The rider's own movement fields count as input next to the packet flags; ascend comes
        // only from packets, while sneaking also counts as descend.
        boolean forward = this.inputForward || pilot != null && pilot.zza > 0.01F;
        boolean back = this.inputBack || pilot != null && pilot.zza < -0.01F;
        boolean left = this.inputLeft || pilot != null && pilot.xxa > 0.01F;
        boolean right = this.inputRight || pilot != null && pilot.xxa < -0.01F;
        boolean up = this.inputUp;
        boolean down = this.inputDown || pilot != null && pilot.isShiftKeyDown();
        boolean manualInput = forward || back || left || right || up || down;
        // Any manual input cancels autopilot and tells a player pilot that the route was
        // overridden.
        if (this.autopilotActive && manualInput) {
            clearAutopilot();
            saveRuntimeToCore(false);
            if (pilot instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.autopilot_manual_override"), true);
            }
        }

        Vec3 velocity = getDeltaMovement();
        float desiredYaw = oldYaw;
        // Mode is chosen before the charge so the draw matches this tick's behaviour: 300 blocks
        // cruising cost 50 × 1.2 = 60 per second, or 3 energy this tick.
        if (this.coreActive) {
            this.movementMode = this.autopilotActive
                    ? calculateAutopilotMovementMode()
                    : calculateMovementMode(velocity, forward, back, left, right, up);
            this.currentConsumption = baseConsumptionPerSecond() * movementMultiplier(this.movementMode);
            // Running dry shuts everything down in the same tick, so the branches below already
            // take the unpowered falling path.
            if (!consumeFlightEnergy(this.currentConsumption / 20.0)) {
                this.coreActive = false;
                this.currentConsumption = 0.0;
                this.movementMode = MODE_FALLING;
                clearAutopilot();
                clearInput();
                saveRuntimeToCore(false);
                level().playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.25F, 0.55F);
                if (pilot instanceof ServerPlayer serverPlayer) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "message.immortal_cultivation_mod.lingzhou.fuel_exhausted"), true);
                }
            }
        }
        if (!this.coreActive) {
            clearInput();
        }

        // Four cases: autopilot steers toward the target, a pilot drives manually, a powered ship
        // with no pilot coasts to a stop, and an unpowered ship falls.
        if (this.coreActive && this.autopilotActive) {
            AutopilotPlan plan = createAutopilotPlan(velocity, oldYaw);
            velocity = plan.velocity();
            desiredYaw = plan.yaw();
        } else if (this.coreActive && pilot != null) {
            float turn = 0.0F;
            // Pressing left and right together cancels out; the ship turns 1.35 degrees per tick,
            // or 27 degrees per second.
            if (left != right) {
                turn = left ? -1.35F : 1.35F;
            }
            desiredYaw = oldYaw + turn;
            double selectedSpeed = this.tier.maximumSpeed()
                    * controlSpeedMultiplier(this.controlMode)
                    * speedMultiplier();
            // Forward drives at full selected speed and reverse at 42 percent; both or neither
            // give zero.
            double drive = forward == back ? 0.0 : forward ? selectedSpeed : -selectedSpeed * 0.42;
            Vec3 horizontal = shipForwardVector(desiredYaw).scale(drive);
            // Climb and descent rate is 0.18 blocks per tick times the control multiplier, so 3.6
            // blocks per second in cruise and 1.98 in precision.
            Vec3 target = new Vec3(horizontal.x,
                    up == down ? 0.0 : up
                            ? 0.18 * controlVerticalMultiplier(this.controlMode)
                            : -0.18 * controlVerticalMultiplier(this.controlMode),
                    horizontal.z);
            // Velocity moves the given fraction toward the target each tick; with no drive it uses
            // 0.10, so releasing the keys brakes faster than cruise accelerates at 0.075.
            double response = drive == 0.0 ? 0.10 : controlResponse(this.controlMode);
            velocity = velocity.lerp(target, response);
        } else if (this.coreActive) {
            // A powered ship without a pilot loses 10 percent of horizontal and 18 percent of
            // vertical speed per tick.
            velocity = new Vec3(velocity.x * 0.90, velocity.y * 0.82, velocity.z * 0.90);
        } else {
            // Unpowered: horizontal motion barely decays while vertical speed grows downward by
            // FALL_ACCELERATION until TERMINAL_FALL_SPEED.
            velocity = new Vec3(velocity.x * 0.995,
                    Math.max(TERMINAL_FALL_SPEED, velocity.y - FALL_ACCELERATION), velocity.z * 0.995);
        }
        // Speeds below 0.001 blocks per tick snap to zero so the ship settles instead of drifting.
        if (velocity.lengthSqr() < 1.0e-6) {
            velocity = Vec3.ZERO;
        }

        // Collision may shorten both the move and the turn; the accepted values, not the requested
        // ones, are applied below.
        ShipMotion motion = collideMovement(velocity, oldYaw, desiredYaw);
        Vec3 accepted = motion.movement();
        // Throttled to once per 20 ticks and only with a pilot, which the log line at the end of
        // the tick relies on for the pilot's name.
        boolean debugMovement = pilot != null && this.tickCount % 20 == 0;
        if (debugMovement && velocity.lengthSqr() > 1.0e-5 && accepted.lengthSqr() < 1.0e-10) {
            LOGGER.warn("[LingzhouDebug] movement fully blocked ship={} collidingAtCurrentTransform={}",
                    getId(), wouldCollide(Vec3.ZERO, oldYaw));
        }
        setYRot(motion.yaw());
        setPos(getX() + accepted.x, getY() + accepted.y, getZ() + accepted.z);
        // Avoidance compares requested with accepted motion, so it needs both after the move.
        if (this.autopilotActive) {
            updateAutopilotAvoidance(velocity, accepted, motion.yaw());
        }

        // Within the arrival radius the ship snaps onto the target unless that small correction
        // would collide; either way the route counts as finished.
        boolean arrived = false;
        if (this.autopilotActive) {
            Vec3 destination = autopilotTargetPosition();
            double remaining = position().distanceToSqr(destination);
            if (remaining <= AUTOPILOT_ARRIVAL_DISTANCE * AUTOPILOT_ARRIVAL_DISTANCE) {
                Vec3 correction = destination.subtract(position());
                if (!wouldCollide(correction, getYRot())) {
                    setPos(destination);
                    accepted = position().subtract(oldPosition);
                }
                arrived = true;
                clearAutopilot();
                notifyAutopilot(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.autopilot_arrived",
                        this.autopilotTargetX, this.autopilotTargetY, this.autopilotTargetZ));
                saveRuntimeToCore(false);
            } else if (velocity.lengthSqr() > 1.0e-5
                    && position().distanceToSqr(destination) >= oldPosition.distanceToSqr(destination) - 1.0e-5) {
                boolean changingAltitudeAroundObstacle = this.autopilotAvoidanceDirection != 0
                        && accepted.y * this.autopilotAvoidanceDirection > 0.005;
                if (changingAltitudeAroundObstacle) {
                    this.autopilotBlockedTicks = 0;
                } else {
                    this.autopilotBlockedTicks++;
                }
                if (this.autopilotBlockedTicks >= AUTOPILOT_BLOCKED_TIMEOUT) {
                    clearAutopilot();
                    notifyAutopilot(Component.translatable(
                            "message.immortal_cultivation_mod.lingzhou.autopilot_blocked"));
                    saveRuntimeToCore(false);
                }
            } else {
                this.autopilotBlockedTicks = 0;
            }
        }
        // Storing the accepted delta means the next tick's steering starts from what actually
        // happened and speed readouts report real motion; arrival stores zero.
        setDeltaMovement(arrived ? Vec3.ZERO : accepted);
        // Riders are placed after setPos so the pilot sits at the helm seat of the new transform
        // within the same tick.
        for (Entity passenger : getPassengers()) {
            positionRider(passenger);
        }

        if (debugMovement) {
            LOGGER.info("[LingzhouDebug] server tick ship={} pilot={} core={} energy={} "
                    + "input[F={} B={} L={} R={} U={} D={}] requested={} accepted={} "
                    + "position[{} -> {}] yaw[{} -> {}] hull={} speed=x{}",
                    getId(), pilot.getName().getString(), this.coreActive,
                    String.format(Locale.ROOT, "%.2f", this.storedEnergy), forward, back, left, right, up, down,
                    formatVector(velocity), formatVector(accepted), formatVector(oldPosition), formatVector(position()),
                    String.format(Locale.ROOT, "%.1f", oldYaw), String.format(Locale.ROOT, "%.1f", motion.yaw()),
                    this.collisionHull.size(), String.format(Locale.ROOT, "%.1f", speedMultiplier()));
        }
        // Banks opposite to the accepted turn, three degrees per degree turned: a 1.35-degree turn
        // targets -4.05, and roll closes 12 percent of the gap per tick.
        float acceptedTurn = Mth.wrapDegrees(motion.yaw() - oldYaw);
        float targetRoll = Math.abs(acceptedTurn) < 1.0e-4F ? 0.0F : -acceptedTurn * 3.0F;
        this.roll += (targetRoll - this.roll) * 0.12F;
        // Runs after the move so the old and new transforms can be compared for entities standing
        // on the deck.
        carryDeckEntities(oldPosition, oldYaw, position(), getYRot());
        // Virtual fire burns touching entities every 5 ticks; spreading from world fire runs every
        // 10 and fire aging every 35, both only while the fire-tick game rule is on.
        if (this.tickCount % 5 == 0) {
            burnEntitiesTouchingVirtualFire();
        }

        if (level().getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)) {
            if (this.tickCount % 10 == 0) {
                igniteFromNearbyWorldFire();
            }
            if (this.tickCount % 35 == 0) {
                tickVirtualFire();
            }
        }
        // Debris that tried to fall but gained no vertical movement has landed and is written into
        // the world.
        if (this.detachedDebris && velocity.y < -0.0001 && Math.abs(accepted.y) < 1.0e-7) {
            settleDetachedSection();
        }
        this.lastServerTickPosition = position();
    }

    /**
     * Ascend takes priority over everything; reverse requires back without forward. Otherwise
     * steering or horizontal drift of at least 0.025 blocks per tick (0.5 per second) selects the
     * control mode's travel mode, and anything else is hover. Descending alone therefore counts as
     * hover.
     */
    private int calculateMovementMode(Vec3 velocity, boolean forward, boolean back, boolean left, boolean right,
            boolean up) {
        if (up) {
            return MODE_ASCEND;
        }
        if (back && !forward) {
            return MODE_REVERSE;
        }
        double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        if (forward || left || right || horizontal >= 0.025) {
            return switch (this.controlMode) {
                case CONTROL_PRECISION -> MODE_PRECISION;
                case CONTROL_HIGH_SPEED -> MODE_HIGH_SPEED;
                default -> MODE_CRUISE;
            };
        }
        return MODE_HOVER;
    }

    /**
     * Reports ascend while avoidance is climbing with more than half a block of horizontal travel
     * left, or when the target is above by more than 0.5 blocks and more than half the horizontal
     * distance.
     */
    private int calculateAutopilotMovementMode() {
        Vec3 remaining = autopilotTargetPosition().subtract(position());
        double horizontal = Math.sqrt(remaining.x * remaining.x + remaining.z * remaining.z);
        if ((this.autopilotAvoidanceDirection > 0 && horizontal > 0.5)
                || (remaining.y > 0.5 && remaining.y > horizontal * 0.5)) {
            return MODE_ASCEND;
        }
        if (remaining.lengthSqr() <= AUTOPILOT_ARRIVAL_DISTANCE * AUTOPILOT_ARRIVAL_DISTANCE) {
            return MODE_HOVER;
        }
        return switch (this.controlMode) {
            case CONTROL_PRECISION -> MODE_PRECISION;
            case CONTROL_HIGH_SPEED -> MODE_HIGH_SPEED;
            default -> MODE_CRUISE;
        };
    }

    /**
     * Steers toward the target while turning at a limited rate, slowing horizontally when the
     * heading is off or an obstacle is being avoided, and clamps each axis so the ship never
     * overshoots the target in one tick.
     */
    private AutopilotPlan createAutopilotPlan(Vec3 currentVelocity, float currentYaw) {
        Vec3 remaining = autopilotTargetPosition().subtract(position());
        if (remaining.lengthSqr() <= AUTOPILOT_ARRIVAL_DISTANCE * AUTOPILOT_ARRIVAL_DISTANCE) {
            return new AutopilotPlan(Vec3.ZERO, currentYaw);
        }

        double horizontalDistance = Math.sqrt(remaining.x * remaining.x + remaining.z * remaining.z);
        float desiredYaw = currentYaw;
        double headingAlignment = 1.0;
        // Turn rate per tick is 2.4 degrees in precision, 1.8 in cruise and 1.2 in high speed;
        // headingAlignment is the cosine of the turn still left, so 60 degrees off halves
        // horizontal speed and 90 or more stops it.
        if (horizontalDistance > 1.0e-5) {
            float targetYaw = autopilotYawToward(remaining);
            float yawDifference = Mth.wrapDegrees(targetYaw - currentYaw);
            float turnRate = switch (this.controlMode) {
                case CONTROL_PRECISION -> 2.4F;
                case CONTROL_HIGH_SPEED -> 1.2F;
                default -> 1.8F;
            };
            desiredYaw = currentYaw + Mth.clamp(yawDifference, -turnRate, turnRate);
            float remainingTurn = Mth.wrapDegrees(targetYaw - desiredYaw);
            headingAlignment = Math.max(0.0, Math.cos(Math.toRadians(remainingTurn)));
        }

        // Avoidance is ignored within half a block horizontally of the target, where the ship just
        // descends or climbs onto it.
        boolean avoidingObstacle = this.autopilotAvoidanceDirection != 0 && horizontalDistance > 0.5;

        double selectedSpeed = this.tier.maximumSpeed() * controlSpeedMultiplier(this.controlMode) * speedMultiplier();
        // Speed tapers near the target: at 2 blocks away the cap is 0.36 blocks per tick, and
        // avoidance cuts the result to 45 percent.
        double horizontalSpeed = Math.min(selectedSpeed, horizontalDistance * 0.18) * headingAlignment;
        if (avoidingObstacle) {
            horizontalSpeed *= 0.45;
        }

        double horizontalX = horizontalDistance <= 1.0e-5 ? 0.0 : remaining.x / horizontalDistance * horizontalSpeed;
        double horizontalZ = horizontalDistance <= 1.0e-5 ? 0.0 : remaining.z / horizontalDistance * horizontalSpeed;
        // While avoiding, the ship climbs or dives at full vertical rate; otherwise vertical speed
        // is 14 percent of the height difference, clamped to that rate.
        double verticalLimit = 0.18 * controlVerticalMultiplier(this.controlMode);
        double vertical = avoidingObstacle
                ? this.autopilotAvoidanceDirection * verticalLimit
                : Mth.clamp(remaining.y * 0.14, -verticalLimit, verticalLimit);
        Vec3 targetVelocity = new Vec3(horizontalX, vertical, horizontalZ);
        // Autopilot reacts at least twice as fast as manual control: precision 0.24, while cruise
        // and high speed are raised to the 0.16 floor; avoidance raises it to at least 0.28.
        double response = Math.max(0.16, controlResponse(this.controlMode) * 2.0);
        if (avoidingObstacle) {
            response = Math.max(response, 0.28);
        }
        // The vertical axis is not clamped during avoidance, since the climb may deliberately move
        // away from the target height.
        Vec3 steered = currentVelocity.lerp(targetVelocity, response);
        return new AutopilotPlan(new Vec3(
                clampAutopilotAxis(steered.x, remaining.x),
                avoidingObstacle ? steered.y : clampAutopilotAxis(steered.y, remaining.y),
                clampAutopilotAxis(steered.z, remaining.z)), desiredYaw);
    }

    /**
     * Marks the route blocked when less than 35 percent of the requested forward progress was
     * accepted, then picks a climb or dive; once avoiding, five consecutive ticks with at least 80
     * percent progress end the detour. Within half a block horizontally, avoidance is reset.
     */
    private void updateAutopilotAvoidance(Vec3 requested, Vec3 accepted, float candidateYaw) {
        Vec3 remaining = autopilotTargetPosition().subtract(position());
        Vec3 horizontalRemaining = new Vec3(remaining.x, 0.0, remaining.z);
        double horizontalDistance = horizontalRemaining.length();
        if (horizontalDistance <= 0.5) {
            resetAutopilotAvoidance();
            return;
        }

        Vec3 routeDirection = horizontalRemaining.scale(1.0 / horizontalDistance);
        double requestedProgress = Math.max(0.0, requested.x * routeDirection.x + requested.z * routeDirection.z);
        double acceptedProgress = Math.max(0.0, accepted.x * routeDirection.x + accepted.z * routeDirection.z);
        boolean horizontalBlocked = requestedProgress > 0.02 && acceptedProgress < requestedProgress * 0.35;
        boolean avoidanceVerticalBlocked = this.autopilotAvoidanceDirection != 0
                && requested.y * this.autopilotAvoidanceDirection > 0.02
                && accepted.y * this.autopilotAvoidanceDirection < Math.abs(requested.y) * 0.25;

        if (horizontalBlocked) {
            this.autopilotAvoidanceClearTicks = 0;
            // A new direction is chosen when none is active or when the current climb or dive is
            // itself obstructed, getting under a quarter of its requested vertical motion.
            if (this.autopilotAvoidanceDirection == 0 || avoidanceVerticalBlocked) {
                this.autopilotAvoidanceDirection = chooseAutopilotAvoidanceDirection(routeDirection, candidateYaw, remaining.y);
            }
            return;
        }

        if (this.autopilotAvoidanceDirection == 0) {
            return;
        }
        boolean forwardCorridorClear = requestedProgress > 0.02
                && acceptedProgress >= requestedProgress * 0.8;
        if (forwardCorridorClear) {
            if (++this.autopilotAvoidanceClearTicks >= AUTOPILOT_AVOIDANCE_CLEAR_TICKS) {
                resetAutopilotAvoidance();
            }
        } else {
            this.autopilotAvoidanceClearTicks = 0;
        }
    }

    /**
     * Probes upward and downward in parallel, 0.75 blocks at a time up to 12; the first level
     * where the offset and a 0.75-block step along the route are both clear wins. Otherwise the
     * side with more vertical clearance wins, ties go toward the destination's height (down only
     * if it is more than 0.5 below), and 0 means neither side can move at all.
     */
    private int chooseAutopilotAvoidanceDirection(Vec3 routeDirection, float candidateYaw, double destinationDeltaY) {
        Vec3 forwardProbe = routeDirection.scale(AUTOPILOT_AVOIDANCE_FORWARD_PROBE);
        boolean canProbeUp = true;
        boolean canProbeDown = true;
        double upwardClearance = 0.0;
        double downwardClearance = 0.0;
        for (double distance = AUTOPILOT_AVOIDANCE_PROBE_STEP;
                distance <= AUTOPILOT_AVOIDANCE_PROBE_DISTANCE + 1.0e-6;
                distance += AUTOPILOT_AVOIDANCE_PROBE_STEP) {
            if (canProbeUp) {
                Vec3 upward = new Vec3(0.0, distance, 0.0);
                canProbeUp = isAutopilotOffsetLegal(upward, candidateYaw);
                if (canProbeUp) {
                    upwardClearance = distance;
                    if (isAutopilotOffsetLegal(upward.add(forwardProbe), candidateYaw)) {
                        return 1;
                    }
                }
            }
            if (canProbeDown) {
                Vec3 downward = new Vec3(0.0, -distance, 0.0);
                canProbeDown = isAutopilotOffsetLegal(downward, candidateYaw);
                if (canProbeDown) {
                    downwardClearance = distance;
                    if (isAutopilotOffsetLegal(downward.add(forwardProbe), candidateYaw)) {
                        return -1;
                    }
                }
            }
            if (!canProbeUp && !canProbeDown) {
                break;
            }
        }
        if (upwardClearance > downwardClearance + 1.0e-6) {
            return 1;
        }
        if (downwardClearance > upwardClearance + 1.0e-6) {
            return -1;
        }
        if (upwardClearance <= 1.0e-6) {
            return 0;
        }
        return destinationDeltaY < -0.5 ? -1 : 1;
    }

    /**
     * An offset is legal only if the ship's collision box stays inside the build height and
     * wouldCollide reports nothing at that offset.
     */
    private boolean isAutopilotOffsetLegal(Vec3 offset, float yaw) {
        AABB bounds = transformedCollisionBounds(position().add(offset), yaw);
        if (bounds.minY < level().getMinBuildHeight() || bounds.maxY > level().getMaxBuildHeight()) {
            return false;
        }
        return !wouldCollide(offset, yaw);
    }

    /**
     * Returns the yaw, in degrees wrapped to -180..180, that makes the ship's local forward
     * direction line up with the horizontal bearing to the destination.
     */
    private float autopilotYawToward(Vec3 remaining) {
        Vec3 localForward = shipForwardVector(0.0F);
        double destinationAngle = Math.atan2(remaining.z, remaining.x);
        double localForwardAngle = Math.atan2(localForward.z, localForward.x);
        return Mth.wrapDegrees((float) Math.toDegrees(destinationAngle - localForwardAngle));
    }

    /**
     * Cuts motion that would pass the target on this axis: motion 0.5 with 0.2 remaining becomes
     * 0.2. Motion away from the target is left alone, and an axis already within 1e-6 stops.
     */
    private static double clampAutopilotAxis(double motion, double remaining) {
        if (Math.abs(remaining) <= 1.0e-6) {
            return 0.0;
        }
        if (Math.signum(motion) == Math.signum(remaining) && Math.abs(motion) > Math.abs(remaining)) {
            return remaining;
        }
        return motion;
    }

    /**
     * The ship origin targets the horizontal centre of the chosen cell at its floor height,
     * matching how anchor aligns the origin.
     */
    private Vec3 autopilotTargetPosition() {
        return new Vec3(this.autopilotTargetX + 0.5, this.autopilotTargetY, this.autopilotTargetZ + 0.5);
    }

    private void clearAutopilot() {
        this.autopilotActive = false;
        this.autopilotBlockedTicks = 0;
        resetAutopilotAvoidance();
    }

    private void resetAutopilotAvoidance() {
        this.autopilotAvoidanceDirection = 0;
        this.autopilotAvoidanceClearTicks = 0;
    }

    /**
     * The owner is told if online in the same level; players within 2 blocks of the bounding box
     * are told too. The UUID set stops an owner standing aboard from receiving the message twice.
     */
    private void notifyAutopilot(Component message) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Set<UUID> notified = new HashSet<>();
        if (this.owner != null) {
            ServerPlayer ownerPlayer = serverLevel.getServer().getPlayerList().getPlayer(this.owner);
            if (ownerPlayer != null && ownerPlayer.level() == level()) {
                ownerPlayer.displayClientMessage(message, true);
                notified.add(ownerPlayer.getUUID());
            }
        }
        AABB aboardBounds = getBoundingBox().inflate(2.0);
        for (Player player : level().players()) {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                continue;
            }
            if (aboardBounds.contains(player.position()) && notified.add(player.getUUID())) {
                serverPlayer.displayClientMessage(message, true);
            }
        }
    }

    /**
     * Energy draw multiplier per mode; hover, precision and falling use 1.0.
     */
    private static double movementMultiplier(int mode) {
        return switch (mode) {
            case MODE_CRUISE, MODE_REVERSE -> 1.2;
            case MODE_ASCEND -> 1.5;
            case MODE_HIGH_SPEED -> 1.8;
            default -> 1.0;
        };
    }

    private static double controlSpeedMultiplier(int mode) {
        return switch (mode) {
            case CONTROL_PRECISION -> 0.45;
            case CONTROL_HIGH_SPEED -> 1.5;
            default -> 1.0;
        };
    }

    private static double controlVerticalMultiplier(int mode) {
        return switch (mode) {
            case CONTROL_PRECISION -> 0.55;
            case CONTROL_HIGH_SPEED -> 1.25;
            default -> 1.0;
        };
    }

    private static double controlResponse(int mode) {
        return switch (mode) {
            case CONTROL_PRECISION -> 0.12;
            case CONTROL_HIGH_SPEED -> 0.06;
            default -> 0.075;
        };
    }

    /**
     * The ship moves away from the direction the helm faces, so a south-facing helm (also the
     * default) gives local north, then rotated by the ship's yaw.
     */
    private Vec3 shipForwardVector(float shipYaw) {
        LingzhouShipData.ShipBlock helm = this.blockMap.get(this.helmLocal);
        Direction helmFacing = helm != null && helm.state().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? helm.state().getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.SOUTH;
        Direction localForward = helmFacing.getOpposite();
        return LingzhouShipData.rotateYaw(new Vec3(localForward.getStepX(), 0.0, localForward.getStepZ()), shipYaw);
    }

    public static String controlModeKey(int mode) {
        return switch (mode) {
            case CONTROL_PRECISION -> "precision";
            case CONTROL_HIGH_SPEED -> "high_speed";
            default -> "cruise";
        };
    }

    /**
     * Spends stones one at a time until the stored energy covers this tick's amount; if the fuel
     * slot cannot cover it, energy is zeroed and false turns the core off. For example, 0.5 stored
     * against a need of 3.0 burns one 1000-point stone and leaves 997.5. The core tag is refreshed
     * every 20 ticks during normal flight.
     */
    private boolean consumeFlightEnergy(double amount) {
        if (hasInfiniteFuel()) {
            return true;
        }
        while (this.storedEnergy + 1.0e-7 < amount && consumeOneFuel()) {
        }
        if (this.storedEnergy + 1.0e-7 < amount) {
            this.storedEnergy = 0.0;
            saveRuntimeToCore(false);
            return false;
        }
        this.storedEnergy = Math.max(0.0, this.storedEnergy - amount);
        if (this.tickCount % 20 == 0) {
            saveRuntimeToCore(false);
        }
        return true;
    }

    /**
     * Refuses when the slot is empty, holds the infinite stone or a non-fuel item, or energy is
     * already at capacity; otherwise one stone is used and energy is raised, capped at the tier's
     * capacity.
     */
    private boolean consumeOneFuel() {
        ItemStack fuel = this.inventory.get(4);
        if (fuel.isEmpty() || fuel.is(ModItems.INFINITE_SPIRIT_STONE.get())) {
            return false;
        }
        int value = fuelValue(fuel);
        if (value <= 0 || this.storedEnergy >= this.tier.energyCapacity()) {
            return false;
        }
        fuel.shrink(1);
        this.storedEnergy = Math.min(this.tier.energyCapacity(), this.storedEnergy + value);
        saveRuntimeToCore(false);
        return true;
    }

    /**
     * Energy per stone by grade; any other item is worth 0 and is never consumed.
     */
    public static int fuelValue(ItemStack stack) {
        if (stack.is(ModItems.HIGH_SPIRIT_STONE.get())) {
            return 50000;
        }
        if (stack.is(ModItems.MEDIUM_SPIRIT_STONE.get())) {
            return 10000;
        }
        if (stack.is(ModItems.SPIRIT_STONE.get())) {
            return 1000;
        }
        return 0;
    }

    /**
     * Splits the move and turn into equal sub-steps no longer than MAX_COLLISION_STEP, counting
     * the arc travelled by the farthest corner for turns. A sub-step that collides keeps the turn
     * if the ship can rotate in place, then slides axis by axis in the order Y, X, Z, so the ship
     * grazes along walls instead of stopping dead.
     */
    private ShipMotion collideMovement(Vec3 wanted, float startYaw, float wantedYaw) {
        float yawTravel = Mth.wrapDegrees(wantedYaw - startYaw);
        if (wanted.equals(Vec3.ZERO) && Math.abs(yawTravel) < 1.0e-5F) {
            return new ShipMotion(wanted, startYaw);
        }
        double longestAxis = Math.max(Math.abs(wanted.x), Math.max(Math.abs(wanted.y), Math.abs(wanted.z)));
        double horizontalRadius = Math.max(Math.max(Math.abs(this.minX - 0.5), Math.abs(this.maxX + 0.5)),
                Math.max(Math.abs(this.minZ - 0.5), Math.abs(this.maxZ + 0.5)));
        double rotationalTravel = horizontalRadius * Math.toRadians(Math.abs(yawTravel));
        // Example: a 0.9-block move with no turn needs 3 steps; a 1.35-degree turn with a
        // 10.5-block radius sweeps about 0.25 blocks and needs 1.
        int steps = Math.max(1, (int) Math.ceil(Math.max(longestAxis, rotationalTravel) / MAX_COLLISION_STEP));
        Vec3 step = wanted.scale(1.0 / steps);
        float yawStep = yawTravel / steps;
        Vec3 accepted = Vec3.ZERO;
        float acceptedYaw = startYaw;
        for (int index = 0; index < steps; index++) {
            Vec3 complete = accepted.add(step);
            float nextYaw = acceptedYaw + yawStep;
            if (!wouldCollide(complete, nextYaw)) {
                accepted = complete;
                acceptedYaw = nextYaw;
                continue;
            }
            if (!wouldCollide(accepted, nextYaw)) {
                acceptedYaw = nextYaw;
            }
            double y = wouldCollide(accepted.add(0.0, step.y, 0.0), acceptedYaw) ? 0.0 : step.y;
            double x = wouldCollide(accepted.add(step.x, y, 0.0), acceptedYaw) ? 0.0 : step.x;
            double z = wouldCollide(accepted.add(x, y, step.z), acceptedYaw) ? 0.0 : step.z;
            accepted = accepted.add(x, y, z);
        }
        return new ShipMotion(accepted, acceptedYaw);
    }

    /**
     * Checks other ships first, then each hull sample as a box of the rotated footprint, 0.92
     * high, around the sampled cell's centre, which leaves 0.04 of clearance above and below the
     * cell against world block collisions.
     */
    private boolean wouldCollide(Vec3 movement, float yaw) {
        if (this.collisionHull.isEmpty()) {
            return false;
        }
        if (wouldCollideWithShip(position().add(movement), yaw)) {
            return true;
        }
        double footprint = rotatedBlockFootprint(yaw);
        for (BlockPos local : this.collisionHull) {
            Vec3 center = localBlockCenter(local, yaw).add(position()).add(movement);
            AABB sample = AABB.ofSize(center, footprint, 0.92, footprint);
            if (level().getBlockCollisions(this, sample).iterator().hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overlapping another ship is allowed only when it shrinks an overlap that already exists, so
     * two ships spawned intersecting can separate. New overlap, or overlap that does not decrease,
     * blocks the move.
     */
    private boolean wouldCollideWithShip(Vec3 candidatePosition, float candidateYaw) {
        AABB candidate = transformedCollisionBounds(candidatePosition, candidateYaw);
        AABB current = transformedCollisionBounds(position(), getYRot());
        for (LingzhouShipEntity other : level().getEntitiesOfClass(LingzhouShipEntity.class,
                candidate.inflate(0.25), ship -> ship != this && !ship.isRemoved()
                        && !ship.collisionHull.isEmpty())) {
            AABB otherBounds = other.transformedCollisionBounds(other.position(), other.getYRot());
            double candidateOverlap = overlapVolume(candidate, otherBounds);
            if (candidateOverlap <= 1.0e-7) {
                continue;
            }
            double currentOverlap = overlapVolume(current, otherBounds);
            if (currentOverlap <= 1.0e-7
                    || candidateOverlap >= currentOverlap - 1.0e-7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rotates the four padded corners of the collision box and takes their world-space extremes,
     * giving an axis-aligned box that encloses the hull at any yaw. The 0.501 padding covers each
     * cell's half-block extent plus a small margin.
     */
    private AABB transformedCollisionBounds(Vec3 origin, float yaw) {
        double localMinX = this.collisionMinX - 0.501;
        double localMaxX = this.collisionMaxX + 0.501;
        double localMinZ = this.collisionMinZ - 0.501;
        double localMaxZ = this.collisionMaxZ + 0.501;
        Vec3[] corners = {
                new Vec3(localMinX, 0.0, localMinZ), new Vec3(localMinX, 0.0, localMaxZ),
                new Vec3(localMaxX, 0.0, localMinZ), new Vec3(localMaxX, 0.0, localMaxZ)
        };
        double worldMinX = Double.POSITIVE_INFINITY;
        double worldMaxX = Double.NEGATIVE_INFINITY;
        double worldMinZ = Double.POSITIVE_INFINITY;
        double worldMaxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 corner : corners) {
            Vec3 rotated = LingzhouShipData.rotateYaw(corner, yaw).add(origin);
            worldMinX = Math.min(worldMinX, rotated.x);
            worldMaxX = Math.max(worldMaxX, rotated.x);
            worldMinZ = Math.min(worldMinZ, rotated.z);
            worldMaxZ = Math.max(worldMaxZ, rotated.z);
        }
        return new AABB(worldMinX, origin.y + this.collisionMinY, worldMinZ,
                worldMaxX, origin.y + this.collisionMaxY + 1.0, worldMaxZ);
    }

    /**
     * Volume of the intersection of two boxes; each axis contributes zero when the boxes do not
     * overlap along it.
     */
    private static double overlapVolume(AABB first, AABB second) {
        double x = Math.max(0.0, Math.min(first.maxX, second.maxX) - Math.max(first.minX, second.minX));
        double y = Math.max(0.0, Math.min(first.maxY, second.maxY) - Math.max(first.minY, second.minY));
        double z = Math.max(0.0, Math.min(first.maxZ, second.maxZ) - Math.max(first.minZ, second.minZ));
        return x * y * z;
    }

    /**
     * Moves entities standing on the deck with the ship by re-expressing their position in
     * ship-local space under the old transform and placing them at the same local spot under the
     * new one. Entities without a supporting floor are instead stopped at the hull or pushed out
     * of it. Players get carry packets or full corrections so their clients stay in step.
     */
    private void carryDeckEntities(Vec3 oldPosition, float oldYaw, Vec3 newPosition, float newYaw) {
        AABB oldShipBounds = transformedCollisionBounds(oldPosition, oldYaw);
        AABB newShipBounds = transformedCollisionBounds(newPosition, newYaw);
        // Searches the union of the old and new ship boxes, grown by 1.5 blocks, for any entity
        // the move could affect.
        AABB search = oldShipBounds.minmax(newShipBounds).inflate(1.5);
        // Excludes this ship's riders, other ships, projectiles and anything riding a ship.
        List<Entity> candidates = new ArrayList<>(level().getEntities(this, search,
                candidate -> !candidate.isPassengerOfSameVehicle(this)
                        && candidate != this
                        && !(candidate instanceof LingzhouShipEntity)
                        && !(candidate instanceof Projectile)
                        && !(candidate.getRootVehicle() instanceof LingzhouShipEntity)
                        && !candidate.isRemoved()));
        AABB sweptShipBounds = search;
        // Adds players the box search missed: those supported on the deck within the last 20
        // ticks, and those whose movement box since their xo/yo/zo point crosses the swept ship
        // box.
        for (Player player : level().players()) {
            if (player.isSpectator() || player.isRemoved() || player.isPassengerOfSameVehicle(this)
                    || player.getRootVehicle() instanceof LingzhouShipEntity
                    || candidates.contains(player)) {
                continue;
            }
            DeckCarryState carryState = this.deckCarryStates.get(player.getUUID());
            if (wasDeckSupportedRecently(carryState, DECK_AIRBORNE_CARRY_TICKS)) {
                candidates.add(player);
                continue;
            }
            Vec3 previous = new Vec3(player.xo, player.yo, player.zo);
            AABB path = new AABB(previous, player.position())
                    .inflate(player.getBbWidth() * 0.5 + 0.25,
                            player.getBbHeight() * 0.5 + 0.25,
                            player.getBbWidth() * 0.5 + 0.25);
            if (path.intersects(sweptShipBounds)) {
                candidates.add(player);
            }
        }
        // Each entity is examined in ship-local coordinates relative to where the ship was before
        // this tick's move.
        for (Entity entity : candidates) {
            Vec3 beforeCarry = entity.position();
            DeckCarryState carryState = this.deckCarryStates.get(entity.getUUID());
            boolean recentlySupported = wasDeckSupportedRecently(carryState, DECK_AIRBORNE_CARRY_TICKS);
            Vec3 oldLocal = LingzhouShipData.inverseRotateYaw(entity.position().subtract(oldPosition), oldYaw);
            Vec3 previousLocal = LingzhouShipData.inverseRotateYaw(
                    new Vec3(entity.xo, entity.yo, entity.zo).subtract(oldPosition), oldYaw);
            // Step-up is tried only when the entity is not rising faster than 0.05 per tick, so a
            // jump is not snapped onto a ledge.
            double verticalMotion = entity.getDeltaMovement().y;
            if (verticalMotion <= 0.05) {
                double steppedFloor = findStepUpFloor(entity, previousLocal, oldLocal);
                if (Double.isFinite(steppedFloor)) {
                    oldLocal = new Vec3(oldLocal.x, steppedFloor, oldLocal.z);
                }
            }
            double floor = supportingFloor(oldLocal, entity.getBbWidth());
            double airborneFloor = Double.NaN;
            // Without a floor at the feet, a recently supported entity may still be carried if a
            // deck floor lies up to 3 blocks below it.
            if (!Double.isFinite(floor) && recentlySupported) {
                airborneFloor = supportingFloorBelow(oldLocal, entity.getBbWidth(), DECK_AIRBORNE_MAX_HEIGHT);
            }
            boolean airborneAboard = Double.isFinite(airborneFloor)
                    && oldLocal.y >= airborneFloor - 0.08
                    && oldLocal.y <= airborneFloor + DECK_AIRBORNE_MAX_HEIGHT;
            // Not aboard: carry state is released, and the entity is either stopped where its path
            // meets the hull or pushed out of any overlap.
            if (!Double.isFinite(floor) && !airborneAboard) {
                releaseDeckSupport(entity);
                if (stopSweptEntityAtHull(entity, oldPosition, oldYaw, newPosition, newYaw)) {
                    syncPlayerCorrection(entity);
                } else {
                    Vec3 beforeCollision = entity.position();
                    resolveVirtualCollision(entity);
                    if (entity.position().distanceToSqr(beforeCollision) > 1.0e-10) {
                        syncPlayerCorrection(entity);
                    }
                }
                continue;
            }
            // Close to the deck means the feet are between 0.08 below and 0.22 above the floor;
            // grounded also needs the entity to be on the ground or not moving upward.
            boolean closeToDeck = Double.isFinite(floor)
                    && oldLocal.y >= floor - 0.08 && oldLocal.y <= floor + 0.22;
            boolean grounded = closeToDeck && (entity.onGround() || verticalMotion <= 0.0);
            // A jump that starts on the deck keeps being carried when the entity was supported
            // within the last 20 ticks.
            boolean launching = closeToDeck && verticalMotion > 0.05 && recentlySupported;
            boolean carriedAirborne = launching || airborneAboard;
            if (!grounded && !carriedAirborne) {
                releaseDeckSupport(entity);
                Vec3 beforeCollision = entity.position();
                resolveVirtualCollision(entity);
                if (entity.position().distanceToSqr(beforeCollision) > 1.0e-10) {
                    syncPlayerCorrection(entity);
                }
                continue;
            }
            // Same local spot under the new transform; grounded entities are additionally snapped
            // to the deck height.
            Vec3 rotated = LingzhouShipData.rotateYaw(oldLocal, newYaw).add(newPosition);
            double targetY = rotated.y;
            if (grounded) {
                targetY = newPosition.y + floor;
            }
            entity.setPos(rotated.x, targetY, rotated.z);
            // Airborne carrying only refreshes the touch time and not the support time, so the
            // 20-tick airborne window still counts from the last time the entity stood on the
            // deck.
            if (carriedAirborne) {
                entity.setOnGround(false);
                touchDeckCarryState(entity);
            } else if (entity.getDeltaMovement().y < 0.0) {
                entity.setDeltaMovement(entity.getDeltaMovement().x, 0.0, entity.getDeltaMovement().z);
                entity.fallDistance = 0.0F;
            }
            // Support is marked after the push-out, and a player pushed by the collision gets a
            // full correction instead of an ordinary carry packet.
            Vec3 beforeCollision = entity.position();
            resolveVirtualCollision(entity);
            boolean collisionCorrected = entity.position().distanceToSqr(beforeCollision) > 1.0e-10;
            if (grounded) {
                markDeckSupported(entity);
            }
            if (collisionCorrected) {
                syncPlayerCorrection(entity);
            } else {
                syncPlayerCarry(entity, beforeCarry, grounded, false);
            }
        }
    }

    /**
     * Uses the entity's xo/yo/zo point as the path start.
     */
    private boolean stopSweptEntityAtHull(
            Entity entity, Vec3 oldShipPosition, float oldShipYaw,
            Vec3 newShipPosition, float newShipYaw) {
        return stopSweptEntityAtHull(entity, new Vec3(entity.xo, entity.yo, entity.zo),
                oldShipPosition, oldShipYaw, newShipPosition, newShipYaw);
    }

    /**
     * Samples the entity's path in ship-local space, from its earlier point under the old
     * transform to its current point under the new one, at MAX_COLLISION_STEP spacing. Once the
     * path has passed through clear space, the first sample that hits the hull stops the entity at
     * the last clear sample, with velocity zeroed. Paths of 0.3 blocks or less are left to
     * resolveVirtualCollision.
     */
    private boolean stopSweptEntityAtHull(
            Entity entity, Vec3 previousWorld,
            Vec3 oldShipPosition, float oldShipYaw,
            Vec3 newShipPosition, float newShipYaw) {
        Vec3 start = LingzhouShipData.inverseRotateYaw(
                previousWorld.subtract(oldShipPosition), oldShipYaw);
        Vec3 end = LingzhouShipData.inverseRotateYaw(
                entity.position().subtract(newShipPosition), newShipYaw);
        Vec3 travel = end.subtract(start);
        double distance = travel.length();
        if (distance <= MAX_COLLISION_STEP) {
            return false;
        }
        int steps = Math.max(1, (int) Math.ceil(distance / MAX_COLLISION_STEP));
        Vec3 lastClear = start;
        // An entity starting inside the hull is not stopped until its path has first reached clear
        // space, so it can walk out of a block it is embedded in.
        boolean reachedClearSpace = !intersectsVirtualHull(entity, start);
        for (int index = 1; index <= steps; index++) {
            Vec3 sample = start.add(travel.scale(index / (double) steps));
            if (intersectsVirtualHull(entity, sample)) {
                if (reachedClearSpace) {
                    Vec3 stoppedWorld = LingzhouShipData.rotateYaw(lastClear, newShipYaw).add(newShipPosition);
                    boolean descending = entity.getDeltaMovement().y < 0.0;
                    entity.setPos(stoppedWorld.x, stoppedWorld.y, stoppedWorld.z);
                    entity.setDeltaMovement(Vec3.ZERO);
                    // An entity stopped while descending has landed on the hull, so it is marked
                    // on ground and its fall distance cleared.
                    if (descending) {
                        entity.setOnGround(true);
                        entity.fallDistance = 0.0F;
                    }
                    return true;
                }
            } else {
                reachedClearSpace = true;
                lastClear = sample;
            }
        }
        return false;
    }

    /**
     * Entry point for entities that moved on their own: only moves longer than 0.3 blocks (0.09
     * squared) whose padded path box comes within 0.5 blocks of the ship's box are checked, using
     * the ship's current transform for both ends of the path.
     */
    public boolean stopExternalEntitySweep(Entity entity, Vec3 previousWorld) {
        if (level().isClientSide || entity.isPassengerOfSameVehicle(this) || entity.isRemoved()
                || entity.position().distanceToSqr(previousWorld) <= 0.09) {
            return false;
        }
        AABB path = new AABB(previousWorld, entity.position())
                .inflate(entity.getBbWidth() * 0.5 + 0.25,
                        entity.getBbHeight() * 0.5 + 0.25,
                        entity.getBbWidth() * 0.5 + 0.25);
        if (!path.intersects(getBoundingBox().inflate(0.5))) {
            return false;
        }
        boolean stopped = stopSweptEntityAtHull(
                entity, previousWorld, position(), getYRot(), position(), getYRot());
        if (stopped) {
            syncPlayerCorrection(entity);
        }
        return stopped;
    }

    /**
     * Reconciles a player's own movement with the virtual blocks: a player on or stepping onto the
     * deck is snapped to the floor and marked supported; otherwise the path is stopped at the
     * hull, or any overlap is pushed out. Returns true when the player was supported or moved.
     */
    public boolean resolveExternalPlayerMovement(ServerPlayer player, Vec3 previousWorld) {
        if (level().isClientSide || player.isSpectator() || player.isRemoved()
                || player.isPassengerOfSameVehicle(this)) {
            return false;
        }
        Vec3 before = player.position();
        Vec3 previousLocal = LingzhouShipData.inverseRotateYaw(
                previousWorld.subtract(position()), getYRot());
        Vec3 currentLocal = LingzhouShipData.inverseRotateYaw(
                player.position().subtract(position()), getYRot());
        boolean supported = false;
        if (player.getDeltaMovement().y <= 0.05) {
            double steppedFloor = findStepUpFloor(player, previousLocal, currentLocal);
            if (Double.isFinite(steppedFloor)) {
                currentLocal = new Vec3(currentLocal.x, steppedFloor, currentLocal.z);
                supported = true;
            } else {
                // Without a step, feet between 0.18 below and 0.24 above a floor snap onto it, a
                // wider window than the deck carry uses.
                double floor = supportingFloor(currentLocal, player.getBbWidth());
                if (Double.isFinite(floor)
                        && currentLocal.y >= floor - 0.18
                        && currentLocal.y <= floor + 0.24) {
                    currentLocal = new Vec3(currentLocal.x, floor, currentLocal.z);
                    supported = true;
                }
            }
        }
        if (supported) {
            Vec3 world = LingzhouShipData.rotateYaw(currentLocal, getYRot()).add(position());
            player.setPos(world.x, world.y, world.z);
            Vec3 movement = player.getDeltaMovement();
            player.setDeltaMovement(movement.x, Math.max(0.0, movement.y), movement.z);
            player.setOnGround(true);
            player.fallDistance = 0.0F;
            Vec3 beforeCollision = player.position();
            resolveVirtualCollision(player);
            markDeckSupported(player);
            if (player.position().distanceToSqr(beforeCollision) > 1.0e-10) {
                syncPlayerCorrection(player);
            } else {
                syncPlayerCarry(player, before, true, false);
            }
            return true;
        }
        if (stopSweptEntityAtHull(player, previousWorld, position(), getYRot(), position(), getYRot())) {
            syncPlayerCorrection(player);
            return true;
        }
        resolveVirtualCollision(player);
        boolean moved = player.position().distanceToSqr(before) > 1.0e-10;
        if (moved) {
            syncPlayerCorrection(player);
        }
        return moved;
    }

    /**
     * Tests an entity-sized box at the given local feet position against the hull; widths under
     * 0.16 are widened to 0.16.
     */
    private boolean intersectsVirtualHull(Entity entity, Vec3 localFeet) {
        double halfWidth = Math.max(0.08, entity.getBbWidth() * 0.5);
        AABB box = new AABB(
                localFeet.x - halfWidth, localFeet.y, localFeet.z - halfWidth,
                localFeet.x + halfWidth, localFeet.y + entity.getBbHeight(), localFeet.z + halfWidth);
        return intersectsVirtualBox(box);
    }

    /**
     * Cells are indexed by their centres on x and z, so the box is widened by half a block on
     * those axes; one extra layer above and below catches shapes that extend past their own cell.
     */
    private boolean intersectsVirtualBox(AABB box) {
        int minBlockX = Mth.floor(box.minX - 0.5);
        int maxBlockX = Mth.floor(box.maxX + 0.5);
        int minBlockY = Mth.floor(box.minY) - 1;
        int maxBlockY = Mth.floor(box.maxY) + 1;
        int minBlockZ = Mth.floor(box.minZ - 0.5);
        int maxBlockZ = Mth.floor(box.maxZ + 0.5);
        for (int x = minBlockX; x <= maxBlockX; x++) {
            for (int y = minBlockY; y <= maxBlockY; y++) {
                for (int z = minBlockZ; z <= maxBlockZ; z++) {
                    LingzhouShipData.ShipBlock shipBlock = this.blockMap.get(new BlockPos(x, y, z));
                    if (shipBlock == null) {
                        continue;
                    }
                    VoxelShape shape = shipBlock.state().getCollisionShape(level(), BlockPos.ZERO);
                    for (AABB part : shape.toAabbs()) {
                        if (box.intersects(part.move(x - 0.5, y, z - 0.5))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks from the starting floor toward the target in 0.08-block samples; where the entity's
     * box hits the hull, the floor is raised to the lowest reachable top within the entity's step
     * height, clamped to 1.5. Returns the climbed floor only if a step actually happened and the
     * target stands on a floor within 0.12 of it; otherwise NaN.
     */
    private double findStepUpFloor(Entity entity, Vec3 previousLocal, Vec3 targetLocal) {
        double maxStep = Mth.clamp(entity.maxUpStep(), 0.0, 1.5);
        if (maxStep <= 1.0e-5) {
            return Double.NaN;
        }
        // The walk starts from the earlier position if that stands on a floor, otherwise from the
        // target position itself.
        double floor = stepStartingFloor(previousLocal, entity.getBbWidth());
        Vec3 start = previousLocal;
        if (!Double.isFinite(floor)) {
            floor = stepStartingFloor(targetLocal, entity.getBbWidth());
            start = targetLocal;
        }
        if (!Double.isFinite(floor)) {
            return Double.NaN;
        }
        double horizontalDistance = Math.sqrt(
                Mth.square(targetLocal.x - start.x) + Mth.square(targetLocal.z - start.z));
        int samples = Math.max(1, (int) Math.ceil(horizontalDistance / 0.08));
        boolean climbed = false;
        for (int sample = 1; sample <= samples; sample++) {
            double progress = sample / (double) samples;
            double x = Mth.lerp(progress, start.x, targetLocal.x);
            double z = Mth.lerp(progress, start.z, targetLocal.z);
            AABB box = localEntityBox(entity, x, floor, z);
            // The tiny horizontal inflation treats exact face contact as touching, so a step face
            // flush with the entity is detected.
            if (!intersectsVirtualBox(box.inflate(1.0e-4, 0.0, 1.0e-4))) {
                continue;
            }
            double top = reachableStepTop(entity, box, floor, maxStep);
            if (!Double.isFinite(top)) {
                return Double.NaN;
            }
            floor = top;
            climbed = true;
        }
        if (!climbed) {
            return Double.NaN;
        }
        double finalSupport = supportingFloor(new Vec3(targetLocal.x, floor, targetLocal.z), entity.getBbWidth());
        return Double.isFinite(finalSupport) && Math.abs(finalSupport - floor) <= 0.12
                ? floor : Double.NaN;
    }

    /**
     * Returns the floor under the feet only when the feet are within 0.18 below to 0.24 above it,
     * else NaN.
     */
    private double stepStartingFloor(Vec3 localFeet, float entityWidth) {
        double floor = supportingFloor(localFeet, entityWidth);
        return Double.isFinite(floor) && localFeet.y >= floor - 0.18 && localFeet.y <= floor + 0.24
                ? floor : Double.NaN;
    }

    /**
     * Collects distinct top heights of overlapped shape parts that rise more than zero and no more
     * than maxStep above the floor, then tries them lowest first and returns the first one where
     * the raised box is clear. Example: from floor 0 with step 0.6, a slab top at 0.5 qualifies, a
     * full block at 1.0 does not.
     */
    private double reachableStepTop(Entity entity, AABB box, double floor, double maxStep) {
        List<Double> candidates = new ArrayList<>();
        int minBlockX = Mth.floor(box.minX - 0.5);
        int maxBlockX = Mth.floor(box.maxX + 0.5);
        int minBlockY = Mth.floor(box.minY) - 1;
        int maxBlockY = Mth.floor(floor + maxStep) + 1;
        int minBlockZ = Mth.floor(box.minZ - 0.5);
        int maxBlockZ = Mth.floor(box.maxZ + 0.5);
        for (int x = minBlockX; x <= maxBlockX; x++) {
            for (int y = minBlockY; y <= maxBlockY; y++) {
                for (int z = minBlockZ; z <= maxBlockZ; z++) {
                    LingzhouShipData.ShipBlock shipBlock = this.blockMap.get(new BlockPos(x, y, z));
                    if (shipBlock == null) {
                        continue;
                    }
                    VoxelShape shape = shipBlock.state().getCollisionShape(level(), BlockPos.ZERO);
                    for (AABB part : shape.toAabbs()) {
                        AABB solid = part.move(x - 0.5, y, z - 0.5);
                        if (!box.inflate(1.0e-4, 0.0, 1.0e-4).intersects(solid)) {
                            continue;
                        }
                        double rise = solid.maxY - floor;
                        if (rise <= 1.0e-5 || rise > maxStep + 1.0e-5
                                || candidates.stream().anyMatch(top ->
                                Math.abs(top - solid.maxY) < 1.0e-5)) {
                            continue;
                        }
                        candidates.add(solid.maxY);
                    }
                }
            }
        }
        candidates.sort(Double::compareTo);
        for (double top : candidates) {
            AABB raised = box.move(0.0, top - floor + 1.0e-5, 0.0);
            if (!intersectsVirtualBox(raised)) {
                return top;
            }
        }
        return Double.NaN;
    }

    /**
     * Builds a local entity box with the same minimum half-width of 0.08 as intersectsVirtualHull.
     */
    private static AABB localEntityBox(Entity entity, double x, double y, double z) {
        double halfWidth = Math.max(0.08, entity.getBbWidth() * 0.5);
        return new AABB(
                x - halfWidth, y, z - halfWidth,
                x + halfWidth, y + entity.getBbHeight(), z + halfWidth);
    }

    /**
     * Records that the entity stood on the deck this tick, creating its state on first contact.
     */
    private void markDeckSupported(Entity entity) {
        DeckCarryState state = this.deckCarryStates.computeIfAbsent(
                entity.getUUID(), id -> new DeckCarryState());
        state.lastSupportedTick = this.tickCount;
        state.lastTouchedTick = this.tickCount;
    }

    /**
     * Marks support as absent so wasDeckSupportedRecently fails at once; the touch time still
     * keeps the entry alive against pruning.
     */
    private void releaseDeckSupport(Entity entity) {
        DeckCarryState state = this.deckCarryStates.get(entity.getUUID());
        if (state == null) {
            return;
        }
        state.lastSupportedTick = Integer.MIN_VALUE;
        state.lastTouchedTick = this.tickCount;
    }

    /**
     * Keeps an existing entry alive without changing its support time.
     */
    private void touchDeckCarryState(Entity entity) {
        DeckCarryState state = this.deckCarryStates.get(entity.getUUID());
        if (state != null) {
            state.lastTouchedTick = this.tickCount;
        }
    }

    /**
     * True only when support was recorded, not in this entity's future ticks, and at most
     * maximumAge ticks ago; with age 20, support at tick 100 still counts at tick 120 but not at
     * 121.
     */
    private boolean wasDeckSupportedRecently(DeckCarryState state, int maximumAge) {
        return state != null
                && state.lastSupportedTick != Integer.MIN_VALUE
                && this.tickCount >= state.lastSupportedTick
                && this.tickCount - state.lastSupportedTick <= maximumAge;
    }

    /**
     * Queues the displacement under a new sequence number and sends it to the player's client;
     * supported carries queue zero vertical displacement and send the absolute Y instead of a
     * delta. Non-player entities and zero unsupported moves are skipped.
     */
    private void syncPlayerCarry(Entity entity, Vec3 before, boolean supported, boolean inheritMotion) {
        if (!(entity instanceof ServerPlayer serverPlayer)) {
            return;
        }
        Vec3 displacement = entity.position().subtract(before);
        if (!supported && !inheritMotion && displacement.lengthSqr() <= 1.0e-10) {
            return;
        }
        DeckCarryState state = this.deckCarryStates.computeIfAbsent(
                entity.getUUID(), id -> new DeckCarryState());
        // A player whose client falls 40 carries behind gets a full position correction instead of
        // another queued carry.
        if (state.pendingCarries.size() >= MAX_PENDING_PLAYER_CARRIES) {
            syncPlayerCorrection(entity);
            return;
        }
        int sequence = this.nextCarrySequence;
        this.nextCarrySequence = this.nextCarrySequence == Integer.MAX_VALUE ? 1 : this.nextCarrySequence + 1;
        Vec3 pending = new Vec3(displacement.x, supported ? 0.0 : displacement.y, displacement.z);
        state.pendingCarries.addLast(new PendingCarry(sequence, pending));
        state.lastTouchedTick = this.tickCount;
        // When the connection implements the bridge, its movement baseline is shifted by the same
        // displacement the server just applied.
        if (serverPlayer.connection instanceof LingzhouPlayerConnectionBridge bridge) {
            bridge.immortalCultivation$translateLingzhouMovementBaseline(displacement);
        }
        double vertical = supported ? entity.getY() : displacement.y;
        PacketDistributor.sendToPlayer(serverPlayer, new LingzhouPayloads.ClientboundShipCarry(
                getId(), sequence, displacement.x, vertical, displacement.z,
                supported, inheritMotion));
    }

    /**
     * Drops every pending carry and teleports the player to their current server position, which
     * re-bases their client.
     */
    private void syncPlayerCorrection(Entity entity) {
        if (!(entity instanceof ServerPlayer serverPlayer)) {
            return;
        }
        DeckCarryState state = this.deckCarryStates.computeIfAbsent(
                entity.getUUID(), id -> new DeckCarryState());
        state.pendingCarries.clear();
        state.lastTouchedTick = this.tickCount;
        serverPlayer.connection.resetPosition();
        serverPlayer.connection.teleport(
                serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                serverPlayer.getYRot(), serverPlayer.getXRot());
    }

    /**
     * Acknowledgement is cumulative: every pending carry with a sequence up to the acknowledged
     * one is dropped, in queue order.
     */
    public void acknowledgePlayerCarry(ServerPlayer player, int sequence) {
        DeckCarryState state = this.deckCarryStates.get(player.getUUID());
        if (state == null) {
            return;
        }
        while (!state.pendingCarries.isEmpty()
                && state.pendingCarries.peekFirst().sequence() <= sequence) {
            state.pendingCarries.removeFirst();
        }
        state.lastTouchedTick = this.tickCount;
    }

    /**
     * Sums the displacement of carries the client has not yet acknowledged; zero when none are
     * pending or the player has no state.
     */
    public Vec3 unacknowledgedCarry(ServerPlayer player) {
        DeckCarryState state = this.deckCarryStates.get(player.getUUID());
        if (state == null || state.pendingCarries.isEmpty()) {
            return Vec3.ZERO;
        }
        Vec3 missing = Vec3.ZERO;
        for (PendingCarry carry : state.pendingCarries) {
            missing = missing.add(carry.displacement());
        }
        state.lastTouchedTick = this.tickCount;
        return missing;
    }

    /**
     * Pushes an entity out of the hull in ship-local space, up to six times, each time moving by
     * the shortest separation from any overlapped shape part. An upward push means it landed on
     * something, so downward velocity and fall distance are cleared and it is marked on ground.
     * The result is mapped back to world space.
     */
    private void resolveVirtualCollision(Entity entity) {
        Vec3 local = LingzhouShipData.inverseRotateYaw(entity.position().subtract(position()), getYRot());
        double halfWidth = Math.max(0.08, entity.getBbWidth() * 0.5);
        AABB box = new AABB(local.x - halfWidth, local.y, local.z - halfWidth,
                local.x + halfWidth, local.y + entity.getBbHeight(), local.z + halfWidth);
        boolean grounded = false;
        for (int iteration = 0; iteration < 6; iteration++) {
            Vec3 best = null;
            double bestLength = Double.POSITIVE_INFINITY;
            int minX = Mth.floor(box.minX - 0.5);
            int maxX = Mth.floor(box.maxX + 0.5);
            int minY = Mth.floor(box.minY) - 1;
            int maxY = Mth.floor(box.maxY) + 1;
            int minZ = Mth.floor(box.minZ - 0.5);
            int maxZ = Mth.floor(box.maxZ + 0.5);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        LingzhouShipData.ShipBlock shipBlock = this.blockMap.get(new BlockPos(x, y, z));
                        if (shipBlock == null) {
                            continue;
                        }
                        VoxelShape shape = shipBlock.state().getCollisionShape(level(), BlockPos.ZERO);
                        for (AABB part : shape.toAabbs()) {
                            AABB solid = part.move(x - 0.5, y, z - 0.5);
                            if (!box.intersects(solid)) {
                                continue;
                            }
                            // Falling is judged by the entity's own vertical velocity, letting
                            // separation favour landing on top of a part.
                            Vec3 shift = separation(box, solid, entity.getDeltaMovement().y <= 0.0);
                            double length = shift.lengthSqr();
                            if (length < bestLength) {
                                best = shift;
                                bestLength = length;
                            }
                        }
                    }
                }
            }
            if (best == null) {
                break;
            }
            box = box.move(best);
            local = local.add(best);
            if (best.y > 0.0) {
                grounded = true;
            }
        }
        Vec3 world = LingzhouShipData.rotateYaw(local, getYRot()).add(position());
        if (world.distanceToSqr(entity.position()) > 1.0e-8) {
            entity.setPos(world.x, world.y, world.z);
        }
        if (grounded) {
            Vec3 movement = entity.getDeltaMovement();
            entity.setDeltaMovement(movement.x, Math.max(0.0, movement.y), movement.z);
            entity.fallDistance = 0.0F;
            entity.setOnGround(true);
        }
    }

    /**
     * Returns the smallest push, along one axis, that separates the moving box from the solid
     * part, plus 1e-5 so they no longer touch. A falling box whose bottom is within 0.45 of the
     * part's top, needing a lift of at most 0.65, is pushed straight up; this lands it instead of
     * shoving it sideways off an edge.
     */
    private static Vec3 separation(AABB moving, AABB solid, boolean falling) {
        double left = solid.minX - moving.maxX;
        double right = solid.maxX - moving.minX;
        double down = solid.minY - moving.maxY;
        double up = solid.maxY - moving.minY;
        double north = solid.minZ - moving.maxZ;
        double south = solid.maxZ - moving.minZ;
        if (falling && moving.minY >= solid.maxY - 0.45 && up <= 0.65) {
            return new Vec3(0.0, up + 1.0e-5, 0.0);
        }
        Vec3 best = new Vec3(left - 1.0e-5, 0.0, 0.0);
        double distance = Math.abs(left);
        if (Math.abs(right) < distance) {
            best = new Vec3(right + 1.0e-5, 0.0, 0.0);
            distance = Math.abs(right);
        }
        if (Math.abs(down) < distance) {
            best = new Vec3(0.0, down - 1.0e-5, 0.0);
            distance = Math.abs(down);
        }
        if (Math.abs(up) < distance) {
            best = new Vec3(0.0, up + 1.0e-5, 0.0);
            distance = Math.abs(up);
        }
        if (Math.abs(north) < distance) {
            best = new Vec3(0.0, 0.0, north - 1.0e-5);
            distance = Math.abs(north);
        }
        if (Math.abs(south) < distance) {
            best = new Vec3(0.0, 0.0, south + 1.0e-5);
        }
        return best;
    }

    /**
     * Samples a 3×3 grid across the entity's footprint, shrunk 0.025 from each edge (a 0.6-wide
     * player uses offsets of ±0.275), and returns the highest supporting top found, or NaN when
     * none is.
     */
    private double supportingFloor(Vec3 localFeet, float entityWidth) {
        double radius = Math.max(0.04, entityWidth * 0.5 - 0.025);
        double[] offsets = {-radius, 0.0, radius};
        double best = Double.NEGATIVE_INFINITY;
        for (double offsetX : offsets) {
            for (double offsetZ : offsets) {
                best = Math.max(best, supportingFloorAt(
                        localFeet.x + offsetX, localFeet.y, localFeet.z + offsetZ));
            }
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * Same 3×3 footprint sampling as supportingFloor, but each point searches down to
     * maximumDistance below the feet.
     */
    private double supportingFloorBelow(
            Vec3 localFeet, float entityWidth, double maximumDistance) {
        double radius = Math.max(0.04, entityWidth * 0.5 - 0.025);
        double[] offsets = {-radius, 0.0, radius};
        double best = Double.NEGATIVE_INFINITY;
        for (double offsetX : offsets) {
            for (double offsetZ : offsets) {
                best = Math.max(best, supportingFloorBelowAt(
                        localFeet.x + offsetX, localFeet.y, localFeet.z + offsetZ,
                        maximumDistance));
            }
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * Scans the column under the point from just above the feet down past maximumDistance; a part
     * counts when the point lies within its horizontal extent and its top is no more than 0.08
     * above the feet and at most maximumDistance below.
     */
    private double supportingFloorBelowAt(
            double localX, double feetY, double localZ,
            double maximumDistance) {
        int x = Mth.floor(localX + 0.5);
        int z = Mth.floor(localZ + 0.5);
        int startY = Mth.floor(feetY + 0.15);
        int minimumY = Mth.floor(feetY - maximumDistance) - 1;
        double best = Double.NEGATIVE_INFINITY;
        for (int y = startY; y >= minimumY; y--) {
            LingzhouShipData.ShipBlock block = this.blockMap.get(new BlockPos(x, y, z));
            if (block == null) {
                continue;
            }
            VoxelShape shape = block.state().getCollisionShape(level(), BlockPos.ZERO);
            if (shape.isEmpty()) {
                continue;
            }
            for (AABB part : shape.toAabbs()) {
                AABB solid = part.move(x - 0.5, y, z - 0.5);
                if (localX < solid.minX - 1.0e-6 || localX > solid.maxX + 1.0e-6
                        || localZ < solid.minZ - 1.0e-6 || localZ > solid.maxZ + 1.0e-6) {
                    continue;
                }
                double top = solid.maxY;
                double distance = feetY - top;
                if (distance >= -0.08 && distance <= maximumDistance + 1.0e-6) {
                    best = Math.max(best, top);
                }
            }
        }
        return best;
    }

    /**
     * Scans the cell at the feet and the two below it; a part counts when the feet are within 0.36
     * below to 0.48 above its top. For feet at 1.1 the scan starts at cell floor(1.25) = 1 and
     * covers cells 1, 0 and -1.
     */
    private double supportingFloorAt(double localX, double feetY, double localZ) {
        int x = Mth.floor(localX + 0.5);
        int z = Mth.floor(localZ + 0.5);
        int startY = Mth.floor(feetY + 0.15);
        double best = Double.NEGATIVE_INFINITY;
        for (int y = startY; y >= startY - 2; y--) {
            LingzhouShipData.ShipBlock block = this.blockMap.get(new BlockPos(x, y, z));
            if (block == null) {
                continue;
            }
            VoxelShape shape = block.state().getCollisionShape(level(), BlockPos.ZERO);
            if (shape.isEmpty()) {
                continue;
            }
            for (AABB part : shape.toAabbs()) {
                AABB solid = part.move(x - 0.5, y, z - 0.5);
                if (localX < solid.minX - 1.0e-6 || localX > solid.maxX + 1.0e-6
                        || localZ < solid.minZ - 1.0e-6 || localZ > solid.maxZ + 1.0e-6) {
                    continue;
                }
                double top = solid.maxY;
                if (feetY >= top - 0.36 && feetY <= top + 0.48) {
                    best = Math.max(best, top);
                }
            }
        }
        return best;
    }

    /**
     * Called for input packets; it only records the flags, and tick decides whether they apply.
     */
    public void setPilotInput(boolean forward, boolean back, boolean left, boolean right, boolean up, boolean down) {
        this.inputForward = forward;
        this.inputBack = back;
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = up;
        this.inputDown = down;
        this.inputTicks = INPUT_TIMEOUT;
    }

    /**
     * A mounted player who may pilot becomes the active pilot; an unmounted player's input is
     * accepted only while they are that pilot, alive, in this level and within 8 blocks (64
     * squared) of the helm seat.
     */
    public boolean acceptsPilotInput(ServerPlayer player) {
        boolean mounted = player.getVehicle() == this || getPassengers().contains(player);
        if (mounted && canPilot(player)) {
            this.activePilot = player.getUUID();
            return true;
        }
        return this.activePilot != null
                && this.activePilot.equals(player.getUUID())
                && player.level() == level()
                && player.isAlive()
                && player.distanceToSqr(helmExitPosition()) <= 64.0;
    }

    /**
     * The player is always sent a pilot-off state, even if they were not the active pilot.
     */
    public void endPiloting(Player player) {
        if (this.activePilot != null && this.activePilot.equals(player.getUUID())) {
            this.activePilot = null;
            clearInput();
        }
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer,
                    new LingzhouPayloads.ClientboundPilotState(getId(), false));
        }
    }

    /**
     * Prefers the controlling passenger; otherwise keeps the remembered pilot while they stay
     * alive, in this level and within 8 blocks of the helm seat. Any failure forgets the pilot,
     * which later makes tick clear all input.
     */
    @Nullable
    private LivingEntity resolvePilot() {
        LivingEntity passenger = getControllingPassenger();
        if (passenger != null) {
            this.activePilot = passenger.getUUID();
            return passenger;
        }
        if (this.activePilot != null && level() instanceof ServerLevel serverLevel) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(this.activePilot);
            if (player != null && player.level() == level() && player.isAlive()
                    && player.distanceToSqr(helmExitPosition()) <= 64.0) {
                return player;
            }
        }
        this.activePilot = null;
        return null;
    }

    /**
     * Clears all six held flags; inputTicks is left as it is.
     */
    private void clearInput() {
        this.inputForward = this.inputBack = this.inputLeft = this.inputRight = this.inputUp = this.inputDown = false;
    }

    /**
     * Interactions are routed through ray tracing into the virtual blocks rather than the entity's
     * own hit box.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return interactVirtual(player, hand);
    }

    /**
     * Resolves the looked-at virtual block and handles it in priority order: helm, core,
     * block-entity container, openable block, ignition with flint and steel or a fire charge, then
     * placement of a held block into the empty cell in front. The client side returns SUCCESS
     * immediately and leaves decisions to the server.
     */
    public InteractionResult interactVirtual(Player player, InteractionHand hand) {
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        RayHit hit = trace(player);
        if (hit == null) {
            return InteractionResult.PASS;
        }
        LingzhouShipData.ShipBlock block = this.blockMap.get(hit.localPos());
        if (block == null) {
            return InteractionResult.PASS;
        }
        // Sneak-using the helm cycles the control mode instead of mounting; mounting requires an
        // active core, pilot permission and a free or already-own seat.
        if (block.state().is(ModBlocks.LINGZHOU_HELM.get())) {
            if (player.isShiftKeyDown() && player instanceof ServerPlayer serverPlayer) {
                cycleControlMode(serverPlayer);
                return InteractionResult.CONSUME;
            }
            if (!this.coreActive) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.activate_first"), true);
                return InteractionResult.CONSUME;
            }
            if (!canPilot(player)) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.no_pilot_permission"), true);
                return InteractionResult.CONSUME;
            }
            if (getControllingPassenger() != null && getControllingPassenger() != player) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.helm_occupied"), true);
                return InteractionResult.CONSUME;
            }
            // The forced mount (second argument true) is attempted and logged; on success the
            // player becomes the active pilot and their client is told it is piloting.
            boolean mounted = player.startRiding(this, true);
            LOGGER.info("[LingzhouDebug] helm mount player={} ship={} success={} core={} passengerCount={} pos={} helm={}",
                    player.getName().getString(), getId(), mounted, this.coreActive, getPassengers().size(),
                    formatVector(position()), formatVector(helmExitPosition()));
            if (mounted) {
                this.activePilot = player.getUUID();
                clearInput();
                if (player instanceof ServerPlayer serverPlayer) {
                    JindanCreativeFlight.suspendForLingzhouHelm(serverPlayer);
                    PacketDistributor.sendToPlayer(serverPlayer,
                            new LingzhouPayloads.ClientboundPilotState(getId(), true));
                }
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.pilot_controls"), true);
                level().playSound(null, worldBlockPos(block.localPos()),
                        SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.8F, 1.15F);
            }
            return InteractionResult.CONSUME;
        }
        if (block.state().getBlock() instanceof LingzhouCoreBlock && player instanceof ServerPlayer serverPlayer) {
            if (!canPilot(serverPlayer)) {
                serverPlayer.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.not_owner"), true);
                return InteractionResult.CONSUME;
            }
            serverPlayer.openMenu(this);
            return InteractionResult.CONSUME;
        }
        // Blocks carrying block-entity data open through openVirtualContainer, which reports on
        // its own when the block cannot be used in place.
        if (block.blockEntityTag() != null && player instanceof ServerPlayer serverPlayer) {
            if (openVirtualContainer(serverPlayer, block)) {
                return InteractionResult.CONSUME;
            }
        }
        // Doors toggle both halves together; other openable blocks toggle just their own state.
        if (block.state().hasProperty(BlockStateProperties.OPEN)) {
            boolean open = !block.state().getValue(BlockStateProperties.OPEN);
            if (block.state().getBlock() instanceof DoorBlock) {
                setVirtualDoorOpen(block, open);
            } else {
                BlockState toggled = block.state().setValue(BlockStateProperties.OPEN, open);
                replaceVirtualBlock(block.localPos(), toggled, block.blockEntityTag(), true);
            }
            level().playSound(null, worldBlockPos(block.localPos()), SoundEvents.WOODEN_DOOR_OPEN,
                    SoundSource.BLOCKS, 0.8F, open ? 1.05F : 0.92F);
            return InteractionResult.CONSUME;
        }
        ItemStack held = player.getItemInHand(hand);
        if ((held.is(Items.FLINT_AND_STEEL) || held.is(Items.FIRE_CHARGE))
                && igniteVirtualWithItem(player, hit)) {
            if (!player.getAbilities().instabuild) {
                if (held.is(Items.FLINT_AND_STEEL)) {
                    held.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
                } else {
                    held.consume(1, player);
                }
            }
            return InteractionResult.CONSUME;
        }
        // Placement needs an empty cell before the hit; previousAir is null when the ray started
        // inside the hit cell.
        if (held.getItem() instanceof BlockItem blockItem
                && hit.previousAir() != null
                && !this.blockMap.containsKey(hit.previousAir())) {
            // The block is turned to face the player, reading the player's facing in ship-local
            // space.
            Direction facingPlayer = localPlayerDirection(player).getOpposite();
            BlockState placed = facePlacedBlockTowardPlayer(
                    blockItem.getBlock().defaultBlockState(), facingPlayer);
            if (!withinTierBounds(hit.previousAir())) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.edit_outside_range"), true);
                return InteractionResult.CONSUME;
            }
            if (this.blocks.size() >= LingzhouShipData.MAX_CAPTURED_BLOCKS) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.edit_too_large",
                        LingzhouShipData.MAX_CAPTURED_BLOCKS), true);
                return InteractionResult.CONSUME;
            }
            // Blacklisted blocks, cores and helms cannot be placed on a ship and fall through with
            // PASS.
            if (placed.is(LingzhouShipData.BLACKLIST)
                    || placed.getBlock() instanceof LingzhouCoreBlock
                    || placed.is(ModBlocks.LINGZHOU_HELM.get())) {
                return InteractionResult.PASS;
            }
            // A door needs its upper cell free and in bounds, room for two more blocks, and a
            // block below with a sturdy top face; any failure consumes the click without placing.
            if (placed.getBlock() instanceof DoorBlock door) {
                BlockPos upper = hit.previousAir().above();
                LingzhouShipData.ShipBlock support = this.blockMap.get(hit.previousAir().below());
                if (!withinTierBounds(upper) || this.blockMap.containsKey(upper)
                        || this.blocks.size() + 2 > LingzhouShipData.MAX_CAPTURED_BLOCKS
                        || support == null || !support.state().isFaceSturdy(
                        level(), BlockPos.ZERO, Direction.UP)) {
                    return InteractionResult.CONSUME;
                }
                addVirtualDoor(hit.previousAir(), door, facingPlayer);
            } else {
                addVirtualBlock(hit.previousAir(), placed, null);
            }
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            level().playSound(null, worldBlockPos(hit.previousAir()), placed.getSoundType().getPlaceSound(),
                    SoundSource.BLOCKS, 0.8F, 1.0F);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * TNT is set off and removed from the ship; otherwise fire goes into the empty cell before the
     * hit, or failing that above the struck block.
     */
    private boolean igniteVirtualWithItem(Player player, RayHit hit) {
        LingzhouShipData.ShipBlock struck = this.blockMap.get(hit.localPos());
        if (struck == null) {
            return false;
        }
        if (struck.state().getBlock() instanceof TntBlock) {
            struck.state().onCaughtFire(level(), worldBlockPos(hit.localPos()), Direction.UP, player);
            removeVirtualBlock(hit.localPos());
            return true;
        }
        if (hit.previousAir() != null && igniteVirtualAir(hit.previousAir())) {
            return true;
        }
        return igniteVirtualAir(hit.localPos().above());
    }

    /**
     * Maps the player's world facing into ship-local space and snaps it to the dominant horizontal
     * axis.
     */
    private Direction localPlayerDirection(Player player) {
        Direction worldDirection = player.getDirection();
        Vec3 localDirection = LingzhouShipData.inverseRotateYaw(new Vec3(
                worldDirection.getStepX(), 0.0, worldDirection.getStepZ()), getYRot());
        if (Math.abs(localDirection.x) > Math.abs(localDirection.z)) {
            return localDirection.x >= 0.0 ? Direction.EAST : Direction.WEST;
        }
        return localDirection.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Stairs face away from the player, everything else toward them; blocks without a facing
     * property are unchanged.
     */
    private static BlockState facePlacedBlockTowardPlayer(BlockState state, Direction facingPlayer) {
        Direction placedFacing = state.getBlock() instanceof StairBlock ? facingPlayer.getOpposite() : facingPlayer;
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING, placedFacing);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.setValue(BlockStateProperties.FACING, placedFacing);
        }
        return state;
    }

    /**
     * Builds a box of tier.dimension() cells around the origin: dimension 9 allows -4..4,
     * dimension 8 allows -4..3.
     */
    private boolean withinTierBounds(BlockPos local) {
        int half = this.tier.dimension() / 2;
        int maximum = this.tier.dimension() - half - 1;
        return local.getX() >= -half && local.getX() <= maximum
                && local.getY() >= -half && local.getY() <= maximum
                && local.getZ() >= -half && local.getZ() <= maximum;
    }

    /**
     * Routes position-specific interaction to the same ray-traced handling as interact.
     */
    @Override
    public InteractionResult interactAt(Player player, Vec3 location, InteractionHand hand) {
        return interact(player, hand);
    }

    /**
     * Only damage with a player as its source does anything, by starting or finishing mining of
     * the block they look at.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return source.getEntity() instanceof Player player && attackVirtual(player);
    }

    /**
     * Creative players break the block at once; others start or continue mining it. Any hit on the
     * server counts as handled.
     */
    public boolean attackVirtual(Player player) {
        if (level().isClientSide) {
            return false;
        }
        RayHit hit = trace(player);
        if (hit != null && player instanceof ServerPlayer serverPlayer) {
            if (player.getAbilities().instabuild) {
                return breakVirtualBlock(serverPlayer, hit.localPos());
            }
            continueVirtualMining(serverPlayer, hit.localPos(), true);
            return true;
        }
        return false;
    }

    /**
     * Mining continues only while the player still looks at the same block and it is mineable;
     * otherwise progress is dropped. Progress keeps its start tick across calls, so total damage
     * is the per-tick rate times elapsed ticks plus one: 0.1 per tick started at tick 100 breaks
     * at tick 109.
     */
    public void continueVirtualMining(ServerPlayer player, BlockPos requestedLocal, boolean active) {
        UUID playerId = player.getUUID();
        if (!active) {
            this.miningProgress.remove(playerId);
            return;
        }
        RayHit hit = trace(player);
        if (hit == null || !hit.localPos().equals(requestedLocal)
                || !canMineVirtual(requestedLocal)) {
            this.miningProgress.remove(playerId);
            return;
        }

        long now = level().getGameTime();
        VirtualMiningProgress progress = this.miningProgress.get(playerId);
        if (progress == null || !progress.localPos().equals(requestedLocal)) {
            progress = new VirtualMiningProgress(requestedLocal.immutable(), now, now);
        } else {
            progress = new VirtualMiningProgress(
                    progress.localPos(), progress.startTick(), now);
        }
        this.miningProgress.put(playerId, progress);
        if (player.getAbilities().instabuild) {
            breakVirtualBlock(player, requestedLocal);
            this.miningProgress.remove(playerId);
            return;
        }

        LingzhouShipData.ShipBlock block = this.blockMap.get(requestedLocal);
        if (block == null) {
            return;
        }
        BlockPos worldPos = worldBlockPos(requestedLocal);
        float perTick = block.state().getDestroyProgress(player, level(), worldPos);
        float total = perTick * (now - progress.startTick() + 1L);
        if (total >= 1.0F && breakVirtualBlock(player, requestedLocal)) {
            this.miningProgress.remove(playerId);
        }
    }

    public LingzhouShipData.ShipBlock blockAt(BlockPos local) {
        return this.blockMap.get(local);
    }

    /**
     * Cores, helms and blocks with block-entity data cannot be mined.
     */
    public boolean canMineVirtual(BlockPos local) {
        LingzhouShipData.ShipBlock block = this.blockMap.get(local);
        return block != null && !(block.state().getBlock() instanceof LingzhouCoreBlock)
                && !block.state().is(ModBlocks.LINGZHOU_HELM.get()) && block.blockEntityTag() == null;
    }

    /**
     * The tool is copied before mineBlock damages it, so drops are rolled with the pre-use tool;
     * the block leaves the ship before the drop logic runs at its world position.
     */
    private boolean breakVirtualBlock(ServerPlayer player, BlockPos local) {
        if (!(level() instanceof ServerLevel serverLevel) || !canMineVirtual(local)) {
            return false;
        }
        LingzhouShipData.ShipBlock block = this.blockMap.get(local);
        BlockState state = block.state();
        BlockPos worldPos = worldBlockPos(local);
        ItemStack tool = player.getMainHandItem();
        ItemStack originalTool = tool.copy();
        boolean creative = player.getAbilities().instabuild;
        boolean canHarvest = creative || state.canHarvestBlock(level(), worldPos, player);
        if (!creative) {
            tool.mineBlock(level(), state, worldPos, player);
        }
        removeVirtualBlock(local);
        // Fires level event 2001 at the world position with the broken state's id.
        serverLevel.levelEvent(2001, worldPos, Block.getId(state));
        if (!creative && canHarvest) {
            state.getBlock().playerDestroy(serverLevel, player, worldPos, state, null, originalTool);
        }
        return true;
    }

    /**
     * Converts a local cell to the world block containing its rotated centre.
     */
    private BlockPos worldBlockPos(BlockPos local) {
        Vec3 center = localBlockCenter(local, getYRot()).add(position());
        return BlockPos.containing(center);
    }

    /**
     * Inverse of localToWorldPoint: subtract the ship position, then undo its yaw.
     */
    public Vec3 worldToLocalPoint(Vec3 worldPoint) {
        return LingzhouShipData.inverseRotateYaw(worldPoint.subtract(position()), getYRot());
    }

    public Vec3 localToWorldPoint(Vec3 localPoint) {
        return LingzhouShipData.rotateYaw(localPoint, getYRot()).add(position());
    }

    /**
     * Turns a projectile hit on a virtual block into a world-style block hit. The impact event may
     * cancel it; otherwise the projectile is marked, may ignite the ship, runs its block-hit
     * handling, and arrows that survive it attach to the ship.
     */
    public void handleProjectileImpact(Projectile projectile, RayHit hit) {
        // Projectiles already attached to the ship are ignored, so an embedded arrow does not keep
        // re-hitting.
        if (level().isClientSide || projectile.isRemoved()
                || LingzhouProjectileSupport.isAttached(projectile)
                || this.blockMap.get(hit.localPos()) == null) {
            return;
        }
        Direction face = projectileHitFace(projectile, hit);
        BlockHitResult world = new BlockHitResult(
                hit.location(), face, worldBlockPos(hit.localPos()), false);
        if (EventHooks.onProjectileImpact(projectile, world)) {
            return;
        }
        LingzhouProjectileSupport.markImpact(projectile);
        if (isIncendiaryProjectile(projectile)) {
            igniteFromProjectile(projectile, hit, face);
        }
        ((ProjectileInvoker) projectile).immortalCultivation$hitVirtualBlock(world);
        if (projectile instanceof AbstractArrow arrow
                && !arrow.isRemoved() && this.blockMap.containsKey(hit.localPos())) {
            LingzhouProjectileSupport.attach(arrow, this, hit);
        }
    }

    /**
     * The hit face comes from the direction back toward the last empty cell on the ray; when there
     * is none, from the reversed projectile motion. The local face is then rotated into the
     * nearest world direction.
     */
    private Direction projectileHitFace(Projectile projectile, RayHit hit) {
        Direction localFace = null;
        if (hit.previousAir() != null) {
            BlockPos difference = hit.previousAir().subtract(hit.localPos());
            localFace = Direction.fromDelta(Integer.signum(difference.getX()),
                    Integer.signum(difference.getY()), Integer.signum(difference.getZ()));
        }
        if (localFace == null) {
            Vec3 localMotion = LingzhouShipData.inverseRotateYaw(projectile.getDeltaMovement(), getYRot());
            localFace = Direction.getNearest(localMotion.scale(-1.0));
        }
        Vec3 worldNormal = LingzhouShipData.rotateYaw(new Vec3(
                localFace.getStepX(), localFace.getStepY(), localFace.getStepZ()), getYRot());
        return Direction.getNearest(worldNormal);
    }

    /**
     * Burning projectiles and fireballs count, as do entity types whose registry path contains
     * fireball, flame or meteor.
     */
    private static boolean isIncendiaryProjectile(Projectile projectile) {
        if (projectile.isOnFire() || projectile instanceof Fireball) {
            return true;
        }
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()).getPath()
                .toLowerCase(Locale.ROOT);
        return path.contains("fireball") || path.contains("flame") || path.contains("meteor");
    }

    /**
     * Primes struck TNT and removes it; otherwise fire goes into the empty cell before the hit or,
     * failing that, the first empty cell around the struck block that can hold fire.
     */
    private void igniteFromProjectile(Projectile projectile, RayHit hit, Direction worldFace) {
        LingzhouShipData.ShipBlock struck = this.blockMap.get(hit.localPos());
        if (struck == null) {
            return;
        }
        if (struck.state().getBlock() instanceof TntBlock) {
            LivingEntity igniter = projectile.getOwner() instanceof LivingEntity living ? living : null;
            struck.state().onCaughtFire(
                    level(), worldBlockPos(hit.localPos()), worldFace, igniter);
            removeVirtualBlock(hit.localPos());
            return;
        }
        BlockPos preferred = hit.previousAir();
        if (preferred != null && igniteVirtualAir(preferred)) {
            return;
        }
        for (Direction direction : Direction.values()) {
            if (igniteVirtualAir(hit.localPos().relative(direction))) {
                return;
            }
        }
    }

    /**
     * Fire needs an empty in-bounds cell with a flammable neighbour, a sturdy block below, or a
     * fire source below; new fire starts at age 0.
     */
    private boolean igniteVirtualAir(BlockPos local) {
        if (!withinTierBounds(local) || this.blockMap.containsKey(local)
                || !canVirtualFireSurvive(local, this.blockMap)) {
            return false;
        }
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(this.blocks);
        changed.add(new LingzhouShipData.ShipBlock(
                local.immutable(), virtualFireState(local, 0, this.blockMap), null));
        updateBlocks(changed);
        level().playSound(null, worldBlockPos(local), SoundEvents.FLINTANDSTEEL_USE,
                SoundSource.BLOCKS, 0.8F, 1.0F);
        return true;
    }

    /**
     * Damages the ship only for explosions that destroy blocks. Each block within radius × 2 + 1
     * gets a random force minus distance, reduced by blockers along the ray and by its own
     * resistance. Survivors above zero are destroyed, drop their loot and are removed in one
     * batch; an emptied ship is discarded.
     */
    public void applyExplosion(Explosion explosion) {
        if (!(level() instanceof ServerLevel serverLevel) || this.blocks.isEmpty()) {
            return;
        }
        Explosion.BlockInteraction interaction = explosion.getBlockInteraction();
        if (interaction != Explosion.BlockInteraction.DESTROY
                && interaction != Explosion.BlockInteraction.DESTROY_WITH_DECAY) {
            return;
        }
        Vec3 center = explosion.center();
        double maximumDistance = explosion.radius() * 2.0 + 1.0;
        Set<BlockPos> destroyed = new HashSet<>();
        for (LingzhouShipData.ShipBlock block : List.copyOf(this.blocks)) {
            Vec3 blockCenter = localToWorldPoint(new Vec3(
                    block.localPos().getX(), block.localPos().getY() + 0.5, block.localPos().getZ()));
            double distance = blockCenter.distanceTo(center);
            // Blocks with negative destroy speed are unbreakable and are skipped.
            if (distance > maximumDistance || block.state().getDestroySpeed(
                    level(), worldBlockPos(block.localPos())) < 0.0F) {
                continue;
            }
            // For radius 4 at distance 2, force is 2.8..5.2 minus 1.5, so 1.3..3.7 before
            // resistance; the block's own resistance then costs (resistance + 0.3) × 0.3.
            double force = explosion.radius() * (0.7 + this.random.nextDouble() * 0.6) - distance * 0.75;
            if (force <= 0.0) {
                continue;
            }
            force = attenuateExplosionRay(explosion, center, block.localPos(), force);
            float resistance = block.state().getExplosionResistance(
                    level(), worldBlockPos(block.localPos()), explosion);
            force -= (resistance + 0.3F) * 0.3F;
            if (force > 0.0) {
                destroyed.add(block.localPos());
            }
        }
        if (destroyed.isEmpty()) {
            return;
        }

        // Drops and effects use the old block map; removals are then chained so each connection
        // update builds on the previous one.
        for (BlockPos local : destroyed) {
            LingzhouShipData.ShipBlock block = this.blockMap.get(local);
            if (block == null) {
                continue;
            }
            dropExplodedVirtualBlock(serverLevel, block, explosion);
            serverLevel.levelEvent(2001, worldBlockPos(local), Block.getId(block.state()));
        }
        List<LingzhouShipData.ShipBlock> changed = this.blocks;
        for (BlockPos local : destroyed) {
            changed = LingzhouVirtualBlockConnections.removeAndUpdate(level(), changed, local);
        }
        updateBlocks(changed);
        if (this.blocks.isEmpty()) {
            discard();
        }
    }

    /**
     * Marches the local ray from the explosion to the target in 0.3-block steps; each distinct
     * cell crossed, except the target, costs (resistance + 0.3) × 0.3, and the walk stops early
     * once force reaches zero. A blocker with resistance 6 costs about 1.89.
     */
    private double attenuateExplosionRay(
            Explosion explosion, Vec3 worldStart, BlockPos target, double force) {
        Vec3 localStart = worldToLocalPoint(worldStart);
        Vec3 localEnd = new Vec3(
                target.getX(), target.getY() + 0.5, target.getZ());
        Vec3 ray = localEnd.subtract(localStart);
        double distance = ray.length();
        // Targets closer than 0.31 blocks skip attenuation.
        if (distance < 0.31) {
            return force;
        }
        int steps = Math.max(1, (int) Math.ceil(distance / MAX_COLLISION_STEP));
        Set<BlockPos> visited = new HashSet<>();
        for (int step = 1; step < steps; step++) {
            Vec3 point = localStart.add(ray.scale(step / (double) steps));
            BlockPos crossed = BlockPos.containing(point.x + 0.5, point.y, point.z + 0.5);
            if (crossed.equals(target) || !visited.add(crossed)) {
                continue;
            }
            LingzhouShipData.ShipBlock blocker = this.blockMap.get(crossed);
            if (blocker == null) {
                continue;
            }
            float resistance = blocker.state().getExplosionResistance(
                    level(), worldBlockPos(crossed), explosion);
            force -= (resistance + 0.3F) * 0.3F;
            if (force <= 0.0) {
                return force;
            }
        }
        return force;
    }

    /**
     * Loot is rolled with an empty tool and the virtual block entity if one loads; the explosion
     * radius is added only for decaying explosions. wasExploded runs whether or not anything
     * dropped.
     */
    private void dropExplodedVirtualBlock(
            ServerLevel serverLevel, LingzhouShipData.ShipBlock block, Explosion explosion) {
        BlockPos worldPos = worldBlockPos(block.localPos());
        BlockEntity blockEntity = loadVirtualBlockEntity(block);
        if (block.state().canDropFromExplosion(level(), worldPos, explosion)) {
            LootParams.Builder loot = new LootParams.Builder(serverLevel)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPos))
                    .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity)
                    .withOptionalParameter(LootContextParams.THIS_ENTITY, explosion.getDirectSourceEntity());
            if (explosion.getBlockInteraction() == Explosion.BlockInteraction.DESTROY_WITH_DECAY) {
                loot.withParameter(LootContextParams.EXPLOSION_RADIUS, explosion.radius());
            }
            boolean causedByPlayer = explosion.getIndirectSourceEntity() instanceof Player;
            block.state().spawnAfterBreak(serverLevel, worldPos, ItemStack.EMPTY, causedByPlayer);
            for (ItemStack drop : block.state().getDrops(loot)) {
                Block.popResource(serverLevel, worldPos, drop);
            }
        }
        block.state().getBlock().wasExploded(level(), worldPos, explosion);
    }

    /**
     * Rebuilds a block entity from stored data for loot; a failed load is logged and yields null.
     */
    @Nullable
    private BlockEntity loadVirtualBlockEntity(LingzhouShipData.ShipBlock block) {
        if (block.blockEntityTag() == null) {
            return null;
        }
        try {
            BlockEntity blockEntity = BlockEntity.loadStatic(
                    block.localPos(), block.state(), block.blockEntityTag(),
                    level().registryAccess());
            if (blockEntity != null) {
                blockEntity.setLevel(level());
            }
            return blockEntity;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not load virtual block entity at {} for drops",
                    block.localPos(), exception);
            return null;
        }
    }

    /**
     * For flammable hull blocks, looks at the six world neighbours of their world cell; fire, soul
     * fire or lava there places virtual fire on the matching local side, or above the block when
     * that side is occupied.
     */
    private void igniteFromNearbyWorldFire() {
        if (this.collisionHull.isEmpty()) {
            return;
        }
        Set<BlockPos> additions = new HashSet<>();
        for (BlockPos local : this.collisionHull) {
            LingzhouShipData.ShipBlock block = this.blockMap.get(local);
            if (block == null || !isFlammableOnAnyFace(block, this.blockMap)) {
                continue;
            }
            BlockPos world = worldBlockPos(local);
            for (Direction worldDirection : Direction.values()) {
                BlockState external = level().getBlockState(world.relative(worldDirection));
                boolean burning = external.is(Blocks.FIRE) || external.is(Blocks.SOUL_FIRE)
                        || external.getFluidState().is(FluidTags.LAVA);
                if (!burning) {
                    continue;
                }
                // World direction is rotated into ship space and snapped, so a ship turned 90
                // degrees lights the correct local side.
                Vec3 localNormal = LingzhouShipData.inverseRotateYaw(new Vec3(
                        worldDirection.getStepX(), worldDirection.getStepY(),
                        worldDirection.getStepZ()), getYRot());
                Direction localDirection = Direction.getNearest(localNormal);
                BlockPos firePos = local.relative(localDirection);
                if (this.blockMap.containsKey(firePos)) {
                    firePos = local.above();
                }
                if (withinTierBounds(firePos) && !this.blockMap.containsKey(firePos)
                        && hasFlammableNeighbor(firePos, this.blockMap)) {
                    additions.add(firePos.immutable());
                }
            }
        }
        if (additions.isEmpty()) {
            return;
        }
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(this.blocks);
        for (BlockPos local : additions) {
            changed.add(new LingzhouShipData.ShipBlock(local, Blocks.FIRE.defaultBlockState(), null));
        }
        updateBlocks(changed);
    }

    /**
     * Ages, spreads and extinguishes virtual fire on a working copy of the block map, then applies
     * removals, connection updates and new fires in one updateBlocks call.
     */
    private void tickVirtualFire() {
        Map<BlockPos, LingzhouShipData.ShipBlock> working = new LinkedHashMap<>(this.blockMap);
        List<BlockPos> fires = new ArrayList<>();
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            if (block.state().is(Blocks.FIRE)) {
                fires.add(block.localPos());
            }
        }
        if (fires.isEmpty()) {
            return;
        }
        Set<BlockPos> remove = new HashSet<>();
        Set<BlockPos> additions = new HashSet<>();
        boolean changedState = false;
        for (BlockPos firePos : fires) {
            LingzhouShipData.ShipBlock fire = working.get(firePos);
            if (fire == null || !fire.state().is(Blocks.FIRE)) {
                continue;
            }
            BlockPos fireWorld = worldBlockPos(firePos);
            int age = fire.state().hasProperty(FireBlock.AGE)
                    ? fire.state().getValue(FireBlock.AGE) : 0;
            // Near rain, fire goes out with chance 0.2 + age × 0.03, so age 5 gives 35 percent.
            if (isNearRain(fireWorld) && this.random.nextFloat() < 0.2F + age * 0.03F) {
                remove.add(firePos);
                continue;
            }
            boolean hasFuel = hasFlammableNeighbor(firePos, working);
            boolean permanentSource = isFireSourceBelow(firePos, working);
            // Without fuel or a fire source, fire dies when it has no sturdy support or is older
            // than 3.
            if (!hasFuel && !permanentSource && (!hasSturdySupport(firePos, working) || age > 3)) {
                remove.add(firePos);
                continue;
            }
            // nextInt(3) / 2 is 1 only for a roll of 2, so fire ages by one with one-in-three
            // chance, up to 15.
            int newAge = Math.min(15, age + this.random.nextInt(3) / 2);
            if (newAge != age) {
                working.put(firePos, new LingzhouShipData.ShipBlock(
                        firePos, virtualFireState(firePos, newAge, working), null));
                changedState = true;
            }
            // Each flammable neighbour catches with chance flammability / 300 sideways or / 250
            // vertically; it then becomes fire with chance 5 / (age + 10) outside rain, else it
            // burns away.
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = firePos.relative(direction);
                LingzhouShipData.ShipBlock neighbor = working.get(neighborPos);
                if (neighbor == null || neighbor.state().is(Blocks.FIRE)) {
                    continue;
                }
                int flammability = virtualFlammability(neighbor, direction.getOpposite());
                if (flammability <= 0) {
                    continue;
                }
                int denominator = direction.getAxis().isVertical() ? 250 : 300;
                if (this.random.nextInt(denominator) >= flammability) {
                    continue;
                }
                neighbor.state().onCaughtFire(level(), worldBlockPos(neighborPos),
                        direction.getOpposite(), null);
                if (this.random.nextInt(newAge + 10) < 5
                        && !level().isRainingAt(worldBlockPos(neighborPos))) {
                    int replacementAge = Math.min(15, newAge + this.random.nextInt(5) / 4);
                    working.put(neighborPos, new LingzhouShipData.ShipBlock(
                            neighborPos, virtualFireState(neighborPos, replacementAge, working), null));
                    changedState = true;
                } else {
                    remove.add(neighborPos);
                }
            }
            // Spread targets empty cells from one below to four above. Encouragement is (spread
            // speed + 40 + difficulty × 7) / (age + 30); for spread 60 on difficulty 2 at age 0
            // that is 114 / 30 = 3 in integer division, tested against nextInt(100) on lower rows
            // or nextInt(100 × (y - 1) + 100) on the higher ones.
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 4; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        BlockPos candidate = firePos.offset(x, y, z);
                        if (!withinTierBounds(candidate) || working.containsKey(candidate)
                                || remove.contains(candidate)
                                || !hasFlammableNeighbor(candidate, working)) {
                            continue;
                        }
                        int spread = maximumFireSpreadSpeed(candidate, working);
                        int encouragement = (spread + 40 + level().getDifficulty().getId() * 7)
                                / (newAge + 30);
                        int denominator = y > 1 ? 100 + (y - 1) * 100 : 100;
                        if (encouragement > 0 && this.random.nextInt(denominator) <= encouragement
                                && !isNearRain(worldBlockPos(candidate))) {
                            additions.add(candidate.immutable());
                        }
                    }
                }
            }
            // Fully aged fire without fuel or a source below goes out with one-in-four chance.
            if (newAge >= 15 && !permanentSource && this.random.nextInt(4) == 0 && !hasFuel) {
                remove.add(firePos);
            }
        }
        if (remove.isEmpty() && additions.isEmpty() && !changedState) {
            return;
        }
        // Removals go through the connection updater one cell at a time; additions are checked
        // against the resulting map, so fire is not placed where its fuel was just removed.
        List<LingzhouShipData.ShipBlock> changed = List.copyOf(working.values());
        for (BlockPos local : remove) {
            changed = LingzhouVirtualBlockConnections.removeAndUpdate(level(), changed, local);
        }
        Map<BlockPos, LingzhouShipData.ShipBlock> remaining = LingzhouShipData.byPosition(changed);
        List<LingzhouShipData.ShipBlock> withFire = new ArrayList<>(changed);
        for (BlockPos local : additions) {
            if (!remaining.containsKey(local) && hasFlammableNeighbor(local, remaining)) {
                withFire.add(new LingzhouShipData.ShipBlock(
                        local, virtualFireState(local, 0, remaining), null));
            }
        }
        updateBlocks(withFire);
        if (!this.blocks.isEmpty() && this.random.nextInt(3) == 0) {
            BlockPos soundPos = worldBlockPos(fires.getFirst());
            level().playSound(null, soundPos, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS,
                    0.8F, 0.9F + this.random.nextFloat() * 0.2F);
        }
    }

    /**
     * Every fire block hurts non-immune entities inside a 0.9 × 1.0 × 0.9 box at its cell, adding
     * 5 fire ticks and 1 damage; an entity whose fire ticks cross from negative to non-negative is
     * set alight for 8 seconds.
     */
    private void burnEntitiesTouchingVirtualFire() {
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            if (!block.state().is(Blocks.FIRE)) {
                continue;
            }
            Vec3 center = localToWorldPoint(new Vec3(
                    block.localPos().getX(), block.localPos().getY() + 0.5, block.localPos().getZ()));
            AABB fireBox = AABB.ofSize(center, 0.9, 1.0, 0.9);
            for (Entity entity : level().getEntities(this, fireBox,
                    candidate -> !candidate.fireImmune())) {
                int oldTicks = entity.getRemainingFireTicks();
                entity.setRemainingFireTicks(oldTicks + 5);
                if (oldTicks < 0 && entity.getRemainingFireTicks() >= 0) {
                    entity.igniteForSeconds(8.0F);
                }
                entity.hurt(level().damageSources().inFire(), 1.0F);
            }
        }
    }

    /**
     * Checks the cell and its four horizontal neighbours for rain.
     */
    private boolean isNearRain(BlockPos worldPos) {
        return level().isRainingAt(worldPos) || level().isRainingAt(worldPos.west())
                || level().isRainingAt(worldPos.east()) || level().isRainingAt(worldPos.north())
                || level().isRainingAt(worldPos.south());
    }

    /**
     * True when any face neighbour would burn on the face toward this cell.
     */
    private boolean hasFlammableNeighbor(
            BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = map.get(firePos.relative(direction));
            if (neighbor != null && virtualFlammability(neighbor, direction.getOpposite()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the block has positive flammability on any face.
     */
    private boolean isFlammableOnAnyFace(
            LingzhouShipData.ShipBlock block,
            Map<BlockPos, LingzhouShipData.ShipBlock> ignored) {
        for (Direction direction : Direction.values()) {
            if (virtualFlammability(block, direction) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A runtime exception from the block's flammability query counts as not flammable.
     */
    private int virtualFlammability(LingzhouShipData.ShipBlock block, Direction face) {
        try {
            return block.state().getFlammability(level(), worldBlockPos(block.localPos()), face);
        } catch (RuntimeException exception) {
            return 0;
        }
    }

    /**
     * Largest fire spread speed offered by any face neighbour; neighbours whose query throws are
     * skipped.
     */
    private int maximumFireSpreadSpeed(
            BlockPos air, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        int maximum = 0;
        for (Direction direction : Direction.values()) {
            LingzhouShipData.ShipBlock neighbor = map.get(air.relative(direction));
            if (neighbor == null) {
                continue;
            }
            try {
                maximum = Math.max(maximum, neighbor.state().getFireSpreadSpeed(
                        level(), worldBlockPos(neighbor.localPos()), direction.getOpposite()));
            } catch (RuntimeException ignored) {
            }
        }
        return maximum;
    }

    /**
     * Asks the block below whether it keeps fire burning on its top face; a thrown exception
     * counts as no.
     */
    private boolean isFireSourceBelow(
            BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock below = map.get(firePos.below());
        if (below == null) {
            return false;
        }
        try {
            return below.state().isFireSource(
                    level(), worldBlockPos(below.localPos()), Direction.UP);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * True when the block below has a sturdy top face.
     */
    private boolean hasSturdySupport(
            BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock below = map.get(firePos.below());
        return below != null && below.state().isFaceSturdy(
                level(), worldBlockPos(below.localPos()), Direction.UP);
    }

    private boolean canVirtualFireSurvive(
            BlockPos firePos, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        return hasFlammableNeighbor(firePos, map)
                || hasSturdySupport(firePos, map)
                || isFireSourceBelow(firePos, map);
    }

    /**
     * Fire resting on support uses the plain state; free-hanging fire instead marks the sides and
     * top where it clings to flammable neighbours.
     */
    private BlockState virtualFireState(
            BlockPos firePos, int age, Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        BlockState state = Blocks.FIRE.defaultBlockState()
                .setValue(FireBlock.AGE, Mth.clamp(age, 0, 15));
        if (hasSturdySupport(firePos, map) || isFireSourceBelow(firePos, map)) {
            return state;
        }
        return state
                .setValue(FireBlock.NORTH, isFlammableAt(firePos.north(), Direction.SOUTH, map))
                .setValue(FireBlock.EAST, isFlammableAt(firePos.east(), Direction.WEST, map))
                .setValue(FireBlock.SOUTH, isFlammableAt(firePos.south(), Direction.NORTH, map))
                .setValue(FireBlock.WEST, isFlammableAt(firePos.west(), Direction.EAST, map))
                .setValue(FireBlock.UP, isFlammableAt(firePos.above(), Direction.DOWN, map));
    }

    private boolean isFlammableAt(
            BlockPos local, Direction face,
            Map<BlockPos, LingzhouShipData.ShipBlock> map) {
        LingzhouShipData.ShipBlock block = map.get(local);
        return block != null && virtualFlammability(block, face) > 0;
    }

    /**
     * Traces from the eyes along the look direction, two blocks beyond the player's block
     * interaction range.
     */
    private RayHit trace(Player player) {
        Vec3 start = player.getEyePosition();
        double reach = player.blockInteractionRange() + 2.0;
        return traceVirtual(start, start.add(player.getLookAngle().scale(reach)));
    }

    public RayHit traceVirtual(Vec3 start, Vec3 end) {
        return traceVirtual(start, end, false);
    }

    public RayHit traceProjectile(Vec3 start, Vec3 end) {
        return traceVirtual(start, end, true);
    }

    /**
     * Samples the segment every 0.08 blocks in ship-local space and returns the first cell holding
     * a block, together with the previous sampled cell and the world point. With collisionOnly,
     * blocks without a collision shape such as fire are passed through.
     */
    private RayHit traceVirtual(Vec3 start, Vec3 end, boolean collisionOnly) {
        Vec3 ray = end.subtract(start);
        double reach = ray.length();
        if (reach < 1.0e-6) {
            return null;
        }
        BlockPos previous = null;
        int steps = Math.max(1, (int) Math.ceil(reach / 0.08));
        for (int step = 0; step <= steps; step++) {
            Vec3 point = start.add(ray.scale(step / (double) steps));
            Vec3 localPoint = LingzhouShipData.inverseRotateYaw(point.subtract(position()), getYRot());
            // The +0.5 shifts on x and z match cells centred on integer coordinates.
            BlockPos local = BlockPos.containing(localPoint.x + 0.5, localPoint.y, localPoint.z + 0.5);
            LingzhouShipData.ShipBlock block = this.blockMap.get(local);
            if (block != null && (!collisionOnly
                    || !block.state().getCollisionShape(level(), BlockPos.ZERO).isEmpty())) {
                return new RayHit(local, previous, point);
            }
            previous = local;
        }
        return null;
    }

    /**
     * Appends the block and runs the full update, including detachment checks and sync.
     */
    private void addVirtualBlock(BlockPos local, BlockState state, @Nullable CompoundTag tag) {
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(this.blocks);
        changed.add(new LingzhouShipData.ShipBlock(local.immutable(), state, tag));
        updateBlocks(changed);
    }

    /**
     * Places both halves closed and unpowered, the upper directly above the lower.
     */
    private void addVirtualDoor(BlockPos lowerPos, DoorBlock door, Direction facing) {
        BlockState lower = door.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.OPEN, false)
                .setValue(DoorBlock.POWERED, false);
        BlockState upper = lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(this.blocks.size() + 2);
        changed.addAll(this.blocks);
        changed.add(new LingzhouShipData.ShipBlock(lowerPos.immutable(), lower, null));
        changed.add(new LingzhouShipData.ShipBlock(lowerPos.above(), upper, null));
        updateBlocks(changed);
    }

    /**
     * Opens or closes both halves of the door that contains the selected half, matching by block
     * type and the two cells.
     */
    private void setVirtualDoorOpen(LingzhouShipData.ShipBlock selected, boolean open) {
        BlockState selectedState = selected.state();
        DoubleBlockHalf selectedHalf = selectedState.getValue(DoorBlock.HALF);
        BlockPos lowerPos = selectedHalf == DoubleBlockHalf.LOWER
                ? selected.localPos() : selected.localPos().below();
        BlockPos upperPos = lowerPos.above();
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(this.blocks.size());
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            boolean sameDoorHalf = block.state().getBlock() == selectedState.getBlock()
                    && (block.localPos().equals(lowerPos) || block.localPos().equals(upperPos));
            BlockState state = sameDoorHalf
                    ? block.state().setValue(DoorBlock.OPEN, open)
                    : block.state();
            changed.add(new LingzhouShipData.ShipBlock(
                    block.localPos(), state, block.blockEntityTag()));
        }
        updateBlocks(changed);
    }

    /**
     * With synchronize false, only the local list, map and structure are updated: no runtime save,
     * detachment check, rebuild or entity-data sync.
     */
    private void replaceVirtualBlock(BlockPos local, BlockState state, @Nullable CompoundTag tag, boolean synchronize) {
        List<LingzhouShipData.ShipBlock> changed = new ArrayList<>(this.blocks.size());
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            changed.add(block.localPos().equals(local)
                    ? new LingzhouShipData.ShipBlock(local.immutable(), state, tag == null ? null : tag.copy())
                    : block);
        }
        if (synchronize) {
            updateBlocks(changed);
        } else {
            this.blocks = List.copyOf(changed);
            this.blockMap = LingzhouShipData.byPosition(this.blocks);
            this.structure = LingzhouShipData.encode(this.tier, this.blocks);
        }
    }

    /**
     * Loads the stored block entity; only containers with 1 to 54 slots open here, shown as a
     * chest-style menu of ceil(slots / 9) rows. A 27-slot chest gets 3 rows, a 5-slot hopper 1
     * row. Other blocks show a message and the click is still consumed.
     */
    private boolean openVirtualContainer(ServerPlayer player, LingzhouShipData.ShipBlock block) {
        BlockEntity blockEntity = BlockEntity.loadStatic(
                block.localPos(), block.state(), block.blockEntityTag(), level().registryAccess());
        if (!(blockEntity instanceof Container source)) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.lingzhou.anchor_to_use_machine"), true);
            return true;
        }
        blockEntity.setLevel(level());
        int actualSlots = source.getContainerSize();
        if (actualSlots <= 0 || actualSlots > 54) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.lingzhou.anchor_to_use_machine"), true);
            return true;
        }
        int rows = Mth.clamp((actualSlots + 8) / 9, 1, 6);
        // While anyone has this container open, later viewers share that copy. Each change is
        // written back at once, and the copy is no longer valid once the ship is removed.
        SimpleContainer shared = this.openContainers.get(block.localPos());
        // A stored copy is reused only if some player's open storage menu still holds that exact
        // container; otherwise a fresh copy is made from the block's items.
        boolean viewed = shared != null && level().players().stream().anyMatch(viewer -> viewer.containerMenu
                instanceof LingzhouStorageMenu menu && menu.getContainer() == shared);
        SimpleContainer virtual = viewed ? shared : new SimpleContainer(rows * 9) {
            @Override
            public boolean stillValid(Player player) {
                return !LingzhouShipEntity.this.isRemoved();
            }
        };
        if (!viewed) {
            for (int slot = 0; slot < actualSlots; slot++) {
                virtual.setItem(slot, source.getItem(slot).copy());
            }
            // Every slot change writes back at once, and closing the menu saves again through the
            // callback.
            virtual.addListener(changed -> saveVirtualContainer(block.localPos(), virtual, actualSlots));
            this.openContainers.put(block.localPos(), virtual);
        }
        Component title = blockEntity instanceof MenuProvider provider
                ? provider.getDisplayName()
                : Component.translatable("container.generic_9x" + rows);
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new LingzhouStorageMenu(
                        containerId, inventory, virtual, rows,
                        () -> saveVirtualContainer(block.localPos(), virtual, actualSlots)),
                title));
        return true;
    }

    /**
     * Rewrites the block's tag with the container's first actualSlots items; loot-table keys are
     * removed so saved items are not replaced by a rolled loot table.
     */
    private void saveVirtualContainer(BlockPos local, SimpleContainer container, int actualSlots) {
        if (level().isClientSide || isRemoved()) {
            return;
        }
        LingzhouShipData.ShipBlock block = this.blockMap.get(local);
        if (block == null || block.blockEntityTag() == null) {
            return;
        }
        CompoundTag tag = block.blockEntityTag().copy();
        tag.remove("LootTable");
        tag.remove("LootTableSeed");
        tag.remove("Items");
        NonNullList<ItemStack> items = NonNullList.withSize(actualSlots, ItemStack.EMPTY);
        for (int slot = 0; slot < actualSlots; slot++) {
            items.set(slot, container.getItem(slot).copy());
        }
        ContainerHelper.saveAllItems(tag, items, level().registryAccess());
        replaceVirtualBlock(local, block.state(), tag, false);
    }

    /**
     * Removes one cell through the connection updater and then runs the full update.
     */
    private void removeVirtualBlock(BlockPos local) {
        List<LingzhouShipData.ShipBlock> changed = LingzhouVirtualBlockConnections.removeAndUpdate(
                level(), this.blocks, local);
        updateBlocks(changed);
    }

    /**
     * Saves runtime into the core before the block list changes; on the server, a ship with a core
     * splits off sections that lost contact with it before the new list is encoded, synced and
     * rebuilt.
     */
    private void updateBlocks(List<LingzhouShipData.ShipBlock> changed) {
        saveRuntimeToCore(false);
        if (!level().isClientSide && !this.detachedDebris) {
            changed = detachDisconnectedSections(changed);
        }
        this.blocks = List.copyOf(changed);
        this.structure = LingzhouShipData.encode(this.tier, this.blocks);
        this.entityData.set(DATA_STRUCTURE, this.structure.copy());
        rebuildStructure();
    }

    /**
     * Flood-fills from the core across face neighbours; each other connected group is spawned as
     * its own debris entity and removed from the ship. A group that fails to spawn stays in the
     * ship.
     */
    private List<LingzhouShipData.ShipBlock> detachDisconnectedSections(
            List<LingzhouShipData.ShipBlock> changed) {
        if (!(level() instanceof ServerLevel serverLevel) || changed.isEmpty()) {
            return changed;
        }
        Map<BlockPos, LingzhouShipData.ShipBlock> map = LingzhouShipData.byPosition(changed);
        BlockPos core = null;
        for (LingzhouShipData.ShipBlock block : changed) {
            if (block.state().getBlock() instanceof LingzhouCoreBlock) {
                core = block.localPos();
                break;
            }
        }
        if (core == null) {
            return changed;
        }
        Set<BlockPos> connected = collectComponent(core, map, new HashSet<>());
        if (connected.size() == changed.size()) {
            return changed;
        }
        Set<BlockPos> remaining = new HashSet<>(map.keySet());
        remaining.removeAll(connected);
        Set<BlockPos> successfullyDetached = new HashSet<>();
        while (!remaining.isEmpty()) {
            BlockPos start = remaining.iterator().next();
            Set<BlockPos> componentPositions = collectComponent(start, map, new HashSet<>());
            remaining.removeAll(componentPositions);
            List<LingzhouShipData.ShipBlock> component = new ArrayList<>();
            for (BlockPos pos : componentPositions) {
                component.add(map.get(pos));
            }
            if (spawnDetachedSection(serverLevel, component)) {
                successfullyDetached.addAll(componentPositions);
            }
        }
        if (successfullyDetached.isEmpty()) {
            return changed;
        }
        List<LingzhouShipData.ShipBlock> retained = new ArrayList<>(changed.size());
        for (LingzhouShipData.ShipBlock block : changed) {
            if (!successfullyDetached.contains(block.localPos())) {
                retained.add(block);
            }
        }
        return retained;
    }

    /**
     * Breadth-first search over face-adjacent cells present in the map; the returned set is the
     * visited set passed in.
     */
    private static Set<BlockPos> collectComponent(
            BlockPos start, Map<BlockPos, LingzhouShipData.ShipBlock> map, Set<BlockPos> visited) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = current.relative(direction);
                if (map.containsKey(neighbor) && visited.add(neighbor)) {
                    queue.addLast(neighbor);
                }
            }
        }
        return visited;
    }

    /**
     * Rebases the section so its first block sits at local zero, then spawns it as coreless
     * falling debris at the matching world position, with the parent's yaw and velocity.
     */
    private boolean spawnDetachedSection(
            ServerLevel serverLevel, List<LingzhouShipData.ShipBlock> component) {
        if (component.isEmpty()) {
            return true;
        }
        LingzhouShipEntity debris = ModEntities.LINGZHOU_SHIP.get().create(serverLevel);
        if (debris == null) {
            return false;
        }
        BlockPos anchor = component.getFirst().localPos();
        List<LingzhouShipData.ShipBlock> rebased = new ArrayList<>(component.size());
        for (LingzhouShipData.ShipBlock block : component) {
            rebased.add(new LingzhouShipData.ShipBlock(
                    block.localPos().subtract(anchor), block.state(),
                    block.blockEntityTag() == null ? null : block.blockEntityTag().copy()));
        }
        debris.setStructure(LingzhouShipData.encode(this.tier, rebased));
        debris.detachedDebris = true;
        debris.coreActive = false;
        debris.movementMode = MODE_FALLING;
        debris.setYRot(getYRot());
        Vec3 anchorOffset = LingzhouShipData.rotateYaw(
                new Vec3(anchor.getX(), anchor.getY(), anchor.getZ()), getYRot());
        debris.setPos(position().add(anchorOffset));
        debris.setDeltaMovement(getDeltaMovement());
        return serverLevel.addFreshEntity(debris);
    }

    /**
     * Snaps yaw to the nearest quarter turn and looks for a grid origin, lifting up to 16 blocks,
     * where every cell is inside the border and replaceable. Success writes the blocks into the
     * world; failure drops each block as an item. The entity is discarded either way.
     */
    private void settleDetachedSection() {
        if (!(level() instanceof ServerLevel serverLevel) || this.blocks.isEmpty()) {
            return;
        }
        int turns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        Rotation rotation = switch (turns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        // The origin rounds Y to the nearest block: a ship at y 64.6 uses floor(65.1) = 65.
        BlockPos base = nearestGridOrigin(position());
        BlockPos origin = null;
        for (int lift = 0; lift <= 16; lift++) {
            BlockPos candidate = base.above(lift);
            if (canSettleAt(serverLevel, candidate, turns)) {
                origin = candidate;
                break;
            }
        }
        if (origin == null) {
            for (LingzhouShipData.ShipBlock block : this.blocks) {
                ItemStack drop = new ItemStack(block.state().getBlock().asItem());
                if (!drop.isEmpty()) {
                    Block.popResource(serverLevel, worldBlockPos(block.localPos()), drop);
                }
            }
            discard();
            return;
        }

        // Placement runs in three passes: states, then block-entity data with its x, y and z keys
        // rewritten to the new cell, then neighbour updates once every block is in place.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            serverLevel.setBlock(target, block.state().rotate(rotation), flags);
        }
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            if (block.blockEntityTag() == null) {
                continue;
            }
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            BlockEntity blockEntity = serverLevel.getBlockEntity(target);
            if (blockEntity == null) {
                continue;
            }
            CompoundTag tag = block.blockEntityTag().copy();
            tag.putInt("x", target.getX());
            tag.putInt("y", target.getY());
            tag.putInt("z", target.getZ());
            blockEntity.loadWithComponents(tag, serverLevel.registryAccess());
            blockEntity.setChanged();
            serverLevel.sendBlockUpdated(target, blockEntity.getBlockState(),
                    blockEntity.getBlockState(), Block.UPDATE_CLIENTS);
        }
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            serverLevel.updateNeighborsAt(target, serverLevel.getBlockState(target).getBlock());
        }
        discard();
    }

    /**
     * True only when every block's rotated cell is inside the world border and replaceable.
     */
    private boolean canSettleAt(ServerLevel level, BlockPos origin, int turns) {
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            if (!level.getWorldBorder().isWithinBounds(target)
                    || !level.getBlockState(target).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * startTick stays fixed while the same cell is mined; lastUpdateTick drives pruning.
     */
    private record VirtualMiningProgress(
            BlockPos localPos, long startTick, long lastUpdateTick) {
    }

    /**
     * Movement and yaw accepted after collision.
     */
    private record ShipMotion(Vec3 movement, float yaw) {
    }

    /**
     * Velocity and yaw the autopilot wants this tick, before collision.
     */
    private record AutopilotPlan(Vec3 velocity, float yaw) {
    }

    /**
     * One carry packet awaiting client acknowledgement.
     */
    private record PendingCarry(int sequence, Vec3 displacement) {
    }

    /**
     * Per-entity deck state; lastSupportedTick is Integer.MIN_VALUE when not supported.
     */
    private static final class DeckCarryState {
        private final ArrayDeque<PendingCarry> pendingCarries = new ArrayDeque<>();
        private int lastSupportedTick = Integer.MIN_VALUE;
        private int lastTouchedTick;
    }

    /**
     * Packs the ship into an item built from the current structure and gives it to the player,
     * dropping it when the inventory is full; riders are released first so nobody stays mounted on
     * a removed entity.
     */
    public void minimize(ServerPlayer player) {
        if (!stillValid(player) || !canManage(player)) {
            return;
        }
        releasePassengers();
        clearAutopilot();
        ItemStack item = LingzhouShipData.createShipItem(structureCopy());
        if (!player.getInventory().add(item)) {
            player.drop(item, false);
        }
        player.closeContainer();
        discard();
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.lingzhou.minimized"), true);
    }

    /**
     * Writes the ship into the world at the nearest grid position and quarter-turn yaw. It
     * requires an active core, speed no more than 0.05 blocks per tick (0.0025 squared), and every
     * target cell inside the border and replaceable; any blocked cell aborts before anything
     * changes.
     */
    public void anchor(ServerPlayer player) {
        if (!(level() instanceof ServerLevel serverLevel) || !stillValid(player) || !canManage(player) || !this.coreActive) {
            return;
        }
        if (getDeltaMovement().lengthSqr() > 0.0025) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.lingzhou.stop_before_anchor"), true);
            return;
        }
        // Yaw 100 rounds to one quarter turn (90 degrees); yaw -80 rounds to -1, which floorMod
        // turns into 3 (270 degrees).
        int turns = Math.floorMod(Math.round(getYRot() / 90.0F), 4);
        float alignedYaw = turns * 90.0F;
        Rotation rotation = switch (turns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        BlockPos origin = nearestGridOrigin(position());
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            if (!serverLevel.getWorldBorder().isWithinBounds(target)
                    || !serverLevel.getBlockState(target).canBeReplaced()) {
                player.displayClientMessage(Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.anchor_blocked"), true);
                return;
            }
        }

        clearAutopilot();
        // The core tag is written with the anchored flag set, so the core placed in the world
        // carries that flag.
        saveRuntimeToCore(true);
        Vec3 oldPosition = position();
        float oldYaw = getYRot();
        // The ship is first snapped to the grid transform and deck entities are carried along, so
        // they end up standing on the placed blocks.
        Vec3 alignedPosition = new Vec3(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        setPos(alignedPosition);
        setYRot(alignedYaw);
        setDeltaMovement(Vec3.ZERO);
        carryDeckEntities(oldPosition, oldYaw, alignedPosition, alignedYaw);
        releasePassengers();
        // Same three-pass placement as settleDetachedSection.
        int placementFlags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            serverLevel.setBlock(target, block.state().rotate(rotation), placementFlags);
        }
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            if (block.blockEntityTag() == null) {
                continue;
            }
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            BlockEntity blockEntity = serverLevel.getBlockEntity(target);
            if (blockEntity == null) {
                continue;
            }
            CompoundTag tag = block.blockEntityTag().copy();
            tag.putInt("x", target.getX());
            tag.putInt("y", target.getY());
            tag.putInt("z", target.getZ());
            blockEntity.loadWithComponents(tag, serverLevel.registryAccess());
            blockEntity.setChanged();
            serverLevel.sendBlockUpdated(target, blockEntity.getBlockState(), blockEntity.getBlockState(), Block.UPDATE_CLIENTS);
        }
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            BlockPos target = origin.offset(rotateLocal(block.localPos(), turns));
            serverLevel.updateNeighborsAt(target, serverLevel.getBlockState(target).getBlock());
        }
        player.closeContainer();
        discard();
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.lingzhou.anchored"), true);
    }

    /**
     * x and z floor to the containing cell; y rounds to the nearest whole block.
     */
    private static BlockPos nearestGridOrigin(Vec3 position) {
        return new BlockPos(Mth.floor(position.x), Mth.floor(position.y + 0.5), Mth.floor(position.z));
    }

    /**
     * Rotates a local cell by quarter turns about the vertical axis: one turn maps (1, 0, 2) to
     * (-2, 0, 1).
     */
    private static BlockPos rotateLocal(BlockPos pos, int turns) {
        return switch (turns) {
            case 1 -> new BlockPos(-pos.getZ(), pos.getY(), pos.getX());
            case 2 -> new BlockPos(-pos.getX(), pos.getY(), -pos.getZ());
            case 3 -> new BlockPos(pos.getZ(), pos.getY(), -pos.getX());
            default -> pos;
        };
    }

    /**
     * Players are allowed to dismount and told piloting ended before ejection; afterwards they are
     * placed at the helm seat carrying the ship's velocity.
     */
    private void releasePassengers() {
        List<Entity> passengers = List.copyOf(getPassengers());
        Vec3 exitPosition = helmExitPosition();
        Vec3 exitVelocity = getDeltaMovement();
        for (Entity passenger : passengers) {
            if (passenger instanceof Player player) {
                LingzhouEvents.allowDismount(player);
                if (player instanceof ServerPlayer serverPlayer) {
                    PacketDistributor.sendToPlayer(serverPlayer,
                            new LingzhouPayloads.ClientboundPilotState(getId(), false));
                }
            }
        }
        this.activePilot = null;
        clearInput();
        ejectPassengers();
        for (Entity passenger : passengers) {
            if (passenger instanceof Player) {
                passenger.setPos(exitPosition.x, exitPosition.y, exitPosition.z);
                passenger.setDeltaMovement(exitVelocity);
            }
        }
    }

    private static String formatVector(Vec3 vector) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", vector.x, vector.y, vector.z);
    }

    /**
     * Unlike wouldCollide, tests every colliding block rather than the hull sample, and only
     * against world blocks.
     */
    public boolean canOccupy(Vec3 position, float yaw) {
        double footprint = rotatedBlockFootprint(yaw);
        for (LingzhouShipData.ShipBlock block : this.blocks) {
            if (block.state().getCollisionShape(level(), BlockPos.ZERO).isEmpty()) {
                continue;
            }
            Vec3 center = localBlockCenter(block.localPos(), yaw).add(position);
            AABB sample = AABB.ofSize(center, footprint, 0.92, footprint);
            if (level().getBlockCollisions(this, sample).iterator().hasNext()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Width of a unit square's axis-aligned footprint at this yaw: 1.002 at 0 degrees, about 1.416
     * at 45.
     */
    private static double rotatedBlockFootprint(float yaw) {
        double radians = Math.toRadians(yaw);
        return Math.abs(Math.cos(radians)) + Math.abs(Math.sin(radians)) + 0.002;
    }

    /**
     * Local cells map to their mid-height centre, rotated by the given yaw.
     */
    private Vec3 localBlockCenter(BlockPos local, float yaw) {
        return LingzhouShipData.rotateYaw(new Vec3(local.getX(), local.getY() + 0.5, local.getZ()), yaw);
    }

    /**
     * Horizontal half-width is the farthest extent times the square root of two, so the box
     * contains the hull at any yaw: extents -5..5 give 5.5 × 1.414 ≈ 7.78.
     */
    @Override
    protected AABB makeBoundingBox() {
        if (this.blocks == null || this.blocks.isEmpty()) {
            return AABB.ofSize(position(), 1.0, 1.0, 1.0);
        }
        double radius = Math.max(Math.max(Math.abs(this.minX - 0.5), Math.abs(this.maxX + 0.5)),
                Math.max(Math.abs(this.minZ - 0.5), Math.abs(this.maxZ + 0.5)));
        radius = Math.sqrt(2.0) * radius;
        return new AABB(getX() - radius, getY() + this.minY, getZ() - radius,
                getX() + radius, getY() + this.maxY + 1.0, getZ() + radius);
    }

    /**
     * Adds two blocks around the bounding box for render culling.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        return makeBoundingBox().inflate(2.0);
    }

    /**
     * Width is the larger horizontal size and height at least one block.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        if (this.blocks == null || this.blocks.isEmpty()) {
            return super.getDimensions(pose);
        }
        float width = Math.max(this.maxX - this.minX + 1, this.maxZ - this.minZ + 1);
        float height = Math.max(1, this.maxY - this.minY + 1);
        return EntityDimensions.scalable(width, height);
    }

    /**
     * Not pickable and not collidable, so players and entities hit the virtual blocks through the
     * custom tracing and collision above rather than the entity box.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    /**
     * Only a single player may ride, as the pilot.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    /**
     * The first passenger controls the ship when it is a living entity.
     */
    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    /**
     * The server decides all ship motion; no side moves it as the local controller.
     */
    @Override
    public boolean isControlledByLocalInstance() {
        return false;
    }

    /**
     * Riders sit at the helm seat under the current transform.
     */
    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return helmRidingPositionAt(position(), getYRot());
    }

    /**
     * On the client the rider's previous-position fields are also set from the ship's previous
     * transform, so the rider interpolates along with the ship instead of lagging behind it.
     */
    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        Vec3 attachment = passenger.getVehicleAttachmentPoint(this);
        Vec3 current = helmRidingPositionAt(position(), getYRot()).subtract(attachment);
        callback.accept(passenger, current.x, current.y, current.z);
        if (level().isClientSide) {
            Vec3 previous = helmRidingPositionAt(
                    new Vec3(this.xOld, this.yOld, this.zOld), this.yRotO).subtract(attachment);
            passenger.xOld = previous.x;
            passenger.yOld = previous.y;
            passenger.zOld = previous.z;
            passenger.xo = previous.x;
            passenger.yo = previous.y;
            passenger.zo = previous.z;
        }
    }

    /**
     * The seat doubles as the exit point and the centre of the 8-block pilot range.
     */
    public Vec3 helmExitPosition() {
        return helmRidingPositionAt(position(), getYRot());
    }

    private Vec3 helmRidingPositionAt(Vec3 shipPosition, float shipYaw) {
        return shipPosition.add(LingzhouShipData.rotateYaw(pilotStandingPosition(), shipYaw));
    }

    /**
     * Looks for a free, floored cell next to the helm: in front, to either side, then behind, then
     * on rings 2 and 3 around it; if none is found, the cell in front at the helm's height is
     * used.
     */
    private Vec3 pilotStandingPosition() {
        LingzhouShipData.ShipBlock helm = this.blockMap.get(this.helmLocal);
        Direction facing = helm != null && helm.state().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? helm.state().getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        Direction[] preferred = {facing, facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite()};
        for (Direction direction : preferred) {
            Vec3 position = validPilotPosition(this.helmLocal.relative(direction));
            if (position != null) {
                return position;
            }
        }
        for (int radius = 2; radius <= 3; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    Vec3 position = validPilotPosition(this.helmLocal.offset(x, 0, z));
                    if (position != null) {
                        return position;
                    }
                }
            }
        }
        BlockPos fallback = this.helmLocal.relative(facing);
        return new Vec3(fallback.getX(), this.helmLocal.getY(), fallback.getZ());
    }

    /**
     * A seat cell needs no collision in it or above it and a floor within the range
     * supportingFloorAt accepts.
     */
    @Nullable
    private Vec3 validPilotPosition(BlockPos candidate) {
        if (hasVirtualCollision(candidate) || hasVirtualCollision(candidate.above())) {
            return null;
        }
        double floor = supportingFloorAt(candidate.getX(), candidate.getY(), candidate.getZ());
        return Double.isFinite(floor) ? new Vec3(candidate.getX(), floor, candidate.getZ()) : null;
    }

    /**
     * True when the cell holds a block with a non-empty collision shape.
     */
    private boolean hasVirtualCollision(BlockPos position) {
        LingzhouShipData.ShipBlock block = this.blockMap.get(position);
        return block != null && !block.state().getCollisionShape(level(), BlockPos.ZERO).isEmpty();
    }

    /**
     * The structure goes first, with runtime mirrored into the core; entity-level copies of the
     * same settings follow alongside autopilot and owner data.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Structure", structureCopy());
        tag.putFloat("Roll", this.roll);
        tag.putBoolean("CoreActive", this.coreActive);
        tag.putDouble("StoredEnergy", this.storedEnergy);
        tag.putBoolean("PublicAccess", this.publicAccess);
        tag.putInt("ControlMode", this.controlMode);
        tag.putInt("SpeedLayer", this.speedLayer);
        tag.putBoolean(TAG_AUTOPILOT_ACTIVE, this.autopilotActive);
        tag.putInt(TAG_AUTOPILOT_X, this.autopilotTargetX);
        tag.putInt(TAG_AUTOPILOT_Y, this.autopilotTargetY);
        tag.putInt(TAG_AUTOPILOT_Z, this.autopilotTargetZ);
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
        if (!this.ownerName.isBlank()) {
            tag.putString("OwnerName", this.ownerName);
        }
    }

    /**
     * setStructure runs first and reloads runtime from the core tag; the entity-level values then
     * override it. Autopilot resumes only with an active core, and avoidance state always starts
     * fresh.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setStructure(tag.getCompound("Structure"));
        this.roll = this.previousRoll = tag.getFloat("Roll");
        if (tag.contains("CoreActive")) {
            this.coreActive = tag.getBoolean("CoreActive");
        }
        if (tag.contains("StoredEnergy")) {
            this.storedEnergy = Math.max(0.0, Math.min(this.tier.energyCapacity(), tag.getDouble("StoredEnergy")));
        }
        this.publicAccess = tag.getBoolean("PublicAccess");
        if (tag.contains("ControlMode")) {
            this.controlMode = Mth.clamp(tag.getInt("ControlMode"),
                    CONTROL_PRECISION, CONTROL_HIGH_SPEED);
        }
        if (tag.contains("SpeedLayer")) {
            this.speedLayer = Mth.clamp(tag.getInt("SpeedLayer"),
                    MIN_SPEED_LAYER, MAX_SPEED_LAYER);
        }
        this.autopilotActive = this.coreActive && tag.getBoolean(TAG_AUTOPILOT_ACTIVE);
        this.autopilotTargetX = tag.getInt(TAG_AUTOPILOT_X);
        this.autopilotTargetY = tag.getInt(TAG_AUTOPILOT_Y);
        this.autopilotTargetZ = tag.getInt(TAG_AUTOPILOT_Z);
        this.autopilotBlockedTicks = 0;
        resetAutopilotAvoidance();
        if (tag.hasUUID("Owner")) {
            this.owner = tag.getUUID("Owner");
        }
        this.ownerName = tag.getString("OwnerName");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.immortal_cultivation_mod.lingzhou_core");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new LingzhouCoreMenu(containerId, inventory, this);
    }

    /**
     * Matches the five inventory slots.
     */
    @Override
    public int getContainerSize() {
        return 5;
    }

    @Override
    public boolean isEmpty() {
        return this.inventory.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < this.inventory.size() ? this.inventory.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(this.inventory, slot, amount);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack removed = ContainerHelper.takeItem(this.inventory, slot);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    /**
     * The stack is stored and then trimmed in place: the fuel slot keeps up to 64 and the zhenpan
     * slots keep 1.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= this.inventory.size()) {
            return;
        }
        this.inventory.set(slot, stack);
        int maximum = slot == 4 ? 64 : 1;
        if (stack.getCount() > maximum) {
            stack.setCount(maximum);
        }
        setChanged();
    }

    /**
     * Slot 4 takes spirit stones; slots 0-3 take zhenpans.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == 4) {
            return ModItems.isSpiritStone(stack.getItem());
        }
        return slot >= 0 && slot < 4 && stack.is(ModItems.ZHENPAN.get());
    }

    /**
     * On the server, pushes inventory and runtime into the core tag and re-syncs the structure
     * without rebuilding the derived block data.
     */
    @Override
    public void setChanged() {
        if (level() != null && !level().isClientSide && !this.blocks.isEmpty()) {
            saveRuntimeToCore(false);
            this.structure = LingzhouShipData.encode(this.tier, this.blocks);
            this.entityData.set(DATA_STRUCTURE, this.structure.copy());
        }
    }

    /**
     * Valid while the entity exists and the player is in its level within 64 blocks.
     */
    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && player.level() == level() && player.distanceToSqr(this) <= 64.0 * 64.0;
    }

    @Override
    public void clearContent() {
        this.inventory.clear();
        setChanged();
    }

    /**
     * The inventory is cleared even without core data, so a core lacking a tag starts empty. A
     * missing core-active key means active, and control mode and speed layer are clamped to their
     * ranges.
     */
    private void loadRuntimeFromCore() {
        this.inventory.clear();
        LingzhouShipData.ShipBlock core = this.blockMap.get(this.coreLocal);
        if (core == null || core.blockEntityTag() == null) {
            return;
        }
        CompoundTag tag = core.blockEntityTag();
        ContainerHelper.loadAllItems(tag, this.inventory, level().registryAccess());
        this.storedEnergy = Math.max(0.0, Math.min(this.tier.energyCapacity(), tag.getDouble("LingzhouEnergy")));
        this.coreActive = !tag.contains(TAG_CORE_ACTIVE) || tag.getBoolean(TAG_CORE_ACTIVE);
        this.publicAccess = tag.getBoolean("LingzhouPublicAccess");
        this.controlMode = tag.contains("LingzhouControlMode")
                ? Mth.clamp(tag.getInt("LingzhouControlMode"),
                CONTROL_PRECISION, CONTROL_HIGH_SPEED)
                : CONTROL_CRUISE;
        this.speedLayer = tag.contains("LingzhouSpeedLayer")
                ? Mth.clamp(tag.getInt("LingzhouSpeedLayer"),
                MIN_SPEED_LAYER, MAX_SPEED_LAYER)
                : DEFAULT_SPEED_LAYER;
        this.owner = tag.hasUUID("LingzhouOwner") ? tag.getUUID("LingzhouOwner") : null;
        this.ownerName = tag.getString("LingzhouOwnerName");
    }

    /**
     * Writes inventory, energy, settings, owner and hull sizes into the tag returned by the core's
     * blockEntityTag(); nothing happens without a core that has block-entity data.
     */
    private void saveRuntimeToCore(boolean anchored) {
        LingzhouShipData.ShipBlock core = this.blockMap.get(this.coreLocal);
        if (core == null || core.blockEntityTag() == null) {
            return;
        }
        CompoundTag tag = core.blockEntityTag();
        ContainerHelper.saveAllItems(tag, this.inventory, level().registryAccess());
        tag.putDouble("LingzhouEnergy", this.storedEnergy);
        tag.putBoolean(TAG_CORE_ACTIVE, this.coreActive);
        tag.putBoolean("LingzhouAnchored", anchored);
        tag.putInt("LingzhouBlockCount", this.blocks.size());
        tag.putInt("LingzhouDetectedCount", this.blocks.size());
        tag.putBoolean("LingzhouPublicAccess", this.publicAccess);
        tag.putInt("LingzhouControlMode", this.controlMode);
        tag.putInt("LingzhouSpeedLayer", this.speedLayer);
        if (this.owner != null) {
            tag.putUUID("LingzhouOwner", this.owner);
        }
        if (!this.ownerName.isBlank()) {
            tag.putString("LingzhouOwnerName", this.ownerName);
        }
        tag.putInt("LingzhouHullX", hullSizeX());
        tag.putInt("LingzhouHullY", hullSizeY());
        tag.putInt("LingzhouHullZ", hullSizeZ());
    }

    /**
     * Result of a virtual ray trace: the hit cell, the last sampled cell before it (null when the
     * first sample already hit), and the world point.
     */
    public record RayHit(BlockPos localPos, @Nullable BlockPos previousAir, Vec3 location) {
    }
}
