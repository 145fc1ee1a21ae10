/*
 * Draws a technique projectile as its item model turned towards its motion, with trail ribbons or
 * an orb glow drawn through the spell glow buffers. The whole call runs inside a SpellGlowBuffers
 * support scope that try-with-resources closes even if drawing fails. The steps run in a set
 * order: orient the pose, draw the afterimage, spin one kind, scale by kind and spell link, draw
 * the item full bright, then pop and hand off to the base renderer.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElementalTechniqueProjectileRenderer extends EntityRenderer<ElementalTechniqueProjectileEntity> {
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    public ElementalTechniqueProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(ElementalTechniqueProjectileEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The scope is told whether the entity is tied to a spell. The same check later shrinks
        // the item core.
        try (SpellGlowBuffers.SupportScope support = SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            poseStack.pushPose();
            Vec3 facing = entity.getDeltaMovement();
            if (entity.kind() == ElementalTechniqueProjectileEntity.Kind.WANREN_CHUANXIN
                    && entity.launchDelay() > 0 && entity.getOwner() != null) {
                // Before launch the projectile has no velocity yet, so face where the owner is looking.
                facing = entity.getOwner().getLookAngle();
            }
            // A motion vector whose squared length is below 1e-5 leaves the pose unrotated.
            if (facing.lengthSqr() > 0.00001D) {
                double horizontal = Math.sqrt(facing.x * facing.x + facing.z * facing.z);
                // Rotate the item model onto the 3D direction of travel.
                float yaw = (float) (Mth.atan2(-facing.x, facing.z) * (180D / Math.PI));
                float pitch = (float) (Mth.atan2(facing.y, horizontal) * (180D / Math.PI));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
                poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            }

            // Drawn before the spin and scale, so trail lengths are in unscaled block units along
            // the oriented pose's local axes.
            renderAfterimage(entity, partialTick, poseStack, buffer);
            if (entity.kind() == ElementalTechniqueProjectileEntity.Kind.WANREN_CHUANXIN) {
                // Flip the model and spin it around its travel axis.
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees((entity.tickCount + partialTick) * 18.0F));
            }
            // The switch has no default, so adding a Kind constant will not compile until it gets
            // a scale here.
            float baseScale = switch (entity.kind()) {
                case JINFENG_ZHI -> 0.52F;
                case WANREN_CHUANXIN -> 1.35F;
                case YANBAO_DAN -> 1.20F;
                case SHUIREN_LIANZHAN -> 1.25F;
                case BINGZHUI_YU -> 1.35F;
            };
            // Projectiles tied to a spell render a smaller core.
            float spellCoreScale = SpellRibbonRenderer.spell(entity) != null ? 0.38F : 0.72F;
            // For example, WANREN_CHUANXIN scales to 1.35 × 0.38 ≈ 0.51 when tied to a spell and
            // 1.35 × 0.72 ≈ 0.97 otherwise.
            float scale = baseScale * spellCoreScale;
            poseStack.scale(scale, scale, scale);
            // Drawn with full-bright light rather than packedLight. The entity id is passed as the
            // item render seed.
            Minecraft.getInstance().getItemRenderer().renderStatic(entity.getItem(), ItemDisplayContext.FIXED,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
            poseStack.popPose();
            // Called after the pop, so the base renderer gets the caller's unrotated pose.
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    /**
     * While still, or before launch, only YANBAO_DAN shows anything: a single static orb. Other
     * kinds draw no afterimage.
     */
    private static void renderAfterimage(ElementalTechniqueProjectileEntity entity, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer) {
        if (entity.getDeltaMovement().lengthSqr() < 0.00001D || entity.launchDelay() > 0) {
            if (entity.kind() == ElementalTechniqueProjectileEntity.Kind.YANBAO_DAN) {
                renderOrbGlow(poseStack, buffer, 0.34F, 1.0F, 0.18F, 0.025F, 0.48F);
            }
            return;
        }
        // Swings between 0.80 and 1.00 with a period of about 8.4 ticks (2π / 0.75).
        float pulse = 0.90F + 0.10F * Mth.sin((entity.tickCount + partialTick) * 0.75F);
        switch (entity.kind()) {
            case JINFENG_ZHI -> {
                // Two layers: a long thin outer ribbon and a shorter, wider inner one. The
                // arguments are length, half width, RGB and alpha.
                renderRibbon(poseStack, buffer, 1.05F, 0.012F, 1.0F, 0.86F, 0.28F, 0.92F);
                renderRibbon(poseStack, buffer, 0.62F, 0.025F, 1.0F, 0.98F, 0.78F, 0.42F);
            }
            case WANREN_CHUANXIN -> {
                renderRibbon(poseStack, buffer, 2.15F, 0.050F, 1.0F, 0.63F, 0.08F, 0.64F);
                renderRibbon(poseStack, buffer, 1.35F, 0.085F, 1.0F, 0.93F, 0.55F, 0.24F);
            }
            case YANBAO_DAN -> {
                renderRibbon(poseStack, buffer, 0.95F, 0.120F, 1.0F, 0.16F, 0.015F, 0.55F);
                renderOrbGlow(poseStack, buffer, 0.36F * pulse, 1.0F, 0.16F, 0.02F, 0.58F);
                renderOrbGlow(poseStack, buffer, 0.18F * pulse, 1.0F, 0.92F, 0.62F, 0.92F);
            }
            case SHUIREN_LIANZHAN -> {
                renderRibbon(poseStack, buffer, 1.10F, 0.055F, 0.10F, 0.62F, 1.0F, 0.48F);
                renderRibbon(poseStack, buffer, 0.66F, 0.085F, 0.78F, 0.96F, 1.0F, 0.36F);
            }
            case BINGZHUI_YU -> renderRibbon(poseStack, buffer, 0.88F, 0.050F, 0.56F, 0.90F, 1.0F, 0.48F);
        }
    }

    /**
     * One plane lies flat in X and one upright in Y, both running from z = 0 to z = length. The
     * tail is 12% of the head's width, so a half width of 0.05 narrows to 0.006. ribbonFace gives
     * the tail vertices zero alpha, so each plane fades out towards its end.
     */
    private static void renderRibbon(PoseStack poseStack, MultiBufferSource buffer, float length,
            float halfWidth, float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        // Two crossed planes trailing behind the projectile, tapering and fading towards the tail.
        ribbonFace(vertices, pose, -halfWidth, 0.0F, 0.0F,
                halfWidth, 0.0F, 0.0F, halfWidth * 0.12F, 0.0F, length,
                -halfWidth * 0.12F, 0.0F, length, red, green, blue, alpha);
        ribbonFace(vertices, pose, 0.0F, -halfWidth, 0.0F,
                0.0F, halfWidth, 0.0F, 0.0F, halfWidth * 0.12F, length,
                0.0F, -halfWidth * 0.12F, length, red, green, blue, alpha);
    }

    /**
     * Three perpendicular squares of side 2 × radius centred on the pose. The two off-axis squares
     * use 82% of the alpha. Since ribbonFace zeroes alpha on its last two corners, each square
     * fades from one edge to the opposite one.
     */
    private static void renderOrbGlow(PoseStack poseStack, MultiBufferSource buffer, float radius,
            float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        ribbonFace(vertices, pose, -radius, -radius, 0.0F,
                radius, -radius, 0.0F, radius, radius, 0.0F,
                -radius, radius, 0.0F, red, green, blue, alpha);
        ribbonFace(vertices, pose, -radius, 0.0F, -radius,
                radius, 0.0F, -radius, radius, 0.0F, radius,
                -radius, 0.0F, radius, red, green, blue, alpha * 0.82F);
        ribbonFace(vertices, pose, 0.0F, -radius, -radius,
                0.0F, radius, -radius, 0.0F, radius, radius,
                0.0F, -radius, radius, red, green, blue, alpha * 0.82F);
    }

    /**
     * Emits one quad from four corners in order. UVs go around the unit square, and the first two
     * corners carry the given alpha while the last two have alpha 0.
     */
    private static void ribbonFace(VertexConsumer vertices, Matrix4f pose,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float red, float green, float blue, float alpha) {
        glowVertex(vertices, pose, x0, y0, z0, 0.0F, 0.0F, red, green, blue, alpha);
        glowVertex(vertices, pose, x1, y1, z1, 1.0F, 0.0F, red, green, blue, alpha);
        glowVertex(vertices, pose, x2, y2, z2, 1.0F, 1.0F, red, green, blue, 0.0F);
        glowVertex(vertices, pose, x3, y3, z3, 0.0F, 1.0F, red, green, blue, 0.0F);
    }

    /**
     * Every glow vertex is full bright, has no overlay and uses a fixed upward normal, whatever
     * the pose.
     */
    private static void glowVertex(VertexConsumer vertices, Matrix4f pose,
            float x, float y, float z, float u, float v, float red, float green, float blue, float alpha) {
        vertices.addVertex(pose, x, y, z).setColor(red, green, blue, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(ElementalTechniqueProjectileEntity entity) {
        // Returns the block atlas, which is the atlas item models are drawn from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
