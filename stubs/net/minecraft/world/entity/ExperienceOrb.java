// Stand-in for Minecraft's ExperienceOrb: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;

    /**
     * value is never set here, so getValue always gives 0; game orbs carry their experience
     * amount.
     */
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public int getValue() { return value; }
}
