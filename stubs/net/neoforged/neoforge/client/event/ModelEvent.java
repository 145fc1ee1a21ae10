// Stand-in for NeoForge's ModelEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
        private final List<ModelResourceLocation> models = new ArrayList<>();
        public void register(ModelResourceLocation model) { models.add(model); }
        public List<ModelResourceLocation> getModels() { return models; }
    }
}
