/*
 * Gives a whip's deployment amount over time after a strike. It also resamples an authored point
 * path into 33 evenly spaced points, scaled to a fixed length about its first point.
 */
package com.example.immortal_cultivation_mod.physics;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Deployment curve and resting coil shape for a held whip. */
public final class WhipHeldPose {
    public static double deployment(double sinceStrike, double releaseFrom) {
        if (sinceStrike < 0 || sinceStrike >= 1.05) return 0;
        // Eases from releaseFrom to 1 over 0.12 s, holds at 1 until 0.65 s, then eases to 0 by
        // 1.05 s; at 0.06 s with releaseFrom 0, smoothstep gives 0.5.
        if (sinceStrike < 0.12) return releaseFrom + (1 - releaseFrom) * smooth(sinceStrike / 0.12);
        if (sinceStrike <= 0.65) return 1;
        return 1 - smooth((sinceStrike - 0.65) / 0.4);
    }

    public static Vec3[] coil(List<Vec3> authored) { return coil(authored, 4.6); }

    public static Vec3[] coil(List<Vec3> authored, double length) {
        double[] distances = new double[authored.size()];
        for (int i = 1; i < distances.length; i++) {
            distances[i] = distances[i - 1] + authored.get(i).distanceTo(authored.get(i - 1));
        }
        double total = distances[distances.length - 1];
        Vec3 root = authored.getFirst();
        Vec3[] result = new Vec3[33];
        int edge = 1;
        for (int i = 0; i < result.length; i++) {
            // Point i sits at fraction i / 32 of the authored arc length; edge only moves forward
            // because d only grows.
            double d = total * i / (result.length - 1);
            while (edge < distances.length - 1 && distances[edge] < d) edge++;
            double part = (d - distances[edge - 1]) / Math.max(1.0e-9, distances[edge] - distances[edge - 1]);
            Vec3 source = authored.get(edge - 1).lerp(authored.get(edge), part);
            // Scaling about the root changes the arc length from total to length while the first
            // point stays fixed.
            result[i] = root.add(source.subtract(root).scale(length / total));
        }
        return result;
    }

    private static double smooth(double x) { return x * x * (3 - 2 * x); }
    private WhipHeldPose() {}
}
