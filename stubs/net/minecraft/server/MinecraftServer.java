// Stand-in for Minecraft's MinecraftServer: holds its levels, player list, commands, profile cache and biomes.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.EMPTY.freeze();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Thread serverThread = Thread.currentThread();
    private boolean pvp = true, running = true;
    private int tickCount;
    private Path worldDir = Path.of("world");
    public MinecraftServer() {
        // the vanilla biomes the stand-in knows, as the server's worldgen data puts them in its biome registry
        Registry<Biome> biomes = registryAccess.registryOrThrow(Registries.BIOME);
        for (ResourceKey<Biome> key : List.of(Biomes.PLAINS, Biomes.BADLANDS, Biomes.NETHER_WASTES, Biomes.THE_END)) if (!biomes.containsKey(key)) biomes.register(key, new Biome(), RegistrationInfo.BUILT_IN);
        addLevel(new ServerLevel(this, Level.OVERWORLD)); addLevel(new ServerLevel(this, Level.NETHER)); addLevel(new ServerLevel(this, Level.END));
    }
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    public PlayerList getPlayerList() { return playerList; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    /**
     * The resource manager is always empty here, while the game's holds the loaded resources.
     */
    public ResourceManager getResourceManager() { return ResourceManager.EMPTY; }
    public Commands getCommands() { return commands; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public CommandSourceStack createCommandSourceStack() { ServerLevel o = overworld(); return new CommandSourceStack(this, o == null ? Vec3.ZERO : Vec3.atLowerCornerOf(o.getSharedSpawnPos()), o, 4, "Server", Component.literal("Server"), this, null); }
    /**
     * Every profile gets level 4 here, while the game looks the profile up in its operator list.
     */
    public int getProfilePermissions(GameProfile profile) { return 4; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public boolean isRunning() { return running; }
    /**
     * Halting only clears the running flag. The game also stops the server and can wait for it.
     */
    public void halt(boolean wait) { running = false; }
    public int getTickCount() { return tickCount; }
    /**
     * A tick only raises the count here. The game runs its levels, players and tasks.
     */
    public void tickServer() { tickCount++; }
    public boolean isPvpAllowed() { return pvp; }
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }
    /**
     * The task runs at once on the calling thread, while the game queues tasks from other threads
     * for the server thread.
     */
    @Override public void execute(Runnable task) { task.run(); }
    @Override public void sendSystemMessage(Component message) { System.out.println("[Server] " + message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
}
