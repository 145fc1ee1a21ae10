/*
 * Draws the black flame domain as glowing geometry that is rebuilt each frame around the entity
 * origin, with no shadow. render works out a radius, an animation time and a breathing pulse. It
 * then fills one translucent emissive buffer with two perforated sphere shells, three flat rings
 * on the ground and a circle of flame tongues. Every shape ends up as quads passed through quad
 * and vertex, which give each vertex full-bright light, a fixed upward normal and a plain white
 * texture, so colour and alpha come only from the vertex colour.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.BlackFlameDomainEntity;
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

public final class BlackFlameDomainRenderer extends EntityRenderer<BlackFlameDomainEntity> {
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    public BlackFlameDomainRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
            BlackFlameDomainEntity domain,
            float yaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        // The 0.35 floor keeps the shapes visible when visualRadius is tiny or zero. pulse stays
        // between 0.88 and 1.0, because the two sine terms add at most ±0.06 to 0.94.
        float radius = Math.max(0.35F, domain.visualRadius(partialTick));
        float time = domain.tickCount + partialTick;
        float pulse = 0.94F
                + Mth.sin(time * 0.21F) * 0.035F
                + Mth.sin(time * 0.071F) * 0.025F;

        Matrix4f pose = poseStack.last().pose();
        // All layers share this one buffer, so they are drawn with the same render type and
        // texture.
        VertexConsumer consumer = buffer.getBuffer(FLAME_RENDER_TYPE);

        // The outer shell uses phaseOffset 0. The inner shell runs time backwards at 0.73 speed
        // and uses phaseOffset 3, so its holes and drift differ from the outer shell's.
        renderBrokenSphere(consumer, pose, radius * pulse, time, 0.12F, 0.009F, 0.22F, 0.20F, 0);
        renderBrokenSphere(consumer, pose, radius * (0.965F - pulse * 0.012F), -time * 0.73F,
                0.50F, 0.040F, 0.86F, 0.28F, 3);
        // These three rings sit at slightly different heights: an outer band at 0.91 to 1.015 of
        // the radius, a middle band turning the opposite way, and an inner band near the centre.
        renderGroundRing(consumer, pose, radius * 0.91F, radius * 1.015F, 0.026F,
                time * 0.020F, 0.48F, 0.025F, 0.82F, 0.44F);
        renderGroundRing(consumer, pose, radius * 0.55F, radius * 0.59F, 0.032F,
                -time * 0.031F, 0.22F, 0.010F, 0.38F, 0.20F);
        renderGroundRing(consumer, pose, radius * 0.16F, radius * 0.25F, 0.038F,
                time * 0.046F, 0.66F, 0.045F, 0.96F, 0.36F);
        renderBoundaryFlames(consumer, pose, radius, time);

        // The parent gets full-bright light 0xF000F0 instead of packedLight, matching the light
        // given to the drawn vertices.
        super.render(domain, yaw, partialTick, poseStack, buffer, 0xF000F0);
    }

    /**
     * Tiles a sphere into latitude-by-longitude cells and skips some of them to leave holes. phase
     * advances once per 10 units of time and goes negative when time is negative; floorMod keeps
     * hash within 0 to 16 either way.
     */
    private static void renderBrokenSphere(
            VertexConsumer consumer,
            Matrix4f pose,
            float radius,
            float time,
            float red,
            float green,
            float blue,
            float alpha,
            int phaseOffset
    ) {
        int phase = Mth.floor(time * 0.10F);
        // Segment counts grow with the radius within fixed bounds. Radius 30 gives ceil(24.6)=25
        // longitudes and ceil(12.3)=13 latitudes, while radius 5 is raised to the minimums of 16
        // and 8.
        int longitudeSteps = Mth.clamp(Mth.ceil(radius * 0.82F), MIN_LONGITUDE_SEGMENTS, MAX_LONGITUDE_SEGMENTS);
        int latitudeSteps = Mth.clamp(Mth.ceil(radius * 0.41F), MIN_LATITUDE_SEGMENTS, MAX_LATITUDE_SEGMENTS);
        for (int latitude = 0; latitude < latitudeSteps; latitude++) {
            float v0 = latitude / (float) latitudeSteps;
            float v1 = (latitude + 1) / (float) latitudeSteps;
            // Pitch runs from -π/2 at the bottom pole to π/2 at the top.
            float pitch0 = -Mth.HALF_PI + v0 * Mth.PI;
            float pitch1 = -Mth.HALF_PI + v1 * Mth.PI;
            for (int longitude = 0; longitude < longitudeSteps; longitude++) {
                // Skipping hash values 0, 5, 11 and 16 drops 4 of the 17 residues, roughly a
                // quarter of the cells. The holes jump to other cells whenever phase changes.
                int hash = Math.floorMod(longitude * 11 + latitude * 17 + phase + phaseOffset, 17);
                if (hash == 0 || hash == 5 || hash == 11 || hash == 16) {
                    continue;
                }
                // The whole shell spins slowly about the vertical axis, at 0.0035 radians per unit
                // of time.
                float yaw0 = longitude * Mth.TWO_PI / longitudeSteps + time * 0.0035F;
                float yaw1 = (longitude + 1) * Mth.TWO_PI / longitudeSteps + time * 0.0035F;
                // A cell's waviness1 equals waviness0 of the next cell in the same row, so
                // neighbours in a row meet on their shared edge while the radius wobbles by up to
                // 1.2%.
                float waviness0 = 1.0F + Mth.sin(longitude * 1.7F + latitude * 0.8F + time * 0.11F) * 0.012F;
                float waviness1 = 1.0F + Mth.sin((longitude + 1) * 1.7F + latitude * 0.8F + time * 0.11F) * 0.012F;

                Point p00 = spherePoint(radius * waviness0, pitch0, yaw0);
                Point p10 = spherePoint(radius * waviness1, pitch0, yaw1);
                Point p11 = spherePoint(radius * waviness1, pitch1, yaw1);
                Point p01 = spherePoint(radius * waviness0, pitch1, yaw0);
                // flicker ranges from 0.52 to 1.0 and scales only the alpha.
                float flicker = 0.76F + 0.24F * Mth.sin(
                        time * 0.19F + longitude * 0.83F - latitude * 0.57F
                );
                quad(consumer, pose, p00, p10, p11, p01, red, green, blue, alpha * flicker);
            }
        }
    }

    /**
     * Converts pitch and yaw into a point on an origin-centred sphere with y up. At pitch ±π/2 the
     * horizontal ring shrinks to zero, which gives the poles.
     */
    private static Point spherePoint(float radius, float pitch, float yaw) {
        float ringRadius = Mth.cos(pitch) * radius;
        return new Point(
                Mth.cos(yaw) * ringRadius,
                Mth.sin(pitch) * radius,
                Mth.sin(yaw) * ringRadius
        );
    }

    private static void renderGroundRing(
            VertexConsumer consumer,
            Matrix4f pose,
            float innerRadius,
            float outerRadius,
            float y,
            float phase,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // The segment count is ceil(outerRadius*1.25) clamped to 36..72, so an outer radius of 40
        // gives 50 segments. Where (segment + floor(phase*7)) mod 11 equals 3 a segment is
        // skipped, giving a gap that moves as phase follows time. floorMod also handles the
        // negative phase of the middle ring.
        int segments = Mth.clamp(Mth.ceil(outerRadius * 1.25F), 36, 72);
        for (int segment = 0; segment < segments; segment++) {
            if (Math.floorMod(segment + Mth.floor(phase * 7.0F), 11) == 3) {
                continue;
            }
            float angle0 = segment * Mth.TWO_PI / segments + phase;
            float angle1 = (segment + 1) * Mth.TWO_PI / segments + phase;
            // Each segment is a flat quad at height y that joins the inner and outer circles
            // between angle0 and angle1.
            Point inner0 = new Point(Mth.cos(angle0) * innerRadius, y, Mth.sin(angle0) * innerRadius);
            Point outer0 = new Point(Mth.cos(angle0) * outerRadius, y, Mth.sin(angle0) * outerRadius);
            Point outer1 = new Point(Mth.cos(angle1) * outerRadius, y, Mth.sin(angle1) * outerRadius);
            Point inner1 = new Point(Mth.cos(angle1) * innerRadius, y, Mth.sin(angle1) * innerRadius);
            quad(consumer, pose, inner0, outer0, outer1, inner1, red, green, blue, alpha);
        }
    }

    private static void renderBoundaryFlames(
            VertexConsumer consumer,
            Matrix4f pose,
            float radius,
            float time
    ) {
        // The tongue count is ceil(radius*0.92) clamped to 12..44, so radius 20 gives
        // ceil(18.4)=19 tongues. Each angle is jittered by up to ±0.10 radians.
        int tongues = Mth.clamp(Mth.ceil(radius * 0.92F), 12, 44);
        for (int tongue = 0; tongue < tongues; tongue++) {
            float angle = tongue * Mth.TWO_PI / tongues
                    + Mth.sin(time * 0.018F + tongue * 1.31F) * 0.10F;
            // wave lies in 0..1 and drives each tongue's height, inward lean and alpha together.
            // The tongue*2.17 term puts neighbouring tongues out of step.
            float wave = 0.5F + 0.5F * Mth.sin(time * 0.24F + tongue * 2.17F);
            // For radius 20 the clamped base height is 1.1, which the wave scales to between 0.748
            // and 1.43; baseWidth is 0.44.
            float height = Mth.clamp(radius * 0.055F, 0.42F, 1.85F) * (0.68F + wave * 0.62F);
            float baseWidth = Mth.clamp(radius * 0.022F, 0.12F, 0.68F);
            float base = radius * (0.91F + Mth.sin(tongue * 3.19F + time * 0.07F) * 0.025F);

            // The tangent is perpendicular to the radial direction in the ground plane, so
            // baseLeft and baseRight sit baseWidth to either side of the ring.
            float tangentX = -Mth.sin(angle);
            float tangentZ = Mth.cos(angle);
            float radialX = Mth.cos(angle);
            float radialZ = Mth.sin(angle);
            Point baseLeft = new Point(
                    radialX * base - tangentX * baseWidth,
                    0.03F,
                    radialZ * base - tangentZ * baseWidth
            );
            Point baseRight = new Point(
                    radialX * base + tangentX * baseWidth,
                    0.03F,
                    radialZ * base + tangentZ * baseWidth
            );
            // The tip sits inward of the base by 0.6 to 1.4 times baseWidth, so tongues lean
            // toward the centre. It narrows to a tenth of the base width, and tipRight is a little
            // lower to give a slanted top.
            float tipRadius = base - baseWidth * (0.60F + wave * 0.80F);
            Point tipLeft = new Point(
                    radialX * tipRadius - tangentX * baseWidth * 0.10F,
                    height,
                    radialZ * tipRadius - tangentZ * baseWidth * 0.10F
            );
            Point tipRight = new Point(
                    radialX * tipRadius + tangentX * baseWidth * 0.10F,
                    height * 0.93F,
                    radialZ * tipRadius + tangentZ * baseWidth * 0.10F
            );
            float alpha = 0.34F + wave * 0.22F;
            quad(consumer, pose, baseLeft, baseRight, tipRight, tipLeft,
                    0.58F, 0.025F, 0.93F, alpha);

            // The dark core strip runs along the radial direction rather than the tangent. Passing
            // coreTip twice gives a quad with two coincident vertices, which draws as a triangle.
            Point innerEdge0 = new Point(
                    radialX * (base - baseWidth), 0.035F, radialZ * (base - baseWidth)
            );
            Point innerEdge1 = new Point(
                    radialX * (base + baseWidth), 0.035F, radialZ * (base + baseWidth)
            );
            Point coreTip = new Point(radialX * tipRadius, height * 0.91F, radialZ * tipRadius);
            quad(consumer, pose, innerEdge0, innerEdge1, coreTip, coreTip,
                    0.18F, 0.006F, 0.30F, alpha * 0.74F);
        }
    }

    /**
     * Emits the four points in the given order, with UVs covering the whole texture, so callers
     * must pass the corners in order around the quad.
     */
    private static void quad(
            VertexConsumer consumer,
            Matrix4f pose,
            Point p0,
            Point p1,
            Point p2,
            Point p3,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        vertex(consumer, pose, p0, 0.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, pose, p1, 1.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, pose, p2, 1.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, pose, p3, 0.0F, 1.0F, red, green, blue, alpha);
    }

    /**
     * Light is fixed at full brightness and the normal always points straight up, whichever way
     * the surface faces.
     */
    private static void vertex(
            VertexConsumer consumer,
            Matrix4f pose,
            Point point,
            float u,
            float v,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        consumer.addVertex(pose, point.x, point.y, point.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(BlackFlameDomainEntity entity) {
        return WHITE_TEXTURE;
    }

    private record Point(float x, float y, float z) {
    }
    /**
     * This field must stay declared after WHITE_TEXTURE, because static initializers run in
     * textual order.
     */
    private static final RenderType FLAME_RENDER_TYPE =
            RenderType.entityTranslucentEmissive(WHITE_TEXTURE);
    private static final int MIN_LONGITUDE_SEGMENTS = 16;
    private static final int MAX_LONGITUDE_SEGMENTS = 36;
    private static final int MIN_LATITUDE_SEGMENTS = 8;
    private static final int MAX_LATITUDE_SEGMENTS = 18;
}
