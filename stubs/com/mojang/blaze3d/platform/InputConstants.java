// Stand-in for Mojang's InputConstants: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;
    public static final int UNKNOWN_KEY = -1;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);
    /**
     * Always false here; Mojang's version asks GLFW for the key state.
     */
    public static boolean isKeyDown(long window, int key) { return false; }
    public static Key getKey(int keyCode, int scanCode) { return Type.KEYSYM.getOrCreate(keyCode); }
    /**
     * Ignores the name and always gives UNKNOWN; Mojang's looks keys up by name.
     */
    public static Key getKey(String name) { return UNKNOWN; }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(name().toLowerCase() + "." + v, this, v)); }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;
        Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }
        @Override public String toString() { return name; }
    }
}
