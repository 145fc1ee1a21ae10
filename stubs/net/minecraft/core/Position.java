// Stand-in for Minecraft's Position: only what this project calls, with plain behaviour.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
