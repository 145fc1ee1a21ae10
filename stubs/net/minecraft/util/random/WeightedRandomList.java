// Stand-in for Minecraft's WeightedRandomList: a list of weighted entries.
package net.minecraft.util.random;

import java.util.List;

/**
 * Unlike Minecraft's class, no weights are summed or drawn from.
 */
public class WeightedRandomList<E> {
    private final List<E> items;
    protected WeightedRandomList(List<? extends E> items) { this.items = List.copyOf(items); }
    public static <E> WeightedRandomList<E> create() { return new WeightedRandomList<>(List.of()); }
    public static <E> WeightedRandomList<E> create(List<E> items) { return new WeightedRandomList<>(items); }
    public boolean isEmpty() { return items.isEmpty(); }
    public List<E> unwrap() { return items; }
}
