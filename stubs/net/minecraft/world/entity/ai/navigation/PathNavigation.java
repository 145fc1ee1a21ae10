// Stand-in for Minecraft's PathNavigation: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Never paths: moveTo only records the target and returns false, createPath gives null and isDone
 * is always true, unlike Minecraft's.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private BlockPos targetPos;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public boolean moveTo(double x, double y, double z, double speed) { targetPos = BlockPos.containing(x, y, z); return false; }
    public boolean moveTo(Entity entity, double speed) { targetPos = entity.blockPosition(); return false; }
    public boolean moveTo(Path path, double speed) { return false; }
    public Path createPath(BlockPos pos, int accuracy) { return null; }
    public Path createPath(Entity entity, int accuracy) { return null; }
    public BlockPos getTargetPos() { return targetPos; }
    public boolean isDone() { return true; }
    public boolean isInProgress() { return false; }
    public void stop() { targetPos = null; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
}
