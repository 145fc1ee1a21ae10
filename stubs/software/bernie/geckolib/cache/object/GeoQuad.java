// Stand-in for GeckoLib's GeoQuad: only what this project calls, with plain behaviour.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
