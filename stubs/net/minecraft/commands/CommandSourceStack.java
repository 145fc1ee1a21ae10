// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with which permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final CommandSource source;
    private final Entity entity;
    private final boolean silent;
    public CommandSourceStack(MinecraftServer server, Vec3 position, ServerLevel level, int permission, String textName, Component displayName, CommandSource source, Entity entity) { this(server, position, level, permission, textName, displayName, source, entity, false); }
    private CommandSourceStack(MinecraftServer server, Vec3 position, ServerLevel level, int permission, String textName, Component displayName, CommandSource source, Entity entity, boolean silent) {
        this.server = server; this.position = position; this.level = level; this.permission = permission; this.textName = textName; this.displayName = displayName; this.source = source; this.entity = entity; this.silent = silent;
    }
    /**
     * Keeps the position as is; Minecraft scales x and z by the dimensions' teleport ratio.
     */
    public CommandSourceStack withLevel(ServerLevel l) { return new CommandSourceStack(server, position, l, permission, textName, displayName, source, entity, silent); }
    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(server, position, level, permission, e.getName().getString(), e.getName(), source, e, silent); }
    public CommandSourceStack withPosition(Vec3 p) { return new CommandSourceStack(server, p, level, permission, textName, displayName, source, entity, silent); }
    public CommandSourceStack withPermission(int p) { return new CommandSourceStack(server, position, level, p, textName, displayName, source, entity, silent); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(server, position, level, permission, textName, displayName, source, entity, true); }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public Entity getEntity() { return entity; }
    public Entity getEntityOrException() throws CommandSyntaxException { if (entity == null) throw new CommandSyntaxException("An entity is required to run this command here"); return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { if (entity instanceof ServerPlayer p) return p; throw new CommandSyntaxException("A player is required to run this command here"); }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public boolean hasPermission(int level) { return permission >= level; }
    /**
     * Ignores broadcast; Minecraft also relays the message to other operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get()); }
    /**
     * Sends the message unstyled; Minecraft colours failures red.
     */
    public void sendFailure(Component message) { if (!silent && source.acceptsFailure()) source.sendSystemMessage(message); }
    public void sendSystemMessage(Component message) { if (!silent) source.sendSystemMessage(message); }
}
