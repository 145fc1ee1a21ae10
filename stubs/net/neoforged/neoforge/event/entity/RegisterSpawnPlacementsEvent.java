// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;

public class RegisterSpawnPlacementsEvent extends Event {
    private final List<EntityType<?>> registered = new ArrayList<>();
    /**
     * Only records the type; NeoForge applies the placement, heightmap and predicate to its spawn
     * rules.
     */
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) { registered.add(entityType); }
    public List<EntityType<?>> getRegistered() { return registered; }
    public enum Operation { OR, AND, REPLACE }
}
