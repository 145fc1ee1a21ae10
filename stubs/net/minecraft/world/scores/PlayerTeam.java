// Stand-in for Minecraft's PlayerTeam: only what this project calls, with plain behaviour.
package net.minecraft.world.scores;

public class PlayerTeam {
}
