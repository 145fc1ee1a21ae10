/*
 * Renders bracer stacks. In display contexts that WeaponInventorySprite claims, a flat icon is
 * drawn instead of the 3D model. Otherwise GeckoLib renders with a model picked per stack: the
 * fist bone gets its own model, a marked companion copy gets the debug model, and everything else
 * uses the model passed to the constructor.
 */
package com.example.immortal_cultivation_mod.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class HeavyIronBracerItemRenderer extends GeoItemRenderer<HeavyIronBracerItem> {
    private final HeavyIronBracerDebugItemModel debugModel = new HeavyIronBracerDebugItemModel();
    private final YaoyuanFistBoneItemModel yaoyuanFistBoneModel = new YaoyuanFistBoneItemModel();

    public HeavyIronBracerItemRenderer() {
        super(new HeavyIronBracerItemModel());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
                             MultiBufferSource bufferSource,
                             int packedLight, int packedOverlay) {
        if (WeaponInventorySprite.usesSprite(transformType)) {
            // Any item other than the fist bone, including companion copies, uses the
            // heavy_iron_bracer icon.
            String icon = stack.is(ModItems.YAOYUAN_FIST_BONE.get())
                    ? "yaoyuan_fist_bone" : "heavy_iron_bracer";
            WeaponInventorySprite.render(icon, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }
        super.renderByItem(stack, transformType, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    public GeoModel<HeavyIronBracerItem> getGeoModel() {
        // The fist bone check runs before the marker check, so a marked fist bone copy still uses
        // the fist bone model rather than the debug one.
        if (getCurrentItemStack().is(ModItems.YAOYUAN_FIST_BONE.get())) {
            return yaoyuanFistBoneModel;
        }
        return HeavyIronBracerItem.isDebugStack(getCurrentItemStack())
                ? debugModel : super.getGeoModel();
    }
}
