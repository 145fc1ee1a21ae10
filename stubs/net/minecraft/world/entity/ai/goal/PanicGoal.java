// Stand-in for Minecraft's PanicGoal: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;

    public PanicGoal(PathfinderMob mob, double speedModifier) { this.mob = mob; this.speedModifier = speedModifier; }

    /**
     * Never starts; Minecraft's does when hurt or burning.
     */
    @Override public boolean canUse() { return false; }
}
