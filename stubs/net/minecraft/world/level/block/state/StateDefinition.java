// Stand-in for Minecraft's StateDefinition: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    public interface Factory<O, S> { S create(O owner, Map<Property<?>, Comparable<?>> values); }
    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    protected StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) { this.owner = owner; this.properties = properties; this.factory = factory; }
    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return Collections.unmodifiableList(properties); }
    public Property<?> getProperty(String name) { for (Property<?> p : properties) if (p.getName().equals(name)) return p; return null; }
    /**
     * Lists only the states made so far through any or getOrCreate, in no set order, while
     * Minecraft builds every combination up front.
     */
    public List<S> getPossibleStates() { return new ArrayList<>(states.values()); }
    public S any() { Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(); for (Property<?> p : properties) values.put(p, p.defaultValue()); return getOrCreate(values); }
    public synchronized S getOrCreate(Map<Property<?>, Comparable<?>> values) { S state = states.get(values); if (state == null) { Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values)); state = factory.create(owner, copy); states.put(copy, state); } return state; }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();
        public Builder(O owner) { this.owner = owner; }
        /**
         * Silently skips a repeated property, where Minecraft throws on a duplicate name.
         */
        public Builder<O, S> add(Property<?>... added) { for (Property<?> p : added) if (!properties.contains(p)) properties.add(p); return this; }
        public StateDefinition<O, S> create(Factory<O, S> factory) { return new StateDefinition<>(owner, new ArrayList<>(properties), factory); }
    }
}
