/*
 * Gives players and cultivation NPCs who practise this method bonuses for staying on solid ground.
 * Each server tick records the game time of the last sturdy-ground contact in persistent data and
 * keeps a knockback-resistance modifier in step. isGroundConnected reads that timestamp, so users
 * at a high enough realm keep the bonuses for a short window after leaving the ground. The damage
 * hooks then cut incoming damage, grant armour penetration and daze targets of heavy attacks, each
 * gated by hasMethod, ground connection and realm checks through isAtLeast.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class XuanyueSuifengJue {
    /**
     * Persistent-data key for the game time of the most recent sturdy-ground contact; it is
     * written only while the entity has the method.
     */
    private static final String LAST_GROUND_CONTACT = "immortal_cultivation_mod:xuanyue_last_ground_contact";
    /**
     * A fixed id lets updateKnockback find and replace its own modifier instead of stacking
     * copies.
     */
    private static final ResourceLocation KNOCKBACK_MODIFIER = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "xuanyue_grounded_knockback");

    private XuanyueSuifengJue() {
    }

    public static void tick(ServerPlayer player) {
        tickLiving(player);
    }

    public static void tickNpc(PathfinderMob npc) {
        tickLiving(npc);
    }

    private static void tickLiving(LivingEntity entity) {
        // Client-side calls return here, so persistent data and attributes change only on the
        // server.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (!hasMethod(entity)) {
            // Passing 0 removes any modifier left from earlier ticks once the entity no longer has
            // the method.
            updateKnockback(entity, 0);
            return;
        }
        if (touchingSolidGround(entity)) {
            entity.getPersistentData().putLong(LAST_GROUND_CONTACT, level.getGameTime());
        }
        // Connected entities get +0.25 knockback resistance; otherwise the amount 0 removes the
        // modifier.
        updateKnockback(entity, isGroundConnected(entity) ? 0.25 : 0);
        // Every 12 ticks it emits particles, alternating by tick count: 12 gives earth and 24
        // gives metal.
        if (isGroundConnected(entity) && entity.tickCount % 12 == 0) {
            ParticleOptions particle = entity.tickCount % 24 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get();
            level.sendParticles(particle, entity.getX(), entity.getY() + 0.08, entity.getZ(), 2, 0.34, 0.04, 0.34, 0.012);
        }
    }

    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        // Non-positive damage passes through unchanged, as does any hit on an entity without the
        // method or not connected to the ground.
        if (amount <= 0 || !hasMethod(target) || !isGroundConnected(target)) {
            return amount;
        }
        // The burst shows only for hits of at least 8% of max health; with 20 max health that
        // means 1.6 damage or more.
        if (target.level() instanceof ServerLevel level && amount >= target.getMaxHealth() * 0.08F) {
            SpellImpactParticles.shockRing(level, target.position().add(0, 0.06, 0), isAtLeast(target, "金丹前期")
                    ? ModParticles.METHOD_QI_METAL.get()
                    : ModParticles.METHOD_QI_EARTH.get(), 0.62, 30, 0.10);
            level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), target.getX(), target.getY() + 0.08,
                    target.getZ(), 12, 0.46, 0.05, 0.46, 0.08);
        }
        // The cut is 15% from 金丹前期 upward and 10% below it, so 10 damage becomes 8.5 or 9.
        return amount * (isAtLeast(target, "金丹前期") ? 0.85F : 0.90F);
    }

    public static float armorPenetration(Entity attacker) {
        // Returns 0.10 only for a ground-connected method user at 元婴前期 or above; any other
        // attacker, including a non-living one, gets 0.
        return attacker instanceof LivingEntity living && hasMethod(living)
                && isGroundConnected(living) && isAtLeast(living, "元婴前期") ? 0.10F : 0;
    }

    public static void onMeleeDamageApplied(LivingEntity attacker, LivingEntity target,
                                            DamageSource source, float damageDone) {
        // Only heavy attacks that actually dealt damage go on to apply the daze.
        if (damageDone <= 0 || !hasMethod(attacker) || !isGroundConnected(attacker)
                || !CombatStateManager.isHeavyAttack(source)) {
            return;
        }
        // The daze lasts 14 ticks from 金丹前期 and 8 ticks below it, at amplifier 0, with the
        // attacker passed as its source.
        target.addEffect(new MobEffectInstance(
                ModEffects.DAZE, isAtLeast(attacker, "金丹前期") ? 14 : 8, 0, false, true, true),
                attacker);
        if (attacker.level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), target.getX(),
                    target.getY() + target.getBbHeight() * 0.45, target.getZ(), 14, 0.38, 0.30, 0.38, 0.08);
            SpellImpactParticles.shockRing(level, target.position().add(0, 0.06, 0), ModParticles.METHOD_QI_EARTH.get(), 0.55,
                    isAtLeast(attacker, "金丹前期") ? 36 : 24, 0.12);
        }
    }

    /**
     * Players are checked by their active method in attachment data. NPCs must be both a
     * PathfinderMob and a CultivationNpc whose profile method id matches. Every other entity
     * returns false.
     */
    public static boolean hasMethod(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationMethods.isXuanyueSuifengJue(ModAttachments.getData(player).activeCultivationMethod());
        }
        if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            return "xuanyue_suifeng_jue".equals(NpcProfile.methodId(mob, npc.npcArchetype()));
        }
        return false;
    }

    public static boolean isGroundConnected(LivingEntity entity) {
        if (touchingSolidGround(entity)) {
            return true;
        }
        // The grace path needs 化神前期 or higher and at most 60 ticks since the recorded contact;
        // contact at time 1000 stays connected through 1060. Only tickLiving writes the timestamp.
        return entity.getPersistentData().contains(LAST_GROUND_CONTACT)
                && isAtLeast(entity, "化神前期")
                && entity.level().getGameTime() - entity.getPersistentData().getLong(LAST_GROUND_CONTACT) <= 60;
    }

    public static boolean isAtLeast(LivingEntity entity, String level) {
        String realm;
        if (entity instanceof ServerPlayer player) {
            realm = ModAttachments.getData(player).cultivationLevel();
        } else if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            realm = NpcProfile.realm(mob, npc.npcArchetype());
        } else {
            return false;
        }
        // The result depends on how getStageIndex orders both realm strings.
        return CultivationLevels.getStageIndex(realm) >= CultivationLevels.getStageIndex(level);
    }

    private static boolean touchingSolidGround(LivingEntity entity) {
        BlockPos below = entity.blockPosition().below();
        // Both onGround and a sturdy top face on the block directly below are required, so
        // standing on a block without a sturdy top face does not count.
        return entity.onGround() && entity.level().getBlockState(below).isFaceSturdy(entity.level(), below, Direction.UP);
    }

    private static void updateKnockback(LivingEntity entity, double amount) {
        AttributeInstance attribute = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (attribute == null) {
            return;
        }
        AttributeModifier existing = attribute.getModifier(KNOCKBACK_MODIFIER);
        // Returns early when the modifier already holds the requested amount within tolerance, so
        // the per-tick calls do not keep rebuilding the attribute.
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001) {
            return;
        }
        if (existing != null) {
            attribute.removeModifier(KNOCKBACK_MODIFIER);
        }
        // A zero amount leaves no modifier at all. The modifier is transient, so it is not saved
        // with the entity and is restored by ticking.
        if (amount > 0) {
            attribute.addTransientModifier(new AttributeModifier(KNOCKBACK_MODIFIER, amount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
