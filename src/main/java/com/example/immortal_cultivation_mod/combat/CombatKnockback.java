/*
 * Knocks back living targets after damage and, for launched server players, breaks the blocks they
 * hit. The damage hook records one Impact per target in IMPACTS, holding the attacker, a
 * horizontal launch direction, the damage and a block budget. On later server ticks of that
 * target, the tick hook applies the knockback once, then sweeps the player's box along the launch
 * direction to find a contact block. It spends the budget breaking blocks near that contact.
 * Entries expire after 20 ticks, a large jump, a level change or removal of either entity, and are
 * all cleared when the server stops.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CombatKnockback {
    /**
     * Holds at most one impact per target; weak keys let unloaded entities be collected without an
     * explicit remove.
     */
    private static final Map<LivingEntity, Impact> IMPACTS = new WeakHashMap<>();

    private CombatKnockback() {}

    /**
     * Knockback rises with the square root of damage and is capped at 2.8, reached near 1067
     * damage: 4 damage gives 0.35 + 2 × 0.075 = 0.5 and 100 gives 1.1. NaN, infinite, zero or
     * negative damage gives 0.
     */
    public static double strength(float damage) {
        return Float.isFinite(damage) && damage > 0.0F
                ? Math.min(2.8, 0.35 + Math.sqrt(damage) * 0.075)
                : 0.0;
    }

    /**
     * Block budget is 0.8 per point of damage rounded up and capped at 256, reached at 320 damage:
     * 8 damage gives ceil(6.4) = 7. Non-finite or non-positive damage gives 0, so Float.MAX_VALUE
     * is rejected here rather than reaching the cap.
     */
    public static int blockBudget(float damage) {
        return Float.isFinite(damage) && damage > 0.0F
                ? (int) Math.min(256.0, Math.ceil(damage * 0.8))
                : 0;
    }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post event) {
        var target = event.getEntity();
        var source = event.getSource();
        var attacker = source.getEntity();
        // Only server-side hits by another entity on a living target count, and only if they would
        // produce non-zero knockback; spectator and creative players are never launched.
        if (!(target.level() instanceof ServerLevel level) || attacker == null
                || attacker == target || !target.isAlive()
                || strength(event.getNewDamage()) == 0.0
                || target instanceof ServerPlayer player
                && (player.isSpectator() || player.isCreative())) {
            return;
        }
        // Only the horizontal part is kept; if it is shorter than 0.01, the attacker's flattened
        // look direction is used, then +Z as a last resort, so normalize below never sees a zero
        // vector.
        var towardAttacker = CombatFeedbackEvents.incomingDirection(target, source)
                .multiply(1.0, 0.0, 1.0);
        if (towardAttacker.lengthSqr() < 0.0001) {
            towardAttacker = attacker.getLookAngle().multiply(1.0, 0.0, 1.0);
        }
        if (towardAttacker.lengthSqr() < 0.0001) towardAttacker = new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0);

        var current = IMPACTS.get(target);
        // A knockback still waiting to be applied is replaced only by a strictly stronger hit;
        // once applied, any new hit replaces it and resets age and pending.
        if (current != null && current.pending && current.damage >= event.getNewDamage()) return;

        var impact = new Impact();
        impact.attacker = attacker;
        impact.direction = towardAttacker.normalize();
        impact.previous = target.position();
        impact.level = level;
        impact.damage = event.getNewDamage();
        impact.blocks = blockBudget(impact.damage);
        // The budget is zeroed when combat-impact breaking is disabled for the attacker, for Qi
        // slashes that disallow terrain breaking, and for a player's direct melee hit unless it is
        // heavy with outward Qi breaking on.
        if (!BlockBreakingSettings.enabled(attacker, BlockBreakingSettings.Category.COMBAT_IMPACTS)) {
            impact.blocks = 0;
        }
        if (source.getDirectEntity() instanceof WeaponQiSlashEntity slash
                && !slash.allowsTerrainBreaking()) {
            impact.blocks = 0;
        } else if (attacker instanceof ServerPlayer playerAttacker
                && source.is(net.minecraft.world.damagesource.DamageTypes.PLAYER_ATTACK)
                && source.getDirectEntity() == playerAttacker
                && (!CombatStateManager.isHeavyAttack(source)
                || !QiInfusedWeapon.outwardQiBlockBreakingEnabled(playerAttacker))) {
            // Direct melee hits only break terrain when they are heavy attacks
            // with outward Qi block breaking enabled.
            impact.blocks = 0;
        }
        IMPACTS.put(target, impact);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide()) return;
        var impact = IMPACTS.get(target);
        // The age is incremented only when the earlier checks pass, so an impact lives at most 20
        // ticks; 64.0 is 8 blocks squared, so a jump of more than 8 blocks in one tick ends it.
        if (impact == null || !target.isAlive() || target.isRemoved()
                || target.level() != impact.level || ++impact.age > 20
                || target.position().distanceToSqr(impact.previous) > 64.0
                || impact.attacker.isRemoved() || impact.attacker.level() != impact.level) {
            IMPACTS.remove(target);
            return;
        }

        // Knockback is given the negated direction, and vanilla knockback pushes opposite its x/z
        // arguments, so the target moves along the stored direction.
        if (impact.pending) {
            var before = target.getDeltaMovement();
            // Apply vanilla knockback along the stored impact direction.
            target.knockback(strength(impact.damage), -impact.direction.x, -impact.direction.z);
            // A cancelled or zero knockback ends the impact.
            if (target.getDeltaMovement().equals(before)) {
                IMPACTS.remove(target);
                return;
            }
            // These flags mark the new motion so it is sent to clients.
            target.hasImpulse = true;
            target.hurtMarked = true;
            impact.pending = false;
            // Players get their new velocity sent straight to their own connection.
            if (target instanceof ServerPlayer player) {
                player.connection.send(new ClientboundSetEntityMotionPacket(player));
            }
        }

        var velocity = target.getDeltaMovement();
        // Settings are checked again each tick, so turning breaking off mid-flight stops any
        // further breaking.
        if (!BlockBreakingSettings.enabled(impact.attacker,
                BlockBreakingSettings.Category.COMBAT_IMPACTS)) {
            impact.blocks = 0;
        }
        var movedThisTick = target.position().subtract(impact.previous);
        impact.previous = target.position();
        // Speed along the launch direction is the larger of velocity and actual displacement, so a
        // blocked player still counts: velocity (0, 0, 0.5) along +Z gives 0.5.
        var forwardSpeed = Math.max(velocity.dot(impact.direction),
                movedThisTick.dot(impact.direction));
        // Non-players and players with no budget never break blocks; their entry is dropped once
        // age passes 2.
        if (!(target instanceof ServerPlayer) || impact.blocks <= 0) {
            if (impact.age > 2) IMPACTS.remove(target);
            return;
        }
        // Below 0.08 blocks per tick the player is too slow to break anything; the impact is kept
        // through the first two ticks in case speed builds up.
        if (forwardSpeed < 0.08) {
            if (impact.age > 2) IMPACTS.remove(target);
            return;
        }

        // Sweep the bounding box along the launch direction and take the nearest
        // colliding block as the contact point.
        var sweep = target.getBoundingBox().deflate(0.025)
                .expandTowards(impact.direction.scale(Math.min(2.8, forwardSpeed)));
        BlockPos contact = null;
        double bestDistance = Double.MAX_VALUE;
        // Scanning stops after 128 positions, and positions in unloaded chunks are skipped.
        int probes = 0;
        for (var pos : BlockPos.betweenClosed(BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ),
                BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
            if (++probes > 128) break;
            if (!impact.level.hasChunkAt(pos)) continue;
            var collision = impact.level.getBlockState(pos).getCollisionShape(impact.level, pos);
            boolean intersects = collision.toAabbs().stream()
                    .anyMatch(box -> box.move(pos).intersects(sweep));
            double distance = Vec3.atCenterOf(pos).distanceToSqr(target.getBoundingBox().getCenter());
            if (intersects && distance < bestDistance) {
                // A copy is kept because betweenClosed reuses one mutable position for every step.
                contact = pos.immutable();
                bestDistance = distance;
            }
        }
        if (contact == null) return;
        // The break radius is 0.5 plus 0.1 × √damage, capped at 2.5: 8 damage gives about 0.78, so
        // r = 1 and only the contact block lies within range; 100 damage gives 1.5 with r = 2.
        double radius = Math.min(2.5, 0.5 + Math.sqrt(impact.damage) * 0.1);
        var centre = Vec3.atCenterOf(contact);
        int r = (int) Math.ceil(radius);
        int broken = 0;
        for (var pos : BlockPos.betweenClosed(contact.offset(-r, -r, -r), contact.offset(r, r, r))) {
            // Breaking stops at 32 blocks per tick, at an empty budget, or when the shared
            // destruction budget for the level is spent.
            if (broken >= 32 || impact.blocks <= 0 || !SpellDestruction.hasBudget(impact.level)) break;
            if (Vec3.atCenterOf(pos).distanceToSqr(centre) > radius * radius
                    || !impact.level.hasChunkAt(pos)) continue;
            // The budget is charged only for breaks that report success.
            if (BlockBreakingSettings.withSource(
                    BlockBreakingSettings.Category.COMBAT_IMPACTS, impact.attacker,
                    () -> SpellDestruction.breakNow(impact.level, pos, false, impact.attacker))) {
                broken++;
                impact.blocks--;
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Entries hold level and entity references, so they are dropped when the server stops.
        IMPACTS.clear();
    }

    /**
     * Per-target state. previous is the position from the last tick, used for distance and
     * displacement, and pending stays true until the knockback has been applied.
     */
    private static final class Impact {
        Entity attacker;
        Vec3 direction;
        Vec3 previous;
        ServerLevel level;
        float damage;
        int blocks;
        int age;
        boolean pending = true;
    }
}
