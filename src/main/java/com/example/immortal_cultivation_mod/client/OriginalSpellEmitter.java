/*
 * Simulates and draws one spell emitter on the client. Each tick it re-anchors to a root position
 * and rotation, advances its motes, and spawns new ones both on a schedule and by distance
 * travelled. Each frame it interpolates between the last two ticks and writes camera-facing quads
 * and trail ribbons into a vertex consumer. Beam definitions skip mote simulation and draw one
 * strip. Motes share the emitter's definition, random source, anchor and rotation, so tick must
 * run before render, and each mote captures the emitter pose at the moment it is created.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.SpellEmitterPresets;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

final class OriginalSpellEmitter {
    private final SpellEmitterPresets.Definition definition;
    /**
     * One seeded source is shared by the emitter and every mote, so the order of random draws
     * shapes all later spawns.
     */
    private final RandomSource random;
    /**
     * True for any form except LEGACY. Motes read it when capping trails, while render takes its
     * own flag.
     */
    private final boolean filamentStyle;
    private final PhotonSpellStyle.Form form;
    /**
     * Kept in spawn order, so index 0 is the oldest mote.
     */
    private final List<Mote> motes = new ArrayList<>();

    /**
     * The pose of the current and previous tick; render interpolates between them with the partial
     * tick.
     */
    private Vec3 anchor = Vec3.ZERO;
    private Vec3 previousAnchor = Vec3.ZERO;
    private Quaternionf rotation = new Quaternionf();
    private Quaternionf previousRotation = new Quaternionf();
    /**
     * Counts ticks since creation; 0 marks the first tick.
     */
    private int age;
    /**
     * Path length travelled by the anchor that has not yet been turned into distance-based spawns.
     */
    private double distance;

    /**
     * The seed makes the emission pattern repeatable, and the id picks the drawing form.
     */
    OriginalSpellEmitter(SpellEmitterPresets.Definition definition, long seed, String id) {
        this.definition = definition;
        random = RandomSource.create(seed);
        form = PhotonSpellStyle.form(id);
        filamentStyle = form != PhotonSpellStyle.Form.LEGACY;
    }

    void tick(ClientLevel level, Vec3 root, Quaternionf rootRotation) {
        previousAnchor = anchor;
        previousRotation = rotation;
        anchor = root.add(SpellEmitterPresets.rotate(definition.offset(), rootRotation));
        rotation = new Quaternionf(rootRotation).mul(definition.rotation());
        // On the first tick the previous pose is set to the current one. Otherwise render would
        // interpolate from the origin, and the jump from Vec3.ZERO would count as distance.
        if (age == 0) {
            previousAnchor = anchor;
            previousRotation = rotation;
        } else {
            distance += anchor.distanceTo(previousAnchor);
        }

        // Beams have no motes; they only age so render can animate them.
        if (definition.beam()) {
            age++;
            return;
        }

        for (Mote mote : motes) mote.tick(level);
        // A mote stays in the list after its life ends until its trail has also expired, so trails
        // can finish fading.
        motes.removeIf(mote -> mote.age >= mote.lifetime && mote.trail.isEmpty());

        // Live motes count once. When trails are configured, every mote with a live body or a
        // visible trail counts again. Example: 3 live trailing motes give active 6, so
        // maxParticles 10 allows at most 4 new ones.
        int active = 0;
        for (Mote mote : motes) {
            if (mote.age < mote.lifetime) active++;
            if (definition.trail != null && (mote.age < mote.lifetime || !mote.trail.isEmpty())) active++;
        }
        // Scheduled emission stops after duration ticks unless the definition loops.
        int spawns = definition.looping || age < definition.duration ? definition.emissionCount(age, random) : 0;
        // Example: interval 0.5 and 1.3 accumulated distance give 2 extra spawns, and 0.3 carries
        // over to the next tick.
        if (definition.distanceInterval > 0.0F) {
            int extra = (int)(distance / definition.distanceInterval);
            distance -= extra * definition.distanceInterval;
            spawns += extra;
        }
        // If active already meets or exceeds maxParticles, the bound is zero or negative and
        // nothing spawns.
        for (int i = 0; i < Math.min(spawns, definition.maxParticles - active); i++) motes.add(new Mote());
        age++;
    }

    /**
     * The filamentStyle parameter shadows the field and selects the drawing path for this call.
     */
    void render(VertexConsumer vertices, Matrix4f matrix, Camera camera, float partial, boolean filamentStyle) {
        // In filament mode, LEGACY and QI forms draw nothing here.
        if (filamentStyle && (form == PhotonSpellStyle.Form.LEGACY || form == PhotonSpellStyle.Form.QI)) return;
        Vec3 currentAnchor = previousAnchor.lerp(anchor, partial);
        Quaternionf currentRotation = new Quaternionf(previousRotation).slerp(rotation, partial);
        if (definition.beam()) {
            // The beam end is the definition's end point, scaled per axis and turned by the
            // interpolated rotation. The local path places it relative to the anchor.
            Vec3 end = SpellEmitterPresets.rotate(SpellEmitterPresets.multiply(new Vec3(definition.end[0], definition.end[1], definition.end[2]), definition.scale), currentRotation);
            Vector4f color = SpellEmitterPresets.color(definition.color, 0.0F);
            if (filamentStyle) {
                PhotonSpellStyle.beam(vertices, matrix, camera.getPosition(), currentAnchor, end, definition.width, color, age + partial);
            } else {
                strip(vertices, matrix, camera, currentAnchor, currentAnchor.add(end), definition.width, 0.0F, 1.0F, color, color, false);
            }
            return;
        }

        // Camera right and up vectors orient the billboard quads toward the viewer.
        Vec3 right = SpellEmitterPresets.rotate(new Vec3(1.0, 0.0, 0.0), camera.rotation());
        Vec3 up = SpellEmitterPresets.rotate(new Vec3(0.0, 1.0, 0.0), camera.rotation());
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // The local path always draws at most 64 motes. The filament path scales with the particle
        // setting.
        int limit = !filamentStyle ? 64 : switch (status) {
            case MINIMAL -> 64;
            case DECREASED -> 160;
            case ALL -> 320;
        };
        // Beyond 32 blocks (1024 is 32 squared), filament drawing is capped at 96 motes.
        if (filamentStyle && currentAnchor.distanceToSqr(camera.getPosition()) > 1024.0) limit = Math.min(limit, 96);
        for (int drawn = 0; drawn < Math.min(motes.size(), limit); drawn++) {
            // Filament drawing walks newest first, so the cap keeps the newest motes. The local
            // path keeps the oldest.
            Mote mote = motes.get(filamentStyle ? motes.size() - 1 - drawn : drawn);
            // Dead motes draw no body but still draw their trail below.
            if (mote.age < mote.lifetime) {
                Vec3 position = mote.world(mote.previous.lerp(mote.position, partial), currentAnchor, currentRotation);
                if (filamentStyle) {
                    PhotonSpellStyle.particle(vertices, matrix, position, camera.getPosition(), right, up,
                            definition.size[0] * definition.scale[0], definition.size[1] * definition.scale[1],
                            mote.color, mote.age + partial, mote.trailRandom, (mote.age + partial) / mote.lifetime,
                            position.subtract(mote.world(mote.previous, previousAnchor, previousRotation)), form);
                } else {
                    // These are half-extents, so each quad spans twice the scaled size.
                    // builtinCircle shifts u into the 1..2 range.
                    Vec3 x = right.scale(definition.size[0] * definition.scale[0]);
                    Vec3 y = up.scale(definition.size[1] * definition.scale[1]);
                    float u = definition.builtinCircle ? 1.0F : 0.0F;
                    Vec3 rel = position.subtract(camera.getPosition());
                    vertex(vertices, matrix, rel.subtract(x).subtract(y), u, 1.0F, mote.color);
                    vertex(vertices, matrix, rel.add(x).subtract(y), u + 1.0F, 1.0F, mote.color);
                    vertex(vertices, matrix, rel.add(x).add(y), u + 1.0F, 0.0F, mote.color);
                    vertex(vertices, matrix, rel.subtract(x).add(y), u, 0.0F, mote.color);
                }
            }
            // Trails are drawn for every mote within the limit, alive or not.
            mote.renderTrail(vertices, matrix, camera, partial, currentAnchor, currentRotation, filamentStyle);
        }
    }

    /**
     * Inner class that reads the emitter's definition, random source and current pose.
     */
    private final class Mote {
        private Vec3 position, previous, velocity;
        /**
         * The pose at spawn is used when definition.local is false, so the mote stays where it was
         * emitted instead of following the emitter.
         */
        private final Vec3 birthAnchor = anchor;
        private final Quaternionf birthRotation = new Quaternionf(rotation);
        private final Vector4f color = SpellEmitterPresets.color(definition.color, random.nextFloat());
        /**
         * Sampled from the definition's lifetime range, with a floor of 1 tick.
         */
        private final int lifetime = Math.max(1, (int) SpellEmitterPresets.range(definition.lifetime, random.nextFloat()));
        private final float trailRandom = random.nextFloat();
        /**
         * Holds world-space points, oldest first.
         */
        private final ArrayDeque<TrailPoint> trail = new ArrayDeque<>();
        private int age;
        /**
         * Set once a collision roll fails. After that, bounce handling stops and collidedFriction
         * applies every tick.
         */
        private boolean collided;

        /**
         * With trails on, the first point is recorded at tick 0 at the spawn position.
         */
        Mote() {
            SpellEmitterPresets.Spawn spawn = definition.spawn(random);
            position = spawn.position();
            previous = position;
            velocity = spawn.velocity();
            if (definition.trail != null) trail.add(new TrailPoint(world(position, anchor, rotation), 0));
        }

        /**
         * Scales the local point per axis, rotates it, and offsets it. A local definition follows
         * the given pose; otherwise the birth pose is used.
         */
        Vec3 world(Vec3 local, Vec3 currentAnchor, Quaternionf currentRotation) {
            return (definition.local ? currentAnchor : birthAnchor).add(SpellEmitterPresets.rotate(SpellEmitterPresets.multiply(local, definition.scale), definition.local ? currentRotation : birthRotation));
        }

        /**
         * previous is saved first so render can interpolate. Motion stops at end of life, but age
         * keeps rising so the trail can expire.
         */
        void tick(ClientLevel level) {
            previous = position;
            if (age < lifetime) {
                if (definition.physics == null) {
                    position = position.add(velocity);
                } else {
                    moveWithPhysics(level);
                }
            }
            age++;

            if (definition.trail == null) return;
            // A trail point lives for a fraction of the mote's lifetime. Example: trail lifetime
            // 0.5 with mote lifetime 20 keeps points for 10 ticks.
            float keep = definition.trail.lifetime * lifetime;
            while (!trail.isEmpty() && age - trail.getFirst().tick >= keep) trail.removeFirst();
            // After death no points are added, and dieWithParticle drops the trail at once.
            if (age >= lifetime) {
                if (definition.trail.dieWithParticle) trail.clear();
                return;
            }

            Vec3 point = world(position, anchor, rotation);
            double spacing = definition.trail.minDistance;
            // In filament mode, a jump of more than 10 blocks (100 is 10 squared) restarts the
            // trail instead of drawing a long streak.
            if (filamentStyle && !trail.isEmpty() && point.distanceToSqr(trail.getLast().position) > 100.0) trail.clear();
            // A new point is added only after the mote has moved at least minDistance from the
            // last one.
            if (trail.isEmpty() || point.distanceToSqr(trail.getLast().position) >= spacing * spacing) {
                trail.addLast(new TrailPoint(point, age));
            }
            // Filament trails keep at most the 24 newest points.
            if (filamentStyle) while (trail.size() > 24) trail.removeFirst();
        }

        /**
         * Velocity is stored in local space. It is turned into world space, clipped against blocks
         * by a box of the definition's size, and converted back with scale[0].
         */
        private void moveWithPhysics(ClientLevel level) {
            SpellEmitterPresets.Physics physics = definition.physics;
            Quaternionf basis = definition.local ? rotation : birthRotation;
            Vec3 worldVelocity = SpellEmitterPresets.rotate(SpellEmitterPresets.multiply(velocity, definition.scale), basis);
            Vec3 travel = worldVelocity;
            Vec3 point = world(position, anchor, rotation);
            // Collision runs only when the travel is under 100 blocks per tick (10000 is 100
            // squared).
            if (physics.collision && travel.lengthSqr() < 10_000.0) {
                travel = Entity.collideBoundingBox(null, travel,
                        new AABB(point, point).inflate(definition.size[0] / 2.0, definition.size[1] / 2.0, definition.size[2] / 2.0),
                        level, List.of());
            }

            Quaternionf inverse = new Quaternionf(basis).conjugate();
            position = position.add(SpellEmitterPresets.rotate(travel, inverse).scale(1.0 / definition.scale[0]));
            // Picks the first axis whose motion collision shortened by more than 0.1%, or -1 if
            // none. Example: world y -0.5 clipped to -0.1 gives ratio 5, so axis 1 when x was not
            // shortened.
            int hitAxis = Math.abs(worldVelocity.x) / Math.abs(travel.x) > 1.001 ? 0
                    : Math.abs(worldVelocity.y) / Math.abs(travel.y) > 1.001 ? 1
                    : Math.abs(worldVelocity.z) / Math.abs(travel.z) > 1.001 ? 2 : -1;
            if (!collided && hitAxis >= 0) {
                // Removal ends life at once; the trail then expires through tick as usual.
                if (physics.remove) {
                    age = lifetime;
                    return;
                }
                // On a successful roll, the hit axis reverses, scaled by bounce, and the other
                // axes get Gaussian jitter.
                if (random.nextFloat() < physics.chance) {
                    double x = hitAxis == 0 ? -worldVelocity.x * physics.bounce : worldVelocity.x + spread(physics.spread);
                    double y = hitAxis == 1 ? -worldVelocity.y * physics.bounce : worldVelocity.y + spread(physics.spread);
                    double z = hitAxis == 2 ? -worldVelocity.z * physics.bounce : worldVelocity.z + spread(physics.spread);
                    worldVelocity = new Vec3(x, y, z);
                } else {
                    collided = true;
                }
            }

            // Gravity adds 0.04 per tick downward times the gravity factor, then friction applies,
            // multiplied by collidedFriction once collided.
            worldVelocity = worldVelocity.add(0.0, -0.04 * physics.gravity, 0.0).scale(physics.friction * (collided ? physics.collidedFriction : 1.0F));
            velocity = SpellEmitterPresets.rotate(worldVelocity, inverse).scale(1.0 / definition.scale[0]);
        }

        private double spread(float amount) {
            // A non-positive amount returns 0 without drawing from the shared random source.
            return amount > 0.0F ? random.nextGaussian() * amount : 0.0;
        }

        /**
         * Draws the stored points plus, for a live mote, an interpolated head point, as strips
         * whose u runs from 0 at the tail to 1 at the head.
         */
        private void renderTrail(VertexConsumer vertices, Matrix4f matrix, Camera camera, float partial, Vec3 currentAnchor, Quaternionf currentRotation, boolean filamentStyle) {
            if (trail.isEmpty()) return;
            ArrayList<TrailPoint> points = new ArrayList<>(trail);
            if (age < lifetime) points.add(new TrailPoint(world(previous.lerp(position, partial), currentAnchor, currentRotation), age));
            if (points.size() < 2) return;

            double total = 0.0;
            for (int i = 1; i < points.size(); i++) total += points.get(i - 1).position.distanceTo(points.get(i).position);
            // A trail with near-zero total length is skipped, which also avoids dividing by zero
            // below.
            if (total < 1.0e-6) return;

            // Without a trail definition, width is 0.65 of the larger of size x and y. Otherwise
            // it is the trail width, optionally multiplied by the largest size.
            float width = definition.trail == null
                    ? Math.max(definition.size[0], definition.size[1]) * 0.65F
                    : definition.trail.width * (definition.trail.sizeAffectsWidth ? Math.max(definition.size[0], Math.max(definition.size[1], definition.size[2])) : 1.0F);
            // The lifetime gradient is sampled by life fraction, clamped to 1 after death.
            Vector4f inherited = definition.trail == null ? new Vector4f(color) : SpellEmitterPresets.gradient(definition.trail.lifetimeColor, Math.min(1.0F, (age + partial) / lifetime), trailRandom);
            if (definition.trail != null && definition.trail.inheritColor) inherited.mul(color);
            // Filament trails fade over 8 ticks after death. Example: 4 ticks past lifetime halves
            // alpha.
            if (filamentStyle) inherited.w *= Math.max(0.0F, 1.0F - Math.max(0.0F, age + partial - lifetime) / 8.0F);
            double length = 0.0;
            for (int i = 1; i < points.size(); i++) {
                Vec3 start = points.get(i - 1).position;
                Vec3 end = points.get(i).position;
                // u0 and u1 are cumulative length fractions. Example: segments of 1 and 3 give 0
                // to 0.25, then 0.25 to 1.
                float u0 = (float) (length / total);
                length += start.distanceTo(end);
                float u1 = (float) (length / total);
                Vector4f c0 = definition.trail == null ? inherited : SpellEmitterPresets.gradient(definition.trail.color, u0, trailRandom).mul(inherited);
                Vector4f c1 = definition.trail == null ? inherited : SpellEmitterPresets.gradient(definition.trail.color, u1, trailRandom).mul(inherited);
                strip(vertices, matrix, camera, start, end, width, u0, u1, c0, c1, filamentStyle);
            }
        }
    }

    /**
     * Builds a flat quad from start to end, extending width on each side. The side vector is
     * perpendicular to both the view ray and the segment, so the ribbon faces the camera.
     */
    private static void strip(VertexConsumer vertices, Matrix4f matrix, Camera camera, Vec3 start, Vec3 end, float width, float u0, float u1, Vector4f c0, Vector4f c1, boolean filamentStyle) {
        if (filamentStyle) {
            PhotonSpellStyle.strip(vertices, matrix, camera.getPosition(), start, end, width, u0, u1, c0, c1);
            return;
        }
        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() < 1.0e-10) return;
        Vec3 side = start.subtract(camera.getPosition()).cross(direction);
        // When the view ray runs along the segment, the cross product vanishes, so the camera's
        // right vector is used instead.
        if (side.lengthSqr() < 1.0e-10) side = SpellEmitterPresets.rotate(new Vec3(1.0, 0.0, 0.0), camera.rotation());
        side = side.normalize().scale(width);

        // Vertices are written relative to the camera position, as the quads above are.
        start = start.subtract(camera.getPosition());
        end = end.subtract(camera.getPosition());
        vertex(vertices, matrix, start.subtract(side), u0, 0.0F, c0);
        vertex(vertices, matrix, start.add(side), u0, 1.0F, c0);
        vertex(vertices, matrix, end.add(side), u1, 1.0F, c1);
        vertex(vertices, matrix, end.subtract(side), u1, 0.0F, c1);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, float u, float v, Vector4f color) {
        // Every vertex from this class has its alpha cut to 20%.
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setUv(u, v).setColor(color.x, color.y, color.z, color.w * 0.20F);
    }

    /**
     * tick is the mote's age when the point was recorded; it drives trail expiry.
     */
    private record TrailPoint(Vec3 position, int tick) {}
}
