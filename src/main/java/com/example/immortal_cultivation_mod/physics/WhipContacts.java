/*
 * Keeps a rope link outside a list of boxes, each grown by the link radius. A move that enters a
 * box from outside is cut back to just before the entry point, and a point still inside is pushed
 * out through its nearest face. Boxes are handled in list order, each seeing the previous result.
 */
package com.example.immortal_cultivation_mod.physics;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pushes whip links out of a fixed set of collision boxes. */
public final class WhipContacts implements WhipRope.Contact {
    private final List<AABB> boxes;

    public WhipContacts(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    @Override
    public Vec3 project(Vec3 from, Vec3 to, double radius) {
        Vec3 result = to;
        for (AABB raw : boxes) {
            AABB box = raw.inflate(radius);
            Optional<Vec3> hit = box.clip(from, result);
            // The clip counts only when the start lies outside the box; the result is then pulled
            // back 1.0e-4 along the move so it stays outside.
            if (!box.contains(from) && hit.isPresent()) {
                Vec3 delta = result.subtract(from);
                double length = delta.length();
                if (length > 1.0e-9) result = hit.get().subtract(delta.scale(1.0e-4 / length));
            }
            if (box.contains(result)) {
                double[] d = {result.x - box.minX, box.maxX - result.x, result.y - box.minY,
                    box.maxY - result.y, result.z - box.minZ, box.maxZ - result.z};
                int side = 0;
                // d holds the distance to each face and the smallest wins; a point 0.1 past minX,
                // with larger other distances, exits at minX - 1.0e-4.
                for (int i = 1; i < 6; i++) if (d[i] < d[side]) side = i;
                result = switch (side) {
                    case 0 -> new Vec3(box.minX - 1.0e-4, result.y, result.z);
                    case 1 -> new Vec3(box.maxX + 1.0e-4, result.y, result.z);
                    case 2 -> new Vec3(result.x, box.minY - 1.0e-4, result.z);
                    case 3 -> new Vec3(result.x, box.maxY + 1.0e-4, result.z);
                    case 4 -> new Vec3(result.x, result.y, box.minZ - 1.0e-4);
                    default -> new Vec3(result.x, result.y, box.maxZ + 1.0e-4);
                };
            }
        }
        return result;
    }
}
