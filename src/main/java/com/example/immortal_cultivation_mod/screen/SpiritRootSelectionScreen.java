/*
 * Shows the spirit roots, grade and body type handed to it, after passing them through the
 * sanitizers, on a centred panel with one confirm button that opens GenderSelectionScreen with the
 * same three values. It also provides the panel drawing and the button style that the
 * enlightenment screens share.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * First enlightenment screen: shows the awakened spirit roots, their grade and the body type, then
 * passes them on to GenderSelectionScreen, which sends everything to the server.
 */
public final class SpiritRootSelectionScreen extends EnlightenmentSelectionScreen {
    private static final int WIDTH = 260;
    private static final int HEIGHT = 146;

    private final List<String> roots;
    private final String grade;
    private final String bodyType;

    public SpiritRootSelectionScreen(List<String> roots, String grade, String bodyType) {
        super(Component.translatable("screen.immortal_cultivation_mod.spirit_root_selection"));
        // Sanitized once here, so both this screen and the next one receive the cleaned values.
        this.roots = SpiritRoots.sanitizeRootList(roots);
        this.grade = SpiritRoots.sanitizeGrade(grade);
        this.bodyType = BodyTypes.sanitize(bodyType);
    }

    @Override
    protected void init() {
        // Clearing first keeps a repeated init, such as after a resize, from adding a second
        // button.
        clearWidgets();
        // The panel is centred in the screen; render repeats the same calculation.
        int x = (width - WIDTH) / 2;
        int y = (height - HEIGHT) / 2;
        addRenderableWidget(new StyledButton(x + (WIDTH - 100) / 2, y + 112, 100, 20,
                Component.translatable("screen.immortal_cultivation_mod.confirm_button"),
                pressed -> Minecraft.getInstance().setScreen(new GenderSelectionScreen(roots, grade, bodyType))));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = (width - WIDTH) / 2;
        int y = (height - HEIGHT) / 2;
        drawPanel(graphics, x, y, WIDTH, HEIGHT);
        graphics.drawString(font, title, x + 14, y + 12, 0x55DDFF, true);
        // The roots are joined with "、" between them and passed with the grade as format
        // arguments.
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.spirit_roots",
                String.join("、", roots), grade), x + 18, y + 41, 0xCCCCCC, false);
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.body_type", bodyType),
                x + 18, y + 61, 0xCCCCCC, false);
        // Called after the panel and text so the button is drawn on top of them.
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

    /** The dark, cyan-edged panel the enlightenment screens draw behind their content. */
    public static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Translucent fill, then an outer outline and a second one inset by 2 pixels on each side.
        graphics.fill(x, y, x + width, y + height, 0xE0101418);
        graphics.renderOutline(x, y, width, height, 0xFF55DDFF);
        graphics.renderOutline(x + 2, y + 2, width - 4, height - 4, 0xFF1E6F7A);
    }

    /** Flat button in the enlightenment panel style; a disabled button reads as the chosen one. */
    public static class StyledButton extends Button {
        public StyledButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // An inactive button gets the green fill that marks the chosen option.
            graphics.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xCC1A2A30 : 0xCC2E4A3A);
            // Outline colour priority: disabled first, then hovered or focused, then the plain
            // edge.
            graphics.renderOutline(getX(), getY(), width, height,
                    !active ? 0xFF88FFCC : isHoveredOrFocused() ? 0xFF8FFFFF : 0xFF1E6F7A);
            // (height - 8) / 2 centres the 8-pixel text; a 20-pixel button puts it 6 pixels down.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                    getY() + (height - 8) / 2, active ? 0xFFEAFDFF : 0xFF88FFCC);
        }
    }
}
