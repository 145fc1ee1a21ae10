// Stand-in for Minecraft's RecipeHolder: only what this project calls, with plain behaviour.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
