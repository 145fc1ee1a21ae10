/*
 * Casts the three techniques of the cold-water method by normalized id. Player casts pass through
 * canCast, which checks the active method and messages the player on failure, before reaching
 * castActor. Mob casts check hasMethod and aim at a target instead of along the look vector.
 * castActor spawns a trigger projectile for dongliu_suo or an area entity for the other two,
 * passing each through the hook before adding it to the level. activateTriggeredSpell resolves the
 * dongliu_suo impact, widening to an area when water is present, and tickTriggerProjectile draws
 * its trail.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared entry point for the three Hanlan Ningyuan Jing techniques. */
public final class HanlanTechniques {
    /**
     * Holds normalized ids; callers normalize input before checking membership.
     */
    private static final Set<String> SPELLS = Set.of("dongliu_suo", "cangyuan_hongliu", "hanyuan_fengjie");

    private HanlanTechniques() {
    }

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    public static boolean canCast(ServerPlayer player, String spellId) {
        if (!isTechnique(spellId)) return false;
        // A wrong method shows an overlay message and refuses the cast.
        if (!CultivationMethods.isHanlanNingyuanJing(ModAttachments.getData(player).activeCultivationMethod())) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.hanlan_wrong_method"), true);
            return false;
        }
        return true;
    }

    /** Casts a player technique; the hook receives the spawned entity before it is added to the level. */
    public static boolean cast(ServerPlayer player, String spellId, float readyRatio, Consumer<Entity> projectileHook) {
        if (!canCast(player, spellId)) return false;
        // A null target makes castActor aim along the player's look direction.
        return castActor(player, null, spellId, readyRatio, projectileHook);
    }

    /** Casts a technique for a mob that follows the method, aimed at the given target. */
    public static boolean cast(PathfinderMob caster, LivingEntity target, String spellId) {
        // Mob casts always use full charge (1.0) and a no-op hook.
        return HanlanNingyuanJing.hasMethod(caster) && castActor(caster, target, spellId, 1.0F, entity -> {});
    }

    private static boolean castActor(LivingEntity caster, LivingEntity target, String requestedId, float readyRatio,
            Consumer<Entity> projectileHook) {
        String spellId = ModSpells.normalizeId(requestedId);
        if (!SPELLS.contains(spellId) || !(caster.level() instanceof ServerLevel level)) return false;
        // With a target, the aim runs from the caster's eyes to the center of the target's
        // bounding box.
        Vec3 direction = target == null ? caster.getLookAngle().normalize()
                : target.getBoundingBox().getCenter().subtract(caster.getEyePosition()).normalize();
        // The area entities receive this strength; the projectile branch does not use it.
        float environmental = HanlanNingyuanJing.environmentalStrength(level, caster.blockPosition());
        if ("dongliu_suo".equals(spellId)) {
            SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, caster, spellId, readyRatio);
            // The projectile spawns 0.72 blocks ahead of the eyes and is launched at speed 2.15
            // with no inaccuracy.
            Vec3 spawn = caster.getEyePosition().add(direction.scale(0.72));
            projectile.setPos(spawn.x, spawn.y, spawn.z);
            projectile.shoot(direction.x, direction.y, direction.z, 2.15F, 0.0F);
            // The hook runs after position and velocity are set but before the entity joins the
            // level, so it can still change them.
            projectileHook.accept(projectile);
            castingVfx(level, caster, false);
            // The cast succeeds only if the level accepts the new entity.
            return level.addFreshEntity(projectile);
        }
        if ("cangyuan_hongliu".equals(spellId)) {
            // The flood is laid flat by dropping pitch; aiming straight up or down falls back to
            // +Z.
            Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
            if (horizontal.lengthSqr() < 1.0E-6) horizontal = new Vec3(0.0, 0.0, 1.0);
            horizontal = horizontal.normalize();
            // Searches 8 blocks below the caster first and then 8 above, so the flood lands on
            // the ground beneath the caster.
            BlockPos ground = findSurface(level, caster.blockPosition(), 8);
            // The flood is centered on the block above the found surface, pushed 1.25 blocks
            // forward.
            Vec3 center = Vec3.atCenterOf(ground.above()).add(horizontal.scale(1.25));
            MethodTechniqueAreaEntity flood = MethodTechniqueAreaEntity.create(level, caster,
                    MethodTechniqueAreaEntity.Kind.CANGYUAN_FLOOD, center, horizontal, readyRatio, environmental);
            // create may return null, and the cast then fails before any hook, particles or sound.
            if (flood == null) return false;
            projectileHook.accept(flood);
            castingVfx(level, caster, false);
            level.playSound(null, caster.blockPosition(), SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1.15F, 0.72F);
            return level.addFreshEntity(flood);
        }
        if ("hanyuan_fengjie".equals(spellId)) {
            // The domain searches 10 blocks each way, sits directly over the caster with no
            // forward offset, and keeps the full 3D direction.
            BlockPos ground = findSurface(level, caster.blockPosition(), 10);
            MethodTechniqueAreaEntity domain = MethodTechniqueAreaEntity.create(level, caster,
                    MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN, Vec3.atCenterOf(ground.above()), direction,
                    readyRatio, environmental);
            if (domain == null) return false;
            projectileHook.accept(domain);
            castingVfx(level, caster, true);
            level.playSound(null, caster.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.20F, 0.62F);
            return level.addFreshEntity(domain);
        }
        return false;
    }

    /** Impact of Dongliu Suo: damages and chills enemies, spreading over an area when water is involved. */
    public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster, String requestedSpell,
            Vec3 impact, LivingEntity directTarget, float triggerDamage) {
        if (!"dongliu_suo".equals(ModSpells.normalizeId(requestedSpell))) return;
        // The impact is centered on the direct target if there is one, otherwise on the hit point.
        Vec3 origin = directTarget == null ? impact : directTarget.position();
        BlockPos sample = BlockPos.containing(origin);
        // The hit is icy when the target stands in water, or when water is at or just below the
        // sample block.
        boolean icy = (directTarget != null && HanlanNingyuanJing.isStandingInWater(directTarget))
                || level.getFluidState(sample).is(FluidTags.WATER) || level.getFluidState(sample.below()).is(FluidTags.WATER);
        if (icy) HanlanNingyuanJing.freezeWaterAround(level, caster, directTarget == null ? sample : directTarget.blockPosition(), 4);
        // Icy hits widen the horizontal reach from 2 to 4.5 blocks; the vertical reach stays 3
        // each way.
        AABB trigger = new AABB(origin, origin).inflate(icy ? 4.5 : 2.0, 3.0, icy ? 4.5 : 2.0);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, trigger,
                target -> target != caster && NpcProfile.isCombatEnemy(caster, target) && (target == directTarget || icy))) {
            Vec3 attackOrigin = caster.getEyePosition();
            Vec3 attackTarget = living.getBoundingBox().getCenter();
            // Targets whose path from the caster's eyes is blocked by a forcefield are skipped
            // entirely, with no damage, effects or particles.
            if (ForcefieldCenterBehavior.interceptAttackPath(caster, attackOrigin, attackTarget, 320.0F)) continue;
            boolean water = HanlanNingyuanJing.isStandingInWater(living);
            // Standing in water counts as damp for this hit even without the effect.
            boolean damp = HanlanNingyuanJing.isDamp(living) || water;
            living.hurt(level.damageSources().indirectMagic(caster, caster),
                    SpellDamageHelper.damage(caster,
                            SpellCharge.damage(damp ? 320.0F : 220.0F, triggerDamage), ModSpells.get("dongliu_suo")));
            // Damp targets get a 80-tick slow at amplifier 69, others a 60-tick slow at amplifier
            // 44.
            living.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, damp ? 80 : 60, damp ? 69 : 44, false, true, true), caster);
            // Frozen ticks grow by 80 when damp and 35 otherwise, capped 20 above the freeze
            // threshold; with a 140-tick threshold the cap is 160.
            living.setTicksFrozen(Math.min(living.getTicksRequiredToFreeze() + 20, living.getTicksFrozen() + (damp ? 80 : 35)));
            // Only damp targets are FROZEN, for 30 ticks in water and 20 otherwise.
            if (damp) living.addEffect(new MobEffectInstance(ModEffects.FROZEN, water ? 30 : 20, 0, false, true, true), caster);
            level.sendParticles(ModParticles.METHOD_QI_ICE.get(), living.getX(), living.getY() + living.getBbHeight() * 0.35,
                    living.getZ(), 30, 0.32, living.getBbHeight() * 0.42, 0.32, 0.06);
            emitFreezeClimb(level, living, damp, water);
        }
        SpellImpactParticles.shockRing(level, origin.add(0.0, 0.1, 0.0), ModParticles.METHOD_QI_ICE.get(), 0.70, icy ? 52 : 32, 0.22);
        level.sendParticles(ParticleTypes.SNOWFLAKE, origin.x, origin.y + 0.4, origin.z, icy ? 65 : 38, icy ? 2.8 : 1.1, 0.8, icy ? 2.8 : 1.1, 0.08);
        level.playSound(null, BlockPos.containing(origin), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 1.42F);
    }

    /**
     * Visualizes freezing climbing from the feet upward with branching ice particles. Damp or
     * wet targets receive taller and denser growth.
     */
    private static void emitFreezeClimb(ServerLevel level, LivingEntity target, boolean damp, boolean wet) {
        Vec3 feet = target.position().add(0.0, 0.08, 0.0);
        SpellImpactParticles.shockRing(level, feet, wet ? ModParticles.METHOD_QI_WATER.get() : ModParticles.METHOD_QI_ICE.get(),
                wet ? 1.35 : damp ? 0.82 : 0.52, wet ? 44 : damp ? 32 : 22, 0.08);
        // Branch count and climb height rise in tiers: wet gives 9 branches up to 0.90 of the
        // height, damp gives 7 up to 0.72, and dry gives 4 up to 0.46.
        int branches = wet ? 9 : damp ? 7 : 4;
        double climb = target.getBbHeight() * (wet ? 0.90 : damp ? 0.72 : 0.46);
        for (int branch = 0; branch < branches; branch++) {
            double angle = Math.PI * 2.0 * branch / branches + branch * 0.23;
            // Odd branches sit 0.10 box-widths farther out, so the spread alternates.
            double radius = target.getBbWidth() * (0.38 + (branch & 1) * 0.10);
            int steps = wet ? 9 : 6;
            for (int step = 0; step < steps; step++) {
                // t runs from 0 to 1 across the steps, and Math.max keeps a single step from
                // dividing by zero.
                double t = step / (double) Math.max(1, steps - 1);
                double twist = angle + t * (damp ? 0.55 : 0.25);
                // Each branch spirals while rising and narrows by up to 34% at the top; every
                // third step sends a snowflake instead of ice qi.
                Vec3 point = feet.add(Math.cos(twist) * radius * (1.0 - t * 0.34), climb * t,
                        Math.sin(twist) * radius * (1.0 - t * 0.34));
                level.sendParticles(step % 3 == 0 ? ParticleTypes.SNOWFLAKE : ModParticles.METHOD_QI_ICE.get(),
                        point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        if (damp) {
            level.sendParticles(ParticleTypes.ITEM_SNOWBALL, target.getX(), target.getY() + climb * 0.55, target.getZ(),
                    wet ? 34 : 20, target.getBbWidth() * 0.42, climb * 0.38, target.getBbWidth() * 0.42, 0.08);
        }
    }

    /** Compact cold trail following the Dongliu Suo projectile path. */
    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!"dongliu_suo".equals(projectile.spellId()) || !(projectile.level() instanceof ServerLevel level)) return;
        Vec3 velocity = projectile.getDeltaMovement();
        // Near-zero velocity falls back to +Z so that zero is never normalized.
        Vec3 forward = velocity.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : velocity.normalize();
        // Crossing with up gives the sideways axis, which is zero for vertical flight, hence the
        // +X fallback.
        Vec3 lateral = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (lateral.lengthSqr() < 1.0E-6) lateral = new Vec3(1.0, 0.0, 0.0); else lateral = lateral.normalize();
        // Five particles span 0.48 blocks across the path, with ice qi in the middle and
        // snowflakes drifting backward.
        for (int i = -2; i <= 2; i++) {
            Vec3 point = projectile.position().add(lateral.scale(i * 0.12));
            level.sendParticles(i == 0 ? ModParticles.METHOD_QI_ICE.get() : ParticleTypes.SNOWFLAKE,
                    point.x, point.y, point.z, 1, -forward.x * 0.02, -0.005, -forward.z * 0.02, 0.0);
        }
    }

    /** Returns the charged base damage of a technique, or the charged zero for unknown ids. */
    public static float triggerBarrierDamage(String spellId, float readyRatio) {
        // Unknown ids get a base of 0 before charge scaling.
        float base = switch (ModSpells.normalizeId(spellId)) {
            case "dongliu_suo" -> 320.0F;
            case "cangyuan_hongliu" -> 420.0F;
            case "hanyuan_fengjie" -> 180.0F;
            default -> 0.0F;
        };
        return SpellCharge.damage(base, readyRatio);
    }

    /** Qi-cost reduction derived from the caster's environmental strength. */
    public static float qiCostMultiplier(LivingEntity caster) {
        // Outside a server level there is no discount. The tiers match
        // HanlanNingyuanJing.qiCostMultiplier.
        if (!(caster.level() instanceof ServerLevel level)) return 1.0F;
        float strength = HanlanNingyuanJing.environmentalStrength(level, caster.blockPosition());
        if (strength >= 0.80F) return 0.70F;
        if (strength >= 0.40F) return 0.80F;
        if (strength >= 0.15F) return 0.90F;
        return 1.0F;
    }

    private static BlockPos findSurface(ServerLevel level, BlockPos start, int searchDepth) {
        // Scans downward from the start first and then upward, so the nearest sturdy, dry,
        // non-air block beneath the start wins.
        for (int i = 0; i <= searchDepth * 2; i++) {
            // With depth 8, i from 0 to 8 gives dy 0 down to -8, and i from 9 to 16 gives dy 1 up
            // to 8.
            int dy = i <= searchDepth ? -i : i - searchDepth;
            BlockPos candidate = start.offset(0, dy, 0);
            BlockState state = level.getBlockState(candidate);
            // A candidate must be non-air, hold no fluid and have a sturdy top face.
            if (!state.isAir() && state.getFluidState().isEmpty() && state.isFaceSturdy(level, candidate, Direction.UP)) return candidate;
        }
        // With no match in range, the block just below the start is used.
        return start.below();
    }

    /**
     * Domain casts send about twice as many particles and add an ice shock ring at the caster's
     * feet.
     */
    private static void castingVfx(ServerLevel level, LivingEntity caster, boolean domain) {
        Vec3 center = caster.getBoundingBox().getCenter();
        level.sendParticles(ModParticles.METHOD_QI_WATER.get(), center.x, center.y, center.z, domain ? 30 : 16, 0.52, 0.75, 0.52, 0.05);
        level.sendParticles(ModParticles.METHOD_QI_ICE.get(), center.x, center.y, center.z, domain ? 38 : 18, 0.58, 0.85, 0.58, 0.055);
        if (domain) SpellImpactParticles.shockRing(level, caster.position().add(0.0, 0.1, 0.0), ModParticles.METHOD_QI_ICE.get(), 0.80, 50, 0.28);
    }
}
