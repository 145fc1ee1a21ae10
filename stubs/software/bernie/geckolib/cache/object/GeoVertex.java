// Stand-in for GeckoLib's GeoVertex: only what this project calls, with plain behaviour.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
