// Stand-in for Minecraft's TextureManager: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    public AbstractTexture getTexture(ResourceLocation path) { return byPath.computeIfAbsent(path, SimpleTexture::new); }
    public void register(ResourceLocation path, AbstractTexture texture) { byPath.put(path, texture); }
    /**
     * Unlike Minecraft, release does not close the texture.
     */
    public void release(ResourceLocation path) { byPath.remove(path); }
}
