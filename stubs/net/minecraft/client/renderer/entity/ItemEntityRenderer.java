// Stand-in for Minecraft's ItemEntityRenderer: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Unlike Minecraft's, adds no render override that draws the item.
 */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity> {
    private final ItemRenderer itemRenderer;
    public ItemEntityRenderer(EntityRendererProvider.Context context) { super(context); this.itemRenderer = context.getItemRenderer(); this.shadowRadius = 0.15F; }
    @Override public ResourceLocation getTextureLocation(ItemEntity entity) { return TextureAtlas.LOCATION_BLOCKS; }
}
