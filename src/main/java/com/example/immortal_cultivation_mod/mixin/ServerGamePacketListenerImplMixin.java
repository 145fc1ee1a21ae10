/*
 * Keeps the server's move-packet checks in step with players carried by a Lingzhou.
 * translateLingzhouMovementBaseline shifts every vanilla position baseline by a displacement.
 * handleMovePlayer is wrapped in three steps. At its start the player's position and the
 * unacknowledged carry are captured. The packet's x, y and z reads then have that carry added. At
 * its return the captured position goes to LingzhouEvents.resolveAcceptedPlayerMovement and both
 * fields are reset. The capture and return steps act only on the server thread.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.lingzhou.LingzhouEvents;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouPlayerConnectionBridge;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin
        implements LingzhouPlayerConnectionBridge {
    @Shadow public ServerPlayer player;
    @Shadow private double lastGoodX;
    @Shadow private double lastGoodY;
    @Shadow private double lastGoodZ;
    @Shadow private double firstGoodX;
    @Shadow private double firstGoodY;
    @Shadow private double firstGoodZ;
    @Shadow @Nullable private Vec3 awaitingPositionFromClient;

    /**
     * Player position at the start of the current move packet. It is null before the first capture
     * and after each RETURN step.
     */
    @Unique private Vec3 immortalCultivation$positionBeforeMovePacket;

    /** Deck carry not yet acknowledged by the client, captured at the start of a move packet. */
    @Unique private Vec3 immortalCultivation$unacknowledgedDeckCarry = Vec3.ZERO;

    /**
     * Displacements with squared length at or below 1e-12, about a millionth of a block, are
     * ignored.
     */
    @Override
    public void immortalCultivation$translateLingzhouMovementBaseline(Vec3 displacement) {
        if (displacement.lengthSqr() <= 1.0e-12) return;

        // Shift every baseline vanilla compares incoming positions against by the same displacement.
        firstGoodX += displacement.x;
        firstGoodY += displacement.y;
        firstGoodZ += displacement.z;
        lastGoodX += displacement.x;
        lastGoodY += displacement.y;
        lastGoodZ += displacement.z;

        // A pending teleport target is shifted as well, so the client's later confirmation is
        // compared against the carried position.
        if (awaitingPositionFromClient != null) {
            awaitingPositionFromClient = awaitingPositionFromClient.add(displacement);
        }
    }

    /**
     * Captures the player's position before the move packet is handled, together with the
     * deck carry the client has not yet acknowledged.
     */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void immortalCultivation$captureMoveStart(
            ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        // The handler can be entered off the server thread before being rescheduled onto it.
        // Capturing only on the server thread keeps this step paired with the RETURN step, which
        // has the same check.
        MinecraftServer server = player.getServer();
        if (server == null || !server.isSameThread()) return;

        immortalCultivation$positionBeforeMovePacket = player.position();
        // Stays Vec3.ZERO unless LingzhouEvents reports a carry, so the redirects below add
        // nothing by default.
        immortalCultivation$unacknowledgedDeckCarry =
                LingzhouEvents.unacknowledgedPlayerCarry(player);
    }

    /**
     * Adds the unacknowledged deck carry to the client's absolute position before vanilla
     * computes this packet's delta.
     */
    @Redirect(method = "handleMovePlayer",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;getX(D)D"))
    private double immortalCultivation$includeDeckCarryX(
            ServerboundMovePlayerPacket packet, double defaultX) {
        // Example: the client reports x = 100.0 while the carry is (2.5, 0, 0), so vanilla sees
        // 102.5. Its delta from the server position then already includes the carry the client has
        // not applied.
        double absoluteX = packet.getX(defaultX);
        // For a packet without a position, getX returns the supplied default, the current
        // position, so adding the carry there would move the player.
        return packet.hasPosition()
                ? absoluteX + immortalCultivation$unacknowledgedDeckCarry.x : absoluteX;
    }

    /**
     * Same rule as the X redirect, applied to Y; the Z redirect below follows it too.
     */
    @Redirect(method = "handleMovePlayer",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;getY(D)D"))
    private double immortalCultivation$includeDeckCarryY(
            ServerboundMovePlayerPacket packet, double defaultY) {
        double absoluteY = packet.getY(defaultY);
        return packet.hasPosition()
                ? absoluteY + immortalCultivation$unacknowledgedDeckCarry.y : absoluteY;
    }

    @Redirect(method = "handleMovePlayer",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/game/ServerboundMovePlayerPacket;getZ(D)D"))
    private double immortalCultivation$includeDeckCarryZ(
            ServerboundMovePlayerPacket packet, double defaultZ) {
        double absoluteZ = packet.getZ(defaultZ);
        return packet.hasPosition()
                ? absoluteZ + immortalCultivation$unacknowledgedDeckCarry.z : absoluteZ;
    }

    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void immortalCultivation$sweepLingzhouHull(
            ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        MinecraftServer server = player.getServer();
        if (server == null || !server.isSameThread()) return;

        Vec3 previous = immortalCultivation$positionBeforeMovePacket;
        // Both fields are cleared before resolving, so a later packet never reuses this packet's
        // start position or carry.
        immortalCultivation$positionBeforeMovePacket = null;
        immortalCultivation$unacknowledgedDeckCarry = Vec3.ZERO;
        // Resolve every packet, including one without a position.
        LingzhouEvents.resolveAcceptedPlayerMovement(player, previous);
    }
}
