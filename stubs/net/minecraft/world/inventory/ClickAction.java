// Stand-in for Minecraft's ClickAction: only what this project calls, with plain behaviour.
package net.minecraft.world.inventory;

public enum ClickAction { PRIMARY, SECONDARY }
