// Stand-in for NeoForge's RegisterParticleProvidersEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    private final List<ParticleType<?>> types = new ArrayList<>();
    /**
     * Records only the type and drops the sprite registration that NeoForge passes on.
     */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) { types.add(type); }
    public List<ParticleType<?>> getTypes() { return types; }
}
