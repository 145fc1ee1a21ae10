// Stand-in for Minecraft's IntegratedPlayerList: only what this project calls, with plain behaviour.
package net.minecraft.client.server;

import net.minecraft.server.players.PlayerList;

public class IntegratedPlayerList extends PlayerList {
    public IntegratedPlayerList(IntegratedServer server) { super(server); }
}
