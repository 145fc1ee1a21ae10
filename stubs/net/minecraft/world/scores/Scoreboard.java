// Stand-in for Minecraft's Scoreboard: only what this project calls, with plain behaviour.
package net.minecraft.world.scores;

public class Scoreboard {
}
