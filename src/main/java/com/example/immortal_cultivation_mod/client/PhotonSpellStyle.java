/*
 * Builds spell visuals out of raw vertex geometry. A preset name picks a Form, and particle draws
 * one particle as a faint halo plus shapes for that form, while strip and beam draw layered trails
 * and beams. Every shape ends up as a FilamentVfx ribbon or halo, or as a fan of quads from facet
 * written through vertex, all into the consumer and pose the caller passes in. Colours travel as
 * Vector4f with alpha in w, and bright lifts a colour toward white for the hotter inner layer.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class PhotonSpellStyle {
    private PhotonSpellStyle() {}

    /**
     * Visual families that particle switches on; several presets can share one family.
     */
    enum Form {
        FLAME,
        BLADE,
        QI,
        WATER,
        RIPPLE,
        FROST,
        PRESSURE,
        BURST,
        BEAM,
        LEGACY
    }

    /**
     * Maps each known preset name to its family, so water1 to water3 all give WATER. Any other
     * name throws IllegalArgumentException, so callers may pass only the listed presets.
     */
    static Form form(String preset) {
        return switch (preset) {
            case "fireball" -> Form.FLAME;
            case "flying_sword" -> Form.BLADE;
            case "meditating" -> Form.QI;
            case "water1", "water2", "water3" -> Form.WATER;
            case "puddle" -> Form.RIPPLE;
            case "ice1", "ice2" -> Form.FROST;
            case "rage3" -> Form.PRESSURE;
            case "lingbeng" -> Form.BURST;
            case "beam" -> Form.BEAM;
            case "ball" -> Form.LEGACY;
            default -> throw new IllegalArgumentException("Unknown spell appearance: " + preset);
        };
    }

    static void particle(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 position,
        Vec3 camera,
        Vec3 right,
        Vec3 up,
        double rightScale,
        double upScale,
        Vector4f color,
        float age,
        float seed,
        float lifetimeProgress,
        Vec3 travel,
        Form form
    ) {
        // Uses the larger of the two scales, with a 0.012 floor so tiny particles stay visible.
        double size = Math.max(0.012, Math.max(rightScale, upScale));
        // The seed spreads the starting phase over a full turn, and age turns it by 0.055 radians
        // per unit; seed 0.25 at age 0 gives π/2.
        double angle = Math.PI * 2.0 * seed + age * 0.055;
        // Alpha stays 1 until the last fifth of the lifetime, then falls linearly; progress 0.9
        // gives (0.1 × 5) = 0.5.
        float alpha = Mth.clamp((1.0f - lifetimeProgress) * 5.0f, 0.0f, 1.0f);
        Vector4f tone = new Vector4f(color.x, color.y, color.z, color.w * alpha);
        if (form == Form.FROST) {
            size *= 0.65;
            tone.w *= 0.28f;
        }
        if (form == Form.RIPPLE) {
            tone.w *= 0.35f;
        }

        // Projects travel onto the right/up screen plane, so shapes point along the particle's
        // apparent on-screen motion.
        Vec3 motion = right.scale(travel.dot(right)).add(up.scale(travel.dot(up)));
        // A near-zero projection would normalize badly, so it falls back to up.
        motion = motion.lengthSqr() > 1.0E-6 ? motion.normalize() : up;
        // Perpendicular to motion within the same plane when right and up are orthonormal; motion
        // equal to up gives motionSide equal to right.
        Vec3 motionSide = right.scale(motion.dot(up)).subtract(up.scale(motion.dot(right)));

        // Every form gets this faint halo. BEAM and LEGACY fall into the empty default branch, so
        // this halo is all they draw.
        FilamentVfx.halo(consumer, pose, position, camera, right, up, size * 1.4, tone.x, tone.y, tone.z, tone.w * 0.14f);
        switch (form) {
            case FLAME -> {
                // Sways the outer flame sideways by up to 0.3 × size at twice the spin rate, while
                // the bright core stays centred.
                Vec3 flicker = position.add(motionSide.scale(Math.sin(angle * 2.0) * size * 0.3));
                facet(consumer, pose, flicker, camera, motionSide, motion, size * 0.55, size * 1.80, tone);
                facet(consumer, pose, position, camera, motionSide, motion, size * 0.20, size * 0.65, bright(tone, 0.70f));
            }
            case BLADE, PRESSURE, BURST -> {
                // Length of the streak along motion: BLADE 2.4, BURST 1.8, PRESSURE 1.1 times
                // size.
                double length = form == Form.BLADE ? 2.4 : (form == Form.BURST ? 1.8 : 1.1);
                facet(consumer, pose, position, camera, motionSide, motion, size * 0.32, size * length, tone);
                facet(consumer, pose, position, camera, motionSide, motion, size * 0.10, size * length * 0.70, bright(tone, 0.80f));
            }
            case QI -> {
                // first and second are right/up rotated by angle, so the arc spins with age and
                // seed.
                Vec3 first = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                Vec3 second = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
                arc(consumer, pose, position, camera, first, second, size * 0.85, 0.0, 3.6128315516282616, size * 0.17, tone);
                FilamentVfx.halo(consumer, pose, position, camera, right, up, size * 0.35, 0.60f + tone.x * 0.40f, 0.60f + tone.y * 0.40f, 0.60f + tone.z * 0.40f, tone.w * 0.55f);
            }
            case WATER -> {
                arc(consumer, pose, position, camera, right, up, size * 0.80, angle, Math.PI * 1.50, size * 0.14, tone);
                facet(consumer, pose, position, camera, right, up, size * 0.24, size * 0.60, bright(tone, 0.50f));
            }
            case RIPPLE -> {
                // Only particles with seed below 0.30 draw a ring; the rest show only the halo.
                // The ring lies flat in the world XZ plane, and its radius grows from 0.45 to 2.35
                // times size over the lifetime.
                if (seed < 0.30f) {
                    arc(consumer, pose, position, camera, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), size * (0.45 + lifetimeProgress * 1.9), angle, Math.PI * 2.0, size * 0.11, tone);
                }
            }
            case FROST -> {
                Vec3 first = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
                Vec3 second = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
                // The two facets use swapped axes, so they point along perpendicular directions
                // and form a crossed shape.
                facet(consumer, pose, position, camera, second, first, size * 0.32, size, tone);
                facet(consumer, pose, position, camera, first, second, size * 0.13, size * 0.60, bright(tone, 0.60f));
            }
            default -> {
            }
        }
    }

    /**
     * Draws one trail segment as three stacked ribbons: wide and faint, medium, and a narrow core
     * lifted toward white. Each end fades in over the first quarter of its progress; progress 0.1
     * gives 0.4 of its alpha. Thickness grows with mean progress: at width 1, both ends at 0 give
     * 0.15 and both at 1 give 0.6, with a 0.003 floor.
     */
    static void strip(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 camera,
        Vec3 from,
        Vec3 to,
        double width,
        float fromProgress,
        float toProgress,
        Vector4f fromColor,
        Vector4f toColor
    ) {
        float head = fromColor.w * Mth.clamp(fromProgress * 4.0f, 0.0f, 1.0f);
        float tail = toColor.w * Mth.clamp(toProgress * 4.0f, 0.0f, 1.0f);
        float r = (fromColor.x + toColor.x) * 0.5f;
        float g = (fromColor.y + toColor.y) * 0.5f;
        float b = (fromColor.z + toColor.z) * 0.5f;
        double fatness = Math.max(0.003, width * (0.15 + 0.45 * (fromProgress + toProgress) * 0.5));
        FilamentVfx.ribbon(consumer, pose, from, to, camera, fatness * 2.7, r, g, b, head * 0.11f, tail * 0.11f);
        FilamentVfx.ribbon(consumer, pose, from, to, camera, fatness * 0.99, r, g, b, head * 0.36f, tail * 0.36f);
        FilamentVfx.ribbon(consumer, pose, from, to, camera, fatness * 0.30, 0.40f + r * 0.60f, 0.40f + g * 0.60f, 0.40f + b * 0.60f, head, tail);
    }


    /**
     * Draws a straight beam as three nested ribbons plus moving rings.
     */
    static void beam(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 camera,
        Vec3 origin,
        Vec3 delta,
        double width,
        Vector4f color,
        float age
    ) {
        // A zero-length delta has no direction to normalize, so nothing is drawn.
        if (delta.lengthSqr() < 1.0E-6) {
            return;
        }
        Vec3 direction = delta.normalize();
        // Crosses with world up unless the beam is nearly vertical, where that cross product would
        // be close to zero; world X is used instead.
        Vec3 basisRight = Math.abs(direction.y) < 0.90
            ? new Vec3(0.0, 1.0, 0.0)
            : new Vec3(1.0, 0.0, 0.0);
        Vec3 right = direction.cross(basisRight).normalize();
        Vec3 up = direction.cross(right).normalize();
        Vec3 target = origin.add(delta);
        // The outer glow breathes by ±6% with age.
        double pulse = 1.0 + Math.sin(age * 0.16) * 0.06;
        FilamentVfx.ribbon(
            consumer,
            pose,
            origin,
            target,
            camera,
            width * 2.4 * pulse,
            color.x,
            color.y,
            color.z,
            color.w * 0.15f,
            color.w * 0.15f
        );
        FilamentVfx.ribbon(consumer, pose, origin, target, camera, width * 0.80, color.x, color.y, color.z, color.w * 0.70f, color.w * 0.70f);
        FilamentVfx.ribbon(consumer, pose, origin, target, camera, width * 0.20, 1.0f, 1.0f, 1.0f, color.w, color.w);
        // Five rings run along the beam, evenly spaced and drifting with age; the modulo wraps
        // each one back to the origin. Alpha follows sin(progress·π), so rings fade at both ends,
        // and the radius grows from 1.5 to 3.5 times width.
        for (int index = 0; index < 5; index++) {
            double progress = ((index / 5.0) + age * 0.012) % 1.0;
            Vector4f ringColor = new Vector4f(color);
            ringColor.w *= (float) (Math.sin(progress * Math.PI) * 0.65);
            arc(
                consumer,
                pose,
                origin.add(delta.scale(progress)),
                camera,
                right,
                up,
                width * (1.5 + progress * 2.0),
                0.0,
                Math.PI * 2.0,
                width * 0.14,
                ringColor
            );
        }
    }

    /**
     * Mixes 55% white with 45% of the colour, so 0 becomes 0.55 and 1 stays 1.0; alpha is scaled
     * by opacity.
     */
    private static Vector4f bright(Vector4f color, float opacity) {
        return new Vector4f(
            0.55f + color.x * 0.45f,
            0.55f + color.y * 0.45f,
            0.55f + color.z * 0.45f,
            color.w * opacity
        );
    }

    /**
     * Approximates the arc with 12 ribbon segments at center + cos·right + sin·up. Alpha follows
     * sin over the segment index, so both ends reach 0 and the middle is full. Even a full circle
     * therefore fades out at its start point.
     */
    private static void arc(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 center,
        Vec3 camera,
        Vec3 right,
        Vec3 up,
        double radius,
        double start,
        double sweep,
        double width,
        Vector4f color
    ) {
        int segments = 12;
        for (int index = 0; index < segments; index++) {
            double first = start + sweep * index / segments;
            double second = start + sweep * (index + 1) / segments;
            Vec3 a = center.add(right.scale(Math.cos(first) * radius)).add(up.scale(Math.sin(first) * radius));
            Vec3 b = center.add(right.scale(Math.cos(second) * radius)).add(up.scale(Math.sin(second) * radius));
            float taper = (float) Math.sin(Math.PI * index / segments);
            float nextTaper = (float) Math.sin(Math.PI * (index + 1) / segments);
            FilamentVfx.ribbon(consumer, pose, a, b, camera, width, color.x, color.y, color.z, taper * color.w, nextTaper * color.w);
        }
    }

    /**
     * Makes a four-point diamond in camera-relative coordinates, with the tip at length ahead
     * along axis and the tail at 0.65 × length behind. Each edge is emitted as a quad of centre,
     * rim, next rim and centre, a triangle with the centre repeated. The centre is at full alpha
     * and the rim at 4%, giving a soft edge.
     */
    private static void facet(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 center,
        Vec3 camera,
        Vec3 side,
        Vec3 axis,
        double width,
        double length,
        Vector4f color
    ) {
        Vec3 local = center.subtract(camera);
        Vec3[] rim = {
            local.add(axis.scale(length)),
            local.add(side.scale(width)),
            local.subtract(axis.scale(length * 0.65)),
            local.subtract(side.scale(width))
        };
        for (int index = 0; index < rim.length; index++) {
            vertex(consumer, pose, local, color, 1.0f);
            vertex(consumer, pose, rim[index], color, 0.04f);
            vertex(consumer, pose, rim[(index + 1) % rim.length], color, 0.04f);
            vertex(consumer, pose, local, color, 1.0f);
        }
    }

    /**
     * Alpha is clamped to 0–1 because callers multiply it by several factors.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 point, Vector4f color, float taper) {
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
            .setColor(color.x, color.y, color.z, Mth.clamp(color.w * taper, 0.0f, 1.0f));
    }
}
