// Stand-in for Minecraft's ParticleStatus: only what this project calls, with plain behaviour.
package net.minecraft.client;

public enum ParticleStatus {
    ALL(0, "options.particles.all"), DECREASED(1, "options.particles.decreased"), MINIMAL(2, "options.particles.minimal");
    private final int id;
    private final String key;
    ParticleStatus(int id, String key) { this.id = id; this.key = key; }
    public int getId() { return id; }
    public String getKey() { return key; }
}
