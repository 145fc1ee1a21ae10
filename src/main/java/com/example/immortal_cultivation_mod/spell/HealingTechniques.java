/*
 * Implements three healing spells: "muling_shengxi" applies a regeneration-style effect,
 * "xue_guiyuan_shu" clears bleeding and heals at once, and "shengxi_baofa" heals only the caster.
 * Callers check a spell with canCast and then run cast, which either heals the caster directly or
 * fires a SpellTriggerProjectileEntity toward the recipient. When that projectile hits,
 * activateTriggeredSpell applies the effect to whatever it struck. validRecipient decides who may
 * be healed in every path, and each successful heal also reports to ChangqingJue and plays
 * particles and a chime.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class HealingTechniques {
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second.
     */
    private static final int STABILIZED_DURATION = 30 * 20;
    private static final Consumer<Entity> NO_PROJECTILE_HOOK = entity -> {
    };
    /**
     * Holds ids after ModSpells.normalizeId, so every lookup normalizes first.
     */
    private static final Set<String> SPELLS = Set.of("muling_shengxi", "xue_guiyuan_shu", "shengxi_baofa");

    private HealingTechniques() {
    }

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * A player with no target passes for the two targeted spells, because cast then fires a
     * projectile along the look direction and the real recipient is only checked when it hits.
     * Otherwise the check runs against the supplied target if validRecipient accepts it, else
     * against the caster.
     */
    public static boolean canCast(LivingEntity caster, LivingEntity suppliedTarget, String spellId) {
        String id = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(id) || !caster.isAlive()) {
            return false;
        }
        if (!"shengxi_baofa".equals(id) && caster instanceof Player && suppliedTarget == null) {
            return true;
        }
        LivingEntity target = validRecipient(caster, suppliedTarget) ? suppliedTarget : caster;
        return switch (id) {
            case "muling_shengxi" -> target.getHealth() < target.getMaxHealth() && !target.hasEffect(ModEffects.MULING_SHENGXI);
            case "xue_guiyuan_shu" ->
                    (target.getHealth() < target.getMaxHealth() || target.hasEffect(com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING))
                            && !target.hasEffect(ModEffects.XUE_GUIYUAN_RECOVERY);
            // The burst always heals the caster, so the supplied target is ignored.
            case "shengxi_baofa" -> caster.getHealth() < caster.getMaxHealth();
            default -> false;
        };
    }

    public static boolean cast(LivingEntity caster, LivingEntity suppliedTarget, String spellId) {
        return cast(caster, suppliedTarget, spellId, NO_PROJECTILE_HOOK);
    }

    public static boolean cast(
            LivingEntity caster,
            LivingEntity suppliedTarget,
            String spellId,
            Consumer<Entity> projectileHook
    ) {
        // Holding sneak is how a player heals themself instead of firing the projectile.
        boolean selfCast = caster instanceof Player player && player.isShiftKeyDown();
        return cast(caster, suppliedTarget, spellId, projectileHook, selfCast);
    }

    public static boolean cast(
            LivingEntity caster,
            LivingEntity suppliedTarget,
            String spellId,
            Consumer<Entity> projectileHook,
            boolean selfCast
    ) {
        // Only the server spawns entities and changes health, so client calls report failure.
        if (!(caster.level() instanceof ServerLevel level)) {
            return false;
        }
        String id = ModSpells.normalizeId(spellId);
        // A self-cast passes the caster, which validRecipient rejects, so canCast falls back to
        // checking the caster's own health.
        LivingEntity requestedTarget = selfCast ? caster : suppliedTarget;
        if (!canCast(caster, requestedTarget, id)) {
            return false;
        }
        if ("shengxi_baofa".equals(id)) {
            return castShengxiBurst(level, caster);
        }
        // Heals the caster directly when a player self-casts, or when an NPC caster has no allied
        // recipient. Any other case fires a projectile.
        if (caster instanceof Player && selfCast || !(caster instanceof Player) && !validRecipient(caster, suppliedTarget)) {
            return activateHealing(level, caster, id, caster);
        }
        LivingEntity target = validRecipient(caster, suppliedTarget) ? suppliedTarget : null;
        // With no valid target, the shot follows the caster's look. Otherwise it aims from the
        // eyes at the centre of the target's bounding box.
        Vec3 direction = target == null
                ? caster.getLookAngle().normalize()
                : target.getBoundingBox().getCenter().subtract(caster.getEyePosition()).normalize();
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, caster, id, 1.0F);
        // Spawns 0.55 blocks ahead of the eyes so the projectile does not start inside the caster.
        Vec3 start = caster.getEyePosition().add(direction.scale(0.55));
        projectile.setPos(start.x, start.y, start.z);
        projectile.shoot(direction.x, direction.y, direction.z, 2.4F, 0.0F);
        // Lets the caller adjust the projectile before it is added to the level.
        projectileHook.accept(projectile);
        return level.addFreshEntity(projectile);
    }

    public static boolean activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId, LivingEntity hitTarget) {
        String id = ModSpells.normalizeId(spellId);
        // The struck entity must still pass the same ally and alive checks as a directly aimed
        // target.
        return validRecipient(caster, hitTarget) && activateHealing(level, caster, id, hitTarget);
    }

    public static boolean canProjectileHit(LivingEntity caster, LivingEntity target) {
        return validRecipient(caster, target);
    }

    /**
     * Repeats canCast's health and effect conditions against the entity actually being healed,
     * since a projectile can land on a different entity than the one checked at cast time. Unknown
     * ids and the burst fall to false.
     */
    private static boolean activateHealing(ServerLevel level, LivingEntity caster, String spellId, LivingEntity target) {
        return switch (spellId) {
            case "muling_shengxi" -> target.getHealth() < target.getMaxHealth()
                    && !target.hasEffect(ModEffects.MULING_SHENGXI)
                    && castMulingShengxi(level, caster, target);
            case "xue_guiyuan_shu" -> (target.getHealth() < target.getMaxHealth()
                    || target.hasEffect(com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING))
                    && !target.hasEffect(ModEffects.XUE_GUIYUAN_RECOVERY)
                    && castXueGuiyuan(level, caster, target);
            default -> false;
        };
    }

    private static boolean castMulingShengxi(ServerLevel level, LivingEntity caster, LivingEntity target) {
        float multiplier = ChangqingJue.healingMultiplier(caster);
        int amplifier = healingAmplifier(multiplier);
        float missingBefore = target.getMaxHealth() - target.getHealth();
        // The effect lasts 160 ticks (8 seconds) and is visible with an icon. Its strength grows
        // with the caster's healing multiplier.
        boolean applied = target.addEffect(
                new MobEffectInstance(ModEffects.MULING_SHENGXI, 8 * 20, amplifier, false, true, true),
                caster
        );
        if (applied) {
            // Credits at most 140 × multiplier. For example, with 200 max health, 150 health and
            // multiplier 1, 50 is credited.
            ChangqingJue.onHealingOther(caster, target, Math.min(missingBefore, 140.0F * multiplier));
            emitLifeBurst(level, caster, target, 34);
        }
        return applied;
    }

    private static boolean castXueGuiyuan(ServerLevel level, LivingEntity caster, LivingEntity target) {
        float multiplier = ChangqingJue.healingMultiplier(caster);
        int amplifier = healingAmplifier(multiplier);
        float missingBefore = target.getMaxHealth() - target.getHealth();
        target.removeEffect(com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING);
        // The check runs after bleeding is removed and before the heal. At 200 max health,
        // anything under 10 health counts as critical.
        boolean critical = target.getHealth() < target.getMaxHealth() * 0.05F;
        if (critical) {
            target.addEffect(new MobEffectInstance(ModEffects.STABILIZED, STABILIZED_DURATION, 0, false, true, true), caster);
            if (caster instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.xue_guiyuan_stabilized"));
            }
        }
        target.heal(120.0F * multiplier);
        target.addEffect(new MobEffectInstance(ModEffects.XUE_GUIYUAN_RECOVERY, 5 * 20, amplifier, false, true, true), caster);
        // The credit is capped at 220 × multiplier and uses the health missing before the heal,
        // not the amount actually restored.
        ChangqingJue.onHealingOther(caster, target, Math.min(missingBefore, 220.0F * multiplier));
        emitBloodWoodBurst(level, caster, target, 52);
        return true;
    }

    private static boolean castShengxiBurst(ServerLevel level, LivingEntity caster) {
        float missing = Math.max(0.0F, caster.getMaxHealth() - caster.getHealth());
        // Heals 35% of missing health, clamped to 100–250, then scaled. At 1000 missing: 350 →
        // 250. At 100 missing: 35 → 100. At 400 missing with multiplier 1.25: 140 × 1.25 = 175.
        float amount = Mth.clamp(missing * 0.35F, 100.0F, 250.0F) * ChangqingJue.healingMultiplier(caster);
        caster.heal(amount);
        emitLifeBurst(level, caster, caster, 70);
        return true;
    }

    private static int healingAmplifier(float multiplier) {
        // Maps the multiplier to an effect level: 1.3 gives 2, 1.1 gives 1, and 1.0 gives 0. The
        // 1.001 bound keeps float values at about 1.0 at level 0.
        return multiplier >= 1.25F ? 2 : multiplier > 1.001F ? 1 : 0;
    }

    private static boolean validRecipient(LivingEntity caster, Entity target) {
        // The recipient must be living, alive, in the caster's level, and not the caster itself.
        if (!(target instanceof LivingEntity living && living.isAlive() && living.level() == caster.level() && living != caster)) {
            return false;
        }
        // Player casters may heal any such entity, while NPC casters are limited to combat allies.
        return caster instanceof Player || NpcProfile.areCombatAllies(caster, living);
    }

    private static void emitLifeBurst(ServerLevel level, LivingEntity caster, LivingEntity target, int count) {
        level.sendParticles(
                ModParticles.METHOD_QI_WOOD.get(),
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55,
                target.getZ(),
                count,
                0.8,
                target.getBbHeight() * 0.45,
                0.8,
                0.09
        );
        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.45,
                target.getZ(),
                Math.max(6, count / 5),
                0.55,
                0.55,
                0.55,
                0.03
        );
        play(level, caster, target, 1.25F);
    }

    /**
     * Splits the count evenly between blood and wood particles, so 52 gives 26 of each.
     */
    private static void emitBloodWoodBurst(ServerLevel level, LivingEntity caster, LivingEntity target, int count) {
        level.sendParticles(
                ModParticles.METHOD_QI_BLOOD.get(),
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55,
                target.getZ(),
                count / 2,
                0.7,
                target.getBbHeight() * 0.4,
                0.7,
                0.07
        );
        level.sendParticles(
                ModParticles.METHOD_QI_WOOD.get(),
                target.getX(),
                target.getY() + target.getBbHeight() * 0.55,
                target.getZ(),
                count / 2,
                0.7,
                target.getBbHeight() * 0.4,
                0.7,
                0.07
        );
        play(level, caster, target, 0.85F);
    }

    private static void play(ServerLevel level, LivingEntity caster, LivingEntity target, float pitch) {
        level.playSound(
                null,
                target.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                1.0F,
                pitch
        );
    }
}
