/*
 * Draws the medicine cabinet GeckoLib model, rotating it by the block's FACING state inside
 * render. getFacing always returns NORTH, so the base renderer's facing-based rotation stays fixed
 * and all turning comes from render. The render box covers the cabinet's full width and height,
 * taken from its variant, so the model is not culled while only its far blocks are in view.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.MedicineCabinetBlock;
import com.example.immortal_cultivation_mod.block.MedicineCabinetBlockEntity;
import com.example.immortal_cultivation_mod.client.model.MedicineCabinetModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class MedicineCabinetRenderer extends GeoBlockRenderer<MedicineCabinetBlockEntity> {
    public MedicineCabinetRenderer(BlockEntityRendererProvider.Context context) {
        super(new MedicineCabinetModel());
    }

    @Override
    public void render(MedicineCabinetBlockEntity animatable, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = animatable.getBlockState().getValue(MedicineCabinetBlock.FACING);
        poseStack.pushPose();
        // Moves to the block centre so the rotation turns around it. The later -1 on z is applied
        // in the rotated frame, so its world direction follows the facing.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationDegrees(facing)));
        poseStack.translate(0.0, 0.0, -1.0);
        super.render(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    @Override
    protected Direction getFacing(MedicineCabinetBlockEntity blockEntity) {
        return Direction.NORTH;
    }

    private static float rotationDegrees(Direction facing) {
        // UP and DOWN get no rotation, the same as NORTH.
        return switch (facing) {
            case EAST -> 270.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case NORTH, UP, DOWN -> 0.0F;
        };
    }

    @Override
    public AABB getRenderBoundingBox(MedicineCabinetBlockEntity blockEntity) {
        MedicineCabinetBlock.Variant variant = blockEntity.variant();
        BlockPos controller = blockEntity.getBlockPos();
        Direction facing = blockEntity.getBlockState().getValue(MedicineCabinetBlock.FACING);
        // The far corner runs width-1 blocks counter-clockwise from facing and height-1 blocks up;
        // for example width 2, height 3 facing north ends 1 block west and 2 up.
        BlockPos end = controller.relative(facing.getCounterClockWise(), variant.blockWidth() - 1)
                .above(variant.blockHeight() - 1);
        // min/max order the corners whichever way the cabinet extends; +1 covers the whole last
        // block, and inflate adds 0.75 of margin on every side.
        return new AABB(Math.min(controller.getX(), end.getX()), controller.getY(), Math.min(controller.getZ(), end.getZ()),
                Math.max(controller.getX(), end.getX()) + 1, end.getY() + 1, Math.max(controller.getZ(), end.getZ()) + 1)
                .inflate(0.75);
    }
}
