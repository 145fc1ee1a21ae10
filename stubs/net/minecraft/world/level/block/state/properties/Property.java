// Stand-in for Minecraft's Property: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Lacks Minecraft's name-based equals, so properties compare by identity.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }
    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public abstract List<T> getPossibleValues();
    public abstract String getName(T value);
    public Optional<T> getValue(String text) { for (T v : getPossibleValues()) if (getName(v).equals(text)) return Optional.of(v); return Optional.empty(); }
    public T defaultValue() { List<T> values = getPossibleValues(); return values.isEmpty() ? null : values.get(0); }
    @Override public String toString() { return name; }
}
