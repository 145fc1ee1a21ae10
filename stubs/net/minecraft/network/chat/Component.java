// Stand-in for Minecraft's Component: text (literal, or translation key + args) with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText, com.mojang.brigadier.Message {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();
    @Override default String getString() { StringBuilder sb = new StringBuilder(getContents().text()); for (Component c : getSiblings()) sb.append(c.getString()); return sb.toString(); }
    default MutableComponent copy() { MutableComponent m = new MutableComponent(getContents()); m.setStyle(getStyle()); m.getSiblings().addAll(getSiblings()); return m; }
    /**
     * Flattens the text under the root style, so siblings lose their own styles; Minecraft builds
     * the sequence from each part with its style through the current language.
     */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle()); }
    default MutableComponent plainCopy() { return new MutableComponent(getContents()); }
    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }
    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return new MutableComponent(new TranslatableContents(key, fallback, args)); }
    static MutableComponent empty() { return new MutableComponent(PlainTextContents.EMPTY); }
    static Component nullToEmpty(String text) { return text != null ? literal(text) : empty(); }
}
