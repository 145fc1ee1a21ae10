// Stand-in for GeckoLib's GeoArmorRenderer: only what this project calls, with plain behaviour.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;
    protected HumanoidModel<?> baseModel;
    protected GeoBone head, body, rightArm, leftArm, rightLeg, leftLeg, rightBoot, leftBoot;

    public GeoArmorRenderer(GeoModel<T> model) { super(new ModelPart(new ArrayList<>(), new LinkedHashMap<>())); this.model = model; }

    @Override public GeoModel<T> getGeoModel() { return model; }
    @Override public T getAnimatable() { return animatable; }
    public ItemStack getCurrentStack() { return currentStack; }
    @Override public long getInstanceId(T animatable) { return GeoItem.getId(currentStack); }

    public GeoBone getHeadBone(GeoModel<T> model) { return model.getBone("armorHead").orElse(null); }

    private GeoBone bone(String name) { return model.getBone(name).orElse(null); }
    protected void grabRelevantBones() {
        head = getHeadBone(model); body = bone("armorBody"); rightArm = bone("armorRightArm"); leftArm = bone("armorLeftArm");
        rightLeg = bone("armorRightLeg"); leftLeg = bone("armorLeftLeg"); rightBoot = bone("armorRightBoot"); leftBoot = bone("armorLeftBoot");
    }

    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel, MultiBufferSource bufferSource,
            float partialTick, float limbSwing, float limbSwingAmount, float netHeadYaw, float headPitch) {
        this.currentEntity = entity; this.currentStack = stack; this.currentSlot = slot; this.baseModel = baseModel;
        this.animatable = stack == null ? null : (T) stack.getItem();
        grabRelevantBones();
        applyBoneVisibilityBySlot(slot);
    }

    /**
     * Empty here, so no bones are hidden; GeckoLib's default hides all bones and then shows only
     * those for the slot being rendered.
     */
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {}
    protected void setAllBonesVisible(boolean visible) {
        for (GeoBone bone : new GeoBone[] {head, body, rightArm, leftArm, rightLeg, leftLeg, rightBoot, leftBoot}) setBoneVisible(bone, visible);
    }
    protected void setBoneVisible(GeoBone bone, boolean visible) { if (bone != null) bone.setHidden(!visible); }

    /**
     * Draws nothing here, unlike GeckoLib, which renders the armor model.
     */
    @Override public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {}
}
