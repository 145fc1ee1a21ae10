/*
 * Keeps the local player's client-side state and settings in static fields, so every method here
 * reads or writes shared global state. Values the server pushes arrive through the package-private
 * setters, which ClientPayloadHandlers calls inside enqueued main-thread work. The public setters
 * used by the UI store the new value first. For toggles the server acts on, they then send a
 * serverbound payload, but only while a connection exists. Meditation of other players is a UUID
 * set, and spell cooldowns are end ticks keyed by spell id.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * What the client knows of its own player: the synced cultivation record, combat state and the
 * settings toggles. Toggles that the server acts on are sent to it as they change.
 */
public final class ClientData {
    /**
     * Each cultivation sync replaces the whole record, so nothing here mutates it in place.
     * Starting from the default record means reads made before the first sync still get a record.
     */
    public static ModAttachments.CultivationData cultivationData = ModAttachments.CultivationData.createDefault();

    private static boolean combatActive;
    /**
     * Starts enabled; setCombatStateEnabled changes it and reports the new value to the server.
     */
    private static boolean combatStateEnabled = true;
    private static float heavyAttackChargeProgress;
    private static boolean preparedCharging;
    /**
     * 1.0 is the resting scale; interruptSpellPreparation puts it back so the next charge starts
     * from there.
     */
    private static float preparedChargeScale = 1.0F;
    private static boolean debugEyeEnabled;
    private static boolean jindanFlightControlActive;
    private static boolean livingCorpse;
    /**
     * updateOuterSystem maps null to the empty string, so the isBlank check in outerSystemEquipped
     * never meets null.
     */
    private static String outerSystemId = "";
    private static boolean outerSystemActive;
    private static int restrictionHints;
    private static float shieldAmount;
    /**
     * Only other players are looked up here; isPlayerMeditating answers for the local player from
     * cultivationData instead.
     */
    private static final Set<UUID> MEDITATING = new HashSet<>();
    /**
     * Maps each spell id to the level game tick at which its cooldown ends; a missing entry means
     * no cooldown is recorded.
     */
    private static final Map<String, Long> SPELL_COOLDOWN_ENDS = new HashMap<>();

    private static boolean autoChannelWeaponQi;
    private static boolean outwardQiRelease;
    private static boolean outwardQiBlockBreaking = true;
    private static boolean outwardQiAutoFit;
    /**
     * A set bit marks a category as disabled, so the zero default allows every category.
     */
    private static int blockBreakingDisabledMask;
    private static boolean chinesePoemDescriptions;
    private static boolean formationPlateQiFirst;
    private static boolean showQiUseParticles = true;
    private static boolean showSpiritualSenseQiCurrents = true;
    private static boolean droughtZombieDomainEnabled = true;
    private static boolean jindanCreativeFlight;

    private ClientData() {
    }

    /**
     * With no connection (for example outside a world), the payload is skipped, but the caller has
     * already stored the local value.
     */
    private static void send(String setting, boolean enabled) {
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundSettingPayload(setting, enabled));
        }
    }

    /**
     * All three outward-qi flags go in one payload, so either setter sends the full current state
     * rather than just the flag that changed.
     */
    private static void sendOutwardQi() {
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(
                    outwardQiRelease, outwardQiBlockBreaking, outwardQiAutoFit));
        }
    }

    // ---- Synced state ----

    static void updateCombatState(boolean active) {
        combatActive = active;
    }

    public static boolean combatActive() {
        return combatActive;
    }

    /** The local player reads its own record; other players come from the meditation broadcast. */
    public static boolean isPlayerMeditating(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        // The UUID comparison fails when no local player exists, which sends the lookup to the
        // broadcast set.
        if (minecraft.player != null && minecraft.player.getUUID().equals(playerId)) {
            return cultivationData.isMeditating();
        }
        return MEDITATING.contains(playerId);
    }

    static void setPlayerMeditating(UUID playerId, boolean meditating) {
        // Because this is a set, a repeated start or stop for the same player leaves it unchanged.
        if (meditating) MEDITATING.add(playerId);
        else MEDITATING.remove(playerId);
    }

    /** Only the local player's own spell preparation is known here. */
    public static boolean isPlayerCasting(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        return preparedCharging && minecraft.player != null && minecraft.player.getUUID().equals(playerId);
    }

    public static float heavyAttackChargeProgress() {
        return heavyAttackChargeProgress;
    }

    public static void updateHeavyAttackCharge(int ticks, int maxTicks) {
        // The result is the fraction of maxTicks reached, clamped to 0..1. For example, 30 of 60
        // gives 0.5, 90 of 60 gives 1.0, and negative ticks give 0. A maxTicks of zero or less
        // returns 0 and avoids a division by zero.
        heavyAttackChargeProgress = maxTicks <= 0 ? 0.0F : Math.min(1.0F, Math.max(0, ticks) / (float) maxTicks);
    }

    public static void resetHeavyAttackCharge() {
        heavyAttackChargeProgress = 0.0F;
    }

    public static boolean preparedCharging() {
        return preparedCharging;
    }

    public static float preparedChargeScale() {
        return preparedChargeScale;
    }

    /** The prepared spell being held to the given charge. */
    static void chargePreparedSpell(float chargeScale) {
        preparedCharging = true;
        preparedChargeScale = chargeScale;
    }

    static void interruptSpellPreparation() {
        preparedCharging = false;
        preparedChargeScale = 1.0F;
    }

    static void startSpellCooldown(String spellId, int ticks, long now) {
        // A tick count of zero or less clears the cooldown. Otherwise the end tick is absolute:
        // now 1000 with 40 ticks stores 1040, replacing any earlier end for that spell.
        if (ticks <= 0) SPELL_COOLDOWN_ENDS.remove(spellId);
        else SPELL_COOLDOWN_ENDS.put(spellId, now + ticks);
    }

    public static boolean debugEyeEnabled() {
        return debugEyeEnabled;
    }

    public static void setDebugEyeEnabled(boolean enabled) {
        debugEyeEnabled = enabled;
        // Switching the eye off also clears what DebugEyeClient holds, so stale data is not kept
        // while the eye is off.
        if (!enabled) DebugEyeClient.clear();
    }

    public static boolean jindanFlightControlActive() {
        return jindanFlightControlActive;
    }

    static void setJindanFlightControlActive(boolean active) {
        jindanFlightControlActive = active;
    }

    public static boolean livingCorpse() {
        return livingCorpse;
    }

    public static void updateOuterSystem(String systemId, boolean active) {
        outerSystemId = systemId == null ? "" : systemId;
        outerSystemActive = active;
    }

    public static boolean outerSystemEquipped() {
        // Counts as equipped only when the server marked it active and the id is not blank.
        return outerSystemActive && !outerSystemId.isBlank();
    }

    public static int restrictionHints() {
        return restrictionHints;
    }

    static void setRestrictionHints(int hints) {
        restrictionHints = hints;
    }

    public static float shieldAmount() {
        return shieldAmount;
    }

    /**
     * Shield and living-corpse state arrive together with each cultivation sync.
     */
    static void setPlayerStatus(float shield, boolean corpse) {
        shieldAmount = shield;
        livingCorpse = corpse;
    }

    // ---- Settings ----

    public static boolean autoChannelWeaponQi() {
        return autoChannelWeaponQi;
    }

    public static void setAutoChannelWeaponQi(boolean enabled) {
        autoChannelWeaponQi = enabled;
        send(ModPayloads.ServerboundSettingPayload.AUTO_CHANNEL, enabled);
    }

    public static boolean outwardQiRelease() {
        return outwardQiRelease;
    }

    public static void setOutwardQiRelease(boolean enabled) {
        outwardQiRelease = enabled;
        sendOutwardQi();
    }

    public static boolean outwardQiAutoFit() {
        return outwardQiAutoFit;
    }

    public static void setOutwardQiAutoFit(boolean enabled) {
        outwardQiAutoFit = enabled;
        sendOutwardQi();
    }

    public static boolean combatStateEnabled() {
        return combatStateEnabled;
    }

    public static void setCombatStateEnabled(boolean enabled) {
        combatStateEnabled = enabled;
        // Combat enablement has its own payload rather than going through send with a setting key.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetCombatEnabledPayload(enabled));
        }
    }

    public static boolean blockBreaking(BlockBreakingSettings.Category category) {
        // Returns true when the category's bit is clear. For example, a mask of 0b0100 disables
        // the category whose bit is 0b0100.
        return (blockBreakingDisabledMask & category.bit()) == 0;
    }

    public static void setBlockBreaking(BlockBreakingSettings.Category category, boolean enabled) {
        // Enabling clears the bit and disabling sets it; for example, mask 0 with bit 2 disabled
        // becomes 2, and re-enabling returns it to 0. The whole mask is sent, so the server
        // receives every category's state at once.
        blockBreakingDisabledMask = enabled ? blockBreakingDisabledMask & ~category.bit() : blockBreakingDisabledMask | category.bit();
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetBlockBreakingPayload(blockBreakingDisabledMask));
        }
    }

    /** Display only: the poem descriptions never leave the client. */
    public static boolean chinesePoemDescriptions() {
        return chinesePoemDescriptions;
    }

    public static void setChinesePoemDescriptions(boolean enabled) {
        chinesePoemDescriptions = enabled;
    }

    public static boolean formationPlateQiFirst() {
        return formationPlateQiFirst;
    }

    public static void setFormationPlateQiFirst(boolean enabled) {
        formationPlateQiFirst = enabled;
        send(ModPayloads.ServerboundSettingPayload.FORMATION_PLATE_QI_FIRST, enabled);
    }

    public static boolean showQiUseParticles() {
        return showQiUseParticles;
    }

    public static void setShowQiUseParticles(boolean enabled) {
        showQiUseParticles = enabled;
        send(ModPayloads.ServerboundSettingPayload.QI_USE_PARTICLES, enabled);
    }

    public static boolean showSpiritualSenseQiCurrents() {
        return showSpiritualSenseQiCurrents;
    }

    public static void setShowSpiritualSenseQiCurrents(boolean enabled) {
        // Kept on the client only; no payload is sent.
        showSpiritualSenseQiCurrents = enabled;
    }

    public static boolean droughtZombieDomainEnabled() {
        return droughtZombieDomainEnabled;
    }

    public static void setDroughtZombieDomainEnabled(boolean enabled) {
        // Kept on the client only; no payload is sent.
        droughtZombieDomainEnabled = enabled;
    }

    public static boolean jindanCreativeFlight() {
        return jindanCreativeFlight;
    }

    public static void setJindanCreativeFlight(boolean enabled) {
        jindanCreativeFlight = enabled;
        send(ModPayloads.ServerboundSettingPayload.JINDAN_CREATIVE_FLIGHT, enabled);
    }
}
