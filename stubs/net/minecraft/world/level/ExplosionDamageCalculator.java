// Stand-in for Minecraft's ExplosionDamageCalculator: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class ExplosionDamageCalculator {
    /**
     * Non-empty positions resist with 0 here; Minecraft uses the higher block or fluid explosion
     * resistance.
     */
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, FluidState fluid) { return state.isAir() && fluid.isEmpty() ? Optional.empty() : Optional.of(0.0F); }
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) { return true; }
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return true; }
    public float getKnockbackMultiplier(Entity entity) { return 1.0F; }
    public float getEntityDamageAmount(Explosion explosion, Entity entity) { float diameter = explosion.radius() * 2.0F; return diameter <= 0 ? 0.0F : diameter + 1.0F; }
}
