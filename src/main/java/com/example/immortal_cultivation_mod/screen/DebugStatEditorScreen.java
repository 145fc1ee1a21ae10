/*
 * Lays out a tab strip, one row per stat of the chosen tab, and step buttons only for stats in
 * EDITABLE. A press sends the target's UUID, the stat key and the step to the server, or for the
 * weapon tab asks the server to open the weapon editor. Values are read from the client's
 * cultivation data on each frame. Switching tabs builds a new screen for the same target.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.network.DebugWeaponEditorPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Debug editor for a player's cultivation stats, opened with the debug stat editor item. Each tab
 * lists a few stats; the ones the server can adjust get step buttons, and every step is sent to the
 * server, which applies it. The last tab opens the weapon editor.
 */
public class DebugStatEditorScreen extends Screen {
    /**
     * Index i here matches TAB_STATS[i] for tabs 0 to 6; index 7 has no stat list and is handled
     * by openTab.
     */
    public static final String[] TAB_KEYS = {"realm", "resources", "attack", "fate", "body", "skills", "hints", "weapon"};
    private static final int WEAPON_TAB = 7;
    /** The stat keys on tabs 0 to 6, in display order. */
    private static final String[][] TAB_STATS = {
            {"realm", "progress"},
            {"qi", "blood", "thoughts"},
            {"physical", "magic", "mental"},
            {"luck", "moral"},
            {"max_hp", "age_penalty"},
            {"skill_points"},
            {"restriction_hints"}};
    /**
     * Only these rows get the -10, -1, +1 and +10 buttons; the other stats are shown read-only.
     */
    private static final Set<String> EDITABLE = Set.of("physical", "magic", "mental", "restriction_hints");
    private static final int WIDTH = 320;
    private static final int HEIGHT = 200;
    private static final int LIST_Y = 60;
    private static final int ROW_HEIGHT = 22;

    private final UUID target;
    private final int page;
    private int left;
    private int top;

    public DebugStatEditorScreen(UUID target, int page) {
        super(Component.translatable("screen.immortal_cultivation_mod.debug_stat_editor"));
        this.target = target;
        // The clamp keeps page within TAB_STATS, so a page of 7 or more shows tab 6 and the weapon
        // tab is never a page.
        this.page = Math.clamp(page, 0, TAB_STATS.length - 1);
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            int tab = i;
            // The current tab is marked with "[X] " and disabled, so pressing it cannot reopen the
            // same page.
            var label = Component.literal(i == page ? "[X] " : "")
                    .append(Component.translatable("screen.immortal_cultivation_mod.debug_tab_" + TAB_KEYS[i]));
            // Tabs are 36 wide at a 37-pixel pitch, so the eighth ends at 10 + 7 * 37 + 36, which
            // is 305, inside the 320-pixel panel.
            Button button = addRenderableWidget(new DebugButton(left + 10 + i * 37, top + 30, 36, 18, label, b -> openTab(tab)));
            button.active = i != page;
        }
        int[] deltas = {-10, -1, 1, 10};
        String[] stats = TAB_STATS[page];
        for (int row = 0; row < stats.length; row++) {
            String stat = stats[row];
            // The row index still advances for skipped stats, so step buttons stay level with
            // their label rows.
            if (!EDITABLE.contains(stat)) continue;
            for (int col = 0; col < deltas.length; col++) {
                int delta = deltas[col];
                // Four 27-pixel buttons at a 29-pixel pitch start at x 184, to the right of the
                // value column at 130.
                addRenderableWidget(new DebugButton(left + 184 + col * 29, top + LIST_Y + row * ROW_HEIGHT, 27, 18,
                        Component.literal(delta > 0 ? "+" + delta : delta + ""), b -> adjust(stat, delta)));
            }
        }
    }

    private void openTab(int tab) {
        if (tab == WEAPON_TAB) {
            PacketDistributor.sendToServer(new DebugWeaponEditorPayloads.Open());
        } else {
            // A new screen is opened instead of changing page, because page is final and the
            // widgets are built from it in init.
            minecraft.setScreen(new DebugStatEditorScreen(target, tab));
        }
    }

    private void adjust(String stat, int delta) {
        // Nothing changes locally; the value shown updates once the server's change reaches
        // ClientData.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundDebugAdjustStatPayload(target, stat, delta));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.renderBackground(g, mouseX, mouseY, partial);
        g.fill(left, top, left + WIDTH, top + HEIGHT, 0xD0181818);
        g.renderOutline(left, top, WIDTH, HEIGHT, 0xFF55DDFF);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawString(font, title, left + 12, top + 10, 0x55DDFF, true);
        String[] stats = TAB_STATS[page];
        for (int row = 0; row < stats.length; row++) {
            // The 5-pixel offset centers the 8-pixel text against the 18-pixel step buttons of the
            // same row.
            int y = top + LIST_Y + 5 + row * ROW_HEIGHT;
            g.drawString(font, Component.translatable("screen.immortal_cultivation_mod.debug_stat_" + stats[row]),
                    left + 12, y, 0x88FFCC, true);
            g.drawString(font, value(stats[row]), left + 130, y, 0xFFEAFDFF, true);
        }
    }

    /** The current value, readable only when the player edits their own stats. */
    private String value(String stat) {
        ModAttachments.CultivationData data = ClientData.cultivationData;
        // With no data, no player, or another player as target, every row shows "?", since
        // ClientData only holds the local player's values.
        if (data == null || minecraft.player == null || !minecraft.player.getUUID().equals(target)) return "?";
        return switch (stat) {
            case "realm" -> data.cultivationLevel();
            case "progress" -> data.cultivationProgress() + "";
            case "qi" -> data.qi() + "";
            case "blood" -> data.blood() + "";
            case "thoughts" -> data.thoughts() + "";
            case "physical" -> data.physicalAttack() + "";
            case "magic" -> data.magicAttack() + "";
            case "mental" -> data.mentalAttack() + "";
            case "luck" -> data.luck() + "";
            case "moral" -> data.moral() + "";
            case "max_hp" -> data.maxHpBonus() + "";
            case "age_penalty" -> data.agePenalty() + "";
            case "skill_points" -> data.skillPoints() + "";
            // Restriction hints come from ClientData itself, not from the cultivation data record.
            case "restriction_hints" -> ClientData.restrictionHints() + "";
            default -> "";
        };
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the editor is open.
        return false;
    }

    /** Flat dark button with a cyan edge, shared with the weapon editor. */
    public static class DebugButton extends Button {
        public DebugButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            g.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xCC202020 : 0xCC101010);
            // The outline brightens only for an active button under the mouse or focus.
            g.renderOutline(getX(), getY(), width, height, active && isHoveredOrFocused() ? 0xFF8FFFFF : 0xFF1E6F7A);
            // (height - 8) / 2 centers 8-pixel text, which gives 5 for the 18-high buttons used
            // here.
            g.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                    getY() + (height - 8) / 2, active ? 0xFFEAFDFF : 0xFF777777);
        }
    }
}
