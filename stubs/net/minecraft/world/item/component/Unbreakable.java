// Stand-in for Minecraft's Unbreakable: only what this project calls, with plain behaviour.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
