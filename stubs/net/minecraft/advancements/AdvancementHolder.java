// Stand-in for Minecraft's AdvancementHolder: only what this project calls, with plain behaviour.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Object value) {
}
