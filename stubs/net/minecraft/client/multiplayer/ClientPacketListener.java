// Stand-in for Minecraft's ClientPacketListener: only what this project calls, with plain behaviour.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    public ClientPacketListener(Connection connection) { this.connection = connection; }
    public Connection getConnection() { return connection; }
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
    public void addPlayerInfo(UUID id, PlayerInfo info) { playerInfoMap.put(id, info); }
    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }
}
