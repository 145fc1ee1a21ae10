// Stand-in for JEI's IRecipeLayoutBuilder: only what this project calls, with plain behaviour.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;

public class IRecipeLayoutBuilder {
    private final List<IRecipeSlotBuilder> slots = new ArrayList<>();
    public IRecipeSlotBuilder addInputSlot(int x, int y) { IRecipeSlotBuilder slot = new IRecipeSlotBuilder(false, x, y); slots.add(slot); return slot; }
    public IRecipeSlotBuilder addOutputSlot(int x, int y) { IRecipeSlotBuilder slot = new IRecipeSlotBuilder(true, x, y); slots.add(slot); return slot; }
    public List<IRecipeSlotBuilder> getSlots() { return slots; }
}
