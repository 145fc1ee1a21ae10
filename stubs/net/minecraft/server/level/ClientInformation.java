// Stand-in for Minecraft's ClientInformation: only what this project calls, with plain behaviour.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
