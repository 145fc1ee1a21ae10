/*
 * Works out how a hair part is rotated on the head from its JSON boxes. boxes turns each box into
 * eight corners. hangingRotation gives a rotation that keeps the hair's worn pose under head yaw
 * alone. attachedRotation then tilts that rotation until the part stops cutting into the skull,
 * scoring each try with penetration, which runs a separating-axis test in hit. All methods are
 * static and share no state.
 */
package com.example.immortal_cultivation_mod.hair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HairLookAdjustment {
    private HairLookAdjustment() {
    }

    public static boolean isBackHair(String part) {
        return part.startsWith("hair_back_")
                || part.equals("ponytail")
                || part.startsWith("ponytail_")
                || part.equals("braid");
    }

    /**
     * The result R makes the head rotation times R equal the yaw-only rotation times worn, so the
     * hair ignores head pitch and roll. Angles go in and come out as x = pitch, y = yaw, z = roll.
     */
    public static Vector3f hangingRotation(float pitch, float yaw, float roll, Vector3f worn) {
        var inputToRoot = new Quaternionf()
                .rotationZYX(roll, yaw, pitch)
                .invert()
                .mul(new Quaternionf().rotationY(yaw));
        var rootToHair = new Quaternionf().rotationZYX(worn.z, worn.y, worn.x);
        return inputToRoot.mul(rootToHair).getEulerAnglesZYX(new Vector3f());
    }

    /**
     * A hanging pose that already scores under 0.0001 is kept. Otherwise up to 45 swings of 2 to
     * 90 degrees about the skull's X axis are tried, and the strictly lowest score wins. If none
     * scores lower, the hanging pose is returned.
     */
    public static Vector3f attachedRotation(List<Vector3f[]> obbs, Vector3f hairOrigin,
                                            Vector3f hanging, Collider skull) {
        var colliders = List.of(skull);
        var best = new Vector3f(hanging);
        var bestScore = penetration(obbs, transform(
                hairOrigin.x, hairOrigin.y, hairOrigin.z, best.x, best.y, best.z), colliders);
        if (bestScore < 0.0001f) {
            return best;
        }
        // Inverting the world-to-skull matrix turns the skull's X direction into a world-space
        // swing axis.
        var local = new Matrix4f(skull.inverse).invert()
                .transformDirection(new Vector3f(1, 0, 0)).normalize();
        var startingRotation = new Quaternionf().rotationZYX(hanging.z, hanging.y, hanging.x);
        for (int degrees = 2; degrees <= 90; degrees += 2) {
            var rotation = new Quaternionf()
                    .rotationAxis((float) Math.toRadians(degrees), local)
                    .mul(startingRotation);
            var candidate = rotation.getEulerAnglesZYX(new Vector3f());
            var score = penetration(obbs, transform(
                    hairOrigin.x, hairOrigin.y, hairOrigin.z,
                    candidate.x, candidate.y, candidate.z), colliders);
            if (score < bestScore) {
                bestScore = score;
                best.set(candidate);
            }
            if (bestScore < 0.0001f) {
                break;
            }
        }
        return best;
    }

    public record Collider(Matrix4f inverse, Vector3f min, Vector3f max) {
    }

    public static Matrix4f transform(float ox, float oy, float oz,
                                     float rx, float ry, float rz) {
        return new Matrix4f().translation(ox, oy, oz).rotateZYX(rz, ry, rx);
    }

    /**
     * Corner i adds the size on x, y or z when bit 0, 1 or 2 of i is set. So corner 0 is from,
     * corner 7 is from plus size, and corners 1, 2 and 4 neighbour corner 0 along x, y and z, the
     * layout hit relies on. Example: from (0,0,0) with size (2,4,6) gives corner 5 = (2,0,6).
     */
    public static List<Vector3f[]> boxes(JsonObject part) {
        var result = new ArrayList<Vector3f[]>();
        for (JsonElement element : part.getAsJsonArray("boxes")) {
            var box = element.getAsJsonObject();
            var transform = new Matrix4f();
            if (box.has("pivot")) {
                transform = transform(
                        number(box, "pivot", 0), number(box, "pivot", 1), number(box, "pivot", 2),
                        (float) Math.toRadians(number(box, "rotation", 0)),
                        (float) Math.toRadians(number(box, "rotation", 1)),
                        (float) Math.toRadians(number(box, "rotation", 2)));
            }
            var corners = new Vector3f[8];
            for (int i = 0; i < corners.length; i++) {
                corners[i] = transform.transformPosition(new Vector3f(
                        number(box, "from", 0) + ((i & 1) == 0 ? 0 : number(box, "size", 0)),
                        number(box, "from", 1) + ((i & 2) == 0 ? 0 : number(box, "size", 1)),
                        number(box, "from", 2) + ((i & 4) == 0 ? 0 : number(box, "size", 2))));
            }
            result.add(corners);
        }
        return result;
    }

    private static float number(JsonObject object, String member, int index) {
        return object.getAsJsonArray(member).get(index).getAsFloat();
    }

    private record Hit(float depth) {
    }

    /**
     * Tests one box against the skull's axis-aligned box in skull space. Here a is the box centre
     * relative to the skull centre, axes are the box half-edges and b is the skull's half-extents.
     * Any axis with an overlap of 0.001 or less separates them and yields null; otherwise the
     * smallest overlap is the depth.
     */
    private static Hit hit(Vector3f[] box, Matrix4f boxToWorld, Collider skull) {
        var boxToSkull = new Matrix4f(skull.inverse).mul(boxToWorld);
        var a = boxToSkull.transformPosition(new Vector3f(box[0]).lerp(box[7], 0.5f));
        var axes = new Vector3f[]{
                boxToSkull.transformDirection(new Vector3f(box[1]).sub(box[0]).mul(0.5f)),
                boxToSkull.transformDirection(new Vector3f(box[2]).sub(box[0]).mul(0.5f)),
                boxToSkull.transformDirection(new Vector3f(box[4]).sub(box[0]).mul(0.5f))
        };
        var b = new Vector3f(skull.max).sub(skull.min).mul(0.5f);
        a.sub(new Vector3f(skull.min).lerp(skull.max, 0.5f));
        float depth = Float.POSITIVE_INFINITY;
        for (int i = 0; i < 15; i++) {
            // Axes 0-2 are the skull's X, Y and Z, and 3-5 are the box face normals. Axes 6-14
            // cross box edge (i-6)/3 with skull axis (i-6)%3, so i = 7 gives edge 0 crossed with
            // Y.
            var axis = i < 3
                    ? new Vector3f().setComponent(i, 1)
                    : i < 6
                    ? new Vector3f(axes[i - 3]).cross(axes[(i - 2) % 3])
                    : new Vector3f(axes[(i - 6) / 3]).cross(new Vector3f().setComponent((i - 6) % 3, 1));
            // Parallel edges give a near-zero cross product, which cannot separate anything, so
            // that axis is skipped.
            if (axis.lengthSquared() < 0.000001f) {
                continue;
            }
            axis.normalize();
            float ra = Math.abs(axes[0].dot(axis)) + Math.abs(axes[1].dot(axis)) + Math.abs(axes[2].dot(axis));
            float rb = b.x * Math.abs(axis.x) + b.y * Math.abs(axis.y) + b.z * Math.abs(axis.z);
            float overlap = ra + rb - Math.abs(a.dot(axis));
            if (overlap <= 0.001f) {
                return null;
            }
            depth = Math.min(depth, overlap);
        }
        return new Hit(depth);
    }

    /**
     * Sums squared depths over all boxes and colliders. For example, depths 0.1 and 0.2 score 0.01
     * + 0.04 = 0.05, and no contact scores 0.
     */
    public static float penetration(List<Vector3f[]> obbs, Matrix4f boxToWorld,
                                    List<Collider> skulls) {
        float score = 0;
        for (var skull : skulls) {
            for (var box : obbs) {
                var hit = hit(box, boxToWorld, skull);
                if (hit != null) {
                    score += hit.depth * hit.depth;
                }
            }
        }
        return score;
    }
}
