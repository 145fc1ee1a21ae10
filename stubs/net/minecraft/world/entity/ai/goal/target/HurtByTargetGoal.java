// Stand-in for Minecraft's HurtByTargetGoal: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Ignores toIgnoreDamage; Minecraft skips attackers of those classes.
 */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) { super(mob, true); this.toIgnoreDamage = toIgnoreDamage; }

    @Override public boolean canUse() { LivingEntity attacker = mob.getLastHurtByMob(); return attacker != null && attacker.isAlive() && mob.canAttack(attacker); }
    @Override public void start() { mob.setTarget(mob.getLastHurtByMob()); }
}
