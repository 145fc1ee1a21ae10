/*
 * Draws a binding plume around a living target and a curved tether from the owner's hand to it.
 * render scales the GeckoLib model to the target's bounding box. When an owner is present,
 * renderPlumeTether samples a quadratic Bézier from the owner's hand to 0.58 of the target's
 * height. It draws each pair of samples as a textured box through renderPlumeSegment,
 * renderTexturedPlumeCuboid, face and vertex. Every tether point is made relative to the plume's
 * interpolated position, because the pose stack sits at the plume's origin while render runs.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.FuchenBindingPlumeModel;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FuchenBindingPlumeRenderer extends GeoEntityRenderer<FuchenBindingPlumeEntity> {
    private static final ResourceLocation PLUME_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "textures/entity/fuchen_binding_plume.png"
    );
    /**
     * Texture pixel coordinates in the face calls are divided by this to give UVs, so the texture
     * is addressed as a 123 by 123 pixel grid.
     */
    private static final float TEXTURE_SIZE = 123.0F;

    public FuchenBindingPlumeRenderer(EntityRendererProvider.Context context) {
        super(context, new FuchenBindingPlumeModel());
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
            FuchenBindingPlumeEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        // With no living target nothing is drawn at all, neither the model nor the tether.
        if (!(entity.getTargetEntity() instanceof LivingEntity target)) {
            return;
        }
        // Model scale follows the target's size: a target 0.6 wide and 1.8 tall gives scaleX 0.6 /
        // 0.81 ≈ 0.74 and scaleY 1.8 / 0.77 ≈ 2.34, each then clamped to its range.
        float scaleX = Mth.clamp(target.getBbWidth() / 0.81F, 0.7F, 2.25F);
        float scaleY = Mth.clamp(target.getBbHeight() / 0.77F, 1.0F, 3.25F);
        // The push and pop keep the offset and scale on the model only, so the tether below is
        // drawn in the unscaled frame.
        poseStack.pushPose();
        // The offset comes before the scale, so it stays a fixed 0.22 blocks down whatever the
        // target's size.
        poseStack.translate(0.0D, -0.22D, 0.0D);
        poseStack.scale(scaleX, scaleY, scaleX);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();

        if (entity.getOwnerEntity() instanceof LivingEntity owner) {
            renderPlumeTether(entity, owner, target, partialTick, poseStack, buffer, packedLight);
        }
    }

    private static void renderPlumeTether(
            FuchenBindingPlumeEntity plume,
            LivingEntity owner,
            LivingEntity target,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        // All three positions use the same partial tick, so the tether ends move smoothly with the
        // entities between ticks.
        Vec3 plumePosition = interpolatedPosition(plume, partialTick);
        Vec3 ownerPosition = interpolatedPosition(owner, partialTick);
        Vec3 targetPosition = interpolatedPosition(target, partialTick);
        // Body yaw places the hand; yaw 0 gives forward (0, 0, 1) and side (-1, 0, 0).
        float yaw = Mth.lerp(partialTick, owner.yBodyRotO, owner.yBodyRot);
        double yawRadians = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        // The sign of the side offset follows the owner's main arm, so the tether starts on that
        // arm's side.
        double armOffset = owner.getMainArm() == HumanoidArm.RIGHT ? 0.28D : -0.28D;
        Vec3 start = ownerPosition
                .add(0.0D, owner.getBbHeight() * 1.10D, 0.0D)
                .add(forward.scale(0.70D))
                .add(side.scale(armOffset))
                .subtract(plumePosition);
        Vec3 end = targetPosition.add(0.0D, target.getBbHeight() * 0.58D, 0.0D).subtract(plumePosition);
        double length = start.distanceTo(end);
        // About twelve segments per block, kept between 8 and 24: a 1.5-block tether gets 18, and
        // a 3-block one is capped at 24.
        int segments = Mth.clamp(Mth.ceil(length * 12.0D), 8, 24);
        // The control point is the midpoint moved 0.06 sideways and 0.08 down, which gives the
        // tether a slight bow and sag.
        Vec3 control = start.lerp(end, 0.5D).add(side.scale(0.06D)).add(0.0D, -0.08D, 0.0D);
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(PLUME_TEXTURE));
        // The loop starts at index 1 because previous already holds the point at progress 0.
        Vec3 previous = start;
        for (int index = 1; index <= segments; index++) {
            double progress = (double) index / (double) segments;
            Vec3 current = quadraticBezier(start, control, end, progress);
            // Radius is 0.065 at both ends and swells to 0.09 at progress 0.5.
            float radius = 0.065F + (float) Math.sin(progress * Math.PI) * 0.025F;
            renderPlumeSegment(poseStack, vertices, previous, current, radius, packedLight);
            previous = current;
        }
    }

    /**
     * Computes (1-t)²·start + 2(1-t)t·control + t²·end, so progress 0 returns start and progress 1
     * returns end.
     */
    private static Vec3 quadraticBezier(Vec3 start, Vec3 control, Vec3 end, double progress) {
        double oneMinus = 1.0D - progress;
        return start.scale(oneMinus * oneMinus)
                .add(control.scale(2.0D * oneMinus * progress))
                .add(end.scale(progress * progress));
    }

    private static void renderPlumeSegment(
            PoseStack poseStack,
            VertexConsumer vertices,
            Vec3 start,
            Vec3 end,
            float radius,
            int packedLight
    ) {
        Vec3 delta = end.subtract(start);
        float length = (float) delta.length();
        // Near-zero segments are skipped, since normalizing their direction would not give a
        // usable vector.
        if (length < 0.0001F) {
            return;
        }
        Vector3f up = new Vector3f((float) delta.x, (float) delta.y, (float) delta.z).normalize();
        // The cuboid is built along local Y, so this rotation turns Y onto the segment direction
        // around the midpoint.
        Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), up);
        poseStack.pushPose();
        Vec3 center = start.add(end).scale(0.5D);
        poseStack.translate(center.x, center.y, center.z);
        poseStack.mulPose(rotation);
        // Each box reaches 0.009 past both ends, so neighbouring boxes overlap at the joints where
        // the curve bends.
        renderTexturedPlumeCuboid(poseStack, vertices, radius, length + 0.018F, packedLight);
        poseStack.popPose();
    }

    private static void renderTexturedPlumeCuboid(
            PoseStack poseStack,
            VertexConsumer vertices,
            float radius,
            float height,
            int packedLight
    ) {
        float y = height * 0.5F;
        PoseStack.Pose pose = poseStack.last();

        // Each face samples its own region of the plume texture, given in texture pixels.
        face(vertices, pose, -radius, -y, -radius, radius, -y, -radius, radius, y, -radius, -radius, y, -radius, 94.0F, 4.0F, 103.0F, 9.0F, 0.0F, 0.0F, -1.0F, packedLight);
        face(vertices, pose, radius, -y, radius, -radius, -y, radius, -radius, y, radius, radius, y, radius, 107.0F, 4.0F, 116.0F, 9.0F, 0.0F, 0.0F, 1.0F, packedLight);
        face(vertices, pose, -radius, -y, radius, -radius, -y, -radius, -radius, y, -radius, -radius, y, radius, 90.0F, 4.0F, 94.0F, 9.0F, -1.0F, 0.0F, 0.0F, packedLight);
        face(vertices, pose, radius, -y, -radius, radius, -y, radius, radius, y, radius, radius, y, -radius, 103.0F, 4.0F, 107.0F, 9.0F, 1.0F, 0.0F, 0.0F, packedLight);
        // The last two calls are the caps at +y and -y.
        face(vertices, pose, -radius, y, -radius, radius, y, -radius, radius, y, radius, -radius, y, radius, 94.0F, 0.0F, 103.0F, 4.0F, 0.0F, 1.0F, 0.0F, packedLight);
        face(vertices, pose, -radius, -y, radius, radius, -y, radius, radius, -y, -radius, -radius, -y, -radius, 103.0F, 0.0F, 112.0F, 4.0F, 0.0F, -1.0F, 0.0F, packedLight);
    }

    /**
     * Writes one quad. U runs min, max, max, min over the four corners and V runs max, max, min,
     * min, so the first two corners take the texture's lower edge.
     */
    private static void face(
            VertexConsumer vertices,
            PoseStack.Pose pose,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            float minU, float minV,
            float maxU, float maxV,
            float normalX, float normalY, float normalZ,
            int packedLight
    ) {
        vertex(vertices, pose, x1, y1, z1, minU, maxV, normalX, normalY, normalZ, packedLight);
        vertex(vertices, pose, x2, y2, z2, maxU, maxV, normalX, normalY, normalZ, packedLight);
        vertex(vertices, pose, x3, y3, z3, maxU, minV, normalX, normalY, normalZ, packedLight);
        vertex(vertices, pose, x4, y4, z4, minU, minV, normalX, normalY, normalZ, packedLight);
    }

    private static void vertex(
            VertexConsumer vertices,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            float normalX,
            float normalY,
            float normalZ,
            int packedLight
    ) {
        // Each vertex is opaque white, so the texture colours pass through unchanged, with no
        // overlay and the light given to render.
        vertices.addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u / TEXTURE_SIZE, v / TEXTURE_SIZE)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Blends last tick's position (xo, yo, zo) with the current one by partialTick: 0 gives the
     * old position and 1 the current one.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()),
                Mth.lerp(partialTick, entity.zo, entity.getZ())
        );
    }
}
