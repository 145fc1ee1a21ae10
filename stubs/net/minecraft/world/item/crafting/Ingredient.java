// Stand-in for Minecraft's Ingredient: only what this project calls, with plain behaviour.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient of(ItemLike... items) { List<ItemStack> l = new ArrayList<>(); for (ItemLike i : items) l.add(new ItemStack(i)); return new Ingredient(l.toArray(new ItemStack[0])); }
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(stacks.clone()); }
    public ItemStack[] getItems() { return items; }
    public boolean isEmpty() { return items.length == 0; }
    /**
     * An empty ingredient matches nothing here; Minecraft's empty ingredient matches an empty
     * stack.
     */
    @Override public boolean test(ItemStack stack) { if (stack == null) return false; for (ItemStack s : items) if (s.is(stack.getItem())) return true; return false; }
}
