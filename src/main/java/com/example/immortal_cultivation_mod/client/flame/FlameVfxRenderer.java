/*
 * Draws animated flame effects for each FlameKind from generated geometry: a shaded core sphere,
 * spiralling ribbon tongues, kind-specific rings, lightning arcs, a spear beam and a circling
 * dragon. All motion comes from one looping phase angle derived from a time value. The public
 * entry points differ in height, colors, scaling and whether they count against a shared budget,
 * and all draw through the private render method. That method builds shapes from the ribbon, ring,
 * sphere and beam helpers, which emit vertices through vertex. The static counter rendered is
 * shared state: the event handler zeroes it at the AFTER_SKY stage, and budgeted calls and
 * fireballs increment it, so drawing stops after 48 sources between resets.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameVfxRenderer {
    private static final float TAU = (float) (Math.PI * 2.0);
    /**
     * Upper limit on budgeted sources drawn between two resets of rendered; each source past it
     * returns without emitting anything.
     */
    private static final int MAX_SOURCES = 48;
    /**
     * Shared across all callers and only touched on the render thread's call path; incremented by
     * budgeted render calls and renderFireball, zeroed by frame.
     */
    private static int rendered;

    private FlameVfxRenderer() {
    }

    // Resets the per-frame budget of rendered flame sources.
    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // The event fires once per stage, so filtering to a single stage makes the reset happen
        // once per level render instead of several times.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            rendered = 0;
        }
    }

    /**
     * Returns a vertical offset for the caller to apply, so the flame rises and falls without
     * changing its shape.
     */
    public static float bob(FlameKind kind, float time) {
        float phase = phase(time);
        // Multiplier 2 gives two bobs per 240-tick phase loop, one every 120 ticks; CRIMSON and
        // THUNDER use 4, one every 60 ticks. EARTH bobs at half the height of the others.
        return Mth.sin(phase * (kind == FlameKind.CRIMSON || kind == FlameKind.THUNDER ? 4 : 2))
            * (kind == FlameKind.EARTH ? 0.022F : 0.045F);
    }

    public static void render(FlameKind kind, float time, PoseStack pose, MultiBufferSource buffers, double distanceSq, boolean placed) {
        // Placed in the world: counts against the budget and is culled by distance, using the
        // kind's own core, shell, tip and ground colors.
        render(kind, time, pose, buffers, distanceSq, placed, coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), true);
    }

    public static void renderQiFire(float time, PoseStack pose, MultiBufferSource buffers, double distanceSq) {
        // Reuses the MORTAL geometry, which takes the default branch of every kind switch: speed
        // 6, twist 2.4, no pulse and no extra rings. The fixed colors replace the kind's palette.
        render(FlameKind.MORTAL, time, pose, buffers, distanceSq, true, 0xBDFBFF, 0x39BFCF, 0xE5FFFF, 0x73EDFF, true);
    }

    public static void renderItem(FlameKind kind, float time, PoseStack pose, MultiBufferSource buffers) {
        // A distance of 0 always selects the near level of detail, and budgeted false means item
        // renders never use up or check the counter.
        render(kind, time, pose, buffers, 0.0D, true, coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), false);
    }

    public static void renderContainedItem(FlameKind kind, float time, PoseStack pose, MultiBufferSource buffers) {
        // The contained flag enlarges only the core and the petals; rings and other extras stay at
        // normal size.
        render(kind, time, pose, buffers, 0.0D, true, coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), false, true);
    }

    public static void renderFireball(FlameKind kind, float time, PoseStack pose, MultiBufferSource buffers) {
        // The fireball takes its own budget slot here and passes budgeted false below, so it is
        // counted once and is never culled by distance.
        if (++rendered > MAX_SOURCES) {
            return;
        }
        // With placed false the tongues start at y -0.19 instead of -0.52 and no ground ring is
        // drawn.
        render(kind, time, pose, buffers, 0.0D, false, coreColor(kind), shellColor(kind), tipColor(kind), kind.color(), false);
        float phase = phase(time);
        // A second, larger core (0.30 against the standard 0.175) drawn at full alpha over the one
        // render already drew.
        sphere(buffers.getBuffer(FlameRenderTypes.core()), pose.last().pose(),
            Vec3.ZERO, 0.30F * pulse(kind, phase), coreColor(kind), 1.00F, 12, 8);
    }

    private static void render(
        FlameKind kind,
        float time,
        PoseStack pose,
        MultiBufferSource buffers,
        double distanceSq,
        boolean placed,
        int coreColor,
        int hotColor,
        int coolColor,
        int groundColor,
        boolean budgeted
    ) {
        // Fills in contained false so the public variants that do not scale keep the shorter
        // signature.
        render(kind, time, pose, buffers, distanceSq, placed, coreColor, hotColor, coolColor, groundColor, budgeted, false);
    }

    private static void render(
        FlameKind kind,
        float time,
        PoseStack pose,
        MultiBufferSource buffers,
        double distanceSq,
        boolean placed,
        int coreColor,
        int hotColor,
        int coolColor,
        int groundColor,
        boolean budgeted,
        boolean contained
    ) {
        // The counter is advanced before the distance test, so a source beyond 48 blocks
        // (distanceSq above 2304) still takes a budget slot.
        if (budgeted && (++rendered > MAX_SOURCES || distanceSq > 48.0D * 48.0D)) {
            return;
        }
        float phase = phase(time);
        // Within 24 blocks (distanceSq below 576) detail rises: 12 by 6 sphere cells instead of 8
        // by 4, 6 petals instead of 4 and 9 ribbon segments instead of 6.
        boolean near = distanceSq < 24.0D * 24.0D;
        // sphere treats its rows argument as longitude slices and cols as latitude bands, so near
        // gives 12 slices by 6 bands, 72 quads.
        int sphereRows = near ? 12 : 8;
        int sphereCols = near ? 6 : 4;
        VertexConsumer core = buffers.getBuffer(FlameRenderTypes.core());
        Matrix4f matrix = pose.last().pose();
        // Copies are scaled so the caller's pose matrix stays unchanged for the rings drawn
        // afterwards with matrix.
        Matrix4f coreMatrix = contained ? new Matrix4f(matrix).scale(3.2F) : matrix;
        Matrix4f petalMatrix = contained ? new Matrix4f(matrix).scale(2.0F, 1.7F, 2.0F) : matrix;
        float pulse = pulse(kind, phase);
        sphere(core, coreMatrix, Vec3.ZERO, 0.175F * pulse, coreColor, 1.0F, sphereRows, sphereCols);
        VertexConsumer energy = buffers.getBuffer(FlameRenderTypes.energy());
        // HEAVENLY adds a third petal layer; its layer 1 spins the opposite way because direction
        // is -1.
        int layers = kind == FlameKind.HEAVENLY ? 3 : 2;
        int petals = near ? 6 : 4;
        for (int layer = 0; layer < layers; layer++) {
            float direction = kind == FlameKind.HEAVENLY && layer == 1 ? -1.0F : 1.0F;
            float speed = switch (kind) {
                case THUNDER -> 9.0F;
                case CRIMSON -> 6.0F;
                case WOOD -> 2.0F;
                case SOLAR -> 2.0F;
                case NETHER -> 2.0F;
                // HEAVENLY layers turn at 2, 3 and 4 radians per phase radian, so each layer
                // drifts against the others.
                case HEAVENLY -> 2.0F + layer;
                case DRAGON -> 6.0F;
                case EARTH -> 1.0F;
                default -> 6.0F;
            };
            for (int petal = 0; petal < petals; petal++) {
                // Petals are spread evenly around the circle, and each layer is turned 0.60
                // radians further so its petals sit between the previous layer's.
                float angle = TAU * petal / petals + layer * 0.60F;
                ribbon(energy, petalMatrix, kind, phase, angle, direction * speed, layer, placed, near ? 9 : 6, pulse, hotColor, coolColor);
            }
        }
        switch (kind) {
            case EARTH -> {
                // Runs three times per phase loop, once every 80 ticks; the ring expands from
                // radius 0.19 to 0.54 while its alpha fades linearly from 0.38 to 0.
                float wave = fraction(phase / TAU * 3.0F);
                ring(energy, matrix, 0.19F + wave * 0.35F, 0.012F, 0.00F, 0.30F, phase, 0xC62E12, 0.38F * (1.0F - wave));
            }
            case SOLAR -> {
                ring(energy, matrix, 0.37F, 0.017F, 0.015F, 0.33F, phase, 0xFFE99B, 0.72F);
                ring(energy, matrix, 0.395F, 0.004F, 0.015F, 0.33F, -phase, 0xFFC64B, 0.34F);
            }
            case NETHER -> {
                ring(energy, matrix, 0.31F, 0.023F, -0.03F, 0.60F, -phase, 0x502375, 0.16F);
                ring(energy, matrix, 0.24F, 0.012F, 0.08F, -0.40F, phase, 0x1C092D, 0.28F);
            }
            case THUNDER -> {
                ring(energy, matrix, 0.37F, 0.009F, 0.00F, 0.45F, phase * 4.0F, 0xA2A3FF, 0.55F);
                lightning(energy, matrix, phase);
            }
            case HEAVENLY -> {
                ring(energy, matrix, 0.30F, 0.009F, -0.08F, 0.25F, phase * 2.0F, 0xE0ABFF, 0.55F);
                ring(energy, matrix, 0.38F, 0.008F, 0.08F, -0.35F, -phase * 3.0F, 0xA357FF, 0.42F);
                // Two spear cycles per loop, one every 120 ticks. Only the first 16 percent of
                // each cycle draws the beam, about 19 ticks, with width and alpha following a sine
                // that rises and falls to zero.
                float spear = fraction(phase / TAU * 2.0F);
                if (spear < 0.16F) {
                    float alpha = Mth.sin(spear / 0.16F * Mth.PI);
                    beam(energy, matrix, new Vec3(0.0D, -0.48D, 0.0D), new Vec3(0.0D, 0.86D, 0.0D), 0.025F * alpha, 0xEED6FF, 0.65F * alpha);
                }
                lightning(energy, matrix, phase * 2.0F, 0xD3ABFF, 0.48F);
            }
            case DRAGON -> {
                dragon(energy, matrix, phase, near);
                float ember = fraction(phase / TAU * 3.0F);
                // The ember ring grows from 0.20 to 0.65 in radius, with alpha falling by the
                // square of progress so it fades faster than EARTH's ring.
                ring(energy, matrix, 0.20F + ember * 0.45F, 0.024F, -0.03F, 0.12F, phase, 0xFFA636, 0.50F * (1.0F - ember) * (1.0F - ember));
            }
            default -> {
            }
        }
        if (placed) {
            // A flat ring near the ground (tilt 0, y -0.55) in the kind's own color, its radius
            // breathing slightly around 0.29.
            ring(energy, matrix, 0.29F + 0.015F * Mth.sin(phase * 3.0F), 0.040F, -0.55F, 0.0F, phase, groundColor, 0.20F);
        }
    }

    // Maps time onto a looping angle with a period of 240 ticks.
    private static float phase(float time) {
        // The double modulo keeps negative times in range: time -10 gives -10 % 240 = -10, then
        // +240 = 230, then 230 % 240 = 230, so the angle is 230/240 of a turn.
        return ((time % 240.0F) + 240.0F) % 240.0F / 240.0F * TAU;
    }

    private static float fraction(float value) {
        // Uses floor rather than a cast so negatives also land in [0, 1): -0.25 becomes 0.75.
        return value - Mth.floor(value);
    }

    /**
     * Scale factor close to 1 applied to the core radius and to tongue radii. THUNDER and CRIMSON
     * multiply or add high-frequency sines for a jittery flicker, while the other kinds breathe
     * slowly.
     */
    private static float pulse(FlameKind kind, float phase) {
        return switch (kind) {
            case EARTH -> 1.0F + 0.045F * Mth.sin(phase * 2.0F);
            case WOOD -> 1.0F + 0.060F * Mth.sin(phase);
            case SOLAR -> 1.0F + 0.040F * Mth.sin(phase * 2.0F);
            case NETHER -> 1.0F + 0.025F * Mth.sin(phase);
            case THUNDER -> 1.0F + 0.060F * Mth.sin(phase * 19.0F) * Mth.sin(phase * 31.0F);
            case HEAVENLY -> 1.0F + 0.035F * Mth.sin(phase * 2.0F);
            case DRAGON -> 1.0F + 0.045F * Mth.sin(phase * 3.0F);
            case CRIMSON -> 1.0F + 0.045F * Mth.sin(phase * 11.0F) + 0.025F * Mth.sin(phase * 23.0F);
            default -> 1.0F;
        };
    }

    private static int coreColor(FlameKind kind) {
        return switch (kind) {
            case EARTH -> 0x4A110A;
            case WOOD -> 0xCCFFB8;
            case SOLAR -> 0xFFF7D1;
            case NETHER -> 0x170721;
            case THUNDER -> 0xF0F1FF;
            case HEAVENLY -> 0xB645F5;
            case CRIMSON -> 0xF63312;
            case DRAGON -> 0xFFB32E;
            default -> 0xFF9F3A;
        };
    }

    private static int shellColor(FlameKind kind) {
        return switch (kind) {
            case EARTH -> 0xFF7424;
            case WOOD -> 0x47CE86;
            case SOLAR -> 0xFFC84D;
            case NETHER -> 0x6150B9;
            case THUNDER -> 0x6678FF;
            case HEAVENLY -> 0xA67AFF;
            case CRIMSON -> 0xEF431B;
            case DRAGON -> 0xF84924;
            default -> 0xFF973B;
        };
    }

    private static int tipColor(FlameKind kind) {
        return switch (kind) {
            case WOOD -> 0xD9FFD8;
            case NETHER -> 0xB697EF;
            case THUNDER -> 0xDBE8FF;
            case HEAVENLY -> 0xF1DBFF;
            default -> 0xFFF1B3;
        };
    }

    /**
     * Draws one flame tongue as a chain of segments along the curve from tongue, each with a wide
     * soft ribbon and a thin brighter inner strand.
     */
    private static void ribbon(
        VertexConsumer out,
        Matrix4f matrix,
        FlameKind kind,
        float phase,
        float base,
        float speed,
        int layer,
        boolean base_source,
        int segments,
        float pulse,
        int hot,
        int cool
    ) {
        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments;
            float t1 = (i + 1) / (float) segments;
            Vec3 a = tongue(kind, phase, base, speed, layer, t0, base_source, pulse);
            Vec3 b = tongue(kind, phase, base, speed, layer, t1, base_source, pulse);
            // Width tapers linearly from 0.052 at the base to zero at the tip; outer layers are 72
            // percent as wide.
            float width0 = 0.052F * (1.0F - t0) * (layer == 0 ? 1.0F : 0.72F);
            float width1 = 0.052F * (1.0F - t1) * (layer == 0 ? 1.0F : 0.72F);
            // Alpha follows sin(t*pi), so it is zero at both the base and the start of the tip and
            // strongest mid-way.
            float alpha0 = Mth.sin(t0 * Mth.PI) * (layer == 0 ? 0.62F : 0.40F);
            float alpha1 = Mth.sin(t1 * Mth.PI) * (layer == 0 ? 0.62F : 0.40F);
            // Color moves at most 60 percent of the way from hot toward cool, so even the last
            // segment keeps some of the hot color.
            int color = mix(hot, cool, t0 * 0.60F);
            float tangentAngle = base + phase * speed + t0 * 2.4F;
            // The ribbon faces along the circle's tangent with a slight upward tilt; the angle
            // uses a fixed twist of 2.4 whatever the kind.
            Vec3 outward = new Vec3(-Mth.sin(tangentAngle), 0.12D, Mth.cos(tangentAngle)).normalize();
            softRibbon(out, matrix, a, b, outward, width0, width1, color, alpha0, alpha1);
            softRibbon(out, matrix, a, b, outward, width0 * 0.20F, width1 * 0.20F, cool, alpha0 * 0.5F, alpha1 * 0.5F);
        }
    }

    /**
     * Returns the point at fraction t (0 at base, 1 at tip) of a helical tongue. The angle
     * advances with time and along t, the radius bulges mid-way and narrows toward the tip, and
     * the tip sways sideways.
     */
    private static Vec3 tongue(FlameKind kind, float phase, float base, float speed, int layer, float t, boolean base_source, float pulse) {
        float twist = switch (kind) {
            case THUNDER -> 2.4F;
            case HEAVENLY -> 2.4F;
            case EARTH -> 0.7F;
            case NETHER -> 2.4F;
            case WOOD -> 1.3F;
            default -> 2.4F;
        };
        float angle = base + phase * speed + t * twist;
        float flutter = Mth.sin(phase * (kind == FlameKind.THUNDER ? 23 : 6) + base * 2.0F + t * 8.0F) * 0.023F;
        // Example for layer 0, t 0.5, zero flutter and pulse 1: (0.150 + 0.160) * (1 - 0.275) =
        // 0.31 * 0.725, about 0.225.
        float radius = (0.150F + 0.160F * Mth.sin(t * Mth.PI) + layer * 0.027F + flutter) * (1.0F - t * 0.55F) * pulse;
        float baseY = base_source ? -0.52F : -0.19F;
        float height = base_source ? 0.99F : 0.65F;
        float y = baseY + t * height;
        // NETHER tongues hang downward, running from y 0.12 down to -0.35 and widening by up to
        // 0.07 toward the end.
        if (kind == FlameKind.NETHER) {
            y = 0.12F - t * 0.47F;
            radius += t * 0.07F;
        }
        // The t-squared term leaves the base fixed and swings the tip by up to 0.08 on a circle
        // that follows phase.
        float x = Mth.cos(angle) * radius + t * t * Mth.sin(phase * 2.0F + base) * 0.08F;
        float z = Mth.sin(angle) * radius + t * t * Mth.cos(phase * 2.0F + base) * 0.08F;
        return new Vec3(x, y, z);
    }

    static void sphere(VertexConsumer out, Matrix4f matrix, Vec3 center, float radius, int color, float alpha, int rows, int cols) {
        // Latitude runs from the south pole (-pi/2) to the north pole in cols bands, and longitude
        // runs around in rows slices; each cell emits four vertices.
        for (int row = 0; row < cols; row++) {
            float lat0 = -Mth.HALF_PI + Mth.PI * row / cols;
            float lat1 = -Mth.HALF_PI + Mth.PI * (row + 1) / cols;
            for (int col = 0; col < rows; col++) {
                float lon0 = TAU * col / rows;
                float lon1 = TAU * (col + 1) / rows;
                // Flat shading per cell from its first corner: brightness ranges 0.70 to 1.00 and
                // is brightest toward longitude 0.70 at the equator.
                float light = 0.70F + 0.30F * Math.max(0.0F, Mth.cos(lon0 - 0.70F) * Mth.cos(lat0));
                int shaded = shade(color, light);
                vertex(out, matrix, center.add(spherical(radius, lat0, lon0)), shaded, alpha);
                vertex(out, matrix, center.add(spherical(radius, lat0, lon1)), shaded, alpha);
                vertex(out, matrix, center.add(spherical(radius, lat1, lon1)), shaded, alpha);
                vertex(out, matrix, center.add(spherical(radius, lat1, lon0)), shaded, alpha);
            }
        }
    }

    private static Vec3 spherical(float radius, float lat, float lon) {
        // Latitude is measured from the equator, so cos(lat) gives the radius of that latitude
        // circle.
        float ring = radius * Mth.cos(lat);
        return new Vec3(ring * Mth.cos(lon), radius * Mth.sin(lat), ring * Mth.sin(lon));
    }

    private static void ring(VertexConsumer out, Matrix4f matrix, float radius, float thickness, float y, float tilt, float phase, int color, float alpha) {
        // Each of the 32 segments emits two quads that share the centre line: one fades to
        // transparent toward radius minus thickness and one toward radius plus thickness, giving
        // soft edges.
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            float a0 = TAU * i / segments + phase;
            float a1 = TAU * (i + 1) / segments + phase;
            float beadPhase = i / (float) segments * TAU;
            // Three bright beads around the ring, with brightness swinging between 50 and 100
            // percent of alpha and drifting with phase. The added phase in a0 and a1 rotates the
            // whole ring.
            float beads = 0.5F + 0.5F * Mth.sin(beadPhase * 3.0F + phase);
            float brightness = alpha * (0.50F + beads * 0.50F);
            vertex(out, matrix, ringPoint(a0, radius - thickness, y, tilt), color, 0.0F);
            vertex(out, matrix, ringPoint(a0, radius, y, tilt), color, brightness);
            vertex(out, matrix, ringPoint(a1, radius, y, tilt), color, brightness);
            vertex(out, matrix, ringPoint(a1, radius - thickness, y, tilt), color, 0.0F);
            vertex(out, matrix, ringPoint(a0, radius, y, tilt), color, brightness);
            vertex(out, matrix, ringPoint(a0, radius + thickness, y, tilt), color, 0.0F);
            vertex(out, matrix, ringPoint(a1, radius + thickness, y, tilt), color, 0.0F);
            vertex(out, matrix, ringPoint(a1, radius, y, tilt), color, brightness);
        }
    }

    private static Vec3 ringPoint(float angle, float radius, float y, float tilt) {
        // Tilt tips the circle about the X axis: tilt 0 gives a flat ring in the XZ plane at
        // height y, and larger tilts raise one side.
        float localY = Mth.sin(angle) * radius;
        return new Vec3(Mth.cos(angle) * radius, y + localY * Mth.sin(tilt), localY * Mth.cos(tilt));
    }

    private static void lightning(VertexConsumer out, Matrix4f matrix, float phase) {
        lightning(out, matrix, phase, 0xE5F0FF, 0.72F);
    }

    private static void lightning(VertexConsumer out, Matrix4f matrix, float phase, int color, float reach) {
        // 120 beats per phase loop is one beat every 2 ticks; beat / 3 changes the seed only every
        // 3 beats, so each arc pattern holds for 6 ticks.
        int beat = Mth.floor(phase / TAU * 120.0F);
        for (int arc = 0; arc < 3; arc++) {
            // Deterministic pseudo-random arcs derived from the current beat.
            int seed = beat / 3 * 31 + arc * 73;
            // Seeds whose value times 17, mod 11, is 6 to 10 draw nothing. At beat 0 only arc 0
            // shows: seed 0 gives 0, seed 73 gives 1241 mod 11 = 9, seed 146 gives 2482 mod 11 =
            // 7.
            if (Math.floorMod(seed * 17, 11) > 5) {
                continue;
            }
            float angle = fraction(seed * 0.137F) * TAU;
            // Arc length varies per seed between radius 0.30 and reach.
            float top = 0.30F + fraction(seed * 0.311F) * (reach - 0.30F);
            // Each arc starts on a circle of radius 0.16 just above the core and runs outward in
            // four beam segments, with sideways jitter up to 0.075 radians and vertical jitter up
            // to 0.09.
            Vec3 previous = new Vec3(Mth.cos(angle) * 0.16D, 0.025D, Mth.sin(angle) * 0.16D);
            for (int i = 1; i <= 4; i++) {
                float t = i / 4.0F;
                float radius = 0.16F + (top - 0.16F) * t;
                float jitter = Mth.sin(seed * 1.3F + i * 9) * 0.075F;
                Vec3 next = new Vec3(
                    Mth.cos(angle + jitter) * radius,
                    Mth.sin(seed + i * 6) * 0.09D,
                    Mth.sin(angle + jitter) * radius
                );
                beam(out, matrix, previous, next, 0.006F, color, 0.88F);
                previous = next;
            }
        }
    }

    private static void dragon(VertexConsumer out, Matrix4f matrix, float phase, boolean near) {
        // Two cycles per phase loop, one every 120 ticks; the dragon shows only in the last 45
        // percent of each cycle, about 54 ticks.
        float cycle = fraction(phase / TAU * 2.0F);
        if (cycle < 0.55F) {
            return;
        }
        float active = (cycle - 0.55F) / 0.45F;
        // The envelope rises from 0 to 1 and back over the visible window and scales size, radius
        // and alpha, so the dragon grows out of the centre and shrinks back.
        float envelope = Mth.sin(active * Mth.PI);
        int samples = near ? 18 : 12;
        // Tail point at t 0: the body spans 2.30 radians behind the head, and the head makes one
        // full turn as active goes from 0 to 1.
        Vec3 to_tail = dragonPoint(-2.30F + active * TAU, 0.27F * envelope, phase);
        for (int i = 1; i <= samples; i++) {
            float t = i / (float) samples;
            float angle = active * TAU - (1.0F - t) * 2.30F;
            Vec3 point = dragonPoint(angle, 0.27F * envelope, phase);
            // The body thickens from the tail (0.004) toward the head (0.029) before the envelope
            // is applied.
            float width = (0.004F + 0.025F * t) * envelope;
            beam(out, matrix, to_tail, point, width, 0xF55623, 0.78F * envelope);
            beam(out, matrix, to_tail, point, width * 0.35F, 0xFFE394, 0.86F * envelope);
            to_tail = point;
        }
        // After the loop to_tail holds the head point, where the head sphere, snout and horns are
        // attached.
        sphere(out, matrix, to_tail, 0.038F * envelope, 0xFFD571, 0.86F * envelope, 8, 4);
        // The derivative of the circle (cos, sin), so the snout points along the direction of
        // travel with a small upward lift.
        Vec3 snout = new Vec3(-Mth.sin(active * TAU), 0.08D, Mth.cos(active * TAU));
        beam(out, matrix, to_tail, to_tail.add(snout.scale(0.065D * envelope)), 0.016F * envelope, 0xFFD571, 0.86F * envelope);
        for (int side = -1; side <= 1; side += 2) {
            // Horns go to either side along the radial direction, one inward and one outward, and
            // rise 0.073 when the envelope is at full.
            Vec3 horn = to_tail.add(
                Mth.cos(active * TAU) * side * 0.026D * envelope,
                0.073D * envelope,
                Mth.sin(active * TAU) * side * 0.026D * envelope
            );
            beam(out, matrix, to_tail, horn, 0.006F * envelope, 0xFFF1BB, 0.90F * envelope);
        }
    }

    /**
     * The body height waves three times around the circle, between 0 and 0.14, and the waves shift
     * with phase.
     */
    private static Vec3 dragonPoint(float angle, float radius, float phase) {
        return new Vec3(
            Mth.cos(angle) * radius,
            0.07D + Mth.sin(angle * 3.0F + phase * 2.0F) * 0.07D,
            Mth.sin(angle) * radius
        );
    }

    /**
     * Draws a line as two crossed soft ribbons in perpendicular planes so it stays visible from
     * any side. Near-zero width or length is skipped to avoid normalizing a zero vector.
     */
    static void beam(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, float width, int color, float alpha) {
        Vec3 axis = b.subtract(a);
        if (width < 0.0001F || axis.lengthSqr() < 0.000001D) {
            return;
        }
        Vec3 side = axis.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // A vertical axis is parallel to the up vector, so its cross product is zero; the X axis
        // is used instead.
        if (side.lengthSqr() < 0.000001D) {
            side = axis.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.normalize();
        softRibbon(out, matrix, a, b, side, width, width, color, alpha, alpha);
        // Perpendicular to both side and the axis, giving the second plane of the cross.
        Vec3 other = side.cross(axis).normalize();
        softRibbon(out, matrix, a, b, other, width, width, color, alpha, alpha);
    }

    private static void softRibbon(
        VertexConsumer out,
        Matrix4f matrix,
        Vec3 a,
        Vec3 b,
        Vec3 outward,
        float width0,
        float width1,
        int color,
        float alpha0,
        float alpha1
    ) {
        // Two quads share the centre line a to b, which carries the given alpha; the outer edges
        // at plus and minus the width have alpha 0, so the strip fades out sideways.
        Vec3 side0 = outward.scale(width0);
        Vec3 side1 = outward.scale(width1);
        vertex(out, matrix, a.subtract(side0), color, 0.0F);
        vertex(out, matrix, a, color, alpha0);
        vertex(out, matrix, b, color, alpha1);
        vertex(out, matrix, b.subtract(side1), color, 0.0F);
        vertex(out, matrix, a, color, alpha0);
        vertex(out, matrix, a.add(side0), color, 0.0F);
        vertex(out, matrix, b.add(side1), color, 0.0F);
        vertex(out, matrix, b, color, alpha1);
    }

    /**
     * Scales each channel and truncates. For light 0.7, 0xFF9F3A gives channels 255*0.7 = 178,
     * 159*0.7 = 111 and 58*0.7 = 40. Light never exceeds 1 here, so channels stay within 0 to 255.
     */
    private static int shade(int color, float light) {
        int r = (int) (((color >> 16) & 0xFF) * light);
        int g = (int) (((color >> 8) & 0xFF) * light);
        int b = (int) ((color & 0xFF) * light);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Linear blend per channel, where t 0 returns a and t 1 returns b. For 0xFF973B and 0xFFF1B3
     * at t 0.3: green is 151 + 0.3*90 = 178, blue 59 + 0.3*120 = 95, red stays 255.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255);
        int c = (int) Mth.lerp(t, a & 255, b & 255);
        return (r << 16) | (g << 8) | c;
    }

    /**
     * Unpacks 0xRRGGBB into 0 to 1 floats and clamps alpha, so envelope or brightness products
     * outside 0 to 1 cannot reach the buffer.
     */
    static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 pos, int color, float alpha) {
        out.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z)
            .setColor(((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F, Mth.clamp(alpha, 0.0F, 1.0F));
    }
}
