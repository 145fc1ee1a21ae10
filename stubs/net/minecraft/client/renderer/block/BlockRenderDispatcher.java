// Stand-in for Minecraft's BlockRenderDispatcher: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /**
     * Draws nothing here, whereas Minecraft renders the block's model into the buffer.
     */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {}
    public void renderBreakingTexture(BlockState state, BlockPos pos, Level level, PoseStack poseStack, VertexConsumer consumer) {}
}
