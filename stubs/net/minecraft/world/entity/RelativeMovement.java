// Stand-in for Minecraft's RelativeMovement: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT
}
