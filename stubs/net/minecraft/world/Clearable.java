// Stand-in for Minecraft's Clearable: only what this project calls, with plain behaviour.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
