// Stand-in for Minecraft's EntityModelSet: only what this project calls, with plain behaviour.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * A layer never registered bakes to an empty part here, whereas the game's throws.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
    public void register(ModelLayerLocation location, LayerDefinition definition) { roots.put(location, definition); }
    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition def = roots.get(location);
        return def == null ? new ModelPart(new java.util.ArrayList<>(), new java.util.LinkedHashMap<>()) : def.bakeRoot();
    }
}
