// Stand-in for Minecraft's BlockItemStateProperties: only what this project calls, with plain behaviour.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockItemStateProperties {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    /**
     * Keyed by Property objects here, whereas Minecraft stores property names and values as
     * strings and matches them by name when applying.
     */
    private final Map<Property<?>, Comparable<?>> properties;

    private BlockItemStateProperties(Map<Property<?>, Comparable<?>> properties) { this.properties = properties; }

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, BlockState state) {
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(properties); copy.put(property, state.getValue(property)); return new BlockItemStateProperties(copy);
    }
    @SuppressWarnings("unchecked") public <T extends Comparable<T>> T get(Property<T> property) { return (T) properties.get(property); }
    public BlockState apply(BlockState state) {
        for (Map.Entry<Property<?>, Comparable<?>> e : properties.entrySet()) state = set(state, e.getKey(), e.getValue());
        return state;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, Comparable<?> value) {
        return state.hasProperty(property) ? state.setValue(property, (T) value) : state;
    }
    public boolean isEmpty() { return properties.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof BlockItemStateProperties b && b.properties.equals(properties); }
    @Override public int hashCode() { return properties.hashCode(); }
}
