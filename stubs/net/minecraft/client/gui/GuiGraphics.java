// Stand-in for Minecraft's GuiGraphics: only what this project calls, with plain behaviour.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Every drawing call here is empty, so nothing reaches the screen or the buffer source; only pose,
 * the buffer source and the GUI size taken from the window behave.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) { this.minecraft = minecraft; this.bufferSource = bufferSource; }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public void flush() {}
    public void setColor(float r, float g, float b, float a) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fill(int x0, int y0, int x1, int y1, int z, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}
    public void hLine(int x0, int x1, int y, int color) {}
    public void vLine(int x, int y0, int y1, int color) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}
    /**
     * Returns the starting x unchanged, whereas Minecraft returns the x just past the drawn text.
     */
    public int drawString(Font font, String text, int x, int y, int color) { return x; }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x; }
    public int drawString(Font font, Component text, int x, int y, int color) { return x; }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x; }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return x; }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x; }
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) { return (int) x; }
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) { return (int) x; }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {}
    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {}
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItem(ItemStack stack, int x, int y, int seed) {}
    public void renderFakeItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {}
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
