// Stand-in for Minecraft's RecipeSerializer: only what this project calls, with plain behaviour.
package net.minecraft.world.item.crafting;

/**
 * No codecs here, unlike Minecraft.
 */
public interface RecipeSerializer<T extends Recipe<?>> {
}
