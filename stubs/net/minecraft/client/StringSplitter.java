// Stand-in for Minecraft's StringSplitter: only what this project calls, with plain behaviour.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Cuts lines every maxWidth/6 characters, ignoring words, glyph widths and style.
 */
public class StringSplitter {
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        String s = text.getString();
        int per = Math.max(1, maxWidth / 6);
        for (String para : s.split("\n", -1)) {
            if (para.isEmpty()) { out.add(FormattedText.of("")); continue; }
            for (int i = 0; i < para.length(); i += per) out.add(FormattedText.of(para.substring(i, Math.min(para.length(), i + per))));
        }
        return out;
    }
}
