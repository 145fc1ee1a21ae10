/*
 * Mixin accessor interface that lets other code set the private inGround flag on an AbstractArrow
 * cast to it.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    @Accessor("inGround")
    void immortalCultivation$setInGround(boolean inGround);
}
