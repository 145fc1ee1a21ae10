/*
 * Turns nearby magic formation centers into combat input for a PathfinderMob: where the nearest
 * friendly refuge is, whether a formation calls for a response, how good a standing point is, and
 * striking hostile formation blocks. Each public method reads the same filtered center list from
 * visibleCenters. That list is cached per mob per game tick, so several queries in one tick share
 * one scan and one set of raycasts. Repeated strikes on a formation block are counted in the mob's
 * cultivation profile tag, which is how hits spread over separate calls can add up to breaking it.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class NpcBattlefield {
    /**
     * Holds the game time the center list was built at, so a cached list is reused only within
     * that same tick.
     */
    private record Snapshot(long at, List<MagicCenterBlockEntity> centers) { }
    /**
     * Weak keys let the map drop a mob's snapshot once the mob is no longer referenced elsewhere.
     */
    private static final Map<PathfinderMob, Snapshot> CACHE = new WeakHashMap<>();

    private NpcBattlefield() { }

    /**
     * Ray from the eyes to the block center, using collider shapes and ignoring fluids. A miss
     * counts as visible, and so does a first hit on the target block itself, so the block does not
     * hide itself.
     */
    static boolean visible(PathfinderMob npc, BlockPos pos) {
        HitResult hit = npc.level().clip(new ClipContext(npc.getEyePosition(), Vec3.atCenterOf(pos),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        return hit.getType() == HitResult.Type.MISS
                || ((BlockHitResult) hit).getBlockPos().equals(pos);
    }

    private static List<MagicCenterBlockEntity> visibleCenters(PathfinderMob npc) {
        long now = npc.level().getGameTime();
        Snapshot cached = CACHE.get(npc);
        // A snapshot from an earlier tick is rebuilt, so centers that activate, move out of sight
        // or deactivate show up on the next tick.
        if (cached != null && cached.at() == now) return cached.centers();
        List<MagicCenterBlockEntity> centers = MagicCenterBlockEntity
                .getLoadedCentersNear(npc.level(), npc.blockPosition(), 24).stream()
                .filter(center -> center.isActive()
                        && Math.abs(center.getBlockPos().getY() - npc.getY()) < 12.0D
                        && visible(npc, center.getBlockPos()))
                .toList();
        CACHE.put(npc, new Snapshot(now, centers));
        return centers;
    }

    private static boolean refuge(PathfinderMob npc, MagicCenterBlockEntity center) {
        return center.getCenterTypeId().equals(MagicCenterTypeRegistry.SANCTUARY)
                && CenterTargetPolicy.receivesBeneficialEffect(center, npc);
    }

    /**
     * A center must both affect this mob harmfully and be one of these five types. A harmful
     * center of any other type is not treated as hostile.
     */
    private static boolean hostile(PathfinderMob npc, MagicCenterBlockEntity center) {
        ResourceLocation type = center.getCenterTypeId();
        return CenterTargetPolicy.receivesHarmfulEffect(center, npc) && (
                type.equals(MagicCenterTypeRegistry.SCORCHING)
                        || type.equals(MagicCenterTypeRegistry.FROST)
                        || type.equals(MagicCenterTypeRegistry.DECAY)
                        || type.equals(MagicCenterTypeRegistry.THUNDER)
                        || type.equals(MagicCenterTypeRegistry.INVERTED)
        );
    }

    /**
     * Picks the nearest sanctuary by squared block distance and returns the point standing on top
     * of the center block. Returns null when none is visible.
     */
    static Vec3 refuge(PathfinderMob npc) {
        return visibleCenters(npc).stream()
                .filter(center -> refuge(npc, center))
                .min(Comparator.comparingDouble(
                        center -> center.getBlockPos().distSqr(npc.blockPosition())))
                .map(center -> Vec3.atBottomCenterOf(center.getBlockPos().above())).orElse(null);
    }

    /**
     * Returns on the first center that qualifies. A refuge qualifies only below 60% health. A
     * hostile center qualifies when the target is within radius + 3, e.g. radius 5 and the target
     * 7.5 blocks away.
     */
    static boolean needsFormationResponse(PathfinderMob npc, LivingEntity target) {
        for (MagicCenterBlockEntity center : visibleCenters(npc)) {
            if (refuge(npc, center) && npc.getHealth() < npc.getMaxHealth() * 0.6F) return true;
            if (hostile(npc, center) && Vec3.atCenterOf(center.getBlockPos())
                    .distanceTo(target.position()) < center.getRadius() + 3) return true;
        }
        return false;
    }

    /**
     * Each center within radius + 2 of the point adds 26 for a refuge, -100 for a hostile center
     * and -20 for any other. Visible allies within 16 blocks then add -18 when closer than 2 and 5
     * when closer than 9. A point inside a hostile center with one ally 4 blocks away scores -100
     * + 5 = -95.
     */
    static double positionUtility(PathfinderMob npc, Vec3 point) {
        double utility = 0.0D;
        for (MagicCenterBlockEntity center : visibleCenters(npc)) {
            double distance = Vec3.atCenterOf(center.getBlockPos()).distanceTo(point);
            if (distance <= center.getRadius() + 2.0D) {
                utility += refuge(npc, center) ? 26.0D : hostile(npc, center) ? -100.0D : -20.0D;
            }
        }
        for (PathfinderMob ally : npc.level().getEntitiesOfClass(PathfinderMob.class,
                npc.getBoundingBox().inflate(16.0D), entity -> entity != npc && entity.isAlive()
                        && npc.hasLineOfSight(entity) && NpcProfile.areCombatAllies(npc, entity))) {
            double distance = point.distanceTo(ally.position());
            utility += distance < 2.0D ? -18.0D : distance < 9.0D ? 5.0D : 0.0D;
        }
        return utility;
    }

    /**
     * Does nothing while sparring, off the server, or with mob griefing off.
     */
    static boolean breakHostileCore(PathfinderMob npc, LivingEntity target) {
        if (NpcProfile.isSparring(npc)
                || !(npc.level() instanceof ServerLevel level)
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return false;
        for (MagicCenterBlockEntity center : visibleCenters(npc)) {
            if (!hostile(npc, center)) continue;
            // Scans a 7x3x7 box around the mob. A block counts only if it is a magic circle block
            // within radius + 2 of the hostile center, within 3.5 of the eyes, and visible.
            for (BlockPos pos : BlockPos.betweenClosed(
                    npc.blockPosition().offset(-3, -1, -3), npc.blockPosition().offset(3, 1, 3))) {
                if (!(level.getBlockState(pos).getBlock() instanceof MagicCircleBlock)
                        || pos.distSqr(center.getBlockPos())
                        > (center.getRadius() + 2) * (center.getRadius() + 2)
                        || Vec3.atCenterOf(pos).distanceTo(npc.getEyePosition()) > 3.5D
                        || !visible(npc, pos)) continue;
                CompoundTag profile = NpcProfile.cultivationProfile(npc);
                long now = level.getGameTime();
                long key = pos.asLong();
                // The count continues only for the same block struck within 80 ticks of the last
                // strike; otherwise it restarts at 1. Strikes at ticks 0, 30 and 60 reach 3, but a
                // strike at tick 100 after one at tick 0 starts over.
                int strikes = profile.getLong("FormationStrikePos") == key
                        && now - profile.getLong("FormationStrikeAt") < 80L
                        ? profile.getInt("FormationStrikes") + 1 : 1;
                profile.putLong("FormationStrikePos", key);
                profile.putLong("FormationStrikeAt", now);
                profile.putInt("FormationStrikes", strikes);
                npc.swing(InteractionHand.MAIN_HAND, true);
                // Plays the block-break effect for this block's state as feedback for each strike,
                // whether or not the block breaks.
                level.levelEvent(2001, pos, Block.getId(level.getBlockState(pos)));
                if (strikes >= 3) {
                    // The count resets before breaking, so the next block starts from zero.
                    profile.putInt("FormationStrikes", 0);
                    BeastMoveBlockBreaker.breakBox(level, npc, new AABB(pos),
                            npc.getEyePosition(), 1, 8.0F);
                }
                // Only one block is struck per call, the first that qualifies.
                return true;
            }
        }
        return false;
    }
}
