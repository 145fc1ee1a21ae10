// Stand-in for Minecraft's WaterDropParticle: only what this project calls, with plain behaviour.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class WaterDropParticle extends TextureSheetParticle {
    protected WaterDropParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z, 0, 0, 0); gravity = 0.06F; lifetime = (int) (8.0 / (Math.random() * 0.8 + 0.2)); }
    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }
}
