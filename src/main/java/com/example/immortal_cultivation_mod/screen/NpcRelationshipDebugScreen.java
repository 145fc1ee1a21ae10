/*
 * Debug window that shows an NPC's friendship, trust, affection and hatred and sends serverbound
 * action payloads to change them by 1 or 10 either way. Buttons never edit the local data; the
 * shown values change only when updateNpcData hands in fresh data, which also rebuilds the
 * widgets. The screen does not pause the game and draws its own dimming instead of the default
 * background.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.NpcClientData;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcRelationshipDebugScreen extends Screen implements NpcDataScreen {
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 350;

    private NpcClientData data;

    public NpcRelationshipDebugScreen(NpcClientData data) {
        super(Component.translatable("screen.immortal_cultivation_mod.npc.debug_relationship.title"));
        this.data = data;
    }

    @Override
    protected void init() {
        // Clearing first means the re-init from updateNpcData replaces the buttons instead of
        // adding a second set.
        clearWidgets();
        int x = (width - WINDOW_WIDTH) / 2;
        int y = (height - WINDOW_HEIGHT) / 2;
        // Rows are 59 pixels apart; each row's buttons sit 16 below the value label that render
        // draws at the same offset.
        addRowButtons(x, y + 86, "FRIENDSHIP");
        addRowButtons(x, y + 145, "TRUST");
        addRowButtons(x, y + 204, "AFFECTION");
        addRowButtons(x, y + 263, "HATRED");
        // At x + 78 with width 84, the done button is centred on the 240-wide window (78 + 42 =
        // 120).
        addRenderableWidget(new CultivationGuiButton(
                x + 78, y + WINDOW_HEIGHT - 31, 84, 20,
                Component.translatable("gui.done"), this::onClose
        ));
    }

    /**
     * The -10, -1, +1 and +10 buttons run left to right from x + 28 to x + 192 with 4-pixel gaps.
     */
    private void addRowButtons(int x, int y, String stat) {
        addRenderableWidget(new CultivationGuiButton(
                x + 28, y + 16, 40, 20,
                Component.literal("-10"), () -> adjust(stat, -10)
        ));
        addRenderableWidget(new CultivationGuiButton(
                x + 72, y + 16, 36, 20,
                Component.literal("-1"), () -> adjust(stat, -1)
        ));
        addRenderableWidget(new CultivationGuiButton(
                x + 112, y + 16, 36, 20,
                Component.literal("+1"), () -> adjust(stat, 1)
        ));
        addRenderableWidget(new CultivationGuiButton(
                x + 152, y + 16, 40, 20,
                Component.literal("+10"), () -> adjust(stat, 10)
        ));
    }

    private void adjust(String stat, int delta) {
        // The action name is DEBUG_RELATION_ plus the upper-case stat, e.g. DEBUG_RELATION_TRUST
        // with -10 as the payload's number.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundNpcActionPayload(
                data.entityId(), "DEBUG_RELATION_" + stat, delta
        ));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = (width - WINDOW_WIDTH) / 2;
        int y = (height - WINDOW_HEIGHT) / 2;
        // This translucent black fill is the only backdrop, since renderBackground is left empty.
        graphics.fill(0, 0, width, height, 0x66000000);
        CultivationGuiTextures.drawNpc(graphics, x, y, WINDOW_WIDTH, WINDOW_HEIGHT);
        // Text is centred by offsetting half the leftover width, (240 - text width) / 2.
        graphics.drawString(font, title, x + (WINDOW_WIDTH - font.width(title)) / 2, y + 20, 0xFF2C312D, false);
        graphics.drawString(font, data.name(), x + (WINDOW_WIDTH - font.width(data.name())) / 2, y + 47, 0xFF315B50, false);
        drawValue(graphics, x, y + 86, "friendship", data.friendship());
        drawValue(graphics, x, y + 145, "trust", data.trust());
        drawValue(graphics, x, y + 204, "affection", data.affection());
        drawValue(graphics, x, y + 263, "hatred", data.hatred());
        // Widgets are drawn last so the buttons sit above the window texture.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawValue(GuiGraphics graphics, int x, int y, String stat, int value) {
        Component label = Component.translatable(
                "screen.immortal_cultivation_mod.npc.debug_relationship." + stat,
                value
        );
        graphics.drawString(font, label, x + 28, y, 0xFF2C312D, false);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public int npcEntityId() {
        return data.entityId();
    }

    @Override
    public void updateNpcData(NpcClientData data) {
        this.data = data;

        // minecraft is null until the screen is first initialised, so data arriving earlier is
        // only stored for that first init.
        if (minecraft != null) {
            init(minecraft, width, height);
        }
    }
}
