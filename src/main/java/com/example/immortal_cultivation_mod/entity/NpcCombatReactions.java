/*
 * Drives a cultivation NPC's defensive reactions. It finds the hostile projectile or forcefield
 * source that will reach the NPC soonest, opens a short weapon guard, and cuts incoming damage
 * while that guard is live. The guard spans two calls that share state in persistent data.
 * startGuard writes tick timestamps there and applies the NPC_WEAPON_GUARD effect. The
 * high-priority damage listener then needs both that effect and the "NpcGuardActiveAfter" time to
 * have passed. disabled is the stun check both of them use.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;

import java.util.Optional;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatReactions {
    private NpcCombatReactions() {
    }

    /**
     * True when any of four control effects is present; both startGuard and the guard listener
     * refuse to act while it holds.
     */
    public static boolean disabled(LivingEntity npc) {
        return npc.hasEffect(ModEffects.DAZE) || npc.hasEffect(ModEffects.DINGSHEN) || npc.hasEffect(ModEffects.FROZEN) || npc.hasEffect(ModEffects.FROZEN_QI);
    }

    /**
     * Relative speed squared must exceed 0.01, meaning more than 0.1 blocks per tick. The mover
     * must also be inside the body box grown by 0.35 on every side, or its straight path over the
     * next five ticks must cross that box. Example: motion (0.2, 0, 0) gives 0.04, which passes,
     * and then a ray 1.0 block long is clipped against the grown box.
     */
    public static boolean incoming(AABB box, Vec3 start, Vec3 relativeMotion) {
        return relativeMotion.lengthSqr() > 1.0E-2D && (box.inflate(0.35D).contains(start) || box.inflate(0.35D).clip(start, start.add(relativeMotion.scale(5.0))).isPresent());
    }

    /**
     * Returns the hostile source within 10 blocks that has the smallest estimated ticks to impact,
     * or null when none qualifies.
     */
    public static Entity projectile(PathfinderMob npc) {
        Entity best = null;
        double nearest = Double.MAX_VALUE;
        int examined = 0;
        for (Entity entity : npc.level().getEntities(npc, npc.getBoundingBox().inflate(10.0), candidate -> !candidate.isRemoved() && (candidate instanceof Projectile || candidate instanceof ForcefieldInterceptable source && source.forcefieldBarrierDamage() > 0.0F))) {
            // The counter runs before the owner and direction filters, so at most 48 candidates
            // are looked at per call, whatever their threat.
            if (++examined > 48) {
                break;
            }
            ForcefieldInterceptable dynamic = entity instanceof ForcefieldInterceptable value ? value : null;
            // Sources that are not forcefields passed the query filter only as Projectile, which
            // is why this cast cannot fail.
            Entity owner = dynamic != null ? dynamic.forcefieldOwner() : ((Projectile) entity).getOwner();
            if (owner == npc || owner instanceof LivingEntity living && NpcProfile.areCombatAllies(npc, living)) {
                continue;
            }
            Vec3 start = dynamic == null ? entity.position() : dynamic.forcefieldCenter();
            // Motion is taken relative to the NPC, so a source moving at the NPC's own velocity
            // counts as still and is dropped by incoming.
            Vec3 motion = (dynamic == null ? entity.getDeltaMovement() : dynamic.forcefieldMovement()).subtract(npc.getDeltaMovement());
            AABB body = npc.getBoundingBox();
            if (dynamic != null) {
                // Grows the body by the forcefield's extent along each axis, so a wide field
                // counts as arriving when its edge, not its centre, would reach the NPC.
                body = body.inflate(dynamic.forcefieldSupport(new Vec3(1.0, 0.0, 0.0)), dynamic.forcefieldSupport(new Vec3(0.0, 1.0, 0.0)), dynamic.forcefieldSupport(new Vec3(0.0, 0.0, 1.0)));
            }
            // A dot product of zero or more means the source is moving sideways or away from the
            // NPC's centre, so it is skipped even if its path clips the box.
            if (!npc.hasLineOfSight(entity) || start.subtract(npc.getBoundingBox().getCenter()).dot(motion) >= 0.0D || !incoming(body, start, motion)) {
                continue;
            }
            Optional<Vec3> intersection = body.inflate(0.35D).clip(start, start.add(motion.scale(5.0)));
            // Approach is measured in ticks: distance to the grown box divided by speed. A source
            // already inside the grown box is treated as 0, the most urgent.
            double approach = body.inflate(0.35D).contains(start) ? 0.0D : intersection.map(point -> point.distanceTo(start) / motion.length()).orElse(Double.MAX_VALUE);
            // Strict less-than keeps the first of several sources with equal approach times.
            if (approach < nearest) {
                nearest = approach;
                best = entity;
            }
        }
        return best;
    }

    public static boolean startGuard(PathfinderMob npc) {
        // spendQi sits last in the chain, so the 2 qi is charged only when every other check has
        // already passed.
        if (!(npc instanceof CultivationNpc cultivationNpc) || npc.getMainHandItem().isEmpty() || disabled(npc) || cultivationNpc.npcCastingTicks() > 0
            || npc.getPersistentData().getLong("NpcGuardReady") > npc.level().getGameTime() || !NpcProfile.spendQi(npc, cultivationNpc.npcArchetype(), 2)) {
            return false;
        }
        long now = npc.level().getGameTime();
        // Example at tick 1000 without creative flight: the guard works from 1002, the effect ends
        // at 1010, recovery runs to 1015, and a new guard is allowed from 1032.
        int startup = NpcSpellcasting.hasCreativeFlight(npc) ? 1 : 2;
        npc.getPersistentData().putLong("NpcGuardActiveAfter", now + startup);
        npc.getPersistentData().putLong("NpcGuardRecoveryUntil", now + startup + 8L + 5L);
        npc.getPersistentData().putLong("NpcGuardReady", now + 32L);
        // The effect lasts the startup plus 8 ticks, so only 8 ticks of real blocking follow the
        // windup.
        npc.addEffect(new MobEffectInstance(ModEffects.NPC_WEAPON_GUARD, startup + 8, 0, false, false, false));
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof PathfinderMob npc) || !(npc instanceof CultivationNpc cultivationNpc) || !npc.hasEffect(ModEffects.NPC_WEAPON_GUARD) || npc.level().isClientSide
            || npc.isNoAi() || NpcProfile.isInteracting(npc) || disabled(npc) || cultivationNpc.npcCastingTicks() > 0 || npc.getMainHandItem().isEmpty() || event.getAmount() <= 0.0F) {
            return;
        }
        // During the windup the effect is present but blocks nothing.
        if (npc.level().getGameTime() < npc.getPersistentData().getLong("NpcGuardActiveAfter")) {
            return;
        }
        DamageSource source = event.getSource();
        // Only projectile and melee attack types can be guarded, and shield-bypassing or explosive
        // damage is refused even when it also carries one of those types.
        boolean guardable = source.is(DamageTypeTags.IS_PROJECTILE) || source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypes.PLAYER_ATTACK);
        if (!guardable || source.is(DamageTypeTags.BYPASSES_SHIELD) || source.is(DamageTypeTags.IS_EXPLOSION)) {
            return;
        }
        Vec3 source_position = source.getSourcePosition();
        if (source_position == null) {
            return;
        }
        // Compares directions on the horizontal plane only. A dot of at least 0.25 means the
        // source lies within about 75 degrees of the look direction. A source straight overhead
        // normalizes to zero, gives a dot of 0, and is not blocked.
        Vec3 toSource = source_position.subtract(npc.position()).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 look = npc.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        if (toSource.dot(look) < 0.25D) {
            return;
        }
        // The qi cost is 20% of the hit, rounded up, with a minimum of 1; a 12-damage hit costs 3.
        // If the NPC cannot pay, the whole guard is dropped, not just this block.
        int qiCost = Math.max(1, (int) Math.ceil(event.getAmount() * 0.20D));
        if (!NpcProfile.spendQi(npc, cultivationNpc.npcArchetype(), qiCost)) {
            npc.removeEffect(ModEffects.NPC_WEAPON_GUARD);
            return;
        }
        float originalDamage = event.getAmount();
        // Example: a 10-damage hit lets 4.5 through, reports 5.5 as blocked, and costs the
        // main-hand item 1 durability.
        float remainingDamage = originalDamage * 0.45F;
        event.setAmount(remainingDamage);
        CombatFeedbackEvents.blocked(npc, source, originalDamage * 0.55F);
        npc.getMainHandItem().hurtAndBreak(1, npc, EquipmentSlot.MAINHAND);
    }
}
