// Stand-in for Minecraft's ClientLevel: only what this project calls, with plain behaviour.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;
    public ClientLevel(ResourceKey<Level> dimension, DimensionSpecialEffects effects) { super(true, dimension); this.effects = effects; }
    public ClientLevel(ResourceKey<Level> dimension) { this(dimension, new DimensionSpecialEffects.OverworldEffects()); }
    public DimensionSpecialEffects effects() { return effects; }
    public void addEntity(Entity entity) { addFreshEntity(entity); }
    public Iterable<Entity> entitiesForRendering() { List<Entity> out = new ArrayList<>(); for (Entity e : entities) if (!e.isRemoved()) out.add(e); return out; }
    public int getEntityCount() { int n = 0; for (Entity e : entities) if (!e.isRemoved()) n++; return n; }
    @Override public List<AbstractClientPlayer> players() { List<AbstractClientPlayer> out = new ArrayList<>(); for (Entity e : entities) if (!e.isRemoved() && e instanceof AbstractClientPlayer p) out.add(p); return out; }
    public void setGameTime(long time) { this.gameTime = time; }
    public void setDayTime(long time) { this.dayTime = time; }
}
