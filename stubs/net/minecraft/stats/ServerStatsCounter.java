// Stand-in for Minecraft's ServerStatsCounter: only what this project calls, with plain behaviour.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
