// Stand-in for Minecraft's ModelManager: only what this project calls, with plain behaviour.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {};
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    public BakedModel getModel(ModelResourceLocation location) { return models.getOrDefault(location, missingModel); }
    public void putModel(ModelResourceLocation location, BakedModel model) { models.put(location, model); }
    public BakedModel getMissingModel() { return missingModel; }
}
