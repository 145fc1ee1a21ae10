// Stand-in for Minecraft's Enchantment: only what this project calls, with plain behaviour.
package net.minecraft.world.item.enchantment;

/**
 * Empty here; Minecraft's Enchantment carries a definition and effects.
 */
public class Enchantment {
}
