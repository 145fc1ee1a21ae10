// Stand-in for NeoForge's LevelTickEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.LevelEvent;

public abstract class LevelTickEvent extends LevelEvent {
    private final BooleanSupplier haveTime; private final Level level;
    protected LevelTickEvent(BooleanSupplier haveTime, Level level) { super(level); this.haveTime = haveTime; this.level = level; }
    public boolean hasTime() { return haveTime.getAsBoolean(); }
    @Override public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent { public Pre(BooleanSupplier haveTime, Level level) { super(haveTime, level); } }
    public static class Post extends LevelTickEvent { public Post(BooleanSupplier haveTime, Level level) { super(haveTime, level); } }
}
