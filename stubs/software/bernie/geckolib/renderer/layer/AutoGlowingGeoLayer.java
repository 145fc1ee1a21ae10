// Stand-in for GeckoLib's AutoGlowingGeoLayer: only what this project calls, with plain behaviour.
package software.bernie.geckolib.renderer.layer;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Adds no glow rendering, unlike GeckoLib's.
     */
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) { super(renderer); }
}
