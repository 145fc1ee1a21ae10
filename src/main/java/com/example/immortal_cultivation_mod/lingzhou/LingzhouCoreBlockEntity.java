/*
 * Block entity for a ship core block: it holds four formation slots and one fuel slot, plus stored
 * energy, ownership, hull dimensions and ship settings. Activation, minimization and hull
 * detection are handed to LingzhouShipData. Player actions first go through claim or canManage, so
 * the first player to use the core becomes its owner. State changes call setChanged, which is
 * overridden to push a block update from the server; the client then receives the full
 * saveAdditional output through getUpdateTag. Stored energy is clamped to the tier's capacity on
 * each write path: setter, ship restore and load.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class LingzhouCoreBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Slots 0..3 accept only zhenpan and slot 4 only spirit stones. FUEL_SLOT must stay equal to
     * FORMATION_SLOT_COUNT, and SLOT_COUNT must stay one larger, because canPlaceItem and setItem
     * rely on this layout.
     */
    public static final int FORMATION_SLOT_COUNT = 4;
    public static final int FUEL_SLOT = 4;
    public static final int SLOT_COUNT = 5;

    /**
     * NBT keys read and written by saveAdditional and loadAdditional. Renaming one makes existing
     * saved cores load that field as its default.
     */
    public static final String TAG_ENERGY = "LingzhouEnergy";
    public static final String TAG_ANCHORED = "LingzhouAnchored";
    public static final String TAG_BLOCK_COUNT = "LingzhouBlockCount";
    public static final String TAG_DETECTED_COUNT = "LingzhouDetectedCount";
    public static final String TAG_RANGE_VISIBLE = "LingzhouRangeVisible";
    public static final String TAG_PUBLIC_ACCESS = "LingzhouPublicAccess";
    public static final String TAG_OWNER = "LingzhouOwner";
    public static final String TAG_OWNER_NAME = "LingzhouOwnerName";
    public static final String TAG_HULL_X = "LingzhouHullX";
    public static final String TAG_HULL_Y = "LingzhouHullY";
    public static final String TAG_HULL_Z = "LingzhouHullZ";
    public static final String TAG_CONTROL_MODE = "LingzhouControlMode";
    public static final String TAG_SPEED_LAYER = "LingzhouSpeedLayer";

    private final NonNullList<ItemStack> inventory =
            NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);

    private double storedEnergy;
    private boolean anchored;
    /**
     * Only setAnchoredShipData sets this, whereas detectedBlockCount is also refreshed by each
     * successful detectHull.
     */
    private int storedBlockCount;
    private int detectedBlockCount;
    /**
     * Defaults to true both here and in loadAdditional when the key is absent.
     */
    private boolean rangeVisible = true;
    private boolean publicAccess;
    /**
     * Null means unclaimed: canManage then lets any player manage the core, and the next claim
     * call takes ownership.
     */
    @Nullable
    private UUID owner;
    private String ownerName = "";
    private int hullX;
    private int hullY;
    private int hullZ;
    /**
     * controlMode stays in 0..2 and speedLayer in 1..40, as enforced by the clamps in
     * loadAdditional. Their defaults here match the defaults used there when a key is missing.
     */
    private int controlMode = 1;
    private int speedLayer = 2;

    public LingzhouCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LINGZHOU_CORE.get(), pos, state);
    }

    /**
     * The tier is read from the block the entity currently sits on; any other block yields LOW,
     * and capacity checks follow that tier.
     */
    public LingzhouTier tier() {
        return getBlockState().getBlock() instanceof LingzhouCoreBlock core
                ? core.tier()
                : LingzhouTier.LOW;
    }

    /**
     * Checks slots 0 upward, one for each zhenpan the tier requires, and stops at the first slot
     * that does not hold one. A requirement of zero returns true.
     */
    public boolean hasRequiredZhenpans() {
        for (int i = 0; i < tier().requiredZhenpan(); i++) {
            if (!this.inventory.get(i).is(ModItems.ZHENPAN.get()))
                return false;
        }
        return true;
    }

    public void activate(ServerPlayer player) {
        // Does nothing on the client; ship capture only runs on the server level.
        if (!(this.level instanceof ServerLevel level)) return;
        // Claiming before the capture means an unclaimed core is owned by the activating player
        // when LingzhouShipData receives it.
        claim(player);
        LingzhouShipData.captureAndActivate(
                level, worldPosition, this, player
        );
    }

    public void deactivateAnchored(ServerPlayer player) {
        if (!canManage(player)) {
            player.displayClientMessage(
                    Component.translatable(
                            "message.immortal_cultivation_mod.lingzhou.not_owner"
                    ),
                    true
            );
            return;
        }
        // Only the flag is cleared; stored energy, block counts and hull sizes are kept.
        this.anchored = false;
        setChanged();
    }

    public void minimize(ServerPlayer player) {
        // Unlike deactivateAnchored, a refused or non-anchored call returns silently without a
        // message to the player.
        if (!this.anchored || !canManage(player)) return;
        if (this.level instanceof ServerLevel level) {
            LingzhouShipData.captureAndMinimize(
                    level,
                    this.worldPosition,
                    this,
                    player
            );
        }
    }

    public void detectHull(ServerPlayer player) {
        // There is no ownership check here, so any player can run a detection.
        if (!(this.level instanceof ServerLevel serverLevel)) return;
        LingzhouShipData.CaptureResult result = LingzhouShipData.capture(
                serverLevel,
                this.worldPosition,
                tier()
        );
        if (result.success()) {
            this.detectedBlockCount = result.blocks().size();
            // Sizes are inclusive extents of the captured bounds, e.g. MinX 10 and MaxX 14 give
            // hullX = 14 - 10 + 1 = 5.
            this.hullX = result.structure().getInt("MaxX")
                    - result.structure().getInt("MinX") + 1;
            this.hullY = result.structure().getInt("MaxY")
                    - result.structure().getInt("MinY") + 1;
            this.hullZ = result.structure().getInt("MaxZ")
                    - result.structure().getInt("MinZ") + 1;
            setChanged();
            player.displayClientMessage(
                    Component.translatable(
                            "message.immortal_cultivation_mod.lingzhou.detected",
                            this.detectedBlockCount
                    ),
                    true
            );
        } else {
            // On failure, the translation key is formed by appending result.error() to the
            // lingzhou message prefix, and result.detail() becomes its argument.
            player.displayClientMessage(
                    Component.translatable(
                            "message.immortal_cultivation_mod.lingzhou."
                                    + result.error(),
                            result.detail()
                    ),
                    true
            );
        }
    }

    public double storedEnergy() { return this.storedEnergy; }

    public void setStoredEnergy(double value) {
        // Clamped into 0..capacity, e.g. with a capacity of 1000 a value of 1200 stores 1000 and
        // -5 stores 0.
        this.storedEnergy = Math.max(0.0D, Math.min(tier().energyCapacity(), value));
        setChanged();
    }

    public boolean anchored() { return this.anchored; }
    public int storedBlockCount() { return this.storedBlockCount; }
    public int detectedBlockCount() { return this.detectedBlockCount; }
    public boolean rangeVisible() { return this.rangeVisible; }
    public boolean publicAccess() { return this.publicAccess; }
    public String ownerName() { return this.ownerName; }
    public int hullX() { return this.hullX; }
    public int hullY() { return this.hullY; }
    public int hullZ() { return this.hullZ; }
    public int controlMode() { return this.controlMode; }
    public int speedLayer() { return this.speedLayer; }

    /**
     * There is no ownership check; any caller flips the flag.
     */
    public void toggleRangeVisible() {
        this.rangeVisible = !this.rangeVisible;
        setChanged();
    }

    public void togglePublicAccess(ServerPlayer player) {
        // Claiming first makes an unclaimed core belong to this player, so the check below refuses
        // only non-owners without permission level 2.
        claim(player);
        if (this.owner != null
                && !this.owner.equals(player.getUUID())
                && !player.hasPermissions(2)) {
            player.displayClientMessage(
                    Component.translatable("message.immortal_cultivation_mod.lingzhou.not_owner"),
                    true
            );
            return;
        }
        this.publicAccess = !this.publicAccess;
        setChanged();
    }


    public void cycleControlMode(ServerPlayer player) {
        claim(player);
        if (!canManage(player)) {
            player.displayClientMessage(
                    Component.translatable(
                            "message.immortal_cultivation_mod.lingzhou.not_owner"
                    ),
                    true
            );
            return;
        }
        // Cycles 0 → 1 → 2 → 0.
        this.controlMode = (this.controlMode + 1) % 3;
        setChanged();
        if (this.level != null) {
            // The null player argument plays the sound for every nearby listener, including the
            // caller. Pitch rises with the mode: mode 0 gives 0.95 and mode 2 gives 1.15.
            this.level.playSound(
                    null,
                    this.worldPosition,
                    SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.BLOCKS,
                    0.65F,
                    0.95F + this.controlMode * 0.10F
            );
        }
        player.displayClientMessage(
                Component.translatable(
                        "message.immortal_cultivation_mod.lingzhou.control_mode_changed",
                        Component.translatable(
                                "screen.immortal_cultivation_mod.lingzhou.control."
                                        + LingzhouShipEntity.controlModeKey(this.controlMode)
                        )
                ),
                true
        );
    }

    /**
     * Only the first claim sets the owner; later calls from anyone leave the owner and the name
     * unchanged.
     */
    public void claim(ServerPlayer player) {
        if (this.owner == null) {
            this.owner = player.getUUID();
            this.ownerName = player.getGameProfile().getName();
            setChanged();
        }
    }

    /**
     * Unclaimed cores are open to all players, and permission level 2 overrides ownership.
     */
    public boolean canManage(Player player) {
        return this.owner == null
                || this.owner.equals(player.getUUID())
                || player.hasPermissions(2);
    }

    /**
     * Restores the core into the anchored state from ship data. Both block counts take the same
     * value, and owner is overwritten even when null, which leaves the core unclaimed.
     */
    public void setAnchoredShipData(
            double energy,
            int blockCount,
            int sizeX,
            int sizeY,
            int sizeZ,
            @Nullable UUID owner,
            String ownerName,
            boolean publicAccess
    ) {
        this.storedEnergy = Math.max(
                0.0D,
                Math.min(tier().energyCapacity(), energy)
        );
        this.anchored = true;
        this.storedBlockCount = blockCount;
        this.detectedBlockCount = blockCount;
        this.hullX = sizeX;
        this.hullY = sizeY;
        this.hullZ = sizeZ;
        this.owner = owner;
        // A null name is stored as an empty string, which saveAdditional then omits from the tag.
        this.ownerName = ownerName == null ? "" : ownerName;
        this.publicAccess = publicAccess;
        setChanged();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(
                "container.immortal_cultivation_mod.lingzhou_core"
        );
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu receives this block entity itself as its container, so menu slots read and
        // write this inventory and its slot rules.
        return new LingzhouCoreMenu(containerId, inventory, this);
    }

    @Override public int getContainerSize() { return SLOT_COUNT; }
    @Override public boolean isEmpty() { return this.inventory.stream().allMatch(ItemStack::isEmpty); }

    @Override public ItemStack getItem(int slot) {
        // Out-of-range slots return EMPTY instead of throwing.
        return slot >= 0 && slot < SLOT_COUNT ? this.inventory.get(slot) : ItemStack.EMPTY;
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = ContainerHelper.removeItem(this.inventory, slot, amount);
        // setChanged and the client update run only when something was actually removed.
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = ContainerHelper.takeItem(this.inventory, slot);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        // Out-of-range slots are ignored silently.
        if (slot < 0 || slot >= SLOT_COUNT) return;
        this.inventory.set(slot, stack);
        // The stack is stored first and then trimmed, so the stored stack and the caller's stack
        // shrink together. For example, 16 zhenpan put into slot 0 become a count of 1.
        int limit = slot == FUEL_SLOT ? 64 : 1;
        if (stack.getCount() > limit) stack.setCount(limit);
        setChanged();
    }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        // The fuel slot accepts only spirit stones. Slots 0..3 accept only zhenpan, and any other
        // index is refused.
        if (slot == FUEL_SLOT) return ModItems.isSpiritStone(stack.getItem());
        return slot >= 0 && slot < FORMATION_SLOT_COUNT
                && stack.is(ModItems.ZHENPAN.get());
    }

    @Override public boolean stillValid(Player player) {
        // The menu closes if this block entity has been replaced at its position, or if the player
        // is more than 8 blocks from the block centre (64 is the squared distance).
        return this.level != null
                && this.level.getBlockEntity(this.worldPosition) == this
                && player.distanceToSqr(
                        this.worldPosition.getX() + 0.5D,
                        this.worldPosition.getY() + 0.5D,
                        this.worldPosition.getZ() + 0.5D
                ) <= 64.0D;
    }

    @Override public void clearContent() { this.inventory.clear(); setChanged(); }

    @Override
    public void setChanged() {
        // Flag 2 in sendBlockUpdated sends the change to clients. That update uses getUpdatePacket
        // and getUpdateTag, so every server-side change reaches clients. Before the entity has a
        // level, nothing is sent.
        super.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override @Nullable public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * The update tag is the full save data, so inventory, owner UUID and all settings are synced
     * to clients.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.inventory, registries);
        tag.putDouble(TAG_ENERGY, this.storedEnergy);
        tag.putBoolean(TAG_ANCHORED, this.anchored);
        tag.putInt(TAG_BLOCK_COUNT, this.storedBlockCount);
        tag.putInt(TAG_DETECTED_COUNT, this.detectedBlockCount);
        tag.putBoolean(TAG_RANGE_VISIBLE, this.rangeVisible);
        tag.putBoolean(TAG_PUBLIC_ACCESS, this.publicAccess);
        // A null owner and a blank name are left out of the tag; on load they come back as null
        // and as the empty string returned for a missing key.
        if (this.owner != null) tag.putUUID(TAG_OWNER, this.owner);
        if (!this.ownerName.isBlank()) tag.putString(TAG_OWNER_NAME, this.ownerName);
        tag.putInt(TAG_HULL_X, this.hullX);
        tag.putInt(TAG_HULL_Y, this.hullY);
        tag.putInt(TAG_HULL_Z, this.hullZ);
        tag.putInt(TAG_CONTROL_MODE, this.controlMode);
        tag.putInt(TAG_SPEED_LAYER, this.speedLayer);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first is needed because loadAllItems only sets slots listed in the tag. Without
        // it, an emptied slot would keep its old item after a client update.
        this.inventory.clear();
        ContainerHelper.loadAllItems(tag, this.inventory, registries);
        // Clamped against the tier of the current block state, so a value saved above this tier's
        // capacity is cut down on load.
        this.storedEnergy = Math.max(
                0.0D,
                Math.min(
                        tier().energyCapacity(),
                        tag.getDouble(TAG_ENERGY)
                )
        );
        this.anchored = tag.getBoolean(TAG_ANCHORED);
        this.storedBlockCount = tag.getInt(TAG_BLOCK_COUNT);
        this.detectedBlockCount = tag.getInt(TAG_DETECTED_COUNT);
        // A missing key reads as true, which matches the field default instead of the false that
        // getBoolean would give.
        this.rangeVisible = !tag.contains(TAG_RANGE_VISIBLE)
                || tag.getBoolean(TAG_RANGE_VISIBLE);
        this.publicAccess = tag.getBoolean(TAG_PUBLIC_ACCESS);
        this.owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        this.ownerName = tag.getString(TAG_OWNER_NAME);
        this.hullX = tag.getInt(TAG_HULL_X);
        this.hullY = tag.getInt(TAG_HULL_Y);
        this.hullZ = tag.getInt(TAG_HULL_Z);
        this.controlMode = tag.contains(TAG_CONTROL_MODE)
                ? Mth.clamp(tag.getInt(TAG_CONTROL_MODE), 0, 2)
                : 1;
        this.speedLayer = tag.contains(TAG_SPEED_LAYER)
                ? Mth.clamp(tag.getInt(TAG_SPEED_LAYER), 1, 40)
                : 2;
    }
}
