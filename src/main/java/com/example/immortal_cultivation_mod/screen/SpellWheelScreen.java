/*
 * Opens a radial wheel of the spells the client-side cultivation data marks as known or innate.
 * init builds the list once per opening, hovered maps the pointer to a slot by its angle from the
 * centre, render lays the slots out in the same clockwise order from the top, and a click stores
 * the hovered spell's id in a static field that outlives the screen.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Radial wheel of the spells the player knows (learned and innate); pointing at one and clicking
 * makes it the prepared spell that the cast key releases.
 */
public class SpellWheelScreen extends Screen {
    private static final int RADIUS = 80;
    private static final int DEAD_ZONE = 20;
    private static final int SLOT = 24;

    /**
     * Static, so the choice stays after the screen closes and is readable through preparedSpell.
     */
    private static String preparedSpell = "";
    private List<ModSpells.SpellDef> spells = List.of();

    public SpellWheelScreen() {
        super(Component.translatable("screen.immortal_cultivation_mod.spell_wheel"));
    }

    /** The spell the cast key releases; "" until one is picked. */
    public static String preparedSpell() {
        return preparedSpell;
    }

    @Override
    protected void init() {
        ModAttachments.CultivationData data = ClientData.cultivationData;
        // An empty list when no cultivation data has arrived yet.
        spells = data == null ? List.of() : ModSpells.all().stream()
                .filter(spell -> data.knownSpells().contains(spell.id()) || ModSpells.isInnateKnown(spell.id(), data))
                .toList();
    }

    /** The spell under the pointer, or -1 inside the centre dead zone or with no spells. */
    private int hovered(double mouseX, double mouseY) {
        double dx = mouseX - width / 2.0;
        double dy = mouseY - height / 2.0;
        // The dead zone is a 20-pixel circle around the centre.
        if (spells.isEmpty() || dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) return -1;
        // Angle 0 is straight up and grows clockwise, matching the order the slots are laid out in.
        double angle = (Math.atan2(dx, -dy) / (Math.PI * 2.0) + 0.5 / spells.size() + 1.0) % 1.0;
        // Keeps a product that rounds up to the list size from running past the last index.
        return Math.min(spells.size() - 1, (int) (angle * spells.size()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int centerX = width / 2;
        int centerY = height / 2;
        if (spells.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("screen.immortal_cultivation_mod.spell_wheel.empty"),
                    centerX, centerY - 4, 0xFFCCCCCC);
            return;
        }
        int hovered = hovered(mouseX, mouseY);
        for (int i = 0; i < spells.size(); i++) {
            double angle = Math.PI * 2.0 * i / spells.size();
            // Slot i sits at angle 2πi/n measured clockwise from the top, with x from sine and y
            // from minus cosine, then shifted by half a slot to centre it.
            int x = centerX + (int) Math.round(Math.sin(angle) * RADIUS) - SLOT / 2;
            int y = centerY - (int) Math.round(Math.cos(angle) * RADIUS) - SLOT / 2;
            boolean prepared = spells.get(i).id().equals(preparedSpell);
            graphics.fill(x, y, x + SLOT, y + SLOT, i == hovered ? 0xCC2A4A55 : 0xAA101418);
            graphics.renderOutline(x, y, SLOT, SLOT, prepared ? 0xFFFFDD88 : i == hovered ? 0xFF8FFFFF : 0xFF1E6F7A);
            TechniqueIcons.blitCentered(graphics, TechniqueIcons.spell(spells.get(i)), x, y, SLOT, 18);
        }
        // Without a hovered slot the prepared spell's name is shown, if get finds one.
        ModSpells.SpellDef shown = hovered >= 0 ? spells.get(hovered) : ModSpells.get(preparedSpell);
        if (shown != null) {
            graphics.drawCenteredString(font, shown.name(), centerX, centerY - 4, 0xFFEAFDFF);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int hovered = hovered(mouseX, mouseY);
        if (hovered >= 0) {
            // A click in the dead zone leaves the choice unchanged, and every click closes the
            // wheel.
            preparedSpell = spells.get(hovered).id();
        }
        onClose();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
