/*
 * Draws a garment item worn in a Curios slot by handing it to a private GeckoLib armour renderer
 * built for one texture name. Each render call first prepares the garment model with the wearer,
 * partial tick and parent humanoid model, then preps the armour renderer as a chest piece and
 * draws it. The inner renderer picks its texture from the stack's wear stage. While walking the
 * bone tree it marks whether the current bone is the cape sheet or the veil cloth. Cubes of those
 * two bones are cut into grids whose points go through the model's deform step before they are
 * emitted.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CultivationGarmentGeoModel;
import com.example.immortal_cultivation_mod.item.ClothingWear;
import com.example.immortal_cultivation_mod.item.CultivationGarmentItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.RenderUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Curios wrapper around the generic GeckoLib armour renderer. */
public final class CultivationGarmentRenderer implements ICurioRenderer {

    /**
     * Built once per texture name and reused for every call, so the per-frame state it holds is
     * set again by prepForRender on each render.
     */
    private final GarmentArmorRenderer renderer;

    public CultivationGarmentRenderer(String texture) {
        renderer = new GarmentArmorRenderer(texture);
    }

    /**
     * Returns without drawing for invisible wearers or when the parent model is not a
     * HumanoidModel, because the garment copies its pose from that humanoid model.
     */
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext context,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer, int light,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch) {
        if (context.entity().isInvisible() || !(renderLayerParent.getModel() instanceof HumanoidModel<?> parentModel))
            return;

        // The model is prepared before prepForRender so its deform state matches this frame. The
        // cast is valid because the inner constructor always passes a CultivationGarmentGeoModel.
        // The push and pop keep the caller's pose unchanged.
        poseStack.pushPose();
        ((CultivationGarmentGeoModel) renderer.getGeoModel()).prepare(context.entity(), partialTick, parentModel);
        // Always uses the chest slot, whichever Curios slot holds the item;
        // applyBoneVisibilityBySlot then shows every body bone anyway.
        renderer.prepForRender(context.entity(), stack, EquipmentSlot.CHEST, parentModel, buffer, partialTick,
                limbSwing, limbSwingAmount, netHeadYaw, headPitch);
        // A colour of -1 sets every packed channel to full, so the texture is drawn untinted.
        renderer.renderToBuffer(poseStack, null, light, OverlayTexture.NO_OVERLAY, -1);
        poseStack.popPose();
    }

    private static final class GarmentArmorRenderer extends GeoArmorRenderer<CultivationGarmentItem> {

        /**
         * True only for the "veiled_douli" texture, the one garment whose veil bone gets the sheer
         * render pass.
         */
        private final boolean translucentVeil;
        /**
         * Indexed by ClothingWear.stage, so that stage must stay within this array's length.
         */
        private final ResourceLocation[] wearTextures;
        /**
         * These two flags are only meaningful inside renderRecursively for the bone being drawn.
         * renderCube reads them to decide whether to deform.
         */
        private boolean renderingVeil;
        private boolean renderingCape;

        GarmentArmorRenderer(String texture) {
            super(new CultivationGarmentGeoModel(texture));
            translucentVeil = texture.equals("veiled_douli");
            wearTextures = ClothingWear.textures(texture);
        }

        @Override
        public ResourceLocation getTextureLocation(CultivationGarmentItem animatable) {
            // getCurrentStack is the stack given to prepForRender, so this must only run after
            // that call.
            return wearTextures[ClothingWear.stage(getCurrentStack())];
        }

        @Override
        public void renderRecursively(PoseStack poseStack, CultivationGarmentItem animatable, GeoBone bone,
                RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                float partialTick, int packedLight, int packedOverlay, int colour) {
            // The previous values are saved and restored in finally. Child bones reset the flags
            // for themselves, and the parent's values come back once they return, even if
            // rendering throws.
            boolean previousVeil = renderingVeil;
            boolean previousCape = renderingCape;
            renderingCape = bone.getName().equals("capeSheet");
            renderingVeil = translucentVeil && bone.getName().equals("veilCloth");
            // The veil bone switches to the sheer render type and its own buffer source. Because
            // these are passed down as arguments, child bones of the veil inherit that pass too.
            if (renderingVeil) {
                renderType = SheerClothRenderPass.type(getTextureLocation(animatable));
                bufferSource = SheerClothRenderPass.buffers();
                buffer = bufferSource.getBuffer(renderType);
            }
            try {
                super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                        partialTick, packedLight, packedOverlay, colour);
            } finally {
                renderingVeil = previousVeil;
                renderingCape = previousCape;
            }
        }

        @Override
        public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight,
                int packedOverlay, int colour) {
            CultivationGarmentGeoModel deformingModel = (CultivationGarmentGeoModel) getGeoModel();
            if (!renderingCape && !renderingVeil) {
                super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
                return;
            }

            // Apply the same authored pivot transform that GeckoLib uses for cubes, then deform the resulting world-space points.
            PoseStack clothPose = new PoseStack();
            RenderUtil.translateToPivotPoint(clothPose, cube);
            RenderUtil.rotateMatrixAroundCube(clothPose, cube);
            RenderUtil.translateAwayFromPivotPoint(clothPose, cube);
            // Kept apart from poseStack so the deform step receives positions in model space,
            // after the cube's pivot rotation but before the bone's pose is applied.
            Matrix4f objectToModel = clothPose.last().pose();
            Matrix4f modelToWorld = poseStack.last().pose();

            for (GeoQuad quad : cube.quads()) {
                if (quad == null)
                    continue;

                // A cape quad is cut into 24 × 20 = 480 patches and a veil quad into 6 × 2 = 12.
                // Each patch is emitted as four vertices.
                int rows = renderingCape ? 24 : 6;
                int columns = renderingCape ? 20 : 2;
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        // u runs from vertex 0 towards vertex 1 and v from that edge towards the
                        // 3–2 edge. With 20 columns, column 3 spans u 0.15 to 0.20.
                        float left = column / (float) columns;
                        float right = (column + 1) / (float) columns;
                        float front = row / (float) rows;
                        float back = (row + 1) / (float) rows;
                        Vector3f a = point(quad, left, front, objectToModel, modelToWorld, deformingModel);
                        Vector3f b = point(quad, right, front, objectToModel, modelToWorld, deformingModel);
                        Vector3f c = point(quad, right, back, objectToModel, modelToWorld, deformingModel);
                        Vector3f d = point(quad, left, back, objectToModel, modelToWorld, deformingModel);

                        // Normal of the deformed patch, flipped to face the same way as the undeformed quad.
                        Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
                        // Patches that collapse to near zero area after deforming are dropped,
                        // because normalising their normal would divide by almost zero.
                        if (normal.lengthSquared() < 1.0e-12f)
                            continue;
                        normal.normalize();
                        // The quad's authored normal is taken through the pivot matrix and then
                        // the pose's normal matrix. This puts it in the same space as a–d and
                        // makes the sign comparison meaningful.
                        Vector3f original = objectToModel.transformDirection(new Vector3f(quad.normal()));
                        poseStack.last().normal().transform(original);
                        if (normal.dot(original) < 0f)
                            normal.negate();
                        // Vertices go out in the same order as quad vertices 0, 1, 2, 3, so each
                        // patch keeps the winding of the original face.
                        emit(buffer, quad, a, left, front, normal, packedLight, packedOverlay, colour);
                        emit(buffer, quad, b, right, front, normal, packedLight, packedOverlay, colour);
                        emit(buffer, quad, c, right, back, normal, packedLight, packedOverlay, colour);
                        emit(buffer, quad, d, left, back, normal, packedLight, packedOverlay, colour);
                    }
                }
            }
        }

        /**
         * Bilinear lookup on the quad. The top edge is interpolated from vertex 0 to 1 at u, the
         * bottom edge from 3 to 2 at u, and then the two are blended by v. For example, u = 0.5
         * and v = 0 gives the midpoint of the 0–1 edge. The result is moved into model space,
         * deformed, then moved through the current pose.
         */
        private static Vector3f point(GeoQuad quad, float u, float v, Matrix4f objectToModel, Matrix4f modelToWorld,
                CultivationGarmentGeoModel deformingModel) {
            GeoVertex[] vertices = quad.vertices();
            Vector3f top = new Vector3f(vertices[0].position()).lerp(vertices[1].position(), u);
            Vector3f bottom = new Vector3f(vertices[3].position()).lerp(vertices[2].position(), u);
            Vector3f model = objectToModel.transformPosition(top.lerp(bottom, v));
            return modelToWorld.transformPosition(deformingModel.deform(model));
        }

        /**
         * Texture coordinates use the same bilinear weights as point. For example, u = 0.25 and v
         * = 0 gives 0.75 × texU of vertex 0 plus 0.25 × texU of vertex 1.
         */
        private static void emit(VertexConsumer buffer, GeoQuad quad, Vector3f position, float u, float v, Vector3f normal,
                int packedLight, int packedOverlay, int colour) {
            GeoVertex[] vertices = quad.vertices();
            float textureU = (vertices[0].texU() * (1f - u) + vertices[1].texU() * u) * (1f - v)
                    + (vertices[3].texU() * (1f - u) + vertices[2].texU() * u) * v;
            float textureV = (vertices[0].texV() * (1f - u) + vertices[1].texV() * u) * (1f - v)
                    + (vertices[3].texV() * (1f - u) + vertices[2].texV() * u) * v;
            buffer.addVertex(position.x, position.y, position.z, colour, textureU, textureV, packedOverlay, packedLight,
                    normal.x, normal.y, normal.z);
        }

        /**
         * The parent first hides the bones that do not belong to the slot. All eight body bones
         * are then shown again, so the garment covers head, arms and legs while it is rendered as
         * a chest piece.
         */
        @Override
        protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
            super.applyBoneVisibilityBySlot(currentSlot);
            setBoneVisible(head, true);
            setBoneVisible(body, true);
            setBoneVisible(rightArm, true);
            setBoneVisible(leftArm, true);
            setBoneVisible(rightLeg, true);
            setBoneVisible(leftLeg, true);
            setBoneVisible(rightBoot, true);
            setBoneVisible(leftBoot, true);
        }
    }
}
