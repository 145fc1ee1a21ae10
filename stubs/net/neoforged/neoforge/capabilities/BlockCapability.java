// Stand-in for NeoForge's BlockCapability: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

public final class BlockCapability<T, C> {
    private final ResourceLocation name; private final Class<T> typeClass;
    private BlockCapability(ResourceLocation name, Class<T> typeClass) { this.name = name; this.typeClass = typeClass; }
    /**
     * Builds a new object on each call, while NeoForge returns one shared instance per name.
     */
    public static <T, C> BlockCapability<T, C> createSided(ResourceLocation name, Class<T> typeClass) { return new BlockCapability<>(name, typeClass); }
    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }
}
