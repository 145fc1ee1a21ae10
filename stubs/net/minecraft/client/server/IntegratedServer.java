// Stand-in for Minecraft's IntegratedServer: only what this project calls, with plain behaviour.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
