// Stand-in for Minecraft's EntityGetter: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    /**
     * Returns no entities; Minecraft's levels search their loaded entities.
     */
    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { return List.of(); }
    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) { return List.of(); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    default List<? extends Player> players() { return List.of(); }
    /**
     * Always null; Minecraft scans players() for the matching id.
     */
    default Player getPlayerByUUID(UUID uuid) { return null; }
}
