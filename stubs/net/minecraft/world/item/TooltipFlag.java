// Stand-in for Minecraft's TooltipFlag: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
    default boolean isCreative() { return false; }
}
