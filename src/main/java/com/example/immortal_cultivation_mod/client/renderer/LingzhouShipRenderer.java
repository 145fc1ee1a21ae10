/*
 * Draws a ship entity as the list of blocks it carries, each placed at its local offset under the
 * entity's yaw and roll. Blocks whose yawed world centre is farther from the camera than a range
 * based on render distance are skipped. Each drawn block is lit from its own world position. It
 * gets a crack overlay when client events report a breaking stage for this entity id and local
 * position. If it stores a block-entity tag, a block entity is rebuilt from that tag and drawn
 * too.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.LingzhouClientEvents;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipData;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class LingzhouShipRenderer extends EntityRenderer<LingzhouShipEntity> {
    private static final ResourceLocation ATLAS = TextureAtlas.LOCATION_BLOCKS;

    public LingzhouShipRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The ship casts no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(LingzhouShipEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        Minecraft minecraft = Minecraft.getInstance();
        poseStack.pushPose();
        // Yaw is negated so that local block offsets turn the same way as the yaw used by
        // rotateYaw for culling and lighting.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(entity.roll(partialTick)));
        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().getPosition();
        // Range is render distance in blocks plus 32, at least 64; for example 12 chunks gives
        // 12*16+32 = 224 blocks.
        double renderRange = Math.max(64.0, minecraft.options.renderDistance().get() * 16.0 + 32.0);
        double rangeSq = renderRange * renderRange;
        for (LingzhouShipData.ShipBlock block : entity.blocks()) {
            // Block centre in world space, with y raised by 0.5; only yaw is applied here, not
            // roll, so culling and light use an unrolled position.
            Vec3 worldBlock = LingzhouShipData.rotateYaw(new Vec3(block.localPos().getX(), block.localPos().getY() + 0.5,
                    block.localPos().getZ()), entityYaw).add(entity.position());
            if (worldBlock.distanceToSqr(cameraPosition) > rangeSq) {
                continue;
            }
            poseStack.pushPose();
            // The -0.5 on x and z places the block's corner so the block is centred on its local
            // x/z offset.
            poseStack.translate(block.localPos().getX() - 0.5, block.localPos().getY(), block.localPos().getZ() - 0.5);
            // Light comes from the block's own world position rather than the entity's
            // packedLight, so parts of a large ship are lit separately.
            int localLight = LevelRenderer.getLightColor(entity.level(), BlockPos.containing(worldBlock));
            minecraft.getBlockRenderer().renderSingleBlock(block.state(), poseStack, buffer,
                    localLight, OverlayTexture.NO_OVERLAY);
            // A negative stage means the block is not being broken.
            int stage = LingzhouClientEvents.breakingStage(entity.getId(), block.localPos());
            if (stage >= 0) {
                VertexConsumer crackConsumer = new SheetedDecalTextureGenerator(
                        buffer.getBuffer(ModelBakery.DESTROY_TYPES.get(stage)), poseStack.last(), 1.0F);
                minecraft.getBlockRenderer().renderBreakingTexture(block.state(), block.localPos(),
                        entity.level(), poseStack, crackConsumer);
            }
            // Only tags holding a non-blank string id are rebuilt into block entities.
            if (block.blockEntityTag() != null && block.blockEntityTag().contains("id", Tag.TAG_STRING)
                    && !block.blockEntityTag().getString("id").isBlank()) {
                // A new block entity is built from the tag on every frame for every such block.
                BlockEntity blockEntity = BlockEntity.loadStatic(block.localPos(), block.state(),
                        block.blockEntityTag(), entity.level().registryAccess());
                if (blockEntity != null) {
                    blockEntity.setLevel(entity.level());
                    minecraft.getBlockEntityRenderDispatcher().renderItem(blockEntity, poseStack, buffer,
                            localLight, OverlayTexture.NO_OVERLAY);
                }
            }
            // Pairs with the push above, so each block's translation starts again from the rotated
            // ship pose.
            poseStack.popPose();
        }
        poseStack.popPose();
        // Called after the outer pop, so the base rendering runs without the ship's yaw and roll.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public boolean shouldRender(LingzhouShipEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Culled beyond 1024 blocks, compared as squared distance, or when the culling box is
        // outside the frustum.
        return entity.distanceToSqr(camX, camY, camZ) < 1024.0 * 1024.0 && frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public ResourceLocation getTextureLocation(LingzhouShipEntity entity) {
        return ATLAS;
    }
}
