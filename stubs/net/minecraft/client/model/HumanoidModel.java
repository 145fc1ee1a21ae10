// Stand-in for Minecraft's HumanoidModel: only what this project calls, with plain behaviour.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Looks up seven named parts of the root and copies pose and parts to another model, but poses and
 * draws nothing.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;
    public HumanoidModel(ModelPart root) { this(root, RenderType::entityCutoutNoCull); }
    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        head = part(root, "head"); hat = part(root, "hat"); body = part(root, "body");
        rightArm = part(root, "right_arm"); leftArm = part(root, "left_arm"); rightLeg = part(root, "right_leg"); leftLeg = part(root, "left_leg");
    }
    /**
     * A missing child gives a fresh empty part in this stub, unlike the game's getChild, which
     * throws.
     */
    protected static ModelPart part(ModelPart root, String name) { return root.hasChild(name) ? root.getChild(name) : new ModelPart(new ArrayList<>(), new LinkedHashMap<>()); }
    /**
     * Empty here, so the limbs are never posed.
     */
    @Override public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
    @Override public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {}
    public void copyPropertiesTo(HumanoidModel<T> model) {
        super.copyPropertiesTo(model);
        model.leftArmPose = leftArmPose; model.rightArmPose = rightArmPose; model.crouching = crouching;
        model.head.copyFrom(head); model.hat.copyFrom(hat); model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm); model.leftArm.copyFrom(leftArm); model.rightLeg.copyFrom(rightLeg); model.leftLeg.copyFrom(leftLeg);
    }
    public void setAllVisible(boolean visible) { head.visible = hat.visible = body.visible = rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible; }
    @Override public ModelPart getHead() { return head; }
    protected ModelPart getArm(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? leftArm : rightArm; }
    @Override public void translateToHand(HumanoidArm arm, PoseStack pose) { getArm(arm).translateAndRotate(pose); }
    public enum ArmPose { EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH }
}
