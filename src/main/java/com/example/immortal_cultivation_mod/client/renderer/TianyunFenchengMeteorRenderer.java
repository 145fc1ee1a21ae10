/*
 * Draws the meteor spell entity in one of two phases, picked each frame by entity.impacted().
 * Before impact it draws a pulsing warning marker at the target height, then a spinning rock
 * sphere with glowing shells and an upward fire tail. After impact it draws only a fading ring and
 * a crack pattern at the entity's own position. Every helper builds its quads by hand from the
 * current pose matrix. The glow shapes all take their buffer from SpellGlowBuffers.get, so they
 * are only drawn while the support scope opened in render is still open.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class TianyunFenchengMeteorRenderer extends EntityRenderer<TianyunFenchengMeteorEntity> {
    /**
     * Texture for the two translucent glow shells around the rock.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * Texture for the rock sphere, also reported as the entity's texture.
     */
    private static final ResourceLocation MAGMA_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/magma.png");

    public TianyunFenchengMeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius stops the base renderer from drawing a ground shadow under the meteor.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(TianyunFenchengMeteorEntity entity, float yaw, float tickDelta, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The scope's flag is true only when SpellRibbonRenderer.spell(entity) is non-null.
        // Try-with-resources closes the scope even if drawing throws, and every glow helper below
        // runs inside it.
        try (SpellGlowBuffers.SupportScope ignored = SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            // Adding the partial tick gives a fractional age, so spin, pulses and growth move
            // smoothly between ticks.
            float age = entity.tickCount + tickDelta;
            // After impact only the aftermath is drawn. Before impact the warning is drawn first
            // and the meteor second.
            if (entity.impacted()) {
                renderAftermath(entity, poseStack, bufferSource);
            } else {
                renderWarning(entity, age, tickDelta, poseStack, bufferSource);
                renderMeteor(entity, age, poseStack, bufferSource);
            }
            // The base renderer is called last, while the scope is still open.
            super.render(entity, yaw, tickDelta, poseStack, bufferSource, packedLight);
        }
    }

    private static void renderMeteor(TianyunFenchengMeteorEntity entity, float age, PoseStack poseStack, MultiBufferSource buffers) {
        // Grows the meteor in over about ten ticks, with a floor so it is never invisible. At age
        // 0, (0+1)/10 = 0.1 clamps to 0.18; at age 4 the value is 0.5; from age 9 on it is 1.
        float formation = Mth.clamp((age + 1.0F) / 10.0F, 0.18F, 1.0F);
        // For example, a meteorRadius of 4 at full formation gives a drawn radius of 4 × 1 × 0.45
        // = 1.8.
        float radius = entity.meteorRadius() * formation * 0.45F;
        // The shell alpha swings between 0.86 and 1.0.
        float pulse = 0.93F + Mth.sin(age * 0.82F) * 0.07F;

        // The spin and tilt are pushed separately so they turn only the sphere layers. The tail is
        // drawn in its own unrotated push, so its axis stays on local +Y.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 4.8F));
        poseStack.mulPose(Axis.XP.rotationDegrees(13.0F + Mth.sin(age * 0.08F) * 7.0F));
        renderRockSphere(poseStack, buffers, radius, age);
        // The red shell sits just outside the rock and the orange shell sits just inside it. Both
        // are scaled by the same pulse.
        renderSphere(poseStack, buffers, WHITE_TEXTURE, radius * 1.055F, 1.0F, 0.16F, 0.015F, 0.19F * pulse);
        renderSphere(poseStack, buffers, WHITE_TEXTURE, radius * 0.92F, 1.0F, 0.64F, 0.12F, 0.11F * pulse);
        poseStack.popPose();

        poseStack.pushPose();
        renderFireTail(poseStack, buffers, radius, age);
        poseStack.popPose();
    }

    private static void renderWarning(TianyunFenchengMeteorEntity entity, float age, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        // Nothing is drawn until the warning start tick is reached.
        if (age < entity.warningStartTick()) {
            return;
        }
        // The same interpolated Y the entity is drawn at is used, so the disc stays fixed at
        // targetY in the world. The extra 0.045 lifts it just above the ground. For example, an
        // entity at y 100 with target 64 gives 64 − 100 + 0.045 = −35.955.
        float currentY = (float) Mth.lerp(partialTick, entity.yo, entity.getY());
        float relativeGroundY = (float) entity.targetY() - currentY + 0.045F;
        // Progress runs from 0 at warningStartTick to 1 at impactTick. Math.max(1, …) keeps the
        // divisor non-zero when the two ticks are equal. For example, with start 20, impact 60 and
        // age 40, progress is 20 / 40 = 0.5.
        float warningProgress = Mth.clamp((age - entity.warningStartTick()) / Math.max(1.0F, entity.impactTick() - entity.warningStartTick()), 0.0F, 1.0F);
        float pulse = 0.78F + 0.22F * Mth.sin(age * 1.45F);
        float radius = entity.blastRadius();

        poseStack.pushPose();
        poseStack.translate(0.0, relativeGroundY, 0.0);
        renderDisc(poseStack, buffers, radius, 0.95F, 0.025F, 0.0F, (0.07F + warningProgress * 0.08F) * pulse);
        renderRing(poseStack, buffers, radius, 0.17F, 1.0F, 0.16F, 0.015F, 0.88F * pulse);
        renderRing(poseStack, buffers, radius * 0.72F, 0.075F, 1.0F, 0.44F, 0.04F, 0.58F * pulse);
        // The innermost ring grows from 0.24 to 0.46 of the blast radius as progress goes from 0
        // to 1.
        renderRing(poseStack, buffers, radius * (0.24F + 0.22F * warningProgress), 0.09F, 1.0F, 0.78F, 0.18F, 0.74F * pulse);
        renderRadials(poseStack, buffers, radius, age, 1.0F, 0.21F, 0.02F, 0.62F * pulse);
        // The column rises from the ground back toward the meteor, with its height clamped to
        // 14–38 blocks. A gap of 35.955 is used as is, while a gap of 5 is raised to 14. Its alpha
        // climbs from 0.032 to 0.058 as progress grows.
        renderSkyColumn(poseStack, buffers, radius * 0.88F, Math.min(38.0F, Math.max(14.0F, -relativeGroundY)), 1.0F, 0.035F, 0.0F, 0.032F + warningProgress * 0.026F);
        poseStack.popPose();
    }

    private static void renderAftermath(TianyunFenchengMeteorEntity entity, PoseStack poseStack, MultiBufferSource buffers) {
        // A fully charged impact fades over 220 ticks and any other impact over 120. For example,
        // an impactAge of 60 on an uncharged impact gives fade = 1 − 0.5 = 0.5, and the fade
        // reaches 0 from tick 120 on.
        int lifetime = entity.fullyCharged() ? 220 : 120;
        float fade = 1.0F - Mth.clamp((float) entity.impactAge() / lifetime, 0.0F, 1.0F);
        // The pulse uses the whole tickCount with no partial tick and ranges from 0.56 to 1.0.
        float pulse = 0.78F + Mth.sin(entity.tickCount * 0.36F) * 0.22F;
        float radius = entity.blastRadius();

        poseStack.pushPose();
        // The aftermath is drawn relative to the entity origin, not to targetY.
        poseStack.translate(0.0, 0.06, 0.0);
        renderRing(poseStack, buffers, radius * 0.88F, 0.08F, 0.95F, 0.08F, 0.0F, 0.36F * fade * pulse);
        // The entity id seeds the crack layout, so each meteor gets its own pattern and that
        // pattern stays the same from frame to frame.
        renderCracks(poseStack, buffers, radius, entity.getId(), 1.0F, 0.12F, 0.0F, 0.82F * fade * pulse);
        poseStack.popPose();
    }

    /**
     * Builds a 12 × 24 latitude-longitude grid of quads with the cutout no-cull render type.
     * rockVertex doubles the UVs, so the magma texture tiles twice in each direction.
     */
    private static void renderRockSphere(PoseStack poseStack, MultiBufferSource buffers, float radius, float age) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(MAGMA_TEXTURE));
        int longitudes = 24;
        int latitudes = 12;
        for (int latitude = 0; latitude < latitudes; latitude++) {
            // Latitudes run from −π/2 to π/2 and longitudes from 0 to 2π. Each quad emits its
            // corners in the order (lat0, lon0), (lat1, lon0), (lat1, lon1), (lat0, lon1).
            float lat0 = -(float) Math.PI / 2.0F + (float) Math.PI * latitude / latitudes;
            float lat1 = -(float) Math.PI / 2.0F + (float) Math.PI * (latitude + 1) / latitudes;
            float v0 = latitude / (float) latitudes;
            float v1 = (latitude + 1) / (float) latitudes;
            for (int longitude = 0; longitude < longitudes; longitude++) {
                float lon0 = (float) Math.PI * 2.0F * longitude / longitudes;
                float lon1 = (float) Math.PI * 2.0F * (longitude + 1) / longitudes;
                float u0 = longitude / (float) longitudes;
                float u1 = (longitude + 1) / (float) longitudes;
                rockVertex(vertices, matrix, radius, lat0, lon0, u0, v0, age);
                rockVertex(vertices, matrix, radius, lat1, lon0, u0, v1, age);
                rockVertex(vertices, matrix, radius, lat1, lon1, u1, v1, age);
                rockVertex(vertices, matrix, radius, lat0, lon1, u1, v0, age);
            }
        }
    }

    private static void rockVertex(VertexConsumer vertices, Matrix4f matrix, float radius, float latitude, float longitude, float u, float v, float age) {
        float cosLatitude = Mth.cos(latitude);
        float nx = cosLatitude * Mth.cos(longitude);
        float ny = Mth.sin(latitude);
        float nz = cosLatitude * Mth.sin(longitude);
        // Scales the radius by between 0.82 and 1.0 in a pattern that drifts slowly with age,
        // which makes the surface look lumpy. The normal stays that of the smooth sphere.
        float roughness = 0.91F + 0.09F * Mth.sin(longitude * 5.0F + latitude * 7.0F + age * 0.025F);
        // 15_728_880 is the packed full-bright light value, so the rock ignores world lighting.
        vertices.addVertex(matrix, nx * radius * roughness, ny * radius * roughness, nz * radius * roughness)
                .setColor(1.0F, 0.58F, 0.35F, 1.0F)
                .setUv(u * 2.0F, v * 2.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15_728_880)
                .setNormal(nx, ny, nz);
    }

    /**
     * Draws a smooth 10 × 20 sphere in one flat colour and alpha, using the translucent emissive
     * render type, with no roughness.
     */
    private static void renderSphere(PoseStack poseStack, MultiBufferSource buffers, ResourceLocation texture, float radius, float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        int longitudes = 20;
        int latitudes = 10;
        for (int latitude = 0; latitude < latitudes; latitude++) {
            float lat0 = -(float) Math.PI / 2.0F + (float) Math.PI * latitude / latitudes;
            float lat1 = -(float) Math.PI / 2.0F + (float) Math.PI * (latitude + 1) / latitudes;
            for (int longitude = 0; longitude < longitudes; longitude++) {
                float lon0 = (float) Math.PI * 2.0F * longitude / longitudes;
                float lon1 = (float) Math.PI * 2.0F * (longitude + 1) / longitudes;
                sphereVertex(vertices, matrix, radius, lat0, lon0, longitude / (float) longitudes, latitude / (float) latitudes, red, green, blue, alpha);
                sphereVertex(vertices, matrix, radius, lat1, lon0, longitude / (float) longitudes, (latitude + 1) / (float) latitudes, red, green, blue, alpha);
                sphereVertex(vertices, matrix, radius, lat1, lon1, (longitude + 1) / (float) longitudes, (latitude + 1) / (float) latitudes, red, green, blue, alpha);
                sphereVertex(vertices, matrix, radius, lat0, lon1, (longitude + 1) / (float) longitudes, latitude / (float) latitudes, red, green, blue, alpha);
            }
        }
    }

    private static void sphereVertex(VertexConsumer vertices, Matrix4f matrix, float radius, float latitude, float longitude, float u, float v, float red, float green, float blue, float alpha) {
        float cosLatitude = Mth.cos(latitude);
        float nx = cosLatitude * Mth.cos(longitude);
        float ny = Mth.sin(latitude);
        float nz = cosLatitude * Mth.sin(longitude);
        vertices.addVertex(matrix, nx * radius, ny * radius, nz * radius)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15_728_880)
                .setNormal(nx, ny, nz);
    }

    private static void renderFireTail(PoseStack poseStack, MultiBufferSource buffers, float radius, float age) {
        // The tail alpha swings between 0.68 and 1.0 of its base value.
        float pulse = 0.84F + 0.16F * Mth.sin(age * 0.9F);
        // The outer red cone is wider and longer, and the inner yellow cone is narrower and
        // shorter. Both scale with the current meteor radius.
        renderCone(poseStack, buffers, radius * 0.80F, radius * 5.2F, 1.0F, 0.08F, 0.0F, 0.18F * pulse);
        renderCone(poseStack, buffers, radius * 0.46F, radius * 3.8F, 1.0F, 0.68F, 0.08F, 0.24F * pulse);
    }

    /**
     * Draws an open, capless truncated cone. The base ring sits at 0.2 × baseRadius up, and the
     * tip ring is 8% as wide at the given height, with alpha 0 so the tail fades out toward its
     * end.
     */
    private static void renderCone(PoseStack poseStack, MultiBufferSource buffers, float baseRadius, float height, float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffers);
        int segments = 24;
        for (int segment = 0; segment < segments; segment++) {
            float a0 = (float) Math.PI * 2.0F * segment / segments;
            float a1 = (float) Math.PI * 2.0F * (segment + 1) / segments;
            vertex(vertices, matrix, Mth.cos(a0) * baseRadius, baseRadius * 0.20F, Mth.sin(a0) * baseRadius, red, green, blue, alpha);
            vertex(vertices, matrix, Mth.cos(a1) * baseRadius, baseRadius * 0.20F, Mth.sin(a1) * baseRadius, red, green, blue, alpha);
            vertex(vertices, matrix, Mth.cos(a1) * baseRadius * 0.08F, height, Mth.sin(a1) * baseRadius * 0.08F, red, green, blue, 0.0F);
            vertex(vertices, matrix, Mth.cos(a0) * baseRadius * 0.08F, height, Mth.sin(a0) * baseRadius * 0.08F, red, green, blue, 0.0F);
        }
    }

    private static void renderDisc(PoseStack poseStack, MultiBufferSource buffers, float radius, float red, float green, float blue, float alpha) {
        // A disc is a flat ring whose inner radius is zero.
        renderFlatRing(poseStack, buffers, 0.0F, radius, red, green, blue, alpha, 64);
    }

    private static void renderRing(PoseStack poseStack, MultiBufferSource buffers, float radius, float halfWidth, float red, float green, float blue, float alpha) {
        // Clamping the inner radius at 0 means a half-width larger than the radius gives a filled
        // disc rather than a reversed ring.
        renderFlatRing(poseStack, buffers, Math.max(0.0F, radius - halfWidth), radius + halfWidth, red, green, blue, alpha, 64);
    }

    /**
     * Builds an annulus in the local y = 0 plane as one quad per segment, from the inner to the
     * outer radius.
     */
    private static void renderFlatRing(PoseStack poseStack, MultiBufferSource buffers, float inner, float outer, float red, float green, float blue, float alpha, int segments) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffers);
        for (int segment = 0; segment < segments; segment++) {
            float a0 = (float) Math.PI * 2.0F * segment / segments;
            float a1 = (float) Math.PI * 2.0F * (segment + 1) / segments;
            vertex(vertices, matrix, Mth.cos(a0) * inner, 0.0F, Mth.sin(a0) * inner, red, green, blue, alpha);
            vertex(vertices, matrix, Mth.cos(a1) * inner, 0.0F, Mth.sin(a1) * inner, red, green, blue, alpha);
            vertex(vertices, matrix, Mth.cos(a1) * outer, 0.0F, Mth.sin(a1) * outer, red, green, blue, alpha);
            vertex(vertices, matrix, Mth.cos(a0) * outer, 0.0F, Mth.sin(a0) * outer, red, green, blue, alpha);
        }
    }

    /**
     * Draws 12 spokes from 0.18 of the radius out to the rim, turning slowly at 0.006 radians per
     * tick. Their alpha drops to 20% at the rim. They sit 0.004 above the disc and rings, which
     * are drawn at y = 0.
     */
    private static void renderRadials(PoseStack poseStack, MultiBufferSource buffers, float radius, float age, float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffers);
        for (int line = 0; line < 12; line++) {
            float angle = (float) Math.PI * 2.0F * line / 12.0F + age * 0.006F;
            float width = 0.045F;
            float inner = radius * 0.18F;
            // (−sin, cos) is perpendicular to the spoke direction, so offsetting by it on both
            // sides gives a strip 0.09 wide.
            float sideX = -Mth.sin(angle) * width;
            float sideZ = Mth.cos(angle) * width;
            float innerX = Mth.cos(angle) * inner;
            float innerZ = Mth.sin(angle) * inner;
            float outerX = Mth.cos(angle) * radius;
            float outerZ = Mth.sin(angle) * radius;
            vertex(vertices, matrix, innerX - sideX, 0.004F, innerZ - sideZ, red, green, blue, alpha);
            vertex(vertices, matrix, outerX - sideX, 0.004F, outerZ - sideZ, red, green, blue, alpha * 0.20F);
            vertex(vertices, matrix, outerX + sideX, 0.004F, outerZ + sideZ, red, green, blue, alpha * 0.20F);
            vertex(vertices, matrix, innerX + sideX, 0.004F, innerZ + sideZ, red, green, blue, alpha);
        }
    }

    /**
     * Draws 22 cracks, each made of a wide inner segment and a thinner, bent outer segment. The
     * outer segment overlaps the inner one from 0.58 to 0.62 of the end radius. For example, crack
     * 7 has 7 % 4 = 3 and 7 % 5 = 2, so it starts at 0.185r and ends at 0.74r.
     */
    private static void renderCracks(PoseStack poseStack, MultiBufferSource buffers, float radius, int seed, float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffers);
        for (int crack = 0; crack < 22; crack++) {
            float angle = (float) Math.PI * 2.0F * crack / 22.0F + Mth.sin((seed + crack * 17) * 0.83F) * 0.16F;
            float start = radius * (0.08F + (crack % 4) * 0.035F);
            float end = radius * (0.58F + (crack % 5) * 0.08F);
            float bend = Mth.sin(seed * 0.21F + crack * 2.17F) * 0.18F;
            drawCrackSegment(vertices, matrix, angle, start, end * 0.62F, 0.045F, red, green, blue, alpha);
            drawCrackSegment(vertices, matrix, angle + bend, end * 0.58F, end, 0.026F, red, green, blue, alpha * 0.72F);
        }
    }

    /**
     * Draws one straight quad along the given angle. Its alpha fades from the start to zero at the
     * end, so each crack tapers out.
     */
    private static void drawCrackSegment(VertexConsumer vertices, Matrix4f matrix, float angle, float start, float end, float halfWidth, float red, float green, float blue, float alpha) {
        float sideX = -Mth.sin(angle) * halfWidth;
        float sideZ = Mth.cos(angle) * halfWidth;
        float sx = Mth.cos(angle) * start;
        float sz = Mth.sin(angle) * start;
        float ex = Mth.cos(angle) * end;
        float ez = Mth.sin(angle) * end;
        vertex(vertices, matrix, sx - sideX, 0.0F, sz - sideZ, red, green, blue, alpha);
        vertex(vertices, matrix, ex - sideX, 0.0F, ez - sideZ, red, green, blue, 0.0F);
        vertex(vertices, matrix, ex + sideX, 0.0F, ez + sideZ, red, green, blue, 0.0F);
        vertex(vertices, matrix, sx + sideX, 0.0F, sz + sideZ, red, green, blue, alpha);
    }

    /**
     * Draws an open cone frustum of 32 segments. It narrows to 70% of its base radius at the top,
     * where the alpha is 0.
     */
    private static void renderSkyColumn(PoseStack poseStack, MultiBufferSource buffers, float radius, float height, float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffers);
        int segments = 32;
        for (int segment = 0; segment < segments; segment++) {
            float a0 = (float) Math.PI * 2.0F * segment / segments;
            float a1 = (float) Math.PI * 2.0F * (segment + 1) / segments;
            vertex(vertices, matrix, Mth.cos(a0) * radius, 0.0F, Mth.sin(a0) * radius, red, green, blue, alpha);
            vertex(vertices, matrix, Mth.cos(a1) * radius, 0.0F, Mth.sin(a1) * radius, red, green, blue, alpha);
            vertex(vertices, matrix, Mth.cos(a1) * radius * 0.70F, height, Mth.sin(a1) * radius * 0.70F, red, green, blue, 0.0F);
            vertex(vertices, matrix, Mth.cos(a0) * radius * 0.70F, height, Mth.sin(a0) * radius * 0.70F, red, green, blue, 0.0F);
        }
    }

    /**
     * A shared writer for the glow shapes: a fixed centre UV, full-bright light and an upward
     * normal whatever the face direction.
     */
    private static void vertex(VertexConsumer vertices, Matrix4f matrix, float x, float y, float z, float red, float green, float blue, float alpha) {
        vertices.addVertex(matrix, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15_728_880)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(TianyunFenchengMeteorEntity entity) {
        return MAGMA_TEXTURE;
    }
}
