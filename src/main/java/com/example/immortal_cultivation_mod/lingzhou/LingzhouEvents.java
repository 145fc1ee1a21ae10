/*
 * Server-side game event handlers that let ship entities interact with players, projectiles and
 * explosions. Shift-dismounting from a ship is canceled unless allowDismount granted a one-time
 * pass, the ship is removed or the player is dead. Each player tick, the position is recorded in
 * the earliest Pre handler and compared in the latest Post handler; nearby ships are then asked to
 * resolve any movement through them. Projectiles are traced against ships both before and after
 * they move, and a ship hit is applied only when no vanilla hit comes first. Block-affecting
 * explosions are forwarded to every ship near their centre.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.mixin.ProjectileInvoker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class LingzhouEvents {
    /**
     * One-time dismount passes keyed by player UUID. Each is consumed by that player's next
     * dismount from a ship.
     */
    private static final Set<UUID> ALLOWED_DISMOUNTS = new HashSet<>();
    /**
     * Tick-start positions, put in by the Pre handler and removed by the Post handler of the same
     * tick.
     */
    private static final Map<UUID, Vec3> PLAYER_TICK_STARTS = new HashMap<>();

    private LingzhouEvents() {
    }

    public static void allowDismount(Player player) {
        ALLOWED_DISMOUNTS.add(player.getUUID());
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (!event.isDismounting()
                || !(event.getEntityBeingMounted() instanceof LingzhouShipEntity ship)
                || !(event.getEntityMounting() instanceof Player player)) {
            return;
        }

        // remove runs first, so a pass is consumed even when it is not needed. A removed ship or a
        // dead player always lets the dismount through.
        if (ALLOWED_DISMOUNTS.remove(player.getUUID())
                || ship.isRemoved() || !player.isAlive()) {
            return;
        }

        // Only shift-triggered dismounts are blocked; dismounts from other causes pass through.
        if (player.isShiftKeyDown()) {
            event.setCanceled(true);
        }
    }

    /**
     * HIGHEST priority captures the position before other Pre handlers can move the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rememberPlayerPositionBeforeMovement(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PLAYER_TICK_STARTS.put(player.getUUID(), player.position());
        }
    }

    /**
     * LOWEST priority runs after the other Post handlers, so movement they apply is included in
     * the check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preventFastPlayerTunneling(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)
                || player.isSpectator()
                || player.getVehicle() instanceof LingzhouShipEntity) {
            // Skipped players still have their entry dropped, so a stale start cannot be paired
            // with a later tick.
            if (event.getEntity() instanceof ServerPlayer cleanupPlayer) {
                PLAYER_TICK_STARTS.remove(cleanupPlayer.getUUID());
            }
            return;
        }

        Vec3 current = player.position();
        Vec3 previous = PLAYER_TICK_STARTS.remove(player.getUUID());
        // Without a recorded start, the previous position is used unless the position minus
        // velocity lies farther away. For example, with xo equal to the current position and
        // velocity (0,-2,0), the start becomes the current position plus (0,2,0).
        if (previous == null) {
            previous = new Vec3(player.xo, player.yo, player.zo);
            Vec3 velocityPrevious = current.subtract(player.getDeltaMovement());
            if (current.distanceToSqr(velocityPrevious)
                    > current.distanceToSqr(previous)) {
                previous = velocityPrevious;
            }
        }

        resolveAcceptedPlayerMovement(player, previous);
    }

    public static boolean resolveAcceptedPlayerMovement(
            ServerPlayer player,
            Vec3 previous
    ) {
        // Movement under 1e-5 blocks, since 1e-10 is a squared distance, counts as no movement and
        // returns false.
        if (!(player.level() instanceof ServerLevel level)
                || player.isSpectator()
                || player.isRemoved()
                || player.getVehicle() instanceof LingzhouShipEntity
                || previous == null
                || previous.distanceToSqr(player.position()) < 1.0E-10D) {
            return false;
        }

        Vec3 current = player.position();
        // The path box is padded by half the width plus 1 horizontally and by the full height plus
        // 1 vertically. For a player 0.6 wide and 1.8 tall, that is 1.3 and 2.8 blocks.
        AABB search = new AABB(previous, current).inflate(
                player.getBbWidth() * 0.5D + 1.0D,
                player.getBbHeight() + 1.0D,
                player.getBbWidth() * 0.5D + 1.0D
        );

        for (LingzhouShipEntity ship : level.getEntitiesOfClass(
                LingzhouShipEntity.class,
                search
        )) {
            // For each ship, the sweep stop is tried before movement resolution. The first ship
            // that handles the player ends the search and returns true.
            if (ship.stopExternalEntitySweep(player, previous)) return true;
            if (ship.resolveExternalPlayerMovement(player, previous)) return true;
        }
        return false;
    }

    public static Vec3 unacknowledgedPlayerCarry(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)
                || player.isSpectator()
                || player.isRemoved()
                || player.getVehicle() instanceof LingzhouShipEntity) {
            return Vec3.ZERO;
        }

        // Returns the carry of the first ship within 2 blocks that reports a non-zero carry, or
        // ZERO if none does.
        AABB search = player.getBoundingBox().inflate(2.0D);
        for (LingzhouShipEntity ship : level.getEntitiesOfClass(
                LingzhouShipEntity.class,
                search
        )) {
            Vec3 carry = ship.unacknowledgedCarry(player);
            if (carry.lengthSqr() > 1.0E-12D) return carry;
        }
        return Vec3.ZERO;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void collideProjectilesBeforeMovement(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Projectile projectile)
                || !(projectile.level() instanceof ServerLevel level)
                || projectile.isRemoved()) {
            return;
        }
        // Attached projectiles, and projectiles that already hit a ship this tick, are skipped so
        // they are not handled twice.
        if (LingzhouProjectileSupport.updateAttached(projectile)) return;
        if (LingzhouProjectileSupport.impactedThisTick(projectile)) return;

        Vec3 start = projectile.position();
        // Before movement, the path is the projected step from the current position along the
        // velocity.
        Vec3 end = start.add(projectile.getDeltaMovement());
        collideProjectileAlongPath(level, projectile, start, end);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void collideProjectilesAfterMovement(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Projectile projectile)
                || !(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        if (LingzhouProjectileSupport.updateAttached(projectile)) return;
        if (projectile.isRemoved() || LingzhouProjectileSupport.impactedThisTick(projectile)) return;

        Vec3 end = projectile.position();
        Vec3 start = new Vec3(projectile.xo, projectile.yo, projectile.zo);
        // If the previous tick position is almost the same as the current one (under 1e-4 blocks),
        // the start becomes the position minus velocity, but only when that gives a non-zero path.
        if (start.distanceToSqr(end) < 1.0E-8D) {
            Vec3 velocityStart = end.subtract(projectile.getDeltaMovement());
            if (velocityStart.distanceToSqr(end) > 1.0E-8D) start = velocityStart;
        }
        collideProjectileAlongPath(level, projectile, start, end);
    }

    private static void collideProjectileAlongPath(
            ServerLevel level,
            Projectile projectile,
            Vec3 start,
            Vec3 end
    ) {
        if (start.distanceToSqr(end) < 1.0E-10D) return;
        AABB path = new AABB(start, end).inflate(projectile.getBbWidth() * 0.5D + 0.5D);
        LingzhouShipEntity nearestShip = null;
        LingzhouShipEntity.RayHit nearestHit = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (LingzhouShipEntity ship : level.getEntitiesOfClass(LingzhouShipEntity.class, path)) {
            // Only the ship hit closest to start is kept; distances are compared as squared
            // distances.
            LingzhouShipEntity.RayHit hit = ship.traceProjectile(start, end);
            if (hit == null) continue;
            double distance = start.distanceToSqr(hit.location());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestShip = ship;
                nearestHit = hit;
            }
        }

        if (nearestShip == null) return;

        // The vanilla block or entity hit comes from the projectile's current position and motion,
        // through the mixin's canHitEntity. If it is not a miss and lies at or before the ship
        // hit, within a 1e-8 tolerance, vanilla handling wins and the ship is not hit.
        HitResult vanillaHit = ProjectileUtil.getHitResultOnMoveVector(
                projectile, ((ProjectileInvoker) projectile)::immortalCultivation$canHitEntity
        );
        if (vanillaHit.getType() != HitResult.Type.MISS
                && start.distanceToSqr(vanillaHit.getLocation()) <= nearestDistance + 1.0E-8D) {
            return;
        }

        nearestShip.handleProjectileImpact(projectile, nearestHit);
    }

    @SubscribeEvent
    public static void damageVirtualHullWithExplosions(ExplosionEvent.Detonate event) {
        // Explosions that do not interact with blocks never damage ships.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getExplosion().interactsWithBlocks()) {
            return;
        }

        Vec3 center = event.getExplosion().center();
        // The search cube has side 2 × reach around the centre. For example, radius 4 gives reach
        // 10 and a 20-block cube.
        double reach = event.getExplosion().radius() * 2.0D + 2.0D;
        AABB area = AABB.ofSize(center, reach * 2.0D, reach * 2.0D, reach * 2.0D);
        for (LingzhouShipEntity ship : level.getEntitiesOfClass(LingzhouShipEntity.class, area)) {
            ship.applyExplosion(event.getExplosion());
        }
    }
}
