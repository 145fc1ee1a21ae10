/*
 * Client-side screen for a ship core container. It draws a sidebar of tab buttons, a content
 * panel, a core/flight panel, a bottom action bar and the slot frames, and it turns button presses
 * and typed coordinates into serverbound payloads. The flags showHull and showNavigation pick what
 * the content panel shows. The sidebar buttons set these flags, refreshButtons can clear them, and
 * renderBg and renderLabels read them. init creates every widget and then calls refreshButtons
 * once; after that, containerTick calls refreshButtons every tick so labels, visibility and
 * enabled states follow the menu's synced state.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LingzhouCoreScreen extends AbstractContainerScreen<LingzhouCoreMenu> {
    /**
     * Every translation key in this screen is built by appending a suffix to this prefix, so
     * renaming it changes every looked-up key.
     */
    private static final String PREFIX = "screen.immortal_cultivation_mod.lingzhou.";
    private static final int SIDEBAR_X = 8;
    private static final int SIDEBAR_WIDTH = 96;
    /**
     * Works out to 8 + 96 + 6 = 110, the left edge of the header and title area just right of the
     * sidebar.
     */
    private static final int CONTENT_X = SIDEBAR_X + SIDEBAR_WIDTH + 6;
    /**
     * Right edge of the header band; the header centre 301 used for the title and ornaments is the
     * midpoint of 110 and 492.
     */
    private static final int CONTENT_RIGHT = 492;
    private static final int INK = 0xFF32291F;
    private static final int MUTED_INK = 0xFF6B5941;
    private static final int PANEL_BORDER = 0xFF8B7859;
    private static final int PANEL_LIGHT = 0xEDE8DCC4;
    private static final int PANEL_HEADER = 0xBFD6C5A5;
    private static final int SIDEBAR = 0xF21D1A16;
    private static final int SIDEBAR_RAISED = 0xF2353027;
    private static final int GOLD = 0xFFD6AA43;
    private static final int GREEN = 0xFF527B37;
    private static final int CYAN = 0xFF3E837B;
    private static final int RED = 0xFF9E3028;

    private Button primary;
    private Button secondary;
    private Button minimize;
    private Button overview;
    private Button navigation;
    private Button permissions;
    private Button hull;
    private Button settings;
    private Button controlMode;
    private Button routeStart;
    private Button routeCancel;
    private EditBox routeX;
    private EditBox routeY;
    private EditBox routeZ;
    /**
     * showHull and showNavigation are never both true. Each button handler sets one of them and
     * clears the other, and refreshButtons only ever clears them. When both are false, the
     * overview content is shown.
     */
    private boolean showHull;
    private boolean showNavigation;
    /**
     * An empty component means no error; renderNavigation draws this only when its string is
     * non-empty.
     */
    private Component routeError = Component.empty();

    /**
     * renderLabels draws the inventory title centred at x 295 and uses only inventoryLabelY from
     * these values. The title label fields only supply the vertical position of the centred
     * management title.
     */
    public LingzhouCoreScreen(LingzhouCoreMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = LingzhouCoreMenu.IMAGE_WIDTH;
        this.imageHeight = LingzhouCoreMenu.IMAGE_HEIGHT;
        this.inventoryLabelX = 214;
        this.inventoryLabelY = 238;
        this.titleLabelX = CONTENT_X;
        this.titleLabelY = 17;
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos, which every widget position below is offset by,
        // so it must run before any widget is created.
        super.init();

        // The sidebar buttons pass true for the navigation style, which draws a diamond icon.
        // Their supplier decides the selected highlight each frame; overview counts as selected
        // when neither view flag is set.
        overview = addReferenceButton(14, 43, 84, 22, button -> {
            showHull = false;
            showNavigation = false;
        }, true, () -> !showHull && !showNavigation);
        overview.setMessage(Component.translatable(PREFIX + "overview"));

        hull = addReferenceButton(14, 67, 84, 22, button -> {
            showHull = true;
            showNavigation = false;
        }, true, () -> showHull);
        hull.setMessage(Component.translatable(PREFIX + "hull_info"));

        navigation = addReferenceButton(14, 91, 84, 22, button -> openNavigation(),
                true, () -> showNavigation);
        navigation.setMessage(Component.translatable(PREFIX + "autopilot"));

        // These three buttons only send numeric action codes to the server, and their suppliers
        // always return false so they never look selected. Their labels are filled in by
        // refreshButtons because they are created with an empty message.
        permissions = addReferenceButton(14, 119, 84, 22,
                button -> sendAction(6), true, () -> false);
        settings = addReferenceButton(14, 143, 84, 22, button -> sendAction(5),
                true, () -> false);
        controlMode = addReferenceButton(14, 167, 84, 22,
                button -> sendAction(7), true, () -> false);
        // The boxes are 64 pixels wide at x 122, 196 and 270. The axis letters in renderNavigation
        // are centred at x + 32 (154, 228, 302) so they sit over each box.
        routeX = addCoordinateBox(122, 93, "X");
        routeY = addCoordinateBox(196, 93, "Y");
        routeZ = addCoordinateBox(270, 93, "Z");
        routeStart = addReferenceButton(122, 122, 102, 22, button -> submitAutopilot(), false, () -> false);
        routeStart.setMessage(Component.translatable(PREFIX + "autopilot_start"));
        routeCancel = addReferenceButton(234, 122, 102, 22, button -> cancelAutopilot(), false, () -> false);
        routeCancel.setMessage(Component.translatable(PREFIX + "autopilot_cancel"));

        // The action code depends on state at press time: 1 while active, otherwise 0. The
        // secondary button sends 4 while unactivated, otherwise 2. Its label is set separately in
        // refreshButtons.
        primary = addReferenceButton(114, 209, 118, 22,
                button -> sendAction(menu.isActive() ? 1 : 0), false, () -> false);

        secondary = addReferenceButton(238, 209, 118, 22,
                button -> sendAction(menu.isUnactivated() ? 4 : 2), false, () -> false);

        minimize = addReferenceButton(362, 209, 124, 22,
                button -> sendAction(3), false, () -> false);

        Button close = addReferenceButton(472, 11, 20, 20, button -> onClose(), false, () -> false);
        close.setMessage(Component.literal("X"));

        // Run once here so labels and visibility are correct on the first frame, before the first
        // containerTick.
        refreshButtons();
    }

    /**
     * The limit of 11 characters fits the longest int text, "-2147483648". The filter rejects any
     * edit whose resulting text would not parse, so "12a" or an overflowing "99999999999" cannot
     * be typed.
     */
    private EditBox addCoordinateBox(int x, int y, String axis) {
        EditBox box = new EditBox(font, leftPos + x, topPos + y, 64, 20,
                Component.translatable(PREFIX + "autopilot_coordinate", axis));
        box.setMaxLength(11);
        box.setFilter(LingzhouCoreScreen::validCoordinateInput);
        box.setHint(Component.literal(axis));
        box.setTextColor(INK);
        box.setTextColorUneditable(MUTED_INK);
        return addRenderableWidget(box);
    }

    /**
     * Takes coordinates relative to the panel and converts them to screen coordinates. The button
     * is registered as a renderable widget, so it receives clicks and draws through
     * ReferenceButton.renderWidget.
     */
    private Button addReferenceButton(int x, int y, int width, int height, Button.OnPress action,
            boolean navigation, BooleanSupplier selected) {
        return addRenderableWidget(new ReferenceButton(leftPos + x, topPos + y, width, height,
                Component.empty(), action, navigation, selected));
    }

    private static void sendAction(int action) {
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundCoreAction(action));
    }

    /**
     * If autopilot is running, the boxes are prefilled with the current target. Otherwise whatever
     * text was last typed is left in place; any earlier error message is cleared.
     */
    private void openNavigation() {
        showHull = false;
        showNavigation = true;
        routeError = Component.empty();
        if (menu.autopilotActive()) {
            routeX.setValue(Integer.toString(menu.autopilotTargetX()));
            routeY.setValue(Integer.toString(menu.autopilotTargetY()));
            routeZ.setValue(Integer.toString(menu.autopilotTargetZ()));
        }
    }

    /**
     * All three values must parse before anything is sent. The input filter still allows an empty
     * box or a lone "-", and parseInt rejects both, so for example Y = "-" lands in the catch and
     * shows the invalid message without sending a packet.
     */
    private void submitAutopilot() {
        try {
            int x = Integer.parseInt(routeX.getValue().trim());
            int y = Integer.parseInt(routeY.getValue().trim());
            int z = Integer.parseInt(routeZ.getValue().trim());
            routeError = Component.empty();
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAutopilotTarget(x, y, z, false));
        } catch (NumberFormatException ignored) {
            routeError = Component.translatable(PREFIX + "autopilot_invalid");
        }
    }

    /**
     * Sends the same target payload with zero coordinates and the final flag set to true; the
     * coordinates carry no meaning in this call.
     */
    private void cancelAutopilot() {
        routeError = Component.empty();
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAutopilotTarget(0, 0, 0, true));
    }

    /**
     * Receives the whole text the box would hold after the edit. Empty and "-" are let through so
     * a negative number can be typed one character at a time; anything else must parse as an int.
     */
    private static boolean validCoordinateInput(String value) {
        if (value.isEmpty() || "-".equals(value)) {
            return true;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * containerTick can call this before init has built the widgets, so it returns until primary
     * exists; primary is assigned in the same init run as every other widget used below.
     */
    private void refreshButtons() {
        if (primary == null) {
            return;
        }

        // The hull view is unavailable while falling, and navigation only applies to an active ship.
        if (menu.isFalling()) {
            showHull = false;
        }
        if (!menu.isActive()) {
            showNavigation = false;
        }

        // While falling, the secondary button is hidden and primary moves right into the secondary
        // button's slot at x 238.
        primary.setX(leftPos + (menu.isFalling() ? 238 : 114));
        // The branches are checked in order, so an active state takes precedence over the anchored
        // and falling labels if several menu flags were set at once.
        if (menu.isActive()) {
            primary.setMessage(Component.translatable(PREFIX + "anchor"));
            // Anchoring is disabled while the ship reports movement.
            primary.active = !menu.moving();
        } else if (menu.isAnchored()) {
            primary.setMessage(Component.translatable(PREFIX + "unanchor"));
            primary.active = true;
        } else if (menu.isFalling()) {
            primary.setMessage(Component.translatable(PREFIX + "emergency_reactivate"));
            primary.active = true;
        } else {
            primary.setMessage(Component.translatable(PREFIX + "activate"));
            primary.active = true;
        }
        primary.visible = true;

        secondary.visible = !menu.isFalling();
        secondary.active = true;
        secondary.setMessage(Component.translatable(PREFIX + (menu.isUnactivated() ? "detect" : "deactivate")));

        minimize.setMessage(Component.translatable(PREFIX + "minimize"));
        // Minimize is visible only when active or anchored, and it is disabled only in the
        // active-and-moving case.
        minimize.visible = menu.isActive() || menu.isAnchored();
        minimize.active = !menu.isActive() || !menu.moving();

        overview.visible = !menu.isFalling();
        hull.visible = !menu.isFalling();
        navigation.visible = menu.isActive();
        permissions.setMessage(Component.translatable(PREFIX
                + (menu.publicAccess() ? "permission_public" : "permission_private")));
        permissions.visible = !menu.isFalling();
        settings.setMessage(Component.translatable(PREFIX + (menu.rangeVisible() ? "hide_range" : "show_range")));
        // The range toggle is shown only while unactivated or anchored.
        settings.visible = menu.isUnactivated() || menu.isAnchored();

        // The same mode key picks both the button label and its tooltip text, so both must exist
        // under the control and control_tooltip key groups.
        String controlKey = LingzhouShipEntity.controlModeKey(menu.controlMode());
        controlMode.setMessage(Component.translatable(PREFIX + "control_button",
                Component.translatable(PREFIX + "control." + controlKey)));
        controlMode.setTooltip(Tooltip.create(Component.translatable(PREFIX
                + "control_tooltip." + controlKey)));
        controlMode.visible = !menu.isFalling();
        controlMode.active = true;

        // Hidden route boxes are also made non-editable and lose focus. That stops keystrokes from
        // editing invisible fields and keeps keyPressed from submitting through a hidden box.
        boolean routeVisible = showNavigation && menu.isActive();
        routeX.visible = routeVisible;
        routeY.visible = routeVisible;
        routeZ.visible = routeVisible;
        routeX.setEditable(routeVisible);
        routeY.setEditable(routeVisible);
        routeZ.setEditable(routeVisible);
        routeStart.visible = routeVisible;
        routeStart.active = routeVisible;
        routeCancel.visible = routeVisible;
        routeCancel.active = routeVisible && menu.autopilotActive();
        if (!routeVisible) {
            routeX.setFocused(false);
            routeY.setFocused(false);
            routeZ.setFocused(false);
        }
    }

    /**
     * Re-syncs every widget with the menu state once per client tick; menu data can change without
     * any interaction on this screen.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        refreshButtons();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationGuiTextures.drawLandscape(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0x38FFF7E3);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF3D3428);
        graphics.renderOutline(leftPos + 2, topPos + 2, imageWidth - 4, imageHeight - 4, PANEL_BORDER);
        drawCornerBrackets(graphics);

        graphics.fill(leftPos + SIDEBAR_X, topPos + 8, leftPos + SIDEBAR_X + SIDEBAR_WIDTH,
                topPos + imageHeight - 8, SIDEBAR);
        graphics.renderOutline(leftPos + SIDEBAR_X, topPos + 8, SIDEBAR_WIDTH, imageHeight - 16, 0xFF635640);
        graphics.fill(leftPos + SIDEBAR_X + 4, topPos + 10, leftPos + SIDEBAR_X + SIDEBAR_WIDTH - 4,
                topPos + 36, SIDEBAR_RAISED);
        graphics.renderOutline(leftPos + SIDEBAR_X + 4, topPos + 10, SIDEBAR_WIDTH - 8, 26, 0xFF4E4638);

        graphics.fill(leftPos + CONTENT_X + 2, topPos + 10, leftPos + CONTENT_RIGHT + 2, topPos + 38, 0x553B3023);
        graphics.fill(leftPos + CONTENT_X, topPos + 8, leftPos + CONTENT_RIGHT, topPos + 36, 0xEADDCBAC);
        graphics.renderOutline(leftPos + CONTENT_X, topPos + 8, CONTENT_RIGHT - CONTENT_X, 28, PANEL_BORDER);
        drawHeaderOrnaments(graphics);

        // The panels are the left content panel, the right core/flight panel, the bottom action
        // bar behind the three action buttons, and the player inventory panel.
        drawPaperPanel(graphics, leftPos + 114, topPos + 46, 230, 155);
        drawPaperPanel(graphics, leftPos + 350, topPos + 46, 142, 155);
        drawPaperPanel(graphics, leftPos + 108, topPos + 206, 384, 29);
        drawInventoryPanel(graphics, leftPos + 204, topPos + 236, 182, 91);
        // The state colour tints the vertical accent strips on both panels and the core glyph, so
        // the whole screen changes hue with the ship state.
        int accent = stateColor();
        graphics.fill(leftPos + 115, topPos + 47, leftPos + 118, topPos + 200, accent);
        graphics.fill(leftPos + 351, topPos + 47, leftPos + 354, topPos + 200, accent);
        drawTelemetryRows(graphics);
        drawCoreGlyph(graphics, leftPos + 478, topPos + 55, accent);
        // The schematic is skipped while falling, even if showHull is still set before the next
        // tick clears it.
        if (showHull && !menu.isFalling()) {
            drawHullSchematic(graphics);
        }

        drawSidebarDecoration(graphics);
        drawEnergyBar(graphics);
        drawCoreSlots(graphics);
        drawInventorySlots(graphics);
    }

    /**
     * Draws a shadow offset by 2 pixels, the body, an outline, an 18-pixel header strip and a
     * separator line under it. Section titles at y offset 6 inside a panel land in that strip.
     */
    private static void drawPaperPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x + 2, y + 2, x + width + 2, y + height + 2, 0x44382E22);
        graphics.fill(x, y, x + width, y + height, PANEL_LIGHT);
        graphics.renderOutline(x, y, width, height, PANEL_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 18, PANEL_HEADER);
        graphics.hLine(x + 1, x + width - 2, y + 18, 0xFFB7A482);
    }

    private static void drawInventoryPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x + 2, y + 2, x + width + 2, y + height + 2, 0x44382E22);
        graphics.fill(x, y, x + width, y + height, PANEL_LIGHT);
        graphics.renderOutline(x, y, width, height, PANEL_BORDER);
    }

    /**
     * Draws a 14-pixel L-shaped bracket at each corner of the frame, inset 5 pixels from the panel
     * edge on the left and top and 6 on the right and bottom.
     */
    private void drawCornerBrackets(GuiGraphics graphics) {
        int left = leftPos + 5;
        int right = leftPos + imageWidth - 6;
        int top = topPos + 5;
        int bottom = topPos + imageHeight - 6;
        int color = 0xFFAA9062;
        graphics.hLine(left, left + 14, top, color);
        graphics.vLine(left, top, top + 14, color);
        graphics.hLine(right - 14, right, top, color);
        graphics.vLine(right, top, top + 14, color);
        graphics.hLine(left, left + 14, bottom, color);
        graphics.vLine(left, bottom - 14, bottom, color);
        graphics.hLine(right - 14, right, bottom, color);
        graphics.vLine(right, bottom - 14, bottom, color);
    }

    /**
     * The two rules stop 92 pixels either side of the centre at 301, leaving a gap for the centred
     * management title drawn in renderLabels.
     */
    private void drawHeaderOrnaments(GuiGraphics graphics) {
        int center = leftPos + 301;
        int y = topPos + 22;
        graphics.hLine(leftPos + CONTENT_X + 18, center - 92, y, 0x99776442);
        graphics.hLine(center + 92, leftPos + CONTENT_RIGHT - 18, y, 0x99776442);
        drawDiamond(graphics, leftPos + CONTENT_X + 12, y, 4, GOLD);
        drawDiamond(graphics, leftPos + CONTENT_RIGHT - 12, y, 4, GOLD);
    }

    /**
     * Five 14-pixel rows starting at y 135 sit behind the five lines that renderCoreAndFlight
     * draws at y 139 to 195. Every even row gets a faint fill, and every row gets a divider.
     */
    private void drawTelemetryRows(GuiGraphics graphics) {
        int x = leftPos + 358;
        int right = leftPos + 484;
        for (int row = 0; row < 5; row++) {
            int y = topPos + 135 + row * 14;
            if ((row & 1) == 0) {
                graphics.fill(x, y - 2, right, y + 11, 0x18715E42);
            }
            graphics.hLine(x, right, y + 11, 0x337B684A);
        }
    }

    /**
     * Three nested diamonds (radius 8, 6 and 3) with a 3-pixel square at the centre; only the
     * inner diamond uses the state colour.
     */
    private void drawCoreGlyph(GuiGraphics graphics, int centerX, int centerY, int color) {
        drawDiamond(graphics, centerX, centerY, 8, 0xFF594A34);
        drawDiamond(graphics, centerX, centerY, 6, GOLD);
        drawDiamond(graphics, centerX, centerY, 3, color);
        graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, 0xFFF6EBC7);
    }

    /**
     * Builds the diamond from horizontal lines, one per row. Each row spans centerX ± (radius -
     * |offset|), so radius 4 gives 9 rows whose half-width grows from 0 to 4 and back.
     */
    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int offset = -radius; offset <= radius; offset++) {
            int half = radius - Math.abs(offset);
            graphics.hLine(centerX - half, centerX + half, centerY + offset, color);
        }
    }

    /**
     * Scales the hull to the box by its largest dimension, with max kept at least 1 so an all-zero
     * hull avoids division by zero. For example, hull 20 × 10 × 40 gives max 40, a width of
     * max(42, 20 * 168 / 40 = 84) = 84 and a height of max(10, 10 * 25 / 40 = 6) = 10.
     */
    private void drawHullSchematic(GuiGraphics graphics) {
        int x = leftPos + 122;
        int y = topPos + 151;
        int width = 214;
        int height = 38;
        graphics.fill(x, y, x + width, y + height, 0x34251F19);
        graphics.renderOutline(x, y, width, height, 0x88735F43);

        int max = Math.max(1, Math.max(menu.hullX(), Math.max(menu.hullY(), menu.hullZ())));
        int hullWidth = Math.max(42, menu.hullX() * 168 / max);
        int hullHeight = Math.max(10, menu.hullY() * 25 / max);
        int centerX = x + width / 2;
        int baseY = y + height - 8;
        int left = centerX - hullWidth / 2;
        int right = centerX + hullWidth / 2;
        graphics.hLine(left + 6, right - 6, baseY, 0xFF4E6E51);
        graphics.hLine(left + 3, right - 3, baseY - 1, 0xFF66845D);
        graphics.hLine(left, right, baseY - 2, 0xFF8A704B);

        // Each layer is inset 2 more pixels per side but never more than a third of the width, so
        // the stack narrows upward into a tapered shape. Every fourth layer uses a lighter colour.
        for (int layer = 1; layer <= hullHeight; layer++) {
            int inset = Math.min(hullWidth / 3, layer * 2);
            graphics.hLine(left + inset, right - inset, baseY - 2 - layer,
                    layer % 4 == 0 ? 0xFF9A8157 : 0xFF705E43);
        }
        // A mast and a state-coloured diamond are drawn directly above the top layer, so they rise
        // with the computed hullHeight.
        graphics.vLine(centerX, baseY - hullHeight - 9, baseY - hullHeight, GOLD);
        drawDiamond(graphics, centerX, baseY - hullHeight - 11, 3, stateColor());
    }

    /**
     * Draws the framed emblem near the sidebar bottom and a small lamp square. Both use the state
     * colour; the lamp sits left of the sidebar state label.
     */
    private void drawSidebarDecoration(GuiGraphics graphics) {
        int center = leftPos + SIDEBAR_X + SIDEBAR_WIDTH / 2;
        int y = topPos + 205;
        graphics.renderOutline(center - 13, y - 7, 27, 27, 0xFF66563E);
        drawDiamond(graphics, center, y + 6, 9, 0xFF4B402F);
        drawDiamond(graphics, center, y + 6, 6, GOLD);
        drawDiamond(graphics, center, y + 6, 3, stateColor());
        graphics.hLine(center - 23, center - 14, y + 6, 0xFF766143);
        graphics.hLine(center + 14, center + 23, y + 6, 0xFF766143);

        int lamp = stateColor();
        graphics.fill(leftPos + 22, topPos + 237, leftPos + 30, topPos + 245, 0xFF0D0C0A);
        graphics.fill(leftPos + 24, topPos + 239, leftPos + 28, topPos + 243, lamp);
    }

    /**
     * The inner fill area is width - 8 = 118 pixels. For stored 300 out of capacity 1200, the
     * ratio is 0.25 and the fill is round(29.5) = 30 pixels; the ratio is clamped to 1 so
     * overfilled storage never spills past the frame.
     */
    private void drawEnergyBar(GuiGraphics graphics) {
        int x = leftPos + 358;
        int y = topPos + 120;
        int width = 126;
        CultivationGuiTextures.drawProgressFrame(graphics, x, y, width, 12);
        graphics.fill(x + 4, y + 4, x + width - 4, y + 8, 0xFF24231F);

        int filled = menu.infiniteFuel()
                ? width - 8
                : (int) Math.round((width - 8) * Math.min(1.0D,
                        (double) menu.storedEnergy() / menu.energyCapacity()));
        // Falling always shows the warning colour. Otherwise, energy below one fifth of capacity
        // (stored * 5 < capacity, e.g. 200 * 5 < 1200) shows amber, and anything else shows cyan.
        int energyColor = menu.isFalling() ? 0xFFD35C3E
                : menu.storedEnergy() * 5 < menu.energyCapacity() ? 0xFFD69E43 : CYAN;
        graphics.fill(x + 4, y + 4, x + 4 + filled, y + 8, energyColor);
        if (filled > 1) {
            graphics.hLine(x + 5, x + 3 + filled, y + 4, 0x77FFFFFF);
        }
        // Four tick marks split the bar into fifths, at offsets 25, 50, 75 and 100 from integer
        // division of 126.
        for (int marker = 1; marker < 5; marker++) {
            int markerX = x + marker * width / 5;
            graphics.vLine(markerX, y + 4, y + 8, 0x77372E23);
        }
    }

    /**
     * Falling takes precedence here, while stateKey checks active first. The colour and the state
     * text could disagree if the menu reported both flags.
     */
    private int stateColor() {
        if (menu.isFalling()) {
            return RED;
        }
        if (menu.isActive()) {
            return CYAN;
        }
        if (menu.isAnchored()) {
            return GOLD;
        }
        return 0xFF777066;
    }

    /**
     * Frames are placed from the menu's slot constants so they line up with the real slots.
     * Formation slots below the tier's required count are drawn light: a requirement of 2 lights
     * slots 0 and 1 and greys slots 2 and 3.
     */
    private void drawCoreSlots(GuiGraphics graphics) {
        for (int slot = 0; slot < 4; slot++) {
            int x = leftPos + LingzhouCoreMenu.FORMATION_SLOT_X + slot * 18;
            int y = topPos + LingzhouCoreMenu.FORMATION_SLOT_Y;
            int color = slot < menu.tier().requiredZhenpan() ? 0xFFE3D6BA : 0xFF777166;
            slotFrame(graphics, x, y, color);
        }
        slotFrame(graphics, leftPos + LingzhouCoreMenu.FUEL_SLOT_X, topPos + LingzhouCoreMenu.FUEL_SLOT_Y, 0xFFF0E0AE);
    }

    /**
     * Three rows of nine at 18-pixel spacing, then the hotbar 58 pixels below the first row, which
     * leaves a 4-pixel gap after the third row.
     */
    private void drawInventorySlots(GuiGraphics graphics) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slotFrame(graphics, leftPos + LingzhouCoreMenu.PLAYER_INV_X + column * 18, topPos + LingzhouCoreMenu.PLAYER_INV_Y + row * 18, 0xFFE5D9C1);
            }
        }
        for (int column = 0; column < 9; column++) {
            slotFrame(graphics, leftPos + LingzhouCoreMenu.PLAYER_INV_X + column * 18, topPos + LingzhouCoreMenu.PLAYER_INV_Y + 58, 0xFFE5D9C1);
        }
    }

    /**
     * The 1-pixel border around the 16 × 16 item area matches an 18-pixel slot pitch; the top edge
     * gets a highlight line.
     */
    private static void slotFrame(GuiGraphics graphics, int x, int y, int center) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF83745D);
        graphics.fill(x, y, x + 16, y + 16, center);
        graphics.hLine(x, x + 15, y, 0xFFB7A889);
    }

    /**
     * Coordinates here are relative to the panel origin. Navigation takes precedence over hull
     * info, and the overview is the fallback.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, Component.translatable(PREFIX + "management_title"),
                301, titleLabelY, INK);
        graphics.drawCenteredString(font, Component.translatable(PREFIX + "sidebar_title"), 56, 19, 0xFFE2C98E);

        if (showNavigation) {
            renderNavigation(graphics);
        } else if (showHull) {
            renderHullInfo(graphics);
        } else {
            renderStatus(graphics);
        }
        renderCoreAndFlight(graphics);
        renderSidebarStatus(graphics);
        graphics.drawCenteredString(font, playerInventoryTitle, 295, inventoryLabelY, INK);
    }

    private void renderStatus(GuiGraphics graphics) {
        graphics.drawString(font, Component.translatable(PREFIX + "basic_info"), 122, 52, INK, false);
        int text = menu.isFalling() ? RED : INK;
        drawFitted(graphics, Component.translatable(PREFIX + "status_line",
                Component.translatable(PREFIX + "state." + stateKey())), 122, 70, 214, text);
        drawFitted(graphics, Component.translatable(PREFIX + "tier_line",
                Component.translatable(PREFIX + "tier." + menu.tier().level())), 122, 85, 214, 0xFF4E6E51);
        drawFitted(graphics, Component.translatable(PREFIX + "range_line",
                menu.tier().dimension(), menu.tier().dimension(), menu.tier().dimension()), 122, 100, 214, MUTED_INK);
        // Before activation, the count comes from the detected block total; afterwards, from the
        // ship's block count. The same choice is repeated in the hull view and the sidebar.
        int count = menu.isUnactivated() ? menu.detectedBlockCount() : menu.blockCount();
        drawFitted(graphics, Component.translatable(PREFIX
                + (menu.isUnactivated() ? "detected_line" : "blocks_line"), count), 122, 115, 214, MUTED_INK);
        drawFitted(graphics, Component.translatable(PREFIX + "base_cost_line",
                decimal(menu.baseConsumption())), 122, 130, 214, MUTED_INK);
        // Anchored ships report zero current consumption no matter what the menu's value is.
        drawFitted(graphics, Component.translatable(PREFIX + "current_cost_line",
                decimal(menu.isAnchored() ? 0.0 : menu.currentConsumption())), 122, 145, 214, MUTED_INK);

        // Only one footer is shown. The falling warning wins, then the activation hint, then the
        // anchored message; an active ship shows none.
        if (menu.isFalling()) {
            drawWrapped(graphics, Component.translatable(PREFIX + "fall_warning"), 122, 161, 212, RED);
            drawFitted(graphics, Component.translatable(PREFIX + "vertical_speed_line",
                    decimal(menu.verticalSpeed())), 122, 186, 212, RED);
        } else if (menu.isUnactivated()) {
            drawWrapped(graphics, Component.translatable(PREFIX + "activation_hint"),
                    122, 163, 212, MUTED_INK);
        } else if (menu.isAnchored()) {
            graphics.drawString(font, Component.translatable(PREFIX + "redstone_restored"),
                    122, 163, GREEN, false);
        }
    }

    private void renderHullInfo(GuiGraphics graphics) {
        graphics.drawString(font, Component.translatable(PREFIX + "hull_title"), 122, 52, INK, false);
        drawFitted(graphics, Component.translatable(PREFIX + "hull_dimensions",
                menu.hullX(), menu.hullY(), menu.hullZ()), 122, 72, 214, INK);
        drawFitted(graphics, Component.translatable(PREFIX + "blocks_line",
                menu.isUnactivated() ? menu.detectedBlockCount() : menu.blockCount()), 122, 88, 214, INK);
        drawWrapped(graphics, Component.translatable(PREFIX + "weight_rule"), 122, 105, 212, MUTED_INK);
        drawWrapped(graphics, Component.translatable(PREFIX + "air_rule"), 122, 127, 212, MUTED_INK);
    }

    /**
     * The coordinate boxes are widgets drawn by the screen itself, so this only adds the axis
     * letters, the status lines and any parse error.
     */
    private void renderNavigation(GuiGraphics graphics) {
        graphics.drawString(font, Component.translatable(PREFIX + "autopilot_title"), 122, 52, INK, false);
        drawWrapped(graphics, Component.translatable(PREFIX + "autopilot_hint"), 122, 68, 212, MUTED_INK);
        graphics.drawCenteredString(font, "X", 154, 83, INK);
        graphics.drawCenteredString(font, "Y", 228, 83, INK);
        graphics.drawCenteredString(font, "Z", 302, 83, INK);
        if (menu.autopilotActive()) {
            drawFitted(graphics, Component.translatable(PREFIX + "autopilot_active"),
                    122, 153, 212, GREEN);
            drawFitted(graphics, Component.translatable(PREFIX + "autopilot_target",
                    menu.autopilotTargetX(), menu.autopilotTargetY(), menu.autopilotTargetZ()),
                    122, 169, 212, INK);
            drawFitted(graphics, Component.translatable(PREFIX + "autopilot_override_hint"),
                    122, 185, 212, MUTED_INK);
        } else {
            drawFitted(graphics, Component.translatable(PREFIX + "autopilot_idle"),
                    122, 158, 212, MUTED_INK);
        }
        if (!routeError.getString().isEmpty()) {
            drawFitted(graphics, routeError, 122, 185, 212, RED);
        }
    }

    /**
     * Fitted widths are tuned to the right panel: 82 and 35 pixels for the two slot captions and
     * 126 for the telemetry rows aligned with drawTelemetryRows.
     */
    private void renderCoreAndFlight(GuiGraphics graphics) {
        graphics.drawString(font, Component.translatable(PREFIX + "core_flight"), 358, 52, INK, false);
        drawFitted(graphics, Component.translatable(PREFIX + "formation_optional"), 358, 68, 82, MUTED_INK);
        drawFitted(graphics, Component.translatable(PREFIX + "fuel_slot"), 449, 68, 35, MUTED_INK);

        String energy = menu.infiniteFuel() ? "∞" : menu.storedEnergy() + " / " + menu.energyCapacity();
        drawFitted(graphics, Component.translatable(PREFIX + "energy_line", energy), 358, 108, 126, 0xFF4E6E51);
        // Uses float percentage rounding capped at 100. For example, 300 of 1200 gives 25%;
        // infinite fuel shows the same symbol as the energy line.
        String energyPercent = menu.infiniteFuel() ? "∞"
                : Math.min(100, Math.round(menu.storedEnergy() * 100.0F / menu.energyCapacity())) + "%";
        graphics.drawCenteredString(font, energyPercent, 421, 122, 0xFFF7EFD8);
        graphics.drawCenteredString(font, menu.installedZhenpans() + " / " + menu.tier().requiredZhenpan(),
                397, 103, MUTED_INK);

        drawFitted(graphics, Component.translatable(PREFIX + "mode_line",
                Component.translatable(PREFIX + "mode." + modeKey())), 358, 139, 126, MUTED_INK);
        drawFitted(graphics, Component.translatable(PREFIX + "throttle_line",
                decimal(menu.speedMultiplier())), 358, 153, 126, CYAN);
        drawFitted(graphics, Component.translatable(PREFIX + "speed_line",
                decimal(menu.speed())), 358, 167, 126, MUTED_INK);
        drawFitted(graphics, Component.translatable(PREFIX + "altitude_line",
                menu.altitude()), 358, 181, 126, MUTED_INK);
        // A blank pilot name is replaced by the translated no-pilot text before it is inserted
        // into the line.
        String pilot = menu.pilotName().isBlank()
                ? Component.translatable(PREFIX + "no_pilot").getString()
                : menu.pilotName();
        drawFitted(graphics, Component.translatable(PREFIX + "pilot_line", pilot), 358, 195, 126, MUTED_INK);
    }

    /**
     * These labels sit in the lower sidebar below the lamp; the falling state gets a brighter red
     * so it stands out on the dark sidebar.
     */
    private void renderSidebarStatus(GuiGraphics graphics) {
        graphics.drawString(font, Component.translatable(PREFIX + "sidebar_state"), 27, 242, 0xFFD6C49C, false);
        graphics.drawCenteredString(font, Component.translatable(PREFIX + "state." + stateKey()), 56, 260,
                menu.isFalling() ? 0xFFFF7A6F : 0xFFE7DAB9);
        graphics.drawCenteredString(font, Component.translatable(PREFIX + "tier." + menu.tier().level()),
                56, 276, 0xFFBCA77C);
        graphics.drawCenteredString(font, Component.translatable(PREFIX + "sidebar_blocks",
                menu.isUnactivated() ? menu.detectedBlockCount() : menu.blockCount()), 56, 295, 0xFF9F9278);
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y,
            int maxWidth, int color) {
        int line = 0;
        for (FormattedCharSequence sequence : font.split(text, maxWidth)) {
            graphics.drawString(font, sequence, x, y + line * 10, color, false);
            if (++line >= 3) {
                break;
            }
        }
    }

    /**
     * Text that fits is drawn normally. Wider text is scaled down, but never below 0.72, and the
     * position is divided by the scale so it lands at the same on-screen spot. For example, 250
     * pixels in 214 gives scale 0.856 and draws at x = round(122 / 0.856) = 143, which lands at
     * about 122 after scaling. Text more than about 1.39 times maxWidth stays at 0.72 and can
     * extend past maxWidth.
     */
    private void drawFitted(GuiGraphics graphics, Component text, int x, int y,
            int maxWidth, int color) {
        int textWidth = font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }
        float scale = Math.max(0.72F, (float) maxWidth / textWidth);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.pose().popPose();
    }

    /**
     * The suffix picks both the status line and the sidebar state text. Checks run active, then
     * anchored, then falling, with inactive as the fallback.
     */
    private String stateKey() {
        if (menu.isActive()) {
            return "active";
        }
        if (menu.isAnchored()) {
            return "anchored";
        }
        if (menu.isFalling()) {
            return "falling";
        }
        return "inactive";
    }

    /**
     * A running autopilot overrides the movement mode code. Codes 1 to 6 map to named modes; any
     * other code shows anchored or hover depending on the anchor state.
     */
    private String modeKey() {
        if (menu.autopilotActive()) {
            return "autopilot";
        }
        return switch (menu.movementMode()) {
            case 1 -> "cruise";
            case 2 -> "ascend";
            case 3 -> "reverse";
            case 4 -> "high_speed";
            case 5 -> "falling";
            case 6 -> "precision";
            default -> menu.isAnchored() ? "anchored" : "hover";
        };
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the player's locale; one decimal
     * place is kept, so 3.14 becomes "3.1".
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only while the navigation view is open and one of the route boxes has focus do these two
        // key codes submit the route and consume the key. Every other key press goes to the
        // default handling.
        if (showNavigation && (keyCode == 257 || keyCode == 335)
                && (routeX.isFocused() || routeY.isFocused() || routeZ.isFocused())) {
            submitAutopilot();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, the widgets, the slots and the labels; the tooltip is
        // drawn afterwards so it appears on top of everything.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Custom-drawn button. The navigation flag adds a diamond icon and shifts the text 18 pixels
     * right, and the selected supplier is queried on every frame instead of being stored as state.
     */
    private static final class ReferenceButton extends Button {
        private final boolean navigation;
        private final BooleanSupplier selected;

        private ReferenceButton(int x, int y, int width, int height, Component message,
                OnPress onPress, boolean navigation, BooleanSupplier selected) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.navigation = navigation;
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean chosen = selected.getAsBoolean();
            // Background precedence: disabled first, then selected, then hovered or focused, then
            // the default. The border checks only selected and hover, so a disabled selected
            // button still gets the gold border.
            int background = !active ? 0xE51B1915
                    : chosen ? 0xF24B3C22
                    : isHoveredOrFocused() ? 0xF2443B2E
                    : 0xED2B2720;
            int border = chosen ? GOLD
                    : isHoveredOrFocused() ? 0xFFC5A86D
                    : 0xFF665944;
            graphics.fill(getX() + 2, getY() + 2, getRight() + 2, getBottom() + 2, 0x55201812);
            graphics.fill(getX(), getY(), getRight(), getBottom(), background);
            graphics.renderOutline(getX(), getY(), getWidth(), getHeight(), border);
            graphics.renderOutline(getX() + 2, getY() + 2, getWidth() - 4, getHeight() - 4,
                    chosen ? 0xFF80642D : 0xFF3F392F);
            graphics.hLine(getX() + 4, getRight() - 4, getY() + 3,
                    chosen || isHoveredOrFocused() ? 0x887E6B48 : 0x554D4435);

            // Icon and text both depend on the same chosen value; the text area is narrowed by 20
            // pixels so the centred label clears the icon.
            if (navigation) {
                int iconX = getX() + 11;
                int iconY = getY() + getHeight() / 2;
                drawDiamond(graphics, iconX, iconY, 4, chosen ? GOLD : 0xFF887455);
                drawDiamond(graphics, iconX, iconY, 2, chosen ? 0xFFF0D58A : 0xFF473E31);
                CultivationGuiTextures.drawButtonText(graphics, getMessage(), getX() + 18, getY(),
                        getWidth() - 20, getHeight(), active);
            } else {
                CultivationGuiTextures.drawButtonText(graphics, getMessage(), getX(), getY(),
                        getWidth(), getHeight(), active);
            }
        }
    }
}
