// Stand-in for Minecraft's CollisionContext: only what this project calls, with plain behaviour.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
    /**
     * The entity is ignored here, unlike Minecraft, which builds a context from it.
     */
    static CollisionContext of(Entity entity) { return EMPTY; }
}
