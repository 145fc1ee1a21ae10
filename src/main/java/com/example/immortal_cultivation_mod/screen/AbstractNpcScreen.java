/*
 * Client-side base screen for talking to an NPC. It draws a panel against the right edge whose
 * header shows the NPC's initial, name, realm, personality, identity and health, qi and thoughts
 * bars, and leaves the body to subclasses through buildContent and renderContent. Every action
 * goes to the server as a ServerboundNpcActionPayload carrying the entity id, an action string and
 * an index. While open it sends HEARTBEAT every 40 ticks, and it closes itself, sending END, once
 * the client level no longer holds the NPC entity. New data arrives through updateNpcData, which
 * replaces the snapshot, restarts the status timer and rebuilds the widgets.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.client.NpcClientData;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

abstract class AbstractNpcScreen extends Screen implements NpcDataScreen {
    protected static final int PANEL_WIDTH = 240;
    protected static final int PANEL_HEIGHT = 350;
    protected static final int HEADER_HEIGHT = 82;

    protected static final int COLOR_INK = 0xFF2C312D;
    protected static final int COLOR_MUTED = 0xFF69706A;
    protected static final int COLOR_GOLD = 0xFFC6A867;
    protected static final int COLOR_GREEN = 0xFF315B50;

    protected NpcClientData data;
    /**
     * Counts ticks since the last HEARTBEAT and is reset to zero when it reaches 40.
     */
    private int heartbeatTicks;
    /**
     * Ticks the status box has left. It is set to 80 when the data has a non-blank status key and
     * counted down in tick.
     */
    private int statusTicks;

    protected AbstractNpcScreen(NpcClientData data, Component title) {
        super(title);
        this.data = data;
        statusTicks = hasStatus(data) ? 80 : 0;
    }

    @Override
    protected final void init() {
        // Clearing first lets init run again, as updateNpcData makes it do, without earlier
        // buttons staying behind.
        clearWidgets();
        buildContent();
        // The close button is added after the subclass content and sits 17x17 near the panel's
        // top-right corner. It ends the interaction on the server rather than only hiding the
        // screen.
        addRenderableWidget(new NpcButton(
                panelX() + panelWidth() - 25,
                panelY() + 8,
                17,
                17,
                Component.literal("X"),
                this::closeInteraction,
                true));
    }

    protected abstract void buildContent();

    protected abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Hook drawn after the widgets and before the status box; it draws nothing by default.
     */
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Lets a subclass hide the status box for chosen keys; by default every status is shown.
     */
    protected boolean shouldRenderStatus(String statusKey) {
        return true;
    }

    /**
     * Buttons made here are never close buttons. Registering them as renderable widgets is what
     * lets the base screen draw and click them.
     */
    protected final NpcButton addNpcButton(int x, int y, int width, int height, Component label, Runnable action) {
        NpcButton button = new NpcButton(x, y, width, height, label, action, false);
        addRenderableWidget(button);
        return button;
    }

    protected final void sendAction(String action) {
        // Uses -1 as the index for actions that carry no index.
        sendAction(action, -1);
    }

    protected final void sendAction(String action, int index) {
        PacketDistributor.sendToServer(new ModPayloads.ServerboundNpcActionPayload(
                data.entityId(), action, index));
    }

    /**
     * Sends END before dropping the screen. minecraft is checked because it is null until the
     * screen has been initialised, and in that case only the packet goes out.
     */
    protected final void closeInteraction() {
        sendAction("END");
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    protected final int panelWidth() {
        // The width is the window width minus 16, clamped to 208..240. A width of 220 gives 208
        // and a width of 400 gives 240, so on a window under 208 wide the panel is wider than the
        // window.
        return Math.min(PANEL_WIDTH, Math.max(208, width - 16));
    }

    protected final int panelHeight() {
        // Same clamp vertically, to 280..350: a window 330 high gives 314.
        return Math.min(PANEL_HEIGHT, Math.max(280, height - 16));
    }

    protected final int panelX() {
        // Right-aligned with an 8 px gap; the rest of the screen is left undrawn because
        // renderBackground is empty.
        return width - panelWidth() - 8;
    }

    protected final int panelY() {
        return (height - panelHeight()) / 2;
    }

    protected final int contentX() {
        return panelX() + 16;
    }

    protected final int contentWidth() {
        return panelWidth() - 32;
    }

    protected final int contentY() {
        // The body starts 13 px below the 82 px header.
        return panelY() + HEADER_HEIGHT + 13;
    }

    protected final int contentBottom() {
        // Reserves the bottom 36 px. A one-line status box is 20 px tall and ends 9 px above the
        // panel edge, so it fits inside that strip.
        return panelY() + panelHeight() - 36;
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This order sets the layering: panel, subclass body, widgets, foreground hook, then the
        // status box on top.
        renderPanel(graphics);
        renderContent(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderForeground(graphics, mouseX, mouseY, partialTick);
        renderStatus(graphics);
    }

    private void renderPanel(GuiGraphics graphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        // Translucent shadow reaching 3 px past each side and shifted down by 3 to 4 px.
        graphics.fill(x - 3, y + 3, x + w + 3, y + h + 4, 0x66000000);
        CultivationGuiTextures.drawNpc(graphics, x, y, w, h);

        graphics.fill(x + 10, y + 10, x + w - 10, y + HEADER_HEIGHT, 0xDDF0EBD9);
        graphics.renderOutline(x + 10, y + 10, w - 20, HEADER_HEIGHT - 10, 0xFF9A8E75);

        int portraitX = x + 16;
        int portraitY = y + 18;
        graphics.fill(portraitX, portraitY, portraitX + 40, portraitY + 40, 0xFFDFD4B7);
        graphics.renderOutline(portraitX, portraitY, 40, 40, COLOR_GOLD);
        String initial = data.name().isBlank() ? "?" : data.name().substring(0, 1);
        drawCenteredNoShadow(graphics, Component.literal(initial), portraitX + 20, portraitY + 16, COLOR_GREEN);

        int detailsX = x + 62;
        int detailsWidth = w - 77;
        drawFittedNoShadow(graphics, Component.literal(data.name()), detailsX, y + 16, detailsWidth, COLOR_INK);
        Component identity = Component.translatable(
                "screen.immortal_cultivation_mod.npc.identity." + data.identity());
        Component personality = Component.translatable(
                "screen.immortal_cultivation_mod.npc.personality." + data.personality());
        drawFittedNoShadow(graphics,
                CultivationLevels.displayName(data.realm()).copy()
                        .append("  ").append(personality),
                detailsX, y + 29, detailsWidth, COLOR_GREEN);
        drawFittedNoShadow(graphics, identity, detailsX, y + 42, detailsWidth, COLOR_MUTED);
        // Each bar shows empty when its maximum is zero or negative. The float casts keep the qi
        // and thoughts ratios fractional.
        drawBar(graphics, detailsX, y + 55, detailsWidth, 7,
                data.maxHealth() <= 0.0f ? 0.0f : data.health() / data.maxHealth(), 0xFF9F3F3F);
        drawBar(graphics, detailsX, y + 64, detailsWidth, 5,
                data.maxQi() <= 0 ? 0.0f : (float) data.qi() / data.maxQi(), 0xFF3F83A4);
        drawBar(graphics, detailsX, y + 71, detailsWidth, 5,
                data.maxThoughts() <= 0 ? 0.0f : (float) data.thoughts() / data.maxThoughts(), 0xFF76558F);
    }

    private void drawBar(GuiGraphics graphics, int x, int y, int width, int height, float ratio, int color) {
        graphics.fill(x, y, x + width, y + height, 0xFF17231F);
        // The fill is inset 1 px, and its width is the ratio clamped to 0..1 times the inner
        // width. For example, width 100 at ratio 0.5 fills 49 px.
        graphics.fill(x + 1, y + 1, x + 1 + Math.round((width - 2) * Math.max(0.0f, Math.min(1.0f, ratio))),
                y + height - 1, color);
        graphics.renderOutline(x, y, width, height, 0xFF927F58);
    }

    private void renderStatus(GuiGraphics graphics) {
        // Draws nothing once the 80-tick timer runs out, when there is no status key, or when the
        // subclass filters that key.
        if (statusTicks <= 0 || data.statusKey() == null || data.statusKey().isBlank()
                || !shouldRenderStatus(data.statusKey())) {
            return;
        }
        int x = contentX();
        int w = contentWidth();
        Component message = Component.translatable("screen.immortal_cultivation_mod." + data.statusKey());
        List<FormattedCharSequence> lines = font.split(message, w - 10);
        // Each wrapped line adds 10 px to 10 px of padding, with a minimum of 20, so two lines
        // give 30. Because the box is anchored 9 px above the panel bottom, extra lines grow it
        // upward into the content.
        int boxHeight = Math.max(20, lines.size() * 10 + 10);
        int y = panelY() + panelHeight() - 9 - boxHeight;
        graphics.fill(x, y, x + w, y + boxHeight, 0xFFE1D8BD);
        graphics.renderOutline(x, y, w, boxHeight, 0xFFB5A681);
        int lineY = y + 5;
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, x + (w - font.width(line)) / 2, lineY, COLOR_INK, false);
            lineY += 10;
        }
    }

    protected final void drawSectionTitle(GuiGraphics graphics, Component title, int y) {
        int x = contentX();
        int w = contentWidth();
        graphics.fill(x, y + 4, x + w, y + 5, 0xFFCEC3A7);
        // The backing is 18 px wider than the title, 9 px on each side, and covers the rule at y+4
        // so the rule appears broken around the text.
        int textWidth = font.width(title) + 18;
        graphics.fill(x + (w - textWidth) / 2, y, x + (w + textWidth) / 2, y + 11, 0xFFF0EBD9);
        drawCenteredNoShadow(graphics, title, x + w / 2, y + 1, COLOR_GREEN);
    }

    protected final void drawCenteredNoShadow(GuiGraphics graphics, Component text, int centerX, int y,
            int color) {
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    protected final void drawFittedNoShadow(GuiGraphics graphics, Component text, int x, int y, int maxWidth,
            int color) {
        int textWidth = font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }
        // Text that is too wide is shrunk, but never below 0.62, so very long text can still pass
        // maxWidth. For example, 150 px of text in 100 px uses scale 0.667. The coordinates are
        // divided by the scale because the pose scale also multiplies positions.
        float scale = Math.max(0.62f, maxWidth / (float) textWidth);
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(font, text, Math.round(x / scale), Math.round(y / scale), color, false);
        graphics.pose().popPose();
    }

    protected final void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width,
            int color, int maxLines) {
        int lineY = y;
        int lines = 0;
        // Lines are drawn 11 px apart and stop after maxLines. The check follows each draw, so a
        // maxLines of zero or less still draws the first line.
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.drawString(font, line, x, lineY, color, false);
            lineY += 11;
            lines++;
            if (lines >= maxLines) {
                break;
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (statusTicks > 0) {
            statusTicks--;
        }
        heartbeatTicks++;
        if (heartbeatTicks >= 40) {
            heartbeatTicks = 0;
            sendAction("HEARTBEAT");
        }
        // The screen closes, which also sends END, when the client level no longer has the NPC
        // entity.
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getEntity(data.entityId()) == null) {
            closeInteraction();
        }
    }

    @Override
    public int npcEntityId() {
        return data.entityId();
    }

    @Override
    public void updateNpcData(NpcClientData updated) {
        data = updated;
        // A new status restarts the 80-tick display, and an update without one hides any box on
        // screen at once.
        statusTicks = hasStatus(updated) ? 80 : 0;
        if (minecraft != null) {
            // Rebuilds the widgets from the new data at the current size.
            init(minecraft, width, height);
        }
    }

    private static boolean hasStatus(NpcClientData data) {
        return data.statusKey() != null && !data.statusKey().isBlank();
    }

    /**
     * Empty, so nothing is dimmed or blurred behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Button drawn with the mod's shared textures that runs its action when pressed.
     */
    protected static final class NpcButton extends AbstractButton {
        private final Runnable action;
        private final boolean closeButton;

        private NpcButton(int x, int y, int width, int height, Component message,
                Runnable action, boolean closeButton) {
            super(x, y, width, height, message);
            this.action = action;
            this.closeButton = closeButton;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            CultivationGuiTextures.drawButton(
                    graphics, getX(), getY(), width, height, active, isHoveredOrFocused());
            CultivationGuiTextures.drawButtonText(graphics, getMessage(), getX(), getY(),
                    width, height, active);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
