/*
 * Holds one open Magic Center screen. The server builds it with the center's live item handlers
 * and an energy view. The client rebuilds it from the opening buffer with empty handlers, which
 * the slot sync then fills. Apart from energy, every setting is a copy frozen at opening and only
 * read through getters. The owner label and particles flag are set after construction, by
 * bindCenter or by the client constructor.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;
import com.example.immortal_cultivation_mod.screen.ModScreens;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Fuel and control menu of a Magic Center. Menu slots: 0 fuel, 1 weapon to reforge, 2-25 the
 * octagon grid, then the player inventory. The center's settings arrive as a snapshot, on the
 * client read from the buffer MagicCenterBlockEntity.writeClientSideData fills, in its order; the
 * energy is synced while the menu is open, in data slots.
 */
public class CenterFuelMenu extends AbstractContainerMenu {
    /**
     * Fuel slot, weapon slot and 24 grid slots. The player inventory starts at this index, which
     * quickMoveStack uses as its split point.
     */
    private static final int CENTER_SLOTS = 26;
    /** A data slot syncs as a short, so the long energy travels as four 16-bit parts, lowest first. */
    private static final int ENERGY_PARTS = 4;
    private final ContainerLevelAccess access;
    private final BlockPos centerPos;
    private final boolean allowHostileMobs;
    private final boolean allowPassiveMobs;
    private final Set<String> blacklistedPlayers;
    private final int glyphColor;
    private final ResourceLocation centerTypeId;
    private final int radius;
    /**
     * On the server this is a live view of the center's energy. On the client it is a
     * SimpleContainerData seeded from the snapshot and then overwritten by sync.
     */
    private final ContainerData energyData;
    private final float barrierHealth;
    private final boolean enabled;
    private final boolean active;
    private final int fuelCostPerMinute;
    private final MagicCenterBlockEntity.CircleCounts circleCounts;
    @Nullable
    private final UUID ownerUuid;
    private final Set<UUID> excludedPlayers;
    private final Set<String> controllerWhitelist;
    private final boolean canControlCenter;
    private final boolean canManageControllers;
    private final int teleportLinkMode;
    private final String teleportDestinationLabel;
    private final String teleportCode;
    private final String selectedTeleportDestinationCode;
    private final List<TeleportDestinationInfo> teleportDestinations;
    private String ownerLabel = "";
    private boolean particlesEnabled = true;
    /**
     * Set only by bindCenter. While it is null, fuel pickup falls back to the slot's own rule and
     * stillValid skips the removal test.
     */
    @Nullable
    private MagicCenterBlockEntity center;

    public CenterFuelMenu(int id, Inventory inventory, ItemStackHandler fuelSlot, ItemStackHandler reforgeWeaponSlot,
            ItemStackHandler octagonGrid, ContainerLevelAccess access, BlockPos centerPos,
            boolean allowHostileMobs, boolean allowPassiveMobs, Set<String> blacklistedPlayers, int glyphColor,
            ResourceLocation centerTypeId, int radius, ContainerData energyData, float barrierHealth, boolean enabled,
            boolean active, int fuelCostPerMinute, MagicCenterBlockEntity.CircleCounts circleCounts,
            @Nullable UUID ownerUuid, Set<UUID> excludedPlayers, Set<String> controllerWhitelist,
            boolean canControlCenter, boolean canManageControllers, int teleportLinkMode,
            String teleportDestinationLabel, String teleportCode, String selectedTeleportDestinationCode,
            List<TeleportDestinationInfo> teleportDestinations) {
        super(ModScreens.CENTER_FUEL.get(), id);
        this.access = access;
        this.centerPos = centerPos;
        this.allowHostileMobs = allowHostileMobs;
        this.allowPassiveMobs = allowPassiveMobs;
        // Set.copyOf and List.copyOf below make unmodifiable snapshots and reject null elements,
        // so the getters can hand them out directly.
        this.blacklistedPlayers = Set.copyOf(blacklistedPlayers);
        this.glyphColor = glyphColor;
        this.centerTypeId = centerTypeId;
        this.radius = radius;
        this.energyData = energyData;
        this.barrierHealth = barrierHealth;
        this.enabled = enabled;
        this.active = active;
        this.fuelCostPerMinute = fuelCostPerMinute;
        this.circleCounts = circleCounts;
        this.ownerUuid = ownerUuid;
        this.excludedPlayers = Set.copyOf(excludedPlayers);
        this.controllerWhitelist = Set.copyOf(controllerWhitelist);
        this.canControlCenter = canControlCenter;
        this.canManageControllers = canManageControllers;
        this.teleportLinkMode = teleportLinkMode;
        this.teleportDestinationLabel = teleportDestinationLabel;
        this.teleportCode = teleportCode;
        this.selectedTeleportDestinationCode = selectedTeleportDestinationCode;
        this.teleportDestinations = List.copyOf(teleportDestinations);
        addSlot(new SlotItemHandler(fuelSlot, 0, 80, 20) {
            /** Only those who may edit the center take its fuel back out. */
            @Override
            public boolean mayPickup(Player player) {
                return super.mayPickup(player) && (center == null || CenterTargetPolicy.canWithdrawFuel(center, player));
            }
        });
        addSlot(new SlotItemHandler(reforgeWeaponSlot, 0, 152, 20));
        // Three rows of eight: slot i sits at column i % 8 and row i / 8, so i = 10 lands at x 44,
        // y 62.
        for (int i = 0; i < 24; i++) addSlot(new SlotItemHandler(octagonGrid, i, 8 + i % 8 * 18, 44 + i / 8 * 18));
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 108 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 166));
        // Registers the four energy parts as data slots, so the server pushes changed values to
        // the client while the menu is open.
        addDataSlots(energyData);
    }

    /** Client constructor: empty handlers plus the settings snapshot, read in the writer's order. */
    public CenterFuelMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Reads the position before any other field, matching the front of the buffer.
        this(id, inventory, buffer, buffer.readBlockPos());
    }

    private CenterFuelMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer, BlockPos pos) {
        // Java evaluates arguments left to right, so the reads follow the written order. Two
        // helper calls consume the particles flag and the owner label on the way and park them in
        // static fields, since the parameter list has no place for them.
        this(id, inventory, new ItemStackHandler(1), new ItemStackHandler(1), new ItemStackHandler(24),
                ContainerLevelAccess.NULL, pos, buffer.readBoolean(), buffer.readBoolean(),
                readBlacklistThenParticles(buffer), buffer.readInt(),
                buffer.readResourceLocation(), buffer.readVarInt(), energyData(buffer.readVarLong()), buffer.readFloat(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(),
                new MagicCenterBlockEntity.CircleCounts(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()),
                buffer.readBoolean() ? buffer.readUUID() : null,
                readOwnerThen(buffer), buffer.readCollection(HashSet::new, buf -> buf.readUtf()),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), buffer.readUtf(),
                buffer.readUtf(), buffer.readUtf(), readDestinations(buffer));
        // Copied out right after the delegated constructor returns, because every menu built this
        // way shares these statics and the next client construction overwrites them.
        this.ownerLabel = pendingOwnerLabel;
        this.particlesEnabled = pendingParticles;
    }

    /** The owner label sits between the owner and the excluded players on the wire. */
    private static String pendingOwnerLabel = "";

    /** The particles flag follows the blacklist on the wire. */
    private static boolean pendingParticles = true;

    private static Set<String> readBlacklistThenParticles(RegistryFriendlyByteBuf buffer) {
        Set<String> blacklist = buffer.readCollection(HashSet::new, buf -> buf.readUtf());
        pendingParticles = buffer.readBoolean();
        return blacklist;
    }

    /**
     * Called right after the optional owner UUID is read: it stores the label and returns the
     * excluded-player UUIDs that follow.
     */
    private static Set<UUID> readOwnerThen(RegistryFriendlyByteBuf buffer) {
        pendingOwnerLabel = buffer.readUtf();
        return buffer.readCollection(HashSet::new, buf -> buf.readUUID());
    }

    private static List<TeleportDestinationInfo> readDestinations(RegistryFriendlyByteBuf buffer) {
        // A varint count, then for each entry two strings, a varint, a varlong and a boolean, in
        // the order TeleportDestinationInfo's constructor takes them.
        int count = buffer.readVarInt();
        List<TeleportDestinationInfo> destinations = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            destinations.add(new TeleportDestinationInfo(buffer.readUtf(), buffer.readUtf(), buffer.readVarInt(),
                    buffer.readVarLong(), buffer.readBoolean()));
        }
        return destinations;
    }

    /** Server side: the center's live energy, read by the menu's sync. */
    public static ContainerData energyData(MagicCenterBlockEntity center) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Reads the energy afresh on every sync poll, so the parts track the center
                // without the menu storing a value.
                return energyPart(center.getEnergy(), index);
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return ENERGY_PARTS;
            }
        };
    }

    /** Client side: the energy of the snapshot, until the sync sets the slots. */
    private static ContainerData energyData(long energy) {
        SimpleContainerData data = new SimpleContainerData(ENERGY_PARTS);
        // Seeds the client slots so getEnergy returns the snapshot value before the first sync
        // arrives.
        for (int i = 0; i < ENERGY_PARTS; i++) data.set(i, energyPart(energy, i));
        return data;
    }

    private static int energyPart(long energy, int index) {
        // An unsigned shift and a mask keep 16 bits per part. For example, 70000 (0x11170) gives
        // 4464 (0x1170) for part 0, 1 for part 1, and zero for parts 2 and 3.
        return (int) (energy >>> 16 * index) & 0xFFFF;
    }

    /**
     * Binds the live center, which turns on the fuel withdrawal check and the removal test in
     * stillValid, and takes the owner label from it.
     */
    public void bindCenter(MagicCenterBlockEntity center) {
        this.center = center;
        this.ownerLabel = center.getOwnerDisplayLabel();
    }

    public BlockPos getCenterPos() {
        return centerPos;
    }

    public int getRadius() {
        return radius;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isParticlesEnabled() {
        return particlesEnabled;
    }

    public boolean allowsHostileMobs() {
        return allowHostileMobs;
    }

    public boolean allowsPassiveMobs() {
        return allowPassiveMobs;
    }

    public long getEnergy() {
        long energy = 0L;
        // Rebuilds from the top part down, shifting 16 bits each step. The & 0xFFFFL drops sign
        // bits from parts that arrived as negative shorts, so parts 1 and 4464 give back 70000.
        for (int i = ENERGY_PARTS - 1; i >= 0; i--) energy = energy << 16 | energyData.get(i) & 0xFFFFL;
        return energy;
    }

    public String getTeleportCode() {
        return teleportCode;
    }

    public int getGlyphColor() {
        return glyphColor;
    }

    public Set<String> getBlacklistedPlayers() {
        return blacklistedPlayers;
    }

    public Set<String> getControllerWhitelist() {
        return controllerWhitelist;
    }

    public String getSelectedTeleportDestinationCode() {
        return selectedTeleportDestinationCode;
    }

    public List<TeleportDestinationInfo> getTeleportDestinations() {
        return teleportDestinations;
    }

    public boolean canControlCenter() {
        return canControlCenter;
    }

    public boolean canManageControllers() {
        return canManageControllers;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes once a bound center is removed; otherwise it defers to the standard block and
        // reach check through the access.
        return (center == null || !center.isRemoved())
                && stillValid(access, player, ModBlocks.MAGIC_CENTER_BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // 62 is 26 center slots plus 36 player slots, the exclusive end of the whole menu.
        int end = CENTER_SLOTS + 36;
        if (index < CENTER_SLOTS) {
            // From the center, items go to the player inventory searching from the end, so the
            // hotbar fills first.
            if (!moveItemStackTo(stack, CENTER_SLOTS, end, true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, CENTER_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared; a partial move only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
