// Stand-in for Minecraft's PushReaction: only what this project calls, with plain behaviour.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
