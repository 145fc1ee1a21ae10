// Stand-in for Minecraft's StringRepresentable: only what this project calls, with plain behaviour.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
