// Stand-in for Minecraft's ProjectileUtil: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            // Each entity box is clipped as it stands, whereas Minecraft first inflates it by 0.3.
            Optional<Vec3> clip = e.getBoundingBox().clip(from, to);
            if (clip.isPresent()) { double d = from.distanceToSqr(clip.get()); if (d < best) { best = d; hit = e; hitPos = clip.get(); } }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 from = projectile.position();
        // A block on the path ends it; an entity before that block is hit instead.
        HitResult block = projectile.level().clip(new net.minecraft.world.level.ClipContext(from, from.add(projectile.getDeltaMovement()), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, projectile));
        Vec3 to = block.getLocation();
        EntityHitResult hit = getEntityHitResult(projectile.level(), projectile, from, to, projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(1.0D), filter);
        return hit != null ? hit : block;
    }
}
