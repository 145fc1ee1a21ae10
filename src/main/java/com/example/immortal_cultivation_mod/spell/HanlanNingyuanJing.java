/*
 * Static helpers for the cold-water cultivation path. hasMethod decides whether a player or NPC
 * follows it, and applyDamp and applyDampFromWater put the DAMP effect on a target, which isDamp
 * and tickDampVfx then read back. environmentalStrength scores rain, nearby wet or frozen blocks
 * and damp bodies into a 0–1 value, and qiCostMultiplier turns that value into a qi-cost discount.
 * freezeWaterAround turns water into frosted ice, gated by the block-breaking setting. The class
 * keeps no state, so each call works only on the level and entities passed in.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Runtime helpers shared by Hanlan Ningyuan Jing spells, buffs, AI and external gameplay hooks. */
public final class HanlanNingyuanJing {
    /**
     * Private constructor, so the class only serves its static methods.
     */
    private HanlanNingyuanJing() {
    }

    public static boolean hasMethod(LivingEntity entity) {
        // Players are checked through their attached active cultivation method. NPCs must be both
        // a PathfinderMob and a CultivationNpc, and their profile's method id for their archetype
        // must match. Anything else, including null, gives false.
        if (entity instanceof ServerPlayer player) {
            return CultivationMethods.isHanlanNingyuanJing(ModAttachments.getData(player).activeCultivationMethod());
        }
        if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            return "hanlan_ningyuan_jing".equals(NpcProfile.methodId(mob, npc.npcArchetype()));
        }
        return false;
    }

    /**
     * Applies the method's damp-body state. The effect may be refreshed; the shock ring only plays
     * when the effect is newly applied.
     */
    public static void applyDamp(LivingEntity target, int durationTicks, LivingEntity source) {
        if (target == null || !target.isAlive()) {
            return;
        }
        // Read before addEffect, because afterwards the target always has DAMP and the ring could
        // not tell a fresh application from a refresh.
        boolean start = !target.hasEffect(ModEffects.DAMP);
        // A damp body cannot keep burning, so fire is put out and its remaining ticks are zeroed
        // before the effect lands.
        target.clearFire();
        target.setRemainingFireTicks(0);
        // Duration has a 20-tick floor, so 0 or negative input still gives one second. The effect
        // has amplifier 0, is not ambient, shows particles and shows no icon.
        target.addEffect(new MobEffectInstance(ModEffects.DAMP, Math.max(20, durationTicks), 0, false, true, false), source);
        if (target.level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.METHOD_QI_WATER.get(), target.getX(),
                    target.getY() + target.getBbHeight() * 0.48, target.getZ(), 8,
                    target.getBbWidth() * 0.4, target.getBbHeight() * 0.28, target.getBbWidth() * 0.4, 0.025);
            if (start) {
                SpellImpactParticles.shockRing(level, target.position().add(0.0, 0.06, 0.0),
                        ModParticles.METHOD_QI_WATER.get(), 0.42, 24, 0.055);
            }
        }
    }

    /** Periodic drip particles around damp targets, plus a splash when standing on the ground. */
    public static void tickDampVfx(LivingEntity target) {
        // Runs only on the server, only for damp targets, and only on every 6th tick.
        if (!isDamp(target) || target.tickCount % 6 != 0 || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        // Mixing in the entity id keeps nearby damp entities from dripping in sync; tick 60 with
        // id 10 gives 11.4 + 7.3 = 18.7 radians.
        double phase = target.tickCount * 0.19 + target.getId() * 0.73;
        // Radius has a 0.24 floor; a 0.6-wide body gets 0.348.
        double radius = Math.max(0.24, target.getBbWidth() * 0.58);
        for (int i = 0; i < 3; i++) {
            // Three drips sit 120 degrees apart at 0.18, 0.43 and 0.68 of the box height, plus
            // 0.18 blocks.
            double angle = phase + Math.PI * 2.0 * i / 3.0;
            double y = target.getY() + 0.18 + target.getBbHeight() * (0.18 + i * 0.25);
            level.sendParticles(ModParticles.METHOD_QI_WATER.get(),
                    target.getX() + Math.cos(angle) * radius, y, target.getZ() + Math.sin(angle) * radius,
                    1, 0.0, -0.008, 0.0, 0.0);
        }
        // tickCount is already a multiple of 6 here, so the splash fires on every other drip
        // pulse.
        if (target.onGround() && target.tickCount % 12 == 0) {
            level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + 0.03, target.getZ(),
                    4, target.getBbWidth() * 0.35, 0.025, target.getBbWidth() * 0.35, 0.025);
        }
    }

    /** Applies damp only when the caster follows this cultivation method. */
    public static void applyDampFromWater(LivingEntity caster, LivingEntity target, int durationTicks) {
        if (hasMethod(caster)) applyDamp(target, durationTicks, caster);
    }

    public static boolean isDamp(LivingEntity target) {
        return target != null && target.hasEffect(ModEffects.DAMP);
    }

    public static boolean isStandingInWater(LivingEntity target) {
        // Checks the entity's own water flag, then the fluid in its feet block and in the block
        // below, so standing on top of water also counts.
        return target != null && (target.isInWaterOrBubble()
                || target.level().getFluidState(target.blockPosition()).is(FluidTags.WATER)
                || target.level().getFluidState(target.blockPosition().below()).is(FluidTags.WATER));
    }

    /**
     * Scores the surrounding environment from rain at the center, nearby water/ice/snow blocks
     * and damp bodies in range, clamped to a single normalized value.
     */
    public static float environmentalStrength(ServerLevel level, BlockPos center) {
        // Rain above the center adds 0.42 on its own.
        float strength = level.isRainingAt(center.above()) ? 0.42F : 0.0F;
        int wetBlocks = 0;
        // Samples a 7x7 grid spaced 2 blocks apart across x and z, 5 layers tall, for 245
        // positions in all.
        for (int dx = -6; dx <= 6; dx += 2) {
            for (int dz = -6; dz <= 6; dz += 2) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockState state = level.getBlockState(center.offset(dx, dy, dz));
                    if (state.getFluidState().is(FluidTags.WATER) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)
                            || state.is(Blocks.BLUE_ICE) || state.is(Blocks.FROSTED_ICE)
                            || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) {
                        wetBlocks++;
                    }
                }
            }
        }
        // Wet blocks add 1/35 each, capped at 0.58 from 21 blocks up; 14 wet blocks give 0.40.
        strength += Math.min(0.58F, wetBlocks / 35.0F);
        // Counts DAMP bodies in a box reaching 8 blocks past the center block, and a damp caster
        // counts too.
        int dampBodies = level.getEntitiesOfClass(LivingEntity.class, new AABB(center).inflate(8.0),
                target -> target.hasEffect(ModEffects.DAMP)).size();
        // Each damp body adds 0.08, capped at 0.25 from four bodies up. The three parts can reach
        // 1.25, which the clamp cuts back to 1.
        strength += Math.min(0.25F, dampBodies * 0.08F);
        return Mth.clamp(strength, 0.0F, 1.0F);
    }

    public static float qiCostMultiplier(ServerPlayer player) {
        float strength = environmentalStrength(player.serverLevel(), player.blockPosition());
        // Tiered discount: rain alone (0.42) gives 0.80, while rain plus 14 wet blocks (0.82)
        // gives 0.70.
        if (strength >= 0.80F) return 0.70F;
        if (strength >= 0.40F) return 0.80F;
        if (strength >= 0.15F) return 0.90F;
        return 1.0F;
    }

    /** Freezes water within the requested radius and returns the number of converted blocks. */
    public static int freezeWaterAround(ServerLevel level, BlockPos center, int radius) {
        // A null caster makes the overload below write blocks directly instead of going through
        // TerrainTransforms.
        return freezeWaterAround(level, null, center, radius);
    }

    public static int freezeWaterAround(ServerLevel level, LivingEntity caster, BlockPos center, int radius) {
        if (!BlockBreakingSettings.enabled(caster, BlockBreakingSettings.Category.TECHNIQUES)) return 0;
        int converted = 0;
        // Horizontal reach is a circle of the given radius, while the vertical span is fixed at 2
        // blocks up and down.
        int radiusSquared = radius * radius;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -2, -radius), center.offset(radius, 2, radius))) {
            int dx = pos.getX() - center.getX();
            int dz = pos.getZ() - center.getZ();
            if (dx * dx + dz * dz > radiusSquared || !level.getFluidState(pos).is(FluidTags.WATER)) continue;
            // Without a caster, each water block counts once it is set. With a caster, a block
            // counts only when TerrainTransforms.replace reports success.
            if (caster == null) {
                level.setBlockAndUpdate(pos, Blocks.FROSTED_ICE.defaultBlockState());
                converted++;
            } else if (TerrainTransforms.replace(level, pos, Blocks.FROSTED_ICE.defaultBlockState(), caster,
                    BlockBreakingSettings.Category.TECHNIQUES)) {
                converted++;
            }
        }
        if (converted > 0) {
            // Two snowflakes are sent per converted block, up to 80.
            level.sendParticles(ParticleTypes.SNOWFLAKE, center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5,
                    Math.min(80, converted * 2), radius * 0.55, 0.8, radius * 0.55, 0.06);
        }
        return converted;
    }
}
