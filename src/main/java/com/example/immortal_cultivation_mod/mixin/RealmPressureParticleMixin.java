/*
 * Runs before each particle tick. A plain water-drop particle at a spot where suppressRainAt is
 * true is ticked, then put back at its former position with zero speed, and the engine's tick is
 * cancelled. Every other particle is passed to pushParticle and then ticks as usual.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.WaterDropParticle;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pushes ticking particles under pressure and holds suppressed rain droplets in place. */
@Mixin(ParticleEngine.class)
public abstract class RealmPressureParticleMixin {
    @Inject(method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V",
            at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$pressureDrift(Particle particle, CallbackInfo ci) {
        // The exact class comparison means subclasses of WaterDropParticle take the push path
        // instead.
        if (particle.getClass() == WaterDropParticle.class
                && RealmPressureClient.suppressRainAt(particle.getPos())) {
            // Tick the droplet but keep it where it was, motionless.
            Vec3 frozen = particle.getPos();
            // The particle still ticks so its age keeps advancing; only its position and speed are
            // undone afterwards.
            particle.tick();
            particle.setPos(frozen.x, frozen.y, frozen.z);
            particle.setParticleSpeed(0.0, 0.0, 0.0);
            // Cancelling skips the engine's own tick call, so the droplet is not ticked twice.
            ci.cancel();
            return;
        }

        RealmPressureClient.pushParticle(particle);
    }
}
