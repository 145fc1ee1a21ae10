package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Renders the Yaoyuan Fist Bone GeckoLib model as chest armour.
 *
 * All bones are hidden; in the chest slot only the two arm bones are shown.
 */
public class YaoyuanFistBoneChestplateRenderer
        extends GeoArmorRenderer<HeavyIronBracerChestplateItem> {

    public YaoyuanFistBoneChestplateRenderer() {
        super(new DefaultedItemGeoModel(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "armor/yaoyuan_fist_bone_chestplate")));
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        // Everything is hidden first so that only the two arm bones are drawn, and only in the
        // chest slot.
        setAllBonesVisible(false);
        if (currentSlot == EquipmentSlot.CHEST) {
            setBoneVisible(rightArm, true);
            setBoneVisible(leftArm, true);
        }
    }
}
