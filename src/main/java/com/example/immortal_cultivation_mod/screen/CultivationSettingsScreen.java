/*
 * Builds a settings panel of toggle rows inside a scrollable band of the background texture, plus
 * a fixed Done button. initMenu creates one button per row: each toggle flips a flag in
 * ClientData, ModClientConfig or RingAiConfig and then relabels itself, and two rows open
 * sub-screens. Each row widget's unscrolled Y is stored in rowWidgets. updateScroll then shifts
 * those widgets by the shared scroll offset and hides any that leave the band. renderMenu draws
 * the backdrop, the clipped row frames, a scrollbar and any error status, all from the same layout
 * helpers that initMenu uses. Reaching realm index 3 adds a creative-flight row, changing the row
 * count from 13 to 14.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.ring.RingAiConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Geometry is recomputed from the current screen size on every call, so layout helpers, init and
 * render always agree.
 */
public class CultivationSettingsScreen extends FittedMenuScreen {
    private static final String TRANSLATION_PREFIX = "screen.immortal_cultivation_mod.settings.";
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 385;
    private static final int BUTTON_HEIGHT = 22;
    private static final int MIN_BUTTON_HEIGHT = 18;
    private static final int ROW_HEIGHT = 26;
    private static final int ROW_GAP = 2;
    /**
     * Y positions in the landscape texture that bound the scrollable band; contentTop and
     * contentBottom scale them by panelHeight() / LANDSCAPE_HEIGHT.
     */
    private static final int CONTENT_TOP_TEXTURE_Y = 198;
    private static final int CONTENT_BOTTOM_TEXTURE_Y = 949;

    /**
     * Pixel offset of the row list; updateScroll clamps it to [0, contentExtent - contentHeight].
     */
    private int scroll;
    /**
     * Maps each scrolling widget to its Y at scroll 0, in insertion order; the Done button is
     * never added, so it stays put.
     */
    private final Map<AbstractWidget, Integer> rowWidgets = new LinkedHashMap<>();
    /**
     * Shown under the content band while non-empty; set only when saving the AI toggle throws.
     */
    private Component status = Component.empty();
    private CultivationGuiButton autoChannelButton, outwardQiButton, outwardQiAutoFitButton, outwardQiSizeScrollButton,
            creativeFlightButton, combatStateButton, chinesePoemButton, formationPlatePaymentButton,
            qiUseParticlesButton, spiritualSenseQiCurrentsButton, droughtDomainButton;

    public CultivationSettingsScreen() {
        super(Component.translatable("screen.immortal_cultivation_mod.settings"), 450, 405);
    }
    @Override
    protected void initMenu() {
        // Dropped before rebuilding so no widget from an earlier build gets repositioned by
        // updateScroll.
        rowWidgets.clear();
        boolean showCreativeFlight = showCreativeFlightOption();
        int left = panelX(), top = panelY();
        int buttonX = left + 50;
        // Mirrors the 50px left inset on the right, so buttons span panelWidth() - 100.
        int contentWidth = panelWidth() - (buttonX - left) * 2;
        // Row buttons all share one height between 18 and 22, derived from the available band
        // height.
        int rowHeight = buttonHeight(showCreativeFlight);

        // 方块破坏设置入口
        CultivationGuiButton blockBreakingButton = addRenderableWidget(new CultivationGuiButton(
                buttonX, buttonY(0, showCreativeFlight), contentWidth, rowHeight,
                Component.translatable(TRANSLATION_PREFIX + "block_breaking"),
                () -> minecraft.setScreen(new BlockBreakingSettingsScreen(this))));
        blockBreakingButton.setTooltip(Tooltip.create(
                Component.translatable(TRANSLATION_PREFIX + "block_breaking.description")));

        // The lambda reads the field only on click, by which time the assignment has completed.
        autoChannelButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(1, showCreativeFlight),
                contentWidth, rowHeight, autoChannelLabel(), () -> {
                    ClientData.setAutoChannelWeaponQi(!ClientData.autoChannelWeaponQi());
                    autoChannelButton.setMessage(autoChannelLabel());
                }));
        outwardQiButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(2, showCreativeFlight),
                contentWidth, rowHeight, outwardQiLabel(), () -> {
                    ClientData.setOutwardQiRelease(!ClientData.outwardQiRelease());
                    outwardQiButton.setMessage(outwardQiLabel());
                }));
        outwardQiAutoFitButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(3, showCreativeFlight),
                contentWidth, rowHeight, outwardQiAutoFitLabel(), () -> {
                    ClientData.setOutwardQiAutoFit(!ClientData.outwardQiAutoFit());
                    outwardQiAutoFitButton.setMessage(outwardQiAutoFitLabel());
                }));
        outwardQiAutoFitButton.setTooltip(Tooltip.create(Component.translatable(TRANSLATION_PREFIX + "outward_qi_auto_fit.description")));
        outwardQiSizeScrollButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(4, showCreativeFlight),
                contentWidth, rowHeight, outwardQiSizeScrollLabel(), () -> {
                    ModClientConfig.setExternalQiSizeMouseWheel(!ModClientConfig.enableExternalQiSizeMouseWheel());
                    outwardQiSizeScrollButton.setMessage(outwardQiSizeScrollLabel());
                }));
        outwardQiSizeScrollButton.setTooltip(Tooltip.create(Component.translatable(TRANSLATION_PREFIX + "outward_qi_size_scroll.description")));
        combatStateButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(5, showCreativeFlight),
                contentWidth, rowHeight, combatStateLabel(), () -> {
                    ClientData.setCombatStateEnabled(!ClientData.combatStateEnabled());
                    combatStateButton.setMessage(combatStateLabel());
                }));
        chinesePoemButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(6, showCreativeFlight),
                contentWidth, rowHeight, chinesePoemLabel(), () -> {
                    ClientData.setChinesePoemDescriptions(!ClientData.chinesePoemDescriptions());
                    chinesePoemButton.setMessage(chinesePoemLabel());
                }));
        formationPlatePaymentButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(7, showCreativeFlight),
                contentWidth, rowHeight, formationPlatePaymentLabel(), () -> {
                    ClientData.setFormationPlateQiFirst(!ClientData.formationPlateQiFirst());
                    formationPlatePaymentButton.setMessage(formationPlatePaymentLabel());
                }));
        qiUseParticlesButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(8, showCreativeFlight),
                contentWidth, rowHeight, qiUseParticlesLabel(), () -> {
                    ClientData.setShowQiUseParticles(!ClientData.showQiUseParticles());
                    qiUseParticlesButton.setMessage(qiUseParticlesLabel());
                }));
        spiritualSenseQiCurrentsButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(9, showCreativeFlight),
                contentWidth, rowHeight, spiritualSenseQiCurrentsLabel(), () -> {
                    ClientData.setShowSpiritualSenseQiCurrents(!ClientData.showSpiritualSenseQiCurrents());
                    spiritualSenseQiCurrentsButton.setMessage(spiritualSenseQiCurrentsLabel());
                }));
        droughtDomainButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(10, showCreativeFlight),
                contentWidth, rowHeight, droughtDomainLabel(), () -> {
                    ClientData.setDroughtZombieDomainEnabled(!ClientData.droughtZombieDomainEnabled());
                    droughtDomainButton.setMessage(droughtDomainLabel());
                }));
        // Reset so a build without the flight row keeps no reference to a button from a previous
        // build.
        creativeFlightButton = null;
        if (showCreativeFlight) creativeFlightButton = addRenderableWidget(new CultivationGuiButton(buttonX,
                buttonY(11, true), contentWidth, rowHeight, creativeFlightLabel(), () -> {
                    ClientData.setJindanCreativeFlight(!ClientData.jindanCreativeFlight());
                    creativeFlightButton.setMessage(creativeFlightLabel());
                }));
        // The AI toggle follows the last toggle row, index 10 or 11; the settings entry sits one
        // row below it.
        int action = showCreativeFlight ? 12 : 11;
        CultivationGuiButton aiButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(action, showCreativeFlight),
                contentWidth, rowHeight, aiLabel(), () -> {
                    // Checked again on click because host permission is evaluated at runtime, not
                    // only when the button was built.
                    if (!RingAiSettingsScreen.hostMayConfigure()) return;
                    var old = RingAiConfig.get();
                    try {
                        // Copies every existing setting and flips only enabled.
                        RingAiConfig.save(new RingAiConfig.Settings(!old.enabled(), old.endpoint(), old.model(), old.apiKey(), old.protocol()));
                        // A full rebuild refreshes aiLabel, which reads the saved config; scroll
                        // is kept because the field is not reset.
                        rebuildWidgets();
                    } catch (Exception error) {
                        status = Component.translatable("ring.ai.config_error");
                    }
                }));
        // Both AI rows stay present but are disabled when the host may not configure, so the row
        // count never changes.
        aiButton.active = RingAiSettingsScreen.hostMayConfigure();
        CultivationGuiButton apiButton = addRenderableWidget(new CultivationGuiButton(buttonX, buttonY(action + 1, showCreativeFlight),
                contentWidth, rowHeight, Component.translatable("ring.ai.settings"),
                () -> minecraft.setScreen(new RingAiSettingsScreen(this))));
        apiButton.active = RingAiSettingsScreen.hostMayConfigure();
        // At this point children() holds only the row buttons; adding scroll undoes the -scroll in
        // rowTop to get the base Y.
        for (var child : children()) if (child instanceof AbstractWidget widget) {
            if (widget instanceof CultivationGuiButton scalableButton) scalableButton.setTextScale(1f);
            rowWidgets.put(widget, widget.getY() + scroll);
        }
        // Added after the loop above so it is excluded from rowWidgets and scrolling.
        addRenderableWidget(new CultivationGuiButton(
                left + panelWidth() / 2 - 55, top + panelHeight() - 29, 110, BUTTON_HEIGHT,
                Component.translatable(TRANSLATION_PREFIX + "done"), this::onClose).setTextScale(1f));
        // Applies the current scroll, possibly re-clamped for a new size or row count, to the new
        // widgets.
        updateScroll();
    }
    private Component autoChannelLabel() { return Component.translatable(TRANSLATION_PREFIX + "auto_channel",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.autoChannelWeaponQi() ? "on" : "off"))); }
    private Component creativeFlightLabel() { return Component.translatable(TRANSLATION_PREFIX + "jindan_flight",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.jindanCreativeFlight() ? "on" : "off"))); }
    private Component outwardQiLabel() { return Component.translatable(TRANSLATION_PREFIX + "outward_qi",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.outwardQiRelease() ? "on" : "off"))); }
    private Component outwardQiAutoFitLabel() { return Component.translatable(TRANSLATION_PREFIX + "outward_qi_auto_fit",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.outwardQiAutoFit() ? "on" : "off"))); }
    private Component outwardQiSizeScrollLabel() { return Component.translatable(TRANSLATION_PREFIX + "outward_qi_size_scroll",
            Component.translatable(TRANSLATION_PREFIX + (ModClientConfig.enableExternalQiSizeMouseWheel() ? "on" : "off"))); }
    private Component combatStateLabel() { return Component.translatable(TRANSLATION_PREFIX + "combat_state",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.combatStateEnabled() ? "on" : "off"))); }
    private Component chinesePoemLabel() { return Component.translatable(TRANSLATION_PREFIX + "chinese_poems",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.chinesePoemDescriptions() ? "on" : "off"))); }
    private Component formationPlatePaymentLabel() { return Component.translatable(TRANSLATION_PREFIX + "formation_plate_payment",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.formationPlateQiFirst() ? "payment_qi_spirit_stone" : "payment_spirit_stone_qi"))); }
    private Component qiUseParticlesLabel() { return Component.translatable(TRANSLATION_PREFIX + "qi_use_particles",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.showQiUseParticles() ? "on" : "off"))); }
    private Component spiritualSenseQiCurrentsLabel() { return Component.translatable(TRANSLATION_PREFIX + "spiritual_sense_qi_currents",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.showSpiritualSenseQiCurrents() ? "on" : "off"))); }
    private Component droughtDomainLabel() { return Component.translatable(TRANSLATION_PREFIX + "drought_zombie_domain",
            Component.translatable(TRANSLATION_PREFIX + (ClientData.droughtZombieDomainEnabled() ? "on" : "off"))); }
    private boolean showCreativeFlightOption() {
        // Realm index 3 and above adds the creative flight row.
        return CultivationLevels.getRealmIndex(ClientData.cultivationData.cultivationLevel()) >= 3;
    }

    @Override
    protected void renderMenu(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean showCreativeFlight = showCreativeFlightOption();
        int left = panelX(), top = panelY();
        // Dims the whole screen here because renderBackground is overridden to draw nothing.
        graphics.fill(0, 0, width, height, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, left, top, panelWidth(), panelHeight());
        drawCenteredFitted(graphics, title, left + panelWidth() / 2, top + 20, panelWidth() - 150, 0xFF38352E);

        // Clips row frames to the content band so rows scrolled partly out of view are cut off at
        // its edges.
        graphics.enableScissor(left + 20, contentTop(), left + panelWidth() - 20, contentBottom());
        for (int i = 0; i < rowCount(showCreativeFlight); i++) drawSettingRow(graphics, i, showCreativeFlight);
        graphics.disableScissor();
        int viewport = contentHeight(), full = contentExtent(showCreativeFlight);
        if (full > viewport) {
            // Thumb height is proportional to the visible fraction; e.g. viewport 300 and full 364
            // give max(18, 90000/364) = 247.
            int barHeight = Math.max(MIN_BUTTON_HEIGHT, viewport * viewport / full);
            // Maps scroll 0..(full - viewport) onto the track 0..(viewport - barHeight); with the
            // numbers above, scroll 64 puts the thumb bottom exactly at the band bottom.
            int barY = contentTop() + scroll * (viewport - barHeight) / (full - viewport);
            graphics.fill(left + panelWidth() - 22, barY, left + panelWidth() - 18, barY + barHeight, 0xAA897451);
        }
        if (!status.getString().isEmpty()) {
            drawCenteredFitted(graphics, status, left + panelWidth() / 2,
                    contentBottom() + 3, panelWidth() - 45, 0xCC552222);
        }
        // Called last so widgets draw above the backdrop and row frames.
        super.renderMenu(graphics, mouseX, mouseY, partialTick);
    }

    private void drawSettingRow(GuiGraphics graphics, int index, boolean showCreativeFlight) {
        int left = panelX(), y = rowTop(index, showCreativeFlight);
        // Frames use their own inset (at least 25px, or width/11), independent of the buttons'
        // 50px inset.
        int inset = Math.max(25, panelWidth() / 11), height = rowVisualHeight(showCreativeFlight);
        graphics.fill(left + inset, y, left + panelWidth() - inset, y + height, 0x22A89B7D);
        graphics.renderOutline(left + inset, y, panelWidth() - inset * 2, height, 0x2C897451);
    }

    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX, int y, int availableWidth, int color) {
        int textWidth = font.width(text);
        if (textWidth <= availableWidth) {
            graphics.drawString(font, text, centerX - textWidth / 2, y, color, false);
            return;
        }

        // Shrinks to fit but never below 0.7, so very long text can still overflow availableWidth.
        float scale = Math.max(0.7F, (float) availableWidth / textWidth);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        // The pose scale also scales coordinates, so the screen centre is divided by scale; e.g.
        // centerX 200, textWidth 350, scale 0.8 gives x 75, drawn at screen x 60 to 340.
        int scaledX = Math.round(centerX / scale - textWidth / 2.0F);
        int scaledY = Math.round(y / scale);
        graphics.drawString(font, text, scaledX, scaledY, color, false);
        graphics.pose().popPose();
    }

    private int buttonY(int index, boolean showCreativeFlight) {
        // Centers the button vertically within its row frame.
        return rowTop(index, showCreativeFlight) + (rowVisualHeight(showCreativeFlight) - buttonHeight(showCreativeFlight)) / 2;
    }

    private int rowTop(int index, boolean showCreativeFlight) {
        int span = contentExtent(showCreativeFlight) - rowVisualHeight(showCreativeFlight);
        // Spreads rows evenly so the first starts at contentTop and the last ends at the extent's
        // bottom; e.g. band 300 with 13 rows gives span 277 and a pitch of about 23.08. The
        // divisor is 12 or 13, never zero.
        return contentTop() + (int) Math.round(index * (double) span / (rowCount(showCreativeFlight) - 1)) - scroll;
    }

    private int buttonHeight(boolean showCreativeFlight) {
        int count = rowCount(showCreativeFlight);
        // Splits the band evenly after gaps, clamped to 18..22; e.g. band 300, 13 rows gives (300
        // - 24) / 13 = 21.
        return Math.min(BUTTON_HEIGHT, Math.max(MIN_BUTTON_HEIGHT, (contentHeight() - ROW_GAP * (count - 1)) / count));
    }

    private int rowVisualHeight(boolean showCreativeFlight) {
        // Frame is button plus gap, capped at 26; with the 21 above it is 23.
        return Math.min(ROW_HEIGHT, buttonHeight(showCreativeFlight) + ROW_GAP);
    }

    private int contentExtent(boolean showCreativeFlight) {
        // Never smaller than the band; when rows would not fit, it becomes their stacked height.
        // E.g. band 200, 13 rows yields buttons 18, frames 20, extent 260 and 60px of scroll.
        return Math.max(contentHeight(), rowCount(showCreativeFlight) * rowVisualHeight(showCreativeFlight));
    }

    private int rowPitch(boolean showCreativeFlight) {
        // Integer form of rowTop's spacing, used as the wheel step; at least 1 so scrolling always
        // moves.
        return Math.max(1, (contentExtent(showCreativeFlight) - rowVisualHeight(showCreativeFlight))
                / (rowCount(showCreativeFlight) - 1));
    }

    private int rowCount(boolean showCreativeFlight) {
        // Must match the rows built in initMenu: 11 toggles, the optional flight row, and two AI
        // rows.
        return showCreativeFlight ? 14 : 13;
    }

    private int contentHeight() {
        // At least 1 keeps the scrollbar math from dividing by zero on tiny panels.
        return Math.max(1, contentBottom() - contentTop());
    }

    private int contentTop() {
        // Rounds the proportionally scaled texture Y to whole pixels, so top and bottom can each
        // be off by one.
        return panelY() + Math.round(panelHeight() * CONTENT_TOP_TEXTURE_Y / (float) CultivationGuiTextures.LANDSCAPE_HEIGHT);
    }

    private int contentBottom() {
        return panelY() + Math.round(panelHeight() * CONTENT_BOTTOM_TEXTURE_Y / (float) CultivationGuiTextures.LANDSCAPE_HEIGHT);
    }
    /**
     * Replaces the toggle state with a host-only message when configuration is not permitted.
     */
    private Component aiLabel() { if (!RingAiSettingsScreen.hostMayConfigure())
        return Component.translatable("ring.ai.host_only");return Component.translatable("ring.ai.toggle",
            Component.translatable(RingAiConfig.get().enabled() ? "options.on" : "options.off")); }
    private void updateScroll() {
        boolean showCreativeFlight = showCreativeFlightOption();
        // Upper bound is 0 when everything fits, which pins scroll at 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0,
                contentExtent(showCreativeFlight) - contentHeight()));
        int top = contentTop(), bottom = contentBottom();
        rowWidgets.forEach((widget, baseY) -> {
            widget.setY(baseY - scroll);
            // A widget is shown only when it lies entirely inside the band; partly clipped buttons
            // are hidden, not drawn cut.
            widget.visible = widget.getY() >= top && widget.getY() + widget.getHeight() <= bottom;
            // Clears focus so keyboard input cannot activate a hidden button.
            if (!widget.visible && getFocused() == widget) setFocused(null);
        });
    }

    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // A positive dy, the wheel moving up, lowers scroll by one row pitch per notch; the cast
        // drops fractional deltas. The event is always consumed.
        scroll -= (int) (dy * rowPitch(showCreativeFlightOption())); updateScroll(); return true;
    }

    // Page Up / Page Down / Home / End scroll the settings list
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // GLFW key codes 266 to 269 are Page Up, Page Down, Home and End; all other keys,
        // including Escape, go to the parent.
        if (key != 266 && key != 267 && key != 268 && key != 269)
            return super.keyPressed(key, scan, modifiers);
        // End relies on the clamp in updateScroll to turn Integer.MAX_VALUE into the last
        // position; paging moves by one band height.
        scroll = key == 268 ? 0 : key == 269 ? Integer.MAX_VALUE : scroll + (key == 266 ? -1 : 1) * contentHeight();
        updateScroll(); return true;
    }

    /**
     * Width is the screen width minus 20, kept within 280..430; the 280 floor can exceed very
     * narrow screens.
     */
    private int panelWidth() { return Math.min(PANEL_WIDTH, Math.max(280, width - 20)); }
    /**
     * Same scheme vertically, kept within 248..385.
     */
    private int panelHeight() { return Math.min(PANEL_HEIGHT, Math.max(248, height - 20)); }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }
    /**
     * Left empty because renderMenu paints its own translucent backdrop.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
