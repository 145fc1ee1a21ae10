/*
 * Client screen for DebugWeaponEditorMenu. Each edit control sends a
 * DebugWeaponEditorPayloads.Edit with the menu's container id, an action number, a restriction
 * ordinal and a value, and changes nothing locally. The restriction-hint buttons send a named stat
 * adjustment instead. renderLabels reads the weapon in the menu every frame to draw rank,
 * durability and layer counts and to enable or disable controls, so the controls follow the stack
 * the server syncs back. The four layer rows are a window over the weapon's available restriction
 * types, offset by scroll.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.network.DebugWeaponEditorPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class DebugWeaponEditorScreen extends AbstractContainerScreen<DebugWeaponEditorMenu> {
    /**
     * Top of the four restriction rows, relative to the panel; each row is ROW_HEIGHT pixels below
     * the previous one.
     */
    private static final int LIST_Y = 112;
    private static final int ROW_HEIGHT = 22;
    private EditBox durability;
    private int scroll;
    /**
     * Four visible rows of four delta buttons each, indexed [row][column].
     */
    private final Button[][] layerButtons = new Button[4][4];
    private Button rankMinus;
    private Button rankPlus;
    private Button apply;

    private static MutableComponent text(String key) {
        return Component.translatable("screen.immortal_cultivation_mod.debug_weapon_" + key);
    }

    public DebugWeaponEditorScreen(DebugWeaponEditorMenu menu, Inventory inventory,
                                   Component title) {
        super(menu, inventory, title);
        // The panel is 320 by 320, and the base class uses imageWidth and imageHeight to centre it
        // through leftPos and topPos.
        imageWidth = 320;
        imageHeight = 320;
    }

    private Button button(int x, int y, int width, int height, Component label,
                          Button.OnPress press) {
        // x and y are panel-relative and are shifted by leftPos and topPos into screen
        // coordinates.
        return addRenderableWidget(new DebugStatEditorScreen.DebugButton(
                leftPos + x, topPos + y, width, height, label, press));
    }

    @Override
    protected void init() {
        super.init();
        // Tab 7 is labelled with an [X] prefix and sends nothing; every other tab sends action 3
        // with its index as the restriction argument.
        for (int i = 0; i < DebugStatEditorScreen.TAB_KEYS.length; i++) {
            int page = i;
            var label = Component.literal(i == 7 ? "[X] " : "")
                    .append(Component.translatable("screen.immortal_cultivation_mod.debug_tab_"
                            + DebugStatEditorScreen.TAB_KEYS[i]));
            button(10 + i * 37, 30, 36, 18, label, b -> {
                if (page != 7) send(3, page, 0);
            });
        }
        button(264, 5, 22, 18, Component.literal("-"),
                b -> adjustHints(-1));
        button(290, 5, 22, 18, Component.literal("+"),
                b -> adjustHints(1));
        rankMinus = button(250, 60, 22, 18, Component.literal("-"),
                b -> send(0, 0, -1));
        rankPlus = button(276, 60, 22, 18, Component.literal("+"),
                b -> send(0, 0, 1));
        // An outline drawn around the box turns bright while it is focused.
        durability = new EditBox(font, leftPos + 118, topPos + 88, 94, 18,
                text("durability")) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
                super.renderWidget(g, mouseX, mouseY, partial);
                g.renderOutline(getX() - 1, getY() - 1, getWidth() + 2, getHeight() + 2,
                        isFocused() ? 0xFF8FFFFF : 0xFF1E6F7A);
            }
        };
        durability.setMaxLength(10);
        // The filter allows digits only, so no sign can be typed.
        durability.setFilter(s -> s.matches("[0-9]*"));
        durability.setTextColor(0xFFEAFDFF);
        addRenderableWidget(durability);
        apply = button(220, 88, 78, 18, text("apply"), b -> {
            try {
                // An empty box, or a ten-digit value above Integer.MAX_VALUE, makes parseInt
                // throw, and the click then sends nothing.
                send(2, 0, Integer.parseInt(durability.getValue()));
            } catch (NumberFormatException ignored) {
            }
        });
        int[] deltas = {-10, -1, 1, 10};
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Copies of the loop variables are made because the lambda needs effectively final
                // values.
                int r = row;
                int delta = deltas[col];
                layerButtons[row][col] = button(184 + col * 29, LIST_Y + row * ROW_HEIGHT, 27, 18,
                        Component.literal(delta > 0 ? "+" + delta : delta + ""), b -> {
                            List<WeaponRestrictionSystem.RestrictionType> types = types();
                            // The row is resolved against scroll at click time, so with scroll 2,
                            // row 1 edits types.get(3). A row past the end of the list sends
                            // nothing.
                            if (scroll + r < types.size()) {
                                send(1, types.get(scroll + r).ordinal(), delta);
                            }
                        });
            }
        }
    }

    private void adjustHints(int delta) {
        if (minecraft.player != null) {
            // The player's UUID and the restriction_hints key go to the server, which applies the
            // ±1.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundDebugAdjustStatPayload(
                    minecraft.player.getUUID(), "restriction_hints", delta));
        }
    }

    private List<WeaponRestrictionSystem.RestrictionType> types() {
        // The list depends on the current weapon, so it is recomputed on each call instead of
        // cached.
        return WeaponRestrictionSystem.availableTypes(menu.weapon());
    }

    // Actions: 0 = rank, 1 = restriction layers, 2 = durability, 3 = switch tab
    private void send(int action, int restriction, int value) {
        PacketDistributor.sendToServer(new DebugWeaponEditorPayloads.Edit(
                menu.containerId, action, restriction, value));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only wheel movement over the restriction rows scrolls them, one row per notch. Scrolling
        // up (positive vertical) moves toward index 0. With 6 types the range is 0 to 2.
        if (x >= leftPos && x < leftPos + imageWidth
                && y >= topPos + LIST_Y && y < topPos + LIST_Y + ROW_HEIGHT * 4) {
            scroll = Math.clamp(scroll - (int) Math.signum(vertical), 0,
                    Math.max(0, types().size() - 4));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Only the panel and slot frames are drawn; the default screen background is skipped.
        renderBg(g, partial, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xD0181818);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF55DDFF);
        for (Slot slot : menu.slots) {
            // Each frame is 18 by 18, one pixel larger on every side than the 16-pixel item slot.
            g.fill(leftPos + slot.x - 1, topPos + slot.y - 1,
                    leftPos + slot.x + 17, topPos + slot.y + 17, 0xCC202020);
            g.renderOutline(leftPos + slot.x - 1, topPos + slot.y - 1,
                    18, 18, 0xFF1E6F7A);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int x, int y) {
        // Label coordinates are panel-relative because the base class offsets this pass by leftPos
        // and topPos.
        g.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.debug_stat_editor"),
                12, 10, 0x55DDFF, true);
        if (minecraft.player != null) {
            g.drawString(font, minecraft.player.getName(), 12, 20, 0xFFEAFDFF, true);
        }
        g.drawString(font, Component.translatable(
                        "screen.immortal_cultivation_mod.restriction_hints")
                        .copy().append(": " + ClientData.restrictionHints()),
                128, 10, 0xFFEAFDFF, true);
        ItemStack stack = menu.weapon();
        boolean valid = WeaponRestrictionSystem.isWeapon(stack);
        boolean editable = valid && !WeaponTribulation.active(stack);
        // Control states are recomputed every frame from the stack. A weapon under an active
        // tribulation disables all edits, and the rank buttons stop at tiers 0 and 7.
        rankMinus.active = editable
                && WeaponRestrictionSystem.tier(stack) > 0;
        rankPlus.active = editable
                && WeaponRestrictionSystem.tier(stack) < 7;
        durability.active = apply.active = editable && stack.isDamageableItem();
        g.drawString(font, text("rank").append(": ").append(Component.translatable(
                "weapon_tier.immortal_cultivation_mod."
                        + WeaponRestrictionSystem.tier(stack))),
                38, 65, 0xFFDDAA, true);
        g.drawString(font, text("durability"), 12, 94, 0xFFEAFDFF, true);
        // The box shows remaining durability (maximum minus damage) but is not refreshed while
        // focused, so typed input is not overwritten each frame.
        if (!durability.isFocused()) {
            durability.setValue(valid && stack.isDamageableItem()
                    ? stack.getMaxDamage() - stack.getDamageValue() + ""
                    : "");
        }
        List<WeaponRestrictionSystem.RestrictionType> types = types();
        // Scroll is clamped again because a different weapon may offer fewer types than when it
        // was last set.
        scroll = Math.clamp(scroll, 0, Math.max(0, types.size() - 4));
        for (int row = 0; row < 4; row++) {
            boolean present = row + scroll < types.size();
            for (Button button : layerButtons[row]) button.active = editable && present;
            if (present) {
                var type = types.get(row + scroll);
                String label = Component.translatable(
                        "restriction.immortal_cultivation_mod." + type.id()).getString();
                g.drawString(font, font.plainSubstrByWidth(label, 132), 12,
                        LIST_Y + 5 + row * ROW_HEIGHT, 0x88FFCC, true);
                // The number shown is effectiveCount.
                g.drawString(font, WeaponRestrictionSystem.effectiveCount(stack, type) + "",
                        154, LIST_Y + 5 + row * ROW_HEIGHT, 0xFFEAFDFF, true);
            }
        }
        // A weapon shows its current cycle progress out of 72; otherwise a prompt to insert one
        // appears.
        g.drawString(font, valid
                        ? text("layers").append(": " + WeaponRestrictionSystem.tierProgress(stack) + "/72")
                        : text("insert"), 12, 208, 0xAAAAAA, true);
        g.drawString(font, playerInventoryTitle, 79, 225, 0xFFEAFDFF, true);
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float partial) {
        super.render(g, x, y, partial);
        // Tooltips are drawn after super.render so they appear above the widgets and slots.
        renderTooltip(g, x, y);
    }
}
