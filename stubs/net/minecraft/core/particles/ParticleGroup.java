// Stand-in for Minecraft's ParticleGroup: only what this project calls, with plain behaviour.
package net.minecraft.core.particles;

public class ParticleGroup {
    private final int limit;
    public ParticleGroup(int limit) { this.limit = limit; }
    public int getLimit() { return limit; }
}
