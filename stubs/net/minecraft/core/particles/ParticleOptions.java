// Stand-in for Minecraft's ParticleOptions: only what this project calls, with plain behaviour.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
