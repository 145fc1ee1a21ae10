/*
 * A GeckoLib armor renderer for the disguise mask that loads its model from this mod's
 * "armor/disguise_mask" resources. Only the head bone is drawn, and only in the head slot while
 * the client debug-eye flag is on.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.client.ClientData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class DisguiseMaskArmorRenderer extends GeoArmorRenderer<DisguiseMaskItem> {
    public DisguiseMaskArmorRenderer() {
        super(new DefaultedItemGeoModel(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "armor/disguise_mask"
        )));
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        // Every bone is hidden first, so any other slot or state renders nothing.
        setAllBonesVisible(false);
        if (currentSlot == EquipmentSlot.HEAD && ClientData.debugEyeEnabled()) {
            setBoneVisible(this.head, true);
        }
    }
}
