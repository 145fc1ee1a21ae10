/*
 * Draws the drawing table's GeckoLib model turned to match the block's FACING property. render
 * rotates about the block centre, shifts the model one block along the rotated -Z axis, and then
 * hands off to GeoBlockRenderer. getFacing always reports NORTH, so the base renderer adds no turn
 * of its own. The render bounding box is the block cell grown on every side.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlock;
import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;
import com.example.immortal_cultivation_mod.client.model.TalismanDrawingTableModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

@SuppressWarnings("null")
public final class TalismanDrawingTableRenderer extends GeoBlockRenderer<TalismanDrawingTableBlockEntity> {
    public TalismanDrawingTableRenderer(BlockEntityRendererProvider.Context context) {
        super(new TalismanDrawingTableModel());
    }

    @Override
    @SuppressWarnings("null")
    public void render(TalismanDrawingTableBlockEntity animatable, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = animatable.getBlockState().getValue(TalismanDrawingTableBlock.FACING);
        poseStack.pushPose();
        // Rotating about the block centre keeps the model inside its cell; the -1 shift after the
        // rotation turns with the facing.
        poseStack.translate(0.5D, 0.0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationDegrees(facing)));
        poseStack.translate(0.0D, 0.0D, -1.0D);
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    @Override
    protected Direction getFacing(TalismanDrawingTableBlockEntity blockEntity) {
        // Keep GeoBlockRenderer's internal rotation unchanged; the renderer applies the
        // facing transform explicitly so north, east, south, and west all stay aligned.
        return Direction.NORTH;
    }

    /**
     * NORTH and any other direction, such as UP or DOWN, fall to the default of 0 degrees.
     */
    private static float rotationDegrees(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case EAST -> 270.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }

    @Override
    @SuppressWarnings("null")
    public AABB getRenderBoundingBox(TalismanDrawingTableBlockEntity blockEntity) {
        // Growing by 0.25 on each side gives a 1.5-block box around the block.
        return new AABB(blockEntity.getBlockPos()).inflate(0.25D);
    }
}
