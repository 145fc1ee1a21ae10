/*
 * Draws sword technique marks as procedural glowing geometry rather than a model. render chooses
 * between a cut effect and a fate effect based on the entity's mode. It wraps both in a pose push
 * and pop so their rotations are undone before super.render uses the stack. The cut effect is a
 * short-lived crossed slash with a flash ring. The fate effect is a pair of spinning rings that
 * widen with hit count, a small sword per hit, and a repeating burst while finalBurst holds. Every
 * shape is broken down into quad or quadFade, which emit four full-bright vertices into the buffer
 * returned by SpellGlowBuffers.get.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueMarkEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Draws technique intent, not hit boxes: cutting echoes and circling blades. */
public final class SwordTechniqueMarkRenderer extends EntityRenderer<SwordTechniqueMarkEntity> {
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    public SwordTechniqueMarkRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means the mark casts no ground shadow.
        shadowRadius = 0.0F;
    }

    @Override
    public void render(SwordTechniqueMarkEntity entity, float entityYaw,
            float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Age in ticks, including the partial tick, so the animation advances smoothly between
        // ticks.
        float age = entity.tickCount + partialTick;
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        poseStack.pushPose();
        if (entity.mode() == SwordTechniqueMarkEntity.Mode.CUT) {
            renderCut(entity, age, poseStack, vertices);
        } else {
            renderFate(entity, age, poseStack, vertices);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void renderCut(SwordTechniqueMarkEntity entity, float age,
            PoseStack poseStack, VertexConsumer vertices) {
        // Yaws by the entity's roll, then tilts around Z by a base of -18 degrees plus 18% of the
        // roll.
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.roll()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-18.0F + entity.roll() * 0.18F));
        Matrix4f pose = poseStack.last().pose();
        // life falls from 1 to 0 over 7 ticks (age 3.5 gives 0.5). flash peaks at 1 at age 2 and
        // reaches 0 at ages 0.3 and 3.7; age 1 gives about 0.41.
        float life = Mth.clamp(1.0F - age / 7.0F, 0.0F, 1.0F);
        float flash = Mth.clamp(1.0F - Math.abs(age - 2.0F) / 1.7F, 0.0F, 1.0F);
        // A thin bright core slash inside a wider, fainter golden one.
        slash(vertices, pose, 1.15F + flash * 0.35F, 0.025F, 1.0F, 1.0F, 0.96F, 0.88F * life);
        // The outer slash's alpha also scales with flash, so it is brightest while the flash
        // peaks.
        slash(vertices, pose, 1.36F + flash * 0.28F, 0.09F, 1.0F, 0.68F, 0.10F,
                0.26F * life * (0.35F + flash));
        // Draws the ring only during the flash window; its radius grows from 0.28 to 0.82 as the
        // flash peaks.
        if (flash > 0.01F) {
            ring(vertices, pose, 0.28F + flash * 0.54F, 0.025F, 1.0F, 0.82F, 0.28F, flash * 0.68F);
        }
    }

    private static void renderFate(SwordTechniqueMarkEntity entity, float age,
            PoseStack poseStack, VertexConsumer vertices) {
        // Spins 4 degrees per tick, one full turn every 90 ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 4.0F));
        Matrix4f pose = poseStack.last().pose();
        // Pulse oscillates between 0.67 and 0.97 and scales both ring alphas.
        float pulse = 0.82F + Mth.sin(age * 0.46F) * 0.15F;
        // Radius grows 0.08 per hit; for example, three hits give 0.54.
        float radius = 0.30F + entity.hitCount() * 0.08F;
        ringHorizontal(vertices, pose, radius, 0.020F, 0.92F, 0.96F, 1.0F, 0.66F * pulse);
        ringHorizontal(vertices, pose, radius + 0.11F, 0.012F, 1.0F, 0.72F, 0.15F, 0.32F * pulse);
        for (int rune = 0; rune < entity.hitCount(); rune++) {
            // Spaces swords evenly around the circle; three hits give 0, 120 and 240 degrees. Each
            // sword sits 0.18 outside the ring and bobs ±0.035 around a height of 0.03, with a
            // phase offset per index.
            float angle = Mth.TWO_PI * rune / Math.max(1, entity.hitCount());
            smallSword(vertices, pose,
                    Mth.cos(angle) * (radius + 0.18F), 0.03F + Mth.sin(age * 0.30F + rune) * 0.035F,
                    Mth.sin(angle) * (radius + 0.18F), angle, 0.34F,
                    0.90F, 0.96F, 1.0F, 0.80F);
        }
        if (entity.finalBurst()) {
            // Restarts every 10 ticks: it reaches 1 at age % 10 = 8 and holds there, fully faded,
            // until the wrap. For example, age 24 gives 0.5.
            float burst = Mth.clamp((age % 10.0F) / 8.0F, 0.0F, 1.0F);
            for (int cut = 0; cut < 3; cut++) {
                // Each cut gets its own pose entry, so the 120-degree spacing and the tilts of
                // -28, -3 and 22 degrees don't accumulate.
                poseStack.pushPose();
                poseStack.mulPose(Axis.YP.rotationDegrees(cut * 120.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(-28.0F + cut * 25.0F));
                slash(vertices, poseStack.last().pose(), 0.65F + burst * 0.75F, 0.032F,
                        1.0F, 0.96F, 0.78F, 0.82F * (1.0F - burst));
                poseStack.popPose();
            }
            // Uses the outer pose, unaffected by the per-cut rotations; the ring expands to 1.23
            // while fading out.
            ringHorizontal(vertices, pose, 0.38F + burst * 0.85F, 0.035F, 1.0F, 0.64F, 0.08F,
                    0.72F * (1.0F - burst));
        }
    }

    private static void smallSword(VertexConsumer vertices, Matrix4f pose,
            float cx, float cy, float cz, float angle, float length,
            float red, float green, float blue, float alpha) {
        // dx and dz run along the blade; sx and sz are the perpendicular half-width of 0.035. The
        // quad runs from a full-width tail at -0.5 length to a narrowed shoulder at 0.34 and a
        // point at 0.5, all in a flat horizontal plane.
        float dx = Mth.cos(angle) * length;
        float dz = Mth.sin(angle) * length;
        float sx = -Mth.sin(angle) * 0.035F;
        float sz = Mth.cos(angle) * 0.035F;
        quad(vertices, pose,
                cx - dx * 0.5F - sx, cy, cz - dz * 0.5F - sz,
                cx - dx * 0.5F + sx, cy, cz - dz * 0.5F + sz,
                cx + dx * 0.34F + sx * 0.3F, cy, cz + dz * 0.34F + sz * 0.3F,
                cx + dx * 0.5F, cy, cz + dz * 0.5F,
                red, green, blue, alpha);
    }

    private static void slash(VertexConsumer vertices, Matrix4f pose, float halfLength,
            float halfWidth, float red, float green, float blue, float alpha) {
        // Two crossing quads, one in the XY plane and a dimmer one in XZ, stay visible from more
        // angles. Each tapers to 16% width at +x, and its alpha runs from 0 on the negative edge
        // to full on the positive edge.
        quadFade(vertices, pose, -halfLength, -halfWidth, 0.0F,
                halfLength, -halfWidth * 0.16F, 0.0F,
                halfLength, halfWidth * 0.16F, 0.0F,
                -halfLength, halfWidth, 0.0F, red, green, blue, alpha);
        quadFade(vertices, pose, -halfLength, 0.0F, -halfWidth,
                halfLength, 0.0F, -halfWidth * 0.16F,
                halfLength, 0.0F, halfWidth * 0.16F,
                -halfLength, 0.0F, halfWidth, red, green, blue, alpha * 0.62F);
    }

    private static void ring(VertexConsumer vertices, Matrix4f pose, float radius,
            float width, float red, float green, float blue, float alpha) {
        // Forty 9-degree segments form an annulus from radius - width to radius + width in the XY
        // plane; ringHorizontal builds the same shape in XZ.
        for (int segment = 0; segment < 40; segment++) {
            float a0 = Mth.TWO_PI * segment / 40.0F;
            float a1 = Mth.TWO_PI * (segment + 1) / 40.0F;
            quad(vertices, pose,
                    Mth.cos(a0) * (radius - width), Mth.sin(a0) * (radius - width), 0.0F,
                    Mth.cos(a1) * (radius - width), Mth.sin(a1) * (radius - width), 0.0F,
                    Mth.cos(a1) * (radius + width), Mth.sin(a1) * (radius + width), 0.0F,
                    Mth.cos(a0) * (radius + width), Mth.sin(a0) * (radius + width), 0.0F,
                    red, green, blue, alpha);
        }
    }

    private static void ringHorizontal(VertexConsumer vertices, Matrix4f pose, float radius,
            float width, float red, float green, float blue, float alpha) {
        for (int segment = 0; segment < 40; segment++) {
            float a0 = Mth.TWO_PI * segment / 40.0F;
            float a1 = Mth.TWO_PI * (segment + 1) / 40.0F;
            quad(vertices, pose,
                    Mth.cos(a0) * (radius - width), 0.0F, Mth.sin(a0) * (radius - width),
                    Mth.cos(a1) * (radius - width), 0.0F, Mth.sin(a1) * (radius - width),
                    Mth.cos(a1) * (radius + width), 0.0F, Mth.sin(a1) * (radius + width),
                    Mth.cos(a0) * (radius + width), 0.0F, Mth.sin(a0) * (radius + width),
                    red, green, blue, alpha);
        }
    }

    private static void quad(VertexConsumer vertices, Matrix4f pose,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float red, float green, float blue, float alpha) {
        // Emits corners in the order given, so callers pass them around the quad's perimeter.
        vertex(vertices, pose, x0, y0, z0, red, green, blue, alpha);
        vertex(vertices, pose, x1, y1, z1, red, green, blue, alpha);
        vertex(vertices, pose, x2, y2, z2, red, green, blue, alpha);
        vertex(vertices, pose, x3, y3, z3, red, green, blue, alpha);
    }

    private static void quadFade(VertexConsumer vertices, Matrix4f pose,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float red, float green, float blue, float alpha) {
        // The first two corners get zero alpha, so opacity ramps across the quad toward the last
        // two.
        vertex(vertices, pose, x0, y0, z0, red, green, blue, 0.0F);
        vertex(vertices, pose, x1, y1, z1, red, green, blue, 0.0F);
        vertex(vertices, pose, x2, y2, z2, red, green, blue, alpha);
        vertex(vertices, pose, x3, y3, z3, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f pose, float x,
            float y, float z, float red, float green, float blue, float alpha) {
        // Every vertex samples the texture centre at full brightness with no overlay and an upward
        // normal, so colour and alpha come only from the arguments.
        vertices.addVertex(pose, x, y, z).setColor(red, green, blue, alpha)
                .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(SwordTechniqueMarkEntity entity) {
        // The white texture is returned to match the geometry, which supplies its own colour.
        return WHITE_TEXTURE;
    }
}
