/*
 * Moves entities between linked magic centers in two modes. A permanent center needs a player to
 * call beginChannel, then stand still and unhurt for a set time, after which tickChannel moves
 * everything fully inside its area. A temporary center's tick moves each newly arrived entity at
 * once and charges the online owner. Both paths gather root entities inside a cylinder of the
 * center's radius and 5 blocks above and below, take qi from the paying player and energy from the
 * center, then place each root near the linked center. A static per-level map records which roots
 * each center has already handled, so arrivals are not sent straight back, and spaces out
 * automatic retries.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class TeleportCenterBehavior implements MagicCenterBehavior {
    /**
     * Each haste flag takes 40 ticks off this, with a floor of 10: 0 flags give 100 ticks (5 s), 1
     * gives 60, 2 gives 20, and 3 or more give 10.
     */
    public static final int BASE_CHANNEL_TICKS = 100;
    public static final int HASTE_REDUCTION_TICKS = 40;
    public static final int MIN_CHANNEL_TICKS = 10;
    /**
     * Charged for every entity in each moved tree, passengers included.
     */
    public static final int QI_COST_PER_ENTITY = 100;
    /**
     * Multiplied by the rounded-up travel distance, then adjusted by the source's formation flags.
     */
    public static final long ENERGY_PER_BLOCK_PER_ENTITY = 10L;

    /**
     * Minimum wait between automatic attempts that had entrants, so a failing payment is retried
     * at most once a second.
     */
    private static final int AUTOMATIC_RETRY_TICKS = 20;
    /**
     * Half-height of the teleport area, measured from the center point.
     */
    private static final double TELEPORT_HEIGHT_LIMIT = 5.0D;
    /**
     * Weak keys let an unloaded level drop its entries; the inner map is keyed by center id. The
     * channel path also writes here when its destination is temporary.
     */
    private static final Map<ServerLevel, Map<UUID, AutomaticTeleportState>> AUTOMATIC_TELEPORT_STATES = new WeakHashMap<>();

    @Override
    public void serverTick(CenterContext context) {
        // Temporary centers teleport on entry; permanent centers only advance an active channel.
        if (context.center().isTemporary()) {
            tickAutomaticTeleport(context);
        } else {
            tickChannel(context);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // Teleports are paid per use in completeTeleport, so no running fuel is drawn.
        return 0;
    }

    /**
     * Checks run in order, and the first failure messages the player and returns false. Non-server
     * levels, other center types and temporary centers return false with no message.
     */
    public static boolean beginChannel(MagicCenterBlockEntity center, ServerPlayer player) {
        if (!(center.getLevel() instanceof ServerLevel level)
            || !MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())
            || center.isTemporary()) {
            return false;
        }

        if (!CenterTargetPolicy.canEdit(center, player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.center.not_authorized"), true);
            return false;
        }

        if (!center.isEnabled()) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.teleport.disabled"), true);
            return false;
        }

        if (!isInsideTeleportArea(center, player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.teleport.outside_radius"), true);
            return false;
        }

        if (!center.canTeleportOut()) {
            player.displayClientMessage(Component.translatable(center.hasTeleportLink()
                ? "message.immortal_cultivation_mod.teleport.one_way_blocked"
                : "message.immortal_cultivation_mod.teleport.not_linked"), true);
            return false;
        }

        // canTeleportOut alone is not enough; the target must also resolve right now.
        if (center.resolveTeleportTarget() == null) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.teleport.destination_missing"), true);
            return false;
        }

        // A center holds only one channel at a time, whoever started it.
        if (center.hasTeleportChannel()) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.teleport.busy"), true);
            return false;
        }

        int duration = Math.max(
            MIN_CHANNEL_TICKS,
            BASE_CHANNEL_TICKS - center.countHasteFlags() * HASTE_REDUCTION_TICKS
        );
        // Start health and hurtTime are stored so that tickChannel can cancel on any later damage.
        center.beginTeleportChannel(player.getUUID(), level.getGameTime(), duration, player.getHealth(), player.hurtTime);
        level.playSound(null, center.getBlockPos(), SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.9F, 1.45F);
        // Ticks are shown as seconds at 20 per second, so 60 ticks displays "3.0".
        player.displayClientMessage(Component.translatable(
            "message.immortal_cultivation_mod.teleport.channel_started",
            String.format(Locale.ROOT, "%.1f", duration / 20.0D)
        ), true);
        return true;
    }

    private static void tickAutomaticTeleport(CenterContext context) {
        MagicCenterBlockEntity source = context.center();
        // Dropping the memory here means entities still standing inside count as new entrants once
        // the center works again.
        if (!source.isEnabled() || !source.canTeleportOut()) {
            clearAutomaticState(context.level(), source.getCenterId());
            return;
        }

        MagicCenterBlockEntity.ResolvedTeleportTarget resolved = source.resolveTeleportTarget();
        if (resolved == null) {
            clearAutomaticState(context.level(), source.getCenterId());
            return;
        }

        List<Entity> roots = collectTeleportRoots(context.level(), source);
        Set<UUID> currentRoots = new HashSet<>();
        for (Entity root : roots) {
            currentRoots.add(root.getUUID());
        }

        // Roots that left are forgotten; the ones remaining were already handled and are not sent
        // again, so entrants are only roots missing from the set.
        AutomaticTeleportState state = automaticState(context.level(), source.getCenterId());
        state.insideRoots.retainAll(currentRoots);
        List<Entity> entrants = roots.stream()
            .filter(entity -> !state.insideRoots.contains(entity.getUUID()))
            .toList();
        // Returning before the throttle means the retry timer only runs while there are entrants.
        if (entrants.isEmpty()) {
            return;
        }

        long gameTime = context.level().getGameTime();
        if (gameTime < state.nextAttemptTime) {
            return;
        }
        // Set before payment is tried, so a failed attempt also waits 20 ticks.
        state.nextAttemptTime = gameTime + AUTOMATIC_RETRY_TICKS;

        // The owner always pays; if they are offline or dead nothing moves, and the entrants stay
        // unmarked so they are tried again later.
        UUID ownerId = source.getOwnerUuid();
        ServerPlayer payer = ownerId == null
            ? null
            : context.level().getServer().getPlayerList().getPlayer(ownerId);
        if (payer == null || !payer.isAlive()) {
            return;
        }

        // On success the entrants are marked at both ends: at the destination, so a temporary
        // destination does not return them on its next tick, and here, so one still present is not
        // charged again.
        if (completeTeleport(context, payer, entrants, true)) {
            Set<UUID> movedRoots = new HashSet<>();
            for (Entity entrant : entrants) {
                movedRoots.add(entrant.getUUID());
            }
            state.insideRoots.addAll(movedRoots);
            automaticState(resolved.level(), resolved.center().getCenterId()).insideRoots.addAll(movedRoots);
        }
    }

    private static void tickChannel(CenterContext context) {
        MagicCenterBlockEntity center = context.center();
        if (!center.hasTeleportChannel()) {
            return;
        }

        // A missing or dead player, or one in another level, clears the channel quietly, with no
        // cancel sound or message.
        ServerPlayer player = context.level().getServer().getPlayerList().getPlayer(center.getTeleportChannelPlayer());
        if (player == null || player.serverLevel() != context.level() || !player.isAlive()) {
            center.clearTeleportChannel();
            return;
        }

        // Disabling the center, losing edit rights or any part of the body leaving the area
        // cancels with the "moved" message.
        if (!center.isEnabled() || !CenterTargetPolicy.canEdit(center, player) || !isInsideTeleportArea(center, player)) {
            cancel(center, player, "message.immortal_cultivation_mod.teleport.channel_moved");
            return;
        }

        // Any drop below the starting health, or hurtTime rising above the last value seen, counts
        // as damage.
        if (player.getHealth() < center.getTeleportChannelStartHealth()
            || player.hurtTime > center.getTeleportChannelObservedHurtTime()) {
            cancel(center, player, "message.immortal_cultivation_mod.teleport.channel_damaged");
            return;
        }
        // Storing the current hurtTime each tick lets it fall without tripping a cancel, while a
        // new hit that raises it is caught.
        center.observeTeleportHurtTime(player.hurtTime);

        if (!center.canTeleportOut() || center.resolveTeleportTarget() == null) {
            cancel(center, player, "message.immortal_cultivation_mod.teleport.destination_missing");
            return;
        }

        long elapsed = context.level().getGameTime() - center.getTeleportChannelStartTime();
        if (elapsed < center.getTeleportChannelDurationTicks()) {
            // Every fourth game tick particles rise from feet toward head as progress goes from 0
            // to 1, so 30 of 60 ticks puts them at half the player's height. Math.max(1, …) avoids
            // dividing by zero.
            if ((context.level().getGameTime() & 3L) == 0L) {
                double progress = Math.min(1.0D, elapsed / (double) Math.max(1, center.getTeleportChannelDurationTicks()));
                context.level().sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    player.getX(),
                    player.getY() + player.getBbHeight() * progress,
                    player.getZ(),
                    5,
                    0.45D,
                    0.08D,
                    0.45D,
                    0.015D
                );
            }
            return;
        }

        // Resolved before completeTeleport runs, since that call clears the channel. The roots
        // include the channeler and every other entity fully inside.
        MagicCenterBlockEntity.ResolvedTeleportTarget resolved = center.resolveTeleportTarget();
        List<Entity> roots = collectTeleportRoots(context.level(), context.center());
        if (completeTeleport(context, player, roots, false) && resolved != null && resolved.center().isTemporary()) {
            // Moved roots are marked as already inside a temporary destination so it does not
            // send them back on its next tick.
            AutomaticTeleportState destinationState = automaticState(resolved.level(), resolved.center().getCenterId());
            for (Entity root : roots) {
                destinationState.insideRoots.add(root.getUUID());
            }
        }
    }

    /**
     * Shared finish for both modes. It returns false on any rejection before payment. Once payment
     * is taken it returns true, even if some roots fail to move.
     */
    private static boolean completeTeleport(
        CenterContext context,
        ServerPlayer activator,
        List<Entity> roots,
        boolean automatic
    ) {
        MagicCenterBlockEntity source = context.center();
        MagicCenterBlockEntity.ResolvedTeleportTarget resolved = source.resolveTeleportTarget();
        if (resolved == null) {
            reject(source, activator, "message.immortal_cultivation_mod.teleport.destination_missing", automatic);
            return false;
        }

        // Passengers count: a player riding a horse plus a lone pig is 3, so qi is 300.
        int entityCount = roots.stream().mapToInt(TeleportCenterBehavior::entityTreeSize).sum();
        if (entityCount <= 0) {
            reject(source, activator, "message.immortal_cultivation_mod.teleport.no_entities", automatic);
            return false;
        }

        long qiCost = saturatingMultiply(QI_COST_PER_ENTITY, entityCount);
        long energyCost = saturatingMultiply(
            energyCostPerEntity(source, resolved.center().getBlockPos()),
            entityCount
        );

        // Creative-mode activators skip both checks and all payment.
        if (!activator.getAbilities().instabuild) {
            // Negative qi counts as 0.
            int availableQi = Math.max(0, ModAttachments.getData(activator).qi());
            if (qiCost > availableQi) {
                reject(source, activator, "message.immortal_cultivation_mod.teleport.insufficient_qi", automatic);
                return false;
            }
            // Energy is checked before anything is deducted, so a shortfall costs nothing.
            if (!hasAvailableTeleportEnergy(source, activator, energyCost)) {
                reject(source, activator, "message.immortal_cultivation_mod.teleport.insufficient_energy", automatic);
                return false;
            }

            // Qi is taken first and the earlier data restored if energy then cannot be consumed,
            // leaving qi as it was. The int cast cannot overflow because qiCost was already
            // checked against an int.
            ModAttachments.CultivationData data = ModAttachments.getData(activator);
            ModAttachments.setData(activator, data.withQi(data.qi() - (int) qiCost));
            ServerEvents.syncPlayerData(activator);

            if (!consumeAvailableTeleportEnergy(source, activator, energyCost)) {
                ModAttachments.setData(activator, data);
                ServerEvents.syncPlayerData(activator);
                reject(source, activator, "message.immortal_cultivation_mod.teleport.insufficient_energy", automatic);
                return false;
            }
        }

        Vec3 sourcePoint = source.centerPoint();
        Vec3 destinationPoint = resolved.center().centerPoint();
        // Cleared before moving, so the channel ends whether or not each root arrives.
        source.clearTeleportChannel();

        context.level().sendParticles(
            ParticleTypes.PORTAL,
            sourcePoint.x,
            sourcePoint.y + 0.8D,
            sourcePoint.z,
            70,
            Math.max(0.5D, source.getRadius() * 0.35D),
            0.8D,
            Math.max(0.5D, source.getRadius() * 0.35D),
            0.15D
        );
        context.level().playSound(
            null,
            source.getBlockPos(),
            SoundEvents.ENDERMAN_TELEPORT,
            SoundSource.BLOCKS,
            1.2F,
            0.75F
        );

        int movedCount = 0;
        for (int index = 0; index < roots.size(); index++) {
            Entity root = roots.get(index);
            // Roots removed since they were collected are skipped and not counted.
            if (root.isRemoved()) {
                continue;
            }

            // The root keeps its offset from the source center. The horizontal part is scaled to
            // fit the destination radius minus 0.75 (at least 0.5): an offset of 6 into a radius-4
            // destination is cut to 3.25 in the same direction, with height unchanged.
            Vec3 offset = root.position().subtract(sourcePoint);
            double horizontalOffset = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
            double maxTargetOffset = Math.max(0.5D, resolved.center().getRadius() - 0.75D);
            if (horizontalOffset > maxTargetOffset) {
                double scale = maxTargetOffset / horizontalOffset;
                offset = new Vec3(offset.x * scale, offset.y, offset.z * scale);
            }
            Vec3 preferred = destinationPoint.add(offset);
            // The root's index is passed on so that different roots try their sample spots in a
            // different order.
            Vec3 destination = findSafeDestination(resolved.level(), root, preferred, resolved.center().getBlockPos(), index);
            // Velocity and fall distance are cleared on arrival so no momentum or pending fall
            // damage carries over; yaw and pitch are kept.
            DimensionTransition transition = new DimensionTransition(
                resolved.level(),
                destination,
                Vec3.ZERO,
                root.getYRot(),
                root.getXRot(),
                moved -> {
                    moved.setDeltaMovement(Vec3.ZERO);
                    moved.resetFallDistance();
                }
            );
            // The tree is counted only when changeDimension returns an entity.
            int treeSize = entityTreeSize(root);
            if (root.changeDimension(transition) != null) {
                movedCount += treeSize;
            }
        }

        resolved.level().sendParticles(
            ParticleTypes.REVERSE_PORTAL,
            destinationPoint.x,
            destinationPoint.y + 0.8D,
            destinationPoint.z,
            70,
            Math.max(0.5D, resolved.center().getRadius() * 0.35D),
            0.8D,
            Math.max(0.5D, resolved.center().getRadius() * 0.35D),
            0.15D
        );
        resolved.level().playSound(
            null,
            resolved.center().getBlockPos(),
            SoundEvents.ENDERMAN_TELEPORT,
            SoundSource.BLOCKS,
            1.2F,
            1.25F
        );
        // Reports the count actually moved, with the full qi and energy charged for all roots.
        activator.displayClientMessage(Component.translatable(
            "message.immortal_cultivation_mod.teleport.complete",
            movedCount,
            qiCost,
            energyCost
        ), true);
        return true;
    }

    private static List<Entity> collectTeleportRoots(ServerLevel level, MagicCenterBlockEntity center) {
        double radius = center.getRadius();
        Vec3 centerPoint = center.centerPoint();
        // A square prism used as a coarse filter; isInsideTeleportArea then applies the exact
        // cylinder test.
        AABB bounds = new AABB(
            centerPoint.x - radius,
            centerPoint.y - TELEPORT_HEIGHT_LIMIT,
            centerPoint.z - radius,
            centerPoint.x + radius,
            centerPoint.y + TELEPORT_HEIGHT_LIMIT,
            centerPoint.z + radius
        );

        // The identity set removes duplicates: a rider and its mount, or a part and its owner,
        // resolve to the same root.
        Set<Entity> roots = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entity entity : level.getEntities((Entity) null, bounds, candidate ->
            candidate.isAlive()
                && isInsideTeleportArea(center, candidate)
                && !(candidate instanceof Player player && player.isSpectator()))) {
            // A part maps to its owner, then to its topmost vehicle. The tree is kept only if
            // every member and part is inside, so a horse half outside also holds back its rider.
            Entity root = resolveMultipartParent(entity).getRootVehicle();
            if (isTeleportTreeFullyInside(center, root)) {
                roots.add(root);
            }
        }
        return new ArrayList<>(roots);
    }

    private static Entity resolveMultipartParent(Entity entity) {
        Entity resolved = entity;
        // Loops in case a part's parent is itself a part.
        while (resolved instanceof PartEntity<?> part) {
            resolved = part.getParent();
        }
        return resolved;
    }

    private static boolean isTeleportTreeFullyInside(MagicCenterBlockEntity center, Entity root) {
        // Fails if any member is dead, a spectator or partly outside, or if any part of a
        // multipart member is null, dead or partly outside.
        return root != null && root.getSelfAndPassengers().allMatch(member -> {
            if (!member.isAlive()) {
                return false;
            }
            if (member instanceof Player player && player.isSpectator()) {
                return false;
            }
            if (!isInsideTeleportArea(center, member)) {
                return false;
            }
            if (member.isMultipartEntity() && member.getParts() != null) {
                for (PartEntity<?> part : member.getParts()) {
                    if (part == null || !part.isAlive() || !isInsideTeleportArea(center, part)) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    private static boolean isInsideTeleportArea(MagicCenterBlockEntity center, Entity entity) {
        if (center == null || entity == null) {
            return false;
        }
        Vec3 centerPoint = center.centerPoint();
        AABB box = entity.getBoundingBox();
        // The whole box must fit. The box corner farthest in x and z must lie within the radius:
        // with the center at 0,0, radius 3 and a box spanning 1.7 to 2.3 on both axes, 2.3² + 2.3²
        // = 10.58 > 9 means outside, even though the box middle is only 2.83 away.
        double farthestX = Math.max(Math.abs(box.minX - centerPoint.x), Math.abs(box.maxX - centerPoint.x));
        double farthestZ = Math.max(Math.abs(box.minZ - centerPoint.z), Math.abs(box.maxZ - centerPoint.z));
        double radius = center.getRadius();
        return box.minY >= centerPoint.y - TELEPORT_HEIGHT_LIMIT
            && box.maxY <= centerPoint.y + TELEPORT_HEIGHT_LIMIT
            && farthestX * farthestX + farthestZ * farthestZ <= radius * radius;
    }

    private static int entityTreeSize(Entity root) {
        // The stream count is clamped to int range.
        return (int) Math.min(Integer.MAX_VALUE, root.getSelfAndPassengers().count());
    }

    public static long energyCostPerEntity(MagicCenterBlockEntity center, BlockPos destinationPos) {
        // Distance runs from the source center point to the middle of the destination block,
        // rounded up: 123.4 blocks gives 124 × 10 = 1240 per entity before flags.
        long distanceBlocks = (long) Math.ceil(center.centerPoint().distanceTo(Vec3.atCenterOf(destinationPos)));
        return adjustedEnergyCost(center, saturatingMultiply(ENERGY_PER_BLOCK_PER_ENTITY, distanceBlocks));
    }

    private static long adjustedEnergyCost(MagicCenterBlockEntity center, long baseCost) {
        // Each ordinary formation flag multiplies by 1.5, each spirit-gathering flag by 0.75 and
        // each haste flag by 1.3. Ordinary flags are the formation total minus the other two,
        // never below 0. For example, 1240 with 4 flags, one of them spirit gathering and one
        // haste, gives 1240 × 2.25 × 0.75 × 1.3 = 2720.25, which rounds up to 2721.
        double cost = Math.max(0L, baseCost);
        int spiritGathering = center.countSpiritGatheringFlags();
        int haste = center.countHasteFlags();
        int ordinary = Math.max(0, center.countFormationFlags() - spiritGathering - haste);
        for (int i = 0; i < ordinary; i++) {
            cost *= 1.5D;
        }
        for (int i = 0; i < spiritGathering; i++) {
            cost *= 0.75D;
        }
        for (int i = 0; i < haste; i++) {
            cost *= 1.3D;
        }
        return cost >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.ceil(cost);
    }

    private static boolean hasAvailableTeleportEnergy(
        MagicCenterBlockEntity source,
        ServerPlayer activator,
        long requestedEnergy
    ) {
        // The center's own energy is tried first; only temporary centers may also count the
        // activator's inventory.
        long cost = Math.max(0L, requestedEnergy);
        if (source.hasTeleportEnergy(cost)) {
            return true;
        }
        if (!source.isTemporary()) {
            return false;
        }

        // Counts the center's energy plus its fuel slot, then adds stones slot by slot and stops
        // once the cost is met. An infinite spirit stone anywhere in the inventory always covers
        // it.
        long available = sourceAvailableEnergy(source);
        for (int slot = 0; slot < activator.getInventory().getContainerSize(); slot++) {
            ItemStack stack = activator.getInventory().getItem(slot);
            if (stack.is(ModItems.INFINITE_SPIRIT_STONE.get())) {
                return true;
            }
            int value = CenterFuelController.fuelValue(stack);
            if (value > 0) {
                available = saturatingAdd(available, saturatingMultiply(value, stack.getCount()));
                if (available >= cost) {
                    return true;
                }
            }
        }
        return available >= cost;
    }

    private static boolean consumeAvailableTeleportEnergy(
        MagicCenterBlockEntity source,
        ServerPlayer activator,
        long requestedEnergy
    ) {
        // Mirrors hasAvailableTeleportEnergy: the center is charged directly if it can pay.
        // Otherwise a temporary center pulls stones until it holds enough, then is charged.
        long cost = Math.max(0L, requestedEnergy);
        if (source.consumeTeleportEnergy(cost)) {
            return true;
        }
        if (!source.isTemporary() || !hasAvailableTeleportEnergy(source, activator, cost)) {
            return false;
        }

        // With an infinite spirit stone nothing is taken from the inventory, and true is returned
        // without charging the center.
        for (int slot = 0; slot < activator.getInventory().getContainerSize(); slot++) {
            if (activator.getInventory().getItem(slot).is(ModItems.INFINITE_SPIRIT_STONE.get())) {
                return true;
            }
        }
        // Tiers go cheapest first, with values 1, 10 and 100, so higher-value stones are used only
        // for what smaller ones could not cover.
        transferTemporaryFuelTier(source, activator, ModItems.SPIRIT_STONE.get(), 1, cost);
        transferTemporaryFuelTier(source, activator, ModItems.MEDIUM_SPIRIT_STONE.get(), 10, cost);
        transferTemporaryFuelTier(source, activator, ModItems.HIGH_SPIRIT_STONE.get(), 100, cost);
        activator.getInventory().setChanged();
        return source.consumeTeleportEnergy(cost);
    }

    private static void transferTemporaryFuelTier(
        MagicCenterBlockEntity source,
        ServerPlayer activator,
        Item stone,
        int value,
        long requestedEnergy
    ) {
        for (int slot = 0; slot < activator.getInventory().getContainerSize(); slot++) {
            // The shortfall is recomputed for every slot against energy plus the fuel slot, so
            // stones only fill the gap beyond what the center already holds.
            long missing = Math.max(0L, requestedEnergy - sourceAvailableEnergy(source));
            if (missing == 0L) {
                return;
            }
            ItemStack stack = activator.getInventory().getItem(slot);
            if (stack.is(stone)) {
                // Rounds up the number of stones: a shortfall of 25 with value-10 stones takes 1 +
                // 24/10 = 3 stones, adding 30 energy.
                long neededItems = 1L + (missing - 1L) / value;
                int consumed = (int) Math.min(stack.getCount(), neededItems);
                if (consumed > 0) {
                    stack.shrink(consumed);
                    source.addEnergy(saturatingMultiply(value, consumed));
                }
            }
        }
    }

    private static long sourceAvailableEnergy(MagicCenterBlockEntity source) {
        // Unburned fuel in slot 0 counts at its fuel value times its stack size.
        ItemStack storedFuel = source.getFuelSlot().getStackInSlot(0);
        int storedValue = CenterFuelController.fuelValue(storedFuel);
        return saturatingAdd(source.getEnergy(), saturatingMultiply(storedValue, storedFuel.getCount()));
    }

    private static void reject(
        MagicCenterBlockEntity center,
        ServerPlayer player,
        String translationKey,
        boolean automatic
    ) {
        // Automatic mode has no channel to cancel, so it only sends the message.
        if (automatic) {
            player.displayClientMessage(Component.translatable(translationKey), true);
        } else {
            cancel(center, player, translationKey);
        }
    }

    /**
     * Per-center memory: insideRoots holds the UUIDs of roots already handled and still present,
     * and nextAttemptTime is the game time before which automatic attempts wait.
     */
    private static final class AutomaticTeleportState {
        private final Set<UUID> insideRoots = new HashSet<>();
        private long nextAttemptTime;
    }

    private static AutomaticTeleportState automaticState(ServerLevel level, UUID centerId) {
        // Creates the level map and the center entry on first use.
        return AUTOMATIC_TELEPORT_STATES
            .computeIfAbsent(level, ignored -> new HashMap<>())
            .computeIfAbsent(centerId, ignored -> new AutomaticTeleportState());
    }

    private static void clearAutomaticState(ServerLevel level, UUID centerId) {
        Map<UUID, AutomaticTeleportState> states = AUTOMATIC_TELEPORT_STATES.get(level);
        if (states == null) {
            return;
        }
        states.remove(centerId);
        // The level's map is removed once it is empty, so no empty inner maps stay behind.
        if (states.isEmpty()) {
            AUTOMATIC_TELEPORT_STATES.remove(level);
        }
    }

    /**
     * Lets other code drop a center's automatic memory; it does nothing outside a server level.
     */
    public static void forgetAutomaticCenter(MagicCenterBlockEntity center) {
        if (center.getLevel() instanceof ServerLevel level) {
            clearAutomaticState(level, center.getCenterId());
        }
    }

    private static Vec3 findSafeDestination(
        ServerLevel level,
        Entity entity,
        Vec3 preferred,
        BlockPos centerPos,
        int index
    ) {
        // Search upward, in widening rings around the preferred point, for a spot without collisions and with solid footing
        for (int vertical = 0; vertical <= 5; vertical++) {
            for (int ring = 0; ring <= 4; ring++) {
                // Ring r has 8r samples r blocks out, so each height tries 1 + 8 + 16 + 24 + 32 =
                // 81 spots, and 6 heights try 486.
                int samples = ring == 0 ? 1 : ring * 8;
                for (int sample = 0; sample < samples; sample++) {
                    // index × 0.37 shifts the start angle by part of a step: with 8 samples (45°
                    // apart), root 1 is turned about 16.7°, so roots do not all try the same spot
                    // first.
                    double angle = samples == 1 ? 0.0D : Math.PI * 2.0D * (sample + index * 0.37D) / samples;
                    Vec3 candidate = preferred.add(Math.cos(angle) * ring, vertical, Math.sin(angle) * ring);
                    BlockPos candidatePos = BlockPos.containing(candidate);
                    if (!level.getWorldBorder().isWithinBounds(candidatePos)) {
                        continue;
                    }
                    // Loads the chunk before blocks and collisions are read there.
                    level.getChunkAt(candidatePos);
                    AABB movedBox = entity.getBoundingBox().move(candidate.subtract(entity.position()));
                    BlockState below = level.getBlockState(candidatePos.below());
                    // A spot is accepted only if the moved box collides with nothing and either
                    // the entity has no gravity or the block below has a sturdy top face.
                    if (level.noCollision(entity, movedBox)
                        && (entity.isNoGravity() || below.isFaceSturdy(level, candidatePos.below(), Direction.UP))) {
                        return candidate;
                    }
                }
            }
        }
        // If every sample fails, the entity goes to one block above the center block, with no
        // collision check.
        return Vec3.atBottomCenterOf(centerPos.above());
    }

    private static void cancel(MagicCenterBlockEntity center, ServerPlayer player, String translationKey) {
        // Cancelling clears the channel first, then plays the deactivate sound and smoke at the
        // player before the message.
        center.clearTeleportChannel();
        if (center.getLevel() instanceof ServerLevel level) {
            level.playSound(null, center.getBlockPos(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.8F, 0.8F);
            level.sendParticles(
                ParticleTypes.SMOKE,
                player.getX(),
                player.getY() + 1.0D,
                player.getZ(),
                12,
                0.35D,
                0.45D,
                0.35D,
                0.015D
            );
        }
        player.displayClientMessage(Component.translatable(translationKey), true);
    }

    private static long saturatingMultiply(long left, long right) {
        // Any non-positive operand gives 0 rather than a negative product, so
        // saturatingMultiply(10, -5) is 0; overflow clamps to Long.MAX_VALUE.
        if (left <= 0L || right <= 0L) {
            return 0L;
        }
        if (left > Long.MAX_VALUE / right) {
            return Long.MAX_VALUE;
        }
        return left * right;
    }

    private static long saturatingAdd(long left, long right) {
        // Negative inputs count as 0, and a sum that would overflow clamps to Long.MAX_VALUE.
        long safeLeft = Math.max(0L, left);
        long safeRight = Math.max(0L, right);
        if (safeLeft > Long.MAX_VALUE - safeRight) {
            return Long.MAX_VALUE;
        }
        return safeLeft + safeRight;
    }
}
