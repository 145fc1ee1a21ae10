/*
 * Draws a ward entity as full-bright translucent geometry whose shape depends on the ward's kind,
 * with a textured paper quad added for two of the kinds. render works out the ward's age in ticks
 * and a fade factor, then passes both to one per-kind method. Those methods build rings, beams and
 * triangles through vertex, all into one buffer bound to a plain white texture, so colour comes
 * only from vertex colours. Each ring segment, beam and triangle writes four vertices. The paper
 * methods fetch a second buffer for the talisman texture and push and pop the pose stack so their
 * translation and rotation stay local.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TalismanWardRenderer extends EntityRenderer<TalismanWardEntity> {
    /**
     * Plain white texture, so the tint and alpha set on each vertex decide how the glow geometry
     * looks.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * Texture for the paper quads; the ground paper and the floating paper both draw with it.
     */
    private static final ResourceLocation TALISMAN =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/talisman.png");

    public TalismanWardRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A radius of zero means no shadow is drawn under the ward.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
            TalismanWardEntity entity,
            float entityYaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        // This matrix is read before the paper methods push the stack, so the glow shapes always
        // use the entity's own transform.
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        // The partial tick is added to the whole tick count so sine motion and rotation change
        // smoothly between game ticks.
        float age = entity.tickCount + partialTicks;
        // Fades out over the last tenth of the ward's lifetime.
        float finalFade = Mth.clamp(1.0F - Math.max(0.0F, entity.ageProgress(partialTicks) - 0.9F) / 0.1F, 0.0F, 1.0F);
        switch (entity.kind()) {
            case SUPPRESSION -> {
                renderSuppression(buffer, matrix, age, finalFade);
                renderAnchoredPaper(poseStack, buffers, age, finalFade);
            }
            case FIVE_MOUNTAINS -> renderMountains(buffer, matrix, age, finalFade);
            case LIGHTNING_STAIN -> renderStain(buffer, matrix, age, finalFade);
            case FORBIDDEN_AIR -> {
                renderForbiddenAir(buffer, matrix, age, finalFade);
                renderGroundPaper(poseStack, buffers, finalFade);
            }
        }
    }

    /**
     * Flat quad 0.68 wide and 1.24 long, lying in the horizontal plane with an upward normal. It
     * does not use age, so it stays still and only fades.
     */
    private static void renderGroundPaper(PoseStack poseStack, MultiBufferSource buffers, float fade) {
        poseStack.pushPose();
        // The small lift puts the paper above the rings at y 0.01.
        poseStack.translate(0.0, 0.028D, 0.0);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer paper = buffers.getBuffer(RenderType.entityTranslucentEmissive(TALISMAN));
        paper.addVertex(matrix, -0.34F, 0.0F, -0.62F)
                .setColor(0.82F, 0.63F, 0.24F, fade)
                .setUv(0.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
        paper.addVertex(matrix, 0.34F, 0.0F, -0.62F)
                .setColor(0.82F, 0.63F, 0.24F, fade)
                .setUv(1.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
        paper.addVertex(matrix, 0.34F, 0.0F, 0.62F)
                .setColor(0.82F, 0.63F, 0.24F, fade)
                .setUv(1.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
        paper.addVertex(matrix, -0.34F, 0.0F, 0.62F)
                .setColor(0.82F, 0.63F, 0.24F, fade)
                .setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
        poseStack.popPose();
    }


    /**
     * Floats the paper about 1.25 blocks up, bobbing by 0.035. The 0.08 rate gives one full cycle
     * about every 78.5 ticks.
     */
    private void renderAnchoredPaper(PoseStack poseStack, MultiBufferSource buffers, float age, float fade) {
        poseStack.pushPose();
        poseStack.translate(0.0D, 1.25D + Mth.sin(age * 0.08F) * 0.035D, 0.0D);
        // Billboard the paper upright, facing the camera.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer paper = buffers.getBuffer(RenderType.entityTranslucentEmissive(TALISMAN));
        paperVertex(paper, pose, -0.34F, -0.62F, 0.0F, 1.0F, fade);
        paperVertex(paper, pose, 0.34F, -0.62F, 1.0F, 1.0F, fade);
        paperVertex(paper, pose, 0.34F, 0.62F, 1.0F, 0.0F, fade);
        paperVertex(paper, pose, -0.34F, 0.62F, 0.0F, 0.0F, fade);
        poseStack.popPose();
    }

    /**
     * Corner of the billboarded quad: z is 0 and the normal is +Z, so the quad lies in the plane
     * that the camera rotation turns to face the viewer.
     */
    private static void paperVertex(VertexConsumer paper, Matrix4f pose, float x, float y, float u, float v, float fade) {
        paper.addVertex(pose, x, y, 0.0F)
                .setColor(1.0F, 0.94F, 0.68F, fade)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 0.0F, 1.0F);
    }

    /**
     * Wide outer ring with a slight wobble of up to 0.035, a fixed inner ring at 3.2, and four
     * posts. Each post is a 2.8-high pillar joined to the centre by a spoke, and since beams fade
     * toward their end, pillars fade upward and spokes fade outward.
     */
    private static void renderSuppression(VertexConsumer buffer, Matrix4f matrix, float age, float fade) {
        float shaking = Mth.sin(age * 0.31F) * 0.035F;
        ring(buffer, matrix, 6.0F + shaking, 0.055F, 0.72F, 0.55F, 0.18F, 0.42F * fade);
        ring(buffer, matrix, 3.2F, 0.03F, 0.92F, 0.76F, 0.35F, 0.24F * fade);
        for (int i = 0; i < 4; i++) {
            // Quarter turns place the posts at 0, 90, 180 and 270 degrees on the 3.15 circle.
            float angle = i * (Mth.HALF_PI);
            Vec3 base = new Vec3(Mth.cos(angle) * 3.15D, 0.02D, Mth.sin(angle) * 3.15D);
            beam(buffer, matrix, base, base.add(0.0D, 2.8D, 0.0D), 0.026F, 0.87F, 0.68F, 0.22F, 0.62F * fade);
            beam(buffer, matrix, Vec3.ZERO, base, 0.018F, 0.76F, 0.56F, 0.18F, 0.30F * fade);
        }
    }

    /**
     * Five triangles spaced 72 degrees apart turn slowly at 0.002 radians per tick. Each is
     * centred 2.25 out, with a base 0.96 wide at height 0.61 and its apex at 1.67. lockPulse
     * swings between 0.62 and 0.78.
     */
    private static void renderMountains(VertexConsumer buffer, Matrix4f matrix, float age, float fade) {
        float lockPulse = 0.70F + Mth.sin(age * 0.08F) * 0.08F;
        for (int i = 0; i < 5; i++) {
            float angle = Mth.TWO_PI * i / 5.0F + age * 0.002F;
            Vec3 outward = new Vec3(Mth.cos(angle), 0.0D, Mth.sin(angle));
            // Outward turned a quarter turn in the horizontal plane, so the triangle base runs
            // along the circle.
            Vec3 side = new Vec3(-outward.z, 0.0D, outward.x);
            Vec3 centre = outward.scale(2.25D).add(0.0D, 1.05D, 0.0D);
            Vec3 left = centre.add(side.scale(-0.48D)).add(0.0D, -0.44D, 0.0D);
            Vec3 right = centre.add(side.scale(0.48D)).add(0.0D, -0.44D, 0.0D);
            Vec3 top = centre.add(0.0D, 0.62D, 0.0D);
            triangle(buffer, matrix, left, right, top, 0.72F, 0.52F, 0.18F, lockPulse * fade);
            // The same triangle again with the first two corners swapped, giving the opposite
            // winding, in a lighter colour at 55 percent of the alpha.
            triangle(buffer, matrix, right, left, top, 0.96F, 0.78F, 0.32F, lockPulse * 0.55F * fade);
            beam(buffer, matrix, Vec3.ZERO, outward.scale(2.25D), 0.025F, 0.60F, 0.40F, 0.12F, 0.42F * fade);
        }
        ring(buffer, matrix, 1.18F, 0.035F, 0.88F, 0.67F, 0.24F, 0.42F * fade);
    }

    /**
     * Dark jagged disc built as a fan of 18 triangles around the centre, with seven slowly turning
     * blue-white streaks laid on top at y 0.012.
     */
    private static void renderStain(VertexConsumer buffer, Matrix4f matrix, float age, float fade) {
        int points = 18;
        Vec3 centre = new Vec3(0.0D, 0.006D, 0.0D);
        for (int i = 0; i < points; i++) {
            float a0 = Mth.TWO_PI * i / points;
            float a1 = Mth.TWO_PI * (i + 1) / points;
            // Because 17 leaves 1 when divided by 4, the offset cycles 0, 1, 2, 3. Points 0 to 4
            // get radii 0.82, 0.91, 1.00, 1.09 and 0.82, which makes the jagged edge.
            float radius0 = 0.82F + ((i * 17) & 3) * 0.09F;
            float radius1 = 0.82F + (((i + 1) * 17) & 3) * 0.09F;
            Vec3 p0 = new Vec3(Mth.cos(a0) * radius0, 0.006D, Mth.sin(a0) * radius0);
            Vec3 p1 = new Vec3(Mth.cos(a1) * radius1, 0.006D, Mth.sin(a1) * radius1);
            triangle(buffer, matrix, centre, p0, p1, 0.035F, 0.04F, 0.05F, 0.72F * fade);
        }
        for (int branch = 0; branch < 7; branch++) {
            float angle = branch * Mth.TWO_PI / 7.0F + age * 0.001F;
            beam(buffer, matrix, centre, new Vec3(Mth.cos(angle) * 1.35D, 0.012D, Mth.sin(angle) * 1.35D), 0.022F, 0.40F,
                    0.62F, 1.0F, 0.34F * fade);
        }
    }

    /**
     * Large flat field of radius 24. The rings and the outer triangles spread from the centre over
     * the first 6 ticks; for example, at age 3 activation is 0.5 and the outer ring sits at 12.
     */
    private static void renderForbiddenAir(VertexConsumer buffer, Matrix4f matrix, float age, float fade) {
        float radius = 24.0F;
        float activation = Mth.clamp(age / 6.0F, 0.0F, 1.0F);
        float contour = 0.80F + Mth.sin(age * 0.14F) * 0.12F;
        ring(buffer, matrix, radius * activation, 0.085F, 0.66F, 0.47F, 0.12F, 0.50F * fade);
        // Inner rings at 6, 12 and 18 blocks when fully active, with alphas 0.165, 0.19 and 0.215
        // times fade.
        for (int i = 1; i <= 3; i++) {
            ring(buffer, matrix, radius * i / 4.0F * activation, 0.032F, 0.78F, 0.57F, 0.17F,
                    (0.14F + i * 0.025F) * fade);
        }

        for (int i = 0; i < 16; i++) {
            float angle = i * Mth.TWO_PI / 16.0F;
            Vec3 side = new Vec3(Mth.cos(angle), 0.0D, Mth.sin(angle));
            Vec3 tangent = new Vec3(-side.z, 0.0D, side.x);
            // The triangles sit at 0.915 of the radius, 21.96 when fully active. Their third
            // corner points outward, not up.
            Vec3 base = side.scale(radius * 0.915D * activation);
            Vec3 left = base.add(tangent.scale(-0.46D));
            Vec3 right = base.add(tangent.scale(0.46D));
            Vec3 upper = base.add(side.scale(0.74D));
            triangle(buffer, matrix, left, right, upper, 0.74F, 0.54F, 0.17F, 0.34F * contour * fade);
        }
        for (int i = 0; i < 20; i++) {
            // Golden-angle spacing spreads the vertical lines evenly across the field.
            float angle = i * 2.3999631F + 0.7F;
            // Spreads the radius from 3 to about 22.2. For example, i = 1 gives 37/71, so the
            // radius is about 13.2.
            float ring = 3.0F + ((i * 37) % 71) / 71.0F * (radius - 4.5F);
            // Line tops step through 9, 12, 15 and 18 blocks. Each line fades to nothing at its
            // bottom end near the ground.
            Vec3 top = new Vec3(Mth.cos(angle) * ring, 9.0D + (i % 4) * 3.0D, Mth.sin(angle) * ring);
            Vec3 bottom = new Vec3(top.x, 0.08D, top.z);
            beam(buffer, matrix, top, bottom, 0.012F, 0.78F, 0.60F, 0.24F, 0.075F * fade);
        }
    }

    /**
     * Flat band at y 0.01. Width is the half-thickness on each side of radius, and the outer edge
     * has 35 percent of the inner alpha, so the glow fades outward.
     */
    private static void ring(VertexConsumer buffer, Matrix4f matrix, float radius, float width, float r, float g, float b, float a) {
        // Segment count is about six per block of radius, kept between 64 and 192. Radius 6 gives
        // 36, raised to 64; radius 24 gives 144.
        int segments = Mth.clamp(Mth.ceil(radius * 6.0F), 64, 192);
        for (int i = 0; i < segments; i++) {
            float t0 = Mth.TWO_PI * i / segments;
            float t1 = Mth.TWO_PI * (i + 1) / segments;
            vertex(buffer, matrix, new Vec3(Mth.cos(t0) * (radius - width), 0.01D, Mth.sin(t0) * (radius - width)), r, g, b, a);
            vertex(buffer, matrix, new Vec3(Mth.cos(t1) * (radius - width), 0.01D, Mth.sin(t1) * (radius - width)), r, g, b, a);
            vertex(buffer, matrix, new Vec3(Mth.cos(t1) * (radius + width), 0.01D, Mth.sin(t1) * (radius + width)), r, g, b, a * 0.35F);
            vertex(buffer, matrix, new Vec3(Mth.cos(t0) * (radius + width), 0.01D, Mth.sin(t0) * (radius + width)), r, g, b, a * 0.35F);
        }
    }

    /**
     * Quad from start to end with a half-width of width on each side. It has full alpha at start
     * and zero at end.
     */
    private static void beam(VertexConsumer buffer, Matrix4f matrix, Vec3 start, Vec3 end, float width, float r, float g, float b, float a) {
        Vec3 direction = end.subtract(start).normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // A vertical beam has a zero cross product with the up axis, so it falls back to the X
        // axis. For that reason the falling lines of the forbidden-air field are flat ribbons in
        // the XY plane.
        if (side.lengthSqr() < 0.001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize().scale(width);
        vertex(buffer, matrix, start.subtract(side), r, g, b, a);
        vertex(buffer, matrix, start.add(side), r, g, b, a);
        vertex(buffer, matrix, end.add(side), r, g, b, 0.0F);
        vertex(buffer, matrix, end.subtract(side), r, g, b, 0.0F);
    }

    // Emitted as a quad with the last corner repeated.
    private static void triangle(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, float r, float g, float bl, float alpha) {
        // Keeping four vertices per shape keeps the shared buffer's four-vertex grouping aligned
        // for the ring and beam quads that follow.
        vertex(buffer, matrix, a, r, g, bl, alpha);
        vertex(buffer, matrix, b, r, g, bl, alpha);
        vertex(buffer, matrix, c, r, g, bl, alpha);
        vertex(buffer, matrix, c, r, g, bl, alpha);
    }

    /**
     * Fixed UV in the middle of the white texture, full-bright light, no overlay and an upward
     * normal whatever the shape's orientation.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float r, float g, float b, float a) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(r, g, b, a)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Reports the white texture, the same one the glow geometry is drawn with.
     */
    @Override
    public ResourceLocation getTextureLocation(TalismanWardEntity entity) {
        return WHITE;
    }
}
