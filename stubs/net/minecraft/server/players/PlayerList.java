// Stand-in for Minecraft's PlayerList: the server's players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public void placeNewPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); playersByUUID.put(player.getUUID(), player); player.serverLevel().addFreshEntity(player); }
    public void remove(ServerPlayer player) { players.remove(player); playersByUUID.remove(player.getUUID(), player); }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p; return null; }
    /**
     * This only prints the text to standard output and ignores overlay, while Minecraft sends the
     * message to every player.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) { System.out.println(message.getString()); }
}
