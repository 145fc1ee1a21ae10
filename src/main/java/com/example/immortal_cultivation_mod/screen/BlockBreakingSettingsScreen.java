/*
 * Settings screen with one toggle button per BlockBreakingSettings.Category. Each button flips
 * that category's value in ClientData and then relabels every row as on or off. The rows sit
 * ROW_PITCH apart in a clipped area under a notice of up to two lines. rowWidgets keeps each
 * button's unscrolled y, so updateScroll can shift the buttons by the scroll offset and hide any
 * that are not fully inside the viewport. The mouse wheel, Page Up, Page Down, Home and End change
 * the scroll, and Back or closing returns to the parent screen.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public final class BlockBreakingSettingsScreen extends FittedMenuScreen {
    private static final String PREFIX = "screen.immortal_cultivation_mod.settings.block_breaking";

    private static final String SETTINGS_PREFIX = "screen.immortal_cultivation_mod.settings.";

    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 385;
    private static final int ROW_PITCH = 30;
    private static final int BUTTON_HEIGHT = 22;

    private final Screen parent;
    /**
     * Insertion order matches Category.values(), which updateLabels needs to pair each button with
     * its category. The values are the unscrolled y positions.
     */
    private final Map<AbstractWidget, Integer> rowWidgets = new LinkedHashMap<>();
    /**
     * Pixel offset into the rows, kept within 0..maxScroll by updateScroll.
     */
    private int scroll;

    public BlockBreakingSettingsScreen(Screen parent) {
        // Gives FittedMenuScreen the panel size plus 20 on each axis.
        super(Component.translatable(PREFIX), PANEL_WIDTH + 20, PANEL_HEIGHT + 20);
        this.parent = parent;
    }

    @Override
    protected void initMenu() {
        // Cleared because initMenu can run again; otherwise stale buttons would stay in the map
        // and keep being repositioned.
        this.rowWidgets.clear();
        int x = this.panelX() + 50;
        int buttonWidth = this.panelWidth() - 100;
        int index = 0;
        for (BlockBreakingSettings.Category category : BlockBreakingSettings.Category.values()) {
            // This y is before scrolling. The +2 centres the 22 px button inside the 26 px row
            // backdrop.
            int y = this.contentTop() + index++ * ROW_PITCH + 2;
            CultivationGuiButton button = new CultivationGuiButton(x, y, buttonWidth, BUTTON_HEIGHT,
                    this.label(category), () -> {
                        // Toggles the value and then relabels all rows, because each label reads
                        // the current value.
                        ClientData.setBlockBreaking(category, !ClientData.blockBreaking(category));
                        this.updateLabels();
                    }).setTextScale(1.0f);
            button.setTooltip(Tooltip.create(Component.translatable(
                    PREFIX + "." + category.id() + ".description")));
            this.addRenderableWidget(button);
            this.rowWidgets.put(button, y);
        }
        this.addRenderableWidget(new CultivationGuiButton(
                this.panelX() + this.panelWidth() / 2 - 55,
                this.panelY() + this.panelHeight() - 29,
                110,
                BUTTON_HEIGHT,
                Component.translatable("gui.back"),
                this::onClose).setTextScale(1.0f));
        // Applies the remembered scroll to the new buttons and clamps it to the new layout.
        this.updateScroll();
    }

    private Component label(BlockBreakingSettings.Category category) {
        // The label is the category text with the translated on/off word passed as its argument.
        return Component.translatable(PREFIX + "." + category.id(),
                Component.translatable(SETTINGS_PREFIX
                        + (ClientData.blockBreaking(category) ? "on" : "off")));
    }

    private void updateLabels() {
        int index = 0;
        for (AbstractWidget widget : this.rowWidgets.keySet()) {
            // The index follows map order, which must match Category.values().
            widget.setMessage(this.label(BlockBreakingSettings.Category.values()[index++]));
        }
    }

    private void updateScroll() {
        // The clamp also absorbs End's Integer.MAX_VALUE and any wheel overshoot.
        this.scroll = Mth.clamp(this.scroll, 0, this.maxScroll());
        int bottom = this.contentTop() + this.contentHeight();
        this.rowWidgets.forEach((widget, y) -> {
            widget.setY(y - this.scroll);
            // Only rows that fit entirely stay visible, so a half-clipped button cannot be
            // clicked. A hidden button also loses focus, so keys no longer go to it.
            widget.visible = widget.getY() >= this.contentTop()
                    && widget.getY() + widget.getHeight() <= bottom;
            if (!widget.visible && this.getFocused() == widget) {
                this.setFocused(null);
            }
        });
    }

    @Override
    protected void renderMenu(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.panelX();
        int top = this.panelY();
        // Dims the whole screen itself, since renderBackground is empty.
        graphics.fill(0, 0, this.width, this.height, 0xA0101716);
        CultivationGuiTextures.drawLandscape(
                graphics, left, top, this.panelWidth(), this.panelHeight());
        this.drawCentered(graphics, this.title, top + 20, 0xFF38352E);
        List<FormattedCharSequence> notice = this.font.split(
                Component.translatable(PREFIX + ".notice"), this.panelWidth() - 80);
        // At most two notice lines, 10 px apart, starting 38 px below the panel top.
        for (int i = 0; i < Math.min(2, notice.size()); i++) {
            FormattedCharSequence line = notice.get(i);
            graphics.drawString(this.font, line,
                    left + this.panelWidth() / 2 - this.font.width(line) / 2,
                    top + 38 + i * 10, 0xFF645C4D, false);
        }
        graphics.enableScissor(left + 20, this.contentTop(),
                left + this.panelWidth() - 20, this.contentTop() + this.contentHeight());
        for (int i = 0; i < BlockBreakingSettings.Category.values().length; i++) {
            // The backdrops use the same pitch and scroll as the buttons, so each frame lines up
            // with its button.
            int y = this.contentTop() + i * ROW_PITCH - this.scroll;
            graphics.fill(left + 39, y, left + this.panelWidth() - 39, y + 26,
                    0x22A89B7D);
            graphics.renderOutline(left + 39, y, this.panelWidth() - 78, 26, 0x2C897451);
        }
        graphics.disableScissor();
        if (this.maxScroll() > 0) {
            int viewport = this.contentHeight();
            int full = viewport + this.maxScroll();
            // The thumb's length is the viewport's share of the full height, at least 18 px, and
            // its position maps 0..maxScroll onto the free track. For example, a 200 px viewport
            // with maxScroll 100 gives a 133 px thumb, and a scroll of 50 puts it 33 px down.
            int thumb = Math.max(18, viewport * viewport / full);
            int y = this.contentTop() + this.scroll * (viewport - thumb) / this.maxScroll();
            graphics.fill(left + this.panelWidth() - 22, y,
                    left + this.panelWidth() - 18, y + thumb, 0xAA897451);
        }
        super.renderMenu(graphics, mouseX, mouseY, partialTick);
    }

    private void drawCentered(GuiGraphics graphics, Component text, int y, int color) {
        int textWidth = this.font.width(text);
        // The text is shrunk only when it is wider than the panel minus 70, and Math.max avoids
        // dividing by zero for empty text. The x is the centre divided by the scale, minus half
        // the unscaled width, because the scale applies to positions too.
        float scale = Math.min(1.0f, (float) (this.panelWidth() - 70) / Math.max(1, textWidth));
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(this.font, text,
                Math.round((this.panelX() + this.panelWidth() / 2.0f) / scale - textWidth / 2.0f),
                Math.round(y / scale), color, false);
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Each wheel notch moves one row, 30 px; positive dy lowers the offset toward the top.
        this.scroll -= (int) (dy * ROW_PITCH);
        this.updateScroll();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_PAGE_DOWN
                && key != GLFW.GLFW_KEY_HOME && key != GLFW.GLFW_KEY_END) {
            return super.keyPressed(key, scan, modifiers);
        }
        // Home goes to the top, and End asks for MAX_VALUE, which updateScroll clamps to the
        // bottom. Page keys move by one viewport height.
        this.scroll = key == GLFW.GLFW_KEY_HOME ? 0
                : key == GLFW.GLFW_KEY_END ? Integer.MAX_VALUE
                : this.scroll + (key == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1) * this.contentHeight();
        this.updateScroll();
        return true;
    }

    private int contentTop() {
        // Rows start 66 px down, below the title and notice.
        return this.panelY() + 66;
    }

    private int contentHeight() {
        // Leaves 118 px for the header and the Back button, with a floor of 1 so the viewport is
        // never empty or negative.
        return Math.max(1, this.panelHeight() - 118);
    }

    private int maxScroll() {
        // The range is the total row height minus the viewport. For example, 10 categories would
        // need 300 px, and a 267 px viewport would leave 33.
        return Math.max(0, BlockBreakingSettings.Category.values().length * ROW_PITCH
                - this.contentHeight());
    }

    private int panelWidth() {
        // The window width minus 20, clamped to 280..430.
        return Math.min(PANEL_WIDTH, Math.max(280, this.width - 20));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(248, this.height - 20));
    }

    private int panelX() {
        return (this.width - this.panelWidth()) / 2;
    }

    private int panelY() {
        return (this.height - this.panelHeight()) / 2;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one. Each toggle was already applied to
        // ClientData when it was clicked.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
