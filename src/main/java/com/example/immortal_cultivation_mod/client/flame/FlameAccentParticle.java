/*
 * Client-only particle that orbits, rises or drifts around a fixed center according to one of
 * fifteen shapes, and draws itself as untextured, camera-facing colored polygons rather than
 * sprites. The constructor rolls a per-particle phase, radius, travel, size, lifetime and color,
 * then places the particle once. tick advances age and recomputes the position from age over
 * lifetime through updatePosition, so motion is a function of progress rather than accumulated
 * velocity. render fades and sizes by the same progress, then emits quads through fan and line,
 * which both funnel into vertex.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class FlameAccentParticle extends Particle {
    /**
     * Selects size, lifetime, default color, path and outline. The constructor's switch
     * expressions have no default, so a new constant fails to compile until it is added there;
     * updatePosition would leave it at the center and render would draw the default glow.
     */
    enum Shape {
        EMBER, BURST, MOLTEN, SMOKE, MOTE, LEAF, SOLAR_SPARK, GHOST, SOUL, MIST,
        ELECTRIC, CHARGED, SCALE, STAR, PULSE
    }

    /**
     * Outline tables in a unit square from -1 to 1, read by fan as a closed polygon around the
     * origin: each point is scaled per axis and the last one joins back to the first. DIAMOND has
     * four points, LEAF and STAR eight, and SCALE six.
     */
    private static final float[][] DIAMOND = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
    private static final float[][] LEAF = {{0, 1}, {-0.48F, 0.50F}, {-0.65F, -0.10F}, {-0.35F, -0.65F}, {0, -1}, {0.35F, -0.65F}, {0.65F, -0.10F}, {0.48F, 0.50F}};
    private static final float[][] STAR = {{0, 1}, {-0.18F, 0.18F}, {-1, 0}, {-0.18F, -0.18F}, {0, -1}, {0.18F, -0.18F}, {1, 0}, {0.18F, 0.18F}};
    private static final float[][] SCALE = {{0, 0.65F}, {-0.72F, 0.10F}, {-0.45F, -0.80F}, {0, -1}, {0.45F, -0.80F}, {0.72F, 0.10F}};
    private static final float[][] HALO = new float[12][2];

    /**
     * Position-and-color quads with blending on and depth writes off, so translucent accents do
     * not write depth over each other; no texture is bound, so each vertex carries only position
     * and color.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }

        @Override
        public String toString() {
            return "CULTIVATION_FLAME_ACCENT";
        }
    };

    static {
        // Places 12 points evenly on the unit circle, 30 degrees apart (i = 3 gives angle π/2,
        // point (0, 1)), forming the round outline used for smoke and mist.
        for (int i = 0; i < HALO.length; i++) {
            float angle = (float) (Math.PI * 2 * i / HALO.length);
            HALO[i][0] = Mth.cos(angle);
            HALO[i][1] = Mth.sin(angle);
        }
    }

    /**
     * Fixed anchor for all motion; position is never integrated, so x, y, z are always center plus
     * the offset from updatePosition.
     */
    private final Vec3 center;
    private final Shape shape;
    /**
     * Random start angle in [0, 2π) that desynchronises particles and, for BURST, SOLAR_SPARK and
     * ELECTRIC, fixes the direction they sit in.
     */
    private final float phase;
    /**
     * Orbit distance between 0.14 and 0.32 blocks.
     */
    private final float radius;
    /**
     * Rise height between 0.50 and 1.20 blocks, read only by EMBER.
     */
    private final float travel;
    private final float size;
    /**
     * Packed 0xRRGGBB; alpha is computed separately in render.
     */
    private final int color;

    /**
     * Passes -1 as the tint so the shape's own palette is chosen.
     */
    FlameAccentParticle(ClientLevel level, Vec3 center, FlameKind kind, Shape shape) {
        this(level, center, kind, shape, -1);
    }

    /**
     * A tint of zero or more overrides the palette; vertex reads only its low 24 bits.
     */
    FlameAccentParticle(ClientLevel level, Vec3 center, FlameKind kind,
                        Shape shape, int tint) {
        super(level, center.x, center.y, center.z);
        this.center = center;
        this.shape = shape;
        // Collision and gravity are off; the overridden tick never applies velocity, and position
        // comes only from setPos.
        this.hasPhysics = false;
        this.gravity = 0.0F;
        this.phase = random.nextFloat() * Mth.TWO_PI;
        this.radius = 0.14F + random.nextFloat() * 0.18F;
        this.travel = 0.50F + random.nextFloat() * 0.70F;
        // Half-extent in blocks before render scaling: most small shapes roll 0.013 to 0.031,
        // smoke and mist 0.065 to 0.090, and PULSE is fixed.
        this.size = switch (shape) {
            case EMBER -> 0.013F + random.nextFloat() * 0.018F;
            case BURST -> 0.013F + random.nextFloat() * 0.018F;
            case MOLTEN -> 0.013F + random.nextFloat() * 0.018F;
            case SMOKE -> 0.065F + random.nextFloat() * 0.025F;
            case MOTE -> 0.013F + random.nextFloat() * 0.018F;
            case LEAF -> 0.055F + random.nextFloat() * 0.025F;
            case SOLAR_SPARK -> 0.013F + random.nextFloat() * 0.018F;
            case GHOST -> 0.035F + random.nextFloat() * 0.015F;
            case SOUL -> 0.013F + random.nextFloat() * 0.018F;
            case MIST -> 0.065F + random.nextFloat() * 0.025F;
            case ELECTRIC -> 0.013F + random.nextFloat() * 0.018F;
            case CHARGED -> 0.013F + random.nextFloat() * 0.018F;
            case SCALE -> 0.032F + random.nextFloat() * 0.018F;
            case STAR -> 0.013F + random.nextFloat() * 0.018F;
            case PULSE -> 0.024F;
        };
        // In ticks; nextInt(n) adds 0 to n-1, so EMBER lives 26 to 37 ticks and ELECTRIC 7 to 10.
        // PULSE is fixed at 16, so every pulse swells over the same span.
        this.lifetime = switch (shape) {
            case EMBER -> 26 + random.nextInt(12);
            case BURST -> 12 + random.nextInt(7);
            case MOLTEN -> 34 + random.nextInt(7);
            case SMOKE -> 26 + random.nextInt(12);
            case MOTE -> 26 + random.nextInt(12);
            case LEAF -> 38 + random.nextInt(12);
            case SOLAR_SPARK -> 12 + random.nextInt(7);
            case GHOST -> 38 + random.nextInt(12);
            case SOUL -> 26 + random.nextInt(12);
            case MIST -> 38 + random.nextInt(12);
            case ELECTRIC -> 7 + random.nextInt(4);
            case CHARGED -> 26 + random.nextInt(12);
            case SCALE -> 26 + random.nextInt(12);
            case STAR -> 26 + random.nextInt(12);
            case PULSE -> 16;
        };
        // Dragon embers, SCALE and STAR each choose at random between two colors per particle.
        this.color = tint >= 0 ? tint : switch (shape) {
            case EMBER -> kind == FlameKind.DRAGON && random.nextBoolean() ? 0xFFD264 : 0xFFA047;
            case BURST -> 0xFF602B;
            case MOLTEN -> 0xFF921F;
            case SMOKE -> 0x302126;
            case MOTE -> 0xB4FFD3;
            case LEAF -> 0x61ECA0;
            case SOLAR_SPARK -> 0xFFE7A0;
            case GHOST -> 0x7C85FF;
            case SOUL -> 0xBA8AFF;
            case MIST -> 0x261238;
            case ELECTRIC -> 0xD9E8FF;
            case CHARGED -> 0x9C98FF;
            case SCALE -> random.nextBoolean() ? 0xFFE078 : 0xFF6C3A;
            case STAR -> random.nextBoolean() ? 0xFFE397 : 0xC09AFF;
            case PULSE -> 0xD8B7FF;
        };
        // Puts the particle at its progress-0 spot and copies that to the previous position, so
        // the first frame does not interpolate from the raw center out to the orbit.
        updatePosition(0.0F);
        xo = x;
        yo = y;
        zo = z;
    }

    @Override
    public void tick() {
        // The previous position is saved before moving so render can interpolate between the last
        // two ticks.
        xo = x;
        yo = y;
        zo = z;
        // Ends the particle when age reaches lifetime, or as soon as the chunk holding the center
        // is not loaded.
        if (++age >= lifetime || !level.hasChunkAt(BlockPos.containing(center))) {
            remove();
            return;
        }
        updatePosition((float) age / lifetime);
        // Molten drops fall only after progress 0.45 and end about 0.55 below center (0.08 minus
        // 0.63, plus or minus 0.055), so a drop is removed once it sinks past 0.49, which can be a
        // few ticks before its lifetime ends.
        if (shape == Shape.MOLTEN && y < center.y - 0.49) {
            remove();
        }
    }

    /**
     * Maps progress, age over lifetime from 0 to 1, to an offset from center. angle defaults to a
     * spin of 0.09 radians per tick from phase, and shapes needing another speed or direction
     * overwrite it. Only the position changes, so any progress may be passed.
     */
    private void updatePosition(float progress) {
        float angle = phase + age * 0.09F;
        double dx = 0, dy = 0, dz = 0;
        switch (shape) {
            case EMBER -> {
                // Embers spiral outward from 40% to 90% of radius while rising linearly to travel.
                dx = Mth.cos(angle) * radius * (0.4 + progress * 0.5);
                dz = Mth.sin(angle) * radius * (0.4 + progress * 0.5);
                dy = progress * travel;
            }
            case BURST, SOLAR_SPARK -> {
                // Sparks head straight out along phase, starting at 30% of radius. dy = 0.24p -
                // 0.12p² keeps rising but slows: 0.09 at p = 0.5 and 0.12 at p = 1.
                double outward = radius * 0.30 + progress * (shape == Shape.BURST ? 0.65 : 0.50);
                dx = Mth.cos(phase) * outward;
                dz = Mth.sin(phase) * outward;
                dy = progress * 0.24 - progress * progress * 0.12;
            }
            case MOLTEN -> {
                angle = phase + age * 0.045F;
                dx = Mth.cos(angle) * radius;
                dz = Mth.sin(angle) * radius;
                // fall stays 0 until progress 0.45, then climbs to 1 at the end; progress 0.9
                // gives 0.818 and a drop of 0.818² × 0.63 ≈ 0.42.
                double fall = Math.max(0.0, progress - 0.45) / 0.55;
                dy = 0.08 + Mth.sin(angle * 1.2F) * 0.055 - fall * fall * 0.63;
            }
            case SMOKE -> {
                // Smoke orbits at 0.4 times the base spin, widening only along x while it rises
                // from 0.12 to 0.76.
                dx = Mth.cos(angle * 0.4F) * (radius + progress * 0.16);
                dz = Mth.sin(angle * 0.4F) * radius;
                dy = 0.12 + progress * 0.64;
            }
            case MOTE, LEAF -> {
                angle = phase + age * (shape == Shape.LEAF ? 0.065F : 0.12F);
                // The orbit tightens to 65% of radius by the end while the particle rises 0.78
                // with a small bob.
                double spiral = radius * (1.0 - progress * 0.35);
                dx = Mth.cos(angle) * spiral;
                dz = Mth.sin(angle) * spiral;
                dy = progress * 0.78 + Mth.sin(angle) * 0.025;
            }
            case GHOST -> {
                // Ghosts orbit backwards and collapse inward: orbit scales by 1 - p², so 0.75 at p
                // = 0.5, while the vertical sway shrinks to zero.
                angle = phase - age * 0.035F;
                double orbit = (radius + 0.26) * (1.0F - progress * progress);
                dx = Mth.cos(angle) * orbit;
                dz = Mth.sin(angle) * orbit;
                dy = Mth.sin(angle * 1.5F) * 0.16 * (1.0F - progress);
            }
            case SOUL, MIST -> {
                // Counter-rotating orbit at a fixed distance; the bob uses its own forward angle
                // and sinks 0.24 over the life.
                angle = phase - age * 0.045F;
                dx = Mth.cos(angle) * (radius + 0.08);
                dz = Mth.sin(angle) * (radius + 0.08);
                dy = Mth.sin(phase + age * 0.038F) * 0.13 - progress * 0.24;
            }
            case ELECTRIC -> {
                // Stays at one point chosen by phase; the flicker comes from render.
                dx = Mth.cos(phase) * radius;
                dz = Mth.sin(phase) * radius;
                dy = Mth.sin(phase * 2.0F) * 0.14;
            }
            case CHARGED -> {
                angle = phase + age * 0.22F;
                // Fast orbit at a constant 0.36 blocks, ignoring radius, with a tiny
                // double-frequency wobble.
                dx = Mth.cos(angle) * 0.36;
                dz = Mth.sin(angle) * 0.36;
                dy = Mth.sin(angle * 2.0F) * 0.025;
            }
            case SCALE -> {
                angle = phase + age * 0.15F;
                // Spiral widens from 70% to 145% of radius while rising 0.68.
                double spiral = radius * (0.70 + progress * 0.75);
                dx = Mth.cos(angle) * spiral;
                dz = Mth.sin(angle) * spiral;
                dy = progress * 0.68;
            }
            case STAR -> {
                angle = phase + age * 0.018F;
                // Drifts slowly outward by up to 0.48 and rises or sinks by up to 0.36, depending
                // on the sign of sin(phase).
                double outward = radius + progress * 0.48;
                dx = Mth.cos(angle) * outward;
                dz = Mth.sin(angle) * outward;
                dy = Mth.sin(phase) * progress * 0.36;
            }
            case PULSE -> {
                // Pulses stay at the center.
            }
        }
        setPos(center.x + dx, center.y + dy, center.z + dz);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Including partialTick makes fade and size change smoothly between ticks.
        float t = Mth.clamp((age + partialTick) / lifetime, 0.0F, 1.0F);
        // The envelope ramps in over the first fifth of life, then out: t = 0.1 gives 0.5 × 0.9 =
        // 0.45, and t = 0.2 gives 0.8.
        float fade = Math.min(t * 5.0F, 1.0F) * (1.0F - t);
        if (shape == Shape.BURST || shape == Shape.ELECTRIC) {
            // Bursts and arcs appear at full strength and only fade out.
            fade = 1.0F - t;
        }
        float alpha = fade * switch (shape) {
            case SMOKE, MIST -> 0.28F;
            case LEAF -> 0.70F;
            case GHOST -> 0.56F;
            default -> 0.95F;
        };
        Vec3 view = camera.getPosition();
        // Vertices are emitted relative to the camera, so the camera position is subtracted from
        // the interpolated position.
        float px = (float) (Mth.lerp(partialTick, xo, x) - view.x);
        float py = (float) (Mth.lerp(partialTick, yo, y) - view.y);
        float pz = (float) (Mth.lerp(partialTick, zo, z) - view.z);
        // A copy of the camera rotation keeps the polygon facing the viewer; the copy matters
        // because rotateZ mutates the quaternion it is called on.
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (shape == Shape.LEAF || shape == Shape.SCALE || shape == Shape.STAR) {
            // Leaves, scales and stars spin in the view plane at 0.065 radians per tick.
            rotation.rotateZ(phase + (age + partialTick) * 0.065F);
        }

        // Shrinks to 65% by the end; smoke and mist instead swell from 0.65 to 2.05 times size.
        float displaySize = size * (1.0F - t * 0.35F);
        if (shape == Shape.SMOKE || shape == Shape.MIST) {
            displaySize = size * (0.65F + t * 1.4F);
        }

        switch (shape) {
            case SMOKE, MIST -> {
                // A soft halo plume without a texture.
                fan(buffer, rotation, px, py, pz, HALO, displaySize,
                        displaySize * 0.80F, color, alpha, 0.0F);
            }
            case LEAF -> {
                // A filled leaf with its rim at half alpha, plus a pale vein running through the
                // center.
                fan(buffer, rotation, px, py, pz, LEAF, displaySize, displaySize, color, alpha, alpha * 0.5F);
                line(buffer, rotation, px, py, pz, 0.0F, -displaySize * 0.70F,
                        0.0F, displaySize * 0.75F, displaySize * 0.035F,
                        0xD0FFE0, alpha);
            }
            case SOLAR_SPARK, STAR -> fan(buffer, rotation, px, py, pz, STAR,
                    displaySize * 1.7F, displaySize * 1.7F, color, alpha, alpha * 0.3F);
            case GHOST -> {
                // A bending tail of three tapering segments under a diamond head.
                float bend = Mth.sin(phase + (age + partialTick) * 0.08F) * displaySize;
                for (int i = 0; i < 3; i++) {
                    float a = i / 3.0F;
                    float b = (i + 1) / 3.0F;
                    line(buffer, rotation, px, py, pz, bend * a * a,
                            -displaySize * a * 3.0F, bend * b * b, -displaySize * b * 3.0F,
                            displaySize * (0.36F - a * 0.26F), color,
                            alpha * (1.0F - a));
                }
                // The head is a pale diamond, half as wide as it is tall.
                fan(buffer, rotation, px, py, pz, DIAMOND, displaySize * 0.50F,
                        displaySize, 0xCFD0FF, alpha, 0.0F);
            }
            case ELECTRIC -> {
                // A three-segment bolt 0.30 plus radius long. midOffset uses only the integer age,
                // so the kink jumps once per tick; the last segment is thinner and bluer.
                float length = 0.30F + radius;
                float midOffset = Mth.sin(age * 2.17F + phase) * 0.08F;
                line(buffer, rotation, px, py, pz, -length * 0.45F, 0, -length * 0.10F, midOffset, 0.007F, color, alpha);
                line(buffer, rotation, px, py, pz, -length * 0.10F, midOffset, length * 0.17F, -midOffset * 0.60F, 0.006F, color, alpha);
                line(buffer, rotation, px, py, pz, length * 0.17F, -midOffset * 0.60F, length * 0.55F, midOffset * 0.2F, 0.004F, 0x8CA0FF, alpha);
            }
            case SCALE -> {
                // A pale outer scale with a smaller body in the particle's color drawn over it.
                fan(buffer, rotation, px, py, pz, SCALE, displaySize, displaySize, 0xFFE4A6, alpha, alpha * 0.45F);
                fan(buffer, rotation, px, py, pz, SCALE, displaySize * 0.68F, displaySize * 0.62F, color, alpha,
                        alpha * 0.6F);
            }
            case PULSE -> {
                // Height is in blocks, not scaled by size: 0.20 at start and end, peaking at 0.85
                // at mid-life.
                float height = 0.20F + Mth.sin(t * Mth.PI) * 0.65F;
                fan(buffer, rotation, px, py, pz, DIAMOND, displaySize, height, color, alpha * 0.65F, 0.0F);
                fan(buffer, rotation, px, py, pz, DIAMOND, displaySize * 0.32F, height * 0.8F, 0xF6E8FF, alpha,
                        0.0F);
            }
            // Reached by EMBER, BURST, MOLTEN, MOTE, SOUL and CHARGED.
            default -> {
                // Faint outer glow with a brighter diamond core.
                fan(buffer, rotation, px, py, pz, DIAMOND, displaySize * 1.7F, displaySize * 2.0F, color,
                        alpha * 0.25F, 0.0F);
                fan(buffer, rotation, px, py, pz, DIAMOND, displaySize * 0.7F, displaySize, color, alpha,
                        alpha * 0.1F);
            }
        }
    }

    /**
     * Draws the polygon as one triangle per edge, each sent as a quad whose fourth vertex repeats
     * the third, because the render type takes only quads. The center vertex gets alpha and the
     * outline vertices rimAlpha, so a rim of 0 fades to nothing at the edge.
     */
    private static void fan(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z,
                            float[][] points, float scaleX, float scaleY, int color, float alpha, float rimAlpha) {
        for (int i = 0; i < points.length; i++) {
            float[] a = points[i];
            float[] b = points[(i + 1) % points.length];
            vertex(buffer, rotation, x, y, z, 0, 0, color, alpha);
            vertex(buffer, rotation, x, y, z, a[0] * scaleX, a[1] * scaleY, color, rimAlpha);
            vertex(buffer, rotation, x, y, z, b[0] * scaleX, b[1] * scaleY, color, rimAlpha);
            vertex(buffer, rotation, x, y, z, b[0] * scaleX, b[1] * scaleY, color, rimAlpha);
        }
    }

    private static void line(VertexConsumer buffer, Quaternionf rotation, float originX, float originY,
                             float originZ, float ax, float ay, float bx, float by, float halfWidth,
                             int color, float alpha) {
        float dx = bx - ax;
        float dy = by - ay;
        // The floor on length avoids division by zero when both ends coincide, giving a zero-width
        // quad.
        float length = Math.max(0.0001F, Mth.sqrt(dx * dx + dy * dy));
        // (nx, ny) is the segment's unit normal scaled to halfWidth; the quad's corners lie on
        // either side of the centerline in winding order.
        float nx = -dy / length * halfWidth;
        float ny = dx / length * halfWidth;
        vertex(buffer, rotation, originX, originY, originZ, ax - nx, ay - ny, color, alpha);
        vertex(buffer, rotation, originX, originY, originZ, bx - nx, by - ny, color, alpha);
        vertex(buffer, rotation, originX, originY, originZ, bx + nx, by + ny, color, alpha);
        vertex(buffer, rotation, originX, originY, originZ, ax + nx, ay + ny, color, alpha);
    }

    private static void vertex(VertexConsumer buffer, Quaternionf rotation, float x, float y,
                               float z, float localX, float localY, int color, float alpha) {
        // Rotates the local point from the view plane into world orientation, then offsets it by
        // the camera-relative position; the channels come from the packed RGB, and alpha is passed
        // in.
        Vector3f vector = new Vector3f(localX, localY, 0.0F).rotate(rotation).add(x, y, z);
        buffer.addVertex(vector.x, vector.y, vector.z)
                .setColor((color >>> 16 & 255) / 255.0F, (color >>> 8 & 255) / 255.0F,
                        (color & 255) / 255.0F, alpha);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return RENDER_TYPE;
    }

    @Override
    public Optional<ParticleGroup> getParticleGroup() {
        // Places every accent in one shared group, so the particle engine counts them together
        // against that group's limit.
        return Optional.of(FlameClientEffects.PARTICLE_GROUP);
    }
}
