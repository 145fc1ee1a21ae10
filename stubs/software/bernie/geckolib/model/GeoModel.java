// Stand-in for GeckoLib's GeoModel: only what this project calls, with plain behaviour.
package software.bernie.geckolib.model;

import java.util.ArrayList;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    /**
     * Always empty, so getBone never finds a bone, unlike GeckoLib's loaded model.
     */
    private final BakedGeoModel bakedModel = new BakedGeoModel(new ArrayList<>());

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);

    public Optional<GeoBone> getBone(String name) { return bakedModel.getBone(name); }
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}
}
