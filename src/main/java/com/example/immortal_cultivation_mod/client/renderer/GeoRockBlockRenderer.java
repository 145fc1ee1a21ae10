/*
 * Renders GeckoLib block models for GeoRockBlockEntity and picks a placement transform from the
 * block type and the entity's model name. render sorts each entity into one of four groups: ding
 * blocks, model kit pieces, the stele or states without SCALE, and everything else. It then wraps
 * the GeckoLib render in a matching translate, rotate and scale. getFacing and
 * getRenderBoundingBox make the same distinctions, so the parent's facing rotation and culling
 * agree with those transforms. renderRecursively brightens chosen bones of one model.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.DingBlock;
import com.example.immortal_cultivation_mod.block.DunwuSteleBlock;
import com.example.immortal_cultivation_mod.block.GeoRockBlock;
import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;
import com.example.immortal_cultivation_mod.block.RealmSpellScrollBlock;
import com.example.immortal_cultivation_mod.client.model.GeoRockModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class GeoRockBlockRenderer extends GeoBlockRenderer<GeoRockBlockEntity> {
    public GeoRockBlockRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new GeoRockModel());
    }

    @Override
    public void renderRecursively(
            PoseStack poseStack,
            GeoRockBlockEntity animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int colour
    ) {
        // Bones of this one model whose names start with sun_glow_ get 15728880, the packed value
        // for full block and sky light, so they look lit whatever the light around them.
        if ("chi_jin_sanyang_ding".equals(animatable.modelName()) && bone.getName().startsWith("sun_glow_")) {
            packedLight = 15728880;
        }
        super.renderRecursively(
                poseStack,
                animatable,
                bone,
                renderType,
                bufferSource,
                buffer,
                isReRender,
                partialTick,
                packedLight,
                packedOverlay,
                colour
        );
    }

    @Override
    public void render(GeoRockBlockEntity animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Ding blocks scale about the block's horizontal centre (move to the centre, scale, move
        // back), which keeps the base at y 0.
        if (animatable.getBlockState().getBlock() instanceof DingBlock) {
            float scale = animatable.getBlockState().getValue(GeoRockBlock.SCALE);
            poseStack.pushPose();
            poseStack.translate(0.5D, 0.0D, 0.5D);
            poseStack.scale(scale, scale, scale);
            poseStack.translate(-0.5D, 0.0D, -0.5D);
            super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.popPose();
        } else if (usesModelKitCoordinates(animatable.modelName())) {
            poseStack.pushPose();
            // Scrolls turn with their FACING and are not scaled; other kit pieces are scaled by
            // SCALE and are not turned.
            if (animatable.modelName().endsWith("_spell_scroll_block")) {
                poseStack.translate(0.5D, 0.0D, 0.5D);
                poseStack.mulPose(Axis.YP.rotationDegrees(modelKitRotationDegrees(
                        animatable.getBlockState().getValue(RealmSpellScrollBlock.FACING))));
                poseStack.translate(0.0D, 0.0D, -1.0D);
            } else {
                float scale = animatable.getBlockState().getValue(GeoRockBlock.SCALE);
                poseStack.translate(0.5D, 0.0D, 0.5D);
                poseStack.scale(scale, scale, scale);
                poseStack.translate(0.0D, 0.0D, -1.0D);
            }
            super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.popPose();
        } else if ("dunwu_stele".equals(animatable.modelName())
                || !animatable.getBlockState().hasProperty(GeoRockBlock.SCALE)) {
            // This branch also takes any state lacking SCALE, which renders with no extra
            // transform because SCALE cannot be read from it.
            if ("dunwu_stele".equals(animatable.modelName())) {
                poseStack.pushPose();
                poseStack.translate(0.5D, 0.0D, 0.5D);
                poseStack.mulPose(Axis.YP.rotationDegrees(rotationDegrees(
                        animatable.getBlockState().getValue(DunwuSteleBlock.FACING))));
                // The stele is drawn at 1.5 times its SCALE value, so SCALE 2 gives 3.
                float scale = 1.5F * animatable.getBlockState().getValue(GeoRockBlock.SCALE);
                poseStack.scale(scale, scale, scale);
                poseStack.translate(0.0D, 0.0D, -1.0D);
                super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
                poseStack.popPose();
            } else {
                super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            }
        } else {
            // The remaining blocks use the same centred scaling as dings.
            float scale = animatable.getBlockState().getValue(GeoRockBlock.SCALE);
            poseStack.pushPose();
            poseStack.translate(0.5D, 0.0D, 0.5D);
            poseStack.scale(scale, scale, scale);
            poseStack.translate(-0.5D, 0.0D, -0.5D);
            super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            poseStack.popPose();
        }
    }

    @Override
    protected net.minecraft.core.Direction getFacing(GeoRockBlockEntity blockEntity) {
        if (blockEntity.getBlockState().getBlock() instanceof DingBlock) {
            return blockEntity.getBlockState().getValue(DingBlock.FACING);
        }
        // Stele and scrolls report a fixed NORTH, so the parent's facing handling is the same for
        // every placement and their turn comes only from render.
        if ("dunwu_stele".equals(blockEntity.modelName()) || blockEntity.modelName().endsWith("_spell_scroll_block")) {
            return net.minecraft.core.Direction.NORTH;
        }
        return super.getFacing(blockEntity);
    }

    @Override
    public AABB getRenderBoundingBox(GeoRockBlockEntity blockEntity) {
        // States without SCALE keep the parent's box. With SCALE 2, a ding's box is 5.2 wide and 5
        // tall around the block centre and other blocks get 4 by 4, so culling keeps the enlarged
        // model.
        if (blockEntity.getBlockState().hasProperty(GeoRockBlock.SCALE)) {
            int scale = blockEntity.getBlockState().getValue(GeoRockBlock.SCALE);
            double x = blockEntity.getBlockPos().getX() + 0.5D;
            double z = blockEntity.getBlockPos().getZ() + 0.5D;
            double y = blockEntity.getBlockPos().getY();
            if (blockEntity.getBlockState().getBlock() instanceof DingBlock) {
                return new AABB(x - 1.3D * scale, y, z - 1.3D * scale,
                        x + 1.3D * scale, y + 2.5D * scale, z + 1.3D * scale);
            }
            return new AABB(x - scale, y, z - scale, x + scale, y + 2.0D * scale, z + scale);
        }
        return super.getRenderBoundingBox(blockEntity);
    }

    /**
     * Y turn for the stele: south 180, east 90, west 270, and north, up and down all 0.
     */
    private static float rotationDegrees(net.minecraft.core.Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            case EAST -> 90.0F;
            default -> 0.0F;
        };
    }

    /** Model kit blocks turn east and west the opposite way from the stele. */
    private static float modelKitRotationDegrees(net.minecraft.core.Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * True for any name ending in _spell_scroll_block and for the eight material names listed; any
     * other name goes to the later branches of render.
     */
    private static boolean usesModelKitCoordinates(String modelName) {
        return modelName.endsWith("_spell_scroll_block") || switch (modelName) {
            case "qiannian_lingmu_heart", "yunwen_silver_crystal", "jingtie_motherstone",
                 "chitong_sui", "hanpo_jade", "bisui_stone", "star_dust_stone", "moxuan_iron" -> true;
            default -> false;
        };
    }
}
