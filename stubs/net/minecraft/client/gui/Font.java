// Stand-in for Minecraft's Font: only what this project calls, with plain behaviour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Treats every character as 6 wide, unlike Minecraft's per-glyph widths, so wrapping follows
 * StringSplitter's fixed cuts; drawInBatch draws nothing and only returns the x where the text
 * would end.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();
    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }
    public int width(FormattedText text) { return text == null ? 0 : width(text.getString()); }
    public int width(FormattedCharSequence text) { return text == null ? 0 : width(text.text()); }
    public String plainSubstrByWidth(String text, int maxWidth) { int n = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH)); return text.substring(0, n); }
    public FormattedText substrByWidth(FormattedText text, int maxWidth) { return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth)); }
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, null)) out.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        return out;
    }
    public int wordWrapHeight(FormattedText text, int maxWidth) { return lineHeight * splitter.splitLines(text, maxWidth, null).size(); }
    public StringSplitter getSplitter() { return splitter; }
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffer, DisplayMode mode, int background, int light) { return (int) x + width(text); }
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffer, DisplayMode mode, int background, int light) { return (int) x + width(text); }
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffer, DisplayMode mode, int background, int light) { return (int) x + width(text); }
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
