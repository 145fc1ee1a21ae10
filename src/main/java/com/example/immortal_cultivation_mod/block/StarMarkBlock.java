/*
 * A thin carpet-style mark that keeps a server-side chain of scheduled ticks every 20 ticks once
 * placed. Each tick pulses an aura that damages undead within 5 blocks of a point just above its
 * centre, weakens them, makes them glow, and spawns particles. Random ticks re-arm the chain when
 * no tick is pending. A timestamp in each entity's persistent data is shared by all marks, so
 * overlapping auras hit an entity at most once per interval.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.spell.UndeadControl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A flat gold mark that periodically damages, weakens and highlights evil spirits within its aura radius.
 */
public class StarMarkBlock extends CarpetBlock {
    /**
     * Used both as the reschedule delay and as the per-entity cooldown.
     */
    private static final int AURA_INTERVAL_TICKS = 20;
    /**
     * Used for the cube prefilter and for the spherical distance check.
     */
    private static final double AURA_RADIUS = 5.0D;
    /**
     * Persistent-data key shared by every mark, which is what makes the cooldown global rather
     * than per block.
     */
    private static final String LAST_SUPPRESSION_TICK = "icmStarMarkSuppressionTick";
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.68F, 0.08F), 1.0F);

    public StarMarkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean movedByPiston
    ) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only on the server, only when the block is newly placed rather than changing state, and
        // only if no tick is pending, so duplicate tick chains do not stack.
        if (!level.isClientSide && !oldState.is(state.getBlock())
                && !level.getBlockTicks().hasScheduledTick(pos, this)) {
            level.scheduleTick(pos, this, AURA_INTERVAL_TICKS);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        pulseAura(level, pos);
        // Each tick schedules the next, keeping the chain alive; the reschedule happens only after
        // pulseAura returns.
        level.scheduleTick(pos, this, AURA_INTERVAL_TICKS);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A failed earlier tick must not permanently remove the mark's ability to resume its aura.
        if (!level.getBlockTicks().hasScheduledTick(pos, this)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    private void pulseAura(ServerLevel level, BlockPos pos) {
        // The centre is raised 0.15 above the block centre; it is used for both the range test and
        // the damage source position.
        Vec3 center = Vec3.atCenterOf(pos).add(0.0D, 0.15D, 0.0D);
        // The inflated cube is an 11-block-wide coarse prefilter; the predicate below trims it to
        // a sphere measured from each entity's feet.
        AABB area = new AABB(pos).inflate(AURA_RADIUS);
        long gameTime = level.getGameTime();
        boolean foundTarget = false;
        // Magic damage, positioned at the mark so the source has a location.
        DamageSource auraSource = new DamageSource(
                level.damageSources().magic().typeHolder(),
                center
        );

        for (LivingEntity living : level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                target -> target.isAlive() && isEvilSpirit(target)
                        && target.position().distanceToSqr(center) <= AURA_RADIUS * AURA_RADIUS
        )) {
            // A missing key reads as 0, so a fresh entity qualifies once game time reaches 20;
            // e.g. last hit at 100 skips at 115 (gap 15) and qualifies again at 120.
            long lastTick = living.getPersistentData().getLong(LAST_SUPPRESSION_TICK);
            if (gameTime - lastTick < AURA_INTERVAL_TICKS) {
                continue;
            }
            // The timestamp is written before hurt, so even a refused hit starts the cooldown.
            living.getPersistentData().putLong(LAST_SUPPRESSION_TICK, gameTime);
            // When the damage is refused, no effects or particles are applied and the entity does
            // not count as a found target.
            if (!living.hurt(auraSource, 10.0F)) {
                continue;
            }
            foundTarget = true;
            // Weakness II for 45 ticks, longer than the 20-tick interval, so it stays unbroken
            // while the entity remains in range.
            living.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS,
                    45,
                    1,
                    false,
                    true,
                    true
            ));
            // Glowing for 45 ticks with no effect particles but with its icon shown.
            living.addEffect(new MobEffectInstance(
                    MobEffects.GLOWING,
                    45,
                    0,
                    false,
                    false,
                    true
            ));
            level.sendParticles(
                    GOLD_DUST,
                    living.getX(),
                    living.getY() + living.getBbHeight() * 0.5D,
                    living.getZ(),
                    18,
                    0.32D,
                    0.45D,
                    0.32D,
                    0.025D
            );
            level.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    living.getX(),
                    living.getY() + 0.25D,
                    living.getZ(),
                    12,
                    0.35D,
                    0.20D,
                    0.35D,
                    0.08D
            );
        }

        // The burst at the mark plays only if at least one entity actually took damage this pulse.
        if (foundTarget) {
            level.sendParticles(
                    GOLD_DUST,
                    center.x,
                    center.y,
                    center.z,
                    28,
                    1.2D,
                    0.12D,
                    1.2D,
                    0.025D
            );
            level.sendParticles(
                    ParticleTypes.END_ROD,
                    center.x,
                    center.y + 0.20D,
                    center.z,
                    16,
                    0.8D,
                    0.3D,
                    0.8D,
                    0.045D
            );
        }
    }

    private static boolean isEvilSpirit(LivingEntity living) {
        // Vanilla undead and this mod's undead servants both count as evil spirits.
        return living.getType().is(EntityTypeTags.UNDEAD)
                || UndeadControl.isUndeadServantType(living);
    }
}
