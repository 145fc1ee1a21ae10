// Stand-in for Minecraft's Rarity: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

/**
 * There is no colour per value, unlike Minecraft.
 */
public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }
