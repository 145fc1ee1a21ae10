// Stand-in for Minecraft's ToggleKeyMapping: only what this project calls, with plain behaviour.
package net.minecraft.client;

import java.util.function.BooleanSupplier;

public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;
    public ToggleKeyMapping(String name, int keyCode, String category, BooleanSupplier needsToggle) { super(name, keyCode, category); this.needsToggle = needsToggle; }
    @Override public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) { if (down) super.setDown(!isDown()); }
        else super.setDown(down);
    }
}
