/*
 * Lets the player view and edit the ring's AI connection settings: on/off, protocol, endpoint,
 * model and key. Editing controls are enabled only when hostMayConfigure is true. initMenu
 * rebuilds the widgets while keeping any text already typed. Fields and the two toggles are stored
 * in rowWidgets by their unscrolled Y, and updateVisibility moves them by scroll and hides those
 * outside the band between y 48 and height − 64. Save writes one RingAiConfig.Settings; the
 * outcome is shown as a status line.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.ring.RingAiConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * 本地 AI 设置只允许单机/局域网宿主修改。
 */
public final class RingAiSettingsScreen extends FittedMenuScreen {
    private final Screen parent;
    private EditBox endpoint, model, key;
    private CultivationGuiButton toggle, provider;
    private boolean enabled;
    private RingAiConfig.Protocol protocol;
    private int scroll;
    private final Map<AbstractWidget, Integer> rowWidgets = new LinkedHashMap<>();
    private Component status = Component.empty();

    /**
     * True only while the client has no current remote server entry.
     */
    public static boolean hostMayConfigure() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getCurrentServer() == null;
    }

    public RingAiSettingsScreen(Screen parent) {
        super(Component.translatable("ring.ai.settings"), 510, 360);
        this.parent = parent;
    }

    @Override
    protected void initMenu() {
        rowWidgets.clear();
        RingAiConfig.Settings settings = RingAiConfig.get();
        // On a rebuild the widgets still hold the typed text, so values are taken from them. Only
        // the first build reads the saved config; that is also the only time enabled and protocol
        // are loaded.
        String oldEndpoint = endpoint == null ? settings.endpoint() : endpoint.getValue();
        String oldModel = model == null ? settings.model() : model.getValue();
        String oldKey = key == null ? settings.apiKey() : key.getValue();
        if (endpoint == null) {
            enabled = settings.enabled();
            protocol = settings.protocol();
        }
        int w = Math.max(100, Math.min(400, width - 60));
        int x = (width - w) / 2;
        toggle = addRenderableWidget(new CultivationGuiButton(x, 56 - scroll, w, 22, toggleLabel(), () -> {
            enabled = !enabled; toggle.setMessage(toggleLabel());
        }).setTextScale(1));
        toggle.active = hostMayConfigure();
        provider = addRenderableWidget(new CultivationGuiButton(x, 84 - scroll, w, 22,
                Component.translatable("ring.ai.provider", protocol.name()), () -> {
            // Cycles to the next protocol, wrapping from the last to the first. It then loads that
            // protocol's default endpoint and blanks the key and model.
            protocol = RingAiConfig.Protocol.values()[(protocol.ordinal() + 1) % RingAiConfig.Protocol.values().length];
            provider.setMessage(Component.translatable("ring.ai.provider", protocol.name()));
            endpoint.setValue(switch (protocol) {
                case OPENAI -> "https://api.openai.com/v1/chat/completions";
                case ANTHROPIC -> "https://api.anthropic.com/v1/messages";
                case GEMINI -> "https://generativelanguage.googleapis.com/v1beta";
            });
            key.setValue(""); model.setValue("");
        }).setTextScale(1));
        provider.active = hostMayConfigure();
        endpoint = field(x, 136 - scroll, w, 512, oldEndpoint, "endpoint");
        model = field(x, 192 - scroll, w, 128, oldModel, "model");
        key = field(x, 248 - scroll, w, 512, oldKey, "key");
        // Draws one asterisk per character, so the key is masked on screen while getValue still
        // returns the real text.
        key.setFormatter((s, i) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY));
        // Stores each child widget present so far under its unscrolled Y: it was placed at base −
        // scroll, so adding scroll recovers the base. The save and back buttons are added
        // afterwards and stay fixed at the bottom.
        for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) rowWidgets.put(widget, widget.getY() + scroll);
        addRenderableWidget(new CultivationGuiButton(x, height - 34, w / 2 - 4, 22, Component.translatable("ring.ai.save"),
                this::save).setTextScale(1)).active = hostMayConfigure();
        addRenderableWidget(new CultivationGuiButton(x + w / 2 + 4, height - 34, w / 2 - 4, 22, Component.translatable("gui.back"),
                this::onClose).setTextScale(1));
        // Content is treated as 286 px tall inside a band of height − 64 px. For height 300 the
        // scroll can reach 286 − 236 = 50. Widgets were placed with the old scroll, so
        // updateVisibility moves them to the clamped value.
        scroll = Mth.clamp(scroll, 0, Math.max(0, 286 - (height - 64)));
        updateVisibility();
    }

    private EditBox field(int x, int y, int w, int limit, String value, String name) {
        EditBox field = new EditBox(font, x, y, w, 24, Component.translatable("ring.ai." + name));
        field.setMaxLength(limit); field.setValue(value);
        field.setEditable(hostMayConfigure());
        return addRenderableWidget(field);
    }
    private Component toggleLabel() {
        return Component.translatable("ring.ai.toggle", Component.translatable(enabled ? "options.on" : "options.off"));
    }
    /**
     * Any exception while saving is shown as the config error status rather than thrown.
     */
    private void save() {
        if (!hostMayConfigure()) return;
        try {
            RingAiConfig.save(new RingAiConfig.Settings(enabled, endpoint.getValue(), model.getValue(), key.getValue(), protocol));
            status = Component.translatable("ring.ai.saved");
        } catch (Exception ignored) {
            status = Component.translatable("ring.ai.config_error");
        }
    }

    private void updateVisibility() {
        rowWidgets.forEach((w, baseY) -> {
            w.setY(baseY - scroll);
            // A widget is shown only if it lies fully inside the scroll band. A hidden widget
            // loses focus so key presses can't reach a field that isn't visible.
            w.visible = w.getY() >= 48 && w.getY() + w.getHeight() <= height - 64;
            if (!w.visible && getFocused() == w) setFocused(null);
        });
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Each wheel notch moves 32 px, with wheel-up lowering scroll. The event is always
        // consumed.
        int next = Mth.clamp(scroll - (int) (dy * 32), 0, Math.max(0, 286 - (height - 64)));
        if (next != scroll) { scroll = next; updateVisibility(); }
        return true;
    }

    @Override
    protected void renderMenu(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, -1609558250);
        CultivationGuiTextures.drawLandscape(g, (width - Math.min(510, width - 20)) / 2, 8,
                Math.min(510, width - 20), height - 16);
        g.drawCenteredString(font, title, width / 2, 18, -13093586);
        g.drawCenteredString(font, Component.translatable(hostMayConfigure() ? "ring.ai.notice" : "ring.ai.host_only"),
                width / 2, 34, -10199987);
        g.enableScissor(0, 48, width, height - 64);
        int x = Math.max(20, (width - Math.min(400, width - 60)) / 2);
        // Labels sit 14 px above their fields (122, 178, 234 against 136, 192, 248) and are
        // clipped to the scroll band.
        for (int i = 0; i < 3; i++) g.drawString(font, Component.translatable("ring.ai." + (new String[]{"endpoint", "model", "key"})[i]), x,
                122 + i * 56 - scroll, -13093586);
        g.disableScissor();
        int maxScroll = Math.max(0, 286 - (height - 64));
        if (maxScroll > 0) {
            // The thumb shrinks as overflow grows. For height 300: track 188, maxScroll 50, thumb
            // 188·188/238 = 148, and at full scroll its top is at 48 + 50·40/50 = 88.
            int track = height - 112, thumb = Math.max(18, track * track / (track + maxScroll));
            int y = 48 + scroll * (track - thumb) / maxScroll;
            g.fill(width - 12, y, width - 8, y + thumb, -1433832367);
        }
        super.renderMenu(g, mx, my, pt);
        g.drawCenteredString(font, status, width / 2, height - 58, -11377601);
    }
    /**
     * Left empty because renderMenu paints its own full-screen dim fill.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
