// Stand-in for Minecraft's KeyMapping: only what this project calls, with plain behaviour.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * Mappings sit in a name-keyed map that the static click and set scan for the same key object;
 * compareTo uses raw category and name strings, unlike Minecraft's category order and translated
 * names.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;
    private KeyModifier keyModifier = KeyModifier.NONE;
    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name; this.category = category; this.defaultKey = type.getOrCreate(keyCode); this.key = defaultKey;
        ALL.put(name, this);
    }
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) { this(name, type, keyCode, category); this.keyConflictContext = context == null ? KeyConflictContext.UNIVERSAL : context; }
    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode, String category) { this(name, context, type, keyCode, category); this.keyModifier = modifier == null ? KeyModifier.NONE : modifier; }
    public static void click(InputConstants.Key key) { for (KeyMapping m : ALL.values()) if (m.key == key) m.clickCount++; }
    public static void set(InputConstants.Key key, boolean down) { for (KeyMapping m : ALL.values()) if (m.key == key) m.setDown(down); }
    public static void releaseAll() { for (KeyMapping m : ALL.values()) m.release(); }
    /**
     * Unlike Minecraft's, which rebuilds its key lookup from all mappings, this does nothing.
     */
    public static void resetMapping() {}
    public static void resetToggleKeys() {}
    public void click() { clickCount++; }
    public boolean isDown() { return isDown; }
    /**
     * Pressing counts a click here, while Minecraft's setDown only stores the state.
     */
    public void setDown(boolean down) { if (down && !isDown) clickCount++; isDown = down; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    private void release() { clickCount = 0; isDown = false; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isUnbound() { return key == null || key.getValue() == -1; }
    public boolean isDefault() { return key == defaultKey; }
    /**
     * Ignores the scan code, which Minecraft uses when the key code is unknown.
     */
    public boolean matches(int keyCode, int scanCode) { return key != null && key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode; }
    public boolean matchesMouse(int button) { return key != null && key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }
    public Component getTranslatedKeyMessage() { return Component.literal(key == null ? "" : key.getName()); }
    public IKeyConflictContext getKeyConflictContext() { return keyConflictContext; }
    public void setKeyConflictContext(IKeyConflictContext context) { this.keyConflictContext = context == null ? KeyConflictContext.UNIVERSAL : context; }
    public KeyModifier getKeyModifier() { return keyModifier; }
    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) { this.keyModifier = modifier == null ? KeyModifier.NONE : modifier; this.key = key; }
    @Override public int compareTo(KeyMapping other) { return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category); }
}
