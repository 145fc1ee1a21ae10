// Stand-in for Minecraft's CollisionGetter: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    default WorldBorder getWorldBorder() { return null; }
    /**
     * Every collision check here reports free space; Minecraft tests block shapes, entities and
     * the world border.
     */
    default boolean noCollision(Entity entity) { return true; }
    default boolean noCollision(Entity entity, AABB box) { return true; }
    default boolean noCollision(AABB box) { return true; }
    default boolean noBlockCollision(Entity entity, AABB box) { return true; }
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) { return List.of(); }
    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) { return true; }
    default boolean isUnobstructed(Entity entity) { return true; }
}
