// Stand-in for JEI's IRecipeSlotBuilder: only what this project calls, with plain behaviour.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class IRecipeSlotBuilder {
    public interface IRichTooltipCallback { void onRichTooltip(IRecipeSlotBuilder slotView, ITooltipBuilder tooltip); }
    public final boolean output; public final int x, y;
    private String name; private boolean background;
    private final List<ItemStack> stacks = new ArrayList<>();
    private final List<IRichTooltipCallback> tooltipCallbacks = new ArrayList<>();
    public IRecipeSlotBuilder(boolean output, int x, int y) { this.output = output; this.x = x; this.y = y; }
    public IRecipeSlotBuilder setStandardSlotBackground() { background = true; return this; }
    /**
     * Sets the same flag as the standard background; JEI draws a larger output-slot background.
     */
    public IRecipeSlotBuilder setOutputSlotBackground() { background = true; return this; }
    public IRecipeSlotBuilder setSlotName(String name) { this.name = name; return this; }
    public IRecipeSlotBuilder addItemStack(ItemStack stack) { stacks.add(stack); return this; }
    public IRecipeSlotBuilder addItemStacks(List<ItemStack> list) { stacks.addAll(list); return this; }
    public IRecipeSlotBuilder addRichTooltipCallback(IRichTooltipCallback callback) { tooltipCallbacks.add(callback); return this; }
}
