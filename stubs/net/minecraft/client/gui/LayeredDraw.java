// Stand-in for Minecraft's LayeredDraw: only what this project calls, with plain behaviour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();
    public LayeredDraw add(Layer layer) { layers.add(layer); return this; }
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) { for (Layer l : layers) l.render(graphics, deltaTracker); }
    @FunctionalInterface
    public interface Layer { void render(GuiGraphics graphics, DeltaTracker deltaTracker); }
}
