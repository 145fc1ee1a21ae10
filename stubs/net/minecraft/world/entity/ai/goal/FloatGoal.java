// Stand-in for Minecraft's FloatGoal: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; }

    /**
     * Minecraft also requires enough water depth.
     */
    @Override public boolean canUse() { return mob.isInWater() || mob.isInLava(); }
}
