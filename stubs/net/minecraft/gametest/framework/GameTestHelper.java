// Stand-in for Minecraft's GameTestHelper: holds its level and origin, runs scheduled steps on tick(), which also advances the level's game time; assertions throw GameTestAssertException.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<long[]> delays = new ArrayList<>();
    private final List<Runnable> delayed = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private String failure;
    public GameTestHelper(ServerLevel level, BlockPos origin) { this.level = level; this.origin = origin; }
    public ServerLevel getLevel() { return level; }
    public long getTick() { return tick; }
    public boolean hasSucceeded() { return succeeded; }
    public String getFailure() { return failure; }
    /**
     * Adds the origin with no rotation, and absoluteVec does the same; Minecraft's helper also
     * applies the test structure's rotation.
     */
    public BlockPos absolutePos(BlockPos rel) { return origin.offset(rel); }
    public BlockPos relativePos(BlockPos abs) { return abs.subtract(origin); }
    public Vec3 absoluteVec(Vec3 rel) { return rel.add(origin.getX(), origin.getY(), origin.getZ()); }
    public void setBlock(int x, int y, int z, Block block) { setBlock(new BlockPos(x, y, z), block); }
    public void setBlock(BlockPos rel, Block block) { setBlock(rel, block.defaultBlockState()); }
    public void setBlock(BlockPos rel, BlockState state) { level.setBlock(absolutePos(rel), state, 3); }
    public BlockState getBlockState(BlockPos rel) { return level.getBlockState(absolutePos(rel)); }
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos rel) { return spawn(type, Vec3.atBottomCenterOf(rel)); }
    /**
     * A spawned Mob is not made persistence-required here; Minecraft's helper does that for every
     * mob it spawns.
     */
    public <E extends Entity> E spawn(EntityType<E> type, Vec3 rel) { E e = type.create(level); if (e == null) throw new GameTestAssertException("Failed to create entity " + type); Vec3 p = absoluteVec(rel); e.moveTo(p.x, p.y, p.z, e.getYRot(), e.getXRot()); level.addFreshEntity(e); return e; }
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos rel) { E e = spawn(type, rel); e.setNoAi(true); return e; }
    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }
    public void assertFalse(boolean condition, String message) { if (condition) throw new GameTestAssertException(message); }
    public void fail(String message) { failure = message; throw new GameTestAssertException(message); }
    public void succeed() { succeeded = true; }
    public void succeedWhen(Runnable check) { onEachTick(() -> { if (succeeded) return; try { check.run(); succeed(); } catch (GameTestAssertException ignored) {} }); }
    public void runAfterDelay(long ticks, Runnable task) { delays.add(new long[]{tick + ticks}); delayed.add(task); }
    public void onEachTick(Runnable task) { everyTick.add(task); }
    public GameTestSequence startSequence() { return new GameTestSequence(this); }
    // One server tick: ServerTickEvent.Pre, the server's tick count and the level's time advance, the test's steps, ServerTickEvent.Post.
    public void tick() {
        net.minecraft.server.MinecraftServer server = level.getServer();
        if (server != null) { net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Pre(() -> true, server)); server.tickServer(); }
        tick++;
        level.setGameTime(level.getGameTime() + 1);
        for (Runnable r : new ArrayList<>(everyTick)) r.run();
        for (int i = 0; i < delayed.size(); i++) if (delays.get(i)[0] <= tick) { Runnable r = delayed.remove(i); delays.remove(i); i--; r.run(); }
        if (server != null) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(() -> true, server));
    }
}
