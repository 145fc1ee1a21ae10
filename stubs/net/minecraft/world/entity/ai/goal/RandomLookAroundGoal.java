// Stand-in for Minecraft's RandomLookAroundGoal: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) { this.mob = mob; }

    /**
     * Never starts; Minecraft's does by chance.
     */
    @Override public boolean canUse() { return false; }
}
