// Stand-in for Minecraft's Direction: only what this project calls, with plain behaviour.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, "down"), UP(0, 1, 0, "up"), NORTH(0, 0, -1, "north"), SOUTH(0, 0, 1, "south"), WEST(-1, 0, 0, "west"), EAST(1, 0, 0, "east");
    private final int sx, sy, sz;
    private final String name;
    Direction(int sx, int sy, int sz, String name) { this.sx = sx; this.sy = sy; this.sz = sz; this.name = name; }
    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public Vec3i getNormal() { return new Vec3i(sx, sy, sz); }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public Axis getAxis() { return sx != 0 ? Axis.X : sy != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection getAxisDirection() { return sx + sy + sz > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    public Direction getOpposite() { return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; }; }
    /**
     * Returns UP and DOWN unchanged; Minecraft's getClockWise and getCounterClockWise throw
     * IllegalStateException for vertical directions.
     */
    public Direction getClockWise() { return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this; }; }
    public Direction getCounterClockWise() { return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> this; }; }
    public int get2DDataValue() { return switch (this) { case SOUTH -> 0; case WEST -> 1; case NORTH -> 2; case EAST -> 3; default -> -1; }; }
    public float toYRot() { return (get2DDataValue() & 3) * 90.0F; }
    /**
     * Negative values wrap by floorMod, so -1 gives EAST; Minecraft takes the absolute value of v
     * % 4, so -1 gives WEST there.
     */
    public static Direction from2DDataValue(int v) { return switch (Math.floorMod(v, 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; }; }
    public static Direction fromYRot(double rot) { return from2DDataValue((int) Math.floor(rot / 90.0 + 0.5) & 3); }
    public static Direction fromDelta(int dx, int dy, int dz) { for (Direction d : values()) if (d.sx == dx && d.sy == dy && d.sz == dz) return d; return null; }
    /**
     * Starting from -Double.MAX_VALUE, a zero vector picks DOWN, the first constant; Minecraft
     * starts from Float.MIN_VALUE and keeps NORTH when no dot product is positive.
     */
    public static Direction getNearest(double x, double y, double z) { Direction best = NORTH; double bd = -Double.MAX_VALUE; for (Direction d : values()) { double v = x * d.sx + y * d.sy + z * d.sz; if (v > bd) { bd = v; best = d; } } return best; }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }
    public static Direction byName(String name) { for (Direction d : values()) if (d.name.equals(name)) return d; return null; }
    public static Direction getRandom(RandomSource r) { return values()[r.nextInt(6)]; }
    public static Direction get(AxisDirection ad, Axis a) { for (Direction d : values()) if (d.getAxis() == a && d.getAxisDirection() == ad) return d; return null; }

    public enum AxisDirection { POSITIVE, NEGATIVE; public int getStep() { return this == POSITIVE ? 1 : -1; } }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        public List<Direction> shuffledCopy(RandomSource r) { List<Direction> l = new java.util.ArrayList<>(Arrays.asList(faces)); for (int i = l.size() - 1; i > 0; i--) java.util.Collections.swap(l, i, r.nextInt(i + 1)); return l; }
        public Direction getRandomDirection(RandomSource r) { return faces[r.nextInt(faces.length)]; }
        @Override public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
    }
}
