package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A menu laid out for a fixed size that shrinks uniformly when the window is smaller. Subclasses
 * lay out in logical coordinates (width and height are the logical size) through initMenu and
 * renderMenu; mouse input is mapped back through the same viewport.
 */
public abstract class FittedMenuScreen extends Screen {
    private final int requiredWidth;
    private final int requiredHeight;
    /**
     * Placeholder until the first init fits the real window.
     */
    private MenuViewport viewport = new MenuViewport(1.0D, 1, 1);

    protected FittedMenuScreen(Component title, int requiredWidth, int requiredHeight) {
        super(title);
        this.requiredWidth = requiredWidth;
        this.requiredHeight = requiredHeight;
    }

    /**
     * Final, so every layout starts from a fitted viewport; subclasses lay out in initMenu.
     */
    @Override
    protected final void init() {
        // The window's own GUI size is read each time, since width and height hold the logical
        // size after the first layout.
        viewport = MenuViewport.fit(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight(), requiredWidth, requiredHeight, 1.0D);
        // From here on width and height hold the logical size the subclass lays out against.
        width = viewport.logicalWidth();
        height = viewport.logicalHeight();
        initMenu();
    }

    protected abstract void initMenu();

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Push and pop keep the scale from leaking into later drawing.
        graphics.pose().pushPose();
        graphics.pose().scale((float) viewport.scale(), (float) viewport.scale(), 1.0F);
        // The mouse is mapped to logical coordinates so hover matches the scaled widgets.
        renderMenu(graphics, (int) viewport.toMenu(mouseX), (int) viewport.toMenu(mouseY), partialTick);
        graphics.pose().popPose();
    }

    /** Draws the widgets; subclasses draw their panel first and then call this. */
    protected void renderMenu(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(viewport.toMenu(mouseX), viewport.toMenu(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(viewport.toMenu(mouseX), viewport.toMenu(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(viewport.toMenu(mouseX), viewport.toMenu(mouseY), button,
                viewport.toMenu(dragX), viewport.toMenu(dragY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll amounts are not positions and pass through unmapped.
        return super.mouseScrolled(viewport.toMenu(mouseX), viewport.toMenu(mouseY), scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(viewport.toMenu(mouseX), viewport.toMenu(mouseY));
    }
}
