// Stand-in for Minecraft's ServerPlayer: a Player on the server; its system messages are printed to standard output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ClientInformation clientInformation;
    private ServerLevel serverLevel;
    private int spawnInvulnerableTime = 60;
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server; this.serverLevel = level; this.clientInformation = info; this.gameMode = new ServerPlayerGameMode(this);
    }
    public ServerLevel serverLevel() { return serverLevel; }
    public void setServerLevel(ServerLevel level) { this.serverLevel = level; setLevel(level); }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation info) { clientInformation = info; }
    @Override public MinecraftServer getServer() { return server != null ? server : super.getServer(); }
    public ServerStatsCounter getStats() { return stats; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public boolean setGameMode(GameType type) { boolean changed = gameMode.changeGameModeForPlayer(type); if (changed) onUpdateAbilities(); return changed; }
    @Override public boolean isCreative() { return gameMode != null && gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode != null && gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    /**
     * Printed to standard output here instead of sent to the client as the game does.
     */
    @Override public void sendSystemMessage(Component message) { System.out.println("[" + getScoreboardName() + "] " + message.getString()); }
    public void sendSystemMessage(Component message, boolean overlay) { sendSystemMessage(message); }
    /**
     * The action-bar flag is ignored, so the text prints like any system message.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }
    @Override public boolean hasPermissions(int level) { return server != null && server.getProfilePermissions(getGameProfile()) >= level; }
    /**
     * Always false here, while the game reports whether the player's connection has closed.
     */
    public boolean hasDisconnected() { return false; }
    /** The open menu sends its changes on the player's tick. */
    @Override public void tick() { containerMenu.broadcastChanges(); super.tick(); }
    /**
     * The relative flags are ignored, so every coordinate counts as absolute, and the result is
     * always true.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) { teleportTo(level, x, y, z, yRot, xRot); return true; }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != serverLevel) { setServerLevel(level); level.addFreshEntity(this); }
        moveTo(x, y, z, yRot, xRot);
    }
}
