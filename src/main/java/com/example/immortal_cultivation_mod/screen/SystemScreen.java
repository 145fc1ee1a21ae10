/*
 * Shows a client-side window for one server-driven "system" panel. The panel is picked by the
 * "Type" string in a CompoundTag snapshot: a shop with buy, recycle and request lists, a gacha
 * panel, a daily sign-in quest, or a kill-growth progress panel for any other type. The snapshot
 * is copied at construction and replaced through updateState, which keeps the previous shop
 * catalog when an update leaves it out. Drawing runs through two transforms: a whole-screen scale
 * from MenuViewport, then a per-window content layout from SystemWindowState. Mouse input is
 * mapped back through the same two steps before hit-testing. Player actions go to the server as
 * payloads, and the screen changes no points, stock or inventory itself; it waits for the next
 * snapshot.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.system.OuterSystemType;
import com.example.immortal_cultivation_mod.system.SystemShop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Widgets are placed in base-layout coordinates, the fixed width and height of the current type.
 * They are rebuilt by init after minimizing, maximizing or dragging the window.
 */
public class SystemScreen extends Screen {
    /**
     * Preferred scale handed to MenuViewport.fit in uiScale; the scale actually used is whatever
     * fit returns for the current screen size.
     */
    private static final float DEFAULT_UI_SCALE = 0.82F;
    private static final int SCREEN_MARGIN = 12;
    /**
     * Base window sizes per panel type, chosen by baseWindowWidth and baseWindowHeight. All
     * content offsets below are relative to these sizes and not to the current resized window.
     */
    private static final int NORMAL_W = 480;
    private static final int NORMAL_H = 302;
    private static final int SHOP_W = 500;
    private static final int SHOP_H = 326;
    /**
     * Number of visible shop rows, so the largest scroll offset of a list is its size minus 7, or
     * zero for short lists.
     */
    private static final int SHOP_ROWS = 7;
    private static final int SHOP_ROW_H = 24;
    private static final int SHOP_SCROLLBAR_W = 14;
    /**
     * The category buttons wrap into a grid five wide, so the ten ShopCategory values fill two
     * rows.
     */
    private static final int SHOP_CATEGORY_COLUMNS = 5;
    private static final int SHOP_CATEGORY_BUTTON_W = 88;
    private static final int SHOP_CATEGORY_BUTTON_H = 16;
    private static final int SHOP_CATEGORY_GAP = 4;
    private static final int SHOP_CATEGORY_ROW_GAP = 2;
    private static final int GACHA_W = 620;
    private static final int GACHA_H = 390;
    /**
     * Visible pending-reward rows in the gacha panel; each row is 29 units tall including a
     * one-unit gap.
     */
    private static final int GACHA_ROWS = 7;
    private static final int GACHA_ROW_H = 29;

    /**
     * Latest snapshot from the server. Missing keys read as 0, "" or false through the CompoundTag
     * getters, so every panel draws something even from a partial tag.
     */
    private CompoundTag state;
    /**
     * The list and the map are cleared and refilled together in loadCatalog. The map serves id
     * lookups for recycle and request entries; with duplicate ids it holds the last one.
     */
    private final List<ShopEntry> catalog = new ArrayList<>();
    private final Map<String, ShopEntry> catalogById = new HashMap<>();
    /**
     * Button fields are null when the window is minimized or the current type does not create
     * them, so updateButtons null-checks before touching them.
     */
    private SystemGuiButton claimButton;
    private SystemGuiButton shopActionButton;
    private SystemGuiButton buyModeButton;
    private SystemGuiButton recycleModeButton;
    private SystemGuiButton requestModeButton;
    private SystemGuiButton gachaDrawButton;
    private SystemGuiButton gachaClaimButton;
    private final List<SystemGuiButton> categoryButtons = new ArrayList<>();
    private EditBox searchBox;
    /**
     * Kept outside the EditBox so the search text survives widget rebuilds; initShopWidgets copies
     * it back into the new box.
     */
    private String shopSearch = "";
    private ShopMode shopMode = ShopMode.BUY;
    private ShopCategory shopCategory = ShopCategory.ALL;
    /**
     * First visible row of whichever shop list is active. All three modes share it, and resetList
     * sets it back to 0 on every mode, category or search change.
     */
    private int scrollOffset;
    /**
     * Separate scroll position for the gacha pending list, clamped against the reward count each
     * frame in renderGacha.
     */
    private int gachaScrollOffset;
    /**
     * Position in the list of the current mode, or -1 for none. It is an index into a freshly
     * rebuilt list, so it is reset whenever filtering or mode changes what that position means.
     */
    private int selectedIndex = -1;
    /**
     * Set while rows are drawn and read after both pose levels are popped, so the tooltip is drawn
     * at raw screen coordinates and full size.
     */
    private ItemStack hoveredStack = ItemStack.EMPTY;
    /**
     * Owns window position, size, drag, minimize and maximize state. It starts at the base size of
     * the type present in the first snapshot.
     */
    private final SystemWindowState windowState;

    /**
     * The copy must be stored before baseWindowWidth and baseWindowHeight are called, because both
     * read "Type" from the state.
     */
    public SystemScreen(CompoundTag state) {
        super(Component.translatable("screen.immortal_cultivation_mod.system.title"));
        this.state = state.copy();
        this.windowState = new SystemWindowState(baseWindowWidth(), baseWindowHeight());
        loadCatalog();
    }

    /**
     * Example: if the previous state held ShopCatalog and an update carries only new points, the
     * merged tag is the update plus a copy of the old catalog. loadCatalog then rebuilds the same
     * entries and the lists stay populated.
     */
    public void updateState(CompoundTag updated) {
        var merged = updated.copy();
        if (!merged.contains("ShopCatalog", Tag.TAG_LIST)
                && state.contains("ShopCatalog", Tag.TAG_LIST)) {
            merged.put("ShopCatalog", state.getList("ShopCatalog", Tag.TAG_COMPOUND).copy());
        }
        this.state = merged;
        // The rebuilt lists may now be shorter, so scroll and selection are clamped before button
        // enablement is recomputed from the new values.
        loadCatalog();
        clampSelection();
        updateButtons();
    }

    @Override
    protected void init() {
        // Desktop size is the screen size in scaled UI units, never smaller than the base window,
        // so centering always has room for the full base window.
        windowState.initializeCentered(desktopWidth(), desktopHeight());
        int x = left();
        int y = top();
        // Rebuilding widgets clears the old ones before init runs, so every stale reference is
        // dropped. A minimized window then returns with all of them still null.
        categoryButtons.clear();
        claimButton = null;
        shopActionButton = null;
        buyModeButton = null;
        recycleModeButton = null;
        requestModeButton = null;
        gachaDrawButton = null;
        gachaClaimButton = null;
        searchBox = null;
        if (windowState.isMinimized()) {
            return;
        }

        // The claim button is created for every type and sits 106 and 36 units in from the base
        // window's right and bottom edges. updateButtons hides it unless the type is the daily
        // sign-in.
        claimButton = addRenderableWidget(new SystemGuiButton(
                x + baseWindowWidth() - 106,
                y + baseWindowHeight() - 36,
                86,
                18,
                Component.translatable("screen.immortal_cultivation_mod.system.claim"),
                () -> PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClaimQuest())));
        // Only the shop and gacha types add widgets of their own; the daily and kill-growth panels
        // are drawn directly in render.
        if (isShop()) {
            initShopWidgets(x, y);
        } else if (isGacha()) {
            initGachaWidgets(x, y);
        }
        updateButtons();
    }

    private void initGachaWidgets(int x, int y) {
        // Both gacha footer buttons share this row, 33 units above the bottom edge; the draw label
        // is filled in by updateButtons.
        int footerY = y + GACHA_H - 33;
        gachaDrawButton = addRenderableWidget(new SystemGuiButton(
                x + 20, footerY, 116, 18, Component.empty(),
                () -> PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundGachaDraw())));
        gachaClaimButton = addRenderableWidget(new SystemGuiButton(
                x + GACHA_W - 136, footerY, 116, 18,
                Component.translatable("screen.immortal_cultivation_mod.system.gacha.claim"),
                () -> PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundGachaClaim())));
    }

    /**
     * setValue runs before setResponder, so restoring the saved search text does not fire the
     * responder and reset scroll and selection on every rebuild.
     */
    private void initShopWidgets(int x, int y) {
        searchBox = new EditBox(font, x + 20, y + 43, 210, 18,
                Component.translatable("screen.immortal_cultivation_mod.system.shop.search"));
        searchBox.setHint(Component.translatable("screen.immortal_cultivation_mod.system.shop.search"));
        // The box draws no frame of its own; renderShop draws the text-field frame around it in
        // buy mode only.
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFF101010);
        searchBox.setTextColorUneditable(0xFF707070);
        searchBox.setValue(shopSearch);
        searchBox.setResponder(value -> {
            shopSearch = value;
            resetList();
        });
        addRenderableWidget(searchBox);

        var categories = ShopCategory.values();
        for (int i = 0; i < categories.length; i++) {
            var category = categories[i];
            // Grid placement by enum position. Example: index 7 gives column 2 and row 1, so the
            // button sits at x + 20 + 2 * 92 = x + 204 and y + 68 + 18 = y + 86.
            int categoryX = x + 20 + (i % SHOP_CATEGORY_COLUMNS)
                    * (SHOP_CATEGORY_BUTTON_W + SHOP_CATEGORY_GAP);
            int categoryY = y + 68 + (i / SHOP_CATEGORY_COLUMNS)
                    * (SHOP_CATEGORY_BUTTON_H + SHOP_CATEGORY_ROW_GAP);
            SystemGuiButton button = addRenderableWidget(new SystemGuiButton(
                    categoryX, categoryY, SHOP_CATEGORY_BUTTON_W, SHOP_CATEGORY_BUTTON_H,
                    category.label(), () -> {
                        // Picking a category clears scroll and selection, since the filtered list
                        // and its indices change.
                        shopCategory = category;
                        resetList();
                    }));
            categoryButtons.add(button);
        }

        // The mode button labels start empty and are set in updateButtons, which adds the "> <"
        // markers to the active mode.
        int footerY = y + SHOP_H - 29;
        buyModeButton = addRenderableWidget(new SystemGuiButton(x + 20, footerY, 62, 16,
                Component.empty(), () -> setShopMode(ShopMode.BUY)));
        recycleModeButton = addRenderableWidget(new SystemGuiButton(x + 86, footerY, 70, 16,
                Component.empty(), () -> setShopMode(ShopMode.RECYCLE)));
        requestModeButton = addRenderableWidget(new SystemGuiButton(x + 160, footerY, 88, 16,
                Component.empty(), () -> setShopMode(ShopMode.REQUEST)));
        // The action button goes through the no-argument overload, so holding shift while clicking
        // it buys a stack.
        shopActionButton = addRenderableWidget(new SystemGuiButton(
                x + SHOP_W - 108, footerY, 88, 16, Component.empty(), this::performShopAction));
    }

    /**
     * Recomputes visibility, labels and enablement from the state and the UI fields. It runs after
     * every snapshot, rebuild and list reset.
     */
    private void updateButtons() {
        if (claimButton != null) {
            boolean daily = OuterSystemType.DAILY_SIGN_IN.id().equals(state.getString("Type"));
            claimButton.visible = daily;
            claimButton.active = daily && state.getBoolean("QuestCompleted");
        }
        // Example: with 0 free draws and 2 tickets the button shows the ticket label and stays
        // active. With 0 of both it is disabled. The claim button is active only while at least
        // one pending reward parses to a non-empty stack.
        if (isGacha() && gachaDrawButton != null) {
            int freeDraws = state.getInt("GachaFreeDraws");
            int tickets = state.getInt("GachaTickets");
            gachaDrawButton.setMessage(Component.translatable(freeDraws > 0
                    ? "screen.immortal_cultivation_mod.system.gacha.draw_free"
                    : "screen.immortal_cultivation_mod.system.gacha.draw_ticket"));
            gachaDrawButton.active = freeDraws > 0 || tickets > 0;
            gachaClaimButton.active = !gachaRewards().isEmpty();
            return;
        }
        // Shop widgets exist only for a shop that is not minimized, and the action button stands
        // for the whole set.
        if (!isShop() || shopActionButton == null) {
            return;
        }
        boolean buying = shopMode == ShopMode.BUY;
        // Search and category filters apply only to the buy list, so they are hidden and locked in
        // the other two modes.
        searchBox.visible = buying;
        searchBox.setEditable(buying);
        for (int i = 0; i < categoryButtons.size(); i++) {
            var button = categoryButtons.get(i);
            button.visible = buying;
            // The button for the current category is disabled, which marks the selection and keeps
            // a second click from resetting the list.
            button.active = ShopCategory.values()[i] != shopCategory;
        }
        buyModeButton.setMessage(shopModeLabel(ShopMode.BUY, shopMode == ShopMode.BUY));
        recycleModeButton.setMessage(shopModeLabel(ShopMode.RECYCLE, shopMode == ShopMode.RECYCLE));
        requestModeButton.setMessage(shopModeLabel(ShopMode.REQUEST, shopMode == ShopMode.REQUEST));
        shopActionButton.setMessage(shopMode.actionLabel());
        shopActionButton.active = selectedActionAvailable();
    }

    /**
     * Returns false for no selection or one past the current list end. Buy needs stock other than
     * 0 (-1, meaning unlimited, passes) and ShopPoints at least the price; for example, price 50
     * with 40 points is disabled. Recycle is always allowed, and a request only while not
     * complete.
     */
    private boolean selectedActionAvailable() {
        if (selectedIndex < 0 || selectedIndex >= currentListSize()) {
            return false;
        }
        return switch (shopMode) {
            case BUY -> {
                var entry = filteredCatalog().get(selectedIndex);
                yield stock(entry) != 0 && state.getLong("ShopPoints") >= entry.price();
            }
            case RECYCLE -> true;
            case REQUEST -> !requests().get(selectedIndex).complete();
        };
    }

    private Component shopModeLabel(ShopMode mode, boolean selected) {
        var label = mode.label();
        return selected ? Component.literal("> ").append(label).append(" <") : label;
    }

    private void setShopMode(ShopMode mode) {
        shopMode = mode;
        resetList();
    }

    private void resetList() {
        scrollOffset = 0;
        selectedIndex = -1;
        updateButtons();
    }

    /**
     * Example: a list of 10 gives a maximum scroll of 3, so offset 5 becomes 3. A selection at
     * index 12 clears to -1, while a selection inside the new size is kept as is.
     */
    private void clampSelection() {
        int size = currentListSize();
        int maxScroll = Math.max(0, size - SHOP_ROWS);
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll);
        if (selectedIndex >= size) {
            selectedIndex = -1;
        }
    }

    /**
     * Shift decides whether the buy request asks for a stack; the flag is ignored by the recycle
     * and request branches.
     */
    private void performShopAction() {
        performShopAction(hasShiftDown());
    }

    /**
     * Each branch rebuilds its list and bounds-checks again, because inventory or state may have
     * changed since the row was selected. Only a payload is sent; points and stock change when the
     * server's next snapshot arrives.
     */
    private void performShopAction(boolean buyStack) {
        if (selectedIndex < 0) {
            return;
        }
        switch (shopMode) {
            case BUY -> {
                var entries = filteredCatalog();
                if (selectedIndex < entries.size()) {
                    // The server gets the catalog id string, not the filtered position, so
                    // filtering on the client does not affect which item is bought.
                    PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundShopBuy(
                            entries.get(selectedIndex).id(), buyStack));
                }
            }
            case RECYCLE -> {
                var entries = recyclableInventory();
                if (selectedIndex < entries.size()) {
                    // Sends the position in the player's main item list, as captured when
                    // recyclableInventory was built.
                    PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundShopRecycle(
                            entries.get(selectedIndex).slot()));
                }
            }
            case REQUEST -> {
                var entries = requests();
                if (selectedIndex < entries.size()) {
                    // Sends the request's position in the ShopRequests tag. That can differ from
                    // selectedIndex, because requests whose item is missing from the catalog are
                    // skipped in the shown list.
                    PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundShopRequest(
                            entries.get(selectedIndex).index()));
                }
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dim backdrop covers the whole screen before any scaling; renderBackground is empty
        // so it is not drawn twice.
        graphics.fill(0, 0, width, height, 0xB4000711);
        float scale = uiScale();
        // Screen mouse to UI units; for example, with scale 0.82 a mouse x of 410 becomes
        // floor(410 / 0.82) = 500.
        int uiMouseX = (int) Math.floor(mouseX / scale);
        int uiMouseY = (int) Math.floor(mouseY / scale);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);

        int x = left();
        int y = top();
        // The clip uses renderedHeight, which may be smaller than the full height, so a minimized
        // window clips to its reduced frame.
        enableWindowScissor(graphics);
        SystemGuiTextures.drawWindow(graphics, x, y, windowWidth(), windowState.renderedHeight());
        drawWindowTitle(graphics,
                Component.translatable(OuterSystemType.byId(state.getString("Type")).translationKey()),
                x, y, windowWidth());
        // A minimized window shows only its frame and title, and both the scissor and the pose
        // must be undone before returning.
        if (windowState.isMinimized()) {
            graphics.disableScissor();
            graphics.pose().popPose();
            return;
        }
        if (!windowState.isMaximized()) {
            SystemGuiTextures.drawResizeGrip(graphics, x, y, windowWidth(), windowHeight());
        }

        // Second transform from the fixed base layout into the window's current size. Content
        // mouse coordinates come from the same layout, so hit tests compare against base-layout
        // positions.
        var contentLayout = contentLayout();
        int contentMouseX = (int) Math.floor(contentLayout.virtualX(uiMouseX));
        int contentMouseY = (int) Math.floor(contentLayout.virtualY(uiMouseY));
        graphics.pose().pushPose();
        graphics.pose().translate(contentLayout.translationX(), contentLayout.translationY(), 0.0F);
        graphics.pose().scale(contentLayout.scale(), contentLayout.scale(), 1.0F);
        // Cleared every frame so a tooltip only shows while a row is hovered in this frame.
        hoveredStack = ItemStack.EMPTY;
        if (isShop()) {
            renderShop(graphics, x, y, contentMouseX, contentMouseY);
        } else if (isGacha()) {
            renderGacha(graphics, x, y, contentMouseX, contentMouseY);
        } else if (OuterSystemType.DAILY_SIGN_IN.id().equals(state.getString("Type"))) {
            renderDaily(graphics, x, y);
        } else {
            renderKillGrowth(graphics, x, y);
        }

        graphics.disableScissor();
        // Widgets get content-space mouse coordinates so their hover checks line up with their
        // base-layout positions under the scaled pose.
        super.render(graphics, contentMouseX, contentMouseY, partialTick);
        graphics.pose().popPose();
        graphics.pose().popPose();
        // Drawn after both pops, so it uses the raw screen mouse position and is neither scaled
        // nor clipped.
        if (!hoveredStack.isEmpty()) {
            graphics.renderTooltip(font, hoveredStack, mouseX, mouseY);
        }
    }

    private void renderShop(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        SystemGuiTextures.drawInsetPanel(graphics, x + 244, y + 41, 238, 22);
        // Locale.ROOT grouping gives, for example, 1234567 as "1,234,567" whatever the player's
        // language.
        graphics.drawString(font, Component.translatable(
                "screen.immortal_cultivation_mod.system.shop.points",
                String.format(Locale.ROOT, "%,d", state.getLong("ShopPoints"))),
                x + 250, y + 48, 0xFF202020, false);
        // Negative values read as 0. Example: 125 seconds gives 2 minutes and "05" seconds.
        int refreshSeconds = Math.max(0, state.getInt("ShopRefreshSeconds"));
        Component refresh = Component.translatable("screen.immortal_cultivation_mod.system.shop.refresh",
                refreshSeconds / 60,
                String.format(Locale.ROOT, "%02d", refreshSeconds % 60));
        // Right-aligned so the text ends 24 units inside the shop window's right edge.
        graphics.drawString(font, refresh,
                x + SHOP_W - 24 - font.width(refresh), y + 48, 0xFF5B421B, false);
        if (shopMode == ShopMode.BUY && searchBox != null) {
            SystemGuiTextures.drawTextField(graphics, x + 18, y + 41, 214, 22, searchBox.isFocused());
        }

        int panelX = x + 18;
        // The list starts below the category grid as computed by listTop; with 7 rows of 24 the
        // panel is 170 units tall.
        int panelY = listTop();
        int panelW = SHOP_W - 36;
        int panelH = SHOP_ROWS * SHOP_ROW_H + 2;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, panelH);
        switch (shopMode) {
            case BUY -> renderBuyRows(graphics, panelX, panelY, mouseX, mouseY);
            case RECYCLE -> renderRecycleRows(graphics, panelX, panelY, mouseX, mouseY);
            case REQUEST -> renderRequestRows(graphics, panelX, panelY, mouseX, mouseY);
        }
        // The scrollbar occupies the panel's right edge. mouseClicked uses the same rectangle, so
        // both must change together.
        SystemGuiTextures.drawVerticalScrollbar(graphics, panelX + panelW - SHOP_SCROLLBAR_W - 2,
                panelY + 2, SHOP_SCROLLBAR_W, panelH - 4,
                scrollOffset, SHOP_ROWS, currentListSize());
    }

    /**
     * With the constants here the right panel starts at x + 280 and is 322 units wide. Both panels
     * are 294 tall, leaving room for the footer buttons and the last-draw strip.
     */
    private void renderGacha(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int panelY = y + 41;
        int panelH = GACHA_H - 96;
        int leftX = x + 18;
        int leftW = 250;
        int rightX = leftX + leftW + 12;
        int rightW = GACHA_W - 36 - leftW - 12;
        drawGachaPanel(graphics, leftX, panelY, leftW, panelH);
        drawGachaPanel(graphics, rightX, panelY, rightW, panelH);

        graphics.drawCenteredString(font,
                Component.translatable("screen.immortal_cultivation_mod.system.gacha.draws"),
                leftX + leftW / 2, panelY + 10, 0xFF17325E);
        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.system.gacha.free",
                        state.getInt("GachaFreeDraws"), 3),
                leftX + 12, panelY + 31, 0xFF202020, false);
        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.system.gacha.tickets",
                        state.getInt("GachaTickets")),
                leftX + 12, panelY + 47, 0xFF202020, false);
        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.system.gacha.total",
                        state.getLong("GachaTotalDraws")),
                leftX + 12, panelY + 63, 0xFF202020, false);

        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.system.gacha.rates"),
                leftX + 12, panelY + 87, 0xFF17325E, false);
        // The names and percentages are fixed display text paired by array position; none of them
        // is read from the state.
        String[] rarityIds = {"ordinary", "fine", "rare", "epic", "legendary", "divine"};
        String[] chances = {"60%", "25%", "10%", "4%", "0.9%", "0.1%"};
        for (int i = 0; i < rarityIds.length; i++) {
            int lineY = panelY + 105 + i * 15;
            var rarity = gachaRarityName(rarityIds[i]);
            graphics.drawString(font, rarity, leftX + 18, lineY,
                    gachaRarityColor(rarityIds[i]), false);
            graphics.drawString(font, chances[i], leftX + leftW - 18 - font.width(chances[i]),
                    lineY, 0xFF303030, false);
        }

        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.system.gacha.pity"),
                leftX + 12, panelY + 201, 0xFF17325E, false);
        // Each counter from state is paired with a fixed maximum that drawPity clamps to.
        drawPity(graphics, leftX + 18, panelY + 219, "rare", state.getInt("GachaNoRare"), 10);
        drawPity(graphics, leftX + 18, panelY + 234, "epic", state.getInt("GachaNoEpic"), 50);
        drawPity(graphics, leftX + 18, panelY + 249, "legendary", state.getInt("GachaNoLegendary"), 200);
        drawPity(graphics, leftX + 18, panelY + 264, "divine", state.getInt("GachaNoDivine"), 500);

        var rewards = gachaRewards();
        // Clamped here because claiming can shrink the pending list. Example: 10 rewards allow
        // offsets 0 to 3, so a stale offset of 5 becomes 3.
        gachaScrollOffset = Mth.clamp(gachaScrollOffset, 0, Math.max(0, rewards.size() - GACHA_ROWS));
        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.system.gacha.pending", rewards.size()),
                rightX + 10, panelY + 10, 0xFF17325E, false);
        int rowTop = panelY + 30;
        for (int row = 0; row < GACHA_ROWS; row++) {
            int index = gachaScrollOffset + row;
            if (index >= rewards.size()) {
                break;
            }
            var reward = rewards.get(index);
            int rowY = rowTop + row * GACHA_ROW_H;
            // The hover area stops 22 units before the panel's right edge so the scrollbar does
            // not trigger tooltips, and it leaves a 2-unit gap between rows.
            boolean hovered = mouseX >= rightX + 6 && mouseX < rightX + rightW - 22
                    && mouseY >= rowY && mouseY < rowY + GACHA_ROW_H - 2;
            SystemGuiTextures.drawListRow(graphics, rightX + 6, rowY, rightW - 28,
                    GACHA_ROW_H - 1, false, hovered);
            graphics.renderItem(reward.stack(), rightX + 11, rowY + 5);
            graphics.renderItemDecorations(font, reward.stack(), rightX + 11, rowY + 5);
            // Name width is rightW - 135, which is 187 units, so long names are cut before they
            // reach the right-aligned rarity label.
            drawTrimmed(graphics, reward.stack().getHoverName().getString(), rightX + 35, rowY + 9,
                    rightW - 135, 0xFF202020);
            var rarity = gachaRarityName(reward.rarity());
            graphics.drawString(font, rarity, rightX + rightW - 29 - font.width(rarity), rowY + 9,
                    gachaRarityColor(reward.rarity()), false);
            if (hovered) {
                hoveredStack = reward.stack();
            }
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, rightX + rightW - 19, rowTop, 14,
                GACHA_ROWS * GACHA_ROW_H - 2, gachaScrollOffset, GACHA_ROWS, rewards.size());
        if (rewards.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.immortal_cultivation_mod.system.gacha.pending_empty"),
                    rightX + rightW / 2, panelY + panelH / 2, 0xFF777777);
        } else if (rewards.size() > GACHA_ROWS) {
            String status = (gachaScrollOffset + 1) + "-"
                    + Math.min(rewards.size(), gachaScrollOffset + GACHA_ROWS)
                    + "/" + rewards.size();
            graphics.drawString(font, status,
                    rightX + rightW - 10 - font.width(status), panelY + 10, 0xFF555555, false);
        }

        String lastItem = state.getString("GachaLastItem");
        // The strip is skipped while GachaLastItem is empty. The item text is inserted as plain
        // text, and the rarity falls back to "ordinary" through gachaRarityName.
        if (!lastItem.isEmpty()) {
            SystemGuiTextures.drawInsetPanel(graphics, x + GACHA_W / 2 - 139,
                    y + GACHA_H - 37, 278, 22);
            var last = Component.translatable("screen.immortal_cultivation_mod.system.gacha.last",
                    gachaRarityName(state.getString("GachaLastRarity")), lastItem);
            drawTrimmed(graphics, last.getString(), x + GACHA_W / 2 - 131,
                    y + GACHA_H - 32, 270, gachaRarityColor(state.getString("GachaLastRarity")));
        }
    }

    private void drawGachaPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        SystemGuiTextures.drawInsetPanel(graphics, x, y, width, height);
    }

    /**
     * Example: a counter of 73 against a maximum of 50 shows 50/50 and a full bar. Every call
     * passes a positive maximum, so the division is defined.
     */
    private void drawPity(GuiGraphics graphics, int x, int y, String rarity, int current, int maximum) {
        Component text = Component.translatable(
                "screen.immortal_cultivation_mod.system.gacha.pity_progress",
                gachaRarityName(rarity), Math.min(current, maximum), maximum);
        graphics.drawString(font, text, x, y, gachaRarityColor(rarity), false);
        SystemGuiTextures.drawProgressBar(graphics, x + 118, y, 92, 10,
                Math.min(current, maximum) / (float) maximum);
    }

    /**
     * Built again on every call, including each frame and each updateButtons call. Entries whose
     * stack parses empty are dropped, so positions here can differ from positions in the
     * GachaPending tag. With no player loaded the list is empty.
     */
    private List<GachaReward> gachaRewards() {
        List<GachaReward> rewards = new ArrayList<>();
        if (minecraft == null || minecraft.player == null) {
            return rewards;
        }
        ListTag pending = state.getList("GachaPending", Tag.TAG_COMPOUND);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag entry = pending.getCompound(i);
            ItemStack stack = ItemStack.parseOptional(minecraft.player.registryAccess(),
                    entry.getCompound("Stack"));
            if (!stack.isEmpty()) {
                rewards.add(new GachaReward(stack, entry.getString("Rarity")));
            }
        }
        return rewards;
    }

    /**
     * Unknown or empty ids map to "ordinary", so the translation key is always one of six known
     * keys.
     */
    private Component gachaRarityName(String rarity) {
        String safe = switch (rarity) {
            case "fine", "rare", "epic", "legendary", "divine" -> rarity;
            default -> "ordinary";
        };
        return Component.translatable("rarity.immortal_cultivation_mod.gacha." + safe);
    }

    /**
     * Any unlisted id, "ordinary" included, gets the same grey.
     */
    private int gachaRarityColor(String rarity) {
        return switch (rarity) {
            case "fine" -> 0xFF278347;
            case "rare" -> 0xFF2477C4;
            case "epic" -> 0xFF8C3DC1;
            case "legendary" -> 0xFFD27A0B;
            case "divine" -> 0xFFE12525;
            default -> 0xFF5A5A5A;
        };
    }

    /**
     * Rows are 24 units apart starting one unit below the panel top. Example: offset 3, row 2
     * draws index 5 at panelY + 49.
     */
    private void renderBuyRows(GuiGraphics graphics, int panelX, int panelY, int mouseX, int mouseY) {
        var entries = filteredCatalog();
        clampScroll(entries.size());
        for (int row = 0; row < SHOP_ROWS; row++) {
            int index = scrollOffset + row;
            if (index >= entries.size()) {
                break;
            }
            var entry = entries.get(index);
            int rowY = panelY + 1 + row * SHOP_ROW_H;
            drawRowBackground(graphics, panelX, rowY, index, mouseX, mouseY);
            var stack = entry.stack();
            graphics.renderItem(stack, panelX + 6, rowY + 4);
            graphics.renderItemDecorations(font, stack, panelX + 6, rowY + 4);
            Component price = Component.translatable(
                    "screen.immortal_cultivation_mod.system.shop.price", entry.price());
            Component stockLabel = stockText(entry);
            // Stock text is right-aligned to end at panelX + 441, just left of the scrollbar.
            int stockX = panelX + SHOP_W - 45 - SHOP_SCROLLBAR_W - font.width(stockLabel);
            drawTrimmed(graphics, stack.getHoverName().getString(), panelX + 30, rowY + 8,
                    205, rowTextColor(index));
            graphics.drawString(font, price, panelX + 250, rowY + 8,
                    index == selectedIndex ? 0xFFFFFFFF : 0xFF744B00, false);
            // Color priority: a selected row is white, a sold-out row red, and any other stock,
            // unlimited included, green.
            graphics.drawString(font, stockLabel, stockX, rowY + 8,
                    index == selectedIndex
                            ? 0xFFFFFFFF
                            : stock(entry) == 0 ? 0xFF9D2020 : 0xFF304F36, false);
            if (isInsideRow(panelX, rowY, mouseX, mouseY)) {
                hoveredStack = stack;
            }
        }
        drawScrollStatus(graphics, panelX, panelY, entries.size());
    }

    private void renderRecycleRows(GuiGraphics graphics, int panelX, int panelY, int mouseX, int mouseY) {
        var entries = recyclableInventory();
        clampScroll(entries.size());
        for (int row = 0; row < SHOP_ROWS; row++) {
            int index = scrollOffset + row;
            if (index >= entries.size()) {
                break;
            }
            var entry = entries.get(index);
            int rowY = panelY + 1 + row * SHOP_ROW_H;
            drawRowBackground(graphics, panelX, rowY, index, mouseX, mouseY);
            graphics.renderItem(entry.stack(), panelX + 6, rowY + 4);
            graphics.renderItemDecorations(font, entry.stack(), panelX + 6, rowY + 4);
            // The long cast comes before the multiply so price times count cannot overflow int.
            // Example: price 12 and count 3 give 36 / 5 = 7. Price 1 and count 1 give 0, raised to
            // the floor of 1.
            long points = Math.max(1L, (long) entry.catalogEntry().price() * entry.stack().getCount()
                    / 5L);
            Component value = Component.translatable(
                    "screen.immortal_cultivation_mod.system.shop.recycle_value", points);
            drawTrimmed(graphics, entry.stack().getHoverName().getString(), panelX + 30, rowY + 8,
                    300, rowTextColor(index));
            graphics.drawString(font, value,
                    panelX + SHOP_W - 45 - SHOP_SCROLLBAR_W - font.width(value), rowY + 8,
                    index == selectedIndex ? 0xFFFFFFFF : 0xFF744B00, false);
            if (isInsideRow(panelX, rowY, mouseX, mouseY)) {
                hoveredStack = entry.stack();
            }
        }
        drawScrollStatus(graphics, panelX, panelY, entries.size());
    }

    /**
     * Request rows show the required count after the name, and completed rows are greyed unless
     * selected.
     */
    private void renderRequestRows(GuiGraphics graphics, int panelX, int panelY, int mouseX, int mouseY) {
        var entries = requests();
        clampScroll(entries.size());
        for (int row = 0; row < SHOP_ROWS; row++) {
            int index = scrollOffset + row;
            if (index >= entries.size()) {
                break;
            }
            var entry = entries.get(index);
            int rowY = panelY + 1 + row * SHOP_ROW_H;
            drawRowBackground(graphics, panelX, rowY, index, mouseX, mouseY);
            graphics.renderItem(entry.stack(), panelX + 6, rowY + 4);
            Component reward = entry.complete()
                    ? Component.translatable("screen.immortal_cultivation_mod.system.shop.request_complete")
                    : Component.translatable("screen.immortal_cultivation_mod.system.shop.request_reward", entry.reward());
            drawTrimmed(graphics, entry.stack().getHoverName().getString() + " x" + entry.count(),
                    panelX + 30, rowY + 8, 300, index == selectedIndex
                            ? 0xFFFFFFFF : entry.complete() ? 0xFF777777 : 0xFF202020);
            graphics.drawString(font, reward,
                    panelX + SHOP_W - 45 - SHOP_SCROLLBAR_W - font.width(reward), rowY + 8,
                    index == selectedIndex ? 0xFFFFFFFF : entry.complete() ? 0xFF617061 : 0xFF744B00, false);
            if (isInsideRow(panelX, rowY, mouseX, mouseY)) {
                hoveredStack = entry.stack();
            }
        }
    }

    /**
     * Every shop row is drawn 446 units wide, the same span isInsideRow tests.
     */
    private void drawRowBackground(GuiGraphics graphics, int panelX, int rowY,
            int index, int mouseX, int mouseY) {
        boolean hovered = isInsideRow(panelX, rowY, mouseX, mouseY);
        SystemGuiTextures.drawListRow(graphics, panelX + 1, rowY, 446,
                SHOP_ROW_H, index == selectedIndex, hovered);
    }

    private int rowTextColor(int index) {
        return index == selectedIndex ? 0xFFFFFFFF : 0xFF202020;
    }

    /**
     * The hit box ends at panelX + 447, before the scrollbar, and is one unit shorter than a row,
     * so a point on the border between two rows counts for only one of them.
     */
    private boolean isInsideRow(int panelX, int rowY, int mouseX, int mouseY) {
        return mouseX >= panelX + 1 && mouseX < panelX + SHOP_W - 39 - SHOP_SCROLLBAR_W
                && mouseY >= rowY && mouseY < rowY + SHOP_ROW_H - 1;
    }

    /**
     * Drawn 11 units above the list panel only when the list overflows. Example: 20 entries at
     * offset 13 shows "14-20/20".
     */
    private void drawScrollStatus(GuiGraphics graphics, int panelX, int panelY, int size) {
        if (size <= SHOP_ROWS) {
            return;
        }
        String status = (scrollOffset + 1) + "-" + Math.min(size, scrollOffset + SHOP_ROWS)
                + "/" + size;
        graphics.drawString(font, status, panelX + SHOP_W - 43 - SHOP_SCROLLBAR_W - font.width(status),
                panelY - 11, 0xFF555555, false);
    }

    /**
     * Cuts the text to the pixel width with no ellipsis, unlike drawWindowTitle.
     */
    private void drawTrimmed(GuiGraphics graphics, String value, int x, int y, int maxWidth, int color) {
        String trimmed = font.plainSubstrByWidth(value, maxWidth);
        graphics.drawString(font, trimmed, x, y, color, false);
    }

    /**
     * Maps the stock code: negative means unlimited, 0 sold out, and any other value is shown as
     * the count left.
     */
    private Component stockText(ShopEntry entry) {
        int stock = stock(entry);
        if (stock < 0) {
            return Component.translatable("screen.immortal_cultivation_mod.system.shop.stock.unlimited");
        }
        if (stock == 0) {
            return Component.translatable("screen.immortal_cultivation_mod.system.shop.stock.sold_out");
        }
        return Component.translatable("screen.immortal_cultivation_mod.system.shop.stock", stock);
    }

    /**
     * Unique items have stock 1 until their id appears in ShopUniqueBought, then 0. Other items
     * take a daily maximum from SystemShop.dailyStock for this id, price and ShopDay. A negative
     * maximum becomes -1, meaning unlimited. Otherwise today's purchases are subtracted, floored
     * at 0; for example, maximum 5 with 2 bought gives 3, and with 7 bought gives 0.
     */
    private int stock(ShopEntry entry) {
        if ("unique".equals(entry.rarity())) {
            return containsString(state.getList("ShopUniqueBought", Tag.TAG_STRING), entry.id()) ? 0 : 1;
        }
        int maximum = SystemShop.dailyStock(entry.id(), entry.price(), state.getLong("ShopDay"));
        if (maximum < 0) {
            return -1;
        }
        return Math.max(0, maximum - state.getCompound("ShopPurchases").getInt(entry.id()));
    }

    /**
     * Keeps catalog order. ALL passes every entry; any other category needs an exact match with
     * the entry's Category string. The search text is stripped, lowercased and matched as a
     * substring of the id or the display name, so "iron" matches "minecraft:iron_ingot". The list
     * is rebuilt on every call.
     */
    private List<ShopEntry> filteredCatalog() {
        String needle = shopSearch.strip().toLowerCase(Locale.ROOT);
        return catalog.stream()
                .filter(entry -> shopCategory == ShopCategory.ALL
                        || shopCategory.id().equals(entry.category()))
                .filter(entry -> needle.isEmpty()
                        || entry.id().toLowerCase(Locale.ROOT).contains(needle)
                        || entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Scans the player's main item list in slot order. A stack is listed only when its registry id
     * is in the catalog and it passes isClientRecycleEligible. The stored slot is that list
     * position.
     */
    private List<InventoryEntry> recyclableInventory() {
        List<InventoryEntry> entries = new ArrayList<>();
        if (minecraft == null || minecraft.player == null) {
            return entries;
        }
        for (int slot = 0; slot < minecraft.player.getInventory().items.size(); slot++) {
            ItemStack stack = minecraft.player.getInventory().items.get(slot);
            if (stack.isEmpty()) {
                continue;
            }
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            var catalogEntry = id == null ? null : catalogById.get(id.toString());
            if (catalogEntry != null && isClientRecycleEligible(stack)) {
                entries.add(new InventoryEntry(slot, stack, catalogEntry));
            }
        }
        return entries;
    }

    /**
     * Example of the damage rule: with maximum durability 100, damage 76 gives 304 > 300 and is
     * rejected, while damage 75 gives 300 and passes.
     */
    private boolean isClientRecycleEligible(ItemStack stack) {
        if (stack.has(DataComponents.CUSTOM_NAME)
                || stack.has(DataComponents.CUSTOM_DATA)
                || stack.has(DataComponents.CONTAINER)
                || stack.has(DataComponents.BUNDLE_CONTENTS)) {
            return false;
        }
        // Items worn past three quarters of their durability are not recyclable.
        if (stack.isDamageableItem()
                && stack.getDamageValue() * 4 > stack.getMaxDamage() * 3) {
            return false;
        }
        // allMatch on an empty patch is true, so unmodified stacks pass. A stack that differs from
        // its default in any component other than DAMAGE, enchantments for example, is rejected.
        return stack.getComponentsPatch().entrySet().stream()
                .allMatch(entry -> entry.getKey() == DataComponents.DAMAGE);
    }

    /**
     * Requests whose item id is missing from the catalog are skipped, and each kept entry keeps
     * its tag position i for the server payload. Count, Reward and Complete read as 0 or false
     * when absent.
     */
    private List<RequestEntry> requests() {
        List<RequestEntry> entries = new ArrayList<>();
        ListTag requests = state.getList("ShopRequests", Tag.TAG_COMPOUND);
        for (int i = 0; i < requests.size(); i++) {
            CompoundTag request = requests.getCompound(i);
            String id = request.getString("Item");
            ShopEntry shopEntry = catalogById.get(id);
            if (shopEntry != null) {
                entries.add(new RequestEntry(i, shopEntry.stack(), request.getInt("Count"),
                        request.getLong("Reward"), request.getBoolean("Complete")));
            }
        }
        return entries;
    }

    /**
     * With no catalog in the state, the previous catalog stays untouched. Otherwise both
     * collections are cleared and refilled.
     */
    private void loadCatalog() {
        if (!state.contains("ShopCatalog", Tag.TAG_LIST)) {
            return;
        }
        catalog.clear();
        catalogById.clear();
        ListTag list = state.getList("ShopCatalog", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag encoded = list.getCompound(i);
            // Ids that fail to parse are skipped. An id that parses but is not registered comes
            // back as air and is skipped on the next check.
            ResourceLocation id = ResourceLocation.tryParse(encoded.getString("Id"));
            if (id != null) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item != Items.AIR) {
                    ShopEntry entry = new ShopEntry(id.toString(), item,
                            encoded.getInt("Price"), encoded.getString("Rarity"),
                            encoded.getString("Category"));
                    catalog.add(entry);
                    catalogById.put(entry.id(), entry);
                }
            }
        }
    }

    /**
     * Same limits as clampSelection but for a list size the caller has already computed; it runs
     * during each shop frame.
     */
    private void clampScroll(int size) {
        scrollOffset = Mth.clamp(scrollOffset, 0, Math.max(0, size - SHOP_ROWS));
        if (selectedIndex >= size) {
            selectedIndex = -1;
        }
    }

    /**
     * Zero outside the shop, so selection checks and scroll limits reject every index there.
     */
    private int currentListSize() {
        if (!isShop()) {
            return 0;
        }
        return switch (shopMode) {
            case BUY -> filteredCatalog().size();
            case RECYCLE -> recyclableInventory().size();
            case REQUEST -> requests().size();
        };
    }

    /**
     * The bar ratio uses a required value floored at 1 to avoid division by zero. Example:
     * progress 30 of 120 fills a quarter. Progress above the requirement fills the bar, but the
     * text shows the raw numbers.
     */
    private void renderKillGrowth(GuiGraphics graphics, int x, int y) {
        int panelX = x + 18;
        int panelY = y + 41;
        int panelW = NORMAL_W - 36;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, 243);

        drawLabel(graphics, "screen.immortal_cultivation_mod.system.kill.heading",
                panelX + 12, panelY + 13, 0xFF102060);
        drawLabel(graphics, "screen.immortal_cultivation_mod.system.kill.explanation",
                panelX + 12, panelY + 34, 0xFF222222);

        long progress = state.getLong("Progress");
        long required = Math.max(1, state.getLong("ProgressRequired"));
        float ratio = Mth.clamp((float) progress / required, 0.0F, 1.0F);
        int barX = panelX + 12;
        int barY = panelY + 60;
        int barW = panelW - 24;
        SystemGuiTextures.drawProgressBar(graphics, barX, barY, barW, 17, ratio);
        graphics.drawCenteredString(font, progress + " / " + required, barX + barW / 2, barY + 4, 0xFFFFFFFF);

        List<Component> lines = List.of(
                Component.translatable("screen.immortal_cultivation_mod.system.kill.same"),
                Component.translatable("screen.immortal_cultivation_mod.system.kill.stronger"),
                Component.translatable("screen.immortal_cultivation_mod.system.kill.boss"),
                Component.translatable("screen.immortal_cultivation_mod.system.kill.excluded")
        );
        int lineY = barY + 33;
        for (Component line : lines) {
            graphics.drawString(font, line, panelX + 12, lineY, 0xFF222222, false);
            lineY += 19;
        }
    }

    private void renderDaily(GuiGraphics graphics, int x, int y) {
        int panelX = x + 18;
        int panelY = y + 41;
        int panelW = NORMAL_W - 36;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, 243);
        drawLabel(graphics, "screen.immortal_cultivation_mod.system.daily.heading",
                panelX + 12, panelY + 12, 0xFF102060);

        // While no quest is active only the countdown is drawn; for example, 185 seconds is passed
        // as 3 and 5.
        if (!state.getBoolean("QuestActive")) {
            long seconds = Math.max(0, state.getLong("QuestNextSeconds"));
            graphics.drawString(font, Component.translatable(
                    "screen.immortal_cultivation_mod.system.daily.wait", seconds / 60, seconds % 60),
                    panelX + 12, panelY + 42, 0xFF222222, false);
            return;
        }

        // QuestTargetName is itself used as a translation key, and QuestKind is appended to a key
        // prefix, so both must match entries in the language files.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("screen.immortal_cultivation_mod.system.daily.target",
                Component.translatable(state.getString("QuestTargetName"))));
        lines.add(Component.translatable("screen.immortal_cultivation_mod.system.daily.kind."
                + state.getString("QuestKind")));
        lines.add(Component.translatable("screen.immortal_cultivation_mod.system.daily.coordinates",
                state.getInt("QuestX"), state.getInt("QuestY"), state.getInt("QuestZ")));
        lines.add(Component.translatable("screen.immortal_cultivation_mod.system.daily.distance",
                state.getInt("QuestDistance"), state.getInt("QuestTier")));
        lines.add(Component.translatable("screen.immortal_cultivation_mod.system.daily.reward",
                state.getString("QuestRewardSummary")));
        lines.add(Component.translatable(state.getBoolean("QuestCompleted")
                ? "screen.immortal_cultivation_mod.system.daily.complete"
                : "screen.immortal_cultivation_mod.system.daily.travel"));

        // The six lines are spaced 23 units apart starting 38 units into the panel.
        int lineY = panelY + 38;
        for (Component line : lines) {
            graphics.drawString(font, line, panelX + 12, lineY, 0xFF222222, false);
            lineY += 23;
        }
    }

    private void drawLabel(GuiGraphics graphics, String key, int x, int y, int color) {
        graphics.drawString(font, Component.translatable(key), x, y, color, false);
    }

    private boolean isShop() {
        return OuterSystemType.SYSTEM_SHOP.id().equals(state.getString("Type"));
    }

    private boolean isGacha() {
        return OuterSystemType.DIVINE_GACHA.id().equals(state.getString("Type"));
    }

    /**
     * Example: a shop state gives 500 by 326, a gacha state 620 by 390, and any other type 480 by
     * 302.
     */
    private int baseWindowWidth() {
        return isShop() ? SHOP_W : isGacha() ? GACHA_W : NORMAL_W;
    }

    private int baseWindowHeight() {
        return isShop() ? SHOP_H : isGacha() ? GACHA_H : NORMAL_H;
    }

    private int windowWidth() {
        return windowState.width();
    }

    private int windowHeight() {
        return windowState.height();
    }

    /**
     * Window position in UI units, the space that uiMouseX and uiMouseY produce.
     */
    private int left() {
        return windowState.x();
    }

    private int top() {
        return windowState.y();
    }

    /**
     * Maps the base layout of the current type into the window's current size and position.
     */
    private SystemWindowState.ContentLayout contentLayout() {
        return windowState.contentLayout(baseWindowWidth(), baseWindowHeight());
    }

    /**
     * The scissor rectangle is converted from UI units by the same scale, rounding the corners
     * outward with floor and ceil so edge pixels are not clipped.
     */
    private void enableWindowScissor(GuiGraphics graphics) {
        float scale = uiScale();
        graphics.enableScissor((int) Math.floor(windowState.x() * scale),
                (int) Math.floor(windowState.y() * scale),
                (int) Math.ceil((windowState.x() + windowState.width()) * scale),
                (int) Math.ceil((windowState.y() + windowState.renderedHeight()) * scale));
    }

    /**
     * Text space runs from 13 units in to the point SystemGuiTextures reserves for the title-bar
     * buttons. When the title is cut and there is room for "...", it is cut shorter again and
     * "..." appended. When there is no room for "...", it is cut plain.
     */
    private void drawWindowTitle(GuiGraphics graphics, Component title, int windowX, int windowY, int windowWidth) {
        int textX = windowX + 13;
        int maximumWidth = Math.max(0, SystemGuiTextures.titleTextRight(windowX, windowWidth) - textX);
        String value = title.getString();
        String visible = font.plainSubstrByWidth(value, maximumWidth);
        if (!visible.equals(value) && maximumWidth > font.width("...")) {
            visible = font.plainSubstrByWidth(value, maximumWidth - font.width("...")) + "...";
        }
        graphics.drawString(font, visible, textX, windowY + 13, 0xFFFFFFFF, true);
    }

    /**
     * Fits the base window of the current type into the screen minus a 12-unit margin, starting
     * from the 0.82 default. All mouse conversion and desktop sizing use this value.
     */
    private float uiScale() {
        return (float) MenuViewport.fit(
                width - SCREEN_MARGIN,
                height - SCREEN_MARGIN,
                baseWindowWidth(),
                baseWindowHeight(),
                DEFAULT_UI_SCALE).scale();
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Any drag in progress is ended before super.resize, which re-inits the screen for the new
        // size.
        windowState.endDrag();
        super.resize(minecraft, width, height);
    }

    /**
     * Example: a screen 960 wide at scale 0.82 gives floor(960 / 0.82) = 1170 UI units, which is
     * larger than any base width and so is used.
     */
    private int desktopWidth() {
        return Math.max(baseWindowWidth(), (int) Math.floor(width / uiScale()));
    }

    private int desktopHeight() {
        return Math.max(baseWindowHeight(), (int) Math.floor(height / uiScale()));
    }

    private double uiMouseX(double mouseX) {
        return mouseX / uiScale();
    }

    private double uiMouseY(double mouseY) {
        return mouseY / uiScale();
    }

    /**
     * The list panel starts 101 units below the top plus 18 for each category row after the first.
     * With two rows that is top + 119, just under the second row of buttons.
     */
    private int listTop() {
        return top() + 41 + 60 + (categoryRowCount() - 1)
                * (SHOP_CATEGORY_BUTTON_H + SHOP_CATEGORY_ROW_GAP);
    }

    /**
     * Ceiling division with a floor of one row; ten categories give (10 + 4) / 5 = 2.
     */
    private static int categoryRowCount() {
        return Math.max(1, (ShopCategory.values().length + SHOP_CATEGORY_COLUMNS - 1)
                / SHOP_CATEGORY_COLUMNS);
    }

    /**
     * Order of checks: a click outside the window unfocuses search and is passed on. Then come the
     * close, minimize and maximize buttons, then drag or resize start, then widgets, then the
     * gacha or shop scrollbar, and last row selection.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double desktopMouseX = uiMouseX(mouseX);
        double desktopMouseY = uiMouseY(mouseY);
        if (!windowState.contains(desktopMouseX, desktopMouseY)) {
            if (searchBox != null) {
                searchBox.setFocused(false);
            }
            return false;
        }
        if (button == 0 && SystemGuiTextures.isOverClose(desktopMouseX, desktopMouseY, left(), top(), windowWidth())) {
            onClose();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMinimize(desktopMouseX, desktopMouseY, left(), top(), windowWidth())) {
            windowState.toggleMinimize();
            // Minimize and maximize change the layout, so widgets are rebuilt at their new
            // positions.
            rebuildWidgets();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMaximize(desktopMouseX, desktopMouseY, left(), top(), windowWidth())) {
            windowState.toggleMaximize(desktopWidth(), desktopHeight());
            rebuildWidgets();
            return true;
        }
        // Drag and resize start before any content handling, so the title bar and grip take
        // priority over widgets beneath them.
        if (windowState.beginDrag(desktopMouseX, desktopMouseY, button, desktopWidth(), desktopHeight())) {
            return true;
        }
        if (windowState.isMinimized()) {
            return false;
        }

        var contentLayout = contentLayout();
        double contentMouseX = contentLayout.virtualX(desktopMouseX);
        double contentMouseY = contentLayout.virtualY(desktopMouseY);
        // Widgets come before list handling, so a button over the list area takes the click.
        if (super.mouseClicked(contentMouseX, contentMouseY, button)) {
            return true;
        }
        if (button == 0 && isGacha()) {
            // These numbers repeat the geometry in renderGacha and must change together with it.
            int panelY = top() + 41;
            int leftX = left() + 18;
            int leftW = 250;
            int rightX = leftX + leftW + 12;
            int rightW = GACHA_W - 36 - leftW - 12;
            int maximum = Math.max(0, gachaRewards().size() - GACHA_ROWS);
            int changed = clickedScrollbarOffset(contentMouseX, contentMouseY,
                    rightX + rightW - 19, panelY + 30, 14, GACHA_ROWS * GACHA_ROW_H - 2,
                    gachaScrollOffset, maximum);
            if (changed >= 0) {
                gachaScrollOffset = changed;
                return true;
            }
        }
        if (!isShop() || button != 0) {
            return false;
        }

        int panelX = left() + 18;
        int panelY = listTop();
        int panelW = SHOP_W - 36;
        int panelH = SHOP_ROWS * SHOP_ROW_H + 2;
        // Same panel and scrollbar rectangle as renderShop, which must stay in step with this one.
        int maximum = Math.max(0, currentListSize() - SHOP_ROWS);
        int changed = clickedScrollbarOffset(contentMouseX, contentMouseY,
                panelX + panelW - SHOP_SCROLLBAR_W - 2, panelY + 2, SHOP_SCROLLBAR_W,
                panelH - 4, scrollOffset, maximum);
        if (changed >= 0) {
            scrollOffset = changed;
            return true;
        }
        if (contentMouseX < panelX || contentMouseX >= panelX + panelW
                || contentMouseY < panelY || contentMouseY >= panelY + panelH) {
            return false;
        }
        // Example: a click 50 units below panelY gives (50 - 1) / 24 = 2, selecting scrollOffset +
        // 2. The cast truncates toward zero, so the one-unit strip above the first row also maps
        // to row 0.
        int row = (int) ((contentMouseY - panelY - 1.0) / SHOP_ROW_H);
        int index = scrollOffset + row;
        if (row >= 0 && row < SHOP_ROWS && index < currentListSize()) {
            selectedIndex = index;
            updateButtons();
            // Shift-clicking a row in buy mode selects it and at once requests a stack, with no
            // press of the action button.
            if (shopMode == ShopMode.BUY && hasShiftDown()) {
                performShopAction(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the click misses the bar, otherwise the new offset. The end zones are
     * min(width, height / 3) tall and step by one. The track between them maps linearly onto 0
     * through maximum. Example: a shop bar 14 wide and 166 tall has 14-unit ends and a 138-unit
     * track. A click 69 units into the track with a maximum of 13 gives round(0.5 * 13) = 7.
     */
    private int clickedScrollbarOffset(double mouseX, double mouseY, int x, int y,
            int width, int height, int current, int maximum) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return -1;
        }
        int buttonHeight = Math.min(width, height / 3);
        if (mouseY < y + buttonHeight) {
            return Math.max(0, current - 1);
        }
        if (mouseY >= y + height - buttonHeight) {
            return Math.min(maximum, current + 1);
        }
        int trackHeight = Math.max(1, height - buttonHeight * 2);
        float ratio = (float) ((mouseY - y - buttonHeight) / trackHeight);
        return Mth.clamp(Math.round(ratio * maximum), 0, maximum);
    }

    /**
     * Each wheel event moves exactly one row whatever its magnitude; scrolling up (positive)
     * lowers the offset. Lists that do not overflow pass the event to the widgets.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double desktopMouseX = uiMouseX(mouseX);
        double desktopMouseY = uiMouseY(mouseY);
        if (!windowState.contains(desktopMouseX, desktopMouseY) || windowState.isMinimized()) {
            return false;
        }
        var contentLayout = contentLayout();
        double contentMouseX = contentLayout.virtualX(desktopMouseX);
        double contentMouseY = contentLayout.virtualY(desktopMouseY);
        if (!isShop()) {
            if (isGacha()) {
                int maximum = Math.max(0, gachaRewards().size() - GACHA_ROWS);
                if (maximum > 0) {
                    gachaScrollOffset = Mth.clamp(gachaScrollOffset - (int) Math.signum(scrollY),
                            0, maximum);
                    return true;
                }
            }
            return super.mouseScrolled(contentMouseX, contentMouseY, scrollX, scrollY);
        }
        int maximum = Math.max(0, currentListSize() - SHOP_ROWS);
        if (maximum == 0) {
            return super.mouseScrolled(contentMouseX, contentMouseY, scrollX, scrollY);
        }
        scrollOffset = Mth.clamp(scrollOffset - (int) Math.signum(scrollY), 0, maximum);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing after a drag only ends the drag and is not forwarded to widgets.
        if (windowState.isDragging()) {
            windowState.endDrag();
            return true;
        }
        double desktopMouseX = uiMouseX(mouseX);
        double desktopMouseY = uiMouseY(mouseY);
        var contentLayout = contentLayout();
        return super.mouseReleased(contentLayout.virtualX(desktopMouseX),
                contentLayout.virtualY(desktopMouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        double desktopMouseX = uiMouseX(mouseX);
        double desktopMouseY = uiMouseY(mouseY);
        // Moving or resizing the window shifts every widget position, so widgets are rebuilt each
        // time dragTo reports a change.
        if (button == 0 && windowState.dragTo(desktopMouseX, desktopMouseY,
                desktopWidth(), desktopHeight())) {
            rebuildWidgets();
            return true;
        }
        var contentLayout = contentLayout();
        // Drag deltas are divided by the combined screen and content scale so widgets receive
        // movement in their own layout units.
        float totalScale = uiScale() * contentLayout.scale();
        return super.mouseDragged(contentLayout.virtualX(desktopMouseX),
                contentLayout.virtualY(desktopMouseY), button,
                dragX / totalScale, dragY / totalScale);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        double desktopMouseX = uiMouseX(mouseX);
        double desktopMouseY = uiMouseY(mouseY);
        var contentLayout = contentLayout();
        super.mouseMoved(contentLayout.virtualX(desktopMouseX),
                contentLayout.virtualY(desktopMouseY));
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public void removed() {
        // Tells the server the window is gone whenever the screen is removed while a player
        // exists.
        if (minecraft != null && minecraft.player != null) {
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClose());
        }
        super.removed();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dimmed backdrop is drawn in render instead.
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this window is open.
        return false;
    }

    /**
     * Linear search of a string list by exact equality.
     */
    private static boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * slot is the position in the player's main item list, sent as-is in the recycle payload.
     */
    private record InventoryEntry(int slot, ItemStack stack, ShopEntry catalogEntry) {
    }

    /**
     * stack() builds a new one-item stack on each call, so drawing and tooltips never share a
     * stack with the catalog.
     */
    private record ShopEntry(String id, Item item, int price, String rarity, String category) {
        private ItemStack stack() {
            return new ItemStack(item);
        }
    }

    /**
     * index is the request's position in the ShopRequests tag, not its position in the shown list.
     */
    private record RequestEntry(int index, ItemStack stack, int count, long reward, boolean complete) {
    }

    private record GachaReward(ItemStack stack, String rarity) {
    }

    /**
     * Each id forms the translation keys of the mode button label and the action button label.
     */
    private enum ShopMode {
        BUY("buy"),
        RECYCLE("recycle"),
        REQUEST("request");

        private final String id;

        ShopMode(String id) {
            this.id = id;
        }

        private Component label() {
            return Component.translatable("screen.immortal_cultivation_mod.system.shop.mode." + id);
        }

        private Component actionLabel() {
            return Component.translatable("screen.immortal_cultivation_mod.system.shop.action." + id);
        }
    }

    /**
     * Declaration order fixes each button's grid position, and updateButtons maps button positions
     * back to values by the same order. Each id must equal an entry's Category string exactly to
     * match, and ALL matches everything.
     */
    private enum ShopCategory {
        ALL("all"),
        PILL("pill"),
        FOOD("food"),
        MATERIAL("material"),
        TALISMAN("talisman"),
        WEAPON("weapon"),
        ACCESSORY("accessory"),
        SPELL("spell"),
        FORMATION("formation"),
        BLOCK("block");

        private final String id;

        ShopCategory(String id) {
            this.id = id;
        }

        private String id() {
            return id;
        }

        private Component label() {
            return Component.translatable("screen.immortal_cultivation_mod.system.shop.category." + id);
        }
    }
}
