/*
 * Simulates a 33-node whip as Verlet particles: advance turns an absolute clock into fixed 1/120 s
 * steps and interpolates the hand socket across each frame, and step integrates velocity and
 * gravity, pins nodes 0 and 1, then relaxes distance, bend and contact constraints. The points and
 * previous arrays are the shared state, and their difference is each node's velocity, so hold,
 * reset and contact handling set motion by writing both. Time going backwards, gaps over 0.25 s
 * and socket jumps over 6 units reset the rope instead of simulating it.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Verlet-integrated whip rope advanced in fixed steps of {@link #STEP} from an explicit clock.
 *
 * <p>Nodes 0 and 1 follow the hand socket directly; the remaining nodes are solved with
 * segment-length, bending and contact constraints.</p>
 */
public final class WhipRope {
    /** Node 0 is the anchored hand socket; node 32 is the swinging tip. */
    public static final int SEGMENTS = 32;

    public static final double LENGTH = 4.6;
    public static final double STEP = 1.0 / 120.0;
    public static final double SEGMENT = LENGTH / SEGMENTS;

    /**
     * Returns the proposed position unchanged, so step finds no contact and leaves previous alone.
     */
    public static final Contact AIR = (from, to, radius) -> to;

    @FunctionalInterface
    public interface Contact {
        /**
         * Receives a node's start-of-step position, its proposed position and its radius;
         * returning a value equal to to means no contact.
         */
        Vec3 project(Vec3 from, Vec3 to, double radius);
    }

    private final double segmentLength;
    private final double rootRadius;
    private final double tipRadius;
    private final double bendRoot;
    private final double bendTip;
    private final double tipWeight;
    /**
     * Current and previous-step positions; the difference is the per-step velocity.
     */
    private final Vec3[] points = new Vec3[SEGMENTS + 1];
    private final Vec3[] previous = new Vec3[SEGMENTS + 1];
    /**
     * A null lastAnchor marks an uninitialized rope; the next frame interpolates from this pose.
     */
    private Vec3 lastAnchor;
    private Vec3 lastDirection;
    private double clock = Double.NaN;
    /**
     * Time carried since the last fixed step, kept roughly within [0, STEP) after each advance.
     */
    private double accumulator;

    public Vec3 point(int index) {
        return points[index];
    }

    /** Extrapolates a node from the displacement of its last physics step. */
    public Vec3 predictedPoint(int index) {
        // Twelve times the last step's displacement, 0.1 s ahead at 120 steps/s; nodes with no
        // velocity return their own position.
        return points[index].add(points[index].subtract(previous[index]).scale(12.0));
    }

    public boolean initialized() {
        return lastAnchor != null;
    }

    public WhipRope() {
        this(4.60, 0.058725, 0.014175, 1.997, 1.912, 7.0);
    }

    /** Shorter, thinner lash with a lighter tip, sized by {@code scale}. */
    public static WhipRope spiritSilk(double scale) {
        return new WhipRope(2.75 * scale, 0.03 * scale, 0.012 * scale, 1.99, 1.90, 5.0);
    }

    public WhipRope(double length, double rootRadius, double tipRadius,
            double bendRoot, double bendTip, double tipWeight) {
        segmentLength = length / SEGMENTS;
        this.rootRadius = rootRadius;
        this.tipRadius = tipRadius;
        this.bendRoot = bendRoot;
        this.bendTip = bendTip;
        this.tipWeight = tipWeight;
    }

    public double length() {
        return segmentLength * SEGMENTS;
    }

    public double radius(int index) {
        // Tapers from rootRadius to tipRadius with a 0.75 power, so thickness falls fastest near
        // the handle; default node 16 is about 0.0322.
        return rootRadius + (tipRadius - rootRadius) * Math.pow(index / (double) SEGMENTS, 0.75);
    }

    private double weight(int index) {
        // Acts as an inverse mass: 0 pins nodes 0 and 1, and the value grows with the square of
        // position, so with tipWeight 7 node 16 gets 2.5 and node 32 gets 7, taking the larger
        // share of each correction.
        return index < 2 ? 0.0 : 1.0 + (tipWeight - 1.0) * Math.pow(index / (double) SEGMENTS, 2.0);
    }

    /**
     * Places the complete handle-to-tip lash at one physical state. Positional inputs use zero
     * implicit velocity; there is no swing and no gravity-driven return until {@link #advance}
     * receives a later time.
     */
    public void hold(double time, Vec3[] coil) {
        // coil needs at least SEGMENTS + 1 entries or arraycopy throws; any extra entries are
        // ignored.
        System.arraycopy(coil, 0, points, 0, points.length);
        System.arraycopy(coil, 0, previous, 0, previous.length);
        clock = time;
        accumulator = 0.0;
        lastAnchor = points[0];
        lastDirection = points[1].subtract(points[0]).normalize();
    }

    public void reset(double time, Vec3 anchor, Vec3 direction) {
        direction = direction.normalize();
        clock = time;
        accumulator = 0.0;
        lastAnchor = anchor;
        lastDirection = direction;
        points[0] = anchor;
        points[1] = anchor.add(direction.scale(segmentLength));
        for (int i = 2; i <= SEGMENTS; i++) {
            // Nodes 2 onward curl 0.23 rad per node with a slight downward tilt, and each link is
            // exactly segmentLength, so the stretch right after a reset is 0.
            double angle = (i - 2) * 0.23;
            points[i] = points[i - 1].add(
                    new Vec3(Math.cos(angle), -0.035, Math.sin(angle))
                            .normalize()
                            .scale(segmentLength));
        }
        System.arraycopy(points, 0, previous, 0, points.length);
    }

    /** Advances in fixed steps up to the supplied absolute time and interpolates the hand motion inside it. */
    public void advance(double time, Vec3 anchor, Vec3 direction, Contact contact) {
        if (!finite(anchor) || !finite(direction) || !Double.isFinite(time)) return;
        direction = direction.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : direction.normalize();
        double elapsed = time - clock;
        // 36 is 6 squared, the socket jump limit; 0.25 s equals 30 steps.
        if (!initialized() || elapsed < 0.0 || elapsed > 0.25
                || anchor.distanceToSqr(lastAnchor) > 36.0) {
            reset(time, anchor, direction);
            return;
        }
        if (elapsed <= 0.0) return;

        double pending = accumulator + elapsed;
        // Example at 144 fps: elapsed ≈ 0.00694 is below STEP, so no step runs and it is carried;
        // on the next frame first ≈ 0.00139, one step runs and ≈ 0.00556 is carried.
        double first = STEP - accumulator;
        // The 1e-9 slack keeps a step that falls exactly on the frame end, such as the second step
        // of a 1/60 s frame, from being lost to rounding.
        for (double offset = first; offset <= elapsed + 1.0e-9; offset += STEP) {
            double alpha = Math.clamp(offset / elapsed, 0.0, 1.0);
            Vec3 socket = lastAnchor.lerp(anchor, alpha);
            Vec3 tangent = lastDirection.lerp(direction, alpha).normalize();
            step(socket, tangent, contact);
            pending -= STEP;
        }
        accumulator = Math.max(0.0, pending);
        clock = time;
        lastAnchor = anchor;
        lastDirection = direction;
    }

    private void step(Vec3 anchor, Vec3 direction, Contact contact) {
        // Start-of-step positions are the from points for swept contacts and the base for the
        // velocity after a contact.
        Vec3[] starts = points.clone();
        // Damped Verlet integration with a per-step speed cap and gravity.
        for (int i = 2; i <= SEGMENTS; i++) {
            // Keeps about 96.2% of velocity each step; the cap below is 0.667 per step, 80
            // units/s.
            Vec3 velocity = points[i].subtract(previous[i]).scale(Math.exp(-0.03833333333333333));
            if (velocity.lengthSqr() > Math.pow(0.6666666666666666, 2.0)) {
                velocity = velocity.normalize().scale(0.6666666666666666);
            }
            previous[i] = points[i];
            // Gravity as a per-step displacement: 0.00068125 × 120² = 9.81 units/s².
            points[i] = points[i].add(velocity).add(0, -0.00068125, 0);
        }

        // The hand socket has zero weight: nodes 0 and 1 are placed directly and never corrected.
        points[0] = anchor;
        points[1] = anchor.add(direction.scale(segmentLength));

        // The default 4.6 rope gets 40 iterations, and silk at scale 0.8 (length 2.2) gets 84.
        int iterations = tipWeight < 1.0
                ? 96
                : Math.clamp((int) Math.ceil(184.0 / length()), 40, 96);
        for (int iteration = 0; iteration < iterations; iteration++) {
            // Alternating root-to-tip and tip-to-root sweeps keeps corrections from building up
            // toward one end.
            if ((iteration & 1) == 0) {
                for (int i = 1; i <= SEGMENTS; i++) distance(i - 1, i, segmentLength, false);
            } else {
                for (int i = SEGMENTS; i >= 1; i--) distance(i - 1, i, segmentLength, false);
            }
            if (iteration % 2 == 0) {
                for (int i = 1; i < SEGMENTS; i++) {
                    double bendSpan = bendRoot + (bendTip - bendRoot) * i / SEGMENTS;
                    // Only pushes nodes i−1 and i+1 apart: a span of 1.997 allows about 6° between
                    // neighbouring segments, and 1.912 allows about 34°.
                    distance(i - 1, i + 1, segmentLength * bendSpan, true);
                }
            }
            if (iteration % 8 == 7) {
                for (int i = 2; i <= SEGMENTS; i++) {
                    // Runs every eighth iteration, five times out of 40, and projects from the
                    // start of the step, so the contact sees the whole movement of the node.
                    Vec3 resolved = contact.project(starts[i], points[i], radius(i));
                    if (!resolved.equals(points[i])) {
                        points[i] = resolved;
                        // The next step's velocity becomes a quarter of the resolved displacement,
                        // which damps the bounce.
                        previous[i] = resolved.subtract(resolved.subtract(starts[i]).scale(0.25));
                    }
                }
            }
        }
        previous[0] = points[0];
        previous[1] = points[1];
        for (Vec3 point : points) {
            if (!finite(point)) {
                reset(clock, anchor, direction);
                break;
            }
        }
    }

    private void distance(int a, int b, double rest, boolean minimumOnly) {
        Vec3 delta = points[b].subtract(points[a]);
        double length = delta.length();
        double wa = weight(a);
        double wb = weight(b);
        if (length < 1.0e-9 || wa + wb == 0.0 || (minimumOnly && length >= rest)) return;
        // Example: node 1 (weight 0) and node 2 at length 0.16 against a rest length of 0.14375
        // move only node 2, by the full 0.01625.
        Vec3 correction = delta.scale((length - rest) / (length * (wa + wb)));
        if (wa > 0.0) points[a] = points[a].add(correction.scale(wa));
        if (wb > 0.0) points[b] = points[b].subtract(correction.scale(wb));
    }

    public double maximumStretch() {
        if (!initialized()) return 0.0;
        double max = 0.0;
        for (int i = 1; i <= SEGMENTS; i++) {
            // A segment of 0.155 against 0.14375 gives about 0.078.
            max = Math.max(max, Math.abs(points[i].distanceTo(points[i - 1]) / segmentLength - 1));
        }
        return max;
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
