// Stand-in for Minecraft's Language: only what this project calls, with plain behaviour.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static Language instance = new Language();
    private final Map<String, String> entries = new HashMap<>();
    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }
    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
    public boolean has(String key) { return entries.containsKey(key); }
    public void put(String key, String value) { entries.put(key, value); }
    /**
     * Flattens the text to a plain string with an empty style, so all styling is dropped;
     * Minecraft keeps the style of each part.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.forward(text.getString(), net.minecraft.network.chat.Style.EMPTY); }
}
