package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Render carrier of a drawn circle; the glyph renderer draws it. */
public class MagicCircleBlockEntity extends BlockEntity {
    /** Circles are drawn beside their center, so only a small neighbourhood is searched. */
    private static final int SEARCH_RADIUS = 4;

    public MagicCircleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MAGIC_CIRCLE_BE.get(), pos, state);
    }

    /** The nearest formation center around this circle, or null when it stands alone. */
    public BlockPos findOwningCenter() {
        // Null before the entity is attached to a level.
        if (level == null) return null;
        BlockPos nearest = null;
        // A 9 by 3 by 9 box: four blocks out horizontally, one block up and down.
        for (BlockPos pos : BlockPos.betweenClosed(worldPosition.offset(-SEARCH_RADIUS, -1, -SEARCH_RADIUS),
                worldPosition.offset(SEARCH_RADIUS, 1, SEARCH_RADIUS))) {
            // The strict < keeps the first of equally near centers in iteration order.
            if (level.getBlockEntity(pos) instanceof MagicCenterBlockEntity
                    && (nearest == null || pos.distSqr(worldPosition) < nearest.distSqr(worldPosition))) {
                // betweenClosed hands out one mutable position, so it is copied before being kept.
                nearest = pos.immutable();
            }
        }
        return nearest;
    }
}
