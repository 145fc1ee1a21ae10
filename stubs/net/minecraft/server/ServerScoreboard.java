// Stand-in for Minecraft's ServerScoreboard: teams by name and the team of each player.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOfPlayer = new HashMap<>();
    public PlayerTeam addPlayerTeam(String name) { if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!"); PlayerTeam t = new PlayerTeam(); teams.put(name, t); return t; }
    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
    public void removePlayerTeam(PlayerTeam team) { teams.values().remove(team); teamOfPlayer.values().removeIf(t -> t == team); }
    public boolean addPlayerToTeam(String player, PlayerTeam team) { teamOfPlayer.put(player, team); return true; }
    /**
     * A player outside the given team is ignored here, while the game throws
     * IllegalStateException.
     */
    public void removePlayerFromTeam(String player, PlayerTeam team) { if (teamOfPlayer.get(player) == team) teamOfPlayer.remove(player); }
    public PlayerTeam getPlayersTeam(String player) { return teamOfPlayer.get(player); }
}
