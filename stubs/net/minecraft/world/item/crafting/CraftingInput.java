// Stand-in for Minecraft's CraftingInput: only what this project calls, with plain behaviour.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }

    /**
     * Keeps the grid untrimmed; Minecraft crops empty border rows and columns, giving EMPTY for an
     * all-empty grid.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, List.copyOf(items)); }
    @Override public ItemStack getItem(int index) { return items.get(index); }
    public ItemStack getItem(int column, int row) { return items.get(column + row * width); }
    @Override public int size() { return items.size(); }
    public int width() { return width; }
    public int height() { return height; }
}
