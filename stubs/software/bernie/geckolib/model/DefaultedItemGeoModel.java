// Stand-in for GeckoLib's DefaultedItemGeoModel: only what this project calls, with plain behaviour.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedItemGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation modelPath, texturePath, animationsPath;

    public DefaultedItemGeoModel(ResourceLocation assetSubpath) {
        String ns = assetSubpath.getNamespace(), path = assetSubpath.getPath();
        modelPath = ResourceLocation.fromNamespaceAndPath(ns, "geo/item/" + path + ".geo.json");
        texturePath = ResourceLocation.fromNamespaceAndPath(ns, "textures/item/" + path + ".png");
        animationsPath = ResourceLocation.fromNamespaceAndPath(ns, "animations/item/" + path + ".animation.json");
    }

    @Override public ResourceLocation getModelResource(T animatable) { return modelPath; }
    @Override public ResourceLocation getTextureResource(T animatable) { return texturePath; }
    @Override public ResourceLocation getAnimationResource(T animatable) { return animationsPath; }
}
