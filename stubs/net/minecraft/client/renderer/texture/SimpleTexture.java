// Stand-in for Minecraft's SimpleTexture: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;
    public SimpleTexture(ResourceLocation location) { this.location = location; }
}
