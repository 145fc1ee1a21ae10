/*
 * Connects game events to the sect protection and wakes guardians near disturbed blocks. Guardian
 * loads re-link keyed guardians, and a once-per-second player tick lets sects spawn their
 * guardian. Block placements record exemptions. Breaking, left-clicking and explosions are blocked
 * inside locked sects, and right-clicking treasure-like blocks wakes guardians without blocking
 * the interaction. Left-clicks and breaks outside protection still wake any guardian within a
 * fixed radius.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class VaultGuardianEvents {
    private static final double WAKE_RADIUS = 24.0D;

    private VaultGuardianEvents() {
    }

    /**
     * Runs at lowest priority and ignores cancelled joins, so only guardians that actually enter
     * the level are registered; unkeyed guardians are left for ensureGuardian to adopt.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGuardianLoaded(EntityJoinLevelEvent event) {
        if (!event.isCanceled()
                && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof VaultGuardianEntity guardian
                && !guardian.getSmallSectInstanceKey().isEmpty()) {
            SmallSectProtection.registerGuardian(level, guardian);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks of the player's own tick count, server side only.
        if (event.getEntity() instanceof ServerPlayer player
                && player.tickCount % 20 == 0) {
            SmallSectProtection.ensureGuardianNear(player);
        }
    }

    /** Records blocks placed inside a locked sect so they are exempt from protection. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Lowest priority together with the cancel check means only placements that really happen
        // are recorded.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiPlace) {
            // Multi-block placements record every replaced position.
            multiPlace.getReplacedBlockSnapshots().forEach(snapshot ->
                    SmallSectProtection.recordPlacedBlock(level, snapshot.getPos()));
        } else {
            SmallSectProtection.recordPlacedBlock(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        // A treasure interaction wakes the sect's linked guardians when it is locked, plus every
        // guardian within the wake radius, whether or not the block is in a sect. The interaction
        // itself is not cancelled.
        if (isProtectedTreasure(level, pos, state)) {
            SmallSectProtection.awakenForInteraction(level, pos, player);
            awakenNearby(level, pos, player);
        }
    }

    /** Creative-mode instant breaking and survival mining both begin here. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Cancelling the left click stops mining from starting. An unprotected block still wakes
        // nearby guardians.
        if (SmallSectProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
            return;
        }
        awakenNearby(level, event.getPos(), player);
    }

    /** Cancels breaking of protected sect blocks; otherwise awakens nearby guardians. */
    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // The same check is repeated on the break itself, so a break that reaches this event is
        // still cancelled.
        if (SmallSectProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
            return;
        }
        awakenNearby(level, event.getPos(), player);
    }

    /** Keeps explosions from destroying protected sect blocks. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Locked sect blocks are removed from the blast list, so the rest of the explosion
            // proceeds; each check may also spawn a guardian.
            event.getAffectedBlocks().removeIf(pos ->
                    SmallSectProtection.isLocked(level, pos));
        }
    }

    /**
     * Wakes every living vault guardian, sect-linked or not, in a box reaching 24 blocks
     * horizontally and 10 vertically beyond the center block, and returns how many were woken.
     */
    public static int awakenNearby(ServerLevel level, BlockPos center, ServerPlayer intruder) {
        AABB area = new AABB(center).inflate(WAKE_RADIUS, 10.0D, WAKE_RADIUS);
        int awakened = 0;
        for (VaultGuardianEntity guardian : level.getEntitiesOfClass(
                VaultGuardianEntity.class, area, LivingEntity::isAlive)) {
            guardian.activateAgainst(intruder);
            awakened++;
        }
        return awakened;
    }

    /**
     * Any block whose block entity is a container counts. Otherwise the block's registry path is
     * matched by substring, so any id containing a listed word, such as "trapped_chest", also
     * counts.
     */
    private static boolean isProtectedTreasure(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.getBlockEntity(pos) instanceof Container) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) {
            return false;
        }
        String path = id.getPath();
        return path.contains("chest")
                || path.contains("cabinet")
                || path.contains("vault")
                || path.contains("treasure")
                || path.contains("relic")
                || path.contains("pedestal")
                || path.contains("seal")
                || path.contains("stele")
                || path.contains("ding");
    }
}
