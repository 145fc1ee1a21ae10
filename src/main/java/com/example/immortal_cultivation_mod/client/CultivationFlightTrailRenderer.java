/*
 * Keeps a client-side table of wakes keyed by entity UUID. Trail packets fill it through accept,
 * each client tick advances it, and it is drawn after particles. accept creates or refreshes a
 * wake and extends its window by 12 game ticks. tick samples the entity's anchor point into the
 * path while the wake is live, then prunes the path and drops wakes whose entity is gone or whose
 * path has faded. render picks the nearest drawable wakes, and draw builds glow ribbons, swirling
 * strands and camera-facing halos through FilamentVfx while counting quads. useLevel resets all
 * wakes whenever the client level object changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Draws server-replicated immortal wakes as bounded, camera-facing trail polygons. */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class CultivationFlightTrailRenderer {
    /**
     * Cap on stored wakes. Packets for new UUIDs beyond it are ignored, but existing wakes still
     * update.
     */
    private static final int MAX_TRAILS = 64;
    /**
     * At most this many of the nearest drawable wakes are drawn per frame, and shouldHidePlayer
     * applies the same cut.
     */
    private static final int MAX_VISIBLE_TRAILS = 24;
    /**
     * Squared so it compares directly with distanceToSqr; the distance is 144 blocks.
     */
    private static final double DRAW_DISTANCE_SQUARED = 144.0 * 144.0;

    /**
     * Mutable state for one UUID. entityId can change between packets, color is 24-bit RGB, until
     * is the game tick at which sampling stops, and active records whether the last packet had
     * positive strength.
     */
    private static final class Wake {
        final UUID uuid;
        final CultivationFlightTrail path = new CultivationFlightTrail();
        int entityId;
        int color;
        float strength;
        long until;
        boolean active;

        Wake(UUID uuid) {
            this.uuid = uuid;
        }
    }

    private static final Map<UUID, Wake> WAKES = new HashMap<>();
    private static ClientLevel world;
    /**
     * Reset at the start of each render pass and added to by ribbon and halo, so it reports the
     * quad count of the last frame.
     */
    private static int renderedQuads;
    private static final RenderType GLOW = FilamentVfx.TYPE;

    private CultivationFlightTrailRenderer() {}

    /**
     * Clears every wake when the level object differs from the last one seen, so trails do not
     * carry over to another level. It returns false when there is no level, after clearing.
     */
    private static boolean useLevel(ClientLevel level) {
        if (world != level) {
            WAKES.clear();
            world = level;
        }
        return level != null;
    }

    public static void accept(CultivationFlightPayloads.Trail packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (!useLevel(level)
                || !level.dimension().location().equals(packet.dimension())
                || !Float.isFinite(packet.strength())) {
            return;
        }

        Wake wake = WAKES.get(packet.uuid());
        if (wake == null) {
            // A non-positive strength for an unknown UUID creates nothing. NaN and infinite
            // strengths were already rejected above.
            if (packet.strength() <= 0.0F || WAKES.size() >= MAX_TRAILS) {
                return;
            }
            wake = new Wake(packet.uuid());
            WAKES.put(packet.uuid(), wake);
        }

        wake.entityId = packet.entityId();
        wake.color = packet.color() & 0xFFFFFF;
        // A non-positive strength keeps the wake but stops its sampling. The previous strength is
        // kept, so the fading trail keeps its width.
        wake.active = packet.strength() > 0.0F;
        if (wake.active) {
            // Example: 2.5 becomes 1.7, and 0.1 becomes 0.4.
            wake.strength = Mth.clamp(packet.strength(), 0.4F, 1.7F);
        }
        // Each packet pushes the window to 12 ticks past now. Without a refresh, tick marks the
        // wake inactive once the window passes.
        wake.until = level.getGameTime() + 12L;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!useLevel(mc.level) || mc.isPaused()) {
            return;
        }

        long now = world.getGameTime();
        // The entity is looked up by id and then checked by UUID, so a reused id cannot adopt the
        // wake. A missing, dead or invisible entity removes the wake at once.
        WAKES.entrySet().removeIf(entry -> {
            Wake wake = entry.getValue();
            Entity entity = world.getEntity(wake.entityId);
            if (entity == null || !entity.getUUID().equals(wake.uuid) || !entity.isAlive() || entity.isInvisible()) {
                return true;
            }
            // Sampling uses the full-tick anchor (partial 1.0), so points land on tick positions.
            // Once until passes, the wake stays inactive until a new packet reactivates it.
            if (wake.active && now < wake.until) {
                wake.path.sample(anchor(entity, 1.0F), now);
            } else {
                wake.active = false;
            }
            wake.path.prune(now);
            // An inactive wake is kept until its path opacity reaches zero, so the trail fades out
            // instead of vanishing.
            return !wake.active && wake.path.opacity(now) <= 0.0F;
        });
    }

    /**
     * The point a trail hangs from. When the player is upright it sits at 0.48 of the body height;
     * as the fast-flight pose reaches 1 it slides toward 0.25, and the same pose pushes it up to
     * 1.9 blocks along the movement direction. Non-players always use pose 0. Example: pose 0.5
     * and height 1.8 while moving give a y offset of lerp(0.5, 0.864, 0.25) = 0.557 and a forward
     * push of 0.95 blocks.
     */
    private static Vec3 anchor(Entity entity, float partial) {
        float pose = entity instanceof Player player
                ? JindanFlightEffects.fastFlightPoseProgress(player, partial)
                : 0.0F;
        Vec3 movement = entity.getDeltaMovement();
        // Near-zero motion is not normalized, so no direction is taken from a zero vector.
        Vec3 ahead = movement.lengthSqr() > 1.0E-5
                ? movement.normalize().scale(1.90 * pose)
                : Vec3.ZERO;
        return entity.getPosition(partial)
                .add(0.0, Mth.lerp(pose, entity.getBbHeight() * 0.48, 0.25), 0.0)
                .add(ahead);
    }

    /**
     * Read-only accessors over the table. An unknown UUID gives 0.
     */
    public static int pointCount(UUID uuid) {
        Wake wake = WAKES.get(uuid);
        return wake == null ? 0 : wake.path.size();
    }

    public static int trailCount() {
        return WAKES.size();
    }

    public static int renderedQuads() {
        return renderedQuads;
    }

    public static int tint(UUID uuid) {
        Wake wake = WAKES.get(uuid);
        return wake == null ? 0 : wake.color;
    }

    /** A visible entity trail replaces the flying body for all camera modes. */
    public static boolean shouldHidePlayer(Player player) {
        Minecraft mc = Minecraft.getInstance();
        // The table must belong to the current level, and the player must be in that level and
        // visible.
        if (world == null || world != mc.level || player.level() != world
                || !player.isAlive() || player.isInvisible() || player.isSpectator()) {
            return false;
        }
        Wake wake = WAKES.get(player.getUUID());
        long now = world.getGameTime();
        // Matching entityId ties the wake to this exact player entity. A wake past its window no
        // longer hides the body.
        if (wake == null || wake.entityId != player.getId() || !wake.active || now >= wake.until) {
            return false;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        double time = now + partial;
        if (!drawable(wake, camera, time, partial)) {
            return false;
        }

        // Counts drawable wakes that sort before this one and stops early at MAX_VISIBLE_TRAILS. A
        // rank below that matches the limit render applies after sorting.
        int closer = 0;
        for (Wake other : WAKES.values()) {
            if (other != wake
                    && drawable(other, camera, time, partial)
                    && compareDistance(other, wake, camera) < 0
                    && ++closer >= MAX_VISIBLE_TRAILS) {
                return false;
            }
        }
        return true;
    }


    /**
     * The entity checks mirror tick. An NPC with a live wake counts as drawable for its aura even
     * without a usable path. Otherwise the path must connect to the entity's tick anchor, hold at
     * least two points, still have opacity, and have a visible segment, with the interpolated
     * anchor appended when the wake is active.
     */
    private static boolean drawable(Wake wake, Vec3 camera, double time, float partial) {
        Entity entity = world.getEntity(wake.entityId);
        return entity != null
                && entity.getUUID().equals(wake.uuid)
                && entity.isAlive()
                && !entity.isInvisible()
                && entity.distanceToSqr(camera) < DRAW_DISTANCE_SQUARED
                && (npcAura(wake, entity)
                        || wake.path.connectedTo(anchor(entity, 1.0F))
                        && wake.path.size() > 1
                        && wake.path.opacity(time) > 0.0F
                        && wake.path.hasVisibleSegment(wake.active ? anchor(entity, partial) : null));
    }

    private static boolean npcAura(Wake wake, Entity entity) {
        return entity instanceof CultivationNpc && wake.active && world.getGameTime() < wake.until;
    }

    /**
     * Orders by the squared distance from each entity to the camera and breaks ties by UUID, so
     * the order is total and repeatable between frames. Both callers pass only wakes that passed
     * drawable, whose entities exist.
     */
    private static int compareDistance(Wake first, Wake second, Vec3 camera) {
        int distance = Double.compare(
                world.getEntity(first.entityId).distanceToSqr(camera),
                world.getEntity(second.entityId).distanceToSqr(camera));
        return distance != 0 ? distance : first.uuid.compareTo(second.uuid);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage and never during the shader pack's shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        // Reset before the early returns below, so a frame with no wakes reports zero.
        renderedQuads = 0;
        Minecraft mc = Minecraft.getInstance();
        if (!useLevel(mc.level) || WAKES.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = world.getGameTime() + partial;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(GLOW);
        Matrix4f matrix = event.getPoseStack().last().pose();

        List<Wake> nearby = WAKES.values().stream()
                .filter(wake -> drawable(wake, camera, time, partial))
                .sorted((first, second) -> compareDistance(first, second, camera))
                .limit(MAX_VISIBLE_TRAILS)
                .toList();
        for (Wake wake : nearby) {
            draw(wake, vertices, matrix, camera, partial, time, event);
        }
        // One flush for the shared glow consumer after every chosen wake has been written.
        buffers.endBatch(GLOW);
    }

    private static void draw(Wake wake,
                             VertexConsumer vertices,
                             Matrix4f matrix,
                             Vec3 camera,
                             float partial,
                             double time,
                             RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = world.getEntity(wake.entityId);
        // An active wake appends the interpolated anchor, so the trail reaches the body between
        // ticks.
        List<Vec3> centers = wake.path.points(wake.active ? anchor(entity, partial) : null);
        // If an NPC's path no longer connects to it, it is reduced to one point, which leaves only
        // the aura below.
        if (npcAura(wake, entity) && !wake.path.connectedTo(anchor(entity, 1.0F))) {
            centers = List.of(anchor(entity, partial));
        }
        float fade = wake.path.opacity(time);
        float r = ((wake.color >> 16) & 255) / 255.0F;
        float g = ((wake.color >> 8) & 255) / 255.0F;
        float b = (wake.color & 255) / 255.0F;

        // The NPC aura appears when there is no trail, or fills in as the trail fades. Its alpha
        // is 1 with fewer than two points and otherwise 1 minus fade; for example, fade 0.7 gives
        // 0.3.
        if (npcAura(wake, entity) && (centers.size() < 2 || fade < 1.0F)) {
            Vec3 right = new Vec3(new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().rotation()));
            Vec3 up = new Vec3(new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().rotation()));
            Vec3 head = anchor(entity, partial);
            float alpha = centers.size() < 2 ? 1.0F : (1.0F - fade);
            double pulse = 1.0 + Math.sin(time * 0.38) * 0.035;
            halo(vertices, matrix, head, camera, right, up, 1.35 * pulse, r, g, b, alpha * 0.20F);
            halo(vertices, matrix, head, camera, right, up, 0.68 * pulse, r, g, b, alpha * 0.55F);
            halo(vertices, matrix, head, camera, right, up, 0.24, 1.0F, 1.0F, 1.0F, alpha * 0.95F);
        }
        if (centers.size() < 2 || fade <= 0.0F) {
            return;
        }

        boolean firstPerson = entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        ParticleStatus quality = mc.options.particles().get();
        // The strand count follows the particle setting and is then capped at 24 beyond 32 blocks
        // and at 12 beyond 64 blocks.
        int strands = quality == ParticleStatus.MINIMAL ? 12
                : quality == ParticleStatus.DECREASED ? 24 : 36;
        // Distant trails get fewer strands.
        if (entity.distanceToSqr(camera) > 64.0 * 64.0) {
            strands = Math.min(strands, 12);
        } else if (entity.distanceToSqr(camera) > 32.0 * 32.0) {
            strands = Math.min(strands, 24);
        }

        int n = centers.size();
        Vec3[] forward = new Vec3[n];
        Vec3[] sides = new Vec3[n];
        Vec3[] ups = new Vec3[n];
        double[] distances = new double[n];
        for (int i = 0; i < n; i++) {
            // Tangent from the following point toward the preceding one, with one-sided
            // differences at both ends.
            forward[i] = centers.get(Math.max(0, i - 1))
                    .subtract(centers.get(Math.min(n - 1, i + 1)))
                    .normalize();
            sides[i] = CultivationFlightTrail.side(forward[i], i == 0 ? null : sides[i - 1]);
            // up is side crossed with forward, so side, up and forward form a frame around each
            // center for placing strand offsets.
            ups[i] = sides[i].cross(forward[i]).normalize();
            if (i > 0) {
                // Cumulative arc length, divided by total below to give u from 0 to 1.
                distances[i] = distances[i - 1] + centers.get(i).distanceTo(centers.get(i - 1));
            }
        }
        // The 0.1 floor avoids dividing by zero when all points coincide.
        double total = Math.max(0.1, distances[n - 1]);

        for (int i = 0; i < n - 1; i++) {
            double u0 = distances[i] / total;
            double u1 = distances[i + 1] / total;
            Vec3 a = centers.get(i);
            Vec3 b2 = centers.get(i + 1);
            float alpha0 = fade * tailFade(u0);
            float alpha1 = fade * tailFade(u1);
            if (firstPerson) {
                // In first person, points within 2.8 blocks of the camera are hidden and fade in
                // over the next 1.5 blocks; for example, 3.55 blocks gives 0.5.
                alpha0 *= Mth.clamp((float)(a.distanceTo(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
                alpha1 *= Mth.clamp((float)(b2.distanceTo(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
            }
            // Width grows with strength and narrows to 18% at u = 1; for example, strength 1.0 at
            // u = 0 gives 0.33. Each segment draws a faint glow at 2.4 times this width and a
            // lightened core at 0.44 alpha.
            double width = (0.24 + wake.strength * 0.09) * (1.0 - u0 * 0.82);
            ribbon(vertices, matrix, a, b2, camera, width * 2.4,
                    r, g, b, alpha0 * 0.13F, alpha1 * 0.13F);
            ribbon(vertices, matrix, a, b2, camera, width,
                    0.30F + r * 0.70F, 0.30F + g * 0.70F, 0.30F + b * 0.70F,
                    alpha0 * 0.44F, alpha1 * 0.44F);
        }

        for (int strand = 0; strand < strands; strand++) {
            double angle = strand * Math.PI * 2.0 / strands;
            // Each strand stops at 62% to 100% of the trail length. For example, strand 1 gives 7
            // % 11 = 7 and a fraction of 0.886, while strand 3 gives 21 % 11 = 10 and the full
            // length.
            double lengthFraction = 0.62 + 0.38 * ((strand * 7 % 11) / 10.0);
            List<Vec3> line = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                double distance = distances[i];
                double u = distance / total;
                // The radius starts at 0 at the first point and widens toward the tail. A bulge
                // peaks at 0.30 at 1.25 blocks of arc and is gone by 2.5. strand % 3 places each
                // strand on an inner, middle or outer shell.
                double radius = (0.45 + u * 0.70) * (1.0 - Math.exp(-distance * 1.4));
                radius += Math.sin(Math.min(1.0, distance / 2.5) * Math.PI) * 0.30;
                radius *= switch (strand % 3) {
                    case 0 -> 0.48;
                    case 1 -> 0.76;
                    default -> 1.0;
                };
                // The swirl shifts the strand's angle by up to 0.12 radians over time, and the
                // flutter adds up to 0.035 to the radius.
                double swirl = angle + Math.sin(distance * 0.30 - time * 0.065 + strand) * 0.12;
                double flutter = Math.sin(distance * 0.9 + time * 0.12 + strand * 2.1) * 0.035;
                line.add(centers.get(i)
                        .add(sides[i].scale(Math.cos(swirl) * (radius + flutter)))
                        .add(ups[i].scale(Math.sin(swirl) * (radius + flutter))));
            }
            for (int i = 0; i < n - 1; i++) {
                // u is divided by lengthFraction, so the tail fade finishes at the strand's own
                // end and the segments beyond it are skipped.
                double u0 = distances[i] / total / lengthFraction;
                double u1 = distances[i + 1] / total / lengthFraction;
                if (u0 >= 1.0) {
                    break;
                }
                Vec3 a = line.get(i);
                Vec3 b2 = line.get(i + 1);
                float alpha0 = fade * tailFade(u0);
                float alpha1 = fade * tailFade(u1);
                if (firstPerson) {
                    alpha0 *= Mth.clamp((float)(a.distanceTo(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
                    alpha1 *= Mth.clamp((float)(b2.distanceTo(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
                }
                // Each strand segment is three ribbons: a faint glow at 9 times this width, a mid
                // glow at 3.3 times, and a lightened core at full alpha.
                double width = (strand % 3 == 0 ? 0.045 : 0.023)
                        * (0.80 + wake.strength * 0.40)
                        * (1.0 - u0 * 0.78);
                ribbon(vertices, matrix, a, b2, camera, width * 9.0, r, g, b, alpha0 * 0.14F, alpha1 * 0.14F);
                ribbon(vertices, matrix, a, b2, camera, width * 3.3, r, g, b, alpha0 * 0.42F, alpha1 * 0.42F);
                ribbon(vertices, matrix, a, b2, camera, width,
                        0.40F + r * 0.60F, 0.40F + g * 0.60F, 0.40F + b * 0.60F,
                        alpha0, alpha1);
            }
        }

        // The head halo and motes are left out when this entity is the camera entity in first
        // person.
        if (!firstPerson) {
            // The head halo sits 0.35 past the first point along the first tangent.
            Vec3 head = centers.getFirst().add(forward[0].scale(0.35));
            Vector3f cameraRight = new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().rotation());
            Vector3f cameraUp = new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().rotation());
            Vec3 right = new Vec3(cameraRight);
            Vec3 up = new Vec3(cameraUp);
            double pulse = 1.0 + Math.sin(time * 0.38) * 0.035;
            halo(vertices, matrix, head, camera, right, up, 1.35 * pulse, r, g, b, fade * 0.20F);
            halo(vertices, matrix, head, camera, right, up, 0.68 * pulse, r, g, b, fade * 0.55F);
            halo(vertices, matrix, head, camera, right, up, 0.24, 1.0F, 1.0F, 1.0F, fade * 0.95F);
            if (quality != ParticleStatus.MINIMAL) {
                // A small mote halo is placed at every third point from index 2. Its offsets
                // depend only on the index, so motes hold still between frames.
                for (int i = 2; i < n; i += 3) {
                    Vec3 mote = centers.get(i)
                            .add(sides[i].scale(Math.sin(i * 2.3) * 0.90))
                            .add(ups[i].scale(Math.cos(i * 1.7) * 0.70));
                    halo(vertices, matrix, mote, camera, right, up, 0.045,
                            0.80F + r * 0.20F, 0.80F + g * 0.20F, 0.80F + b * 0.20F, fade * 0.65F);
                }
            }
        }
    }

    /**
     * Alpha along the trail: a linear dim down to 0.72 at the end, multiplied by a ramp that falls
     * to zero over the last 20%. Example: u = 0.9 gives 0.5 × 0.748 = 0.374, and any u of 1 or
     * more gives 0.
     */
    private static float tailFade(double u) {
        return (float)(Mth.clamp((1.0 - u) * 5.0, 0.0, 1.0) * Math.max(0.0, 1.0 - u * 0.28));
    }

    private static void ribbon(VertexConsumer out,
                               Matrix4f matrix,
                               Vec3 a,
                               Vec3 b,
                               Vec3 camera,
                               double width,
                               float r,
                               float g,
                               float blue,
                               float alphaA,
                               float alphaB) {
        // Adds the quad count reported by FilamentVfx to the frame total.
        renderedQuads += FilamentVfx.ribbon(out, matrix, a, b, camera, width, r, g, blue, alphaA, alphaB);
    }

    private static void halo(VertexConsumer out,
                             Matrix4f matrix,
                             Vec3 center,
                             Vec3 camera,
                             Vec3 right,
                             Vec3 up,
                             double size,
                             float r,
                             float g,
                             float b,
                             float alpha) {
        // Adds the quad count reported by FilamentVfx to the frame total, as ribbon does.
        renderedQuads += FilamentVfx.halo(out, matrix, center, camera, right, up, size, r, g, b, alpha);
    }
}
