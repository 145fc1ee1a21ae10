// Stand-in for Minecraft's EntityAnchorArgument: only what this project calls, with plain behaviour.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor { FEET, EYES }
}
