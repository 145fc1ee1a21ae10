// Stand-in for Minecraft's VoxelShape: only what this project calls, with plain behaviour.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public void forAllBoxes(Shapes.DoubleLineConsumer c) { for (AABB b : boxes) c.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    public VoxelShape optimize() { return this; }
    public VoxelShape move(double x, double y, double z) { List<AABB> l = new ArrayList<>(); for (AABB b : boxes) l.add(b.move(x, y, z)); return new VoxelShape(l); }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB r = boxes.get(0); for (AABB b : boxes) r = r.minmax(b); return r;
    }
    public double min(Direction.Axis axis) { if (boxes.isEmpty()) return Double.POSITIVE_INFINITY; AABB b = bounds(); return axis == Direction.Axis.X ? b.minX : axis == Direction.Axis.Y ? b.minY : b.minZ; }
    public double max(Direction.Axis axis) { if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY; AABB b = bounds(); return axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ; }
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 best = null;
        for (AABB b : boxes) {
            var hit = b.move(pos).clip(from, to);
            if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best))) best = hit.get();
        }
        // The face is always UP and inside is always false, whereas Minecraft reports the face
        // actually struck and flags a start point inside the shape.
        return best == null ? null : new BlockHitResult(best, Direction.UP, pos, false);
    }
}
