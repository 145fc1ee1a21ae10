package com.example.immortal_cultivation_mod.magicritual.center;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Entities whose movement can be intercepted by a Magic Center forcefield. */
public interface ForcefieldInterceptable {
    @Nullable Entity forcefieldOwner();

    Vec3 forcefieldMovement();

    float forcefieldBarrierDamage();

    default boolean forcefieldPassThrough() {
        return false;
    }

    /**
     * Half-extent of the bounding box along the normal; for a 0.6 by 1.8 box and normal (0, 1, 0)
     * this is 0.9.
     */
    default double forcefieldSupport(Vec3 normal) {
        var box = ((Entity) this).getBoundingBox();
        return Math.abs(normal.x) * box.getXsize() * 0.5
                + Math.abs(normal.y) * box.getYsize() * 0.5
                + Math.abs(normal.z) * box.getZsize() * 0.5;
    }

    /** Radius of the sphere enclosing the bounding box. */
    default double forcefieldMaximumSupport() {
        var box = ((Entity) this).getBoundingBox();
        double halfX = box.getXsize() * 0.5;
        double halfY = box.getYsize() * 0.5;
        double halfZ = box.getZsize() * 0.5;
        return Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ);
    }

    /** Center used for barrier checks; defaults to the entity position. */
    default Vec3 forcefieldCenter() {
        return ((Entity) this).position();
    }

    default void forcefieldBounce(Vec3 reflectedMovement) {
        Entity entity = (Entity) this;
        entity.setDeltaMovement(reflectedMovement);
        // These flags make the server send the new velocity to clients.
        entity.hurtMarked = true;
        entity.hasImpulse = true;
    }
}
