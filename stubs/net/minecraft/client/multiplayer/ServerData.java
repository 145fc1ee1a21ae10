// Stand-in for Minecraft's ServerData: only what this project calls, with plain behaviour.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    /**
     * Type is ignored.
     */
    public ServerData(String name, String ip, Type type) { this.name = name; this.ip = ip; }
    public enum Type { LAN, REALM, OTHER }
}
