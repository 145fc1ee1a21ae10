// Stand-in for Minecraft's Path: only what this project calls, with plain behaviour.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) { this.nodes = new ArrayList<>(nodes); this.target = target; this.reached = reached; }
    public boolean canReach() { return reached; }
    public int getNodeCount() { return nodes.size(); }
    public BlockPos getNodePos(int index) { return nodes.get(index); }
    public BlockPos getTarget() { return target; }
    public Vec3 getEntityPosAtNode(Entity entity, int index) { BlockPos p = nodes.get(index); double half = (int) (entity.getBbWidth() + 1.0F) * 0.5; return new Vec3(p.getX() + half, p.getY(), p.getZ() + half); }
}
