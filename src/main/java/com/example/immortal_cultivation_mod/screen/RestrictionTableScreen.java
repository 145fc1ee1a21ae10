/*
 * Draws the client screen for the restriction table and sends the player's choices to the server.
 * Each restriction type the item in slot 0 can take gets a row with a sigil. Left-clicking a sigil
 * adds layers to a per-type selection and right-clicking removes them, capped by the room left in
 * the current tier. The selection is drawn from the menu's synced progress, tier and active flag.
 * The carve button sends the whole selection and the evolve button asks for the next tier. Every
 * client tick the selection is trimmed and the buttons' visible and active flags are recomputed.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem.RestrictionType;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class RestrictionTableScreen extends AbstractContainerScreen<RestrictionTableMenu> {
    /**
     * Packed ARGB colours stored as signed ints and passed straight to fill, renderOutline and
     * drawString.
     */
    private static final int INK = -13093586, MUTED_INK = -9080989, GOLD = -6587325, GOLD_BRIGHT = -4879810, GOLD_DARK = -8758744;
    private static final int JADE = -13541808, JADE_BRIGHT = -11892111;
    private static final int PARCHMENT = -571611173, PARCHMENT_ROW = -923669279, PARCHMENT_HOVER = -387522348;
    private static final int PARCHMENT_SELECTED = -388570409;
    private static final int PARCHMENT_BORDER = -5594737;
    /**
     * Panel X offsets are relative to leftPos; both side panels are SIDE_PANEL_WIDTH wide.
     */
    private static final int LEFT_PANEL_X = 8, RIGHT_PANEL_X = 218, SIDE_PANEL_WIDTH = 134;
    /**
     * Four row tops, 30 px apart. Visible types 0–3 use the left column and types 4 and up reuse
     * the same rows in the right column, so visible index 5 sits at ROW_Y[1] on the right.
     */
    private static final int[] ROW_Y = {34, 64, 94, 124};
    private static final int LEFT_SIGIL_X = 11, RIGHT_SIGIL_X = 323;
    private static final int SIGIL_SIZE = 26, SIGIL_FRAME_SIZE = 28;
    private static final int LEFT_COUNT_X = 48, RIGHT_COUNT_X = 311;
    /**
     * A button that runs the Runnable it was given when pressed, drawn through
     * CultivationGuiTextures so its look follows its active and hover/focus state.
     */
    private static final class CarvedButton extends AbstractButton {
        private final Runnable action;
        private CarvedButton(int x, int y, int width, int height, Component message, Runnable action) {
            super(x, y, width, height, message); this.action = action;
        }
        @Override public void onPress() { action.run(); }
        @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            CultivationGuiTextures.drawButton(graphics, getX(), getY(), width, height,
                    active, isHoveredOrFocused());
            CultivationGuiTextures.drawButtonText(graphics, getMessage(), getX(), getY(),
                    width, height, active);
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }
    private static ResourceLocation sigil(String name) { return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/gui/restriction/" + name + ".png"); }
    /**
     * Five types map to sigil textures with their own names; any other type loads the texture
     * named by its id().
     */
    private ResourceLocation sigilFor(RestrictionType type) {
        return switch (type) {
            case PROTECTION -> sigil("sturdy"); case FIRE_PROTECTION -> sigil("spirit_devouring");
            case BLAST_PROTECTION -> sigil("armor_breaking"); case PROJECTILE_PROTECTION -> sigil("sharpness");
            case FEATHER_FALLING -> sigil("swift_flight"); default -> sigil(type.id());
        };
    }
    /**
     * Read again from the slot-0 item on every call, so rows appear and vanish as the item
     * changes. The list order decides which row each type is drawn in.
     */
    private List<RestrictionType> visibleTypes() { return WeaponRestrictionSystem.availableTypes(menu.getSlot(0).getItem()); }
    /**
     * Layer counts chosen per restriction type, indexed by ordinal across all types, including
     * ones not shown now.
     */
    private final int[] selected = new int[RestrictionType.values().length];
    private CarvedButton carveButton, evolveButton;

    public RestrictionTableScreen(RestrictionTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The title is drawn by renderLabels itself, centred at y 14, so titleLabelX and
        // titleLabelY go unused here.
        imageWidth = RestrictionTableMenu.IMAGE_WIDTH; imageHeight = RestrictionTableMenu.IMAGE_HEIGHT; inventoryLabelX = 99; inventoryLabelY = 193; titleLabelX = 0; titleLabelY = 0;
    }
    @Override protected void init() {
        super.init();
        // Both buttons share one spot. refreshButtons shows carve only while progress is below the
        // per-tier cap, and evolve only once it has reached it, so at most one is visible.
        int yh = topPos + 129;
        carveButton = addRenderableWidget(new CarvedButton(leftPos + 143, yh, 74, 20, Component.translatable("screen.immortal_cultivation_mod.restriction_table.carve"),
                () -> PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundStartCarving(Arrays.stream(selected).boxed().toList()))));
        evolveButton = addRenderableWidget(new CarvedButton(leftPos + 143, yh, 74, 20, Component.translatable("screen.immortal_cultivation_mod.restriction_table.evolve"),
                () -> PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundEvolve())));
        // Called once both buttons exist, so their first visibility already matches the menu
        // state.
        refreshButtons();
    }
    /**
     * direction below zero removes layers and anything else adds them; holding Shift moves 10 at a
     * time instead of 1.
     */
    private void adjust(int visibleIndex, int direction) {
        // Guards against a stale index if the visible list has shrunk since the click was
        // hit-tested.
        List<RestrictionType> visible = visibleTypes(); if (visibleIndex >= visible.size()) return;
        int index = visible.get(visibleIndex).ordinal(); int step = Screen.hasShiftDown() ? 10 : 1;
        if (direction < 0) {
            selected[index] = Math.max(0, selected[index] - step);
        } else {
            // Room is the per-tier cap minus what is already carved minus what is already
            // selected, floored at 0. If 3 layers of room remain, a Shift-click adds 3 rather than
            // 10; with no room it adds nothing.
            int room = Math.max(0, WeaponRestrictionSystem.MAX_LAYERS_PER_TIER - menu.progress() - selectedTotal());
            selected[index] += Math.min(step, room);
        }
        refreshButtons();
    }
    /**
     * Sums every type's count, not just the visible ones.
     */
    private int selectedTotal() { return Arrays.stream(selected).sum(); }
    private void refreshButtons() {
        // Types the current item can't take are reset to 0, so swapping the item never sends stale
        // counts.
        for (RestrictionType type : RestrictionType.values())
            if (!WeaponRestrictionSystem.canApply(menu.getSlot(0).getItem(), type)) selected[type.ordinal()] = 0;
        if (carveButton != null) {
            carveButton.visible = menu.progress() < WeaponRestrictionSystem.MAX_LAYERS_PER_TIER;
            // Carve needs no job already running, an item in slot 0, at least one layer chosen,
            // and a total that fits the remaining room.
            carveButton.active = !menu.active() && !menu.getSlot(0).getItem().isEmpty() && selectedTotal() > 0 && selectedTotal() <= WeaponRestrictionSystem.MAX_LAYERS_PER_TIER - menu.progress();
        }
        if (evolveButton != null) {
            evolveButton.visible = menu.progress() >= WeaponRestrictionSystem.MAX_LAYERS_PER_TIER && menu.tier() < WeaponRestrictionSystem.MAX_TIER;
            // Tied to visible, so evolve is never clickable while hidden.
            evolveButton.active = evolveButton.visible && !menu.active() && !menu.getSlot(0).getItem().isEmpty();
        }
    }
    @Override protected void containerTick() {
        // Once the server reports the tier full, the selection is cleared. The buttons are then
        // re-evaluated every tick so they follow synced menu data.
        super.containerTick(); if (menu.progress() >= WeaponRestrictionSystem.MAX_LAYERS_PER_TIER && selectedTotal() > 0) Arrays.fill(selected, 0);
        refreshButtons();
    }
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only works while no job is running. Left click adds a layer and right click removes one;
        // the click is consumed when it lands on a sigil.
        if (!menu.active() && (button == 0 || button == 1))
            for (int i = 0; i < visibleTypes().size(); i++) if (isOverSigil(i, mouseX, mouseY)) { adjust(i, button == 0 ? 1 : -1); return true; }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    /**
     * Draws in layers: landscape, restriction rows, core row, centre panel, weapon slot frame,
     * inventory backdrop, slot frames. Later fills cover earlier ones.
     */
    @Override protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int left = leftPos, top = topPos;
        CultivationGuiTextures.drawLandscape(g, left, top, imageWidth, imageHeight);
        for (int i = 0; i < visibleTypes().size(); i++)
            renderRestrictionRow(g, i, mx, my);
        renderCoreRow(g, mx, my);
        g.fill(left + 146, top + 32, left + 214, top + 153, PARCHMENT);
        g.renderOutline(left + 146, top + 32, 68, 121, PARCHMENT_BORDER);
        g.fill(left + 150, top + 54, left + 210, top + 96, -1193482790); g.renderOutline(left + 150, top + 54, 60, 42, JADE);
        g.fill(left + RestrictionTableMenu.WEAPON_X - 1, top + RestrictionTableMenu.WEAPON_Y - 1, left + RestrictionTableMenu.WEAPON_X + 17, top + RestrictionTableMenu.WEAPON_Y + 17, -2304311); g.renderOutline(left + RestrictionTableMenu.WEAPON_X - 2, top + RestrictionTableMenu.WEAPON_Y - 2, 20, 20, GOLD);
        // The backdrop starts 5 px left of and 17 px above the inventory grid, so it also sits
        // behind the inventory label.
        int sx = left + RestrictionTableMenu.PLAYER_INV_X - 5, sy = top + RestrictionTableMenu.PLAYER_INV_Y - 17;
        g.fill(sx, sy, sx + 172, sy + 96, PARCHMENT); g.renderOutline(sx, sy, 172, 96, GOLD_DARK);
        renderInventorySlots(g, left, top);
    }
    private void renderRestrictionRow(GuiGraphics g, int index, int mx, int my) {
            int col = index < 4 ? index : index - 4;
            int panelX = index < 4 ? LEFT_PANEL_X : RIGHT_PANEL_X;
            int sigilX = index < 4 ? LEFT_SIGIL_X : RIGHT_SIGIL_X;
        int y = ROW_Y[col];
        boolean hover = isOverSigil(index, mx, my), active = selected[visibleTypes().get(index).ordinal()] > 0;
        // Fill gives a selected row priority over hover, while the border below gives hover
        // priority over selection.
        int fill = active ? PARCHMENT_SELECTED : hover ? PARCHMENT_HOVER : PARCHMENT_ROW;
        int border = hover ? GOLD_BRIGHT : active ? JADE_BRIGHT : PARCHMENT_BORDER;
        g.fill(leftPos + panelX, topPos + y, leftPos + panelX + SIDE_PANEL_WIDTH,
                topPos + y + SIGIL_FRAME_SIZE, fill);
        g.renderOutline(leftPos + panelX, topPos + y, SIDE_PANEL_WIDTH, SIGIL_FRAME_SIZE, border);
        g.fill(leftPos + sigilX - 1, topPos + y, leftPos + sigilX + SIGIL_SIZE + 1,
                topPos + y + SIGIL_FRAME_SIZE, fill);
        g.renderOutline(leftPos + sigilX - 1, topPos + y, SIGIL_FRAME_SIZE,
                SIGIL_FRAME_SIZE, border);
        // Tints the sigil blit; the colour is reset to white right after so later draws aren't
        // tinted.
        g.setColor(0.19F, 0.35F, 0.31F, 1.0F);
        // Scales the whole 128×128 texture down to a 26-pixel square.
        g.blit(sigilFor(visibleTypes().get(index)), leftPos + sigilX, topPos + y + 1, SIGIL_SIZE, SIGIL_SIZE, 0, 0, 128, 128, 128, 128);
        g.setColor(1, 1, 1, 1);
        // Shades every row while a job is running, matching mouseClicked ignoring clicks then.
        if (menu.active()) g.fill(leftPos + panelX, topPos + y, leftPos + panelX + SIDE_PANEL_WIDTH,
                topPos + y + SIGIL_FRAME_SIZE, 1436194444);
    }
    /**
     * Backdrop for the total-layers readout in the last right-hand row. Its text is drawn by
     * renderLabels and its tooltip by render.
     */
    private void renderCoreRow(GuiGraphics g, int mx, int my) {
        int y = ROW_Y[3];
        boolean hover = isOverCore(mx, my);
        int border = hover ? GOLD_BRIGHT : PARCHMENT_BORDER;
        g.fill(leftPos + RIGHT_PANEL_X, topPos + y,
                leftPos + RIGHT_PANEL_X + SIDE_PANEL_WIDTH, topPos + y + SIGIL_FRAME_SIZE, PARCHMENT_ROW);
        g.renderOutline(leftPos + RIGHT_PANEL_X, topPos + y,
                SIDE_PANEL_WIDTH, SIGIL_FRAME_SIZE, border);
    }
    private void renderInventorySlots(GuiGraphics g, int left, int top) {
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) renderSlotFrame(g, left + RestrictionTableMenu.PLAYER_INV_X + c * 18, top + RestrictionTableMenu.PLAYER_INV_Y + r * 18);
        // The hotbar row sits 58 px below the grid top: three 18 px rows plus a 4 px gap.
        for (int c = 0; c < 9; c++) renderSlotFrame(g, left + RestrictionTableMenu.PLAYER_INV_X + c * 18, top + RestrictionTableMenu.PLAYER_INV_Y + 58);
    }
    private void renderSlotFrame(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, -6318200); g.fill(x, y, x + 16, y + 16, -1712173); g.renderOutline(x - 1, y - 1, 18, 18, -8488851);
    }
    /**
     * Coordinates here are relative to the screen's top-left corner. The total shown adds the
     * chosen layers to the carved progress as a preview.
     */
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, (imageWidth - font.width(title)) / 2, 14, -13882844, false);
        Component tier = Component.translatable("weapon_tier.immortal_cultivation_mod." + menu.tier());
        drawCenteredText(g, tier, imageWidth / 2, 38, GOLD_DARK);
        drawCenteredText(g, Component.translatable("screen.immortal_cultivation_mod.restriction_table.progress", menu.progress()), imageWidth / 2, 105, INK);
        List<RestrictionType> visible = visibleTypes();
        for (int i = 0; i < visible.size(); i++) {
            boolean left = i < 4; int row = left ? i : i - 4;
            Component name = Component.translatable("screen.immortal_cultivation_mod.restriction_table.short."
                    + visible.get(i).id());
            int textX = left ? 61 : 221;
            drawFittedText(g, name, textX, ROW_Y[row] + 10, 78,
                    selected[visible.get(i).ordinal()] > 0 ? INK : MUTED_INK);
            int countX = left ? LEFT_COUNT_X : RIGHT_COUNT_X;
            drawCenteredText(g, Component.literal(Integer.toString(selected[visible.get(i).ordinal()])), countX, ROW_Y[row] + 10, selected[visible.get(i).ordinal()] > 0 ? JADE : MUTED_INK);
        }
        Component total = Component.translatable("screen.immortal_cultivation_mod.restriction_table.total_layers");
        drawFittedText(g, total, 238, ROW_Y[3] + 10, 58, MUTED_INK);
        drawCenteredText(g, Component.literal(Integer.toString(menu.progress() + selectedTotal())), 320, ROW_Y[3] + 10, JADE);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, -11846615, false);
    }
    private void drawCenteredText(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }
    /**
     * Text that fits is drawn as is. Otherwise it is scaled by maxWidth/width, but never below
     * 0.55. For a 100 px name with a 78 px limit, the scale is 0.78 and x 61 becomes
     * round(61/0.78) = 78, which the pose scales back to about 61. A 200 px name is clamped to
     * 0.55 and still draws 110 px wide.
     */
    private void drawFittedText(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        int width = font.width(text);
        if (width <= maxWidth) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }
        float scale = Math.max(0.55F, (float) maxWidth / width);
        graphics.pose().pushPose(); graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.pose().popPose();
    }
    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Shows the name, description and click hint for the first row under the cursor only.
        for (int i = 0; i < visibleTypes().size(); i++) if (isOverRow(i, mx, my)) {
            RestrictionType type = visibleTypes().get(i);
            g.renderTooltip(font, List.of(Component.translatable("restriction.immortal_cultivation_mod." + type.id()).getVisualOrderText(),
                    Component.translatable("restriction.immortal_cultivation_mod." + type.id() + ".description").getVisualOrderText(),
                    Component.translatable("screen.immortal_cultivation_mod.restriction_table.click_hint").getVisualOrderText()), mx, my);
            break;
        }
        if (isOverCore(mx, my))
            g.renderTooltip(font, Component.translatable("screen.immortal_cultivation_mod.restriction_table.layer_status",
                    menu.progress() + selectedTotal()), mx, my);
        // Item tooltips for slots are drawn last, over the other tooltips.
        renderTooltip(g, mx, my);
    }
    /**
     * The hit box starts one pixel left of the sigil and is 28 px square, the same as the frame
     * drawn around it. The ranges are half-open.
     */
    private boolean isOverSigil(int index, double mx, double my) {
        int col = index < 4 ? index : index - 4;
            int x = leftPos + (index < 4 ? LEFT_SIGIL_X - 1 : RIGHT_SIGIL_X - 1);
        int y = topPos + ROW_Y[col];
        return mx >= x && mx < x + 28 && my >= y && my < y + 28;
    }
        /**
         * Covers the whole row panel, sigil included, and is used only for the tooltip.
         */
        private boolean isOverRow(int index, double mx, double my) {
            int col = index < 4 ? index : index - 4;
            int x = leftPos + (index < 4 ? LEFT_PANEL_X : RIGHT_PANEL_X);
            int y = topPos + ROW_Y[col];
            return mx >= x && mx < x + SIDE_PANEL_WIDTH && my >= y && my < y + SIGIL_FRAME_SIZE;
        }
    private boolean isOverCore(double mx, double my) {
        int x = leftPos + RIGHT_PANEL_X;
        int y = topPos + ROW_Y[3];
        return mx >= x && mx < x + SIDE_PANEL_WIDTH && my >= y && my < y + SIGIL_FRAME_SIZE;
    }
}
