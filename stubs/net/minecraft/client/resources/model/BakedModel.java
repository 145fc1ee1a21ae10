// Stand-in for Minecraft's BakedModel: only what this project calls, with plain behaviour.
package net.minecraft.client.resources.model;

public interface BakedModel {
    default boolean useAmbientOcclusion() { return true; }
    default boolean isGui3d() { return false; }
    default boolean usesBlockLight() { return false; }
    default boolean isCustomRenderer() { return false; }
}
