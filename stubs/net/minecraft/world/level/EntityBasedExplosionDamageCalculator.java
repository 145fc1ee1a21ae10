// Stand-in for Minecraft's EntityBasedExplosionDamageCalculator: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/**
 * Inherits defaults; Minecraft lets the source entity adjust block resistance.
 */
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final Entity source;
    public EntityBasedExplosionDamageCalculator(Entity source) { this.source = source; }
}
