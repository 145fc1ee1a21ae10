// Stand-in for Minecraft's DefaultPlayerSkin: only what this project calls, with plain behaviour.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    public static ResourceLocation getDefaultTexture() { return DEFAULT_TEXTURE; }
}
