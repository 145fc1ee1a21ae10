/*
 * Last step of the enlightenment flow, where the player picks a gender before the earlier choices
 * are submitted. The constructor sanitizes the roots, grade and body type, and they are held
 * unchanged. Each gender button stores the choice and reruns init, which rebuilds every widget so
 * their active flags match it. Confirm stays inactive until a gender is set. complete sends one
 * payload and clears the screen directly, because the base class ignores onClose.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Final enlightenment screen. Sends the collected roots, grade and body type
 * together with the chosen gender to the server in a single payload.
 */
public final class GenderSelectionScreen extends EnlightenmentSelectionScreen {
    private static final int WIDTH = 260;
    private static final int HEIGHT = 146;

    private final List<String> roots;
    private final String grade;
    private final String bodyType;
    private String gender;
    private Button confirm;

    public GenderSelectionScreen(List<String> roots, String grade, String bodyType) {
        super(Component.translatable("screen.immortal_cultivation_mod.gender_selection"));
        // Inputs pass through the sanitizers once here, so the payload sent later carries only
        // their output.
        this.roots = SpiritRoots.sanitizeRootList(roots);
        this.grade = SpiritRoots.sanitizeGrade(grade);
        this.bodyType = BodyTypes.sanitize(bodyType);
    }

    @Override
    protected void init() {
        clearWidgets();
        int x = (width - WIDTH) / 2;
        int y = (height - HEIGHT) / 2;
        // Index 0 is male and 1 is female, placed 20 and 140 pixels into the 260-pixel panel.
        for (int index = 0; index < 2; index++) {
            String option = index == 0 ? "male" : "female";
            Button button = addRenderableWidget(new SpiritRootSelectionScreen.StyledButton(
                    x + 20 + index * 120, y + 66, 100, 20,
                    Component.translatable("screen.immortal_cultivation_mod.npc.gender." + option),
                    pressed -> {
                        gender = option;
                        // Rebuilding through init, which clears the widgets first, is what
                        // disables the newly picked button and enables confirm.
                        init();
                    }));
            // The chosen option is disabled, which also marks it as the current selection.
            button.active = !option.equals(gender);
        }
        confirm = addRenderableWidget(new SpiritRootSelectionScreen.StyledButton(
                x + (WIDTH - 100) / 2, y + 112, 100, 20,
                Component.translatable("screen.immortal_cultivation_mod.confirm_button"),
                pressed -> complete()));
        confirm.active = gender != null;
    }

    private void complete() {
        if (gender == null) {
            return;
        }
        // Disabling confirm before sending blocks a second press from sending a second payload.
        confirm.active = false;
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteEnlightenmentPayload(roots, grade, bodyType, gender));
        // The screen is cleared with setScreen(null) because the inherited onClose does nothing.
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Uses the same centring as init so the panel lines up with the buttons.
        int x = (width - WIDTH) / 2;
        int y = (height - HEIGHT) / 2;
        SpiritRootSelectionScreen.drawPanel(graphics, x, y, WIDTH, HEIGHT);
        graphics.drawString(font, title, x + 14, y + 12, 0x55DDFF, true);
        graphics.drawString(font, Component.translatable(
                "screen.immortal_cultivation_mod.gender_required"), x + 18, y + 41, 0xCCCCCC, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No background is drawn; the world stays visible behind the panel.
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
