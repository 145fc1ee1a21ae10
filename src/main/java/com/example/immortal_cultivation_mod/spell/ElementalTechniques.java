/*
 * Runs the server-side casting of a fixed set of elemental techniques and the later activation of
 * the ones that go through a trigger projectile. cast normalizes the id, rejects client-side calls
 * and sword techniques without a sword, and turns the supplied target into a valid enemy or null.
 * It then either spawns the finished entity directly (projectiles, blades, areas, flashes, a dash)
 * or fires a SpellTriggerProjectileEntity carrying the id and charge. activateTriggeredSpell turns
 * an impact point and hit entity into the matching area, meteor, petal, sword or shadow-strike
 * effect. The charge value flows through every path into SpellCharge for damage and into
 * full-charge branches for range, speed and duration.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.PetalTechniqueEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.example.immortal_cultivation_mod.entity.YaoguangFlashEntity;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members and cannot be instantiated.
 */
public final class ElementalTechniques {
    /**
     * Persistent-data key for the game time until which the dash's protection lasts;
     * castLightningDash writes the current game time plus 6 ticks here.
     */
    public static final String LIGHTNING_DASH_PROTECTION_UNTIL = "ImmortalCultivationLightningDashProtectionUntil";
    /**
     * Persistent-data key for the reduction fraction written alongside the protection time: 0.70
     * after a full-charge dash, 0.50 otherwise.
     */
    public static final String LIGHTNING_DASH_DAMAGE_REDUCTION = "ImmortalCultivationLightningDashDamageReduction";
    /**
     * Does nothing, so every spawn path can call hook.accept unconditionally, including the spawns
     * made during trigger activation, where no caller hook exists.
     */
    private static final Consumer<Entity> NO_PROJECTILE_HOOK = ignored -> {
    };
    /**
     * Normalized ids of every technique handled here; Set.of makes it immutable and throws at
     * class initialization if an id is listed twice. The cast switch has one case for each of
     * these 23 ids, so a new id needs a case there too.
     */
    private static final Set<String> SPELLS = Set.of(
            "jinfeng_zhi", "wanren_chuanxin", "jingji_tusheng",
            "wanteng_jiaosha", "yanbao_dan", "chiyan_longjuan",
            "tianyun_fencheng", "luohua_chanshen", "baihua_zang",
            "pokong_jianhen", "sanjian_zhuiming", "diyan_qiang",
            "shanbeng_yin", "shuiren_lianzhan", "canglang_chong",
            "leishan", "wulei_hongding", "bingzhui_yu",
            "hanyu_fengdi", "yaoguang_shan", "tianguang_guansha",
            "yingxi", "tianfeng_zhui");

    private ElementalTechniques() {
    }

    /**
     * Normalizes before the lookup, so any spelling that ModSpells.normalizeId maps onto a listed
     * id is accepted.
     */
    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * Uses a charge scale of 1.0.
     */
    public static boolean canCast(LivingEntity caster, LivingEntity suppliedTarget, String spellId) {
        return canCast(caster, suppliedTarget, spellId, 1.0F);
    }

    /**
     * Unknown ids are refused; of the known ids, only the two sword techniques depend on the
     * caster, via the main-hand check. The supplied target and the charge are not examined, so
     * targetless casts pass.
     */
    public static boolean canCast(
            LivingEntity caster,
            LivingEntity suppliedTarget,
            String spellId,
            float chargeScale) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(normalized)) {
            return false;
        }
        if ("yingxi".equals(normalized)) {
            return true;
        }
        if ("wulei_hongding".equals(normalized)) {
            return true;
        }
        if ("luohua_chanshen".equals(normalized)) {
            return true;
        }
        // Both sword techniques need a main-hand item that isSwordWeapon accepts; cast repeats
        // this check because it can be called without canCast.
        if ("pokong_jianhen".equals(normalized)) {
            return isSwordWeapon(caster);
        }
        if ("sanjian_zhuiming".equals(normalized)) {
            return isSwordWeapon(caster);
        }
        return true;
    }

    /**
     * Uses charge 1.0 and no projectile hook.
     */
    public static boolean cast(LivingEntity caster, LivingEntity target, String spellId) {
        return cast(caster, target, spellId, 1.0F, NO_PROJECTILE_HOOK);
    }

    /**
     * Uses charge 1.0 with the caller's hook.
     */
    public static boolean cast(
            LivingEntity caster,
            LivingEntity suppliedTarget,
            String spellId,
            Consumer<Entity> projectileHook) {
        return cast(caster, suppliedTarget, spellId, 1.0F, projectileHook);
    }

    /**
     * Returns whether the technique's main entity was spawned, or for the dash and flash whether
     * the cast ran. The hook receives each spawned entity before it enters the world, so a caller
     * can adjust it first.
     */
    public static boolean cast(
            LivingEntity caster,
            LivingEntity suppliedTarget,
            String spellId,
            float chargeScale,
            Consumer<Entity> projectileHook) {
        // On the client nothing is spawned and the call reports failure.
        if (!(caster.level() instanceof ServerLevel level)) {
            return false;
        }
        // The full-charge test uses the clamped value, so any out-of-range input is judged after
        // clamping.
        float charge = SpellCharge.clamp(chargeScale);
        boolean fullCharge = SpellCharge.isFull(charge);

        String normalized = ModSpells.normalizeId(spellId);
        if (("pokong_jianhen".equals(normalized) || "sanjian_zhuiming".equals(normalized))
                && !isSwordWeapon(caster)) {
            return false;
        }
        // An invalid, dead, other-dimension or non-enemy target becomes null, and every aiming
        // path below then falls back to the caster's look direction.
        LivingEntity target = validEnemyTarget(caster, suppliedTarget);
        // Trigger-projectile techniques skip the cast-time visuals here; activateArea,
        // activateBaihua and activateShadowStrike play castAtImpact when those effects are
        // activated.
        if (!usesTriggerProjectile(normalized)) {
            ElementalSpellVfx.cast(level, caster, target, normalized);
        }
        // The default branch returns false for any id outside these cases, so cast fails for
        // unknown ids even without canCast.
        return switch (normalized) {
            // A full charge fires faster: 4.8 instead of 3.65, both with no spread.
            case "jinfeng_zhi" -> projectile(level, caster, target,
                    ElementalTechniqueProjectileEntity.Kind.JINFENG_ZHI,
                    fullCharge ? 4.8F : 3.65F, 0.0F, charge, projectileHook);
            case "wanren_chuanxin" -> castSixBlades(level, caster, target, charge, projectileHook);
            case "jingji_tusheng" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "wanteng_jiaosha" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "yanbao_dan" -> projectile(level, caster, target,
                    ElementalTechniqueProjectileEntity.Kind.YANBAO_DAN, 1.65F, 0.0F, charge, projectileHook);
            case "chiyan_longjuan" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "tianyun_fencheng" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "luohua_chanshen" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "baihua_zang" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "pokong_jianhen" -> castSpaceScar(level, caster, target, charge, projectileHook);
            case "sanjian_zhuiming" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "diyan_qiang" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "shanbeng_yin" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "shuiren_lianzhan" -> castWaterCrescents(level, caster, target, charge, projectileHook);
            case "canglang_chong" -> castWave(level, caster, charge, projectileHook);
            // The dash uses neither the target nor the hook.
            case "leishan" -> castLightningDash(level, caster, charge);
            case "wulei_hongding" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "bingzhui_yu" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            // The area is placed at the caster's feet and faces the current look, with no target
            // attached.
            case "hanyu_fengdi" -> spawnArea(level, caster, caster.position(), caster.getLookAngle(),
                    null, ElementalTechniqueAreaEntity.Kind.HANYU_FENGDI, charge, projectileHook);
            // The flash uses neither the target nor the hook.
            case "yaoguang_shan" -> castLightFlash(level, caster, charge);
            case "tianguang_guansha" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "yingxi" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            case "tianfeng_zhui" -> triggerProjectile(level, caster, target, normalized, charge, projectileHook);
            default -> false;
        };
    }

    /**
     * Spawns one technique projectile from 0.55 blocks ahead of the caster's eyes. With a target,
     * the aim point leads it by 0.35 of its current velocity: a target eye at (10, 2, 0) moving
     * (1, 0, 0) per tick gives an aim point of (10.35, 2, 0), minus the start. Vanilla shoot
     * normalizes the aim before applying speed, so only its direction matters.
     */
    private static boolean projectile(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            ElementalTechniqueProjectileEntity.Kind kind,
            float speed,
            float inaccuracy,
            float chargeScale,
            Consumer<Entity> hook) {
        ElementalTechniqueProjectileEntity projectile =
                new ElementalTechniqueProjectileEntity(level, caster, kind);
        projectile.setChargeScale(chargeScale);
        Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.55));
        projectile.setPos(start.x, start.y, start.z);
        Vec3 aim = target == null ? caster.getLookAngle()
                : target.getEyePosition().add(target.getDeltaMovement().scale(0.35)).subtract(start);
        projectile.shoot(aim.x, aim.y, aim.z, speed, inaccuracy);
        // The hook runs before addFreshEntity, so its changes are in place when the entity enters
        // the world.
        hook.accept(projectile);
        return level.addFreshEntity(projectile);
    }

    /**
     * Fires the carrier projectile for a triggered technique at a fixed speed of 3.25 with no
     * spread, using the same start point and target lead as projectile. The spell id and charge
     * travel with it, so the effect can be resolved where it lands.
     */
    private static boolean triggerProjectile(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            String spellId,
            float chargeScale,
            Consumer<Entity> hook) {
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(
                level,
                caster,
                spellId,
                chargeScale);
        Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.55));
        projectile.setPos(start.x, start.y, start.z);
        Vec3 aim = target == null ? caster.getLookAngle()
                : target.getEyePosition().add(target.getDeltaMovement().scale(0.35)).subtract(start);
        projectile.shoot(aim.x, aim.y, aim.z, 3.25F, 0.0F);
        hook.accept(projectile);
        return level.addFreshEntity(projectile);
    }

    /**
     * Rings six blades around the caster, 60 degrees apart on a circle of radius 1.35 in the plane
     * perpendicular to the look, centred 0.25 ahead of the eyes. All share one castId and the same
     * target, and their delays run 8, 10, 12, 14, 16 and 18 ticks by index. Returns true if at
     * least one blade entered the world.
     */
    private static boolean castSixBlades(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity suppliedTarget,
            float chargeScale,
            Consumer<Entity> hook) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        LivingEntity target = validEnemyTarget(caster, suppliedTarget);
        UUID castId = UUID.randomUUID();
        Vec3 look = caster.getLookAngle().normalize();
        // When the caster looks straight up or down, look and the world up axis are parallel, the
        // cross product collapses, and right falls back to the world x axis.
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        if (right.lengthSqr() < 1.0e-5) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 up = right.cross(look).normalize();
        boolean spawned = false;
        for (int index = 0; index < 6; index++) {
            // Index 0 gives angle 0 and an offset of right times 1.35; index 1 gives 60 degrees
            // and an offset of about right times 0.675 plus up times 1.169.
            double angle = Math.PI * 2.0 * index / 6.0;
            Vec3 offset = right.scale(Math.cos(angle) * 1.35)
                    .add(up.scale(Math.sin(angle) * 1.35));
            Vec3 position = caster.getEyePosition().add(look.scale(0.25)).add(offset);
            ElementalTechniqueProjectileEntity blade =
                    new ElementalTechniqueProjectileEntity(level, caster,
                            ElementalTechniqueProjectileEntity.Kind.WANREN_CHUANXIN);
            blade.setChargeScale(chargeScale);
            blade.setPos(position.x, position.y, position.z);
            int delay = 8 + index * 2;
            blade.configureBlade(castId, target, delay);
            hook.accept(blade);
            spawned |= level.addFreshEntity(blade);
        }
        // The sound plays whether or not any blade was added.
        level.playSound(null, caster.blockPosition(), SoundEvents.IRON_TRAPDOOR_OPEN,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.0F, 1.65F);
        return spawned;
    }

    /**
     * Fires three crescents for index -1, 0 and 1, stacked 0.1 blocks apart vertically and aimed
     * at the target's eye with no velocity lead. Each is turned about the vertical axis by index
     * times 2.25 degrees at full charge or 4.5 degrees otherwise, so a full charge gives a tighter
     * fan at speed 2.75 instead of 2.15. Returns true if any crescent entered the world.
     */
    private static boolean castWaterCrescents(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            float chargeScale,
            Consumer<Entity> hook) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        boolean spawned = false;
        for (int index = -1; index <= 1; index++) {
            ElementalTechniqueProjectileEntity projectile =
                    new ElementalTechniqueProjectileEntity(level, caster,
                            ElementalTechniqueProjectileEntity.Kind.SHUIREN_LIANZHAN);
            projectile.setChargeScale(chargeScale);
            Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.55));
            projectile.setPos(start.x, start.y + index * 0.1, start.z);
            Vec3 aim = target == null ? caster.getLookAngle()
                    : target.getEyePosition().subtract(start);
            // yRot takes radians, hence the conversion; non-full index -1 turns the aim by -4.5
            // degrees.
            aim = aim.normalize().yRot((float) Math.toRadians(index * (fullCharge ? 2.25 : 4.50)));
            projectile.shoot(aim.x, aim.y, aim.z, fullCharge ? 2.75F : 2.15F, 0.0F);
            hook.accept(projectile);
            spawned |= level.addFreshEntity(projectile);
        }
        return spawned;
    }

    /**
     * Snaps the impact down to the ground before creating the meteor there.
     */
    private static boolean activateMeteor(
            ServerLevel level,
            LivingEntity caster,
            Vec3 impact,
            float chargeScale) {
        Vec3 ground = groundPosition(caster, impact);
        TianyunFenchengMeteorEntity meteor =
                new TianyunFenchengMeteorEntity(level, caster, ground, chargeScale);
        return level.addFreshEntity(meteor);
    }

    /**
     * createLuohua may return null, and then nothing is spawned and the activation fails.
     */
    private static boolean castLuohua(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            float chargeScale,
            Consumer<Entity> hook) {
        PetalTechniqueEntity petals = PetalTechniqueEntity.createLuohua(level, caster, target, chargeScale);
        if (petals == null) {
            return false;
        }
        hook.accept(petals);
        return level.addFreshEntity(petals);
    }

    /**
     * Landing a melee hit first needs a target within 3.35 blocks (compared squared, 11.2225) and
     * in line of sight; players use attack, mobs use doHurtTarget, and other living casters skip
     * the hit. The slash projectile is spawned either way, with or without a target.
     */
    private static boolean castSpaceScar(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            float chargeScale,
            Consumer<Entity> hook) {
        if (!isSwordWeapon(caster)) {
            return false;
        }
        if (target != null && caster.distanceToSqr(target) <= 3.35 * 3.35 && caster.hasLineOfSight(target)) {
            caster.swing(InteractionHand.MAIN_HAND, true);
            if (caster instanceof Player player) {
                player.attack(target);
            } else if (caster instanceof Mob mob) {
                mob.doHurtTarget(target);
            }
        }
        // floorMod keeps the phase in 0 to 2 even when the sum goes negative after the int cast,
        // so it cycles with game time and varies by entity id.
        int phase = Math.floorMod((int) (level.getGameTime() + caster.getId()), 3);
        // Roll is -24, 0 or 24 degrees by phase, minus 0.22 of the pitch; phase 2 with a pitch of
        // -30 gives 24 + 6.6 = 30.6.
        float roll = (phase - 1) * 24.0F - caster.getXRot() * 0.22F;
        SwordTechniqueProjectileEntity scar = SwordTechniqueProjectileEntity.createPokong(
                level,
                caster,
                target,
                chargeScale,
                roll);
        hook.accept(scar);
        return level.addFreshEntity(scar);
    }

    /**
     * Spawns three pursuit swords, indices 0 to 2, sharing one castId so they can be treated as a
     * single cast. It is reached only from activation, where the target is already known to be a
     * non-null enemy. Returns true if any sword entered the world.
     */
    private static boolean castPursuitSwords(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            float chargeScale,
            Consumer<Entity> hook) {
        if (!isSwordWeapon(caster)) {
            return false;
        }
        UUID castId = UUID.randomUUID();
        boolean spawned = false;
        for (int index = 0; index < 3; index++) {
            SwordTechniqueProjectileEntity sword = SwordTechniqueProjectileEntity.createPursuitSword(
                    level,
                    caster,
                    target,
                    chargeScale,
                    castId,
                    index);
            hook.accept(sword);
            spawned |= level.addFreshEntity(sword);
        }
        return spawned;
    }

    /**
     * Flattens the look so the wave runs level, and starts it 1.5 blocks ahead of the caster's
     * feet; a straight-up or straight-down look falls back to +z through horizontal.
     */
    private static boolean castWave(
            ServerLevel level,
            LivingEntity caster,
            float chargeScale,
            Consumer<Entity> hook) {
        Vec3 direction = horizontal(caster.getLookAngle());
        Vec3 start = caster.position().add(direction.scale(1.5));
        return spawnArea(level, caster, start, direction, null,
                ElementalTechniqueAreaEntity.Kind.CANGLANG_CHONG, chargeScale, hook);
    }

    /**
     * ElementalTechniqueAreaEntity.create may return null, and then nothing is spawned and false
     * is returned. Otherwise the hook runs before the entity is added.
     */
    private static boolean spawnArea(
            ServerLevel level,
            LivingEntity caster,
            Vec3 position,
            Vec3 direction,
            LivingEntity target,
            ElementalTechniqueAreaEntity.Kind kind,
            float chargeScale,
            Consumer<Entity> hook) {
        ElementalTechniqueAreaEntity effect = ElementalTechniqueAreaEntity.create(
                level,
                caster,
                kind,
                position,
                direction,
                target,
                chargeScale);
        if (effect == null) {
            return false;
        }
        hook.accept(effect);
        return level.addFreshEntity(effect);
    }

    /**
     * These 14 ids are the ones cast sends through triggerProjectile, and each has its own case in
     * activateTriggeredSpell. A new triggered technique needs entries in all three switches as
     * well as in SPELLS.
     */
    private static boolean usesTriggerProjectile(String spellId) {
        return switch (ModSpells.normalizeId(spellId)) {
            case "jingji_tusheng",
                    "wanteng_jiaosha",
                    "chiyan_longjuan",
                    "tianyun_fencheng",
                    "luohua_chanshen",
                    "baihua_zang",
                    "sanjian_zhuiming",
                    "diyan_qiang",
                    "shanbeng_yin",
                    "wulei_hongding",
                    "bingzhui_yu",
                    "tianguang_guansha",
                    "yingxi",
                    "tianfeng_zhui" -> true;
            default -> false;
        };
    }

    /**
     * Uses a charge scale of 1.0.
     */
    public static boolean activateTriggeredSpell(
            ServerLevel level,
            LivingEntity caster,
            String spellId,
            Vec3 impact,
            LivingEntity hitTarget) {
        return activateTriggeredSpell(level, caster, spellId, impact, hitTarget, 1.0F);
    }

    /**
     * Turns a carrier projectile's impact into the real effect and returns whether it spawned. The
     * impact point is used as given or snapped to the ground depending on the technique.
     */
    public static boolean activateTriggeredSpell(
            ServerLevel level,
            LivingEntity caster,
            String spellId,
            Vec3 impact,
            LivingEntity hitTarget,
            float chargeScale) {
        // Clamped again because this entry can be called without going through cast.
        float charge = SpellCharge.clamp(chargeScale);
        String normalized = ModSpells.normalizeId(spellId);
        // The hit entity counts only if NpcProfile treats it as a combat enemy; otherwise
        // placement falls back to the impact point.
        LivingEntity usefulTarget = hitTarget != null
                && NpcProfile.isCombatEnemy(caster, hitTarget) ? hitTarget : null;
        return switch (normalized) {
            // Ground techniques centre on the enemy's feet when an enemy was hit; otherwise they
            // use the impact point, and activateArea then drops it to the ground.
            case "jingji_tusheng" -> activateArea(level, caster,
                    centeredGroundImpact(impact, usefulTarget), usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.JINGJI_TUSHENG, true, normalized, charge);
            case "wanteng_jiaosha" -> activateArea(level, caster, impact,
                    usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.WANTENG_JIAOSHA, true, normalized, charge);
            case "chiyan_longjuan" -> activateArea(level, caster, impact,
                    usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.CHIYAN_LONGJUAN, true, normalized, charge);
            case "tianyun_fencheng" -> activateMeteor(level, caster,
                    centeredGroundImpact(impact, usefulTarget), charge);
            // Like the sword, thunder and shadow cases below, this needs an enemy hit; a miss
            // returns false and spawns nothing.
            case "luohua_chanshen" -> usefulTarget != null
                    && castLuohua(level, caster, usefulTarget, charge, NO_PROJECTILE_HOOK);
            // The flower field ignores the hit entity and always centres on the grounded impact.
            case "baihua_zang" -> activateBaihua(level, caster, impact, normalized, charge);
            case "sanjian_zhuiming" -> usefulTarget != null
                    && castPursuitSwords(level, caster, usefulTarget, charge, NO_PROJECTILE_HOOK);
            case "diyan_qiang" -> activateArea(level, caster,
                    centeredGroundImpact(impact, usefulTarget), usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.DIYAN_QIANG, true, normalized, charge);
            case "shanbeng_yin" -> activateArea(level, caster,
                    centeredGroundImpact(impact, usefulTarget), usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.SHANBENG_YIN, true, normalized, charge);
            case "wulei_hongding" -> usefulTarget != null
                    && activateArea(level, caster, usefulTarget.position(), usefulTarget,
                            ElementalTechniqueAreaEntity.Kind.WULEI_HONGDING, true, normalized, charge);
            case "bingzhui_yu" -> activateArea(level, caster, impact,
                    usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.BINGZHUI_YU, true, normalized, charge);
            case "tianguang_guansha" -> activateArea(level, caster, impact,
                    usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.TIANGUANG_GUANSHA, true, normalized, charge);
            case "yingxi" -> usefulTarget != null
                    && activateShadowStrike(level, caster, usefulTarget, normalized, charge);
            // This is the only area technique activated without ground snapping, so it appears
            // exactly at the impact point.
            case "tianfeng_zhui" -> activateArea(level, caster, impact,
                    usefulTarget,
                    ElementalTechniqueAreaEntity.Kind.TIANFENG_ZHUI, false, normalized, charge);
            default -> false;
        };
    }

    /**
     * Spawns an activated area at the impact, dropped to the ground when ground is true. Its
     * direction is the caster's look at activation time, not the carrier's flight path. The impact
     * visuals play only when the entity was actually added.
     */
    private static boolean activateArea(
            ServerLevel level,
            LivingEntity caster,
            Vec3 impact,
            LivingEntity target,
            ElementalTechniqueAreaEntity.Kind kind,
            boolean ground,
            String spellId,
            float chargeScale) {
        Vec3 position = ground ? groundPosition(caster, impact) : impact;
        boolean spawned = spawnArea(level, caster, position, caster.getLookAngle(),
                target, kind, chargeScale, NO_PROJECTILE_HOOK);
        if (spawned) {
            ElementalSpellVfx.castAtImpact(level, caster, position, spellId);
        }
        return spawned;
    }

    /**
     * Grounds the impact, spawns the flower field there, and plays the impact visuals only on
     * success; a null from createBaihua counts as failure.
     */
    private static boolean activateBaihua(
            ServerLevel level,
            LivingEntity caster,
            Vec3 impact,
            String spellId,
            float chargeScale) {
        Vec3 position = groundPosition(caster, impact);
        PetalTechniqueEntity field = PetalTechniqueEntity.createBaihua(level, caster, position, chargeScale);
        boolean spawned = field != null && level.addFreshEntity(field);
        if (spawned) {
            ElementalSpellVfx.castAtImpact(level, caster, position, spellId);
        }
        return spawned;
    }

    /**
     * Prefers the hit enemy's feet over the raw impact point.
     */
    private static Vec3 centeredGroundImpact(Vec3 impact, LivingEntity target) {
        return target == null ? impact : target.position();
    }

    /**
     * Checks for a landing spot first so the impact visuals do not play when the strike cannot
     * happen. castShadowStrike then runs the same search again.
     */
    private static boolean activateShadowStrike(
            ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            String spellId,
            float chargeScale) {
        if (findShadowDestination(level, caster, target, SpellCharge.isFull(chargeScale)) == null) {
            return false;
        }

        ElementalSpellVfx.castAtImpact(level, caster, target.getBoundingBox().getCenter(), spellId);
        return castShadowStrike(level, caster, target, chargeScale);
    }

    public static float triggerBarrierDamage(String spellId) {
        return triggerBarrierDamage(spellId, 1.0F);
    }

    /**
     * Returns the charge-scaled damage value for a technique id. Ids not listed, including ones
     * outside this class, use a base of 180; for example, shanbeng_yin starts from 900 before
     * SpellCharge.damage applies the charge.
     */
    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        float base = switch (ModSpells.normalizeId(spellId)) {
            case "shanbeng_yin" -> 900.0F;
            case "tianyun_fencheng" -> 1600.0F;
            case "baihua_zang" -> 640.0F;
            case "tianguang_guansha" -> 950.0F;
            case "tianfeng_zhui" -> 600.0F;
            case "yingxi" -> 100.0F;
            default -> 180.0F;
        };
        return SpellCharge.damage(base, chargeScale);
    }

    /**
     * Dashes the caster along its full look direction: 8 blocks, 12 at full charge, times 1.25
     * when momentum is at least 50, so full charge with momentum 60 gives 15. Enemies whose
     * slightly inflated boxes the feet-line path crosses are damaged. The caster then gains a
     * brief protection window, is teleported, and keeps forward velocity. Always returns true once
     * it starts.
     */
    private static boolean castLightningDash(
            ServerLevel level, LivingEntity caster, float chargeScale) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        double dashRange = (fullCharge ? 12.0D : 8.0D)
                * (GangtingXiaokongLu.momentum(caster) >= 50.0F ? 1.25D : 1.0D);
        Vec3 start = caster.position();
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 eye = caster.getEyePosition();
        BlockHitResult block = level.clip(new ClipContext(
                eye, eye.add(look.scale(dashRange)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // Stops 0.65 blocks short of a wall hit, and never below zero when the wall is closer than
        // that.
        double distance = block.getType() == HitResult.Type.BLOCK
                ? Math.max(0.0D, eye.distanceTo(block.getLocation()) - 0.65D)
                : dashRange;
        // The distance is measured along the eye line, so the feet end below the clear eye-line
        // end; if that drop meets a block (a downward look), the caster lands on its top instead.
        Vec3 eyeEnd = eye.add(look.scale(distance));
        BlockHitResult ground = level.clip(new ClipContext(
                eyeEnd, start.add(look.scale(distance)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 end = ground.getType() == HitResult.Type.BLOCK
                ? ground.getLocation() : start.add(look.scale(distance));

        // When a forcefield intercepts the eye-level path, the dash is treated as cast but no
        // damage, movement or protection follows.
        if (ForcefieldCenterBehavior.interceptAttackPath(
                caster, eye, end.add(0.0D, caster.getEyeHeight(), 0.0D), 55.0F)) {
            return true;
        }

        // The box only narrows the search; the filter still requires the start-to-end line to pass
        // through each enemy's box inflated by 0.55.
        AABB path = caster.getBoundingBox().expandTowards(end.subtract(start)).inflate(0.65);
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, path,
                entity -> entity != caster
                        && NpcProfile.isCombatEnemy(caster, entity)
                        && entity.getBoundingBox().inflate(0.55).clip(start, end).isPresent())) {
            // The spark particles play only when the hit registered, so immune or protected
            // enemies show nothing.
            if (CombatFeedbackEvents.hurtWithFlags(
                    target,
                    caster.damageSources().indirectMagic(caster, caster),
                    SpellDamageHelper.damage(caster, SpellCharge.damage(55.0F, chargeScale),
                            ModSpells.get("leishan")),
                    8)) {
                Vec3 center = target.getBoundingBox().getCenter();
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z,
                        22, 0.36, target.getBbHeight() * 0.36, 0.36, 0.14);
                level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), center.x, center.y, center.z,
                        16, 0.30, target.getBbHeight() * 0.32, 0.30, 0.09);
            }
        }

        // The protection keys are written before the teleport so they are already set when the
        // caster arrives.
        caster.getPersistentData().putLong(
                LIGHTNING_DASH_PROTECTION_UNTIL, level.getGameTime() + 6L);
        caster.getPersistentData().putFloat(LIGHTNING_DASH_DAMAGE_REDUCTION, fullCharge ? 0.70F : 0.50F);
        // Six ticks of invisibility, with the ambient, particle and icon flags all false.
        caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 6, 0, false, false, false));
        // The trail is drawn at mid-body height between the old and new positions before the
        // caster moves.
        emitLine(level, start.add(0.0D, caster.getBbHeight() * 0.5D, 0.0D),
                end.add(0.0D, caster.getBbHeight() * 0.5D, 0.0D), ModParticles.METHOD_QI_THUNDER.get(), 0.22D);
        emitLightningAfterimages(level, caster, start, end);
        caster.teleportTo(end.x, end.y, end.z);
        CombatFeedbackEvents.dashTravel(caster, start, end, fullCharge ? 0.80F : 0.50F);
        // The remaining forward velocity, 0.78 at full charge or 0.45 otherwise, carries the
        // caster on past the end point; hurtMarked makes the server send the new motion to
        // clients.
        caster.setDeltaMovement(look.scale(fullCharge ? 0.78D : 0.45D));
        caster.hurtMarked = true;

        // Played after the teleport, so the sound comes from the landing spot.
        level.playSound(null, caster.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.8F, 1.7F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y + 0.08, end.z,
                18, 0.45, 0.12, 0.45, 0.12);
        return true;
    }

    /**
     * Draws three body-height afterimages at 1/4, 2/4 and 3/4 of the path, each made of 7 rows
     * with width 0.24 for the two lowest rows, 0.14 for the top row and 0.34 in between. It then
     * draws a 16-segment jagged bolt at 0.52 of body height. Every bolt point, including the last,
     * is jittered by up to 0.14 horizontally and 0.11 vertically, so it does not end exactly at
     * the landing point.
     */
    private static void emitLightningAfterimages(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            Vec3 end) {
        Vec3 delta = end.subtract(start);
        for (int image = 1; image <= 3; image++) {
            Vec3 base = start.add(delta.scale(image / 4.0D));
            for (int row = 0; row < 7; row++) {
                double y = caster.getBbHeight() * row / 7.0D;
                double width = row < 2 ? 0.24D : row > 5 ? 0.14D : 0.34D;
                level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(),
                        base.x, base.y + y, base.z,
                        2, width, 0.025D, width, 0.0D);
            }
        }

        Vec3 previous = start.add(0.0D, caster.getBbHeight() * 0.52D, 0.0D);
        for (int segment = 1; segment <= 16; segment++) {
            double progress = segment / 16.0D;
            Vec3 next = start.lerp(end, progress).add(
                    (level.random.nextDouble() - 0.5D) * 0.28D,
                    caster.getBbHeight() * 0.52D + (level.random.nextDouble() - 0.5D) * 0.22D,
                    (level.random.nextDouble() - 0.5D) * 0.28D);
            emitLine(level, previous, next, ParticleTypes.ELECTRIC_SPARK, 0.12D);
            previous = next;
        }
    }

    /**
     * Centres a light burst on the caster with radius 6, or 8 at full charge, and hits every
     * combat enemy inside an axis-aligned box of that size, so box corners reach farther than the
     * radius. Always returns true, even when the flash entity cannot be created or nothing is hit.
     */
    private static boolean castLightFlash(
            ServerLevel level, LivingEntity caster, float chargeScale) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        double radius = fullCharge ? 8.0D : 6.0D;
        YaoguangFlashEntity flash = ModEntities.YAOGUANG_FLASH.get().create(level);
        if (flash != null) {
            Vec3 center = caster.getBoundingBox().getCenter();
            flash.setRadius((float) radius);
            flash.moveTo(center.x, center.y, center.z);
            level.addFreshEntity(flash);
        }
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(radius),
                entity -> entity != caster && NpcProfile.isCombatEnemy(caster, entity))) {
            // Targets that isDark accepts take 50 base damage instead of 20, before charge
            // scaling.
            float base = isDark(target) ? 50.0F : 20.0F;
            // When hurt fails, the target also gets no blindness, aggro reset or daze.
            if (!target.hurt(caster.damageSources().indirectMagic(caster, caster),
                    SpellDamageHelper.damage(caster, SpellCharge.damage(base, chargeScale),
                            ModSpells.get("yaoguang_shan")))) {
                continue;
            }
            target.addEffect(new MobEffectInstance(
                    MobEffects.BLINDNESS, fullCharge ? 80 : 50, 0, false, true, true));
            level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(),
                    target.getX(), target.getEyeY() + 0.16D, target.getZ(),
                    7, 0.30, 0.18, 0.30, 0.025);
            // Mobs currently targeting the caster drop it and stop pathing; mobs targeting someone
            // else keep their target.
            if (target instanceof Mob mob && mob.getTarget() == caster) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            // Full charge adds a 20-tick daze with the caster as its source. Item use and a
            // player's spell preparation are interrupted only if the daze was applied, but a
            // cultivation NPC's cast ends whenever the hurt succeeded.
            if (fullCharge) {
                boolean controlled = target.addEffect(
                        new MobEffectInstance(ModEffects.DAZE, 20, 0, false, true, true), caster);
                if (controlled) {
                    target.stopUsingItem();
                }
                if (controlled && target instanceof ServerPlayer player) {
                    CombatStateManager.interruptSpellPreparation(player);
                }
                if (target instanceof CultivationNpc npc) {
                    npc.endNpcCast();
                }
            }
            if (isDark(target)) {
                level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(),
                        target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                        18, 0.32, target.getBbHeight() * 0.35, 0.32, 0.075);
                level.sendParticles(ParticleTypes.SMOKE,
                        target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(),
                        10, 0.28, target.getBbHeight() * 0.30, 0.28, 0.035);
            }
        }
        level.sendParticles(ParticleTypes.FLASH,
                caster.getX(), caster.getEyeY(), caster.getZ(), 3, 0.3, 0.3, 0.3, 0.0);
        level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(),
                caster.getX(), caster.getEyeY(), caster.getZ(),
                80, 3.0, 2.0, 3.0, 0.22);
        SpellImpactParticles.shockRing(
                level,
                caster.position().add(0.0D, caster.getBbHeight() * 0.5D, 0.0D),
                ModParticles.METHOD_QI_LIGHT.get(),
                0.45D,
                42,
                0.31D);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.0F, 1.8F);
        return true;
    }

    /**
     * Teleports the caster to a free spot near the target, turns it to face the target's eyes, and
     * deals 100 base damage from behind or 70 otherwise, scaled by charge. A forcefield
     * interception still reports success, but the caster stays put. The result of hurt is ignored,
     * so a placed strike always returns true.
     */
    private static boolean castShadowStrike(
            ServerLevel level, LivingEntity caster, LivingEntity target, float chargeScale) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        Vec3 destination = findShadowDestination(level, caster, target, fullCharge);
        if (destination == null) {
            return false;
        }
        Vec3 source = caster.getEyePosition();
        Vec3 targetEye = target.getEyePosition();
        if (ForcefieldCenterBehavior.interceptAttackPath(caster, source, targetEye, 100.0F)) {
            return true;
        }
        Vec3 old = caster.position();
        level.sendParticles(ModParticles.METHOD_QI_DARK.get(),
                old.x, old.y + 0.08, old.z, 24, 0.38, 0.08, 0.38, 0.025);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                old.x, old.y + 0.15, old.z, 12, 0.32, 0.12, 0.32, 0.02);
        // Invisibility lasts 10 ticks at full charge and 6 otherwise, with no particles or icon.
        caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, fullCharge ? 10 : 6, 0, false, false, false));
        caster.teleportTo(destination.x, destination.y, destination.z);
        CombatFeedbackEvents.spatialTravel(caster, old, destination, fullCharge ? 0.80F : 0.55F);
        caster.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        Vec3 targetToCaster = horizontal(caster.position().subtract(target.position()));
        // Behind means the target's flat facing points away from the caster by more than about 117
        // degrees (a dot product below -0.45). The first landing candidate sits 1.35 blocks
        // directly behind the target's facing, giving a dot of -1.
        boolean behind = horizontal(target.getLookAngle()).dot(targetToCaster) < -0.45;
        float base = behind ? 100.0F : 70.0F;
        target.hurt(caster.damageSources().indirectMagic(caster, caster),
                SpellDamageHelper.damage(caster, SpellCharge.damage(base, chargeScale),
                        ModSpells.get("yingxi")));
        Vec3 shadowStart = old.add(0.0D, 0.08D, 0.0D);
        Vec3 shadowEnd = destination.add(0.0D, 0.08D, 0.0D);
        emitLine(level, shadowStart, shadowEnd, ModParticles.METHOD_QI_DARK.get(), 0.55D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                destination.x, destination.y + 0.8, destination.z, 20, 0.35, 0.65, 0.35, 0.04);

        Vec3 strikeCenter = target.getBoundingBox().getCenter();
        // The slash runs 0.75 blocks to each side of the target's centre along its facing's
        // sideways axis, rising 0.7 blocks from start to end.
        Vec3 side = horizontal(target.getLookAngle()).cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        Vec3 slashStart = strikeCenter.subtract(side.scale(0.75D)).add(0.0D, -0.35D, 0.0D);
        Vec3 slashEnd = strikeCenter.add(side.scale(0.75D)).add(0.0D, 0.35D, 0.0D);
        emitLine(level, slashStart, slashEnd, ModParticles.METHOD_QI_DARK.get(), 0.10D);
        if (behind) {
            level.sendParticles(ModParticles.METHOD_QI_DARK.get(),
                    strikeCenter.x, strikeCenter.y, strikeCenter.z,
                    24, 0.38, 0.48, 0.38, 0.12);
        }
        return true;
    }

    /**
     * Finds a free spot behind the target, then beside it on the caster's side; the expanded
     * search also tries a ring of positions around the target that the caster can see.
     */
    private static Vec3 findShadowDestination(
            ServerLevel level, LivingEntity caster, LivingEntity target, boolean expandedSearch) {
        // Block hits within the 0.25 squared-distance tolerance of the target's eye do not count
        // as obstructions.
        Vec3 source = caster.getEyePosition();
        Vec3 targetEye = target.getEyePosition();
        BlockHitResult obstruction = level.clip(new ClipContext(
                source, targetEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Without the expanded search, a block between caster and target stops the strike.
        if (!expandedSearch && obstruction.getType() == HitResult.Type.BLOCK
                && source.distanceToSqr(obstruction.getLocation()) + 0.25
                < source.distanceToSqr(targetEye)) {
            return null;
        }
        // First choice: 1.35 blocks behind where the target faces, at its feet height; the
        // collision test moves the caster's current box by the offset, so the caster's own size
        // decides whether it fits.
        Vec3 destination = target.position().subtract(horizontal(target.getLookAngle()).scale(1.35));
        Vec3 movement = destination.subtract(caster.position());
        if (level.noCollision(caster, caster.getBoundingBox().move(movement))) {
            return destination;
        }

        // Second choice: 1.20 blocks from the target toward the caster's side. Neither of the
        // first two choices needs line of sight.
        destination = target.position().add(horizontal(caster.position().subtract(target.position())).scale(1.20));
        movement = destination.subtract(caster.position());
        if (level.noCollision(caster, caster.getBoundingBox().move(movement))) {
            return destination;
        }
        if (!expandedSearch) {
            return null;
        }

        // The ring starts directly in front of the target (index 0) and steps 45 degrees at a
        // radius of 1.45; yRot takes radians.
        Vec3 forward = horizontal(target.getLookAngle());
        for (int index = 0; index < 8; index++) {
            Vec3 offset = forward.yRot((float) (Math.PI * 2.0D * index / 8)).scale(1.45);
            Vec3 candidate = target.position().add(offset);
            Vec3 candidateMovement = candidate.subtract(caster.position());
            if (!level.noCollision(caster, caster.getBoundingBox().move(candidateMovement))) {
                continue;
            }
            Vec3 candidateEye = candidate.add(0.0D, caster.getEyeHeight(), 0.0D);
            // A ring spot is taken only if the caster's eye can see that spot's eye height, with
            // the same 0.25 tolerance as above; the first spot that passes wins, and null means
            // none did.
            BlockHitResult path = level.clip(new ClipContext(
                    source, candidateEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (path.getType() != HitResult.Type.BLOCK
                    || source.distanceToSqr(path.getLocation()) + 0.25
                    >= source.distanceToSqr(candidateEye)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Keeps the supplied target only when it is non-null, alive, in the caster's level and a
     * combat enemy per NpcProfile; otherwise returns null.
     */
    private static LivingEntity validEnemyTarget(LivingEntity caster, LivingEntity suppliedTarget) {
        return suppliedTarget != null && suppliedTarget.isAlive()
                && suppliedTarget.level() == caster.level()
                && NpcProfile.isCombatEnemy(caster, suppliedTarget)
                ? suppliedTarget : null;
    }

    /**
     * Judges only the registry path of the main-hand item, ignoring its namespace. Paths that look
     * like a saber (exactly dao, starting dao_, ending _dao or containing saber) are refused even
     * if the item is in the swords tag; otherwise the swords tag or a path containing sword or
     * jian qualifies, so iron_sword passes. An empty hand always fails.
     */
    private static boolean isSwordWeapon(LivingEntity caster) {
        ItemStack stack = caster.getMainHandItem();
        if (stack.isEmpty()) {
            return false;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        boolean saber = path.equals("dao") || path.startsWith("dao_") || path.endsWith("_dao")
                || path.contains("saber");
        return !saber && (stack.is(ItemTags.SWORDS) || path.contains("sword")
                || path.contains("jian") || path.contains("feijian"));
    }

    /**
     * Scans down from the block containing the point, at most 16 blocks and never to the minimum
     * build height, and returns the top of the first block with a non-empty collision shape while
     * keeping x and z. A point at y 70.4 above a solid block at 67 gives y 68.0; if nothing solid
     * is found, the point comes back unchanged.
     */
    private static Vec3 groundPosition(LivingEntity caster, Vec3 point) {
        BlockPos cursor = BlockPos.containing(point);
        for (int step = 0; step < 16 && cursor.getY() > caster.level().getMinBuildHeight(); step++, cursor = cursor.below()) {
            if (!caster.level().getBlockState(cursor).getCollisionShape(caster.level(), cursor).isEmpty()) {
                return new Vec3(point.x, cursor.getY() + 1.0, point.z);
            }
        }
        return point;
    }

    /**
     * Places one particle every spacing blocks from start, including start itself; a length of 2
     * with spacing 0.55 gives particles at 0, 0.55, 1.1 and 1.65. Spacing must be positive, and
     * every call here passes a positive constant. A zero-length segment draws nothing.
     */
    private static void emitLine(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            ParticleOptions particle,
            double spacing) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 1.0e-5) {
            return;
        }
        Vec3 direction = delta.normalize();
        for (double distance = 0.0D; distance <= length; distance += spacing) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.01, 0.01, 0.01, 0.0);
        }
    }

    /**
     * Returns the unit direction on the horizontal plane, falling back to +z when the direction is
     * vertical or zero.
     */
    private static Vec3 horizontal(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        return horizontal.lengthSqr() < 1.0e-6
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : horizontal.normalize();
    }

    /**
     * Undead count as dark for every entity type. Players count through their attached spirit
     * roots, and cultivation NPCs through the roots given for their archetype; other entities
     * never count.
     */
    private static boolean isDark(LivingEntity target) {
        if (target.getType().is(EntityTypeTags.UNDEAD)) {
            return true;
        }
        if (target instanceof Player player) {
            return ModAttachments.getData(player).spiritRoots().contains("暗");
        }
        return target instanceof PathfinderMob mob
                && target instanceof CultivationNpc npc
                && NpcProfile.spiritRootIds(mob, npc.npcArchetype()).contains("暗");
    }
}
