// Stand-in for Minecraft's EntityArgument: parses @s, @e, @a, @p (with [tag=...] / [type=...]) or a player name.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single, playersOnly;
    private EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument players() { return new EntityArgument(false, true); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { Collection<? extends Entity> found = ctx.getArgument(name, Selector.class).find(ctx.getSource()); if (found.isEmpty()) throw new CommandSyntaxException("No entity was found"); return found; }
    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { return getEntities(ctx, name).iterator().next(); }
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { for (Entity e : getEntities(ctx, name)) if (e instanceof ServerPlayer p) return p; throw new CommandSyntaxException("No player was found"); }
    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        String token = reader.readUnquotedString();
        // Matches the exact name only; Minecraft ignores case and also accepts a UUID.
        if (!token.startsWith("@")) return new Selector(token, false, false, e -> e instanceof ServerPlayer p && p.getGameProfile().getName().equals(token));
        // A bare @ reads as @e; Minecraft rejects it.
        char kind = token.length() > 1 ? token.charAt(1) : 'e';
        Predicate<Entity> filter = e -> true;
        int open = token.indexOf('[');
        if (open > 0 && token.endsWith("]")) {
            for (String part : token.substring(open + 1, token.length() - 1).split(",")) {
                String[] kv = part.split("=", 2);
                if (kv.length != 2) continue;
                String key = kv[0].trim(), value = kv[1].trim();
                boolean negate = value.startsWith("!"); String v = negate ? value.substring(1) : value;
                Predicate<Entity> p = switch (key) {
                    case "tag" -> e -> e.getTags().contains(v);
                    case "type" -> e -> String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())).equals(v.contains(":") ? v : "minecraft:" + v);
                    case "name" -> e -> e.getName().getString().equals(v);
                    // Unknown options pass; Minecraft rejects them.
                    default -> e -> true;
                };
                filter = filter.and(negate ? p.negate() : p);
            }
        }
        if (kind != 's' && kind != 'e' && kind != 'a' && kind != 'p' && kind != 'r') throw new CommandSyntaxException("Unknown selector type '" + token + "'");
        boolean players = playersOnly || kind == 'a' || kind == 'p' || kind == 'r';
        // Too-wide selectors are narrowed or filtered here, where Minecraft fails the parse for
        // single or player-only arguments.
        return new Selector(token, kind == 's', single || kind == 'p' || kind == 'r', players ? filter.and(e -> e instanceof ServerPlayer) : filter);
    }

    public record Selector(String text, boolean self, boolean single, Predicate<Entity> filter) {
        public Collection<? extends Entity> find(CommandSourceStack source) {
            List<Entity> out = new ArrayList<>();
            if (self) { Entity e = source.getEntity(); if (e != null && filter.test(e)) out.add(e); return out; }
            if (source.getLevel() != null) for (Entity e : source.getLevel().getAllEntities()) if (e.isAlive() && filter.test(e)) out.add(e);
            // @p and @r keep the first match in level order, not the nearest or a random player.
            return single && out.size() > 1 ? out.subList(0, 1) : out;
        }
    }
}
