/*
 * Reads the private field of the Explosion it is called on, after the explosion is cast to this
 * interface.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the damage source of an explosion. */
@Mixin(Explosion.class)
public interface ExternalExplosionAccessor {
    @Accessor("damageSource")
    DamageSource externalPower$damageSource();
}
