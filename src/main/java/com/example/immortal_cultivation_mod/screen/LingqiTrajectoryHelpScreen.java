/*
 * A Minecraft client screen that shows a scrollable legend of trajectory node types. Each row has
 * a coloured icon with a symbol, a translated name and a wrapped translated description. Panel
 * size, position and list bounds are recomputed from the current screen size on every call. Row
 * heights depend on how many lines each description wraps to, so rendering, content height and the
 * scrollbar all use the same height helpers. The only mutable state is the scroll offset, clamped
 * in init and on the mouse wheel; closing returns to the parent screen.
 */
package com.example.immortal_cultivation_mod.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class LingqiTrajectoryHelpScreen extends Screen {
    /**
     * Every translation key is built from this prefix: title, back, intro, and node.<key>.name or
     * node.<key>.description.
     */
    private static final String PREFIX = "screen.immortal_cultivation_mod.trajectory.help.";
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 343;
    private static final int ROW_GAP = 3;
    /**
     * This order sets row order and alternating shading; a moving_hazard row, not tied to any node
     * type, is appended after these rows.
     */
    private static final List<LingqiTrajectoryConfig.NodeType> NODE_TYPES = List.of(
            LingqiTrajectoryConfig.NodeType.NORMAL,
            LingqiTrajectoryConfig.NodeType.START,
            LingqiTrajectoryConfig.NodeType.CORE,
            LingqiTrajectoryConfig.NodeType.SUB_CORE,
            LingqiTrajectoryConfig.NodeType.BLOCKED,
            LingqiTrajectoryConfig.NodeType.ELEMENT,
            LingqiTrajectoryConfig.NodeType.GATHER,
            LingqiTrajectoryConfig.NodeType.DRAIN,
            LingqiTrajectoryConfig.NodeType.STABILIZE,
            LingqiTrajectoryConfig.NodeType.SPLIT,
            LingqiTrajectoryConfig.NodeType.REVERSE,
            LingqiTrajectoryConfig.NodeType.UNSTABLE,
            LingqiTrajectoryConfig.NodeType.CONVERTER,
            LingqiTrajectoryConfig.NodeType.QI_CHANNEL,
            LingqiTrajectoryConfig.NodeType.TIMED,
            LingqiTrajectoryConfig.NodeType.TIMED_TARGET,
            LingqiTrajectoryConfig.NodeType.ROTATING,
            LingqiTrajectoryConfig.NodeType.LINKED,
            LingqiTrajectoryConfig.NodeType.SWITCH,
            LingqiTrajectoryConfig.NodeType.GATE,
            LingqiTrajectoryConfig.NodeType.FALSE_CORE
    );

    private final Screen parent;
    /**
     * Pixel offset of the list from its top, kept within 0 to maxScroll().
     */
    private int scroll;

    public LingqiTrajectoryHelpScreen(Screen parent) {
        super(Component.translatable(PREFIX + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The button is 86 wide, so subtracting 43 centres it; it sits 27 px above the panel
        // bottom, below listBottom(), which is 34 px above it.
        addRenderableWidget(new CultivationGuiButton(panelX() + panelWidth() / 2 - 43,
                panelY() + panelHeight() - 27, 86, 20, Component.translatable(PREFIX + "back"),
                this::onClose));
        // init runs again after a resize, and the panel size and wrapping may change, so the
        // offset is re-clamped to the new maximum.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    @Override
    public void onClose() {
        // The minecraft field can be null before the screen is initialised, so the parent is
        // restored only when it is set.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel events are taken only inside the list area, inset 10 px from the panel sides;
        // anything else goes to the default handling.
        if (mouseX >= panelX() + 10 && mouseX < panelX() + panelWidth() - 10
                && mouseY >= listTop() && mouseY < listBottom()) {
            // Each notch moves a fixed 18 px whatever its magnitude; wheel up (positive scrollY)
            // lowers the offset, e.g. scroll 40 becomes 22.
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY) * 18, 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        Minecraft mc = Minecraft.getInstance();
        // Dims the whole screen here, because renderBackground is left empty.
        graphics.fill(0, 0, width, height, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, panelX, panelY, panelWidth, panelHeight);
        graphics.drawCenteredString(mc.font, title, panelX + panelWidth / 2, panelY + 20, 0xFF38352E);
        // The intro wraps to the panel width minus a 14 px margin on each side, one 9 px line
        // each.
        List<FormattedCharSequence> intro = mc.font.split(
                Component.translatable(PREFIX + "intro"),
                panelWidth - 28
        );
        int introY = panelY + 46;
        for (FormattedCharSequence line : intro) {
            graphics.drawString(mc.font, line, panelX + 14, introY, 0xFF5B4A35, false);
            introY += 9;
        }
        // Scissoring clips rows to the list area, so rows that are partly scrolled off are cut at
        // its edges.
        graphics.enableScissor(panelX + 9, listTop(), panelX + panelWidth - 9, listBottom());
        int y = listTop() - scroll;
        int rowIndex = 0;
        for (LingqiTrajectoryConfig.NodeType type : NODE_TYPES) {
            int rowHeight = rowHeight(type);
            // Only rows that overlap the visible band are drawn, but y advances for every row so
            // positions match contentHeight().
            if (y + rowHeight >= listTop() && y < listBottom()) {
                drawNodeEntry(graphics, type, y, rowHeight, rowIndex);
            }
            y += rowHeight + ROW_GAP;
            rowIndex++;
        }
        // The hazard row keeps the running rowIndex so its shading continues to alternate after
        // the node rows.
        int hazardHeight = specialRowHeight("moving_hazard");
        if (y + hazardHeight >= listTop() && y < listBottom()) {
            drawSpecialEntry(graphics, "moving_hazard", "!", 0xFFB62528, y, hazardHeight, rowIndex);
        }
        graphics.disableScissor();
        // Drawn after the scissor is removed so it is not clipped; super.render then draws the
        // back button on top.
        drawScrollbar(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawNodeEntry(GuiGraphics graphics, LingqiTrajectoryConfig.NodeType type,
                               int y, int rowHeight, int rowIndex) {
        // The key is the lower-case enum name, e.g. SUB_CORE gives node.sub_core.name.
        String key = type.name().toLowerCase(Locale.ROOT);
        drawSpecialEntry(graphics, key, nodeSymbol(type), nodeColor(type), y, rowHeight, rowIndex);
    }

    private void drawSpecialEntry(GuiGraphics graphics, String key, String symbol, int color,
                                  int y, int rowHeight, int rowIndex) {
        Minecraft mc = Minecraft.getInstance();
        int left = panelX() + 13;
        int right = panelX() + panelWidth() - 18;
        // Even and odd rows get different translucent fills.
        graphics.fill(left, y, right, y + rowHeight, (rowIndex & 1) == 0 ? 0x45D7CBAE : 0x35BDAF91);
        graphics.renderOutline(left, y, right - left, rowHeight, 0x66897451);
        // The icon is a 15 px dark square with an 11 px coloured square inset, centred vertically
        // on the row.
        int iconX = left + 16;
        int iconY = y + rowHeight / 2;
        graphics.fill(iconX - 7, iconY - 7, iconX + 8, iconY + 8, 0xFF171E1B);
        graphics.fill(iconX - 5, iconY - 5, iconX + 6, iconY + 6, color);
        graphics.drawCenteredString(mc.font, symbol, iconX, iconY - 4, 0xFFF9F1D5);
        graphics.drawString(mc.font, Component.translatable(PREFIX + "node." + key + ".name"),
                left + 30, y + 4, 0xFF284C43, false);
        // right - left is panelWidth - 31, so this width equals panelWidth - 69, the same width
        // specialRowHeight measures with; drawn lines therefore match the height reserved.
        List<FormattedCharSequence> description = mc.font.split(
                Component.translatable(PREFIX + "node." + key + ".description"),
                right - left - 38
        );
        // The name sits at y + 4 and description lines start at y + 15, 9 px apart.
        int textY = y + 15;
        for (FormattedCharSequence line : description) {
            graphics.drawString(mc.font, line, left + 30, textY, 0xFF5B4A35, false);
            textY += 9;
        }
    }

    private void drawScrollbar(GuiGraphics graphics) {
        int maximum = maxScroll();
        // When all content fits, no scrollbar is drawn, which also avoids dividing by zero below.
        if (maximum <= 0) {
            return;
        }
        int trackX = panelX() + panelWidth() - 14;
        int trackHeight = listBottom() - listTop();
        // Thumb height is proportional to the visible share, at least 18 px; e.g. track 200 and
        // maximum 300 give 200*200/500 = 80.
        int thumbHeight = Math.max(18, trackHeight * trackHeight / (trackHeight + maximum));
        // The thumb moves linearly from the track top at scroll 0 to the bottom at maximum; with
        // track 200, thumb 80 and scroll 150, it is 120*150/300 = 60 px down.
        int thumbY = listTop() + (trackHeight - thumbHeight) * scroll / maximum;
        graphics.fill(trackX, listTop(), trackX + 3, listBottom(), 0x554F4638);
        graphics.fill(trackX - 1, thumbY, trackX + 4, thumbY + thumbHeight, 0xFF8B744B);
    }

    private int rowHeight(LingqiTrajectoryConfig.NodeType type) {
        String key = type.name().toLowerCase(Locale.ROOT);
        return specialRowHeight(key);
    }

    private int specialRowHeight(String key) {
        int lines = Minecraft.getInstance().font
                .split(Component.translatable(PREFIX + "node." + key + ".description"), panelWidth() - 69)
                .size();
        // A row is 20 px plus 9 per wrapped line, never below 30; one line gives 29, raised to 30,
        // and three lines give 47.
        return Math.max(30, 20 + lines * 9);
    }

    private int contentHeight() {
        int height = 0;
        for (LingqiTrajectoryConfig.NodeType type : NODE_TYPES) {
            height += rowHeight(type) + ROW_GAP;
        }
        height += specialRowHeight("moving_hazard") + ROW_GAP;
        // The gap after the last row is removed, since gaps only separate rows.
        return Math.max(0, height - ROW_GAP);
    }

    private int maxScroll() {
        // The scroll range is content height minus visible list height, never negative.
        return Math.max(0, contentHeight() - (listBottom() - listTop()));
    }

    private int nodeColor(LingqiTrajectoryConfig.NodeType type) {
        // NORMAL and any type not listed fall to the default colour; several types share a colour.
        return switch (type) {
            case START -> 0xFF2B9B68;
            case CORE -> 0xFFC48B24;
            case SUB_CORE -> 0xFFB69239;
            case FALSE_CORE -> 0xFF7A622B;
            case BLOCKED -> 0xFF5A2D2B;
            case ELEMENT -> 0xFFB94432;
            case GATHER -> 0xFF297F72;
            case DRAIN -> 0xFF70543D;
            case STABILIZE -> 0xFF477EAA;
            case SPLIT -> 0xFF8A5AA4;
            case REVERSE -> 0xFF9A6A34;
            case UNSTABLE -> 0xFF9A3A3A;
            case CONVERTER, QI_CHANNEL, LINKED -> 0xFF6551B8;
            case TIMED, TIMED_TARGET -> 0xFF8C6FAD;
            case ROTATING -> 0xFF3F8B91;
            case SWITCH -> 0xFF3A8F60;
            case GATE -> 0xFF55443C;
            default -> 0xFF56655B;
        };
    }

    /**
     * NORMAL and any unlisted type get "."; symbols are drawn centred in the icon square.
     */
    private String nodeSymbol(LingqiTrajectoryConfig.NodeType type) {
        return switch (type) {
            case START -> "S";
            case CORE -> "C";
            case SUB_CORE -> "c";
            case FALSE_CORE -> "?";
            case BLOCKED -> "X";
            case ELEMENT -> "E";
            case GATHER -> "+";
            case DRAIN -> "-";
            case STABILIZE -> "O";
            case SPLIT -> "Y";
            case REVERSE -> "R";
            case UNSTABLE -> "!";
            case CONVERTER -> "T";
            case QI_CHANNEL -> "=";
            case LINKED -> "L";
            case TIMED -> "t";
            case TIMED_TARGET -> "T";
            case ROTATING -> "@";
            case SWITCH -> "K";
            case GATE -> "G";
            default -> ".";
        };
    }

    private int panelWidth() {
        // Screen width minus 20, clamped between 300 and 430; e.g. width 360 gives 340, and width
        // 250 gives 300, wider than the screen.
        return Math.min(PANEL_WIDTH, Math.max(300, width - 20));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(230, height - 20));
    }

    private int panelX() {
        // Centres the panel; the result is negative when the panel is wider than the screen.
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    private int listTop() {
        // The list starts 69 px below the panel top, below the title and the intro text that
        // begins at 46.
        return panelY() + 69;
    }

    private int listBottom() {
        // The list ends 34 px above the panel bottom, leaving room for the back button.
        return panelY() + panelHeight() - 34;
    }

    /**
     * Left empty because render draws its own translucent overlay.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
