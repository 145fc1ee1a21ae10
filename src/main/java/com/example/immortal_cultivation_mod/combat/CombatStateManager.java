/*
 * Keeps a server-side combat state for each player: a timed or manual combat flag, a posture meter
 * that can break into a short movement-locking stun, blocking, heavy-attack charging,
 * spell-preparation checks and delayed teleport item use. Values that must survive live in the
 * player's persistent NBT, while short-lived ones sit in static UUID-keyed concurrent maps that
 * onLogout empties. Hostile actions call enterCombat, which refreshes a 300-tick window, and tick
 * runs for each player to expire combat, regenerate posture, resolve teleports and push a snapshot
 * to the client through sync. Damage hooks feed applyPostDamage and blockIncomingAttack, which
 * turn damage into posture loss. Heavy hits are marked by a thread-local attacker UUID that is set
 * only around the actual hurt call, so code further down that same call can detect them.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HeavyIronBracerItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ThrowingKnifeItem;
import com.example.immortal_cultivation_mod.item.TieguShanItem;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.item.XiujianItem;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SolarTechniques;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static state; each method takes the player or entity and reads or writes data keyed
 * by its UUID or stored in its persistent data.
 */
public final class CombatStateManager {
    /**
     * Length of the timed combat window that each hostile action restarts; at 20 ticks per second
     * this is 15 seconds.
     */
    public static final int COMBAT_DURATION_TICKS = 300;
    /**
     * Length of the posture-break stun, also passed to the resistance check; 30 ticks is 1.5
     * seconds.
     */
    public static final int POSTURE_BREAK_TICKS = 30;
    /**
     * Minimum ticks between beginHeavyCharge and performHeavyAttack; releasing earlier throws the
     * charge away.
     */
    public static final int HEAVY_CHARGE_TICKS = 10;
    /**
     * Delay between an intercepted teleport item use and its replay in tickPendingTeleport; 60
     * ticks is 3 seconds.
     */
    public static final int TELEPORT_CHANNEL_TICKS = 60;
    
    /**
     * A gap longer than this since the last combo broadcast restarts the slash cycle at index 0.
     */
    private static final int COMBO_RESET_TICKS = 24;

    /**
     * A second combo broadcast within this many ticks of the last one is ignored and does not
     * advance the slash index.
     */
    private static final int DUPLICATE_ATTACK_WINDOW_TICKS = 3;

    /**
     * A missing key counts as enabled; only an explicit false turns the system off.
     */
    private static final String ENABLED_TAG = "ImmortalCultivationCombatStateEnabled";
    /**
     * Absolute game time at which timed combat ends; its presence also marks that the expiry reset
     * in tick has not yet run.
     */
    private static final String COMBAT_UNTIL_TAG = "ImmortalCultivationCombatUntil";
    private static final String MANUAL_COMBAT_TAG = "ImmortalCultivationManualCombat";
    private static final String POSTURE_TAG = "ImmortalCultivationPosture";
    /**
     * Absolute game time until which posture counts as broken.
     */
    private static final String POSTURE_BROKEN_UNTIL_TAG = "ImmortalCultivationPostureBrokenUntil";
    /**
     * Items with this tag get a delayed use instead of an immediate one while their holder is in
     * combat.
     */
    private static final TagKey<Item> COMBAT_DELAYED_TELEPORT_ITEMS = TagKey.create(
        Registries.ITEM,
        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "combat_delayed_teleport"));

    /**
     * Last attacker and hit time for each target, used for the repeat-hit posture bonus.
     */
    private static final Map<UUID, RecentHit> RECENT_HITS = new ConcurrentHashMap<>();
    /**
     * Game time at which each player's heavy charge began; an entry means the player is charging.
     */
    private static final Map<UUID, Long> HEAVY_CHARGE_STARTS = new ConcurrentHashMap<>();
    private static final Map<UUID, SpellPreparation> SPELL_PREPARATIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingTeleport> PENDING_TELEPORTS = new ConcurrentHashMap<>();
    /**
     * Last snapshot sent to each player, so unforced syncs can skip unchanged state.
     */
    private static final Map<UUID, SyncState> LAST_SYNC = new ConcurrentHashMap<>();
    private static final Map<UUID, ComboState> COMBO_STATES = new ConcurrentHashMap<>();
    /**
     * Raw block intent; isBlocking also requires canMaintainBlock, so an entry alone does not mean
     * the player is blocking.
     */
    private static final Set<UUID> BLOCKING_PLAYERS = ConcurrentHashMap.newKeySet();
    
    // Attacker whose hit currently being processed on this thread counts as a heavy attack.
    private static final ThreadLocal<UUID> HEAVY_ATTACKER = new ThreadLocal<>();

    private CombatStateManager() {
    }

    /**
     * A player who has never toggled the system reads as enabled because the tag is absent.
     */
    public static boolean isEnabled(ServerPlayer player) {
        return !player.getPersistentData().contains(ENABLED_TAG)
            || player.getPersistentData().getBoolean(ENABLED_TAG);
    }

    /**
     * Disabling runs the full clear, which also interrupts spell preparation and forces a sync;
     * enabling only forces a sync.
     */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().putBoolean(ENABLED_TAG, enabled);
        if (!enabled) {
            clear(player);
        } else {
            sync(player, true);
        }
    }

    /**
     * Manual combat has no expiry; timed combat needs the stored end time to be strictly after
     * now, and a missing tag reads as 0, so it is false.
     */
    public static boolean isInCombat(ServerPlayer player) {
        return isEnabled(player)
            && (isManualCombat(player)
                || player.getPersistentData().getLong(COMBAT_UNTIL_TAG) > player.serverLevel().getGameTime());
    }

    public static boolean isManualCombat(ServerPlayer player) {
        return player.getPersistentData().getBoolean(MANUAL_COMBAT_TAG);
    }

    /**
     * Acts as a toggle: turning manual combat off goes through clear, which also ends any timed
     * window and refills posture, not just the manual flag.
     */
    public static void toggleManualCombat(ServerPlayer player) {
        if (!isEnabled(player)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.manual_combat_system_disabled"), true);
            return;
        }
        if (isManualCombat(player)) {
            clear(player);
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.manual_combat_disabled"), true);
            return;
        }

        // Read before the flag is written, because afterwards isInCombat would always report true.
        boolean wasActive = isInCombat(player);
        player.getPersistentData().putBoolean(MANUAL_COMBAT_TAG, true);
        float max = maxPosture(player);
        // If combat was already running, posture is kept and only capped to a possibly lower
        // maximum; otherwise it starts full.
        if (wasActive && player.getPersistentData().contains(POSTURE_TAG)) {
            if (player.getPersistentData().getFloat(POSTURE_TAG) > max) {
                player.getPersistentData().putFloat(POSTURE_TAG, max);
            }
        } else {
            player.getPersistentData().putFloat(POSTURE_TAG, max);
        }
        sync(player, true);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.manual_combat_enabled"), true);
    }

    /**
     * Protection from ThoughtControlGuard overrides the stun, and a leftover timestamp has no
     * effect outside combat.
     */
    public static boolean isPostureBroken(ServerPlayer player) {
        return !ThoughtControlGuard.hasProtection(player)
            && isInCombat(player)
            && player.getPersistentData().getLong(POSTURE_BROKEN_UNTIL_TAG) > player.serverLevel().getGameTime();
    }

    /**
     * Refreshes the timed window but never clears manual combat; dead, spectating or disabled
     * players are ignored.
     */
    public static void enterCombat(ServerPlayer player) {
        if (!isEnabled(player) || !player.isAlive() || player.isSpectator()) {
            return;
        }
        long gameTime = player.serverLevel().getGameTime();
        // Captured before the end time is written, since the write itself would make isInCombat
        // true.
        boolean wasActive = isInCombat(player);
        player.getPersistentData().putLong(COMBAT_UNTIL_TAG, gameTime + COMBAT_DURATION_TICKS);
        float max = maxPosture(player);
        if (wasActive && player.getPersistentData().contains(POSTURE_TAG)) {
            if (player.getPersistentData().getFloat(POSTURE_TAG) > max) {
                player.getPersistentData().putFloat(POSTURE_TAG, max);
            }
        } else {
            player.getPersistentData().putFloat(POSTURE_TAG, max);
        }
        // Forces a sync only on the transition into combat; a refresh while already fighting goes
        // through change detection.
        sync(player, !wasActive);
    }

    /**
     * Puts both sides into combat when they are players; self-damage and hits from a dead attacker
     * are ignored, and non-player entities keep no state.
     */
    public static void recordHostileAction(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !attacker.isAlive()) {
            return;
        }
        if (attacker instanceof ServerPlayer attackerPlayer) {
            enterCombat(attackerPlayer);
        }
        if (target instanceof ServerPlayer targetPlayer) {
            enterCombat(targetPlayer);
        }
    }

    /**
     * Whip combo and spell preparation are handled before the enabled check, so they keep running
     * while the combat system is off.
     */
    public static void tick(ServerPlayer player) {
        WhipItem.tickCombo(player);
        // A preparation that became blocked is interrupted before the charge tick, so the solar
        // charge below never ticks for a blocked spell.
        if (SPELL_PREPARATIONS.containsKey(player.getUUID()) && isSpellPreparationBlocked(player)) {
            interruptSpellPreparation(player);
        }
        SpellPreparation preparation = SPELL_PREPARATIONS.get(player.getUUID());
        // The dari_zhen preparation receives its elapsed ticks each tick, clamped at zero.
        if (preparation != null && preparation.spellId().equals("dari_zhen")) {
            SolarTechniques.tickRiyunCharge(player, Math.max(0L, player.serverLevel().getGameTime() - preparation.startedAt()));
        }
        // While disabled, the state is cleared on every tick but any spell preparation is left in
        // place.
        if (!isEnabled(player)) {
            clear(player, false);
            return;
        }
        // Drops a block whose conditions ended, for example after losing the weapon or leaving
        // combat.
        if (BLOCKING_PLAYERS.contains(player.getUUID()) && !canMaintainBlock(player)) {
            setBlocking(player, false);
        }
        // Runs before the combat check, so a teleport due on the tick combat ends still goes
        // through.
        tickPendingTeleport(player);
        if (!isInCombat(player)) {
            // The end-time tag marks a transition not yet handled: the reset and forced sync run
            // once, then the tag is removed so later idle ticks do nothing.
            if (player.getPersistentData().contains(COMBAT_UNTIL_TAG)) {
                player.getPersistentData().remove(COMBAT_UNTIL_TAG);
                player.getPersistentData().remove(POSTURE_BROKEN_UNTIL_TAG);
                player.getPersistentData().putFloat(POSTURE_TAG, maxPosture(player));
                HEAVY_CHARGE_STARTS.remove(player.getUUID());
                sync(player, true);
            }
            return;
        }
        long gameTime = player.serverLevel().getGameTime();
        // Removes a stale break timestamp once the stun is over; protection also makes
        // isPostureBroken false, so the tag is dropped while protected too.
        if (!isPostureBroken(player) && player.getPersistentData().contains(POSTURE_BROKEN_UNTIL_TAG)) {
            player.getPersistentData().remove(POSTURE_BROKEN_UNTIL_TAG);
        }
        // Regenerates 1% of the maximum once every 20 ticks; with a maximum of 150 that is 1.5 per
        // second, so 100 seconds from 0 to full.
        if (!isPostureBroken(player) && gameTime % 20L == 0L) {
            float max = maxPosture(player);
            float current = currentPosture(player);
            setPosture(player, Math.min(max, current + max * 0.01F));
        }
        // Unforced sync every 5 ticks; during timed combat the remaining ticks always differ, so a
        // packet goes out each time.
        if (gameTime % 5L == 0L) {
            sync(player, false);
        }
    }

    /**
     * While broken, zeroes input impulses and horizontal velocity and keeps only downward vertical
     * speed, so the player can fall but not rise.
     */
    public static void lockMovement(ServerPlayer player) {
        if (!isPostureBroken(player)) {
            return;
        }
        player.xxa = 0.0F;
        player.yya = 0.0F;
        player.zza = 0.0F;
        player.setSprinting(false);
        Vec3 movement = player.getDeltaMovement();
        player.setDeltaMovement(0.0, Math.min(0.0, movement.y), 0.0);
        // Makes the server send the changed velocity to the client.
        player.hurtMarked = true;
    }

    /**
     * Adds 100 per point of physicalAttack and half of max health to a base of 100, floored at 1;
     * physicalAttack 0.5 and max health 20 give 100 + 50 + 10 = 160.
     */
    public static float maxPosture(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        return Math.max(1.0F, 100.0F + data.physicalAttack() * 100.0F + player.getMaxHealth() * 0.5F);
    }

    /**
     * Writes the maximum into the tag on first read; the clamp makes a lowered maximum take effect
     * at once, without writing it back.
     */
    public static float currentPosture(ServerPlayer player) {
        float max = maxPosture(player);
        if (!player.getPersistentData().contains(POSTURE_TAG)) {
            player.getPersistentData().putFloat(POSTURE_TAG, max);
            return max;
        }
        return Math.max(0.0F, Math.min(max, player.getPersistentData().getFloat(POSTURE_TAG)));
    }

    /**
     * Same value as currentPosture but never writes the tag.
     */
    public static float peekPosture(ServerPlayer player) {
        float max = maxPosture(player);
        return player.getPersistentData().contains(POSTURE_TAG)
            ? Math.max(0.0F, Math.min(max, player.getPersistentData().getFloat(POSTURE_TAG)))
            : max;
    }

    /**
     * Ignored outside combat, during a stun, or for amounts of zero or less; reaching 0 starts the
     * break.
     */
    public static void damagePosture(ServerPlayer player, float amount) {
        if (!isInCombat(player) || isPostureBroken(player) || amount <= 0.0F) {
            return;
        }
        float remaining = Math.max(0.0F, currentPosture(player) - amount);
        setPosture(player, remaining);
        if (remaining <= 0.0F) {
            // When the break is resisted, posture stays at 0 without a stun, so any later posture
            // damage tries the break again.
            if (ThoughtControlGuard.resistForDuration(player, "posture_break", null, POSTURE_BREAK_TICKS)) {
                sync(player, true);
                return;
            }
            // Stops any item use and drops the block as the stun starts.
            player.getPersistentData().putLong(POSTURE_BROKEN_UNTIL_TAG, player.serverLevel().getGameTime() + POSTURE_BREAK_TICKS);
            player.stopUsingItem();
            setBlocking(player, false);
            sync(player, true);
        }
    }

    /**
     * Posture loss is half the damage taken plus a third of the blocked damage, plus bonuses; 10
     * taken and 6 blocked, from behind, by the same attacker within 40 ticks gives 5 + 2 + 5 + 10
     * = 22, and a heavy hit adds 2 more.
     */
    public static void applyPostDamage(ServerPlayer target, DamageSource source, float damageTaken, float blockedDamage) {
        // Spell interruption happens even outside combat, unless the target resists it.
        if ((damageTaken > 0.0F || blockedDamage > 0.0F)
            && SPELL_PREPARATIONS.containsKey(target.getUUID())
            && !ThoughtControlGuard.resist(target, "damage_interrupt", source.getEntity(), 2)) {
            interruptSpellPreparation(target);
        }
        if (!isInCombat(target)) {
            return;
        }
        float postureDamage = Math.max(0.0F, damageTaken) / 2.0F;
        postureDamage += Math.max(0.0F, blockedDamage) / 3.0F;
        // Explosions add a flat 30 whatever the damage.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            postureDamage += 30.0F;
        }
        Entity attackerEntity = source.getEntity();
        if (attackerEntity instanceof LivingEntity attacker) {
            long gameTime = target.serverLevel().getGameTime();
            RecentHit previous = RECENT_HITS.get(target.getUUID());
            // Repeat-hit bonus: the same attacker again within 40 ticks (2 seconds).
            if (previous != null && previous.attacker().equals(attacker.getUUID()) && gameTime - previous.gameTime() <= 40L) {
                postureDamage += 5.0F;
            }
            // Overwritten on every hit, so a steady stream of hits keeps earning the bonus.
            RECENT_HITS.put(target.getUUID(), new RecentHit(attacker.getUUID(), gameTime));
            if (isBehind(target, attacker)) {
                postureDamage += 10.0F;
            }
            if (isHeavyAttack(source)) {
                postureDamage += Math.max(0.0F, damageTaken) * 0.2F;
            }
        }
        damagePosture(target, postureDamage);
    }

    /**
     * Works on horizontal directions only; a dot product below -0.35 puts the attacker more than
     * about 110 degrees from the target's facing, and zero-length vectors fail the length checks.
     */
    private static boolean isBehind(LivingEntity target, LivingEntity attacker) {
        Vec3 facing = target.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        Vec3 towardAttacker = attacker.position().subtract(target.position()).multiply(1.0, 0.0, 1.0).normalize();
        return facing.lengthSqr() > 0.0 && towardAttacker.lengthSqr() > 0.0 && facing.dot(towardAttacker) < -0.35;
    }

    /**
     * Uses the same one-third rate as the blocked share in applyPostDamage, but with none of its
     * bonuses.
     */
    public static void addBlockedPosture(ServerPlayer player, float blockedDamage) {
        damagePosture(player, Math.max(0.0F, blockedDamage) / 3.0F);
    }

    /**
     * True only inside a call wrapped by attackEntity, performNpcHeavyAttack or hurtAsHeavy on
     * this thread, and only when the source entity is that attacker.
     */
    public static boolean isHeavyAttack(DamageSource source) {
        UUID heavyAttacker = HEAVY_ATTACKER.get();
        return heavyAttacker != null && source.getEntity() != null && heavyAttacker.equals(source.getEntity().getUUID());
    }

    public static boolean isHeavyAttackInProgress(ServerPlayer player) {
        UUID heavyAttacker = HEAVY_ATTACKER.get();
        return heavyAttacker != null && heavyAttacker.equals(player.getUUID());
    }

    /**
     * Only checks that a charge exists, not whether HEAVY_CHARGE_TICKS have passed.
     */
    public static boolean isPreparingHeavyAttack(ServerPlayer player) {
        return HEAVY_CHARGE_STARTS.containsKey(player.getUUID());
    }

    /**
     * Has a side effect: a preparation found blocked is interrupted and reported as not preparing.
     */
    public static boolean isPreparingSpell(ServerPlayer player) {
        if (!SPELL_PREPARATIONS.containsKey(player.getUUID())) {
            return false;
        }
        if (isSpellPreparationBlocked(player)) {
            interruptSpellPreparation(player);
            return false;
        }
        return true;
    }

    /**
     * An unknown spell or one without preparation silently cancels any current one; a blocked
     * player gets an interrupt packet and nothing is stored; otherwise the heavy charge and block
     * are dropped and a new start time replaces any earlier preparation.
     */
    public static void beginSpellPreparation(ServerPlayer player, String spellId) {
        String normalized = normalizeSpellId(spellId);
        if (normalized.isEmpty() || !ModSpells.requiresPreparation(normalized)) {
            cancelSpellPreparation(player);
            return;
        }
        if (isSpellPreparationBlocked(player)) {
            sendSpellPreparationInterrupt(player);
            return;
        }
        cancelHeavyCharge(player);
        setBlocking(player, false);
        SPELL_PREPARATIONS.put(player.getUUID(), new SpellPreparation(normalized, player.serverLevel().getGameTime()));
    }

    public static void cancelSpellPreparation(ServerPlayer player) {
        SPELL_PREPARATIONS.remove(player.getUUID());
    }

    /**
     * Spells without preparation pass only with a finite scale up to 1.001; preparation spells
     * need a matching, unblocked preparation and a scale from 1 up to the charge reached.
     */
    public static boolean finishSpellPreparation(ServerPlayer player, String spellId, float requestedChargeScale) {
        String normalized = normalizeSpellId(spellId);
        // Removed before any check, so every finish attempt, even a rejected one, uses up the
        // preparation.
        SpellPreparation preparation = SPELL_PREPARATIONS.remove(player.getUUID());
        if (normalized.isEmpty() || !ModSpells.requiresPreparation(normalized)) {
            return Float.isFinite(requestedChargeScale) && requestedChargeScale <= 1.001F;
        }
        if (preparation == null || !preparation.spellId().equals(normalized) || isSpellPreparationBlocked(player)) {
            return false;
        }
        if (!Float.isFinite(requestedChargeScale) || requestedChargeScale < 1.0F) {
            return false;
        }
        long elapsed = Math.max(0L, player.serverLevel().getGameTime() - preparation.startedAt());
        // Elapsed time is scaled by the charge speed multiplier and floored; 20 ticks at 1.5 gives
        // 30.
        long effectiveElapsed = Math.max(0L, (long) Math.floor(elapsed * UndeadAbilitySystem.spellChargeSpeedMultiplier(player)));
        // Two extra ticks are added and capped at 40; 30 effective ticks give 1 + 32/40 = 1.8, and
        // full charge 2.0 is reached at 38.
        float maximumCharge = 1.0F + (Math.min(40L, effectiveElapsed + 2L) / 40.0F);
        return requestedChargeScale <= maximumCharge + 0.001F;
    }

    /**
     * Sends the interrupt packet only if a preparation actually existed.
     */
    public static void interruptSpellPreparation(ServerPlayer player) {
        if (SPELL_PREPARATIONS.remove(player.getUUID()) != null) {
            sendSpellPreparationInterrupt(player);
        }
    }

    private static void sendSpellPreparationInterrupt(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundInterruptSpellPreparationPayload());
    }

    /**
     * Qi gathering blocks starting or holding a preparation but is not part of the general casting
     * block.
     */
    private static boolean isSpellPreparationBlocked(ServerPlayer player) {
        return isSpellcastingBlocked(player)
            || player.hasEffect(ModEffects.QI_GATHERING);
    }

    public static boolean isSpellcastingBlocked(ServerPlayer player) {
        return !player.isAlive()
            || player.isSpectator()
            || isPostureBroken(player)
            || player.hasEffect(ModEffects.DAZE)
            || player.hasEffect(ModEffects.DINGSHEN)
            || player.hasEffect(ModEffects.FROZEN)
            || player.hasEffect(ModEffects.FROZEN_QI);
    }

    /**
     * Null, blank and unregistered ids all become the empty string, which callers treat as a spell
     * without preparation.
     */
    private static String normalizeSpellId(String spellId) {
        if (spellId == null) {
            return "";
        }
        String normalized = ModSpells.normalizeId(spellId);
        return normalized.isBlank() || ModSpells.get(normalized) == null ? "" : normalized;
    }

    public static boolean isBlocking(ServerPlayer player) {
        return BLOCKING_PLAYERS.contains(player.getUUID()) && canMaintainBlock(player);
    }

    /**
     * Marks the mob's own melee hit as heavy for the length of doHurtTarget; the finally block
     * clears the mark even on an exception, so later hits on this thread are not tagged.
     */
    public static boolean performNpcHeavyAttack(PathfinderMob attacker, Entity target) {
        if (target == null || target == attacker || !target.isAlive()) {
            return false;
        }
        HEAVY_ATTACKER.set(attacker.getUUID());
        try {
            return attacker.doHurtTarget(target);
        } finally {
            HEAVY_ATTACKER.remove();
        }
    }

    /**
     * Calling it again while charging restarts the charge time.
     */
    public static void beginHeavyCharge(ServerPlayer player) {
        if (!canPerformWeaponAttack(player)) {
            return;
        }
        interruptSpellPreparation(player);
        HEAVY_CHARGE_STARTS.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    public static void cancelHeavyCharge(ServerPlayer player) {
        HEAVY_CHARGE_STARTS.remove(player.getUUID());
    }

    public static void setBlocking(ServerPlayer player, boolean blocking) {
        // A request to block only takes effect when canMaintainBlock holds; the return value of
        // add or remove tells whether the state actually changed.
        boolean nextBlocking = blocking && canMaintainBlock(player);
        boolean changed = nextBlocking ? BLOCKING_PLAYERS.add(player.getUUID()) : BLOCKING_PLAYERS.remove(player.getUUID());
        // No packet and no charge cancel when nothing changed.
        if (!changed) {
            return;
        }
        cancelHeavyCharge(player);
        if (nextBlocking) {
            interruptSpellPreparation(player);
        }
        // -2 starts the block animation, -3 ends it
        int animationId = nextBlocking ? CombatPayloads.BLOCK_ANIMATION_START : CombatPayloads.BLOCK_ANIMATION_STOP;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), animationId));
    }

    /**
     * Returns whether the hit counts as blocked; it needs a living or other source entity other
     * than the player, a source that does not bypass shields, block intent and the ability to keep
     * blocking.
     */
    public static boolean blockIncomingAttack(ServerPlayer player, DamageSource source, float incomingDamage) {
        if (incomingDamage <= 0.0F || source.getEntity() == null || source.getEntity() == player
                || source.is(DamageTypeTags.BYPASSES_SHIELD) || !BLOCKING_PLAYERS.contains(player.getUUID())
                || !canMaintainBlock(player)) {
            return false;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            recordHostileAction(attacker, player);
        }
        boolean heavy = isHeavyAttack(source);
        // A heavy hit costs at least 15 posture or 90% of its damage; a normal one costs a third,
        // so a heavy 10 costs 15, a heavy 30 costs 27 and a normal 30 costs 10.
        damagePosture(player, heavy ? Math.max(15.0F, incomingDamage * 0.9F) : Math.max(0.0F, incomingDamage) / 3.0F);
        ItemStack weapon = player.getMainHandItem();
        // Each block costs the main-hand weapon one durability; once the stack is empty the block
        // ends.
        weapon.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        if (weapon.isEmpty()) {
            setBlocking(player, false);
        }
        // Normal hits are always reported as blocked even when they break posture; a heavy hit is
        // blocked only if posture survived it.
        boolean blocked = !heavy || !isPostureBroken(player);
        if (blocked) {
            CombatFeedbackEvents.blocked(player, source, incomingDamage);
        } else {
            CombatFeedbackEvents.shieldBreak(player, source, incomingDamage);
        }
        return blocked;
    }

    /**
     * Any heavy charge and spell preparation are discarded first, even when the attack is then
     * refused.
     */
    public static void performNormalAttack(ServerPlayer player, int entityId) {
        HEAVY_CHARGE_STARTS.remove(player.getUUID());
        interruptSpellPreparation(player);
        if (!canPerformWeaponAttack(player)) {
            return;
        }
        // When canFire holds, the normal attack ends here, and a needle is fired only if isHeld
        // also holds.
        if (XiujianItem.canFire(player)) {
            if (XiujianItem.isHeld(player)) {
                XiujianItem.fireNeedle(player, false);
            }
            return;
        }
        // Whips run their own attack without the entity hit checks of attackEntity.
        if (player.getMainHandItem().getItem() instanceof WhipItem) {
            WhipItem.performNormalAttack(player);
            broadcastSwordCombo(player);
            player.swing(InteractionHand.MAIN_HAND, true);
            return;
        }
        // The combo animation and qi slash are broadcast even when attackEntity finds no valid
        // target.
        attackEntity(player, entityId, false);
        broadcastSwordCombo(player);
    }

    public static void broadcastSwordCombo(ServerPlayer player) {
        broadcastSwordCombo(player, false);
    }

    private static void broadcastSwordCombo(ServerPlayer player, boolean heavyCone) {
        broadcastSwordCombo(player, heavyCone, heavyCone);
    }

    /**
     * Requires combat and a combat weapon; the two flags are passed straight to
     * WeaponQiSlashEntity.release.
     */
    private static void broadcastSwordCombo(ServerPlayer player, boolean heavyCone, boolean heavyWeaponAttack) {
        if (!isInCombat(player) || !isCombatWeapon(player.getMainHandItem())) {
            return;
        }
        long gameTime = player.serverLevel().getGameTime();
        ComboState previous = COMBO_STATES.get(player.getUUID());
        if (previous != null && gameTime - previous.lastTick() <= DUPLICATE_ATTACK_WINDOW_TICKS) {
            return;
        }
        // Cycles 0, 1, 2: with nextSlash 2 stored at tick 100, an attack at 110 uses 2 and stores
        // 0; one at 130 then uses 0; after a gap over 24 ticks it restarts at 0.
        int slashIndex = previous == null || gameTime - previous.lastTick() > COMBO_RESET_TICKS
            ? 0
            : previous.nextSlash();
        COMBO_STATES.put(player.getUUID(), new ComboState((slashIndex + 1) % 3, gameTime));
        // Fist weapons swing here; other weapons rely on their callers to swing, and Fuchen also
        // plays its own animation.
        if (QiInfusedWeapon.isFistWeapon(player.getMainHandItem())) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), slashIndex));
            player.swing(InteractionHand.MAIN_HAND, true);
            WeaponQiSlashEntity.release(player, slashIndex, heavyCone, heavyWeaponAttack);
            return;
        }
        if (player.getMainHandItem().getItem() instanceof FuchenItem) {
            FuchenItem.playNormalAttackAnimation(player);
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), slashIndex));
        WeaponQiSlashEntity.release(player, slashIndex, heavyCone, heavyWeaponAttack);
    }

    /**
     * The charge is removed first, so a rejected release still loses it; begun at 100 and released
     * at 109, the attack fails.
     */
    public static void performHeavyAttack(ServerPlayer player, int entityId, long packedBlockPos) {
        Long started = HEAVY_CHARGE_STARTS.remove(player.getUUID());
        long gameTime = player.serverLevel().getGameTime();
        if (started == null || gameTime - started < HEAVY_CHARGE_TICKS || !canPerformWeaponAttack(player)) {
            return;
        }
        // The heavy needle fires whenever canFire holds, with no isHeld check.
        if (XiujianItem.canFire(player)) {
            XiujianItem.fireNeedle(player, true);
            return;
        }
        if (player.getMainHandItem().getItem() instanceof FuchenItem) {
            // Fuchen and throwing knife broadcast and swing only when their item action reports
            // success.
            if (FuchenItem.startHeavyAttack(player)) {
                broadcastFuchenHeavySpin(player);
                player.swing(InteractionHand.MAIN_HAND, true);
            }
            return;
        }
        if (player.getMainHandItem().getItem() instanceof ThrowingKnifeItem) {
            if (ThrowingKnifeItem.throwHeavy(player)) {
                broadcastThrowingKnifeHeavy(player);
                player.swing(InteractionHand.MAIN_HAND, true);
            }
            return;
        }
        if (player.getMainHandItem().getItem() instanceof WhipItem) {
            WhipItem.performHeavyAttack(player);
            broadcastWhipHeavy(player);
            player.swing(InteractionHand.MAIN_HAND, true);
            return;
        }
        // Remaining weapons hit the entity as heavy, then pick an animation by weapon kind.
        attackEntity(player, entityId, true);
        if (QiInfusedWeapon.isFistWeapon(player.getMainHandItem())) {
            broadcastSwordCombo(player, true);
        } else if (QiInfusedWeapon.isSpear(player.getMainHandItem())) {
            broadcastSpearHeavyThrust(player);
        } else {
            // A closed Tiegu fan uses the heavy cone; an open one keeps the normal cone but still
            // flags a heavy weapon attack.
            if (TieguShanItem.isClosed(player.getMainHandItem())) {
                broadcastSwordCombo(player, true);
            } else {
                broadcastSwordCombo(player, false, true);
            }
        }
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Resets the combo, plays the spear animation and releases slash index 0 through the
     * three-argument overload.
     */
    private static void broadcastSpearHeavyThrust(ServerPlayer server) {
        COMBO_STATES.remove(server.getUUID());
        WeaponUseAnimations.play(server, WeaponUseAnimations.Type.SPEAR);
        WeaponQiSlashEntity.release(server, 0, true);
    }

    private static void broadcastFuchenHeavySpin(ServerPlayer player) {
        COMBO_STATES.remove(player.getUUID());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), CombatPayloads.FUCHEN_HEAVY_SPIN_ANIMATION));
    }

    private static void broadcastThrowingKnifeHeavy(ServerPlayer player) {
        COMBO_STATES.remove(player.getUUID());
        // Sends the literal animation id 2, which is also the last index of the combo cycle.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), 2));
    }

    private static void broadcastWhipHeavy(ServerPlayer player) {
        COMBO_STATES.remove(player.getUUID());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            new CombatPayloads.ClientboundSwordComboAnimationPayload(player.getUUID(), CombatPayloads.WHIP_HEAVY_ANIMATION));
    }

    /**
     * Requires combat, no stun and a combat weapon, or the Xiujian fire ability; a player who is
     * blocking can never attack.
     */
    private static boolean canPerformWeaponAttack(ServerPlayer player) {
        return (canMaintainBlock(player) || XiujianItem.canFire(player))
            && !BLOCKING_PLAYERS.contains(player.getUUID());
    }

    private static boolean canMaintainBlock(ServerPlayer player) {
        return isInCombat(player)
            && !isPostureBroken(player)
            && isCombatWeapon(player.getMainHandItem());
    }

    /**
     * Checks the client-chosen target on the server: it must exist, not be the player, be alive,
     * lie within range of the eyes and be in line of sight. The range check uses the hit part's
     * box before the part is resolved to its parent.
     */
    private static boolean attackEntity(ServerPlayer player, int entityId, boolean heavy) {
        if (entityId < 0) {
            return false;
        }
        Entity hitTarget = player.serverLevel().getEntityOrPart(entityId);
        // One block of slack over the interaction range, compared squared; a range of 3.0 allows 4
        // blocks, so 16.
        double range = player.entityInteractionRange() + 1.0;
        if (hitTarget == null
            || hitTarget == player
            || !hitTarget.isAlive()
            || distanceToBoundsSqr(player.getEyePosition(), hitTarget.getBoundingBox()) > range * range
            || !player.hasLineOfSight(hitTarget)) {
            return false;
        }
        Entity target = ModelBonePartEntity.resolveParent(hitTarget);
        if (target == player || !target.isAlive()) {
            return false;
        }
        // The heavy mark covers only the player.attack call, and finally clears it even if attack
        // throws.
        if (heavy) {
            HEAVY_ATTACKER.set(player.getUUID());
        }
        try {
            player.attack(target);
        } finally {
            HEAVY_ATTACKER.remove();
        }
        // True means an attack was made, not that it dealt damage.
        return true;
    }

    /**
     * Per-axis gap from the point to the box, zero when inside that axis span; x 5 against 0..3
     * gives 2, y inside gives 0, z -1 against 0..1 gives 1, so 4 + 0 + 1 = 5.
     */
    private static double distanceToBoundsSqr(Vec3 point, AABB bounds) {
        double dx = Math.max(Math.max(bounds.minX - point.x, 0.0), point.x - bounds.maxX);
        double dy = Math.max(Math.max(bounds.minY - point.y, 0.0), point.y - bounds.maxY);
        double dz = Math.max(Math.max(bounds.minZ - point.z, 0.0), point.z - bounds.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Applies the same thread-local heavy mark around a direct hurt call.
     */
    public static boolean hurtAsHeavy(LivingEntity attacker, Entity target, DamageSource source, float damage) {
        HEAVY_ATTACKER.set(attacker.getUUID());
        try {
            return target.hurt(source, damage);
        } finally {
            HEAVY_ATTACKER.remove();
        }
    }

    /**
     * Empty stacks and the debug bracer are excluded; a real bracer, a throwing knife or any
     * QiInfusedWeapon counts.
     */
    public static boolean isCombatWeapon(ItemStack stack) {
        if (stack.isEmpty() || HeavyIronBracerItem.isDebugStack(stack)) {
            return false;
        }
        return HeavyIronBracerItem.isRealStack(stack)
            || stack.getItem() instanceof ThrowingKnifeItem
            || QiInfusedWeapon.isWeapon(stack);
    }

    /**
     * Returns true when the use is taken over, either by starting a channel or by refusing a
     * second one; outside combat or for untagged items the normal use proceeds.
     */
    public static boolean interceptTeleportUse(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        if (!isInCombat(player) || !stack.is(COMBAT_DELAYED_TELEPORT_ITEMS)) {
            return false;
        }
        if (PENDING_TELEPORTS.containsKey(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.teleport_channel_active"), true);
            return true;
        }
        // Stores the item rather than the stack, so the replay checks that the same item type is
        // still in that hand.
        Holder<Item> item = stack.getItem().builtInRegistryHolder();
        PENDING_TELEPORTS.put(player.getUUID(), new PendingTeleport(hand, item, player.serverLevel().getGameTime() + TELEPORT_CHANNEL_TICKS));
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.teleport_channel_started"), true);
        return true;
    }

    /**
     * When due, the entry is removed before the checks, so a swapped item or a dead player cancels
     * the teleport for good; staying in combat is not required.
     */
    private static void tickPendingTeleport(ServerPlayer player) {
        PendingTeleport pending = PENDING_TELEPORTS.get(player.getUUID());
        if (pending == null || player.serverLevel().getGameTime() < pending.executeAt()) {
            return;
        }
        PENDING_TELEPORTS.remove(player.getUUID());
        ItemStack stack = player.getItemInHand(pending.hand());
        if (!stack.is(pending.item()) || !player.isAlive()) {
            return;
        }
        InteractionResultHolder<ItemStack> result = stack.use(player.serverLevel(), player, pending.hand());
        // If use returned a different stack, that stack replaces the one in the hand.
        if (result.getObject() != stack) {
            player.setItemInHand(pending.hand(), result.getObject());
        }
    }

    /**
     * The public form also interrupts any spell preparation.
     */
    public static void clear(ServerPlayer player) {
        clear(player, true);
    }

    /**
     * Resets the persistent tags, refills posture and drops the transient entries; LAST_SYNC is
     * kept but the closing sync is forced anyway.
     */
    private static void clear(ServerPlayer player, boolean clearSpellPreparation) {
        player.getPersistentData().remove(COMBAT_UNTIL_TAG);
        player.getPersistentData().remove(MANUAL_COMBAT_TAG);
        player.getPersistentData().remove(POSTURE_BROKEN_UNTIL_TAG);
        player.getPersistentData().putFloat(POSTURE_TAG, maxPosture(player));
        RECENT_HITS.remove(player.getUUID());
        HEAVY_CHARGE_STARTS.remove(player.getUUID());
        PENDING_TELEPORTS.remove(player.getUUID());
        COMBO_STATES.remove(player.getUUID());
        if (clearSpellPreparation) {
            interruptSpellPreparation(player);
        }
        FuchenItem.clear(player);
        // Sends the block-stop animation only if the player had been blocking.
        setBlocking(player, false);
        sync(player, true);
    }

    /**
     * Only transient maps are emptied; the persistent tags remain, and the stored end time is
     * still compared against game time when the player returns.
     */
    public static void onLogout(ServerPlayer player) {
        RECENT_HITS.remove(player.getUUID());
        HEAVY_CHARGE_STARTS.remove(player.getUUID());
        PENDING_TELEPORTS.remove(player.getUUID());
        LAST_SYNC.remove(player.getUUID());
        COMBO_STATES.remove(player.getUUID());
        BLOCKING_PLAYERS.remove(player.getUUID());
        SPELL_PREPARATIONS.remove(player.getUUID());
        FuchenItem.clear(player);
        WhipItem.clearAnimationState(player);
    }

    /**
     * Outside combat the snapshot reports full posture, no break and 0 remaining ticks; manual
     * combat also reports 0 remaining. Unforced calls send only when the record differs from the
     * last one sent.
     */
    public static void sync(ServerPlayer player, boolean force) {
        boolean active = isInCombat(player);
        float max = maxPosture(player);
        // currentPosture may write the posture tag on first use.
        float posture = active ? currentPosture(player) : max;
        boolean broken = active && isPostureBroken(player);
        int remaining = active && !isManualCombat(player)
            ? (int) Math.max(0L, player.getPersistentData().getLong(COMBAT_UNTIL_TAG) - player.serverLevel().getGameTime())
            : 0;
        SyncState next = new SyncState(active, posture, max, remaining, broken);
        if (!force && next.equals(LAST_SYNC.get(player.getUUID()))) {
            return;
        }
        LAST_SYNC.put(player.getUUID(), next);
        PacketDistributor.sendToPlayer(
            player,
            new CombatPayloads.ClientboundCombatStatePayload(active, posture, max, remaining, broken));
    }

    /**
     * Clamps to the range from 0 to the current maximum before storing.
     */
    private static void setPosture(ServerPlayer player, float posture) {
        player.getPersistentData().putFloat(POSTURE_TAG, Math.max(0.0F, Math.min(maxPosture(player), posture)));
    }

    /**
     * Last hostile hit on a target: attacker UUID and game time.
     */
    private record RecentHit(UUID attacker, long gameTime) {
    }

    /**
     * Hand, item and absolute game time at which the delayed use replays.
     */
    private record PendingTeleport(InteractionHand hand, Holder<Item> item, long executeAt) {
    }

    /**
     * Normalized spell id and the game time the preparation began.
     */
    private record SpellPreparation(String spellId, long startedAt) {
    }

    /**
     * nextSlash stays in 0..2; lastTick is the game time of the last accepted broadcast.
     */
    private record ComboState(int nextSlash, long lastTick) {
    }

    /**
     * Record equality compares every component, which sync uses to detect change.
     */
    private record SyncState(boolean active, float posture, float maxPosture, int remainingTicks, boolean broken) {
    }
}
