/*
 * Server and client share this menu for a lingzhou core, opened either on a placed core block or
 * on a ship entity. Each server constructor wraps the block or ship as the item container and
 * builds a read-only ContainerData that recomputes 29 integers from it on every read. addDataSlots
 * syncs those integers to the client copy, which the two-argument constructor builds with an empty
 * SimpleContainer and SimpleContainerData. Client-side getters decode the synced integers,
 * dividing some by 100 and rejoining split coordinates. performAction and the autopilot methods
 * send button requests to whichever of blockCore or ship is set.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlockEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouTier;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 灵舟核心菜单。方块核心和灵舟实体共用本菜单。
 */
public final class LingzhouCoreMenu extends AbstractContainerMenu {
/**
 * Screen layout in GUI pixels; slot positions are offsets from the menu's top-left corner.
 */
public static final int IMAGE_WIDTH = 500;
public static final int IMAGE_HEIGHT = 330;
public static final int FORMATION_SLOT_X = 362;
public static final int FORMATION_SLOT_Y = 82;
public static final int FUEL_SLOT_X = 468;
public static final int FUEL_SLOT_Y = 82;
public static final int PLAYER_INV_X = 214;
public static final int PLAYER_INV_Y = 252;

/**
 * Number of synced integers; indices 0–28 are the positions the getters below read, and both
 * dataFor variants report this count.
 */
public static final int DATA_COUNT = 29;
/**
 * Values of data index 1: the block core reports only UNACTIVATED or ANCHORED, and the ship only
 * ACTIVE or FALLING.
 */
public static final int STATE_UNACTIVATED = 0;
public static final int STATE_ACTIVE = 1;
public static final int STATE_ANCHORED = 2;
public static final int STATE_FALLING = 3;
/**
 * Action codes handled by performAction; each maps to a block-core call, a ship call, or both.
 */
public static final int ACTION_ACTIVATE = 0;
public static final int ACTION_ANCHOR = 1;
public static final int ACTION_DEACTIVATE = 2;
public static final int ACTION_MINIMIZE = 3;
public static final int ACTION_DETECT = 4;
public static final int ACTION_TOGGLE_RANGE = 5;
public static final int ACTION_TOGGLE_PERMISSION = 6;
public static final int ACTION_CYCLE_CONTROL_MODE = 7;

private final Container container;
private final ContainerData data;
private final Inventory playerInventory;
/**
 * The block constructor sets only blockCore and the ship constructor only ship; the client
 * constructor sets neither, so performAction and the autopilot methods do nothing on a client-side
 * menu.
 */
private final LingzhouCoreBlockEntity blockCore;
private final LingzhouShipEntity ship;

/**
 * Client-side constructor: an empty container and zeroed data that the server's slot and data
 * syncs fill in.
 */
public LingzhouCoreMenu(int containerId, Inventory inventory) {
	this(containerId, inventory, new SimpleContainer(LingzhouCoreBlockEntity.SLOT_COUNT), new SimpleContainerData(DATA_COUNT), null, null);
}

public LingzhouCoreMenu(int containerId, Inventory inventory, LingzhouCoreBlockEntity core) {
	this(containerId, inventory, core, dataFor(core), core, null);
}

public LingzhouCoreMenu(int containerId, Inventory inventory, LingzhouShipEntity ship) {
	this(containerId, inventory, ship, dataFor(ship), null, ship);
}

private LingzhouCoreMenu(int containerId, Inventory inventory, Container container, ContainerData data,
		LingzhouCoreBlockEntity blockCore, LingzhouShipEntity ship) {
	super(ModScreens.LINGZHOU_CORE.get(), containerId);
	this.container = container;
	this.data = data;
	this.playerInventory = inventory;
	this.blockCore = blockCore;
	this.ship = ship;

	// Formation slots hold one zhenpan each, and only the first tier().requiredZhenpan() slots
	// allow placement or pickup; with a requirement of 2, slots 0 and 1 work and the rest are
	// locked. Because tier() reads synced data, the lock follows tier changes without rebuilding
	// the slots.
	for (int slot = 0; slot < LingzhouCoreBlockEntity.FORMATION_SLOT_COUNT; slot++) {
		final int index = slot;
		addSlot(new Slot(container, slot, FORMATION_SLOT_X + slot * 18, FORMATION_SLOT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return index < tier().requiredZhenpan() && stack.is(ModItems.ZHENPAN.get());
			}

			@Override
			public boolean mayPickup(Player player) {
				return index < tier().requiredZhenpan();
			}

			@Override
			public int getMaxStackSize() {
				return 1;
			}
		});
	}

	addSlot(new Slot(container, LingzhouCoreBlockEntity.FUEL_SLOT, FUEL_SLOT_X, FUEL_SLOT_Y) {
		@Override
		public boolean mayPlace(ItemStack stack) {
			return ModItems.isSpiritStone(stack.getItem());
		}
	});

	// The main inventory uses inventory indices 9–35 in three rows; the hotbar (0–8) sits 58
	// pixels below the first row, leaving a 4-pixel gap after the 54-pixel grid.
	for (int row = 0; row < 3; row++) {
		for (int column = 0; column < 9; column++) {
			addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
		}
	}
	for (int column = 0; column < 9; column++) {
		addSlot(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
		}
	// Registers the data slots so their values are sent to the client's SimpleContainerData.
	addDataSlots(data);
}

/**
 * Block-core values are computed on each get, so every read recounts the zhenpan in the formation
 * slots. Fields the block has no source for read 0, and index 11 reads -1 for no pilot.
 */
private static ContainerData dataFor(LingzhouCoreBlockEntity core) {
	return new ContainerData() {
		@Override
		public int get(int index) {
			int plates = 0;
			for (int slot = 0; slot < LingzhouCoreBlockEntity.FORMATION_SLOT_COUNT; slot++)
				if (core.getItem(slot).is(ModItems.ZHENPAN.get()))
					plates++;
			// Consumption in index 7 uses stored blocks once anchored and detected blocks before
			// that.
			int countedBlocks = core.anchored() ? core.storedBlockCount() : core.detectedBlockCount();
			return switch (index) {
				case 0 -> core.tier().level();
				case 1 -> core.anchored() ? STATE_ANCHORED : STATE_UNACTIVATED;
				case 2 -> core.storedBlockCount();
				case 3 -> core.detectedBlockCount();
				case 4 -> plates;
				case 5 -> Mth.floor(core.storedEnergy());
				case 6 -> core.tier().energyCapacity();
				// Base consumption times 100 is 2 plus one per 100 blocks: 250 blocks give (2 +
				// 2.5) × 100 = 450, which baseConsumption() reads back as 4.5.
				case 7 -> (int) Math.round((2.0 + countedBlocks / 100.0) * 100.0);
				case 8 -> 0;
				case 9 -> 0;
				case 10 -> core.getBlockPos().getY();
				case 11 -> -1;
				case 12 -> core.hullX();
				case 13 -> core.hullY();
				case 14 -> core.hullZ();
				case 15 -> core.publicAccess() ? 1 : 0;
				case 16 -> core.rangeVisible() ? 1 : 0;
				case 17 -> core.getItem(LingzhouCoreBlockEntity.FUEL_SLOT).is(ModItems.INFINITE_SPIRIT_STONE.get()) ? 1 : 0;
				case 18 -> 0;
				case 19 -> 0;
				case 20 -> core.controlMode();
				// Half the speed layer, times 100: layer 3 sends 150, read as 1.5, while layer 0
				// sends 0, which speedMultiplier() raises to 0.5.
				case 21 -> (int) Math.round(core.speedLayer() * 0.5 * 100.0);
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
			// 只读：数据始终取自服务端。
		}

		@Override
		public int getCount() {
			return DATA_COUNT;
		}
	};
}

/**
 * Ship values are also recomputed on each read; indices 2 and 3 both report the size of the ship's
 * block list, and each autopilot target coordinate is split into 16-bit halves across indices
 * 23–28.
 */
private static ContainerData dataFor(LingzhouShipEntity ship) {
	return new ContainerData() {
		@Override
		public int get(int index) {
			// Looked up on each get so that index 11 sends the pilot's entity id, or -1 when there
			// is no pilot.
			Entity pilot = ship.getControllingPassenger();
			return switch (index) {
				case 0 -> ship.tier().level();
				case 1 -> ship.coreActive() ? STATE_ACTIVE : STATE_FALLING;
				case 2 -> ship.blocks().size();
				case 3 -> ship.blocks().size();
				case 4 -> ship.installedZhenpans();
				case 5 -> Mth.floor(ship.storedEnergy());
				case 6 -> ship.energyCapacity();
				case 7 -> (int) Math.round(ship.baseConsumptionPerSecond() * 100.0);
				case 8 -> (int) Math.round(ship.currentConsumptionPerSecond() * 100.0);
				case 9 -> (int) Math.round(ship.speedBlocksPerSecond() * 100.0);
				case 10 -> Mth.floor(ship.getY());
				case 11 -> pilot == null ? -1 : pilot.getId();
				case 12 -> ship.hullSizeX();
				case 13 -> ship.hullSizeY();
				case 14 -> ship.hullSizeZ();
				case 15 -> ship.publicAccess() ? 1 : 0;
				case 16 -> 0;
				case 17 -> ship.hasInfiniteFuel() ? 1 : 0;
				case 18 -> (int) Math.round(ship.verticalSpeedBlocksPerSecond() * 100.0);
				case 19 -> ship.movementMode();
				case 20 -> ship.controlMode();
				case 21 -> (int) Math.round(ship.speedMultiplier() * 100.0);
				case 22 -> ship.autopilotActive() ? 1 : 0;
				case 23 -> lowWord(ship.autopilotTargetX());
				case 24 -> highWord(ship.autopilotTargetX());
				case 25 -> lowWord(ship.autopilotTargetY());
				case 26 -> highWord(ship.autopilotTargetY());
				case 27 -> lowWord(ship.autopilotTargetZ());
				case 28 -> highWord(ship.autopilotTargetZ());
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
		}

		@Override
		public int getCount() {
			return DATA_COUNT;
		}
	};
}

/**
 * Clamped to level 1, so byLevel is never asked for level 0 before the first sync, when index 0
 * still reads 0.
 */
public LingzhouTier tier() {
	return LingzhouTier.byLevel(Math.max(1, data.get(0)));
}

public int state() {
	return data.get(1);
}

public boolean isUnactivated() {
	return state() == STATE_UNACTIVATED;
}

public boolean isActive() {
	return state() == STATE_ACTIVE;
}

public boolean isAnchored() {
	return state() == STATE_ANCHORED;
}

public boolean isFalling() {
	return state() == STATE_FALLING;
}

public int blockCount() {
	return data.get(2);
}

public int detectedBlockCount() {
	return data.get(3);
}

public int installedZhenpans() {
	return data.get(4);
}

public int storedEnergy() {
	return data.get(5);
}

public int energyCapacity() {
	// Never 0, even before the first sync, so it can serve as a divisor.
	return Math.max(1, data.get(6));
}

/**
 * Indices 7, 8, 9, 18 and 21 carry values times 100; dividing restores two decimals, so 450
 * becomes 4.5.
 */
public double baseConsumption() {
	return data.get(7) / 100.0;
}

public double currentConsumption() {
	return data.get(8) / 100.0;
}

public double speed() {
	return data.get(9) / 100.0;
}

public int altitude() {
	return data.get(10);
}

public int pilotEntityId() {
	return data.get(11);
}

public int hullX() {
	return data.get(12);
}

public int hullY() {
	return data.get(13);
}

public int hullZ() {
	return data.get(14);
}

public boolean publicAccess() {
	return data.get(15) != 0;
}

public boolean rangeVisible() {
	return data.get(16) != 0;
}

public boolean infiniteFuel() {
	return data.get(17) != 0;
}

public double verticalSpeed() {
	return data.get(18) / 100.0;
}

public int movementMode() {
	return data.get(19);
}

public int controlMode() {
	return data.get(20);
}

public double speedMultiplier() {
	// Floors at 0.5, so a synced 0 reads as 0.5.
	return Math.max(0.5, data.get(21) / 100.0);
}

public boolean autopilotActive() {
	return data.get(22) != 0;
}

public int autopilotTargetX() {
	return combineWords(23, 24);
}

public int autopilotTargetY() {
	return combineWords(25, 26);
}

public int autopilotTargetZ() {
	return combineWords(27, 28);
}

/**
 * Counts as moving above 0.75 blocks per second: a synced 80 reads 0.8 and is moving, while 75 is
 * not.
 */
public boolean moving() {
	return speed() > 0.75;
}

/**
 * Splits a 32-bit coordinate across two data slots of 16 bits each; highWord shifts with >>> so it
 * carries no sign bits, and -5 becomes low 0xFFFB and high 0xFFFF.
 */
private static int lowWord(int value) {
	return value & 0xFFFF;
}

private static int highWord(int value) {
	return value >>> 16;
}

/**
 * Masks each half before joining, so halves that come back sign-extended still rebuild the value:
 * 0xFFFB and 0xFFFF give 0xFFFFFFFB, which is -5.
 */
private int combineWords(int lowIndex, int highIndex) {
	return data.get(lowIndex) & 0xFFFF | (data.get(highIndex) & 0xFFFF) << 16;
}

/**
 * Resolves the synced pilot id in the client player's level; an id of -1, or an entity not loaded
 * there, gives an empty name.
 */
public String pilotName() {
	if (pilotEntityId() < 0)
		return "";
	Entity entity = playerInventory.player.level().getEntity(pilotEntityId());
	return entity == null ? "" : entity.getName().getString();
}

/**
 * Runs on the server with the sending player. Anchoring applies only to ships, and detection and
 * range display only to block cores. A block core can be deactivated or minimized only while
 * anchored; any request that matches no branch does nothing.
 */
public void performAction(ServerPlayer player, int action) {
	if (action == ACTION_ACTIVATE) {
		if (blockCore != null)
			blockCore.activate(player);
		else if (ship != null)
			ship.activateCore(player);
	} else if (action == ACTION_ANCHOR) {
		if (ship != null)
			ship.anchor(player);
	} else if (action == ACTION_DEACTIVATE) {
		if (ship != null)
			ship.deactivateCore(player);
			else if (blockCore != null && blockCore.anchored())
				blockCore.deactivateAnchored(player);
	} else if (action == ACTION_MINIMIZE) {
		if (ship != null)
			ship.minimize(player);
			else if (blockCore != null && blockCore.anchored())
				blockCore.minimize(player);
	} else if (action == ACTION_DETECT) {
		if (blockCore != null)
			blockCore.detectHull(player);
	} else if (action == ACTION_TOGGLE_RANGE) {
		if (blockCore != null)
			blockCore.toggleRangeVisible();
	} else if (action == ACTION_TOGGLE_PERMISSION) {
		if (ship != null)
			ship.togglePublicAccess(player);
		else if (blockCore != null)
			blockCore.togglePublicAccess(player);
	} else if (action == ACTION_CYCLE_CONTROL_MODE) {
		if (ship != null)
			ship.cycleControlMode(player);
		else if (blockCore != null)
			blockCore.cycleControlMode(player);
	}
}

/**
 * Autopilot applies only to ships; on a block-core menu these calls do nothing.
 */
public void setAutopilotTarget(ServerPlayer player, int x, int y, int z) {
	if (ship != null)
		ship.setAutopilotTarget(player, x, y, z);
}

public void cancelAutopilot(ServerPlayer player) {
	if (ship != null)
		ship.cancelAutopilot(player);
}

/**
 * Delegates to the wrapped block or ship on the server, and to the empty SimpleContainer on the
 * client.
 */
public boolean stillValid(Player player) {
	return container.stillValid(player);
}

@Override
public ItemStack quickMoveStack(Player player, int index) {
	Slot slot = slots.get(index);
	if (slot == null || !slot.hasItem())
		return ItemStack.EMPTY;
	ItemStack stack = slot.getItem();
	ItemStack original = stack.copy();
	// Menu indices below SLOT_COUNT are treated as container slots, since those were added first.
	if (index < LingzhouCoreBlockEntity.SLOT_COUNT) {
		if (!moveItemStackTo(stack, LingzhouCoreBlockEntity.SLOT_COUNT, slots.size(), true))
			return ItemStack.EMPTY;
	} else if (ModItems.isSpiritStone(stack.getItem())) {
		if (!moveItemStackTo(stack, LingzhouCoreBlockEntity.FUEL_SLOT, LingzhouCoreBlockEntity.SLOT_COUNT, false))
			return ItemStack.EMPTY;
	} else if (stack.is(ModItems.ZHENPAN.get())) {
		// The range ends at the required count, so zhenpan never land in locked slots; a
		// requirement of 3 targets slots 0–2.
		if (!moveItemStackTo(stack, 0, tier().requiredZhenpan(), false))
			return ItemStack.EMPTY;
	} else {
		return ItemStack.EMPTY;
	}
	// A source slot left empty is cleared through setByPlayer, while a partly moved stack only
	// marks the slot changed.
	if (stack.isEmpty())
		slot.setByPlayer(ItemStack.EMPTY);
	else
		slot.setChanged();
	return original;
}
}
