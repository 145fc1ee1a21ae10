// Stand-in for GeckoLib's GeoCube: only what this project calls, with plain behaviour.
package software.bernie.geckolib.cache.object;

public record GeoCube(GeoQuad[] quads) {
}
