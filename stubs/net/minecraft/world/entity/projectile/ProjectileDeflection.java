// Stand-in for Minecraft's ProjectileDeflection: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {};

    void deflect(Projectile projectile, Entity entity, net.minecraft.util.RandomSource random);
}
