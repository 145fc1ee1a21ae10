/*
 * Finds and performs a short blink along the player's view for a talisman. findDestination starts
 * at the farthest unobstructed point of the view ray and steps back half a block at a time. At
 * each step it tests nearby blocks for a standable spot the forcefield allows. teleport re-checks
 * that spot, moves the player with particles and sounds, and renews a disorder stack count and
 * expiry that shorten later reaches. Failed attempts charge up to 20 qi.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class VoidEscapeTalismanLogic {
    /**
     * Persistent-data keys: the game tick when disorder ends, and the stack count, which is read
     * as 1 to 3.
     */
    private static final String DISORDER_UNTIL = "immortal_cultivation_mod:void_escape_disorder_until";
    private static final String DISORDER_STACKS = "immortal_cultivation_mod:void_escape_disorder_stacks";
    /**
     * Upper limit of qi taken on a failed blink.
     */
    private static final int FAILURE_QI_COST = 20;
    /**
     * Disorder window length; each successful blink renews it.
     */
    private static final int DISORDER_TICKS = 100;
    private static final double MIN_DISTANCE = 12.0;
    private static final double MAX_DISTANCE = 20.0;
    private static final DustParticleOptions SPACE_DUST =
            new DustParticleOptions(new Vector3f(0.62F, 0.96F, 1.0F), 0.72F);

    private VoidEscapeTalismanLogic() {
    }

    @Nullable
    public static BlockPos findDestination(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        // Each active disorder stack shortens the reach by three blocks, down to the minimum.
        int stacks = now < player.getPersistentData().getLong(DISORDER_UNTIL)
                ? Mth.clamp(player.getPersistentData().getInt(DISORDER_STACKS), 1, 3) : 0;
        // For example, one stack gives a reach of 17, while three stacks would give 11 and are
        // raised to 12.
        double maximum = Math.max(MIN_DISTANCE, MAX_DISTANCE - stacks * 3.0);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 requestedEnd = eye.add(look.scale(maximum));
        // Fluids count as obstructions here too, so a water or lava surface ends the clean
        // stretch.
        BlockHitResult obstruction = level.clip(new ClipContext(eye, requestedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        // On a hit, the search starts 0.85 short of the hit point but never below 1; a hit at 10
        // blocks starts it at 9.15.
        double cleanDistance = obstruction.getType() == HitResult.Type.MISS
                ? maximum : Math.max(1.0, eye.distanceTo(obstruction.getLocation()) - 0.85);
        // Walks back toward the player in 0.5 steps and returns the first acceptable block, so the
        // farthest reachable spot wins.
        for (double distance = cleanDistance; distance >= 1.0; distance -= 0.5) {
            Vec3 point = eye.add(look.scale(distance));
            // The base block is taken 0.85 below the ray point, roughly where feet would be under
            // eye height.
            BlockPos base = BlockPos.containing(point.x, point.y - 0.85, point.z);
            for (BlockPos candidate : nearbyCandidates(base)) {
                Vec3 feet = Vec3.atBottomCenterOf(candidate);
                // The forcefield route is checked from the player's current position to the
                // candidate's feet.
                if (isSafe(level, candidate)
                        && !CenterEffectSupport.isForcefieldRouteBlocked(player, player.position(), feet)) {
                    return candidate.immutable();
                }
            }
        }
        return null;
    }

    /**
     * Returns the 3×7×3 block neighbourhood, 63 positions, nearest to the base first. The sort is
     * stable and the loop starts at +3, so on equal distance the higher block wins: one above
     * beats one below.
     */
    private static List<BlockPos> nearbyCandidates(BlockPos base) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int vertical = 3; vertical >= -3; vertical--) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    candidates.add(base.offset(x, vertical, z));
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(base)));
        return candidates;
    }

    /**
     * Feet must be inside the border and not within two blocks of the build limits. Feet and head
     * need no collision and no fluid, and the floor needs collision and no lava; a waterlogged
     * floor is allowed.
     */
    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        if (!level.getWorldBorder().isWithinBounds(feet)
                || feet.getY() <= level.getMinBuildHeight() + 1
                || feet.getY() >= level.getMaxBuildHeight() - 2) {
            return false;
        }
        BlockPos head = feet.above();
        BlockPos floor = feet.below();
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(head);
        BlockState floorState = level.getBlockState(floor);
        return feetState.getCollisionShape(level, feet).isEmpty()
                && headState.getCollisionShape(level, head).isEmpty()
                && !floorState.getCollisionShape(level, floor).isEmpty()
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(head).isEmpty()
                && !level.getFluidState(floor).is(FluidTags.LAVA);
    }

    public static void consumeFailureQi(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Takes up to 20 and never more than is held; qi of 7 costs 7, and zero or negative qi
        // costs nothing and skips the sync, though the message is still shown.
        int spent = Math.min(FAILURE_QI_COST, Math.max(0, data.qi()));
        if (spent > 0) {
            ModAttachments.setData(player, data.withQi(data.qi() - spent));
            ServerEvents.syncPlayerData(player);
        }
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.talisman.void_escape.no_destination", spent), true);
    }

    public static boolean teleport(ServerLevel level, ServerPlayer player, @Nullable BlockPos destination) {
        // The spot is validated again here, so a destination found earlier must still be safe and
        // unblocked at the moment of the jump.
        if (destination == null || !isSafe(level, destination)) {
            consumeFailureQi(player);
            return false;
        }
        Vec3 target = Vec3.atBottomCenterOf(destination);
        if (CenterEffectSupport.isForcefieldRouteBlocked(player, player.position(), target)) {
            consumeFailureQi(player);
            return false;
        }
        Vec3 origin = player.position();
        emitFoldedSilhouette(level, origin, player.getBbWidth(), player.getBbHeight());
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.42F, 1.55F);
        // Keeps the view rotation; fall distance is reset and 35% of the momentum is kept, and
        // that is sent to the client.
        player.teleportTo(level, target.x, target.y, target.z, player.getYRot(), player.getXRot());
        player.resetFallDistance();
        player.setDeltaMovement(player.getDeltaMovement().scale(0.35));
        player.hurtMarked = true;
        emitFoldedSilhouette(level, target, player.getBbWidth(), player.getBbHeight());
        level.playSound(null, destination, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.52F, 1.72F);
        long now = level.getGameTime();
        // Within the window the count goes up by one, capped at 3; otherwise it restarts at 1. Two
        // blinks within 100 ticks therefore give 2 stacks and a reach of 14.
        boolean alreadyDisordered = now < player.getPersistentData().getLong(DISORDER_UNTIL);
        int stacks = alreadyDisordered
                ? Mth.clamp(player.getPersistentData().getInt(DISORDER_STACKS) + 1, 1, 3) : 1;
        player.getPersistentData().putInt(DISORDER_STACKS, stacks);
        player.getPersistentData().putLong(DISORDER_UNTIL, now + DISORDER_TICKS);
        return true;
    }

    /**
     * Runs every third age only. Three seams 120 degrees apart rotate 0.19 radians per age, each
     * with five points spiralling 0.72 radians upward, and the radius bulges from 0.58 at the ends
     * to 0.92 in the middle.
     */
    public static void emitPreparation(ServerLevel level, ServerPlayer player, int age) {
        if (age % 3 != 0) {
            return;
        }
        double phase = age * 0.19;
        for (int seam = 0; seam < 3; seam++) {
            double base = phase + seam * (float) (Math.PI * 2.0) / 3.0;
            for (int point = 0; point < 5; point++) {
                double t = point / 4.0;
                double angle = base + t * 0.72;
                double radius = 0.58 + Math.sin(t * Math.PI) * 0.34;
                level.sendParticles(SPACE_DUST, player.getX() + Math.cos(angle) * radius,
                        player.getY() + 0.24 + t * player.getBbHeight() * 0.74,
                        player.getZ() + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * Draws eight rings of five points up the player's height, each ring twisted 0.22 radians
     * further. The radius is widest at the middle layers, at 0.4675 of the width, and 0.3925 at
     * the top and bottom. Eight end-rod sparks are added at mid-height.
     */
    private static void emitFoldedSilhouette(ServerLevel level, Vec3 position,
                                             float width, float height) {
        for (int layer = 0; layer < 8; layer++) {
            double y = position.y + 0.1 + height * layer / 8.0;
            double radius = width * (0.48 - Math.abs(layer - 3.5) * 0.025);
            for (int side = 0; side < 5; side++) {
                double angle = (float) (Math.PI * 2.0) * side / 5.0 + layer * 0.22;
                level.sendParticles(SPACE_DUST, position.x + Math.cos(angle) * radius,
                        y, position.z + Math.sin(angle) * radius,
                        1, 0.015, 0.02, 0.015, 0.006);
            }
        }
        level.sendParticles(ParticleTypes.END_ROD, position.x, position.y + height * 0.5, position.z,
                8, width * 0.30, height * 0.35, width * 0.30, 0.01);
    }
}
