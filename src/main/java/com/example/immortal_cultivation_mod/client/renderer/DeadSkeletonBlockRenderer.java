/*
 * Draws the dead skeleton block entity with its GeckoLib model at 0.9 scale. It also widens the
 * render bounding box beyond the block's own cube.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.DeadSkeletonBlockEntity;
import com.example.immortal_cultivation_mod.client.model.DeadSkeletonModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class DeadSkeletonBlockRenderer extends GeoBlockRenderer<DeadSkeletonBlockEntity> {

    private static final float MODEL_SCALE = 0.9F;

    public DeadSkeletonBlockRenderer(BlockEntityRendererProvider.Context context) {
        super(new DeadSkeletonModel());
        withScale(MODEL_SCALE);
    }

    @Override
    public AABB getRenderBoundingBox(DeadSkeletonBlockEntity blockEntity) {
        // The 1×1×1 block box grows by 1.5 on each horizontal side and 0.75 vertically, giving a
        // box 4 wide, 2.5 high and 4 deep.
        return new AABB(blockEntity.getBlockPos()).inflate(1.5D, 0.75D, 1.5D);
    }
}
