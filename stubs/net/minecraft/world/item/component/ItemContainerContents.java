// Stand-in for Minecraft's ItemContainerContents: only what this project calls, with plain behaviour.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        // Trailing empty stacks are kept here, whereas Minecraft trims them, so an all-empty list
        // still differs from EMPTY.
        List<ItemStack> copy = new ArrayList<>(); for (ItemStack s : stacks) copy.add(s.copy()); return new ItemContainerContents(List.copyOf(copy));
    }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }
    @Override public int hashCode() { return items.size(); }
}
