/*
 * Bridges local input to ship entities on the client: after register() adds three listeners to the
 * NeoForge event bus, each tick decides which ship (if any) the player controls, then forwards
 * pilot keys, scroll-based speed changes, clicks on ship blocks and held-attack mining to the
 * server as packets. Control comes either from riding a ship or from a helm handshake: a clicked
 * helm starts a short pending request, handlePilotState confirms or rejects it, and a missing ship
 * entity eventually clears it. All state is static and shared between the handlers. A short floor
 * hold also pins the player to a given height for a few ticks.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.network.LingzhouPayloads;
import com.mojang.logging.LogUtils;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class LingzhouClientEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Guards register() so repeated calls never add the listeners twice.
     */
    private static boolean registered;
    private static boolean piloting;
    private static CameraType previousCamera;
    /**
     * Ship id taken from a helm click or a server handshake; -1 means none.
     */
    private static int serverPilotShipId = -1;
    /**
     * Ship the server reported as not piloted; riding a ship with this id does not count as
     * control until the player dismounts, which resets it to -1.
     */
    private static int rejectedPilotShipId = -1;
    private static boolean serverPilotConfirmed;
    /**
     * Ticks an unconfirmed helm request still counts as control; a helm click sets it to 60.
     */
    private static int pendingPilotTicks;
    /**
     * Ticks a confirmed ship entity has been absent on the client; past 100 the helm is cleared.
     */
    private static int missingConfirmedShipTicks;
    private static int miningShipId = -1;
    private static BlockPos miningBlock;
    private static int miningTicks;
    /**
     * Breaking stage 0 to 9 for the block being mined, or -1 when nothing is mined.
     */
    private static int miningStage = -1;
    /**
     * Remaining ticks of the floor hold started by stabilizeSupportedPlayer.
     */
    private static int supportedTicks;
    private static double supportedFloorY;

    /**
     * Fractional scroll carried between events so small deltas add up to whole speed steps.
     */
    private static double speedScrollAccumulator;

    /**
     * Largest step count sent in one speed packet.
     */
    private static final int SPEED_STEPS_PER_PACKET = 8;

    /**
     * Caps one scroll event at 64 steps, so it sends at most 8 packets.
     */
    private static final int MAX_SPEED_STEPS_PER_EVENT = SPEED_STEPS_PER_PACKET * 8;

    private LingzhouClientEvents() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(LingzhouClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(LingzhouClientEvents::onInteractionKey);
        NeoForge.EVENT_BUS.addListener(LingzhouClientEvents::onMouseScrolling);
        LOGGER.debug("[LingzhouDebug] client input bridge registered");
    }

    /**
     * Turns scroll into whole speed steps for the helm ship. Example: deltas 0.4, 0.4, 0.4 leave
     * the accumulator at 0.4, 0.8, then 1.2, which sends one step and keeps 0.2; a delta of 20
     * sends packets of 8, 8 and 4.
     */
    private static void onMouseScrolling(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        LingzhouShipEntity ship = helmControlledShip(minecraft);
        double delta = event.getScrollDeltaY();
        if (ship == null || minecraft.getConnection() == null
                || minecraft.screen != null || delta == 0.0) {
            // Any partial scroll is dropped when there is no helm ship, a screen is open or
            // nothing scrolled.
            speedScrollAccumulator = 0.0;
            return;
        }
        // Cancelled so the scroll only changes ship speed and is not also used by vanilla, such as
        // for hotbar selection.
        event.setCanceled(true);
        speedScrollAccumulator += delta;
        int accumulatedSteps = (int) speedScrollAccumulator;
        if (accumulatedSteps == 0) {
            return;
        }
        // The int cast truncates toward zero, so the kept remainder stays between -1 and 1 with
        // the same sign.
        speedScrollAccumulator -= accumulatedSteps;
        int remaining = Mth.clamp(accumulatedSteps,
                -MAX_SPEED_STEPS_PER_EVENT, MAX_SPEED_STEPS_PER_EVENT);
        while (remaining != 0) {
            int packetSteps = Mth.clamp(remaining,
                    -SPEED_STEPS_PER_PACKET, SPEED_STEPS_PER_PACKET);
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundAdjustShipSpeed(
                    ship.getId(), packetSteps));
            remaining -= packetSteps;
        }
    }

    /**
     * Read-only form of resolveControlledShip: a ridden ship wins unless it was rejected;
     * otherwise the handshake ship counts only if confirmed or still pending and its entity is
     * loaded.
     */
    private static LingzhouShipEntity helmControlledShip(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            return null;
        }
        if (minecraft.player.getVehicle() instanceof LingzhouShipEntity mounted
                && mounted.getId() != rejectedPilotShipId) {
            return mounted;
        }
        if (serverPilotShipId >= 0 && (serverPilotConfirmed || pendingPilotTicks > 0)
                && minecraft.level.getEntity(serverPilotShipId) instanceof LingzhouShipEntity acknowledged) {
            return acknowledged;
        }
        return null;
    }

    public static boolean isUsingHelm() {
        return helmControlledShip(Minecraft.getInstance()) != null;
    }

    /**
     * An active report adopts the ship and clears any rejection. An inactive report applies only
     * when it names the current ship or a negative id, and marks that id as rejected; an inactive
     * report for another ship leaves state unchanged.
     */
    public static void handlePilotState(int shipId, boolean active) {
        if (active) {
            serverPilotShipId = shipId;
            rejectedPilotShipId = -1;
            serverPilotConfirmed = true;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
        } else if (shipId < 0 || serverPilotShipId == shipId) {
            rejectedPilotShipId = shipId;
            serverPilotShipId = -1;
            serverPilotConfirmed = false;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
        }
        LOGGER.info(
                "[LingzhouDebug] client pilot handshake ship={} active={}",
                shipId,
                active);
    }

    /**
     * Handles use and attack clicks only when the look ray hits a ship block nearer than vanilla's
     * own target.
     */
    private static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() && !event.isAttack()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || minecraft.getConnection() == null || minecraft.screen != null) {
            return;
        }
        VirtualTarget target = findVirtualTarget(minecraft);
        if (target == null) {
            return;
        }
        // The off hand acts only for a use with an empty main hand and a non-empty off hand;
        // everything else acts with the main hand.
        InteractionHand actingHand = event.isUseItem()
                && minecraft.player.getMainHandItem().isEmpty()
                && !minecraft.player.getOffhandItem().isEmpty()
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Cancelled so vanilla never acts on the ship hit, and only the acting hand swings and
        // proceeds. Cancelling the main-hand use ends vanilla's hand loop, so an off-hand action
        // is carried out from the main-hand event.
        event.setCanceled(true);
        event.setSwingHand(event.getHand() == actingHand);
        ThoughtInputGuard.handled(event);
        // The event fires per hand. A non-acting off-hand event stops here, while a main-hand
        // event whose acting hand is the off hand swings the off hand itself and carries on.
        if (event.getHand() != actingHand) {
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                return;
            }
            minecraft.player.swing(actingHand);
        }
        // Attack clicks are only cancelled here; breaking ship blocks is driven by
        // tickVirtualMining while attack is held.
        if (event.isAttack()) {
            return;
        }
        // Clicking a helm starts a 60-tick pending request so helm control begins before the
        // server confirms.
        if (target.ship().blockAt(target.hit().localPos()) != null
                && target.ship().blockAt(target.hit().localPos()).state()
                .is(ModBlocks.LINGZHOU_HELM.get())) {
            serverPilotShipId = target.ship().getId();
            serverPilotConfirmed = false;
            pendingPilotTicks = 60;
            missingConfirmedShipTicks = 0;
            LOGGER.info("[LingzhouDebug] client requested helm ship={}",
                    serverPilotShipId);
        }
        // Every use on a ship block is sent, helm or not, with the acting hand as its ordinal.
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipInteraction(
                target.ship().getId(), false, actingHand.ordinal()));
    }

    /**
     * resolveControlledShip runs first because it updates the handshake state that the floor hold,
     * mining and pilot input depend on this tick.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LingzhouShipEntity controlledShip = resolveControlledShip(minecraft);
        boolean nowPiloting = controlledShip != null;
        tickSupportedPlayer(minecraft, nowPiloting);
        tickVirtualMining(minecraft, nowPiloting);
        if (nowPiloting) {
            // The camera is saved and switched only on the tick piloting begins, so later manual
            // camera changes are not overwritten each tick.
            if (!piloting) {
                previousCamera = minecraft.options.getCameraType();
                minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            boolean descend = minecraft.options.keyShift.isDown();
            // Shift with sprint means exit; descend is sent only when exit is not, so the two
            // flags are never both true.
            boolean exit = descend && minecraft.options.keySprint.isDown();
            if (minecraft.player.tickCount % 20 == 0) {
                LOGGER.debug(
                        "[LingzhouDebug] client input ship={} vehicle={} confirmed={} F={} B={} L={} R={} U={} D={}",
                        controlledShip.getId(),
                        minecraft.player.getVehicle() == controlledShip,
                        serverPilotConfirmed,
                        minecraft.options.keyUp.isDown(),
                        minecraft.options.keyDown.isDown(),
                        minecraft.options.keyLeft.isDown(),
                        minecraft.options.keyRight.isDown(),
                        minecraft.options.keyJump.isDown(),
                        descend && !exit);
            }
            // Pilot input is sent every tick while piloting, including ticks with no keys held.
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundPilotInput(
                    controlledShip.getId(),
                    minecraft.options.keyUp.isDown(),
                    minecraft.options.keyDown.isDown(),
                    minecraft.options.keyLeft.isDown(),
                    minecraft.options.keyRight.isDown(),
                    minecraft.options.keyJump.isDown(),
                    descend && !exit,
                    exit));
        } else if (piloting && previousCamera != null) {
            minecraft.options.setCameraType(previousCamera);
            previousCamera = null;
        }
        piloting = nowPiloting;
    }

    private static LingzhouShipEntity resolveControlledShip(Minecraft minecraft) {
        // With no player or level, the whole handshake state is reset.
        if (minecraft.player == null || minecraft.level == null) {
            serverPilotShipId = -1;
            rejectedPilotShipId = -1;
            serverPilotConfirmed = false;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
            return null;
        }
        // Riding a non-rejected ship counts as confirmed control and cancels any pending or
        // missing-ship count.
        if (minecraft.player.getVehicle() instanceof LingzhouShipEntity mounted) {
            if (mounted.getId() == rejectedPilotShipId) {
                return null;
            }
            serverPilotShipId = mounted.getId();
            serverPilotConfirmed = true;
            pendingPilotTicks = 0;
            missingConfirmedShipTicks = 0;
            return mounted;
        }
        // Not riding anything clears the rejection, so the same ship can be piloted again after
        // remounting.
        rejectedPilotShipId = -1;
        if (serverPilotShipId >= 0
                && minecraft.level.getEntity(serverPilotShipId) instanceof LingzhouShipEntity acknowledged) {
            missingConfirmedShipTicks = 0;
            // The pending countdown keeps running while the requested ship is visible.
            if (!serverPilotConfirmed && pendingPilotTicks > 0) {
                pendingPilotTicks--;
            }
            return acknowledged;
        }
        // An unconfirmed request with no ship entity expires once its countdown reaches zero.
        if (!serverPilotConfirmed) {
            if (pendingPilotTicks > 0) {
                pendingPilotTicks--;
            }
            if (pendingPilotTicks <= 0) {
                serverPilotShipId = -1;
            }
        } else if (++missingConfirmedShipTicks > 100) {
            LOGGER.warn("[LingzhouDebug] acknowledged ship {} missing client-side; clearing helm",
                    serverPilotShipId);
            serverPilotShipId = -1;
            serverPilotConfirmed = false;
            missingConfirmedShipTicks = 0;
        }
        return null;
    }

    /**
     * Holds the local player at the given floor height for a few ticks.
     */
    public static void stabilizeSupportedPlayer(double floorY) {
        supportedFloorY = floorY;
        // Four ticks of hold; tickSupportedPlayer counts this down.
        supportedTicks = 4;
    }

    /**
     * While holding, snaps the player to the floor height and stops vertical motion; when skipped,
     * the counter still drops by one.
     */
    private static void tickSupportedPlayer(Minecraft minecraft, boolean nowPiloting) {
        if (supportedTicks <= 0 || minecraft.player == null || nowPiloting) {
            supportedTicks = Math.max(0, supportedTicks - 1);
            return;
        }
        // At least 1.25 blocks; with a step height of 0.6 the other term is 0.95, so 1.25 is used.
        double correctionLimit = Math.max(1.25, minecraft.player.maxUpStep() + 0.35);
        // Jumping, rising faster than 0.03 per tick or drifting past the limit ends the hold at
        // once.
        if (minecraft.options.keyJump.isDown()
                || minecraft.player.getDeltaMovement().y > 0.03
                || Math.abs(minecraft.player.getY() - supportedFloorY) > correctionLimit) {
            supportedTicks = 0;
            return;
        }
        if (Math.abs(minecraft.player.getY() - supportedFloorY) > 1.0E-5) {
            minecraft.player.setPos(
                    minecraft.player.getX(), supportedFloorY, minecraft.player.getZ());
        }
        Vec3 movement = minecraft.player.getDeltaMovement();
        // Clearing vertical motion and fall distance and setting on-ground keeps the held player
        // from falling or taking fall damage.
        minecraft.player.setDeltaMovement(movement.x, 0.0, movement.z);
        minecraft.player.setOnGround(true);
        minecraft.player.fallDistance = 0.0f;
        supportedTicks--;
    }

    /**
     * Mines the ship block under the crosshair while attack is held, sending a start packet each
     * tick and tracking a local breaking stage.
     */
    private static void tickVirtualMining(Minecraft minecraft, boolean nowPiloting) {
        if (nowPiloting || minecraft.player == null || minecraft.level == null
                || minecraft.getConnection() == null || minecraft.screen != null
                || !minecraft.options.keyAttack.isDown()) {
            stopMining();
            return;
        }
        VirtualTarget target = findVirtualTarget(minecraft);
        // Any tick without a mineable ship block sends a stop for the previous block.
        if (target == null || !target.ship().canMineVirtual(target.hit().localPos())) {
            stopMining();
            return;
        }
        BlockPos local = target.hit().localPos();
        // A new ship or block stops the old one and restarts the tick count.
        if (miningShipId != target.ship().getId() || miningBlock == null
                || !miningBlock.equals(local)) {
            stopMining();
            miningShipId = target.ship().getId();
            miningBlock = local.immutable();
            miningTicks = 0;
        }
        var hit = target.hit();
        var shipBlock = target.ship().blockAt(local);
        if (shipBlock == null) {
            stopMining();
            return;
        }
        BlockState state = shipBlock.state();
        // World block containing the hit point, used for destroy speed and sound.
        BlockPos effectPos = BlockPos.containing(hit.location());
        miningTicks++;
        float perTick = state.getDestroyProgress(
                minecraft.player, minecraft.level, effectPos);
        // Progress is per-tick speed times ticks held; creative mode counts as fully broken.
        float progress = minecraft.player.getAbilities().instabuild ? 1.0f : perTick * miningTicks;
        // Example: 0.05 per tick after 7 ticks gives 0.35 * 9 = 3.15, stage 3; after 20 ticks it
        // caps at 9. Zero speed keeps stage 0.
        miningStage = perTick <= 0.0f ? 0 : Mth.clamp((int) Math.floor(Math.min(progress, 1.0f) * 9.0f), 0, 9);
        PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipMining(
                miningShipId, miningBlock.asLong(), true));
        // The hit sound plays on ticks 1, 5, 9, and so on; the swing below uses ticks 1, 6, 11.
        if (miningTicks % 4 == 1) {
            SoundType sound = state.getSoundType(minecraft.level, effectPos, minecraft.player);
            minecraft.level.playLocalSound(effectPos, sound.getHitSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0f) / 8.0f, sound.getPitch() * 0.5f, false);
        }
        if (miningTicks % 5 == 1) {
            minecraft.player.swing(InteractionHand.MAIN_HAND);
        }
    }

    private static void stopMining() {
        // A stop packet is sent only when a block was being mined and a connection exists.
        if (miningShipId >= 0 && miningBlock != null && Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new LingzhouPayloads.ServerboundShipMining(
                    miningShipId, miningBlock.asLong(), false));
        }
        // The state is reset even when no packet could be sent.
        miningShipId = -1;
        miningBlock = null;
        miningTicks = 0;
        miningStage = -1;
    }

    /**
     * Gives the current breaking stage only for the block being mined, and -1 for any other ship
     * or block.
     */
    public static int breakingStage(int shipId, BlockPos local) {
        return miningShipId == shipId && local.equals(miningBlock) ? miningStage : -1;
    }

    /**
     * Finds the nearest ship block hit along the look ray, within block reach plus 2.
     */
    private static VirtualTarget findVirtualTarget(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            return null;
        }
        Vec3 start = minecraft.player.getEyePosition();
        double reach = minecraft.player.blockInteractionRange() + 2.0;
        Vec3 end = start.add(minecraft.player.getLookAngle().scale(reach));
        double nearestDistance = reach * reach;
        HitResult vanillaHit = minecraft.hitResult;
        // Vanilla hits on a ship entity are ignored so they do not block the ship's own block
        // trace.
        boolean shipEntityHit = vanillaHit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LingzhouShipEntity;
        if (vanillaHit != null && vanillaHit.getType() != HitResult.Type.MISS
                && !shipEntityHit) {
            // A vanilla block or entity hit limits the distance; the small margin lets a ship
            // block at the same distance still win.
            nearestDistance = Math.min(
                    nearestDistance, start.distanceToSqr(vanillaHit.getLocation()) + 1.0E-6);
        }
        VirtualTarget nearest = null;
        // The search box is widened by 2 so ships whose position is off the ray are still traced.
        AABB search = new AABB(start, end).inflate(2.0);
        for (LingzhouShipEntity ship : minecraft.level.getEntitiesOfClass(
                LingzhouShipEntity.class, search)) {
            LingzhouShipEntity.RayHit hit = ship.traceVirtual(start, end);
            if (hit == null) {
                continue;
            }
            double distance = start.distanceToSqr(hit.location());
            // With equal distances, the ship found later replaces the earlier one.
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = new VirtualTarget(ship, hit);
            }
        }
        return nearest;
    }

    /**
     * Pairs the ship with the ray hit that found one of its blocks.
     */
    private record VirtualTarget(
            LingzhouShipEntity ship,
            LingzhouShipEntity.RayHit hit) {
    }
}
