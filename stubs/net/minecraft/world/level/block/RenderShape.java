// Stand-in for Minecraft's RenderShape: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
