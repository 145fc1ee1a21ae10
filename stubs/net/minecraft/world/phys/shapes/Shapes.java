// Stand-in for Minecraft's Shapes: only what this project calls, with plain behaviour.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return create(x1, y1, z1, x2, y2, z2); }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) { return create(new AABB(x1, y1, z1, x2, y2, z2)); }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> l = new ArrayList<>(first.boxes); for (VoxelShape s : others) l.addAll(s.boxes); return new VoxelShape(l);
    }
    /**
     * Only AND intersects boxes; OR just concatenates box lists, and ONLY_FIRST and ONLY_SECOND
     * return one shape whole, where Minecraft computes exact set operations.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.OR) return or(a, b);
        if (op == BooleanOp.AND) { List<AABB> l = new ArrayList<>(); for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) l.add(x.intersect(y)); return new VoxelShape(l); }
        if (op == BooleanOp.ONLY_FIRST) return a;
        return op.apply(false, true) ? b : EMPTY;
    }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) { return !join(a, b, op).isEmpty(); }

    public interface DoubleLineConsumer { void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ); }
}
