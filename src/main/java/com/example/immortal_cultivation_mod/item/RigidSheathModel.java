/*
 * GeckoLib model that picks the sheath's geometry by kind and by whether a weapon is loaded. The
 * texture depends on kind alone, and one cloth-sheath animation file serves both kinds. For
 * example, a loaded DAO sheath uses geo/item/dao_sheath_with_weapon.geo.json with the dao_sheath
 * texture, while an empty sword sheath uses sword_sheath_empty. All resources are looked up in the
 * immortal_cultivation_mod namespace.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class RigidSheathModel extends GeoModel<RigidSheathItem> {
    private final RigidSheathItem.Kind kind;
    private final boolean loaded;

    public RigidSheathModel(RigidSheathItem.Kind kind, boolean loaded) {
        this.kind = kind;
        this.loaded = loaded;
    }

    @Override
    public ResourceLocation getModelResource(RigidSheathItem animatable) {
        String type = kind == RigidSheathItem.Kind.DAO ? "dao" : "sword";
        String state = loaded ? "with_weapon" : "empty";
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "geo/item/" + type + "_sheath_" + state + ".geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(RigidSheathItem animatable) {
        return kind == RigidSheathItem.Kind.DAO
                ? ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "textures/item/armor/dao_sheath.png")
                : ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "textures/item/armor/sword_sheath.png");
    }

    @Override
    public ResourceLocation getAnimationResource(RigidSheathItem animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "animations/item/cloth_sheath.animation.json"
        );
    }
}
