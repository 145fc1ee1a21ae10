/*
 * Draws a petal technique entity entirely from coloured, fully lit quads on a plain white texture,
 * with no model. render picks one of two effects by the entity's kind and wraps it in a pushed
 * pose. renderLuohua and renderBaihua compute positions, sizes and alpha from the interpolated age
 * and the entity's own counters, then pass them to shape helpers for flowers, petals, rings, vines
 * and stems. Every helper ends in glowVertex and emits vertices four at a time, matching the quad
 * layout of the translucent emissive entity buffer, so any new shape must also add whole groups of
 * four.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.PetalTechniqueEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class PetalTechniqueRenderer extends EntityRenderer<PetalTechniqueEntity> {
    /**
     * Only the centre of this texture is ever sampled, so each quad's colour comes entirely from
     * its vertex colours.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * RGB triples in 0..1; the luohua paths index only the first two (index % 2), while the baihua
     * paths cycle through all four.
     */
    private static final float[][] FLOWER_COLORS = {
            {1.00F, 0.52F, 0.72F},
            {1.00F, 0.93F, 0.94F},
            {0.92F, 0.22F, 0.34F},
            {0.78F, 0.60F, 1.00F}
    };

    public PetalTechniqueRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Disables the ground shadow under the effect.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(PetalTechniqueEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Tick count plus the partial tick gives a continuous age, so motion stays smooth between
        // ticks; tick 10 at partial 0.25 gives 10.25.
        float age = entity.tickCount + partialTick;
        poseStack.pushPose();
        // Only LUOHUA_CHANSHEN takes the luohua path; every other kind falls through to the baihua
        // field.
        if (entity.kind() == PetalTechniqueEntity.Kind.LUOHUA_CHANSHEN) {
            renderLuohua(entity, age, poseStack, buffer);
        } else {
            renderBaihua(entity, age, poseStack, buffer);
        }
        poseStack.popPose();
        // Called after popPose so the base renderer works on the unmodified pose stack.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Three phases, checked in order: an opening bloom while not orbiting and younger than 8
     * ticks, then a trailing petal stream while still not orbiting, and otherwise a three-layer
     * orbiting shell timed by the entity's effectAge rather than by the render age.
     */
    private static void renderLuohua(PetalTechniqueEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        if (!entity.orbiting() && age < 8.0F) {
            // Bloom scales the opening from 0.12 to full size: age 0 gives 0.12, age 3.5 gives
            // 0.5, and age 7 or later gives 1.
            float bloom = Mth.clamp(age / 7.0F, 0.12F, 1.0F);
            renderFlower(vertices, pose, 0.0F, 0.05F, 0.0F, 0.56F * bloom, age * 0.08F, 1.0F, 0.54F, 0.74F, 0.92F);
            // The ring widens from about 0.25 at the start to 0.76 at full bloom, while its alpha
            // drops from about 0.65 to 0.44.
            renderRing(vertices, pose, 0.18F + bloom * 0.58F, 0.022F, 0.42F, 1.0F, 0.56F, 0.68F * (1.0F - bloom * 0.35F));
            renderEnergyStem(vertices, pose, age, bloom);
            for (int petal = 0; petal < 8; petal++) {
                // Eight evenly spaced petals on a circle that turns 0.12 rad per tick; each later
                // petal sits 0.035 farther out, so radii run from 0.55 to 0.795.
                float angle = age * 0.12F + (Mth.TWO_PI * petal / 8.0F);
                float radius = 0.55F + petal * 0.035F;
                // The 1.7 factor on the height wave makes petals rise and dip by up to 0.24, out
                // of step with their orbit.
                petal(vertices, pose, Mth.cos(angle) * radius, 0.04F + Mth.sin(angle * 1.7F) * 0.24F, Mth.sin(angle) * radius,
                        angle + Mth.HALF_PI, 0.20F, 0.10F, 1.0F, 0.72F, 0.84F, 0.62F);
            }
            return;
        }
        if (!entity.orbiting()) {
            float phase = age * 0.38F;
            // 28 petals strung along negative X: t runs from 0 to 1 over the indices, so the last
            // petal trails 2.25 blocks behind, swirls on a radius grown from 0.16 to 0.78, shrinks
            // in length from 0.24 to 0.18 and fades from alpha 0.78 to about 0.48.
            for (int petalIndex = 0; petalIndex < 28; petalIndex++) {
                float t = petalIndex / 27.0F;
                float angle = phase + petalIndex * 1.73F;
                float radius = 0.16F + t * 0.62F;
                float[] color = FLOWER_COLORS[petalIndex % 2];
                petal(vertices, pose, -t * 2.25F + Mth.cos(angle) * radius, Mth.sin(angle * 1.31F) * radius,
                        Mth.sin(angle) * radius, angle, 0.24F - t * 0.06F, 0.095F,
                        color[0], color[1], color[2], 0.78F * (1.0F - t * 0.38F));
            }
            // This ring stands in the YZ plane at x = -0.68, so it faces along the trail.
            renderVerticalWindRing(vertices, pose, -0.68F, 0.72F, 0.42F, 1.0F, 0.58F, 0.52F);
            return;
        }
        int effectAge = entity.effectAge();
        // Petals hold still for effectAge 28, 29 and 30; outside that window they spin.
        boolean frozen = effectAge >= 28 && effectAge < 31;
        // lastWave raises the spin factor by 0.26 per unit: a value of 2 gives 1.52.
        float acceleration = 1.0F + entity.lastWave() * 0.26F;
        for (int layer = 0; layer < 3; layer++) {
            // Layers 0, 1 and 2 hold 15, 18 and 15 petals on radii 0.82, 1.00 and 1.18, with tilts
            // of -0.55, 0 and 0.55; the middle layer spins the other way.
            int petals = layer == 1 ? 18 : 15;
            float layerRadius = 0.82F + layer * 0.18F;
            float tilt = (layer - 1) * 0.55F;
            for (int index = 0; index < petals; index++) {
                float base = Mth.TWO_PI * index / petals;
                float direction = layer == 1 ? -1.0F : 1.0F;
                // Frozen petals return to their even base angles, snapping the shell into a
                // symmetric pattern.
                float angle = frozen ? base : base + effectAge * 0.22F * acceleration * direction;
                float y = Mth.sin(angle * (layer + 1)) * (0.38F + layer * 0.16F);
                float[] color = FLOWER_COLORS[(index + layer) % 2];
                // Frozen petals point at angle + PI, so their tips aim at the centre; moving
                // petals lie along the orbit tangent plus their layer tilt.
                petal(vertices, pose, Mth.cos(angle) * layerRadius, y, Mth.sin(angle) * layerRadius,
                        frozen ? angle + Mth.PI : angle + Mth.HALF_PI + tilt, 0.22F, 0.085F,
                        color[0], color[1], color[2], frozen ? 0.96F : 0.78F);
            }
        }
        if (effectAge >= 28) {
            // Flash alpha is 0.44 during the freeze, then 1.0 at effectAge 31, falling linearly to
            // 0 at 36; for example 33 gives 0.6, which is scaled by 0.62 below.
            float flash = effectAge < 31 ? 0.44F : Mth.clamp((36.0F - effectAge) / 5.0F, 0.0F, 1.0F);
            renderFlower(vertices, pose, 0.0F, -0.88F, 0.0F, 1.35F, -age * 0.05F, 1.0F, 0.58F, 0.78F, flash * 0.62F);
        }
    }

    /**
     * Flower field over the entity's fieldRadius: for the first 24 ticks flowers grow and a ring
     * spreads, after that a three-layer petal storm circles the field, converges on the centre
     * between ages 96 and 103, and then thins out, scatters and fades until age 140.
     */
    private static void renderBaihua(PetalTechniqueEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float radius = entity.fieldRadius();
        // Formation ramps from 0 to 1 over the first 14 ticks; age 7 gives 0.5.
        float formation = Mth.clamp(age / 14.0F, 0.0F, 1.0F);
        // afterFade stays 1 until age 100, then falls linearly to 0 at 140; age 120 gives 0.5.
        float afterFade = age <= 100.0F ? 1.0F : 1.0F - Mth.clamp((age - 100.0F) / 40.0F, 0.0F, 1.0F);
        renderVineFormation(vertices, pose, radius, age, (age < 24.0F ? formation : 1.0F) * afterFade);
        if (age < 24.0F) {
            for (int flower = 0; flower < 34; flower++) {
                float angle = flower * 2.3999631F;
                // The mod-97 product scatters flowers across the field: flower 3 gives 111 % 97 =
                // 14, so it sits at radius * (0.15 + 0.78 * 14/96), about 0.26 of the radius; the
                // fraction never exceeds 1, which keeps flowers within 0.93 of the radius.
                float distance = radius * 0.15F + radius * 0.78F * ((flower * 37 % 97) / 96.0F);
                // Later flowers start later and grow less: flower 0 reaches full size at formation
                // 0.69, while flower 33 only starts at formation 0.44 and tops out at 1.45 -
                // 33/52, about 0.82.
                float grow = Mth.clamp(formation * 1.45F - flower / 52.0F, 0.0F, 1.0F);
                float sway = Mth.sin(age * 0.09F + flower) * 0.08F;
                float[] color = FLOWER_COLORS[flower % FLOWER_COLORS.length];
                renderFlower(vertices, pose, Mth.cos(angle) * distance, 0.06F + sway, Mth.sin(angle) * distance,
                        (0.24F + (flower % 4) * 0.035F) * grow, angle + sway,
                        color[0], color[1], color[2], 0.88F * grow);
            }
            // The ring spreads from 0.22 of the radius to the full radius as formation completes.
            renderRing(vertices, pose, radius * (0.22F + formation * 0.78F), 0.045F, 0.35F, 1.0F, 0.48F, 0.42F * formation);
            return;
        }
        // The convergence window includes both ends, 96 and 103; convergence reaches 1 at age 100
        // and holds there.
        boolean finalConvergence = age >= 96.0F && age <= 103.0F;
        float convergence = finalConvergence ? Mth.clamp((age - 96.0F) / 4.0F, 0.0F, 1.0F) : 0.0F;
        // Storm alpha stays full through the convergence and only follows afterFade afterward.
        float stormFade = age <= 103.0F ? 1.0F : afterFade;
        // After convergence the storm drops from 108 to 58 petals.
        int petalCount = age <= 103.0F ? 108 : 58;
        for (int index = 0; index < petalCount; index++) {
            // index % 3 spreads petals over three height layers; the middle layer circles the
            // other way.
            int layer = index % 3;
            // The factor of 3 winds the angles three times around the circle across all indices.
            float base = Mth.TWO_PI * index / petalCount * 3.0F;
            float direction = layer == 1 ? -1.0F : 1.0F;
            float wavePulse = 1.0F + entity.lastWave() * 0.055F;
            // Layers turn at 0.075, 0.100 and 0.125 rad per tick, times the wave pulse; during
            // convergence petals hold their base angles.
            float angle = finalConvergence ? base : base + age * (0.075F + layer * 0.025F) * direction * wavePulse;
            // This gives a scattered radial band between 0.22 and 1.0: index 5 yields 215 % 101 =
            // 13, so 0.22 + 0.13 * 0.78 ≈ 0.32.
            float radialBand = 0.22F + ((index * 43 % 101) / 100.0F) * 0.78F;
            // At convergence 1, petals are pulled in to 18% of their band.
            float petalRadius = radius * radialBand * (1.0F - convergence * 0.82F);
            // Heights centre on about 0.32, 1.35 and 3.2 blocks for layers 0, 1 and 2, with wider
            // swings higher up.
            float y = switch (layer) {
                case 0 -> 0.32F + Mth.sin(angle * 2.0F) * 0.22F;
                case 1 -> 1.35F + Mth.sin(angle * 1.4F + index) * 0.75F;
                default -> 3.20F + Mth.sin(angle * 1.7F) * 1.50F;
            };
            if (age > 103.0F) {
                // After convergence each petal is lifted by a fixed offset of 0 to 4.68 taken from
                // its index, then sinks 0.07 per tick, so by age 140 it has dropped 2.59.
                y += ((index * 17) % 40) * 0.12F - (age - 103.0F) * 0.07F;
            }
            float[] color = FLOWER_COLORS[index % FLOWER_COLORS.length];
            // Converging petals point tip-inward (angle + PI); the others follow the orbit
            // tangent, and the top layer uses larger petals.
            petal(vertices, pose, Mth.cos(angle) * petalRadius, y, Mth.sin(angle) * petalRadius,
                    finalConvergence ? angle + Mth.PI : angle + Mth.HALF_PI, layer == 2 ? 0.25F : 0.20F,
                    layer == 2 ? 0.095F : 0.078F, color[0], color[1], color[2],
                    stormFade * (finalConvergence ? 0.96F : 0.72F));
        }
        renderRing(vertices, pose, radius * 0.98F, 0.055F, 0.38F, 1.0F, 0.52F, 0.58F * stormFade);
        renderRing(vertices, pose, radius * 0.56F, 0.035F, 1.0F, 0.48F, 0.72F, 0.42F * stormFade);
        if (finalConvergence) {
            // The centre flower grows from 0.72 to 0.98 of the radius and brightens from alpha
            // 0.22 to 0.68 as convergence completes.
            renderFlower(vertices, pose, 0.0F, 0.10F, 0.0F, radius * (0.72F + convergence * 0.26F),
                    -age * 0.018F, 1.0F, 0.70F, 0.86F, 0.22F + convergence * 0.46F);
        }
    }

    /**
     * 18 radial branches, each drawn as an inner stem plus a thinner, bent outer tip; the tip
     * starts at 0.54 of the end while the stem reaches 0.58, so the two overlap.
     */
    private static void renderVineFormation(VertexConsumer vertices, Matrix4f pose, float radius, float age, float alpha) {
        // Skips all 144 vertices once the vines are effectively invisible.
        if (alpha <= 0.001F) return;
        for (int branch = 0; branch < 18; branch++) {
            float angle = Mth.TWO_PI * branch / 18.0F + Mth.sin(branch * 1.7F) * 0.16F;
            float start = radius * 0.08F;
            // Branch reach cycles through 0.62, 0.695, 0.77, 0.845 and 0.92 of the radius.
            float end = radius * (0.62F + (branch % 5) * 0.075F);
            // bend sways slowly with age and turns only the outer segment.
            float bend = Mth.sin(branch * 2.31F + age * 0.015F) * 0.16F;
            vineSegment(vertices, pose, angle, start, end * 0.58F, 0.035F, 0.22F, 0.96F, 0.40F, alpha * 0.65F);
            vineSegment(vertices, pose, angle + bend, end * 0.54F, end, 0.022F, 0.35F, 1.0F, 0.52F, alpha * 0.52F);
        }
    }

    /**
     * Five petals set 0.42 of the radius out from the centre, each 0.82 of the radius long and
     * 0.34 half-wide, plus a fixed-colour diamond core lifted 0.012 above them.
     */
    private static void renderFlower(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                     float radius, float rotation, float red, float green, float blue, float alpha) {
        for (int petalIndex = 0; petalIndex < 5; petalIndex++) {
            float angle = rotation + Mth.TWO_PI * petalIndex / 5.0F;
            petal(vertices, pose, x + Mth.cos(angle) * radius * 0.42F, y, z + Mth.sin(angle) * radius * 0.42F,
                    angle, radius * 0.82F, radius * 0.34F, red, green, blue, alpha);
        }
        diamond(vertices, pose, x, y + 0.012F, z, radius * 0.23F, radius * 0.23F, 1.0F, 0.82F, 0.26F, alpha);
    }

    /**
     * One quad per petal: a faded base 0.34 of the length behind the point (alpha * 0.52), a side
     * point, a brightened tip 0.72 of the length out along angle, and the other side; side points
     * use the XZ perpendicular (-sin, cos) and are raised or lowered by 0.16 of the half-width,
     * which gives a slight twist.
     */
    private static void petal(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                              float angle, float length, float halfWidth,
                              float red, float green, float blue, float alpha) {
        float radialX = Mth.cos(angle);
        float radialZ = Mth.sin(angle);
        float sideX = -radialZ;
        glowVertex(vertices, pose, x - radialX * length * 0.34F, y, z - radialZ * length * 0.34F,
                red, green, blue, alpha * 0.52F);
        glowVertex(vertices, pose, x + sideX * halfWidth, y + halfWidth * 0.16F, z + radialX * halfWidth,
                red, green, blue, alpha);
        // The tip colour forces red to 1 and lifts green and blue, capping both at 1.
        glowVertex(vertices, pose, x + radialX * length * 0.72F, y, z + radialZ * length * 0.72F,
                1.0F, Math.min(1.0F, green + 0.18F), Math.min(1.0F, blue + 0.14F), alpha);
        glowVertex(vertices, pose, x - sideX * halfWidth, y - halfWidth * 0.16F, z - radialX * halfWidth,
                red, green, blue, alpha);
    }

    private static void diamond(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                float radiusX, float radiusZ, float red, float green, float blue, float alpha) {
        glowVertex(vertices, pose, x - radiusX, y, z, red, green, blue, alpha);
        glowVertex(vertices, pose, x, y, z + radiusZ, red, green, blue, alpha);
        glowVertex(vertices, pose, x + radiusX, y, z, red, green, blue, alpha);
        glowVertex(vertices, pose, x, y, z - radiusZ, red, green, blue, alpha);
    }

    /**
     * A flat ring just above the ground at y 0.015, built from 64 quads between radius - halfWidth
     * and radius + halfWidth.
     */
    private static void renderRing(VertexConsumer vertices, Matrix4f pose, float radius, float halfWidth,
                                   float red, float green, float blue, float alpha) {
        for (int segment = 0; segment < 64; segment++) {
            float a0 = Mth.TWO_PI * segment / 64.0F;
            float a1 = Mth.TWO_PI * (segment + 1) / 64.0F;
            glowVertex(vertices, pose, Mth.cos(a0) * (radius - halfWidth), 0.015F, Mth.sin(a0) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.cos(a1) * (radius - halfWidth), 0.015F, Mth.sin(a1) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.cos(a1) * (radius + halfWidth), 0.015F, Mth.sin(a1) * (radius + halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.cos(a0) * (radius + halfWidth), 0.015F, Mth.sin(a0) * (radius + halfWidth), red, green, blue, alpha);
        }
    }

    /**
     * The same ring shape as renderRing but in the YZ plane at a fixed x, with 48 segments and a
     * fixed half-width of 0.025.
     */
    private static void renderVerticalWindRing(VertexConsumer vertices, Matrix4f pose, float x, float radius,
                                               float red, float green, float blue, float alpha) {
        for (int segment = 0; segment < 48; segment++) {
            float a0 = Mth.TWO_PI * segment / 48.0F;
            float a1 = Mth.TWO_PI * (segment + 1) / 48.0F;
            float halfWidth = 0.025F;
            glowVertex(vertices, pose, x, Mth.cos(a0) * (radius - halfWidth), Mth.sin(a0) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, x, Mth.cos(a1) * (radius - halfWidth), Mth.sin(a1) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, x, Mth.cos(a1) * (radius + halfWidth), Mth.sin(a1) * (radius + halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, x, Mth.cos(a0) * (radius + halfWidth), Mth.sin(a0) * (radius + halfWidth), red, green, blue, alpha);
        }
    }

    /**
     * A helix of 16 quads rising from y -0.72 to 0 and turning 0.42 rad per segment; bloom widens
     * its radius from 0.07 to 0.095. Width is offset along X only, and the right edge is lighter
     * and more transparent than the left.
     */
    private static void renderEnergyStem(VertexConsumer vertices, Matrix4f pose, float age, float bloom) {
        for (int segment = 0; segment < 16; segment++) {
            float y0 = -0.72F + segment * 0.045F;
            float y1 = -0.72F + (segment + 1) * 0.045F;
            float a0 = age * 0.12F + segment * 0.42F;
            float a1 = age * 0.12F + (segment + 1) * 0.42F;
            float r = 0.07F + bloom * 0.025F;
            float width = 0.018F;
            glowVertex(vertices, pose, Mth.cos(a0) * r - width, y0, Mth.sin(a0) * r, 0.34F, 1.0F, 0.48F, 0.62F);
            glowVertex(vertices, pose, Mth.cos(a1) * r - width, y1, Mth.sin(a1) * r, 0.34F, 1.0F, 0.48F, 0.62F);
            glowVertex(vertices, pose, Mth.cos(a1) * r + width, y1, Mth.sin(a1) * r, 0.52F, 1.0F, 0.62F, 0.42F);
            glowVertex(vertices, pose, Mth.cos(a0) * r + width, y0, Mth.sin(a0) * r, 0.52F, 1.0F, 0.62F, 0.42F);
        }
    }

    /**
     * A radial strip from start to end along angle, flat at y 0.01, with alpha tapering to 40% at
     * the far end.
     */
    private static void vineSegment(VertexConsumer vertices, Matrix4f pose, float angle,
                                    float start, float end, float halfWidth,
                                    float red, float green, float blue, float alpha) {
        float sideX = -Mth.sin(angle) * halfWidth;
        float sideZ = Mth.cos(angle) * halfWidth;
        float sx = Mth.cos(angle) * start;
        float sz = Mth.sin(angle) * start;
        float ex = Mth.cos(angle) * end;
        float ez = Mth.sin(angle) * end;
        glowVertex(vertices, pose, sx - sideX, 0.01F, sz - sideZ, red, green, blue, alpha);
        glowVertex(vertices, pose, ex - sideX, 0.01F, ez - sideZ, red, green, blue, alpha * 0.40F);
        glowVertex(vertices, pose, ex + sideX, 0.01F, ez + sideZ, red, green, blue, alpha * 0.40F);
        glowVertex(vertices, pose, sx + sideX, 0.01F, sz + sideZ, red, green, blue, alpha);
    }

    /**
     * Every vertex uses the texture's centre UV, no overlay, full block and sky light so colours
     * glow regardless of world lighting, and an upward normal.
     */
    private static void glowVertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                   float red, float green, float blue, float alpha) {
        vertices.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(PetalTechniqueEntity entity) {
        return WHITE_TEXTURE;
    }
}
