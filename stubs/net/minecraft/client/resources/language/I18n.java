// Stand-in for Minecraft's I18n: only what this project calls, with plain behaviour.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();
    public static void put(String key, String value) { TRANSLATIONS.put(key, value); }
    public static boolean exists(String key) { return TRANSLATIONS.containsKey(key); }
    public static String get(String key, Object... args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        // Bad formats return the bare pattern; Minecraft prefixes Format error.
        try { return args.length == 0 ? pattern : String.format(pattern, args); } catch (RuntimeException e) { return pattern; }
    }
}
