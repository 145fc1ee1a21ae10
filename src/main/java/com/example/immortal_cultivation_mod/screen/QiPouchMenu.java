/*
 * Builds the menu for a qi pouch item: a hidden grid of 4500 floor cells mirroring a stored
 * five-layer volume, a paged 180-slot view over chests inside that volume, and the player's 36
 * inventory slots. Two SimpleContainer mirrors hold copies of the stored state. On the server
 * their writes go to QiPouchWorld or to the bound chest containers and are then re-read. On the
 * client they act as plain containers filled by slot sync. Six viewData integers, shared by the
 * menu and both mirrors, reach the client through addDataSlots, and edits arrive as encoded button
 * ids.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class QiPouchMenu extends AbstractContainerMenu implements QiPouchStorage.OpenPouchAccess {
    public static final int ROWS = 30;
    public static final int COLUMNS = 30;
    /**
     * SLOT_COUNT equals five layers of ROWS × COLUMNS (5 × 30 × 30 = 4500). volumeCell, layerOf,
     * validCell and every button range depend on that product.
     */
    public static final int SLOT_COUNT = 4500;
    public static final int CHEST_COLUMNS = 18;
    public static final int CHEST_ROWS = 10;
    public static final int CHEST_SLOT_COUNT = CHEST_COLUMNS * CHEST_ROWS;
    /**
     * Menu slot indices run as floor cells 0–4499, chest view 4500–4679, then player inventory
     * from 4680 to the end. quickMoveStack picks the direction of a shift-click from these bounds.
     */
    public static final int CHEST_SLOT_START = SLOT_COUNT;
    public static final int PLAYER_SLOT_START = CHEST_SLOT_START + CHEST_SLOT_COUNT;
    public static final int CHEST_X = 31;
    public static final int CHEST_Y = 82;
    public static final int PLAYER_X = 394;
    public static final int PLAYER_Y = 111;
    public static final int HOTBAR_Y = 177;
    /**
     * Button ids fall into disjoint ranges: interact 0–4499, remove 5000–9499, place 10000–27999
     * (one 4500-cell block per facing), cycle 30000–34499, then the four tab and paging ids from
     * 40000.
     */
    public static final int INTERACT_BUTTON_BASE = 0;
    public static final int REMOVE_BUTTON_BASE = 5000;
    public static final int PLACE_BUTTON_BASE = 10000;
    public static final int PLACE_DIRECTION_COUNT = 4;
    public static final int CYCLE_DIRECTION_BUTTON_BASE = 30000;
    public static final int BUILD_TAB_BUTTON = 40000;
    public static final int CHEST_TAB_BUTTON = 40001;
    public static final int CHEST_PREVIOUS_BUTTON = 40002;
    public static final int CHEST_NEXT_BUTTON = 40003;

    /**
     * Indices into viewData. The accessors below read these same positions on the client after
     * sync.
     */
    private static final int DATA_SIDE = 0;
    private static final int DATA_TAB = 1;
    private static final int DATA_CHEST_PAGE = 2;
    private static final int DATA_CHEST_PAGES = 3;
    private static final int DATA_CHEST_COUNT = 4;
    private static final int DATA_CHEST_VISIBLE_SLOTS = 5;
    private static final int TAB_BUILD = 0;
    private static final int TAB_CHESTS = 1;

    /** 地板槽位放在屏幕之外，不直接显示。 */
    private static final int HIDDEN_FLOOR_SLOT_X = -10000;
    private static final int HIDDEN_FLOOR_SLOT_Y = -10000;

    private final ItemStack pouchStack;
    private final QiPouchContainer pouchContainer;
    private final PouchChestContainer chestContainer;
    private final ContainerData viewData;
    /**
     * Counts broadcastChanges calls so the world reloads run only on some of them.
     */
    private int refreshTicker;

    /**
     * Used when no pouch stack is passed in. The pouch is looked up on the player; if none is
     * found the menu holds ItemStack.EMPTY, and stillValid then fails.
     */
    public QiPouchMenu(final int containerId, final Inventory inventory) {
        this(containerId, inventory, findPouch(inventory.player));
    }

    public QiPouchMenu(final int containerId, final Inventory inventory, final ItemStack pouchStack) {
        super(ModScreens.QI_POUCH.get(), containerId);
        this.pouchStack = pouchStack;
        // viewData is created and seeded before the containers because both keep a reference to
        // it. PouchChestContainer's constructor also reads and writes its page fields straight
        // away.
        this.viewData = new SimpleContainerData(6);
        this.viewData.set(DATA_SIDE, QiPouchWorld.side(pouchStack));
        this.viewData.set(DATA_TAB, QiPouchStorage.opensOnChestTab(pouchStack) ? TAB_CHESTS : TAB_BUILD);
        this.pouchContainer = new QiPouchContainer(pouchStack, inventory.player, viewData);
        this.chestContainer = new PouchChestContainer(pouchStack, inventory.player, viewData);

        // Every one of the 4500 cells gets a slot whatever the current side length; cells beyond
        // the side are refused by validCell. Coordinates move further negative per column and row,
        // so the slots stay off screen yet distinct.
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    final int cell = volumeCell(layer, row, column);
                    addSlot(new PouchSlot(pouchContainer, cell,
                            HIDDEN_FLOOR_SLOT_X - column * 18,
                            HIDDEN_FLOOR_SLOT_Y - (row + layer * ROWS) * 18));
                }
            }
        }
        // Visible chest slots sit at 18-pixel spacing. Page slot n sits at column n % 18, row n /
        // 18.
        for (int row = 0; row < CHEST_ROWS; row++) {
            for (int column = 0; column < CHEST_COLUMNS; column++) {
                final int chestSlot = column + row * CHEST_COLUMNS;
                addSlot(new PouchChestSlot(chestContainer, chestSlot,
                        CHEST_X + column * 18, CHEST_Y + row * 18));
            }
        }
        // Main inventory indices 9–35 come first and hotbar 0–8 last, so the final nine menu slots
        // are the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new PouchInventorySlot(inventory, column + row * 9 + 9,
                        PLAYER_X + column * 18, PLAYER_Y + row * 18, pouchStack));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new PouchInventorySlot(inventory, column, PLAYER_X + column * 18, HOTBAR_Y, pouchStack));
        }
        // Registers the six shared integers so side, tab and paging changes reach the client
        // through normal menu sync.
        addDataSlots(viewData);
        // Guidance progress is recorded only by the server instance of the menu.
        if (inventory.player instanceof final ServerPlayer serverPlayer) {
            DaoGuidanceSystem.discover(serverPlayer, "storage_equipment");
            DaoGuidanceSystem.record(serverPlayer, "open_pouch");
        }
    }

    /**
     * Clamped to 2–30, so an unsynced 0 yields 2 and a stored 45 yields 30.
     */
    public int side() {
        final int stored = viewData.get(DATA_SIDE);
        return Math.max(2, Math.min(ROWS, stored));
    }

    public boolean isChestTab() {
        return viewData.get(DATA_TAB) == TAB_CHESTS;
    }

    /**
     * The chest accessors floor their synced values, so the screen never sees a negative page or
     * fewer than one page.
     */
    public int chestPage() {
        return Math.max(0, viewData.get(DATA_CHEST_PAGE));
    }

    public int chestPages() {
        return Math.max(1, viewData.get(DATA_CHEST_PAGES));
    }

    public int chestCount() {
        return Math.max(0, viewData.get(DATA_CHEST_COUNT));
    }

    public int chestVisibleSlotCount() {
        return Math.max(0, viewData.get(DATA_CHEST_VISIBLE_SLOTS));
    }

    /**
     * On the client refreshPage returns early. The filtered view therefore changes only on the
     * server and reaches the client through slot and data sync.
     */
    public void setChestSearch(final String query) {
        chestContainer.setSearch(query);
        broadcastChanges();
    }

    /**
     * Example: layer 2, row 3, column 4 gives 2 × 900 + 3 × 30 + 4 = 1894. layerOf(1894) is 2 and
     * layerCellOf(1894) is 94, which splits back into row 3, column 4.
     */
    public static int volumeCell(final int layer, final int row, final int column) {
        return layer * (ROWS * COLUMNS) + row * COLUMNS + column;
    }

    public static int layerOf(final int volumeCell) {
        return volumeCell / (ROWS * COLUMNS);
    }

    /**
     * floorMod keeps the in-layer index within 0–899 even for a negative cell.
     */
    public static int layerCellOf(final int volumeCell) {
        return Math.floorMod(volumeCell, ROWS * COLUMNS);
    }

    @Override
    public boolean stillValid(final Player player) {
        return pouchContainer.stillValid(player);
    }

    /**
     * Routes shift-clicks by slot range. Floor cells go to the player. Chest view slots go to the
     * player only on the chest tab. Player slots go into the chests on the chest tab, or become
     * one placed floor block on the build tab.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        final Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        // The floor cell is removed from the stored volume first, so until it lands somewhere the
        // taken item exists only in removed and result.
        if (index < CHEST_SLOT_START) {
            if (!(player instanceof final ServerPlayer serverPlayer)) {
                return ItemStack.EMPTY;
            }
            final ItemStack removed = pouchContainer.removeWorldItem(index);
            if (removed.isEmpty()) {
                return ItemStack.EMPTY;
            }
            final ItemStack result = removed.copy();
            // If nothing fits in the inventory, the item goes back into the same cell; if that
            // also fails it is given to the player or dropped. Returning EMPTY stops the
            // shift-click loop.
            if (!moveItemStackTo(removed, PLAYER_SLOT_START, slots.size(), true)) {
                if (!pouchContainer.restoreWorldItem(index, result)) {
                    QiPouchStorage.giveOrDrop(serverPlayer, result);
                }
                return ItemStack.EMPTY;
            }
            // A partial move leaves the remainder in removed, which is handed to the player
            // directly and not written back to the cell.
            if (!removed.isEmpty()) {
                QiPouchStorage.giveOrDrop(serverPlayer, removed);
            }
            return result;
        }
        final ItemStack source = slot.getItem();
        final ItemStack result = source.copy();
        if (index < PLAYER_SLOT_START) {
            // On the build tab chest view slots give nothing. On the chest tab they move to the
            // player inventory, and the reversed search tries the hotbar end first.
            if (!isChestTab() || !moveItemStackTo(source, PLAYER_SLOT_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
            if (source.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return result;
        }
        if (isChestTab()) {
            // On the chest tab, player items move forward into the chest view slot range.
            if (!moveItemStackTo(source, CHEST_SLOT_START, PLAYER_SLOT_START, false)) {
                return ItemStack.EMPTY;
            }
            if (source.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return result;
        }
        // On the build tab only one item of a floor-item stack is placed, into the first empty
        // valid cell in index order. The source shrinks by exactly one.
        if (!QiPouchStorage.isFloorItem(source) || !pouchContainer.placeFirstAvailable(source)) {
            return ItemStack.EMPTY;
        }
        source.shrink(1);
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    /**
     * Only the server acts on buttons. The ranges do not overlap, and paging ids pressed off the
     * chest tab fall through to the final range check and return false.
     */
    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        if (!(player instanceof final ServerPlayer serverPlayer)) {
            return false;
        }
        if (id == BUILD_TAB_BUTTON) {
            viewData.set(DATA_TAB, TAB_BUILD);
            // The chosen tab is also stored on the pouch, so the next opening starts on it.
            QiPouchStorage.setOpensOnChestTab(pouchStack, false);
            broadcastChanges();
            return true;
        }
        if (id == CHEST_TAB_BUTTON) {
            viewData.set(DATA_TAB, TAB_CHESTS);
            QiPouchStorage.setOpensOnChestTab(pouchStack, true);
            // Switching to the chest tab reloads the chest view at once instead of waiting for the
            // periodic refresh.
            chestContainer.refreshPage();
            broadcastChanges();
            return true;
        }
        if (id == CHEST_PREVIOUS_BUTTON && isChestTab()) {
            chestContainer.changePage(-1);
            broadcastChanges();
            return true;
        }
        if (id == CHEST_NEXT_BUTTON && isChestTab()) {
            chestContainer.changePage(1);
            broadcastChanges();
            return true;
        }
        if (id >= PLACE_BUTTON_BASE && id < PLACE_BUTTON_BASE + SLOT_COUNT * PLACE_DIRECTION_COUNT) {
            // Example: id 14600 gives placementData 4600, cell 4600 % 4500 = 100 and facing index
            // 4600 / 4500 = 1, which decodes to WEST.
            final int placementData = id - PLACE_BUTTON_BASE;
            final int cell = placementData % SLOT_COUNT;
            final Direction placerDirection = decodePlacementDirection(placementData / SLOT_COUNT);
            final boolean placed = placeCarriedInCell(cell, placerDirection);
            if (placed) {
                DaoGuidanceSystem.record(serverPlayer, "pouch_place");
            }
            return placed;
        }
        if (id >= REMOVE_BUTTON_BASE && id < REMOVE_BUTTON_BASE + SLOT_COUNT) {
            final boolean removed = removeCell(serverPlayer, id - REMOVE_BUTTON_BASE);
            if (removed) {
                DaoGuidanceSystem.record(serverPlayer, "pouch_remove");
            }
            return removed;
        }
        if (id >= CYCLE_DIRECTION_BUTTON_BASE && id < CYCLE_DIRECTION_BUTTON_BASE + SLOT_COUNT) {
            final int cell = id - CYCLE_DIRECTION_BUTTON_BASE;
            // Rotation changes the stored volume, so the mirror is reloaded before syncing.
            final boolean changed = QiPouchWorld.cycleDirection(
                    pouchStack, serverPlayer, layerOf(cell), layerCellOf(cell));
            if (changed) {
                pouchContainer.refreshFromWorld();
                broadcastChanges();
            }
            return changed;
        }
        // Any id left in 0–4499 is an interact request that opens whatever sits in that cell.
        if (id < INTERACT_BUTTON_BASE || id >= INTERACT_BUTTON_BASE + SLOT_COUNT) {
            return false;
        }
        final int cell = id - INTERACT_BUTTON_BASE;
        return QiPouchWorld.openCell(pouchStack, serverPlayer, layerOf(cell), layerCellOf(cell));
    }

    /**
     * Places one item from the cursor stack with the facing taken from the button id. The cursor
     * shrinks only after the world has accepted the placement.
     */
    private boolean placeCarriedInCell(final int cell, final Direction placerDirection) {
        final ItemStack carried = getCarried();
        if (carried.isEmpty() || !QiPouchStorage.isFloorItem(carried)) {
            return false;
        }
        final ItemStack placed = pouchContainer.placeWorldItem(cell, carried, placerDirection);
        if (placed.isEmpty()) {
            return false;
        }
        carried.shrink(1);
        setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
        return true;
    }

    /**
     * Indices 0–3 map to south, west, north and east; floorMod folds any other int into that set.
     */
    private static Direction decodePlacementDirection(final int index) {
        return switch (Math.floorMod(index, PLACE_DIRECTION_COUNT)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /**
     * The removed block goes into the player's inventory or is dropped, never onto the cursor.
     */
    private boolean removeCell(final ServerPlayer player, final int cell) {
        final ItemStack removed = pouchContainer.removeWorldItem(cell);
        if (removed.isEmpty()) {
            return false;
        }
        QiPouchStorage.giveOrDrop(player, removed);
        return true;
    }

    /**
     * Every call advances the counter: the floor mirror reloads on even calls and the chest view
     * on every tenth. So calls 1–10 give five floor reloads and one chest reload, and the
     * broadcastChanges calls in button handlers count too.
     */
    @Override
    public void broadcastChanges() {
        refreshTicker++;
        if (refreshTicker % 2 == 0) {
            pouchContainer.refreshFromWorld();
        }
        if (refreshTicker % 10 == 0) {
            chestContainer.refreshPage();
        }
        super.broadcastChanges();
    }

    @Override
    public UUID pouchId() {
        return QiPouchStorage.pouchId(pouchStack);
    }

    /**
     * Puts an item into this open pouch's volume through QiPouchWorld. The mirror is reloaded only
     * when the insertion succeeded.
     */
    @Override
    public boolean insertRecalled(final ItemStack artifact, final ServerPlayer owner) {
        final boolean inserted = QiPouchWorld.insertArtifact(pouchStack, owner, artifact);
        if (inserted) {
            pouchContainer.refreshFromWorld();
        }
        return inserted;
    }

    /**
     * Floor slots are recognised purely by a menu index below 4500.
     */
    public boolean isFloorSlot(final Slot slot) {
        return slot != null && slot.index >= 0 && slot.index < CHEST_SLOT_START;
    }

    public boolean isActiveCell(final int cell) {
        return pouchContainer.validCell(cell);
    }

    /**
     * Looks in the main hand, then the off hand, then the main inventory list. The first pouch
     * found is used even if the player carries several.
     */
    private static ItemStack findPouch(final Player player) {
        final ItemStack mainHand = player.getMainHandItem();
        if (mainHand.is(ModItems.QI_POUCH.get())) {
            return mainHand;
        }
        final ItemStack offHand = player.getOffhandItem();
        if (offHand.is(ModItems.QI_POUCH.get())) {
            return offHand;
        }
        for (final ItemStack stack : player.getInventory().items) {
            if (stack.is(ModItems.QI_POUCH.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Slot over one volume cell. It holds at most one item and accepts only a floor item into an
     * empty cell inside the current side.
     */
    private static final class PouchSlot extends Slot {
        private final QiPouchContainer pouch;

        PouchSlot(final QiPouchContainer container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
            this.pouch = container;
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return pouch.validCell(index) && getItem().isEmpty() && QiPouchStorage.isFloorItem(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int getMaxStackSize(final ItemStack stack) {
            return 1;
        }
    }

    /**
     * Chest view slot. It is inactive, and so refuses placing and pickup, off the chest tab or
     * when its page position lies past the number of visible bindings.
     */
    private static final class PouchChestSlot extends Slot {
        private final PouchChestContainer chests;
        private final int chestSlot;

        PouchChestSlot(final PouchChestContainer container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
            this.chests = container;
            this.chestSlot = slot;
        }

        @Override
        public boolean isActive() {
            return chests.isSlotActive(chestSlot);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return isActive() && chests.canPlaceItem(chestSlot, stack);
        }

        @Override
        public boolean mayPickup(final Player player) {
            return isActive() && super.mayPickup(player);
        }
    }

    /**
     * Player inventory slot that will neither give up nor accept the pouch this menu is open on.
     */
    private static final class PouchInventorySlot extends Slot {
        private final ItemStack openedPouch;

        PouchInventorySlot(final Inventory inventory, final int slot, final int x, final int y,
                final ItemStack openedPouch) {
            super(inventory, slot, x, y);
            this.openedPouch = openedPouch;
        }

        @Override
        public boolean mayPickup(final Player player) {
            return !isOpenedPouch(getItem()) && super.mayPickup(player);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return !isOpenedPouch(stack) && super.mayPlace(stack);
        }

        private boolean isOpenedPouch(final ItemStack stack) {
            if (!stack.is(ModItems.QI_POUCH.get())) {
                return false;
            }
            final UUID openedId = QiPouchStorage.pouchId(openedPouch);
            final UUID candidateId = QiPouchStorage.pouchId(stack);
            // Matches by reference or by an equal non-null pouch id, so another stack of the same
            // pouch is also blocked. A pouch with no id matches only itself.
            return openedPouch == stack || openedId != null && openedId.equals(candidateId);
        }
    }

    /**
     * Mirror of the chest slots inside the pouch. Bindings flatten the first 27 slots of each
     * chest, after the search filter, into one list shown 180 entries per page. The loading flag
     * marks writes that only copy chest contents in, so they are not forwarded back out.
     */
    private static final class PouchChestContainer extends SimpleContainer {
        private final ItemStack pouch;
        private final Player player;
        private final ContainerData viewData;
        private List<QiPouchWorld.ChestInventory> chests = List.of();
        private List<ChestBinding> bindings = List.of();
        private String searchQuery = "";
        private boolean loading;

        PouchChestContainer(final ItemStack pouch, final Player player, final ContainerData viewData) {
            super(CHEST_SLOT_COUNT);
            this.pouch = pouch;
            this.player = player;
            this.viewData = viewData;
            refreshPage();
        }

        /**
         * Reloads the chest list, rebuilds bindings, clamps the page and copies the visible page
         * into the mirror. Example: 400 bindings give (400 + 179) / 180 = 3 pages; on page 2 the
         * first 40 slots are bound and the other 140 are cleared. Zero bindings still give one
         * page.
         */
        void refreshPage() {
            if (!(player instanceof final ServerPlayer serverPlayer) || pouch.isEmpty()) {
                return;
            }
            chests = QiPouchWorld.chestInventories(pouch, serverPlayer);
            bindings = buildBindings();
            final int pages = Math.max(1, (bindings.size() + CHEST_SLOT_COUNT - 1) / CHEST_SLOT_COUNT);
            final int page = Math.max(0, Math.min(viewData.get(DATA_CHEST_PAGE), pages - 1));
            viewData.set(DATA_CHEST_PAGE, page);
            viewData.set(DATA_CHEST_PAGES, pages);
            viewData.set(DATA_CHEST_COUNT, chests.size());
            viewData.set(DATA_CHEST_VISIBLE_SLOTS, bindings.size());
            // super.setItem still calls this class's setChanged. With loading set, that call skips
            // marking every chest on the page changed.
            loading = true;
            for (int slot = 0; slot < CHEST_SLOT_COUNT; slot++) {
                final ChestBinding binding = binding(slot);
                final ItemStack next = binding == null
                        ? ItemStack.EMPTY : binding.inventory().getItem(binding.slot());
                super.setItem(slot, next);
            }
            loading = false;
        }

        /**
         * The query is trimmed, capped at 64 characters and lowercased. An unchanged query does
         * nothing; a new one sends the view back to page 0.
         */
        void setSearch(final String query) {
            String next = query == null ? "" : query.strip();
            if (next.length() > 64) {
                next = next.substring(0, 64);
            }
            next = next.toLowerCase(Locale.ROOT);
            if (next.equals(searchQuery)) {
                return;
            }
            searchQuery = next;
            viewData.set(DATA_CHEST_PAGE, 0);
            refreshPage();
        }

        /**
         * The target page is clamped to 0 through pages − 1, and a move that stays on the same
         * page skips the reload. Example: on page 0 of 3, −1 stays at 0 and +5 goes to 2.
         */
        void changePage(final int amount) {
            if (!(player instanceof ServerPlayer) || amount == 0) {
                return;
            }
            final int page = Math.max(0, Math.min(
                    viewData.get(DATA_CHEST_PAGE) + amount, Math.max(0, viewData.get(DATA_CHEST_PAGES) - 1)));
            if (page == viewData.get(DATA_CHEST_PAGE)) {
                return;
            }
            viewData.set(DATA_CHEST_PAGE, page);
            refreshPage();
        }

        /**
         * Example: on page 1 with 250 visible bindings, slot 69 maps to 180 + 69 = 249 and is
         * active, while slot 70 maps to 250 and is not.
         */
        boolean isSlotActive(final int slot) {
            if (viewData.get(DATA_TAB) != TAB_CHESTS || slot < 0 || slot >= CHEST_SLOT_COUNT) {
                return false;
            }
            final int absoluteSlot = viewData.get(DATA_CHEST_PAGE) * CHEST_SLOT_COUNT + slot;
            return absoluteSlot < viewData.get(DATA_CHEST_VISIBLE_SLOTS);
        }

        /**
         * Refuses the open pouch itself. On the client any active slot accepts the item; on the
         * server the bound chest slot decides.
         */
        @Override
        public boolean canPlaceItem(final int index, final ItemStack stack) {
            if (!isSlotActive(index) || isOpenedPouch(stack)) {
                return false;
            }
            if (!(player instanceof ServerPlayer)) {
                return true;
            }
            final ChestBinding binding = binding(index);
            return binding != null && binding.inventory().canPlaceItem(binding.slot(), stack);
        }

        /**
         * On the server a write goes straight to the bound chest slot, then the mirror re-reads
         * that slot to show what the chest actually kept. Slots with no binding ignore the write.
         */
        @Override
        public void setItem(final int index, final ItemStack stack) {
            if (loading || !(player instanceof ServerPlayer)) {
                super.setItem(index, stack);
                return;
            }
            final ChestBinding binding = binding(index);
            if (binding == null || isOpenedPouch(stack)) {
                return;
            }
            binding.inventory().setItem(binding.slot(), stack);
            binding.inventory().setChanged();
            loading = true;
            super.setItem(index, binding.inventory().getItem(binding.slot()));
            loading = false;
        }

        /**
         * Takes from the bound chest slot and copies that slot back into the mirror. A count of
         * zero or less takes nothing.
         */
        @Override
        public ItemStack removeItem(final int index, final int count) {
            if (!(player instanceof ServerPlayer)) {
                return super.removeItem(index, count);
            }
            final ChestBinding binding = binding(index);
            if (binding == null || count <= 0) {
                return ItemStack.EMPTY;
            }
            final ItemStack removed = binding.inventory().removeItem(binding.slot(), count);
            binding.inventory().setChanged();
            syncSlot(index, binding);
            return removed;
        }

        @Override
        public ItemStack removeItemNoUpdate(final int index) {
            if (!(player instanceof ServerPlayer)) {
                return super.removeItemNoUpdate(index);
            }
            final ChestBinding binding = binding(index);
            if (binding == null) {
                return ItemStack.EMPTY;
            }
            final ItemStack removed = binding.inventory().removeItemNoUpdate(binding.slot());
            binding.inventory().setChanged();
            syncSlot(index, binding);
            return removed;
        }

        /**
         * Marks the bound chest changed once per binding on the current page, so a chest with
         * several visible slots is marked several times.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            if (loading || !(player instanceof ServerPlayer)) {
                return;
            }
            final int first = viewData.get(DATA_CHEST_PAGE) * CHEST_SLOT_COUNT;
            final int last = Math.min(first + CHEST_SLOT_COUNT, bindings.size());
            for (int index = first; index < last; index++) {
                bindings.get(index).inventory().setChanged();
            }
        }

        private void syncSlot(final int index, final ChestBinding binding) {
            loading = true;
            super.setItem(index, binding.inventory().getItem(binding.slot()));
            loading = false;
        }

        /**
         * Maps a visible slot to its binding on the current page. Returns null outside 0–179 or
         * past the end of the list.
         */
        private ChestBinding binding(final int visibleSlot) {
            if (visibleSlot < 0 || visibleSlot >= CHEST_SLOT_COUNT) {
                return null;
            }
            final int absoluteSlot = viewData.get(DATA_CHEST_PAGE) * CHEST_SLOT_COUNT + visibleSlot;
            return absoluteSlot >= 0 && absoluteSlot < bindings.size()
                    ? bindings.get(absoluteSlot) : null;
        }

        /**
         * Only the first 27 slots of each chest are listed. With no query every slot is bound,
         * empty or not. With a query only non-empty matching stacks are bound, so empty slots
         * can't be filled while a search is active.
         */
        private List<ChestBinding> buildBindings() {
            final List<ChestBinding> next = new ArrayList<>();
            for (final QiPouchWorld.ChestInventory chest : chests) {
                final Container inventory = chest.container();
                final int slots = Math.min(27, inventory.getContainerSize());
                for (int slot = 0; slot < slots; slot++) {
                    final ItemStack stack = inventory.getItem(slot);
                    if (!searchQuery.isEmpty() && !matchesSearch(stack)) {
                        continue;
                    }
                    next.add(new ChestBinding(inventory, slot));
                }
            }
            return List.copyOf(next);
        }

        /**
         * Every whitespace-separated term must occur in the lowercased name, the item id, or the
         * id with underscores turned into spaces. Example: "oak log" matches minecraft:oak_log,
         * since both "oak" and "log" occur in the haystack.
         */
        private boolean matchesSearch(final ItemStack stack) {
            if (stack.isEmpty()) {
                return false;
            }
            final String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem())
                    .toString().toLowerCase(Locale.ROOT);
            final String name = stack.getHoverName().getString().toLowerCase(Locale.ROOT);
            final String haystack = name + " " + itemId + " " + itemId.replace('_', ' ');
            for (final String term : searchQuery.split("\\s+")) {
                if (!term.isEmpty() && !haystack.contains(term)) {
                    return false;
                }
            }
            return true;
        }

        private boolean isOpenedPouch(final ItemStack stack) {
            if (!stack.is(ModItems.QI_POUCH.get())) {
                return false;
            }
            final UUID openedId = QiPouchStorage.pouchId(pouch);
            final UUID candidateId = QiPouchStorage.pouchId(stack);
            return pouch == stack || openedId != null && openedId.equals(candidateId);
        }

        private record ChestBinding(Container inventory, int slot) {
        }
    }

    /**
     * Mirror of the pouch volume, one slot per cell. On the server each write not made by the
     * mirror itself becomes a place or remove in the stored volume; on the client writes are
     * stored locally. loading keeps the mirror's own writes from being treated as player edits.
     */
    public static final class QiPouchContainer extends SimpleContainer {
        private final ItemStack pouch;
        private final Player player;
        private final ContainerData viewData;
        private boolean loading;

        QiPouchContainer(final ItemStack pouch, final Player player, final ContainerData viewData) {
            super(SLOT_COUNT);
            this.pouch = pouch;
            this.player = player;
            this.viewData = viewData;
            refreshFromWorld();
        }

        int side() {
            final int stored = viewData.get(DATA_SIDE);
            return Math.max(2, Math.min(ROWS, stored));
        }

        /**
         * Example with side 5: cell 904 is layer 1, row 0, column 4 and is valid; cell 935 is
         * layer 1, row 1, column 5 and is not. Cells outside 0–4499 are never valid.
         */
        boolean validCell(final int index) {
            if (index < 0 || index >= SLOT_COUNT) {
                return false;
            }
            final int layer = layerOf(index);
            final int layerCell = layerCellOf(index);
            final int row = layerCell / COLUMNS;
            final int column = layerCell % COLUMNS;
            return layer >= 0 && layer < 5 && row < side() && column < side();
        }

        /**
         * Rewrites only cells whose contents differ, leaving unchanged cells untouched. Does
         * nothing on the client or for an empty pouch.
         */
        void refreshFromWorld() {
            if (!(player instanceof final ServerPlayer serverPlayer) || pouch.isEmpty()) {
                return;
            }
            final NonNullList<ItemStack> loaded = QiPouchWorld.loadVolume(pouch, serverPlayer);
            loading = true;
            for (int cell = 0; cell < SLOT_COUNT; cell++) {
                final ItemStack next = loaded.get(cell);
                if (!ItemStack.matches(getItems().get(cell), next)) {
                    super.setItem(cell, next);
                }
            }
            loading = false;
        }

        /**
         * Outside loading, a server write edits the stored volume. An empty stack removes the
         * cell's block, a floor item is placed only into an empty cell, and anything else is
         * ignored.
         */
        @Override
        public void setItem(final int index, final ItemStack stack) {
            if (loading) {
                super.setItem(index, stack);
                return;
            }
            if (!(player instanceof ServerPlayer)) {
                if (index >= 0 && index < SLOT_COUNT) {
                    loading = true;
                    super.setItem(index, stack);
                    loading = false;
                }
                return;
            }
            if (!validCell(index)) {
                return;
            }
            if (stack.isEmpty()) {
                removeWorldItem(index);
            } else if (getItem(index).isEmpty() && QiPouchStorage.isFloorItem(stack)) {
                placeWorldItem(index, stack);
            }
        }

        /**
         * Uses the player's current facing when no facing is given.
         */
        ItemStack placeWorldItem(final int index, final ItemStack source) {
            final Direction direction = player.getDirection();
            return placeWorldItem(index, source, direction);
        }

        ItemStack placeWorldItem(final int index, final ItemStack source, final Direction placerDirection) {
            if (!(player instanceof final ServerPlayer serverPlayer) || !validCell(index)
                    || source.isEmpty() || !getItem(index).isEmpty() || !QiPouchStorage.isFloorItem(source)) {
                return ItemStack.EMPTY;
            }
            final ItemStack placed = QiPouchWorld.placeCell(pouch, serverPlayer,
                    layerOf(index), layerCellOf(index), source, placerDirection);
            // The mirror takes the placed stack at once and then reloads the volume from the
            // world.
            if (placed.isEmpty()) {
                return ItemStack.EMPTY;
            }
            loading = true;
            super.setItem(index, placed);
            loading = false;
            refreshFromWorld();
            return placed;
        }

        /**
         * Scans cells in index order, so empty cells on layer 0 are filled row by row before
         * higher layers.
         */
        boolean placeFirstAvailable(final ItemStack source) {
            if (!(player instanceof ServerPlayer) || source.isEmpty() || !QiPouchStorage.isFloorItem(source)) {
                return false;
            }
            for (int index = 0; index < SLOT_COUNT; index++) {
                if (!validCell(index) || !getItem(index).isEmpty()) {
                    continue;
                }
                if (!placeWorldItem(index, source).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ItemStack removeItemNoUpdate(final int index) {
            return removeWorldItem(index);
        }

        /**
         * The count is ignored: any positive count removes the whole cell.
         */
        @Override
        public ItemStack removeItem(final int index, final int count) {
            return count <= 0 ? ItemStack.EMPTY : removeWorldItem(index);
        }

        ItemStack removeWorldItem(final int index) {
            if (!(player instanceof final ServerPlayer serverPlayer) || !validCell(index)
                    || getItem(index).isEmpty()) {
                return ItemStack.EMPTY;
            }
            final ItemStack removed = QiPouchWorld.removeCell(pouch, serverPlayer,
                    layerOf(index), layerCellOf(index));
            if (!removed.isEmpty()) {
                loading = true;
                super.setItem(index, ItemStack.EMPTY);
                loading = false;
            }
            return removed;
        }

        /**
         * Puts a stack back into a cell without the empty-cell check that placeWorldItem makes and
         * without a reload afterwards. It calls the placeCell overload that takes no facing.
         */
        boolean restoreWorldItem(final int index, final ItemStack stack) {
            if (!(player instanceof final ServerPlayer serverPlayer) || stack.isEmpty()
                    || !validCell(index)) {
                return false;
            }
            final ItemStack placed = QiPouchWorld.placeCell(pouch, serverPlayer,
                    layerOf(index), layerCellOf(index), stack);
            if (placed.isEmpty()) {
                return false;
            }
            loading = true;
            super.setItem(index, placed);
            loading = false;
            return true;
        }

        /**
         * A change not made by the mirror itself triggers a reload, so the cells show the stored
         * volume again.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            if (!loading && player instanceof ServerPlayer) {
                refreshFromWorld();
            }
        }

        /**
         * The client only checks that the stack is still a pouch and the player is alive. The
         * server also requires that the player still holds a pouch with this id.
         */
        @Override
        public boolean stillValid(final Player checkingPlayer) {
            return !pouch.isEmpty()
                    && pouch.is(ModItems.QI_POUCH.get())
                    && checkingPlayer.isAlive()
                    && (!(checkingPlayer instanceof final ServerPlayer serverPlayer)
                    || QiPouchStorage.playerHasPouch(serverPlayer, pouchId()));
        }

        UUID pouchId() {
            return QiPouchStorage.pouchId(pouch);
        }

    }
}
