// Stand-in for Minecraft's StatsCounter: only what this project calls, with plain behaviour.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> values = new HashMap<>();
    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void setValue(Object player, Stat<?> stat, int value) { values.put(stat, value); }
    public void increment(Object player, Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }
}
