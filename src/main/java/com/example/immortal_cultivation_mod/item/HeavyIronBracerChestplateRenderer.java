/*
 * GeckoLib armor renderer for the chestplate item. Its DefaultedItemGeoModel takes the single
 * "armor/heavy_iron_bracer_chestplate" path and derives the model, texture and animation locations
 * from it. Bone visibility is overridden so that only the arm bones can appear.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class HeavyIronBracerChestplateRenderer
        extends GeoArmorRenderer<HeavyIronBracerChestplateItem> {

    public HeavyIronBracerChestplateRenderer() {
        super(new DefaultedItemGeoModel<>(
                ResourceLocation.fromNamespaceAndPath(
                        "immortal_cultivation_mod",
                        "armor/heavy_iron_bracer_chestplate"
                )
        ));
    }

    @Override
    protected void applyBoneVisibilityBySlot(
            EquipmentSlot currentSlot
    ) {
        // Clearing every bone first means the model draws nothing when it is rendered for any slot
        // other than the chest.
        setAllBonesVisible(false);

        // Only the arm bones (the bracers) are drawn, and only in the chest slot
        if (currentSlot == EquipmentSlot.CHEST) {
            setBoneVisible(rightArm, true);
            setBoneVisible(leftArm, true);
        }
    }
}
