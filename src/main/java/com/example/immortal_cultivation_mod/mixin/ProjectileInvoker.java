/*
 * Mixin accessor: casting a Projectile to this interface lets outside code call the two protected
 * methods under the prefixed names.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Projectile's protected hit handling and target check.
 */
@Mixin(Projectile.class)
public interface ProjectileInvoker {

    @Invoker("hitTargetOrDeflectSelf")
    ProjectileDeflection immortalCultivation$hitVirtualBlock(HitResult result);

    /**
     * Delegates to the projectile's own test of whether it may hit the target.
     */
    @Invoker("canHitEntity")
    boolean immortalCultivation$canHitEntity(Entity target);
}
