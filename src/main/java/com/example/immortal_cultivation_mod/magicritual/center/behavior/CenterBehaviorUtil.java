/*
 * Shared geometry for behaviors whose area is an upright cylinder: it rises from the center
 * block's Y to the level's max build height, with a horizontal circle of the circle's radius
 * around the center point. effectColumn gives the bounding box for fast entity queries, and
 * insideEffectColumn does the exact cylinder test. livingEntities joins the two to return only
 * living entities that are truly inside.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Small helpers for column-shaped circles. */
final class CenterBehaviorUtil {
    private CenterBehaviorUtil() {
    }

    /**
     * The box is only a broad query; the predicate drops dead entities and those in the box
     * corners outside the circle.
     */
    static List<LivingEntity> livingEntities(CenterContext context) {
        return context.level().getEntitiesOfClass(
                LivingEntity.class,
                effectColumn(context),
                entity -> entity.isAlive() && insideEffectColumn(context, entity)
        );
    }

    static AABB effectColumn(CenterContext context) {
        Vec3 center = context.center().centerPoint();
        double radius = context.center().getRadius();
        return new AABB(
                center.x - radius,
                context.pos().getY(),
                center.z - radius,
                center.x + radius,
                context.level().getMaxBuildHeight(),
                center.z + radius
        );
    }

    /**
     * Compares only horizontal distance, counting an entity exactly on the radius as inside, and
     * needs Y at or above the block; the top limit comes from the query box.
     */
    static boolean insideEffectColumn(CenterContext context, Entity entity) {
        Vec3 center = context.center().centerPoint();
        double dx = entity.getX() - center.x;
        double dz = entity.getZ() - center.z;
        double radius = context.center().getRadius();
        return entity.getY() >= context.pos().getY() && dx * dx + dz * dz <= radius * radius;
    }

    static boolean hostile(CenterContext context, LivingEntity entity) {
        return CenterEffectSupport.isHostileTarget(context.center(), entity);
    }
}
