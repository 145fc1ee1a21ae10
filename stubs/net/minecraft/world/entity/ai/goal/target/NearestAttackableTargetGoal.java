// Stand-in for Minecraft's NearestAttackableTargetGoal: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.goal.target;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * canUse is always false here; Minecraft's searches nearby targetType entities for one.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    private final Predicate<LivingEntity> targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, mustSee, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> targetConditions) { super(mob, mustSee); this.targetType = targetType; this.targetConditions = targetConditions; }

    @Override public boolean canUse() { return false; }
}
