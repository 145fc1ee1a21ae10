/*
 * Builds a six-sided tube along 33 rope points and writes it as quads. The first render shifts the
 * rope so it starts at the socket, with the shift decaying along its length. The second frames
 * each ring with a side vector carried over from the previous ring so the tube does not twist,
 * places vertices at that ring's rope radius and emits one quad per side between neighbouring
 * rings. Positions are made relative to origin before the pose is applied.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.physics.WhipRope;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/** Renders a closed tapered tube around the whip rope's centerline. */
public final class WhipMesh {
    public static void render(WhipRope rope, Vec3 origin, Vec3 socket, PoseStack poses, VertexConsumer buffer,
            int light, int overlay, int color) {
        Vec3[] rendered = new Vec3[33];
        Vec3 root = socket.subtract(rope.point(0));
        for (int i = 0; i < rendered.length; i++) {
            // Point 0 moves fully onto the socket, point 1 by about 0.50 of the offset and point 5
            // by about 0.03, so the correction fades along the whip.
            double weight = Math.exp(-i * 0.7);
            rendered[i] = rope.point(i).add(root.scale(weight));
        }
        render(rope, rendered, origin, poses, buffer, light, overlay, color);
    }

    /**
     * points must hold at least 33 entries, one per ring.
     */
    public static void render(WhipRope rope, Vec3[] points, Vec3 origin, PoseStack poses,
            VertexConsumer buffer, int light, int overlay, int color) {
        int rings = 33, sides = 6;
        Vec3[][] vertices = new Vec3[rings][sides];
        Vec3[][] normals = new Vec3[rings][sides];
        Vec3 lastU = new Vec3(1, 0, 0);

        for (int ring = 0; ring < rings; ring++) {
            // Central difference of the neighbours, falling back to one side at each end.
            Vec3 tangent = points[Math.min(rings - 1, ring + 1)].subtract(points[Math.max(0, ring - 1)]).normalize();
            // Removes the tangent component of the previous side vector, so consecutive rings stay
            // aligned.
            Vec3 u = lastU.subtract(tangent.scale(lastU.dot(tangent)));
            // If that vector lies along the tangent, a fresh one is built from the world up axis,
            // or from the z axis when the tangent is nearly vertical.
            if (u.lengthSqr() < 1e-8) {
                u = tangent.cross(Math.abs(tangent.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1));
            }
            u = u.normalize();
            Vec3 v = tangent.cross(u).normalize();
            lastU = u;

            Vec3 center = points[ring].subtract(origin);
            double radius = rope.radius(ring);
            for (int side = 0; side < sides; side++) {
                // Six sides give one vertex every 60 degrees.
                double angle = side * Math.PI / (sides / 2.0);
                Vec3 normal = u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
                normals[ring][side] = normal;
                vertices[ring][side] = center.add(normal.scale(radius));
            }
        }

        for (int ring = 0; ring < rings - 1; ring++) {
            for (int side = 0; side < sides; side++) {
                int next = (side + 1) % sides;
                // Every quad samples the same fixed patch of texture coordinates; no end caps are
                // emitted.
                vertex(buffer, poses, vertices[ring][side], normals[ring][side], 0.4631579f, 0.21052632f, light, overlay, color);
                vertex(buffer, poses, vertices[ring + 1][side], normals[ring + 1][side], 0.4631579f, 0.2263158f, light, overlay, color);
                vertex(buffer, poses, vertices[ring + 1][next], normals[ring + 1][next], 0.47894737f, 0.2263158f, light, overlay, color);
                vertex(buffer, poses, vertices[ring][next], normals[ring][next], 0.47894737f, 0.21052632f, light, overlay, color);
            }
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack poses, Vec3 p, Vec3 n,
            float u, float v, int light, int overlay, int color) {
        buffer.addVertex(poses.last(), (float) p.x, (float) p.y, (float) p.z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(poses.last(), (float) n.x, (float) n.y, (float) n.z);
    }

    private WhipMesh() {
    }
}
