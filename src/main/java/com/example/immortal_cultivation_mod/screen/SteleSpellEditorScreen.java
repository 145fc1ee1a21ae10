/*
 * Lets the player choose which spell a stele at a given block position holds. The spell list is
 * sorted once by display name, and at most nine entries are shown as buttons at a time. Scrolling
 * moves that window and rebuilds every widget. Picking a spell, or the clear button, sends the
 * position and the spell id to the server and closes at once. The "[X]" marker and the
 * current-spell line come only from the id passed to the constructor, not from any later server
 * state.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class SteleSpellEditorScreen extends Screen {
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 286;
    private static final int VISIBLE_ROWS = 9;
    private static final int ROW_HEIGHT = 21;

    private final BlockPos stelePos;
    private final String currentSpellId;
    private final List<ModSpells.SpellDef> spells;
    private int scrollOffset;

    public SteleSpellEditorScreen(BlockPos stelePos, String currentSpellId) {
        super(Component.translatable("screen.immortal_cultivation_mod.stele_spell_editor"));
        this.stelePos = stelePos;
        // The marker check in rebuildButtons and the lookup in render both use this normalized id.
        this.currentSpellId = ModSpells.normalizeId(currentSpellId);
        // Sorted a single time by the resolved name text, so the order stays fixed while the
        // screen is open.
        this.spells = ModSpells.all().stream()
                .sorted(Comparator.comparing(spell -> spell.name().getString()))
                .toList();
    }

    @Override
    protected void init() {
        rebuildButtons();
    }

    private void rebuildButtons() {
        // rebuildButtons runs again on every scroll step; without clearing, new rows would pile on
        // top of the old ones.
        this.clearWidgets();
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;

        int start = scrollOffset;
        // For example, with 12 spells and scrollOffset 3 this makes rows for indices 3 to 11,
        // which is 9 buttons; with 5 spells it makes only 5.
        int end = Math.min(spells.size(), start + VISIBLE_ROWS);
        for (int i = start; i < end; i++) {
            ModSpells.SpellDef spell = spells.get(i);
            int row = i - start;
            Component label = spell.id().equals(currentSpellId)
                    ? Component.literal("[X] ").append(spell.name())
                    : spell.name();
            this.addRenderableWidget(Button.builder(label, button -> selectSpell(spell.id()))
                    .bounds(left + 24, top + 55 + row * ROW_HEIGHT, PANEL_WIDTH - 48, 19)
                    .build());
        }

        this.addRenderableWidget(Button.builder(Component.translatable("screen.immortal_cultivation_mod.stele_spell_editor.clear"),
                        button -> selectSpell(""))
                .bounds(left + 24, top + PANEL_HEIGHT - 30, 135, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.immortal_cultivation_mod.stele_spell_editor.close"),
                        button -> onClose())
                .bounds(left + PANEL_WIDTH - 24 - 135, top + PANEL_HEIGHT - 30, 135, 20)
                .build());
    }

    private void selectSpell(String spellId) {
        PacketDistributor.sendToServer(new ModPayloads.ServerboundSetSteleSpellPayload(stelePos, spellId));
        onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxOffset = Math.max(0, spells.size() - VISIBLE_ROWS);
        // Only the sign of scrollY counts, so each wheel event moves one row; scrolling up
        // (positive) lowers the offset. With 12 spells, maxOffset is 3, so the offset stays
        // between 0 and 3.
        int next = Math.clamp(scrollOffset - (int) Math.signum(scrollY), 0, maxOffset);
        if (next != scrollOffset) {
            scrollOffset = next;
            rebuildButtons();
            return true;
        }
        // At either end the offset does not change and nothing is rebuilt, so the event is passed
        // to Screen.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.fill(left - 2, top - 2, left + PANEL_WIDTH + 2, top + PANEL_HEIGHT + 2, 0xE61D211E);
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xF5E9E1C8);
        graphics.fill(left + 12, top + 35, left + PANEL_WIDTH - 12, top + 36, 0xFF879087);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top + 12, 0xFF394139);

        ModSpells.SpellDef current = ModSpells.get(currentSpellId);
        // A null lookup, for an empty id or one that is not registered, shows the empty label.
        Component currentName = current == null
                ? Component.translatable("screen.immortal_cultivation_mod.stele_spell_editor.empty")
                : current.name();
        graphics.drawString(this.font,
                Component.translatable("screen.immortal_cultivation_mod.stele_spell_editor.current", currentName),
                left + 24, top + 41, 0xFF555B52, false);
        // Called after the panel is drawn, so the buttons appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
