/*
 * Draws a wireframe cube showing a lingzhou core's range in its tier's border colour. The cube is
 * drawn only when rangeVisible() is true, the core is in a level and the local player is within
 * 128 blocks of the block centre. Off-screen rendering and a 512 view distance keep the large box
 * from being culled along with its single block.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouCoreBlockEntity;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class LingzhouCoreBlockRenderer implements BlockEntityRenderer<LingzhouCoreBlockEntity> {
    public LingzhouCoreBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            LingzhouCoreBlockEntity core,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // Squared distances are compared, so the 128-block limit is squared instead of taking a
        // root.
        if (!core.rangeVisible() || core.getLevel() == null || Minecraft.getInstance().player == null
                || Minecraft.getInstance().player.distanceToSqr(
                core.getBlockPos().getX() + 0.5D,
                core.getBlockPos().getY() + 0.5D,
                core.getBlockPos().getZ() + 0.5D
        ) > 128.0D * 128.0D) {
            return;
        }
        LingzhouTier tier = core.tier();
        // Dimension 9 gives half 4 and a box from -4 to 5, centred on the block's middle. An even
        // 8 runs from -4 to 4 and is centred on the block's corner.
        int half = tier.dimension() / 2;
        int color = tier.borderColor();
        // The colour is read as 0xRRGGBB, so 0xFF8000 gives red 1.0, green about 0.50 and blue 0.
        float red = ((color >> 16) & 0xff) / 255.0F;
        float green = ((color >> 8) & 0xff) / 255.0F;
        float blue = (color & 0xff) / 255.0F;
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        // Edges use alpha 0.82; the copy at 0.65 of each channel is the second colour
        // renderLineBox mixes into the three edges at the box's minimum corner.
        LevelRenderer.renderLineBox(poseStack, consumer, -half, -half, -half,
                -half + tier.dimension(), -half + tier.dimension(), -half + tier.dimension(),
                red, green, blue, 0.82F, red * 0.65F, green * 0.65F, blue * 0.65F);
    }

    @Override
    public boolean shouldRenderOffScreen(LingzhouCoreBlockEntity blockEntity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        // 512 is above the 128-block check in render, so that check is the one that hides the box.
        return 512;
    }
}
