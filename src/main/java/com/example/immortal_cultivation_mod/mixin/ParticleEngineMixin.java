/*
 * Client particle hooks that raise the per-group particle limit, freeze particle ticking inside
 * temporal slowflow, and thin out shield and solar-body particles spawned near the camera in first
 * person. The cap change swaps a constant. The slowflow hook cancels tickParticle before the
 * particle moves or ages. The thinning hook returns null from createParticle, so no particle is
 * created. Thinning shares one static counter across all matching spawns, so whether a particle is
 * kept depends on the order of requests, not on its position or type.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.TemporalSlowflowClient;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public class ParticleEngineMixin {

    /**
     * Replaces the 16384 literal in the engine's tick lambda, so each particle group may hold four
     * times as many particles before the limit applies.
     */
    private static final int MOD_PARTICLES_PER_LAYER = 65536;
    private static final double FIRST_PERSON_SHIELD_RADIUS_SQR = 64.0;
    private static final double FIRST_PERSON_SOLAR_RADIUS_SQR = 36.0;
    /**
     * Counts each spawn that passed both the radius and the type checks. It is never reset, and
     * Math.floorMod keeps the sample in 0..9 even after the int wraps negative.
     */
    private static int immortalCultivation$firstPersonDensitySequence;

    @ModifyConstant(method = "lambda$tick$11", constant = @Constant(intValue = 16384))
    private static int immortalCultivation$increaseParticleCap(int original) {
        return MOD_PARTICLES_PER_LAYER;
    }

    @Inject(method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$dragParticlesThroughSlowflow(Particle particle, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole tick for this particle, so its position, velocity and
        // age stay frozen until shouldDelayParticle returns false.
        if (TemporalSlowflowClient.shouldDelayParticle(particle)) {
            ci.cancel();
        }
    }

    @Inject(method = "createParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)Lnet/minecraft/client/particle/Particle;", at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$reduceOwnerFirstPersonParticles(ParticleOptions options, double x, double y, double z,
                                                                     double xSpeed, double ySpeed, double zSpeed,
                                                                     CallbackInfoReturnable<Particle> cir) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player's first-person view is thinned; third person, or a missing player
        // or level, leaves spawning untouched.
        if (minecraft.player == null || minecraft.level == null || !minecraft.options.getCameraType().isFirstPerson()) {
            return;
        }
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        // Squared distances are compared against squared radii: 64 is 8 blocks for shield
        // particles and 36 is 6 blocks for solar ones.
        double distanceSqr = camera.distanceToSqr(x, y, z);
        ParticleType<?> type = options.getType();
        // A type in both lists, such as DUST or FLASH, is thinned when either condition holds.
        boolean personalShieldParticle = ClientData.shieldAmount() > 0.0F
                && distanceSqr <= FIRST_PERSON_SHIELD_RADIUS_SQR
                && immortalCultivation$isShieldParticle(type);
        boolean highSolarParticle = minecraft.player.hasEffect(ModEffects.SOLAR_BODY)
                && distanceSqr <= FIRST_PERSON_SOLAR_RADIUS_SQR
                && immortalCultivation$isSolarParticle(type);
        if (!personalShieldParticle && !highSolarParticle) {
            return;
        }
        // Multiplying by 7 walks the residues 0,7,4,1,8,5,2,9,6,3 over ten calls. Exactly three of
        // every ten consecutive matches (0, 1 and 2) are kept, and the drops are spread out
        // instead of falling in one run of seven.
        int sample = Math.floorMod(immortalCultivation$firstPersonDensitySequence++ * 7, 10);
        if (sample >= 3) {
            // A null return ends createParticle early, so the caller gets no particle and nothing
            // is added to the engine.
            cir.setReturnValue(null);
        }
    }

    private static boolean immortalCultivation$isSolarParticle(ParticleType<?> type) {
        return type == ModParticles.METHOD_QI_LIGHT.get()
                || type == ModParticles.METHOD_QI_FIRE.get()
                || type == ModParticles.SOLAR_EMBER.get()
                || type == ModParticles.SOLAR_CORE.get()
                || type == ParticleTypes.DUST
                || type == ParticleTypes.FLAME
                || type == ParticleTypes.FLASH
                || type == ParticleTypes.ELECTRIC_SPARK
                || type == ParticleTypes.GUST
                || type == ParticleTypes.END_ROD
                || type == ParticleTypes.LARGE_SMOKE
                || type == ParticleTypes.BLOCK
                || type == ParticleTypes.POOF;
    }

    private static boolean immortalCultivation$isShieldParticle(ParticleType<?> type) {
        return type == ModParticles.METHOD_QI_EARTH.get()
                || type == ModParticles.METHOD_QI_WIND.get()
                || type == ModParticles.METHOD_QI_WATER.get()
                || type == ModParticles.METHOD_QI_BLOOD.get()
                || type == ModParticles.METHOD_QI_LIGHT.get()
                || type == ModParticles.METHOD_QI_NEUTRAL.get()
                || type == ParticleTypes.DUST
                || type == ParticleTypes.BLOCK
                || type == ParticleTypes.FALLING_DUST
                || type == ParticleTypes.GUST
                || type == ParticleTypes.GUST_EMITTER_LARGE
                || type == ParticleTypes.POOF
                || type == ParticleTypes.END_ROD
                || type == ParticleTypes.FLASH
                || type == ParticleTypes.DAMAGE_INDICATOR
                || type == ParticleTypes.CLOUD
                || type == ParticleTypes.SWEEP_ATTACK
                || type == ParticleTypes.CAMPFIRE_COSY_SMOKE
                || type == ParticleTypes.ENCHANT;
    }
}
