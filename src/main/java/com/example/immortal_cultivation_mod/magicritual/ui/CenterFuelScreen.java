/*
 * Builds the Magic Center screen from a menu snapshot: the constructor copies the four toggles and
 * clears the client sync holders, and init lays out nine 20-pixel rows of boxes and buttons. Every
 * press sends one action and value string to the server in a settings payload for the center's
 * position and then relabels the buttons. Access lists and destinations come from the payloads in
 * MagicRitualPayloads only when their position matches this center, and from the menu otherwise.
 * The tick, the key handling and the label drawing all read those same sources.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;
import com.example.immortal_cultivation_mod.magicritual.network.MagicRitualPayloads;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundCenterAccessPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundTeleportDestinationsPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundCenterSettingsPayload;
import com.example.immortal_cultivation_mod.screen.CultivationGuiTextures;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen of a Magic Center: the menu's fuel, weapon and grid slots over the player inventory, and
 * on the right the settings sent as center_settings and the teleport channel's start, then the energy, access lists and
 * teleport destinations, with the center's own teleport code along the bottom. The lists come from the menu's snapshot
 * until the server syncs them anew.
 */
public class CenterFuelScreen extends AbstractContainerScreen<CenterFuelMenu> {
    /**
     * PANEL_X is measured from the screen's left edge; ROW is the vertical step between widget
     * rows, and the 16-pixel widgets leave a 4-pixel gap between rows.
     */
    private static final int PANEL_X = 180, PANEL_W = 148, ROW = 20;
    /**
     * Client copies of the four toggles, taken from the menu once and flipped locally on each
     * press before the new value is sent; nothing here reads them back from the server.
     */
    private boolean enabled, particles, hostileMobs, passiveMobs;
    private MagicRitualGuiStyle.RitualButton enabledButton, particlesButton, hostileButton, passiveButton;
    private MagicRitualGuiStyle.RitualButton destinationButton;

    public CenterFuelScreen(CenterFuelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The wide 336 by 270 image leaves room for the 148-pixel settings panel starting at x
        // 180.
        imageWidth = 336;
        imageHeight = 270;
        inventoryLabelY = 97;
        enabled = menu.isEnabled();
        particles = menu.isParticlesEnabled();
        hostileMobs = menu.allowsHostileMobs();
        passiveMobs = menu.allowsPassiveMobs();
        // Syncs of an earlier visit no longer hold; the menu's snapshot is the current state.
        MagicRitualPayloads.clientAccess = null;
        MagicRitualPayloads.clientDestinations = null;
    }

    @Override
    protected void init() {
        super.init();
        // y starts at 18 and each row adds ROW, so the nine rows sit at 18, 38, and so on up to
        // 178.
        int x = leftPos + PANEL_X, y = topPos + 18;
        EditBox name = box(x, y, 104, "");
        // The lambda reads the box when the button is pressed, so the text typed by then is what
        // gets sent.
        button(x + 108, y, 40, "set", () -> send("name", name.getValue()));
        EditBox radius = box(x, y += ROW, 104, String.valueOf(menu.getRadius()));
        button(x + 108, y, 40, "set", () -> send("radius", radius.getValue()));
        // The colour is shown as six upper-case hex digits, so 0xFF8800 is shown as FF8800;
        // Locale.ROOT keeps the digits in plain ASCII.
        EditBox glyph = box(x, y += ROW, 104, String.format(Locale.ROOT, "%06X", menu.getGlyphColor()));
        button(x + 108, y, 40, "set", () -> send("glyph_color", glyph.getValue()));
        // The field is flipped before sending, so the value sent is the new state, for example
        // false after pressing while on.
        enabledButton = button(x, y += ROW, PANEL_W, "enabled", () -> {
            enabled = !enabled;
            send("enabled", String.valueOf(enabled));
        });
        // The assignment inside valueOf flips the field and sends the flipped value, as the
        // enabled button does; the three buttons are 48 wide with 2-pixel gaps, which fills the
        // 148-pixel panel.
        particlesButton = button(x, y += ROW, 48, "particles",
                () -> send("particles", String.valueOf(particles = !particles)));
        hostileButton = button(x + 50, y, 48, "hostile_mobs",
                () -> send("hostile_mobs", String.valueOf(hostileMobs = !hostileMobs)));
        passiveButton = button(x + 100, y, 48, "passive_mobs",
                () -> send("passive_mobs", String.valueOf(passiveMobs = !passiveMobs)));
        // One name box feeds both the add and the remove button.
        EditBox player = box(x, y += ROW, 68, "");
        button(x + 72, y, 36, "blacklist_add", () -> send("blacklist_add", player.getValue()));
        button(x + 112, y, 36, "blacklist_remove", () -> send("blacklist_remove", player.getValue()));
        // Only managers change the controllers; the server checks it again.
        EditBox controller = box(x, y += ROW, 68, "");
        // Setting active after button() overrides the control check with the stricter manager
        // check.
        button(x + 72, y, 36, "controller_add", () -> send("controller_add", controller.getValue()))
                .active = menu.canManageControllers();
        button(x + 112, y, 36, "controller_remove", () -> send("controller_remove", controller.getValue()))
                .active = menu.canManageControllers();
        EditBox code = box(x, y += ROW, 68, "");
        button(x + 72, y, 36, "teleport_add", () -> send("teleport_add", code.getValue()));
        button(x + 112, y, 36, "teleport_remove", () -> send("teleport_remove", code.getValue()));
        destinationButton = button(x, y += ROW, 68, "teleport_destination", this::selectNextDestination);
        // Mode and channel send an empty value, so what they change is decided on the server.
        button(x + 72, y, 36, "teleport_mode", () -> send("teleport_mode", ""));
        button(x + 112, y, 36, "teleport_channel", () -> send("teleport_channel", ""));
        // This must run after every toggle button and the destination button exist, because
        // refreshButtons dereferences all five.
        refreshButtons();
    }

    private EditBox box(int x, int y, int width, String value) {
        EditBox box = new EditBox(font, x, y, width, 16, Component.empty());
        box.setMaxLength(64);
        box.setValue(value);
        // Without control rights the boxes still render but cannot be typed into.
        box.setEditable(menu.canControlCenter());
        return addRenderableWidget(box);
    }

    private MagicRitualGuiStyle.RitualButton button(int x, int y, int width, String key, Runnable action) {
        MagicRitualGuiStyle.RitualButton button = new MagicRitualGuiStyle.RitualButton(x, y, width, 16,
                Component.translatable("gui.immortal_cultivation_mod.center." + key), pressed -> action.run());
        button.active = menu.canControlCenter();
        return addRenderableWidget(button);
    }

    private void send(String action, String value) {
        // Every setting travels as an action name and a string value tied to the center's
        // position.
        PacketDistributor.sendToServer(new ServerboundCenterSettingsPayload(menu.getCenterPos(), action, value));
        // Toggle labels change at once from the local fields; the destination label only changes
        // when a sync arrives and the tick refresh picks it up.
        refreshButtons();
    }

    /** Selects the destination after the current one, wrapping round. */
    private void selectNextDestination() {
        List<TeleportDestinationInfo> destinations = destinations();
        if (destinations.isEmpty()) return;
        // indexOf gives -1 when nothing is selected, so the first destination is chosen; with
        // three destinations and index 2 selected, (2 + 1) % 3 wraps to 0.
        int current = destinations.indexOf(selectedDestination());
        // Only a request is sent; the selection itself changes when the server syncs it back.
        send("teleport_select", destinations.get((current + 1) % destinations.size()).code());
    }

    private void refreshButtons() {
        toggleMessage(enabledButton, "enabled", enabled);
        toggleMessage(particlesButton, "particles", particles);
        toggleMessage(hostileButton, "hostile_mobs", hostileMobs);
        toggleMessage(passiveButton, "passive_mobs", passiveMobs);
        TeleportDestinationInfo selected = selectedDestination();
        destinationButton.setMessage(Component.translatable("gui.immortal_cultivation_mod.center.teleport_destination",
                selected == null ? "-" : selected.label()));
        // With no destinations the button is disabled, so it cannot cycle through an empty list.
        destinationButton.active = menu.canControlCenter() && !destinations().isEmpty();
    }

    private static void toggleMessage(MagicRitualGuiStyle.RitualButton button, String key, boolean on) {
        button.setMessage(Component.translatable("gui.immortal_cultivation_mod.center." + key,
                Component.translatable(on ? "options.on" : "options.off")));
    }

    private ClientboundCenterAccessPayload access() {
        ClientboundCenterAccessPayload access = MagicRitualPayloads.clientAccess;
        // A payload for another center's position is ignored, and the menu snapshot is used
        // instead.
        return access != null && access.pos().equals(menu.getCenterPos()) ? access : null;
    }

    private ClientboundTeleportDestinationsPayload synced() {
        ClientboundTeleportDestinationsPayload synced = MagicRitualPayloads.clientDestinations;
        return synced != null && synced.pos().equals(menu.getCenterPos()) ? synced : null;
    }

    private List<TeleportDestinationInfo> destinations() {
        return synced() != null ? synced().destinations() : menu.getTeleportDestinations();
    }

    private TeleportDestinationInfo selectedDestination() {
        // The selected code comes from the same source as the list, so a code missing from that
        // list yields null and the label shows "-".
        String code = synced() != null ? synced().selectedCode() : menu.getSelectedTeleportDestinationCode();
        return destinations().stream().filter(destination -> destination.code().equals(code)).findFirst().orElse(null);
    }

    @Override
    protected void containerTick() {
        // The selected destination changes when the server's sync arrives.
        refreshButtons();
    }

    /**
     * Key 256 is GLFW's Escape, so Escape still reaches super and closes the screen even while a
     * box has focus.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused box takes the keys, so typing the inventory key does not close the screen.
        if (keyCode != 256 && getFocused() instanceof EditBox box && box.isFocused()) {
            box.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it lies over the slots and widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationGuiTextures.drawLandscape(graphics, leftPos, topPos, imageWidth, imageHeight);
        for (Slot slot : menu.slots) {
            CultivationGuiTextures.drawSlot(graphics, leftPos + slot.x, topPos + slot.y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to leftPos and topPos, which is why PANEL_X is used here
        // without adding leftPos.
        graphics.drawString(font, title, titleLabelX, titleLabelY, MagicRitualGuiStyle.TEXT_COLOR, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, MagicRitualGuiStyle.TEXT_COLOR, false);
        ClientboundCenterAccessPayload access = access();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.immortal_cultivation_mod.center.energy", menu.getEnergy()));
        lines.add(Component.translatable("gui.immortal_cultivation_mod.center.blacklist",
                String.join(", ", access != null ? access.blacklistedPlayers() : menu.getBlacklistedPlayers())));
        lines.add(Component.translatable("gui.immortal_cultivation_mod.center.controllers",
                String.join(", ", access != null ? access.controllerPlayers() : menu.getControllerWhitelist())));
        lines.add(Component.translatable("gui.immortal_cultivation_mod.center.destinations"));
        for (TeleportDestinationInfo destination : destinations()) {
            lines.add(Component.translatable("gui.immortal_cultivation_mod.center.destination", destination.label(),
                    destination.qiCost(), destination.energyCost(), destination.available()));
        }
        // 18 + 9 * 20 gives 198, just below the last widget row, which ends at 194.
        int y = 18 + 9 * ROW;
        for (Component line : lines) {
            // Lines stop once y passes 244, leaving room for the code line at 258; at 10 pixels a
            // line this fits five lines, from 198 to 238, and later lines are dropped.
            if (y > imageHeight - 26) break;
            graphics.drawString(font, line, PANEL_X, y, MagicRitualGuiStyle.TEXT_COLOR, false);
            y += 10;
        }
        // The center's own teleport code is drawn at the bottom left, outside the panel.
        graphics.drawString(font, Component.translatable("gui.immortal_cultivation_mod.center.teleport_code",
                menu.getTeleportCode()), 8, imageHeight - 12, MagicRitualGuiStyle.TEXT_COLOR, false);
    }
}
