/*
 * Client-side screen that shows a life-simulation state received as an NBT tag and turns clicks
 * into string actions sent to the server. The whole UI is laid out in a fixed 620x390 design
 * space: init builds the buttons for each window, addWindowButton maps them into that window's
 * scaled bounds, and render draws each window's panels and then only that window's buttons under a
 * scissor. A main window shows the selected tab, and double-clicking a tab tears it off into a
 * second, detached window. Clicks and scrolls are routed to whichever window is on top under the
 * cursor. New server state arrives through updateState, and every state change, window move,
 * resize or tab or row selection rebuilds all widgets.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.system.LifeSimulationWorldMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public class LifeSimulationScreen extends Screen {
    /**
     * Design size of both windows. Every widget and panel position below is an offset inside this
     * 620x390 space, which uiScale and contentLayout later scale to the real screen.
     */
    private static final int WINDOW_W = 620;
    private static final int WINDOW_H = 390;
    private static final int MARGIN = 12;
    /**
     * Upper bound on the whole-UI scale. uiScale goes below it only when the screen cannot fit the
     * window plus MARGIN at this factor.
     */
    private static final float DEFAULT_SCALE = 0.82f;
    /**
     * Top offset and height of the content panels shared by most tabs. Panels start at y+68, below
     * the tab strip, which spans y+42 to y+61.
     */
    private static final int CONTENT_Y = 68;
    private static final int CONTENT_H = 274;
    /**
     * Rows shown on the record tab. clampScrolls and mouseScrolled use the same count as the
     * scroll limit, so all three must agree.
     */
    private static final int HISTORY_VISIBLE_LINES = 15;
    /**
     * Tabs are 80 wide and placed every 83, which leaves 3-pixel gaps. tabAt repeats this geometry
     * for hit testing, so both must change together. The seventh tab ends at x+19+6*83+80 = x+597.
     */
    private static final int TAB_WIDTH = 80;
    private static final int TAB_STEP = 83;

    /**
     * Tabs in strip order. The ordinal sets each button's position, and toggleDetached falls back
     * to the first other tab in this order. The id is appended to the translation key for the
     * label.
     */
    private enum Tab {
        LIFE("life"), RELATIONSHIPS("relationships"), CULTIVATION("cultivation"),
        ACTIVITIES("activities"), MAP("map"), ASSETS("assets"), RECORD("record");

        private final String id;

        Tab(String id) {
            this.id = id;
        }

        private Component label() {
            return Component.translatable("screen.immortal_cultivation_mod.life.tab." + id);
        }
    }

    /**
     * Overlays for the map tab, held only on the client. In this screen the choice changes the
     * layer label at the map's bottom-left and, for TRADE, the color of trade routes.
     */
    private enum MapLayer {
        TERRAIN("terrain"), FACTION("faction"), QI("qi"),
        DANGER("danger"), TRADE("trade"), RUMOR("rumor");

        private final String id;

        MapLayer(String id) {
            this.id = id;
        }

        private Component label() {
            return Component.translatable(
                    "screen.immortal_cultivation_mod.life.map.layer." + id);
        }
    }

    /**
     * Private copy of the server-sent tag. All reads go through life(), which fetches the
     * LifeSimulation compound on each call.
     */
    private CompoundTag state;
    private Tab selectedTab = Tab.LIFE;
    /**
     * Index into the Relationships list. It is clamped wherever the list may have shrunk, and
     * relationship buttons read it at click time.
     */
    private int selectedRelationship;
    /**
     * First visible row of each scrollable list. Each offset is clamped against its list size
     * before use.
     */
    private int historyScroll;
    private int relationshipScroll;
    private int cultivationScroll;
    private int assetScroll;
    private MapLayer mapLayer = MapLayer.TERRAIN;
    /**
     * Travel method chosen on the map tab. It lives only on the client until it is sent inside the
     * travel action, and it survives rebuildWidgets because it is a field.
     */
    private String travelMethod = "foot";
    private final SystemWindowState windowState =
            new SystemWindowState(WINDOW_W, WINDOW_H);
    /**
     * Buttons are kept apart by owning window. Render and click handling can then hide the other
     * window's buttons while the base screen processes one layer.
     */
    private final List<SystemGuiButton> mainWindowButtons = new ArrayList<>();
    private final List<SystemGuiButton> detachedWindowButtons = new ArrayList<>();
    /**
     * Which window addWindowButton assigns new buttons to. init sets it to DETACHED only while
     * building the detached window's buttons.
     */
    private WindowLayer widgetLayer = WindowLayer.MAIN;
    /**
     * The torn-off tab and its window. toggleDetached sets both together and redockTab clears both
     * together.
     */
    private Tab detachedTab;
    private SystemWindowState detachedWindow;
    /**
     * When true, the detached window is drawn last and wins hit tests where the two windows
     * overlap. Clicking either window updates it.
     */
    private boolean detachedOnTop = true;
    /**
     * Tab and time of the previous tab click, used to detect a double click within 350 ms.
     */
    private Tab lastClickedTab;
    private long lastTabClickMillis;

    public LifeSimulationScreen(CompoundTag state) {
        super(Component.translatable("screen.immortal_cultivation_mod.life.title"));
        // copy() keeps later changes to the caller's tag from reaching this screen.
        this.state = state.copy();
    }

    /**
     * Entry point for fresh server state. Scroll offsets are clamped to the new list sizes first,
     * so neither the rebuilt widgets nor the next frame start past the end of a list that shrank.
     */
    public void updateState(CompoundTag updated) {
        this.state = updated.copy();
        clampScrolls();
        // Button enablement depends on the tag, so every button is recreated rather than patched.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        // init runs again on each rebuildWidgets. Clearing the per-layer lists here means they
        // hold only the buttons created in this pass, matching the widgets the base screen now
        // holds.
        mainWindowButtons.clear();
        detachedWindowButtons.clear();
        widgetLayer = WindowLayer.MAIN;
        // Window placement is recomputed against the current desktop size on each init. The
        // detached window goes through the same step below.
        windowState.initializeCentered(desktopWidth(), desktopHeight());
        CompoundTag life = life();
        if (!windowState.isMinimized()) {
            initMainWindowWidgets(left(), top(), life);
        }
        // The detached window gets buttons only while a generated life is active, alive and not
        // finished, and only when that window is not minimized.
        if (detachedTab != null && detachedWindow != null && hasGeneratedLife(life)
                && life.getBoolean("Active") && life.getBoolean("Alive") && !life.getBoolean("Finished")) {
            detachedWindow.initializeCentered(desktopWidth(), desktopHeight());
            if (!detachedWindow.isMinimized()) {
                widgetLayer = WindowLayer.DETACHED;
                // try/finally restores MAIN even if building a tab throws, so later
                // addWindowButton calls cannot land in the detached list.
                try {
                    initTabWidgets(detachedTab, detachedWindow.x(), detachedWindow.y(), life);
                } finally {
                    widgetLayer = WindowLayer.MAIN;
                }
            }
        }
    }

    private void initMainWindowWidgets(int x, int y, CompoundTag life) {
        // The tab strip is built even before a life exists. The selected tab is wrapped in
        // brackets, and clicking a tab selects it and rebuilds, which moves the brackets and swaps
        // the content buttons.
        for (int i = 0; i < Tab.values().length; i++) {
            Tab tab = Tab.values()[i];
            SystemGuiButton tabButton = addWindowButton(new SystemGuiButton(x + 19 + i * TAB_STEP, y + 42, TAB_WIDTH, 19,
                            tab == selectedTab ? Component.literal("[").append(tab.label()).append("]") : tab.label(),
                            () -> {
                                selectedTab = tab;
                                rebuildWidgets();
                            }));
            // The tab shown in the detached window stays in the strip but cannot be clicked.
            // Double-clicking it still docks it back, because tabAt ignores the active flag.
            tabButton.active = tab != detachedTab;
        }

        // The checks run in this order: no generated life, a finished life, a running life, and
        // then a life that exists but is inactive or dead, which only offers a new start. Every
        // start button needs at least one remaining attempt.
        if (!hasGeneratedLife(life)) {
            addActionButton(x + 310 - 78, y + 234, 156,
                    "screen.immortal_cultivation_mod.life.start", "start", life.getInt("Attempts") > 0);
            return;
        }
        if (life.getBoolean("Finished")) {
            initFinishedWidgets(x, y, life);
            return;
        }
        if (life.getBoolean("Active") && life.getBoolean("Alive")) {
            initTabWidgets(selectedTab, x, y, life);
            // Settle is offered on every tab while the life runs. It sits at the bottom-right of
            // the main window only; the detached window never gets it.
            addActionButton(x + 475, y + 350, 126,
                    "screen.immortal_cultivation_mod.life.settle", "settle", true);
        } else {
            addActionButton(x + 310 - 78, y + 234, 156,
                    "screen.immortal_cultivation_mod.life.new_life", "start", life.getInt("Attempts") > 0);
        }
    }

    /**
     * RECORD has no branch. That tab has no buttons and scrolls with the mouse wheel.
     */
    private void initTabWidgets(Tab tab, int x, int y, CompoundTag life) {
        if (tab == Tab.LIFE) {
            initLifeWidgets(x, y, life);
        } else if (tab == Tab.RELATIONSHIPS) {
            initRelationshipWidgets(x, y, life);
        } else if (tab == Tab.CULTIVATION) {
            initCultivationWidgets(x, y, life);
        } else if (tab == Tab.ACTIVITIES) {
            initActivityWidgets(x, y, life);
        } else if (tab == Tab.MAP) {
            initMapWidgets(x, y, life);
        } else if (tab == Tab.ASSETS) {
            initUpgradeWidgets(x, y, life);
        }
    }

    private void initMapWidgets(int x, int y, CompoundTag life) {
        // Node positions come from the location definitions. Which nodes exist, and which one is
        // selected, come from the life's map state.
        CompoundTag map = LifeSimulationWorldMap.state(life);
        for (int i = 0; i < MapLayer.values().length; i++) {
            MapLayer layer = MapLayer.values()[i];
            // Six layer buttons, each 56 wide, placed every 61 px. The last one ends at
            // x+21+5*61+56 = x+382, inside the map panel that starts at x+18 and is 380 wide.
            addWindowButton(new SystemGuiButton(x + 21 + i * 61, y + 70, 56, 16,
                    layer == mapLayer ? Component.literal("[").append(layer.label()).append("]") : layer.label(),
                    () -> {
                        mapLayer = layer;
                        rebuildWidgets();
                    }));
        }
        String selected = map.getString("SelectedDestination");
        for (LifeSimulationWorldMap.LocationDefinition location : LifeSimulationWorldMap.locations()) {
            // Undiscovered locations get no button, so they can neither be seen nor selected.
            if (!LifeSimulationWorldMap.discovered(map, location.id()))
                continue;
            // The node button is 62x15 and is offset by 31 and 7, so it sits centered on the point
            // where drawMapLine ends its routes.
            int nodeX = mapNodeX(x, location) - 31;
            int nodeY = mapNodeY(y, location) - 7;
            Component name = Component.translatable(location.nameKey());
            if (location.id().equals(selected))
                name = Component.literal("[").append(name).append("]");
            String destinationId = location.id();
            // Selecting only asks the server. The brackets move once updateState delivers the new
            // SelectedDestination.
            addWindowButton(new SystemGuiButton(nodeX, nodeY, 62, 15, name, () ->
                    send("map:select:" + destinationId)));
        }
        for (int i = 0; i < LifeSimulationWorldMap.travelMethods().size(); i++) {
            LifeSimulationWorldMap.TravelMethodDefinition method =
                    LifeSimulationWorldMap.travelMethods().get(i);
            // Two-column grid of travel methods. Method 3 lands in column 1, row 1, at x+502,
            // y+235.
            int column = i % 2;
            int row = i / 2;
            Component name = Component.translatable(method.nameKey());
            if (method.id().equals(travelMethod))
                name = Component.literal("[").append(name).append("]");
            String methodId = method.id();
            SystemGuiButton button = addWindowButton(new SystemGuiButton(x + 411 + column * 91, y + 214 + row * 21, 86, 18,
                    name, () -> { travelMethod = methodId; rebuildWidgets(); }));
            // Methods are locked while a journey is under way or an arrival decision is pending.
            button.active = !LifeSimulationWorldMap.hasActiveJourney(life)
                    && !LifeSimulationWorldMap.hasPendingArrival(life);
        }
        // A pending arrival replaces all other map actions. The early return skips the local
        // activity, quest, travel, teleport and mount buttons.
        if (LifeSimulationWorldMap.hasPendingArrival(life)) {
            addMapActionButton(x + 411, y + 284, 58, "arrival.stay", "arrival:stay", true);
            // Settling at the arrival location needs at least 100 wealth; staying has no
            // requirement.
            addMapActionButton(x + 472, y + 284, 58, "arrival.settle", "arrival:settle",
                    life.getLong("Wealth") >= 100L);
            CompoundTag currentState = LifeSimulationWorldMap.locationState(map,
                    map.getString("CurrentLocation"));
            // The cave option needs three values from state: realm at least 7, wealth at least
            // 5000, and local reputation of at least 20 at the current location.
            addMapActionButton(x + 533, y + 284, 58, "arrival.cave", "arrival:cave",
                    life.getInt("Realm") >= 7 && life.getLong("Wealth") >= 5000L
                            && currentState.getInt("LocalReputation") >= 20);
            return;
        }
        if (!LifeSimulationWorldMap.hasActiveJourney(life)) {
            CompoundTag local = LifeSimulationWorldMap.locationState(map,
                    map.getString("CurrentLocation"));
            // Local activity follows the same canAct rule as the activities tab.
            addMapActionButton(x + 411, y + 279, 86, "local_activity", "local_activity", canAct(life));
            // The main quest is offered when no event is pending and the current location's quest
            // is not marked completed.
            addMapActionButton(x + 502, y + 279, 89, "main_quest", "quest",
                    !life.contains("CurrentEvent", 10) && !local.getBoolean("MainQuestCompleted"));
            // The travel button is enabled by the same preview call that renderMap uses for its
            // cost line, with the chosen method. The sent action becomes map:travel:<method>.
            LifeSimulationWorldMap.TravelPreview preview = LifeSimulationWorldMap.preview(life,
                    map.getString("SelectedDestination"), travelMethod);
            addMapActionButton(x + 411, y + 304, 180, "travel", "travel:" + travelMethod, preview.available());
            ListTag teleports = map.getList("RegisteredTeleports", 8);
            String current = map.getString("CurrentLocation");
            addMapActionButton(x + 411, y + 329, 86, "register_teleport", "register_teleport",
                    local.getBoolean("TeleportationActive") && !containsString(teleports, current)
                            && life.getLong("Wealth") >= 500L);
            addMapActionButton(x + 502, y + 329, 89, "buy_mount", "buy_mount",
                    !map.getBoolean("HasMount") && life.getLong("Wealth") >= 800L);
        }
    }

    /**
     * Every map action gets the map: prefix here before sending, so the action strings passed in
     * leave it out.
     */
    private void addMapActionButton(int x, int y, int width, String translationSuffix,
            String action, boolean active) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, width, 20,
                Component.translatable("screen.immortal_cultivation_mod.life.map." + translationSuffix),
                () -> send("map:" + action)));
        button.active = active;
    }

    private void initLifeWidgets(int x, int y, CompoundTag life) {
        // A missing CurrentEvent reads as an empty compound with an empty Choices list. That
        // switches this tab to the advance buttons.
        CompoundTag event = life.getCompound("CurrentEvent");
        ListTag choices = event.getList("Choices", 10);
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag choice = choices.getCompound(i);
            // Choices fill a two-column grid from the top-left. Choice 3 lands in column 1, row 1,
            // at x+408, y+215, and each button sends its choice's Id.
            int column = i % 2;
            int row = i / 2;
            addWindowButton(new SystemGuiButton(x + 224 + column * 184, y + 190 + row * 25, 176, 20,
                    choiceLabel(choice),
                    () -> send("choice:" + choice.getString("Id"))));
        }
        if (choices.isEmpty()) {
            addActionButton(x + 211, y + 350, 126, "screen.immortal_cultivation_mod.life.advance", "advance", true);
            boolean fast = hasUpgrade(life, "continuous_memory");
            // Advancing five years at once needs the continuous_memory upgrade. Without it the
            // button is shown but disabled.
            addActionButton(x + 343, y + 350, 126, "screen.immortal_cultivation_mod.life.advance_five", "advance_5", fast);
        }
        // Rerolling the birth is offered only at age 0, once per life, and needs 30 insight.
        if (life.getInt("Age") == 0) {
            addActionButton(x + 22, y + 350, 164,
                    "screen.immortal_cultivation_mod.life.reroll", "reroll",
                    !life.getBoolean("BirthRerolled") && life.getInt("Insight") >= 30);
        }
    }

    private void initRelationshipWidgets(int x, int y, CompoundTag life) {
        ListTag relationships = life.getList("Relationships", 10);
        if (relationships.isEmpty())
            return;
        // The index is clamped before use because the list may have shrunk since it was chosen.
        // The list is known to be non-empty at this point.
        selectedRelationship = Mth.clamp(selectedRelationship, 0, relationships.size() - 1);
        int baseX = x + 409;
        CompoundTag person = relationships.getCompound(selectedRelationship);
        // Interactions need a player who can act and a selected person who is alive. Gifting also
        // needs 50 wealth.
        boolean canInteract = canAct(life) && person.getBoolean("Alive");
        addRelationshipButton(baseX, y + 240, "talk", canInteract);
        addRelationshipButton(baseX, y + 265, "gift", canInteract && life.getLong("Wealth") >= 50);
        addRelationshipButton(baseX, y + 290, "help", canInteract);
    }

    private void addRelationshipButton(int x, int y, String action, boolean active) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, 172, 20,
                Component.translatable("screen.immortal_cultivation_mod.life.relationship." + action),
                () -> send("relationship:" + selectedRelationship + ":" + action)));
        button.active = active;
    }

    private void initCultivationWidgets(int x, int y, CompoundTag life) {
        // A mutable copy, so sect_mission can be appended for characters in a sect.
        List<String> actions = new ArrayList<>(List.of("cultivate", "practice", "seclusion"));
        if (!"none".equals(life.getString("Sect")))
            actions.add("sect_mission");

        int buttonY = y + 315;
        int buttonX = x + 218;
        int gap = 6;
        int availableWidth = 376;
        // The buttons share 376 px with 6-px gaps. Three actions give (376-12)/3 = 121 px each;
        // four give (376-18)/4 = 89 px after integer division.
        int buttonWidth = (availableWidth - gap * (actions.size() - 1)) / actions.size();
        for (int i = 0; i < actions.size(); i++) {
            addActivityButton(buttonX + i * (buttonWidth + gap), buttonY, buttonWidth, actions.get(i), life);
        }
    }

    private void initActivityWidgets(int x, int y, CompoundTag life) {
        // Eleven activities in three columns, so the last row holds two, at y+236.
        // activityAvailable decides which ones are enabled.
        String[] activities = {
                "study", "exercise", "family", "explore", "work",
                "socialize", "rest", "cultivate", "practice",
                "sect_mission", "seclusion"
        };
        for (int i = 0; i < activities.length; i++) {
            int column = i % 3;
            int row = i / 3;
            addActivityButton(x + 36 + column * 184, y + 107 + row * 43, 164, activities[i], life);
        }
    }

    private void addActivityButton(int x, int y, int width, String activity, CompoundTag life) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, width, 22,
                Component.translatable("screen.immortal_cultivation_mod.life.activity." + activity),
                () -> send("activity:" + activity)));
        button.active = activityAvailable(life, activity);
    }

    private void initUpgradeWidgets(int x, int y, CompoundTag life) {
        String[] upgrades = {
                "danger_sense", "previous_luck", "family_blessing", "continuous_memory",
                "inheritance_expansion", "fate_not_end", "fate_retention"
        };
        // Costs pair with upgrades by index. renderAssets lists the same ids in the same order
        // beside these buttons, so all three arrays must keep one order.
        int[] costs = {40, 60, 50, 80, 100, 120, 140};
        for (int i = 0; i < upgrades.length; i++) {
            String id = upgrades[i];
            int cost = costs[i];
            boolean owned = hasUpgrade(life, id);
            SystemGuiButton button = addWindowButton(new SystemGuiButton(x + 394, y + 91 + i * 35, 188, 22,
                    owned
                            ? Component.translatable("screen.immortal_cultivation_mod.life.upgrade.owned")
                            : Component.translatable("screen.immortal_cultivation_mod.life.upgrade.buy", cost),
                    () -> send("upgrade:" + id)));
            // Owned upgrades stay disabled. Unowned ones need at least their cost in insight.
            button.active = !owned && life.getInt("Insight") >= cost;
        }
    }

    private void initFinishedWidgets(int x, int y, CompoundTag life) {
        // Until a reward is claimed, each offered reward gets a button, spaced 142 px apart. After
        // claiming, only the new-life button remains.
        if (!life.getBoolean("RewardClaimed")) {
            ListTag rewards = life.getList("InheritanceRewards", 10);
            for (int i = 0; i < rewards.size(); i++) {
                CompoundTag reward = rewards.getCompound(i);
                addWindowButton(new SystemGuiButton(x + 48 + i * 142, y + 300, 132, 24, rewardLabel(reward),
                        () -> send("inherit:" + reward.getString("Id"))));
            }
        } else {
            addActionButton(x + 310 - 82, y + 306, 164,
                    "screen.immortal_cultivation_mod.life.new_life", "start", life.getInt("Attempts") > 0);
        }
    }

    private Component rewardLabel(CompoundTag reward) {
        // The label depends on the reward Id. A spell unknown to ModSpells is shown as ?, and any
        // Id other than progress, spell or blessing is labeled as materials.
        return switch (reward.getString("Id")) {
            case "progress" -> Component.translatable("screen.immortal_cultivation_mod.life.inherit.progress", reward.getInt("Percent"));
            case "spell" -> {
                ModSpells.SpellDef spell = ModSpells.get(reward.getString("Spell"));
                yield Component.translatable("screen.immortal_cultivation_mod.life.inherit.spell",
                        spell == null ? Component.literal("?") : spell.name());
            }
            case "blessing" -> Component.translatable("screen.immortal_cultivation_mod.life.inherit.blessing");
            default -> Component.translatable("screen.immortal_cultivation_mod.life.inherit.materials");
        };
    }

    private void addActionButton(int x, int y, int width, String translationKey, String action, boolean active) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, width, 22,
                Component.translatable(translationKey), () -> send(action)));
        button.active = active;
    }

    /**
     * Every server request uses one string-based payload. Prefixes used here are choice:,
     * activity:, relationship:<index>:<action>, upgrade:, inherit: and map:, plus the bare actions
     * start, settle, advance, advance_5 and reroll.
     */
    private void send(String action) {
        PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundLifeAction(action));
    }

    private SystemGuiButton addWindowButton(SystemGuiButton button) {
        // Buttons are created in design coordinates and converted here into the scaled bounds of
        // their owning window. Any move, resize or minimize therefore needs a rebuild to recompute
        // those bounds.
        SystemWindowState owner = widgetLayer == WindowLayer.DETACHED ? detachedWindow : windowState;
        if (owner != null) {
            SystemWindowState.ContentLayout layout = contentLayout(owner);
            button.setScaledBounds(layout.mapX(button.getX()), layout.mapY(button.getY()),
                    layout.mapWidth(button.getWidth()), layout.mapHeight(button.getHeight()), layout.scale());
        }
        // Every button is also registered with the base screen as a renderable and input child.
        // The per-layer lists only control which buttons are visible during a pass.
        addRenderableWidget(button);
        if (widgetLayer == WindowLayer.DETACHED) {
            detachedWindowButtons.add(button);
        } else {
            mainWindowButtons.add(button);
        }
        return button;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen paints its own full-screen backdrop here, which is why renderBackground is
        // left empty.
        graphics.fill(0, 0, width, height, -1275066607);
        float scale = uiScale();
        // The mouse position is converted to UI coordinates with the same factor the pose is
        // scaled by, so hover tests line up with what is drawn.
        int uiMouseX = (int) Math.floor(mouseX / scale);
        int uiMouseY = (int) Math.floor(mouseY / scale);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1f);
        CompoundTag life = life();
        boolean showDetached = hasVisibleDetachedWindow();
        // Drawing order mirrors windowAt: the window on top is drawn last. When the detached
        // window is underneath, it is painted first.
        if (showDetached && !detachedOnTop) {
            renderDetachedWindowLayer(graphics, life, uiMouseX, uiMouseY, partialTick);
        }
        renderMainWindowLayer(graphics, life, uiMouseX, uiMouseY, partialTick);
        if (showDetached && detachedOnTop) {
            renderDetachedWindowLayer(graphics, life, uiMouseX, uiMouseY, partialTick);
        }
        // renderButtonLayer leaves one layer hidden. Restoring here makes every button visible
        // again before the next input event.
        restoreButtonVisibility();
        graphics.pose().popPose();
    }

    private void renderMainWindowLayer(GuiGraphics graphics, CompoundTag life,
            int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        // The scissor clips this window's frame, content and buttons to its rendered rectangle, so
        // neither window paints outside its own bounds.
        enableWindowScissor(graphics, windowState);
        SystemGuiTextures.drawWindow(graphics, x, y, windowState.width(), windowState.renderedHeight());
        drawWindowTitle(graphics,
                Component.translatable("system.immortal_cultivation_mod.life_simulation"),
                x, y, windowState.width());
        // A minimized window draws only its frame and title. init adds no main-window buttons
        // while minimized, so the button pass has nothing of this window to draw.
        if (windowState.isMinimized()) {
            renderButtonLayer(WindowLayer.MAIN, graphics, mouseX, mouseY, partialTick);
            graphics.disableScissor();
            return;
        }
        if (!windowState.isMaximized()) {
            SystemGuiTextures.drawResizeGrip(graphics, x, y, windowState.width(), windowState.height());
        }
        drawMainTitleDetails(graphics, life, x, y);
        SystemWindowState.ContentLayout layout = contentLayout(windowState);
        // The mouse is mapped into design space so content code can compare it with its own
        // unscaled offsets.
        int contentMouseX = (int) Math.floor(layout.virtualX(mouseX));
        int contentMouseY = (int) Math.floor(layout.virtualY(mouseY));
        graphics.pose().pushPose();
        // Content is drawn at design offsets and moved into the window by the layout's translation
        // and scale. This is nested inside the UI scale pushed in render.
        graphics.pose().translate(layout.translationX(), layout.translationY(), 0f);
        graphics.pose().scale(layout.scale(), layout.scale(), 1f);

        // Lives that were never generated and lives that are inactive share the empty panel with
        // its countdown to the next attempt.
        if (!hasGeneratedLife(life)) {
            renderEmpty(graphics, x, y, life);
        } else if (life.getBoolean("Finished")) {
            renderFinished(graphics, x, y, life);
        } else if (!life.getBoolean("Active")) {
            renderEmpty(graphics, x, y, life);
        } else {
            renderTab(graphics, selectedTab, x, y, life, contentMouseX, contentMouseY);
        }
        graphics.pose().popPose();
        // Buttons are drawn after the content pose is popped, because their bounds were already
        // mapped through the window layout.
        renderButtonLayer(WindowLayer.MAIN, graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
    }

    private void renderTab(GuiGraphics graphics, Tab tab, int x, int y,
            CompoundTag life, int mouseX, int mouseY) {
        switch (tab) {
            case LIFE -> renderLife(graphics, x, y, life);
            case RELATIONSHIPS -> renderRelationships(graphics, x, y, life, mouseX, mouseY);
            case CULTIVATION -> renderCultivation(graphics, x, y, life);
            case ACTIVITIES -> renderActivities(graphics, x, y, life);
            case MAP -> renderMap(graphics, x, y, life);
            case ASSETS -> renderAssets(graphics, x, y, life);
            case RECORD -> renderRecord(graphics, x, y, life);
        }
    }

    private void renderMap(GuiGraphics graphics, int x, int y, CompoundTag life) {
        CompoundTag map = LifeSimulationWorldMap.state(life);
        int mapX = x + 18;
        int mapY = y + 89;
        int mapW = 380;
        int mapH = 253;
        int sideX = x + 405;
        // The side panel runs from x+405 to 18 px before the window's right edge: 620-405-18 = 197
        // px wide.
        int sideW = WINDOW_W - sideX + x - 18;
        SystemGuiTextures.drawInsetPanel(graphics, mapX, mapY, mapW, mapH);
        SystemGuiTextures.drawInsetPanel(graphics, sideX, y + CONTENT_Y, sideW, CONTENT_H);
        for (LifeSimulationWorldMap.RouteDefinition route : LifeSimulationWorldMap.routes()) {
            // A route is drawn only when it is unlocked, both ends are known locations and both
            // ends are discovered. This matches the rule for node buttons.
            if (!LifeSimulationWorldMap.routeUnlocked(map, route))
                continue;
            LifeSimulationWorldMap.LocationDefinition first =
                    LifeSimulationWorldMap.location(route.first());
            LifeSimulationWorldMap.LocationDefinition second =
                    LifeSimulationWorldMap.location(route.second());
            if (first == null || second == null
                    || !LifeSimulationWorldMap.discovered(map, first.id())
                    || !LifeSimulationWorldMap.discovered(map, second.id()))
                continue;
            // On the TRADE layer, trade routes get a distinct color. Every other route, and every
            // route on other layers, uses the default route color.
            int color = mapLayer == MapLayer.TRADE && route.tradeRoute() ? -2843854 : -7566462;
            drawMapLine(graphics, mapNodeX(x, first), mapNodeY(y, first),
                    mapNodeX(x, second), mapNodeY(y, second), color);
        }

        String current = map.getString("CurrentLocation");
        String selected = map.getString("SelectedDestination");
        LifeSimulationWorldMap.LocationDefinition destination = LifeSimulationWorldMap.location(selected);
        // With no valid destination an empty compound is used, so the quest-complete check below
        // reads false.
        CompoundTag local = destination == null
                ? new CompoundTag()
                : LifeSimulationWorldMap.locationState(map, selected);
        drawMapDetailLine(graphics, sideX + 10, y + 78, "current", locationName(current));
        drawMapDetailLine(graphics, sideX + 10, y + 94, "destination", locationName(selected));
        // Terrain, faction and the numbers describe the selected destination, not the current
        // location.
        if (destination != null) {
            drawMapDetailLine(graphics, sideX + 10, y + 110, "terrain",
                    Component.translatable(destination.typeKey()));
            drawMapDetailLine(graphics, sideX + 10, y + 126, "faction",
                    Component.translatable("screen.immortal_cultivation_mod.life.map.faction."
                            + local.getString("ControllingFaction")));
            drawMapDetailLine(graphics, sideX + 10, y + 142, "qi",
                    Component.literal(String.valueOf(local.getInt("SpiritualDensity"))));
            drawMapDetailLine(graphics, sideX + 10, y + 158, "danger",
                    Component.literal(String.valueOf(local.getInt("Danger"))));
            drawMapDetailLine(graphics, sideX + 10, y + 174, "reputation",
                    Component.literal(String.valueOf(local.getInt("LocalReputation"))));
        }
        LifeSimulationWorldMap.TravelPreview preview = destination == null ? null
                : LifeSimulationWorldMap.preview(life, selected, travelMethod);
        // The cost line appears only for a reachable destination. Its five arguments fill the
        // preview translation in this order: action-point cost, danger, wealth, spirit stones and
        // qi.
        if (preview != null && preview.reachable()) {
            Component cost = Component.translatable(
                    "screen.immortal_cultivation_mod.life.map.preview",
                    preview.actionPointCost(), preview.danger(), preview.wealthCost(),
                    preview.spiritStoneCost(), preview.qiCost());
            drawTrimmed(graphics, cost, sideX + 10, y + 193,
                    sideW - 20, -13619152);
        }
        // Status text follows a priority: an active journey first, then a pending arrival prompt,
        // then a completed main quest at the selected destination.
        if (LifeSimulationWorldMap.hasActiveJourney(life)) {
            CompoundTag journey = map.getCompound("ActiveJourney");
            drawCenteredWrapped(graphics, Component.translatable(
                    "screen.immortal_cultivation_mod.life.map.journey",
                    locationName(journey.getString("Destination")),
                    journey.getInt("RemainingSegments")),
                    sideX + sideW / 2, y + 260, sideW - 20, -15256994);
        } else if (LifeSimulationWorldMap.hasPendingArrival(life)) {
            drawCenteredWrapped(graphics, Component.translatable(
                    "screen.immortal_cultivation_mod.life.map.arrival_prompt"),
                    sideX + sideW / 2, y + 258, sideW - 20, -15256994);
        } else if (local.getBoolean("MainQuestCompleted")) {
            drawCenteredWrapped(graphics, Component.translatable(
                    "screen.immortal_cultivation_mod.life.map.quest_complete",
                    local.getString("MainQuestEnding")),
                    sideX + sideW / 2, y + 258, sideW - 20, -13544646);
        }
        // The active layer's name is drawn at the bottom-left of the map panel.
        graphics.drawString(font,
                Component.translatable("screen.immortal_cultivation_mod.life.map.layer."
                        + mapLayer.id), mapX + 9, mapY + mapH - 14,
                -11843003, false);
    }

    private void drawMapDetailLine(GuiGraphics graphics, int x, int y, String id, Component value) {
        drawTrimmed(graphics, Component.translatable(
                "screen.immortal_cultivation_mod.life.map.detail." + id, value),
                x, y, 177, -14671840);
    }

    /**
     * Unknown or empty ids show the generic none text instead of failing.
     */
    private Component locationName(String id) {
        LifeSimulationWorldMap.LocationDefinition location = LifeSimulationWorldMap.location(id);
        return location == null
                ? Component.translatable("screen.immortal_cultivation_mod.life.none")
                : Component.translatable(location.nameKey());
    }

    /**
     * Location coordinates are stretched by 1.04 horizontally and 0.66 vertically into the map
     * panel. mapX 100 becomes x+143, and mapY 100 becomes y+171.
     */
    private static int mapNodeX(int windowX, LifeSimulationWorldMap.LocationDefinition location) {
        return windowX + 39 + Math.round(location.mapX() * 1.04f);
    }

    private static int mapNodeY(int windowY, LifeSimulationWorldMap.LocationDefinition location) {
        return windowY + 105 + Math.round(location.mapY() * 0.66f);
    }

    private static void drawMapLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // The longer axis sets the number of pixel steps. Coincident endpoints give zero and draw
        // nothing, which also avoids dividing by zero below.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0)
            return;
        // Dotted line: a 2x2 dot every second step
        for (int i = 0; i <= steps; i += 2) {
            // Interpolating with i/steps spaces the dots evenly. From (0,0) to (10,4), steps is 10
            // and dots fall at i = 0, 2, …, 10: six dots, the last on the end point.
            int x = Mth.lerpInt((float) i / steps, x1, x2);
            int y = Mth.lerpInt((float) i / steps, y1, y2);
            graphics.fill(x, y, x + 2, y + 2, color);
        }
    }

    /**
     * A linear scan, used to test whether the current location is already in the
     * registered-teleport list.
     */
    private static boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getString(i)))
                return true;
        }
        return false;
    }

    private void renderDetachedWindowLayer(GuiGraphics graphics, CompoundTag life,
            int mouseX, int mouseY, float partialTick) {
        // Guards frames where no tab is detached; render already checks this through
        // hasVisibleDetachedWindow.
        if (detachedTab == null || detachedWindow == null)
            return;
        int x = detachedWindow.x();
        int y = detachedWindow.y();
        enableWindowScissor(graphics, detachedWindow);
        SystemGuiTextures.drawWindow(graphics, x, y, detachedWindow.width(), detachedWindow.renderedHeight());
        // The detached window is titled with its tab's name. It gets neither the settle button nor
        // the attempts and insight details.
        drawWindowTitle(graphics, detachedTab.label(), x, y, detachedWindow.width());
        if (!detachedWindow.isMinimized()) {
            if (!detachedWindow.isMaximized()) {
                SystemGuiTextures.drawResizeGrip(graphics, x, y, detachedWindow.width(), detachedWindow.height());
            }
            SystemWindowState.ContentLayout layout = contentLayout(detachedWindow);
            int contentMouseX = (int) Math.floor(layout.virtualX(mouseX));
            int contentMouseY = (int) Math.floor(layout.virtualY(mouseY));
            graphics.pose().pushPose();
            graphics.pose().translate(layout.translationX(), layout.translationY(), 0f);
            graphics.pose().scale(layout.scale(), layout.scale(), 1f);
            // Content uses the same renderTab as the main window, with mouse coordinates in this
            // window's own design space.
            renderTab(graphics, detachedTab, x, y, life, contentMouseX, contentMouseY);
            graphics.pose().popPose();
        }
        renderButtonLayer(WindowLayer.DETACHED, graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
    }

    private void renderButtonLayer(WindowLayer layer, GuiGraphics graphics,
            int mouseX, int mouseY, float partialTick) {
        // super.render draws every renderable. Hiding the other layer's buttons makes it draw only
        // this window's buttons, inside this window's scissor.
        setButtonLayerVisibility(layer);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void setButtonLayerVisibility(WindowLayer layer) {
        // MAIN shows main buttons and hides detached ones; DETACHED does the opposite.
        boolean showMain = layer == WindowLayer.MAIN;
        for (SystemGuiButton button : mainWindowButtons) {
            button.visible = showMain;
        }
        for (SystemGuiButton button : detachedWindowButtons) {
            button.visible = !showMain;
        }
    }

    /**
     * Called after each render, click and scroll pass, so no button stays hidden once a pass ends.
     */
    private void restoreButtonVisibility() {
        for (SystemGuiButton button : mainWindowButtons) {
            button.visible = true;
        }
        for (SystemGuiButton button : detachedWindowButtons) {
            button.visible = true;
        }
    }

    private void renderEmpty(GuiGraphics graphics, int x, int y, CompoundTag life) {
        // Shown both before the first life and between lives. DaysUntilAttempt comes from the
        // server state.
        SystemGuiTextures.drawInsetPanel(graphics, x + 72, y + 92, 476, 128);
        drawCenteredWrapped(graphics, Component.translatable(
                "screen.immortal_cultivation_mod.life.empty"), x + 310, y + 119, 370, -14671840);
        graphics.drawCenteredString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.life.next_attempt", life.getLong("DaysUntilAttempt")),
                x + 310, y + 188, -12895429);
    }

    private void renderLife(GuiGraphics graphics, int x, int y, CompoundTag life) {
        // The left column is the shared profile panel. The right panel fills the rest of the
        // width: 620-210-18 = 392 px.
        renderProfile(graphics, x + 18, y + CONTENT_Y, 184, CONTENT_H, life);
        int panelX = x + 210;
        int panelW = WINDOW_W - panelX + x - 18;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, y + CONTENT_Y, panelW, CONTENT_H);
        CompoundTag event = life.getCompound("CurrentEvent");
        // A pending event takes over the panel, with up to 8 wrapped lines of its text. Otherwise
        // the newest 17 history lines are listed.
        if (!event.isEmpty()) {
            drawLabel(graphics, "screen.immortal_cultivation_mod.life.current_event", panelX + 12, y + CONTENT_Y + 12, -15256994);
            drawWrapped(graphics, Component.translatable(event.getString("TextKey")), panelX + 12,
                    y + CONTENT_Y + 34, panelW - 24, -14671840, 8);
        } else {
            drawLabel(graphics, "screen.immortal_cultivation_mod.life.diary", panelX + 12, y + CONTENT_Y + 12, -15256994);
            renderHistory(graphics, life, panelX + 12, y + CONTENT_Y + 33, panelW - 24, 17, true);
        }
    }

    private void renderProfile(GuiGraphics graphics, int x, int y, int width, int height, CompoundTag life) {
        SystemGuiTextures.drawInsetPanel(graphics, x, y, width, height);
        graphics.drawCenteredString(font, Component.literal(life.getString("Name")), x + width / 2, y + 11, -15256994);
        int lineY = y + 30;
        drawValue(graphics, "age", life.getInt("Age"), x + 10, lineY); lineY += 15;
        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.life.gender_value",
                        Component.translatable("screen.immortal_cultivation_mod.life.gender." + life.getString("Gender"))),
                x + 10, lineY, -14671840, false); lineY += 15;
        drawTrimmed(graphics, Component.translatable(
                        "screen.immortal_cultivation_mod.life.birthplace_value",
                        Component.translatable("screen.immortal_cultivation_mod.life.birthplace." + life.getString("Birthplace"))),
                x + 10, lineY, width - 20, -14671840);
        lineY += 20;
        // keys and ids are parallel arrays: the NBT key and the translation suffix for the same
        // attribute.
        String[] keys = {"Health", "Mentality", "Comprehension", "Charisma", "Luck"};
        String[] ids = {"health", "mentality", "comprehension", "charisma", "luck"};
        for (int i = 0; i < keys.length; i++) {
            // Luck shows ??? until LuckRevealed is set, and its bar is skipped.
            String value = "Luck".equals(keys[i]) && !life.getBoolean("LuckRevealed")
                    ? "???" : Integer.toString(life.getInt(keys[i]));
            graphics.drawString(font, Component.translatable(
                            "screen.immortal_cultivation_mod.life.attribute." + ids[i]),
                    x + 10, lineY, -13619152, false);
            graphics.drawString(font, value, x + 145, lineY, -14671840, false);
            if (!"???".equals(value)) {
                // The bar fill is the value divided by 100, so a value of 75 passes 0.75.
                SystemGuiTextures.drawProgressBar(graphics, x + 61, lineY + 1, 76, 8,
                        life.getInt(keys[i]) / 100f);
            }
            lineY += 22;
        }
        // Anchored 22 px above the panel bottom, so its position does not depend on the attribute
        // rows above it.
        graphics.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.life.actions", life.getInt("AnnualActionPoints")),
                x + 10, y + height - 22, -15256994, false);
    }

    private void renderRelationships(GuiGraphics graphics, int x, int y, CompoundTag life, int mouseX, int mouseY) {
        int listX = x + 18;
        int listY = y + CONTENT_Y;
        int listW = 372;
        SystemGuiTextures.drawInsetPanel(graphics, listX, listY, listW, CONTENT_H);
        ListTag relationships = life.getList("Relationships", 10);
        // Nine rows of 28 px fit the 274-px panel. The same count limits scrolling in clampScrolls
        // and mouseScrolled, and row picking in selectRelationshipAt.
        int visible = 9;
        for (int row = 0; row < visible; row++) {
            int index = relationshipScroll + row;
            if (index >= relationships.size())
                break;
            CompoundTag person = relationships.getCompound(index);
            int rowY = listY + 8 + row * 28;
            // Hover uses design-space mouse coordinates passed from renderTab. The last 18 px of
            // the width are left to the scrollbar.
            boolean hovered = mouseX >= listX + 6 && mouseX < listX + listW - 18 && mouseY >= rowY && mouseY < rowY + 25;
            SystemGuiTextures.drawListRow(graphics, listX + 6, rowY, listW - 28, 25,
                    index == selectedRelationship, hovered);
            int color = index == selectedRelationship ? -1 : -14671840;
            graphics.drawString(font, Component.literal(person.getString("Name")), listX + 12, rowY + 4, color, index == selectedRelationship);
            drawTrimmed(graphics, Component.translatable(
                            "screen.immortal_cultivation_mod.life.relationship.row",
                            relationName(person.getString("Relation")), person.getInt("Age"), person.getInt("Affinity")),
                    listX + 139, rowY + 4, listW - 162, color, index == selectedRelationship);
            graphics.drawString(font, Component.translatable(person.getBoolean("Alive") ? "screen.immortal_cultivation_mod.life.alive" : "screen.immortal_cultivation_mod.life.deceased"),
                    listX + 12, rowY + 14, color, index == selectedRelationship);
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, listX + listW - 17, listY + 5, 12, CONTENT_H - 10, relationshipScroll, visible, relationships.size());

        int detailX = x + 400;
        int detailW = WINDOW_W - detailX + x - 18;
        SystemGuiTextures.drawInsetPanel(graphics, detailX, listY, detailW, CONTENT_H);
        if (!relationships.isEmpty()) {
            // Clamped again because a frame can draw after the list shrinks and before the widgets
            // are rebuilt.
            CompoundTag person = relationships.getCompound(Mth.clamp(selectedRelationship, 0, relationships.size() - 1));
            graphics.drawCenteredString(font, Component.literal(person.getString("Name")), detailX + detailW / 2, listY + 15, -15256994);
            drawWrapped(graphics, Component.translatable("screen.immortal_cultivation_mod.life.relationship.detail",
                            Component.translatable("screen.immortal_cultivation_mod.life.personality." + person.getString("Personality")),
                            Component.translatable("screen.immortal_cultivation_mod.life.occupation." + person.getString("Occupation")),
                            person.getInt("Health"), person.getInt("Affinity")),
                    detailX + 12, listY + 41, detailW - 24, -14671840, 10);
        }
    }

    private void renderCultivation(GuiGraphics graphics, int x, int y, CompoundTag life) {
        renderProfile(graphics, x + 18, y + CONTENT_Y, 184, CONTENT_H, life);
        int panelX = x + 210;
        int panelW = WINDOW_W - panelX + x - 18;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, y + CONTENT_Y, panelW, CONTENT_H);
        graphics.drawCenteredString(font, realmName(life.getInt("Realm")), panelX + panelW / 2,
                y + CONTENT_Y + 18, -15256994);
        drawLabel(graphics, "screen.immortal_cultivation_mod.life.cultivation_progress",
                panelX + 22, y + CONTENT_Y + 54, -14671840);
        // Progress is floored at 0 and the requirement at 1, so the division is safe and the ratio
        // is capped at 1. For example, 250 of 1000 fills a quarter.
        long progress = Math.max(0L, life.getLong("CultivationProgress"));
        long required = Math.max(1L, life.getLong("CultivationProgressRequired"));
        SystemGuiTextures.drawProgressBar(graphics, panelX + 22, y + CONTENT_Y + 72, panelW - 44, 18,
                (float) Math.min(1D, (double) progress / required));
        // Locale.ROOT gives comma grouping whatever the player's locale, so 12345 prints as
        // 12,345.
        graphics.drawCenteredString(font, String.format(Locale.ROOT, "%,d / %,d", progress, required),
                panelX + panelW / 2, y + CONTENT_Y + 77, -1);

        int detailY = y + CONTENT_Y + 105;
        int leftDetailX = panelX + 18;
        drawDetailLine(graphics, leftDetailX, detailY, "root",
                Component.translatable("screen.immortal_cultivation_mod.life.root." + life.getString("SpiritualRoot")));
        drawDetailLine(graphics, leftDetailX, detailY + 18, "stability",
                Component.literal(Integer.toString(life.getInt("CultivationStability"))));
        drawDetailLine(graphics, leftDetailX, detailY + 36, "combat",
                Component.literal(Integer.toString(life.getInt("Combat"))));
        drawDetailLine(graphics, leftDetailX, detailY + 54, "lifespan",
                Component.literal(life.getInt("Age") + " / " + life.getInt("MaximumLifespan")));
        drawDetailLine(graphics, leftDetailX, detailY + 72, "realm_hp",
                Component.literal(String.format(Locale.ROOT, "%,d", life.getInt("RealmMaxHp"))));
        drawDetailLine(graphics, leftDetailX, detailY + 90, "realm_qi",
                Component.literal(String.format(Locale.ROOT, "%,d", life.getInt("RealmMaxQi"))));
        // Unknown or blank method ids resolve to the none label.
        CultivationMethods.MethodDef method = CultivationMethods.get(life.getString("ActiveMethod"));
        Component methodName = method == null
                ? Component.translatable("screen.immortal_cultivation_mod.life.none")
                : Component.translatable(method.nameKey());
        drawTrimmed(graphics, Component.translatable("screen.immortal_cultivation_mod.life.detail.method", methodName),
                leftDetailX, detailY + 108, 172, -14671840);

        int spellX = panelX + 209;
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.life.learned_spells"),
                spellX, detailY, -15256994, false);
        ListTag spells = life.getList("DiscoveredSpells", 8);
        // The scroll is clamped during render too, so a shrinking spell list never leaves the four
        // visible rows past its end.
        cultivationScroll = Mth.clamp(cultivationScroll, 0, Math.max(0, spells.size() - 4));
        for (int row = 0; row < 4; row++) {
            int index = cultivationScroll + row;
            if (index >= spells.size())
                break;
            ModSpells.SpellDef spell = ModSpells.get(spells.getString(index));
            // Spell ids unknown to ModSpells are shown as raw text rather than skipped.
            Component name = spell == null ? Component.literal(spells.getString(index)) : spell.name();
            drawTrimmed(graphics, name, spellX + 6, detailY + 18 + row * 15, 145, -14671840);
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, panelX + panelW - 17, detailY + 15, 12, 65,
                cultivationScroll, 4, spells.size());
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.life.learned_methods"),
                spellX, detailY + 82, -15256994, false);
        ListTag methods = life.getList("LearnedMethods", 8);
        // Only the first three learned methods are shown; this list does not scroll.
        for (int row = 0; row < Math.min(3, methods.size()); row++) {
            String methodId = methods.getString(row);
            CultivationMethods.MethodDef learned = CultivationMethods.get(methodId);
            Component name = learned == null ? Component.literal(methodId)
                    : Component.translatable(learned.nameKey());
            drawTrimmed(graphics, name, spellX + 6, detailY + 100 + row * 15, 157, -14671840);
        }
    }

    private void renderActivities(GuiGraphics graphics, int x, int y, CompoundTag life) {
        // The buttons come from initActivityWidgets. This panel draws only the header with the
        // remaining action points and the help text below the grid.
        SystemGuiTextures.drawInsetPanel(graphics, x + 18, y + CONTENT_Y, WINDOW_W - 36, CONTENT_H);
        graphics.drawCenteredString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.life.activities_header", life.getInt("AnnualActionPoints")),
                x + 310, y + CONTENT_Y + 15, -15256994);
        drawCenteredWrapped(graphics, Component.translatable(
                        "screen.immortal_cultivation_mod.life.activities_help"),
                x + 310, y + CONTENT_Y + 205, 500, -11908534);
    }

    private void renderAssets(GuiGraphics graphics, int x, int y, CompoundTag life) {
        int panelY = y + CONTENT_Y;
        SystemGuiTextures.drawInsetPanel(graphics, x + 18, panelY, 350, CONTENT_H);
        SystemGuiTextures.drawInsetPanel(graphics, x + 378, panelY, 224, CONTENT_H);
        int lineY = panelY + 12;
        drawDetailLine(graphics, x + 35, lineY, "wealth",
                Component.literal(String.format(Locale.ROOT, "%,d", life.getLong("Wealth"))));
        drawDetailLine(graphics, x + 35, lineY + 17, "occupation",
                Component.translatable("screen.immortal_cultivation_mod.life.occupation." + life.getString("Occupation")));
        drawDetailLine(graphics, x + 35, lineY + 34, "sect",
                Component.translatable("screen.immortal_cultivation_mod.life.sect." + life.getString("Sect")));
        drawDetailLine(graphics, x + 35, lineY + 51, "morality",
                Component.literal(Integer.toString(life.getInt("Morality"))));
        drawDetailLine(graphics, x + 35, lineY + 68, "reputation",
                Component.literal(Integer.toString(life.getInt("Reputation"))));
        drawDetailLine(graphics, x + 35, lineY + 85, "medical",
                Component.literal(Integer.toString(life.getInt("Medical"))));
        drawDetailLine(graphics, x + 35, lineY + 102, "alchemy",
                Component.literal(Integer.toString(life.getInt("Alchemy"))));
        drawDetailLine(graphics, x + 35, lineY + 119, "family",
                Component.translatable("screen.immortal_cultivation_mod.life.family." + life.getString("Family")));

        ListTag inventory = life.getList("Inventory", 10);
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.life.carried_items"),
                x + 35, lineY + 143, -15256994, false);
        // Six inventory rows, with the scroll clamped here as on the cultivation tab.
        assetScroll = Mth.clamp(assetScroll, 0, Math.max(0, inventory.size() - 6));
        for (int row = 0; row < 6; row++) {
            int index = assetScroll + row;
            if (index >= inventory.size())
                break;
            CompoundTag entry = inventory.getCompound(index);
            // A malformed id parses to null and falls back to air. The raw id text is then shown
            // without an icon.
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Id"));
            Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
            Component itemName = item == Items.AIR ? Component.literal(entry.getString("Id"))
                    : Component.translatable(item.getDescriptionId());
            int itemY = lineY + 160 + row * 18;
            if (item != Items.AIR)
                graphics.renderItem(new ItemStack(item), x + 36, itemY - 4);
            // copy() gives a mutable component to append the count suffix to, e.g. " x3".
            drawTrimmed(graphics, itemName.copy().append(" x" + entry.getInt("Count")),
                    x + 56, itemY, 278, -14671840);
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, x + 346, lineY + 156, 12, 109,
                assetScroll, 6, inventory.size());

        graphics.drawCenteredString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.life.insight_shop", life.getInt("Insight")),
                x + 490, panelY + 14, -15256994);
        String[] upgrades = {
                "danger_sense", "previous_luck", "family_blessing", "continuous_memory",
                "inheritance_expansion", "fate_not_end", "fate_retention"
        };
        // Owned upgrades are drawn in a different color. The buy buttons beside these rows come
        // from initUpgradeWidgets.
        for (int i = 0; i < upgrades.length; i++) {
            drawTrimmed(graphics, Component.translatable("screen.immortal_cultivation_mod.life.upgrade." + upgrades[i]),
                    x + 394, panelY + 37 + i * 35, 188, hasUpgrade(life, upgrades[i]) ? -14718419 : -14671840);
        }
    }

    private void renderRecord(GuiGraphics graphics, int x, int y, CompoundTag life) {
        int panelX = x + 18;
        int panelY = y + CONTENT_Y;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, WINDOW_W - 36, CONTENT_H);
        // Unlike the life tab, the record tab follows historyScroll and shows a 15-line window.
        renderHistory(graphics, life, panelX + 15, panelY + 14, WINDOW_W - 66, HISTORY_VISIBLE_LINES, false);
        ListTag history = life.getList("History", 10);
        SystemGuiTextures.drawVerticalScrollbar(graphics, panelX + WINDOW_W - 57, y + CONTENT_Y + 7, 12,
                CONTENT_H - 14, historyScroll, HISTORY_VISIBLE_LINES, history.size());
    }

    private void renderHistory(GuiGraphics graphics, CompoundTag life, int x, int y,
            int width, int visible, boolean newest) {
        ListTag history = life.getList("History", 10);
        // With newest set, the view is pinned to the end: 20 entries with 17 visible give start 3.
        // Otherwise historyScroll is clamped, so 20 entries with 15 visible allow starts 0 to 5.
        int start = newest ? Math.max(0, history.size() - visible)
                : Mth.clamp(historyScroll, 0, Math.max(0, history.size() - visible));
        int end = Math.min(history.size(), start + visible);
        int lineY = y;
        for (int i = start; i < end; i++) {
            CompoundTag entry = history.getCompound(i);
            Component line = Component.translatable("screen.immortal_cultivation_mod.life.log_line",
                    entry.getInt("Age"), Component.translatable(entry.getString("Key")));
            drawTrimmed(graphics, line, x, lineY, width, -14671840);
            lineY += 14;
        }
    }

    private void renderFinished(GuiGraphics graphics, int x, int y, CompoundTag life) {
        int panelX = x + 54;
        int panelY = y + 76;
        int panelW = WINDOW_W - 108;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, 210);
        graphics.drawCenteredString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.life.ending_title"), x + 310, panelY + 15, -15256994);
        graphics.drawCenteredString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.life.ending." + life.getString("Ending")),
                x + 310, panelY + 39, -8773603);
        int leftX = panelX + 42;
        int valueY = panelY + 69;
        // Numeric summaries are formatted with grouping through drawSummary; the realm uses its
        // translated name instead.
        drawSummary(graphics, leftX, valueY, "age", life.getInt("Age"));
        drawSummaryComponent(graphics, leftX, valueY + 22, "highest_realm",
                realmName(life.getInt("HighestRealm")));
        drawSummary(graphics, leftX, valueY + 44, "wealth", life.getLong("Wealth"));
        drawSummary(graphics, leftX, valueY + 66, "score", life.getLong("Score"));
        drawSummary(graphics, leftX, valueY + 88, "insight_earned", life.getInt("InsightEarned"));
        // The footer asks for an inheritance choice until RewardClaimed is set, matching the
        // buttons built by initFinishedWidgets.
        graphics.drawCenteredString(font, Component.translatable(
                life.getBoolean("RewardClaimed")
                        ? "screen.immortal_cultivation_mod.life.reward_claimed"
                        : "screen.immortal_cultivation_mod.life.choose_inheritance"),
                x + 310, panelY + 181, -12895429);
    }

    private void drawSummary(GuiGraphics graphics, int x, int y, String key, long value) {
        drawSummaryComponent(graphics, x, y, key,
                Component.literal(String.format(Locale.ROOT, "%,d", value)));
    }

    private Component choiceLabel(CompoundTag choice) {
        Component label = Component.translatable(choice.getString("TextKey"));
        // Tag type 3 is an int. When the choice carries a Danger value, its translated level is
        // appended after a space.
        if (choice.contains("Danger", 3)) {
            label = label.copy().append(" ").append(Component.translatable(
                    "screen.immortal_cultivation_mod.life.danger." + choice.getInt("Danger")));
        }
        return label;
    }

    private void drawSummaryComponent(GuiGraphics graphics, int x, int y, String key, Component value) {
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.life.summary." + key, value), x, y, -14671840, false);
    }

    private void drawValue(GuiGraphics graphics, String key, int value, int x, int y) {
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.life." + key, value), x, y, -14671840, false);
    }

    private void drawDetailLine(GuiGraphics graphics, int x, int y, String key, Component value) {
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.life.detail." + key, value), x, y, -14671840, false);
    }

    private void drawLabel(GuiGraphics graphics, String key, int x, int y, int color) {
        graphics.drawString(font, Component.translatable(key), x, y, color, false);
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width,
            int color, int maximumLines) {
        // At most maximumLines wrapped lines are drawn, 13 px apart; the rest is dropped.
        List<FormattedCharSequence> lines = font.split(text, width);
        for (int i = 0; i < Math.min(maximumLines, lines.size()); i++) {
            graphics.drawString(font, lines.get(i), x, y + i * 13, color, false);
        }
    }

    private void drawCenteredWrapped(GuiGraphics graphics, Component text, int centerX,
            int y, int width, int color) {
        // No line limit here; lines are spaced 14 px apart and centered on centerX.
        List<FormattedCharSequence> lines = font.split(text, width);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawCenteredString(font, lines.get(i), centerX, y + i * 14, color);
        }
    }

    private void drawTrimmed(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        drawTrimmed(graphics, text, x, y, width, color, false);
    }

    private void drawTrimmed(GuiGraphics graphics, Component text, int x, int y, int width,
            int color, boolean shadow) {
        // Only the first wrapped line is drawn, so long text is cut at a wrap point without an
        // ellipsis.
        List<FormattedCharSequence> lines = font.split(text, width);
        if (!lines.isEmpty())
            graphics.drawString(font, lines.getFirst(), x, y, color, shadow);
    }

    private Component relationName(String relation) {
        String key = "screen.immortal_cultivation_mod.life.relation." + relation;
        // Without a translation, the raw relation id is shown with underscores turned into spaces,
        // so old_friend becomes old friend. An empty id becomes Unknown.
        if (I18n.exists(key))
            return Component.translatable(key);
        String readable = relation.replace('_', ' ').trim();
        if (readable.isEmpty())
            readable = "Unknown";
        return Component.literal(readable);
    }

    private Component realmName(int realm) {
        if (realm <= 0) {
            return Component.translatable("screen.immortal_cultivation_mod.life.realm.mortal");
        }
        // Realms come in groups of three stages. Realm 5 gives major 2, stage 1. The major is
        // capped at 9, so realm 30 gives major 9 with stage 2.
        int major = Math.min(9, ((realm - 1) / 3) + 1);
        int stage = Math.floorMod(realm - 1, 3);
        return Component.translatable("screen.immortal_cultivation_mod.life.realm." + major).append(" ")
                .append(Component.translatable("screen.immortal_cultivation_mod.life.stage." + stage));
    }

    private CompoundTag life() {
        return state.getCompound("LifeSimulation");
    }

    private boolean hasGeneratedLife(CompoundTag life) {
        // Type 8 is a string tag; a stored Name marks a generated life.
        return life.contains("Name", 8);
    }

    private boolean hasUpgrade(CompoundTag life, String id) {
        ListTag upgrades = life.getList("Upgrades", 8);
        for (int i = 0; i < upgrades.size(); i++) {
            if (id.equals(upgrades.getString(i)))
                return true;
        }
        return false;
    }

    private boolean canAct(CompoundTag life) {
        // Acting needs a running, living character with no pending event compound and at least one
        // annual action point.
        return life.getBoolean("Active") && life.getBoolean("Alive")
                && !life.contains("CurrentEvent", 10)
                && life.getInt("AnnualActionPoints") > 0;
    }

    /**
     * The shared check runs first, then per activity: work from age 12, cultivate and seclusion
     * need a realm above 0 and an active method, practice needs a realm above 0, and sect missions
     * need a sect other than none.
     */
    private boolean activityAvailable(CompoundTag life, String activity) {
        if (!canAct(life)) {
            return false;
        }
        return switch (activity) {
            case "work" -> life.getInt("Age") >= 12;
            case "cultivate", "seclusion" -> life.getInt("Realm") > 0
                    && !life.getString("ActiveMethod").isBlank();
            case "practice" -> life.getInt("Realm") > 0;
            case "sect_mission" -> !"none".equals(life.getString("Sect"));
            default -> true;
        };
    }

    private void clampScrolls() {
        CompoundTag life = life();
        ListTag history = life.getList("History", 10);
        // Same limits as the scroll handlers. With an empty list, every offset clamps to 0.
        historyScroll = Mth.clamp(historyScroll, 0, Math.max(0, history.size() - HISTORY_VISIBLE_LINES));
        ListTag relationships = life.getList("Relationships", 10);
        relationshipScroll = Mth.clamp(relationshipScroll, 0, Math.max(0, relationships.size() - 9));
        selectedRelationship = Mth.clamp(selectedRelationship, 0, Math.max(0, relationships.size() - 1));
    }

    private float uiScale() {
        // The fit factor divides the space left after MARGIN by the design size. At 854x480 it is
        // min(842/620, 468/390) = 1.2, so the scale stays at 0.82; at 500x300 it is 0.738. The 0.1
        // floor keeps the divisor used by the input conversions positive.
        float fit = Math.min((float) Math.max(1, width - MARGIN) / WINDOW_W,
                (float) Math.max(1, height - MARGIN) / WINDOW_H);
        return Math.max(0.1f, Math.min(DEFAULT_SCALE, fit));
    }

    private SystemWindowState.ContentLayout contentLayout(SystemWindowState window) {
        // Both windows map the same 620x390 design size into their current size.
        return window.contentLayout(WINDOW_W, WINDOW_H);
    }

    private void enableWindowScissor(GuiGraphics graphics, SystemWindowState window) {
        float scale = uiScale();
        // Scissor bounds are in unscaled GUI pixels, so window bounds are multiplied by the UI
        // scale. The start is floored and the end ceiled so partly covered edge pixels are kept.
        graphics.enableScissor(
                (int) Math.floor(window.x() * scale), (int) Math.floor(window.y() * scale),
                (int) Math.ceil((window.x() + window.width()) * scale),
                (int) Math.ceil((window.y() + window.renderedHeight()) * scale));
    }

    private void drawWindowTitle(GuiGraphics graphics, Component title, int windowX,
            int windowY, int windowWidth) {
        int textX = windowX + 13;
        int maximumWidth = Math.max(0, SystemGuiTextures.titleTextRight(windowX, windowWidth) - textX);
        String value = title.getString();
        String visible = font.plainSubstrByWidth(value, maximumWidth);
        // An ellipsis is added only when there is room for it; narrower titles are simply cut.
        if (!visible.equals(value) && maximumWidth > font.width("...")) {
            visible = font.plainSubstrByWidth(value,
                    maximumWidth - font.width("...")) + "...";
        }
        graphics.drawString(font, visible, textX, windowY + 13, -1, true);
    }

    private void drawMainTitleDetails(GuiGraphics graphics, CompoundTag life, int x, int y) {
        Component title = Component.translatable("system.immortal_cultivation_mod.life_simulation");
        Component attempts = Component.translatable("screen.immortal_cultivation_mod.life.attempts",
                life.getInt("Attempts"), 3);
        Component insight = Component.translatable("screen.immortal_cultivation_mod.life.insight", life.getInt("Insight"));
        int right = SystemGuiTextures.titleTextRight(x, windowState.width()) - 4;
        // titleRight is where the title text ends, plus 10 px. Insight is right-aligned, and
        // attempts sit 12 px to its left; both are drawn only if attempts would not overlap the
        // title.
        int titleRight = x + 13 + Math.min(font.width(title),
                Math.max(0, right - (x + 13))) + 10;
        int insightX = right - font.width(insight);
        int attemptsX = insightX - 12 - font.width(attempts);
        if (attemptsX >= titleRight) {
            graphics.drawString(font, attempts, attemptsX, y + 14, -1, true);
            graphics.drawString(font, insight, insightX, y + 14, -1, true);
        } else {
            // Not enough room for both: show only the attempts counter
            int compactX = right - font.width(attempts);
            if (compactX >= titleRight) {
                graphics.drawString(font, attempts, compactX, y + 14, -1, true);
            }
        }
    }

    private int desktopWidth() {
        // Desktop size in UI units, never smaller than the design size. A screen 854 wide at scale
        // 0.82 gives 1041.
        return Math.max(WINDOW_W, (int) Math.floor(width / uiScale()));
    }

    private int desktopHeight() {
        return Math.max(WINDOW_H, (int) Math.floor(height / uiScale()));
    }

    private double uiMouseX(double mouseX) {
        // Inverse of the pose scale applied in render. Every input handler converts with these
        // before hit testing.
        return mouseX / uiScale();
    }

    private double uiMouseY(double mouseY) {
        return mouseY / uiScale();
    }

    /**
     * Main window position in UI units, used as the origin for all main-window design offsets.
     */
    private int left() { return windowState.x(); }
    private int top() { return windowState.y(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        mouseX = uiMouseX(mouseX);
        mouseY = uiMouseY(mouseY);
        // The window under the cursor gets the click. Clicks outside both windows are not
        // consumed.
        WindowLayer clickedWindow = windowAt(mouseX, mouseY);
        if (clickedWindow == null) {
            return false;
        }
        if (clickedWindow == WindowLayer.DETACHED) {
            // Clicking a window brings it to the front, both for drawing and for later hit tests.
            detachedOnTop = true;
            return mouseClickedDetached(mouseX, mouseY, button);
        }
        if (detachedWindow != null) {
            detachedOnTop = false;
        }
        return mouseClickedMain(mouseX, mouseY, button);
    }

    private boolean mouseClickedMain(double mouseX, double mouseY, int button) {
        // Title-bar controls are checked before dragging, so pressing them never starts a drag.
        if (button == 0 && SystemGuiTextures.isOverClose(
                mouseX, mouseY, left(), top(), windowState.width())) {
            onClose();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMinimize(
                mouseX, mouseY, left(), top(), windowState.width())) {
            windowState.toggleMinimize();
            // Minimize and maximize change the layout, so buttons are rebuilt with new bounds.
            rebuildWidgets();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMaximize(
                mouseX, mouseY, left(), top(), windowState.width())) {
            windowState.toggleMaximize(desktopWidth(), desktopHeight());
            rebuildWidgets();
            return true;
        }
        // beginDrag decides whether the press starts a move or a resize; when it does, the click
        // is consumed.
        if (windowState.beginDrag(mouseX, mouseY, button, desktopWidth(), desktopHeight())) {
            return true;
        }
        if (windowState.isMinimized()) {
            return false;
        }
        // Double-clicking a tab detaches it into its own window (or docks it back)
        if (button == 0) {
            // Double-click detection runs before the buttons see the click. The first click
            // selects the tab through its button. A second click within 350 ms toggles detachment
            // and is consumed, and the timer is reset so a third click starts a new pair.
            Tab clickedTab = tabAt(mouseX, mouseY);
            if (clickedTab != null) {
                long now = System.currentTimeMillis();
                if (clickedTab == lastClickedTab
                        && now - lastTabClickMillis <= 350L) {
                    toggleDetached(clickedTab);
                    lastClickedTab = null;
                    lastTabClickMillis = 0L;
                    return true;
                }
                lastClickedTab = clickedTab;
                lastTabClickMillis = now;
            }
        }
        // Only main-window buttons can receive this click.
        if (clickButtonLayer(WindowLayer.MAIN, mouseX, mouseY, button)) {
            return true;
        }
        // Relationship rows are drawn rather than built as buttons, so a click on a row is
        // resolved here after the buttons have had their chance.
        if (button == 0 && selectedTab == Tab.RELATIONSHIPS
                && selectRelationshipAt(mouseX, mouseY, windowState)) {
            return true;
        }
        return false;
    }

    private boolean mouseClickedDetached(double mouseX, double mouseY, int button) {
        if (detachedWindow == null || detachedTab == null) {
            return false;
        }
        if (button == 0 && SystemGuiTextures.isOverClose(
                mouseX, mouseY, detachedWindow.x(), detachedWindow.y(), detachedWindow.width())) {
            // Closing the detached window docks its tab back rather than closing the screen.
            redockTab();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMinimize(
                mouseX, mouseY, detachedWindow.x(), detachedWindow.y(), detachedWindow.width())) {
            detachedWindow.toggleMinimize();
            rebuildWidgets();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMaximize(
                mouseX, mouseY, detachedWindow.x(), detachedWindow.y(), detachedWindow.width())) {
            detachedWindow.toggleMaximize(desktopWidth(), desktopHeight());
            rebuildWidgets();
            return true;
        }
        if (detachedWindow.beginDrag(mouseX, mouseY, button, desktopWidth(), desktopHeight())) {
            return true;
        }
        if (detachedWindow.isMinimized()) {
            return false;
        }
        if (clickButtonLayer(WindowLayer.DETACHED, mouseX, mouseY, button)) {
            return true;
        }
        // Same row picking as the main window, measured against the detached window's position.
        return button == 0 && detachedTab == Tab.RELATIONSHIPS
                && selectRelationshipAt(mouseX, mouseY, detachedWindow);
    }

    private boolean clickButtonLayer(WindowLayer layer, double mouseX, double mouseY, int button) {
        // Hiding the other layer's buttons stops the base screen from dispatching this click to a
        // button of the other window. The finally block restores them even if a handler throws.
        setButtonLayerVisibility(layer);
        try {
            return super.mouseClicked(mouseX, mouseY, button);
        } finally {
            restoreButtonVisibility();
        }
    }

    private WindowLayer windowAt(double mouseX, double mouseY) {
        boolean overMain = windowState.contains(mouseX, mouseY);
        // The detached window counts only while a life is generated, active and not finished;
        // otherwise every click goes to the main window.
        boolean overDetached = hasVisibleDetachedWindow() && detachedWindow.contains(mouseX, mouseY);
        if (detachedOnTop) {
            if (overDetached) {
                return WindowLayer.DETACHED;
            }
            return overMain ? WindowLayer.MAIN : null;
        }
        if (overMain) {
            return WindowLayer.MAIN;
        }
        return overDetached ? WindowLayer.DETACHED : null;
    }

    private boolean hasVisibleDetachedWindow() {
        CompoundTag life = life();
        return detachedWindow != null && detachedTab != null
                && hasGeneratedLife(life)
                && life.getBoolean("Active")
                && !life.getBoolean("Finished");
    }

    private Tab tabAt(double mouseX, double mouseY) {
        // Converts to design space and repeats the tab geometry from initMainWindowWidgets. Clicks
        // in the 3-px gaps between tabs return null.
        SystemWindowState.ContentLayout layout = contentLayout(windowState);
        mouseX = layout.virtualX(mouseX);
        mouseY = layout.virtualY(mouseY);
        int firstX = left() + 19;
        int tabY = top() + 42;
        if (mouseY < tabY || mouseY >= tabY + 19) {
            return null;
        }
        for (int i = 0; i < Tab.values().length; i++) {
            int tabX = firstX + i * TAB_STEP;
            if (mouseX >= tabX && mouseX < tabX + TAB_WIDTH) {
                return Tab.values()[i];
            }
        }
        return null;
    }

    private void toggleDetached(Tab tab) {
        // Double-clicking the detached tab docks it. Any other tab replaces the current detached
        // one with a fresh window placed beside the main window.
        if (detachedTab == tab) {
            redockTab();
        } else {
            detachedTab = tab;
            detachedWindow = new SystemWindowState(WINDOW_W, WINDOW_H);
            detachedOnTop = true;
            detachedWindow.placeNextTo(windowState, desktopWidth(), desktopHeight());
            // The main window must not show the detached tab, so it switches to the first other
            // tab in declaration order: LIFE, or RELATIONSHIPS when LIFE is detached.
            if (selectedTab == tab) {
                for (Tab candidate : Tab.values()) {
                    if (candidate != tab) {
                        selectedTab = candidate;
                        break;
                    }
                }
            }
            rebuildWidgets();
        }
    }

    private void redockTab() {
        if (detachedTab != null) {
            // The docked tab becomes the main window's tab, so its content stays in view.
            selectedTab = detachedTab;
        }
        detachedTab = null;
        detachedWindow = null;
        rebuildWidgets();
    }

    private boolean selectRelationshipAt(double mouseX, double mouseY, SystemWindowState window) {
        SystemWindowState.ContentLayout layout = contentLayout(window);
        mouseX = layout.virtualX(mouseX);
        mouseY = layout.virtualY(mouseY);
        int x = window.x();
        int y = window.y();
        int listX = x + 24;
        int listY = y + CONTENT_Y + 8;
        // The hit area matches the drawn rows: it starts at x+24, spans 620-276 = 344 px, and is
        // 252 px tall, nine rows of 28. A click 60 px below the list top picks row 2.
        if (mouseX < listX || mouseX >= listX + WINDOW_W - 276
                || mouseY < listY || mouseY >= listY + 252) {
            return false;
        }
        int row = (int) ((mouseY - listY) / 28D);
        int index = relationshipScroll + row;
        // Rows past the end of the list are empty space and leave the selection unchanged.
        if (index >= life().getList("Relationships", 10).size())
            return false;
        selectedRelationship = index;
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = uiMouseX(mouseX);
        mouseY = uiMouseY(mouseY);
        WindowLayer scrollWindow = windowAt(mouseX, mouseY);
        if (scrollWindow == null) {
            return false;
        }
        // Each scrollable tab moves its offset one row per wheel event, by the sign of scrollY:
        // positive scrolls up. Offsets are clamped to the list size minus the visible rows.
        Tab scrollTab = scrollWindow == WindowLayer.DETACHED ? detachedTab : selectedTab;
        if (scrollTab == Tab.RECORD) {
            int maximum = Math.max(0, life().getList("History", 10).size() - HISTORY_VISIBLE_LINES);
            historyScroll = Mth.clamp(historyScroll - (int) Math.signum(scrollY), 0, maximum);
            return true;
        }
        if (scrollTab == Tab.RELATIONSHIPS) {
            int maximum = Math.max(0, life().getList("Relationships", 10).size() - 9);
            relationshipScroll = Mth.clamp(relationshipScroll - (int) Math.signum(scrollY), 0, maximum);
            return true;
        }
        if (scrollTab == Tab.CULTIVATION) {
            int maximum = Math.max(0, life().getList("DiscoveredSpells", 8).size() - 4);
            cultivationScroll = Mth.clamp(cultivationScroll - (int) Math.signum(scrollY), 0, maximum);
            return true;
        }
        if (scrollTab == Tab.ASSETS) {
            int maximum = Math.max(0, life().getList("Inventory", 10).size() - 6);
            assetScroll = Mth.clamp(assetScroll - (int) Math.signum(scrollY), 0, maximum);
            return true;
        }
        // Other tabs pass the scroll only to the buttons of the hovered window.
        setButtonLayerVisibility(scrollWindow);
        try {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        } finally {
            restoreButtonVisibility();
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release first ends any drag, the detached window's before the main one's, before it
        // reaches the widgets.
        if (detachedWindow != null && detachedWindow.isDragging()) {
            detachedWindow.endDrag();
            return true;
        }
        if (windowState.isDragging()) {
            windowState.endDrag();
            return true;
        }
        return super.mouseReleased(uiMouseX(mouseX), uiMouseY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        double scaledMouseX = uiMouseX(mouseX);
        double scaledMouseY = uiMouseY(mouseY);
        // dragTo returns true while this window is being moved or resized. Buttons are rebuilt on
        // each step because their bounds were fixed in addWindowButton.
        if (detachedWindow != null && button == 0
                && detachedWindow.dragTo(scaledMouseX, scaledMouseY, desktopWidth(), desktopHeight())) {
            rebuildWidgets();
            return true;
        }
        if (button == 0 && windowState.dragTo(
                scaledMouseX, scaledMouseY, desktopWidth(), desktopHeight())) {
            rebuildWidgets();
            return true;
        }
        float scale = uiScale();
        // Drag deltas are scaled like positions, so widgets see movement in UI units.
        return super.mouseDragged(scaledMouseX, scaledMouseY, button,
                dragX / scale, dragY / scale);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(uiMouseX(mouseX), uiMouseY(mouseY));
    }

    @Override
    public void removed() {
        // The server is told the screen closed only while both the client and its player exist.
        if (minecraft != null && minecraft.player != null)
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClose());
        super.removed();
    }

    /**
     * super.render runs once per window layer each frame. Leaving this empty stops it from
     * painting a background over the window drawn before it.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Identifies which window owns a button, a click or a scroll.
     */
    private enum WindowLayer { MAIN, DETACHED }
}
