/*
 * Keeps a bounded, newest-first history of an entity's airborne positions for drawing a flight
 * ribbon. sample adds a point per tick and calls prune, which trims the oldest end by count, age
 * and total length. points, connectedTo and hasVisibleSegment read that history, with an optional
 * interpolated head taking the place of the newest sample. opacity fades from the tick of the last
 * real movement, and side and color are stateless helpers for the ribbon's cross-section and tint.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.attachment.SpiritRoots;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A fixed-size, time-bounded path of recent airborne positions. The ribbon keeps real turns; distance,
 * age and teleport boundaries prevent map-spanning geometry.
 */
public final class CultivationFlightTrail {
    public static final int MAX_POINTS = 42;
    public static final int LIFETIME = 40;
    public static final double MAX_LENGTH = 42.0;
    public static final double MAX_STEP = 10.0;

    private record Sample(Vec3 position, long tick) {}

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    /**
     * Long.MIN_VALUE means no movement has been recorded since creation or the last clear; opacity
     * returns early on it, so its subtraction never overflows.
     */
    private long lastMovement = Long.MIN_VALUE;

    public void sample(Vec3 position, long gameTime) {
        if (!finite(position)) {
            clear();
            return;
        }
        Sample last = samples.peekFirst();
        if (last != null) {
            boolean invalidTime = gameTime < last.tick;
            // 100 is MAX_STEP squared, so a jump of more than 10 blocks clears the trail before
            // the point is added; so does time running backwards.
            boolean teleport = position.distanceToSqr(last.position) > MAX_STEP * MAX_STEP;
            if (invalidTime || teleport) clear();
            else if (gameTime == last.tick || position.distanceToSqr(last.position) < 0.0025) {
                prune(gameTime);
                return;
            }
        }
        samples.addFirst(new Sample(position, gameTime));
        lastMovement = gameTime;
        prune(gameTime);
    }

    public void prune(long gameTime) {
        // Trims from the oldest end, first by count and by age over 40 ticks, then by length while
        // more than two samples remain. With 2-block steps, 22 samples span 42 blocks and stay,
        // while a 23rd drops the oldest.
        while (!samples.isEmpty()
                && (samples.size() > MAX_POINTS || gameTime - samples.peekLast().tick > LIFETIME)) {
            samples.removeLast();
        }
        while (samples.size() > 2 && length() > MAX_LENGTH) samples.removeLast();
    }

    public List<Vec3> points(Vec3 exactHead) {
        List<Vec3> out = new ArrayList<>(samples.size() + 1);
        if (samples.isEmpty()) return out;
        boolean connected = connectedTo(exactHead);
        boolean leading = true;
        for (Sample sample : samples) {
            // Only the newest sample is swapped for exactHead, and only when connected. A point
            // within 0.01 blocks of the last kept one is skipped, so no zero-length segment
            // reaches the output.
            Vec3 point = leading && connected ? exactHead : sample.position();
            if (out.isEmpty() || out.getLast().distanceToSqr(point) > 1.0E-4) out.add(point);
            leading = false;
        }
        return out;
    }

    public boolean connectedTo(Vec3 exactHead) {
        Sample latest = samples.peekFirst();
        return latest != null
                && finite(exactHead)
                && exactHead.distanceToSqr(latest.position()) <= MAX_STEP * MAX_STEP;
    }

    /**
     * Whether the path, with the interpolated head replacing the newest sample when connected, contains
     * at least one segment that has not collapsed onto a single point.
     */
    public boolean hasVisibleSegment(Vec3 exactHead) {
        Iterator<Sample> iterator = samples.iterator();
        if (!iterator.hasNext()) return false;
        // Every older sample is compared against this one head, and the first that lies more than
        // 0.01 blocks away proves a visible segment.
        Vec3 previous = iterator.next().position();
        if (connectedTo(exactHead)) previous = exactHead;
        while (iterator.hasNext()) {
            if (previous.distanceToSqr(iterator.next().position()) > 1.0E-4) return true;
        }
        return false;
    }

    public double length() {
        double length = 0.0;
        Sample previous = null;
        for (Sample sample : samples) {
            if (previous != null) length += previous.position().distanceTo(sample.position());
            previous = sample;
        }
        return length;
    }

    public float opacity(double gameTime) {
        if (samples.size() < 2 || lastMovement == Long.MIN_VALUE) return 0.0F;
        // Linear fade over 16 ticks: 8 ticks after the last movement gives 0.5, and 16 or more
        // gives 0.
        return (float) Mth.clamp(1.0 - (gameTime - lastMovement) / 16.0, 0.0, 1.0);
    }

    public int size() {
        return samples.size();
    }

    public void clear() {
        samples.clear();
        lastMovement = Long.MIN_VALUE;
    }

    public static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /** Stable side axis; vertical direction does not flip the ribbon cross-section. */
    public static Vec3 side(Vec3 tangent, Vec3 previous) {
        Vec3 forward = finite(tangent) && tangent.lengthSqr() > 1.0E-5
                ? tangent.normalize() : new Vec3(0.0, 0.0, 1.0);
        // Projecting the previous axis off forward keeps successive frames continuous, so the
        // ribbon does not flip at a vertical apex. Only when that leaves almost nothing (no
        // previous axis, or one parallel to forward) is forward crossed with world up, or with x
        // when forward is within about 26 degrees of vertical.
        Vec3 side = previous == null ? Vec3.ZERO : previous.subtract(forward.scale(previous.dot(forward)));
        if (side.lengthSqr() < 1.0E-4) {
            Vec3 reference = Math.abs(forward.y) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            side = forward.cross(reference);
        }
        return side.normalize();
    }

    /** Wake color for an element. */
    public static int color(String element) {
        // The checks run in a fixed order, so the first matching element decides; no match gives
        // 0x8AFF77.
        if (SpiritRoots.elementMatches(element, "\u51b0") || SpiritRoots.elementMatches(element, "\u6c34"))
            return 0x91E9FF;
        if (SpiritRoots.elementMatches(element, "\u96f7") || SpiritRoots.elementMatches(element, "\u6697"))
            return 0xD898FF;
        if (SpiritRoots.elementMatches(element, "\u706b")) return 0xFFAD70;
        if (SpiritRoots.elementMatches(element, "\u571f")) return 0xFFE19A;
        if (SpiritRoots.elementMatches(element, "\u91d1") || SpiritRoots.elementMatches(element, "\u5149"))
            return 0xEFFFF0;
        return 0x8AFF77;
    }
}
