/*
 * Turns attack and use key presses into combat requests while combat mode owns the attack input. A
 * press on a qualifying weapon starts a charge, and each tick call advances it. On release the
 * client sends a light or heavy attack, while attack and use held together raise a guard that
 * cancels any charge. Charge progress, the last targeted entity or block and the guard flag are
 * static state, shared between the key handler and tick and sent to the server as payloads. The
 * class also disables the pause screen's disconnect buttons during active combat, and it adds
 * stored-Qi and buff lines to item tooltips.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.XiujianItem;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientCombatController {
    private static boolean charging;
    /**
     * Counts ticks the attack key stayed down, capped at 10.
     */
    private static int chargeTicks;
    /**
     * -1 means no targeted entity.
     */
    private static int targetEntityId = -1;
    // Long.MIN_VALUE marks "no target block", since the packed origin is a valid position.
    private static long targetBlockPos = Long.MIN_VALUE;
    // Tracks the desired guard state, not whether the packet was accepted.
    private static boolean blocking;
    /**
     * Stops register from adding the listeners twice.
     */
    private static boolean registered;

    private ClientCombatController() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ClientCombatController::onInteractionKey);
        NeoForge.EVENT_BUS.addListener(ClientCombatController::onScreenInit);
        NeoForge.EVENT_BUS.addListener(ClientCombatController::onItemTooltip);
    }

    /** A weapon's tooltip lists the Qi it holds and the sharpening still on it. */
    private static void onItemTooltip(ItemTooltipEvent event) {
        QiInfusedWeapon.appendStoredQiTooltips(event.getItemStack(), event.getToolTip());
        Component buff = IdentityItems.weaponBuffTooltip(event.getItemStack());
        // An empty buff component is left out so no blank line appears.
        if (!buff.getString().isEmpty()) {
            event.getToolTip().add(buff);
        }
    }

    private static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Keys pressed with a screen open or no player are left to vanilla.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }

        // The guard check comes before any charge logic, so attack and use held together never
        // start a charge.
        if (CombatStateManager.isCombatWeapon(minecraft.player.getMainHandItem())
                && ownsAttackInput(minecraft)
                && isBlockInputDown(minecraft)) {
            // Attack and use held together with a combat weapon raise the guard.
            event.setCanceled(true);
            ThoughtInputGuard.handled(event);
            event.setSwingHand(false);
            updateBlocking(true);
            return;
        }

        // Use-key presses that did not form a guard pass through unchanged.
        if (!event.isAttack()) {
            return;
        }
        // Only a combat weapon, or a Xiujian that can fire, goes further.
        if (!CombatStateManager.isCombatWeapon(minecraft.player.getMainHandItem()) && !XiujianItem.canFire(minecraft.player)) {
            return;
        }
        if (!ownsAttackInput(minecraft)) {
            // Vanilla input is left untouched; a weapon carrying Qi additionally
            // requests an outward Qi slash.
            if (ClientData.combatActive()
                    && ClientData.outwardQiRelease()
                    && QiInfusedWeapon.hasQi(minecraft.player.getMainHandItem())) {
                PacketDistributor.sendToServer(new CombatPayloads.ServerboundWeaponQiSlashPayload());
            }
            return;
        }
        // Vanilla attack and swing are cancelled. Only the first press sends type 0 with the
        // current target and resets the HUD charge to 0 of 10; further presses while charging send
        // nothing.
        event.setCanceled(true);
        ThoughtInputGuard.handled(event);
        event.setSwingHand(false);
        if (!charging) {
            charging = true;
            chargeTicks = 0;
            updateTarget(minecraft);
            ClientData.updateHeavyAttackCharge(0, 10);
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(
                    0,
                    targetEntityId,
                    targetBlockPos));
        }
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        updateDisconnectButtons(event.getScreen());
    }

    public static void tick(Minecraft minecraft) {
        // Runs every call because combat state can change while the pause screen stays open.
        if (minecraft.screen instanceof PauseScreen pauseScreen) {
            updateDisconnectButtons(pauseScreen);
        }

        // Every condition must hold; if any fails, the guard drops, and updateBlocking sends a
        // packet only when the state flips.
        boolean shouldBlock = minecraft.player != null
                && minecraft.getConnection() != null
                && minecraft.player.isAlive()
                && minecraft.screen == null
                && CombatStateManager.isCombatWeapon(minecraft.player.getMainHandItem())
                && ownsAttackInput(minecraft)
                && isBlockInputDown(minecraft);
        updateBlocking(shouldBlock);
        if (blocking) {
            if (charging) {
                interruptHeavyAttack();
            }
            return;
        }
        if (!charging) {
            return;
        }

        // Losing the player, the connection or the player's life cancels the charge with type 3.
        if (minecraft.player == null || minecraft.getConnection() == null || !minecraft.player.isAlive()) {
            interruptHeavyAttack();
            return;
        }

        boolean attackDown = minecraft.options.keyAttack.isDown();
        if (attackDown) {
            updateTarget(minecraft);
            // Each held tick adds one. Held for 10 ticks, the release sends heavy (2); held for 7,
            // it sends light (1).
            chargeTicks = Math.min(10, chargeTicks + 1);
            ClientData.updateHeavyAttackCharge(chargeTicks, 10);
            return;
        }

        // Released: a fully charged attack is heavy (2), otherwise light (1).
        updateTarget(minecraft);
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(
                chargeTicks >= 10 ? 2 : 1,
                targetEntityId,
                targetBlockPos));
        resetCharge();
    }

    /**
     * Returns whether the client takes over attack input for combat.
     */
    public static boolean ownsAttackInput(Minecraft minecraft) {
        return minecraft.player != null
                && ClientData.combatActive()
                && ClientData.combatStateEnabled()
                && (CombatStateManager.isCombatWeapon(minecraft.player.getMainHandItem())
                || XiujianItem.canFire(minecraft.player));
    }

    public static void onCombatStateUpdated(boolean active, boolean broken) {
        // Leaving combat or a broken state drops the guard and cancels any charge.
        if (!active || broken) {
            updateBlocking(false);
            interruptHeavyAttack();
        }
    }

    public static void interruptHeavyAttack() {
        // Type 3 is sent only for a charge in progress with a live connection, but local charge
        // state is cleared either way.
        if (charging && Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(
                    3,
                    -1,
                    Long.MIN_VALUE));
        }
        resetCharge();
    }

    private static void resetCharge() {
        charging = false;
        chargeTicks = 0;
        targetEntityId = -1;
        targetBlockPos = Long.MIN_VALUE;
        // Clears the HUD charge display too.
        ClientData.resetHeavyAttackCharge();
    }

    private static boolean isBlockInputDown(Minecraft minecraft) {
        return minecraft.options.keyAttack.isDown() && minecraft.options.keyUse.isDown();
    }

    private static void updateBlocking(boolean nextBlocking) {
        // Called every tick, so it returns early without a packet unless the guard state changes.
        if (blocking == nextBlocking) {
            return;
        }
        // Raising the guard cancels any charge first.
        if (nextBlocking && charging) {
            interruptHeavyAttack();
        }
        blocking = nextBlocking;
        // The local flag changes even without a connection; only the packet is skipped.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetBlockingPayload(blocking));
        }
    }

    private static void updateTarget(Minecraft minecraft) {
        // A hit result is either an entity or a block, so at most one target is set and a miss
        // leaves both as their no-target values.
        targetEntityId = minecraft.hitResult instanceof EntityHitResult entityHit
                ? entityHit.getEntity().getId()
                : -1;
        targetBlockPos = minecraft.hitResult instanceof BlockHitResult blockHit
                ? blockHit.getBlockPos().asLong()
                : Long.MIN_VALUE;
    }

    private static void updateDisconnectButtons(Screen screen) {
        if (!(screen instanceof PauseScreen)) {
            return;
        }
        // Buttons are found by their translated label text, so any button with another label is
        // left alone.
        String disconnect = Component.translatable("menu.disconnect").getString();
        String returnToMenu = Component.translatable("menu.returnToMenu").getString();
        // Disconnecting is blocked only while combat is both active and enabled.
        boolean allowDisconnect = !ClientData.combatActive() || !ClientData.combatStateEnabled();
        for (var child : screen.children()) {
            if (child instanceof AbstractButton button) {
                String label = button.getMessage().getString();
                if (disconnect.equals(label) || returnToMenu.equals(label)) {
                    button.active = allowDisconnect;
                }
            }
        }
    }
}
