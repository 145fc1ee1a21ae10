// Stand-in for NeoForge's RegisterGuiLayersEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final List<ResourceLocation> layers = new ArrayList<>();
    /**
     * Keeps only layer ids in order and drops the layer itself, unlike NeoForge.
     */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { int i = layers.indexOf(other); layers.add(i < 0 ? layers.size() : i + 1, id); }
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { layers.add(id); }
    public List<ResourceLocation> getLayers() { return layers; }
}
