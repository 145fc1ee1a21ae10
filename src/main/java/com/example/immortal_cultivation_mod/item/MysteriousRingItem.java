/*
 * Implements a ring curio whose whole per-stack state is a compound tag kept inside the stack's
 * custom data: readState hands out a detached copy, and saveState writes it back. A per-player
 * tick drives two phases. While asleep, the ring drains the player's qi once per second into
 * awakening progress. Once awake, it regenerates energy, watches player and world conditions,
 * plays scripted line sequences and delivers queued breakthrough rewards. Event hooks for damage,
 * kills, spells, learning and breakthroughs look up the equipped awake ring, pick lines from
 * numbered translation pools through RingElderProfiles and persist the changed state. An emergency
 * teleport spends energy to move a nearly dead player to a random safe surface spot.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.ring.RingElderProfiles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.world.YinQiField;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Each ring stack carries its own state. The constructor forces a stack size of one, so two rings
 * never share one tag.
 */
public class MysteriousRingItem extends Item implements ICurioItem {

    /**
     * Curios slot identifier. Both canEquip and findEquipped require it, so a ring sitting in any
     * other slot type counts as not worn.
     */
    public static final String RING_SLOT = "ring";

    /**
     * Upper clamp for stored energy. The lower clamp is 1 in getEnergy and setEnergy.
     */
    public static final int MAX_ENERGY = 1000;
    /**
     * Total qi the ring must absorb to wake. It is also the divisor of the item bar in both
     * phases.
     */
    public static final int AWAKENING_QI = 1000;

    /**
     * Display durations in ticks, sent inside each dialogue payload: elder lines use the first
     * value and system messages the second.
     */
    private static final int ELDER_MESSAGE_DURATION_TICKS = 80;
    private static final int SYSTEM_MESSAGE_DURATION_TICKS = 60;
    /**
     * Gap between consecutive lines of a scripted sequence. The awakening sequence also waits the
     * longer delay below before its first line.
     */
    private static final long SEQUENCE_INTERVAL_TICKS = 90L;
    private static final long AWAKENING_SEQUENCE_DELAY_TICKS = 130L;

    /**
     * Key under which the whole state compound sits in the stack's custom data. saveState rewrites
     * only this key and leaves sibling keys alone.
     */
    private static final String STATE_TAG = "immortal_cultivation_mod.mysterious_ring";
    /**
     * The presence of this key is the "initialized" marker. initialize stamps it once, and the
     * item bar and tooltip test it.
     */
    private static final String VERSION = "Version";
    private static final String AWAKE = "Awake";
    private static final String AWAKENING_PROGRESS = "AwakeningProgress";
    private static final String AWAKENING_STARTED = "AwakeningStarted";
    private static final String AWAKENING_PAUSED = "AwakeningPaused";
    /**
     * Bitmask of awakening messages already sent: bit 0 for 25%, bit 1 for 50%, bit 2 for 75%.
     */
    private static final String AWAKENING_MILESTONES = "AwakeningMilestones";
    private static final String ENERGY = "Energy";
    private static final String FIRST_AWAKENING_DONE = "FirstAwakeningDone";
    private static final String FIRST_EQUIP_DONE = "FirstEquipDone";
    /**
     * Set at awakening so the energy.1 line is spoken only after the awakening and first-equip
     * sequences have finished.
     */
    private static final String PENDING_ENERGY_ONE = "PendingEnergyOne";
    private static final String LAST_UNEQUIPPED = "LastUnequipped";
    private static final String EQUIPPED_AT = "EquippedAt";
    private static final String NEXT_AMBIENT = "NextAmbient";
    private static final String LAST_COMBAT_DIALOGUE = "LastCombatDialogue";
    /**
     * Compound mapping each dialogue pool name to a bitmask of lines already used.
     * speakRandomWithArg reads and updates it.
     */
    private static final String USED_DIALOGUES = "UsedDialogues";
    /**
     * Name of the running scripted sequence. A non-blank value suppresses ambient, combat and
     * reward output until tickSequence clears it.
     */
    private static final String SEQUENCE = "Sequence";
    private static final String SEQUENCE_INDEX = "SequenceIndex";
    private static final String SEQUENCE_NEXT = "SequenceNext";
    private static final String MEDITATING = "Meditating";
    private static final String QI_FULL_WARNED = "QiFullWarned";
    private static final String QI_LOW_WARNED = "QiLowWarned";
    private static final String BREAKTHROUGH_READY = "BreakthroughReady";
    /**
     * Remembers a breakthrough that could not be spoken right away, because the ring was not worn
     * or a sequence was running.
     */
    private static final String PENDING_UNEQUIPPED_BREAKTHROUGH =
            "PendingUnequippedBreakthrough";
    private static final String IN_COMBAT = "InCombat";
    private static final String FIRST_BATTLE_DONE = "FirstBattleDone";
    private static final String DIMENSION = "Dimension";
    private static final String LAST_SUNRISE_DAY = "LastSunriseDay";
    private static final String WAS_THUNDERING = "WasThundering";
    private static final String WAS_NIGHT = "WasNight";
    private static final String HIGH_QI_WARNED = "HighQiWarned";
    private static final String CURSED_AREA_WARNED = "CursedAreaWarned";
    private static final String INVENTORY_WARNED = "InventoryWarned";
    private static final String LOW_HP_WARNED = "LowHpWarned";
    private static final String CRITICAL_HP_WARNED = "CriticalHpWarned";
    private static final String LAST_DAMAGE_ID = "LastDamageId";
    private static final String SAME_DAMAGE_COUNT = "SameDamageCount";
    private static final String LAST_DAMAGE_TIME = "LastDamageTime";
    private static final String LAST_LOW_TARGET = "LastLowTarget";
    private static final String LAST_BREAKTHROUGH_FAILURE = "LastBreakthroughFailure";
    private static final String BREAKTHROUGH_FAILURES = "BreakthroughFailures";
    /**
     * List of compound reward entries. Each carries Level, Major, NoEligibleSpell, Spell, Material
     * and Count, and may later gain ReplacedKnownSpell and InventoryWarned.
     */
    private static final String PENDING_REWARDS = "PendingRewards";
    private static final String TELEPORT_COOLDOWN = "TeleportCooldown";
    private static final String TELEPORT_COUNT = "TeleportCount";
    private static final String LAST_TELEPORT_COST = "LastTeleportCost";
    private static final String TELEPORT_RECOVERED_SPOKEN =
            "TeleportRecoveredSpoken";
    /**
     * Origin position and dimension of the last emergency teleport, plus its time, used by
     * tickReturnWarning.
     */
    private static final String TELEPORT_ORIGIN_DIMENSION = "TeleportOriginDimension";
    private static final String TELEPORT_ORIGIN_X = "TeleportOriginX";
    private static final String TELEPORT_ORIGIN_Y = "TeleportOriginY";
    private static final String TELEPORT_ORIGIN_Z = "TeleportOriginZ";
    private static final String TELEPORT_TIME = "TeleportTime";
    private static final String RETURN_WARNING_SPOKEN = "ReturnWarningSpoken";
    /**
     * Stored on the player's persistent data, not on the ring, so equip transitions are detected
     * even if the player swaps which ring stack is worn.
     */
    private static final String PLAYER_WAS_EQUIPPED =
            "ImmortalCultivationMysteriousRingEquipped";

    /**
     * Qi moved into awakening progress per 20-tick step, before the caps for remaining qi and
     * remaining progress apply.
     */
    private static final int ABSORB_PER_SECOND = 10;
    private static final int ENERGY_REGEN_PER_SECOND = 1;
    /**
     * Minimum number of game ticks between two random combat lines from maybeCombatDialogue.
     */
    private static final int COMBAT_DIALOGUE_COOLDOWN = 500;
    /**
     * Ticks the emergency teleport stays unavailable after use. At the standard 20 ticks per
     * second, 12000 ticks is ten minutes.
     */
    private static final int TELEPORT_COOLDOWN_TICKS = 12000;
    /**
     * Ambient lines are rescheduled between 3600 and 6000 ticks ahead; see nextAmbientTime.
     */
    private static final int AMBIENT_MIN_TICKS = 3600;
    private static final int AMBIENT_EXTRA_TICKS = 2400;
    /**
     * Window after a teleport during which walking back near the origin triggers the
     * teleport.returned line.
     */
    private static final int RETURN_WARNING_TICKS = 6000;
    /**
     * Outer teleport distance in blocks. findSafeTeleportPosition also keeps at least 256 blocks
     * from the start.
     */
    private static final int TELEPORT_RADIUS = 5000;
    private static final int SAFE_POSITION_ATTEMPTS = 24;
    /**
     * Probability, once cooldown and sequence checks pass, that maybeCombatDialogue actually
     * speaks.
     */
    private static final float NORMAL_COMBAT_DIALOGUE_CHANCE = 1.0F / 8.0F;

    public MysteriousRingItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Refuses every Curios slot except the one named by RING_SLOT.
        return RING_SLOT.equals(slotContext.identifier());
    }

    @Override
    public ICurio.DropRule getDropRule(
            SlotContext slotContext,
            DamageSource source,
            boolean recentlyHit,
            ItemStack stack
    ) {
        // The ring stays with the player on death regardless of damage source.
        return ICurio.DropRule.ALWAYS_KEEP;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        CompoundTag state = readState(stack);
        // The bar appears only once initialize has run for this stack.
        return state.contains(VERSION);
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        CompoundTag state = readState(stack);
        // Uses energy once awake, otherwise clamped awakening progress. Both are scaled against
        // 1000, since MAX_ENERGY and AWAKENING_QI are both 1000, across the 13-pixel bar; for
        // example, 500 gives round(6.5) = 7.
        int value = state.getBoolean(AWAKE)
                ? getEnergy(state)
                : Mth.clamp(state.getInt(AWAKENING_PROGRESS), 0, AWAKENING_QI);
        return Math.round(13.0F * value / AWAKENING_QI);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // Gold bar when awake, purple while still sleeping.
        return readState(stack).getBoolean(AWAKE) ? 0xE8B83F : 0x7764C8;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        CompoundTag state = readState(stack);

        // A stack that is uninitialized or not yet awake shows its awakening progress out of
        // AWAKENING_QI and returns early.
        if (!state.contains(VERSION) || !state.getBoolean(AWAKE)) {
            int progress = Mth.clamp(state.getInt(AWAKENING_PROGRESS), 0, AWAKENING_QI);

            tooltip.add(Component.translatable(
                    "tooltip.immortal_cultivation_mod.mysterious_ring.sleeping"
            ).withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.translatable(
                    "tooltip.immortal_cultivation_mod.mysterious_ring.awakening",
                    progress,
                    AWAKENING_QI
            ).withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }

        // getEnergy clamps, so the tooltip never shows less than 1 energy.
        int energy = getEnergy(state);

        tooltip.add(Component.translatable(
                "tooltip.immortal_cultivation_mod.mysterious_ring.awake"
        ).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(
                "tooltip.immortal_cultivation_mod.mysterious_ring.energy",
                energy,
                MAX_ENERGY
        ).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("ring.ai.hint")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Per-player server update. Work gated on player.tickCount % 20 runs once every 20 player
     * ticks, while sequence playback and equip detection run on every call.
     */
    public static void tick(ServerPlayer player) {
        ItemStack equipped = findEquipped(player);
        // Prefers the worn ring. Otherwise it falls back to the first ring in the inventory, so an
        // unworn ring still initializes, absorbs qi and regenerates energy.
        ItemStack ring = equipped.isEmpty() ? findOwned(player) : equipped;
        boolean equippedNow = !equipped.isEmpty();
        boolean wasEquipped = player.getPersistentData().getBoolean(PLAYER_WAS_EQUIPPED);

        // With no ring at all, the player flag is cleared so the next time a ring is worn it
        // registers as a fresh equip.
        if (ring.isEmpty()) {
            if (wasEquipped) {
                player.getPersistentData().putBoolean(PLAYER_WAS_EQUIPPED, false);
            }
            return;
        }

        CompoundTag state = readState(ring);
        // Snapshot taken before any change; saveIfChanged compares against it so untouched state
        // is not rewritten every tick.
        CompoundTag before = state.copy();
        long now = player.level().getGameTime();

        initialize(player, state, now);
        if (state.getBoolean(AWAKE)) {
            // A freshly assigned elder id is saved to the stack at once. Helpers such as elderId
            // re-read the stack through findOwned, and without this save they would mint a
            // different id.
            boolean hadElder = state.hasUUID(ELDER_ID);
            ensureElder(player, state);
            if (!hadElder) {
                saveState(ring, state);
            }
        }
        // Runs before the phase split so equipping or removing is recorded even while the ring
        // still sleeps.
        handleEquipTransition(player, ring, state, equippedNow, wasEquipped, now);

        // A sleeping ring only absorbs qi, and only on the once-per-second step.
        if (!state.getBoolean(AWAKE)) {
            if (player.tickCount % 20 == 0) {
                tickAwakening(player, state, equippedNow, now);
            }
            saveIfChanged(ring, before, state);
            return;
        }

        // Energy regenerates whether or not the ring is worn. Condition checks and reward delivery
        // only happen while it is worn.
        if (player.tickCount % 20 == 0) {
            tickEnergy(player, state, equippedNow);
            if (equippedNow) {
                tickConditions(player, state, now);
                deliverPendingRewards(player, state);
            }
        }

        // The sequence is checked on every tick so each line fires on the exact tick stored in
        // SEQUENCE_NEXT.
        if (equippedNow) {
            tickSequence(player, state, now);
        }

        saveIfChanged(ring, before, state);
    }

    /**
     * Returns true only after the player has actually been moved. Every false return leaves
     * position, energy and cooldown untouched, though some paths still save the used-dialogue
     * mask.
     */
    public static boolean tryEmergencyTeleport(
            ServerPlayer player,
            DamageSource source,
            float incomingDamage
    ) {
        // Never fires for non-positive damage or while NpcProfile reports a spar partner.
        if (incomingDamage <= 0.0F || NpcProfile.sparPartner(player) != null) {
            return false;
        }

        // Triggers when the hit would leave health at or below max(1, 8% of max health), or when
        // the hit alone is at least current health. With 20 max health, the threshold is 1.6: at
        // 10 health, a 9-damage hit (predicted 1) triggers, and a 5-damage hit does not.
        float predictedHealth = player.getHealth() - incomingDamage;
        float criticalThreshold = Math.max(1.0F, player.getMaxHealth() * 0.08F);
        if (predictedHealth > criticalThreshold && incomingDamage < player.getHealth()) {
            return false;
        }

        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) {
            return false;
        }
        // The elder's profile can refuse the rescue. It is checked against overworld game time,
        // not the current level's time.
        if (elderProfiles(player).rescueRefused(
                elderId(player, ring),
                player.getUUID(),
                player.server.overworld().getGameTime()
        )) {
            return false;
        }

        CompoundTag state = readState(ring);
        long now = player.level().getGameTime();
        if (now < state.getLong(TELEPORT_COOLDOWN)) {
            return false;
        }

        // Energy must stay at least 1 after paying. With 20 max health the cost is 1, so at least
        // 2 energy is needed; with 250 max health the cost is 3.
        int cost = teleportEnergyCost(player);
        if (getEnergy(state) - cost < 1) {
            speakRandom(player, state, "combat.hp15_unavailable", 3);
            return false;
        }

        // A space-lock barrier at the feet or head blocks the teleport. The state is still saved
        // because speakRandom changed the used-dialogue mask.
        if (isSpaceLocked(player)) {
            speakRandom(player, state, "teleport.blocked", 3);
            saveState(ring, state);
            return false;
        }

        ServerLevel level = player.serverLevel();
        BlockPos target = findSafeTeleportPosition(player, level);
        if (target == null) {
            speakRandom(player, state, "teleport.blocked", 3);
            saveState(ring, state);
            return false;
        }

        // Departure particles and sound are placed at the old position, before the move.
        Vec3 origin = player.position();
        speakRandom(player, state, "teleport.before", 6);
        level.sendParticles(
                ParticleTypes.REVERSE_PORTAL,
                origin.x,
                origin.y + player.getBbHeight() * 0.5,
                origin.z,
                80,
                0.65,
                0.9,
                0.65,
                0.16
        );
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.2F, 0.72F);

        // All bookkeeping is written before the move: energy, cooldown, the cost that tickEnergy
        // later watches for recovery, the origin used by tickReturnWarning, and the running rescue
        // count.
        setEnergy(state, getEnergy(state) - cost);
        state.putLong(TELEPORT_COOLDOWN, now + TELEPORT_COOLDOWN_TICKS);
        state.putInt(LAST_TELEPORT_COST, cost);
        state.putBoolean(TELEPORT_RECOVERED_SPOKEN, false);
        state.putString(
                TELEPORT_ORIGIN_DIMENSION,
                player.level().dimension().location().toString()
        );
        state.putDouble(TELEPORT_ORIGIN_X, origin.x);
        state.putDouble(TELEPORT_ORIGIN_Y, origin.y);
        state.putDouble(TELEPORT_ORIGIN_Z, origin.z);
        state.putLong(TELEPORT_TIME, now);
        state.putBoolean(RETURN_WARNING_SPOKEN, false);
        int count = state.getInt(TELEPORT_COUNT) + 1;
        state.putInt(TELEPORT_COUNT, count);

        // Lands centred on the chosen block, keeping the player's facing.
        player.teleportTo(level, target.getX() + 0.5, target.getY(),
                target.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
        // Clears momentum and fall distance, grants at least 40 ticks of invulnerability, keeps
        // health at least 1 and puts out fire, so the arrival itself does not finish the player
        // off.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.resetFallDistance();
        player.invulnerableTime = Math.max(player.invulnerableTime, 40);
        player.setHealth(Math.max(1.0F, player.getHealth()));
        player.clearFire();

        level.sendParticles(
                ParticleTypes.PORTAL,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.5,
                player.getZ(),
                100,
                0.8,
                1.0,
                0.8,
                0.2
        );
        level.sendParticles(
                ParticleTypes.END_ROD,
                player.getX(),
                player.getY() + 0.8,
                player.getZ(),
                32,
                0.45,
                0.55,
                0.45,
                0.08
        );
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.2F, 1.05F);
        speakRandom(player, state, "teleport.after", 6);
        // The first rescue has its own line; later ones pass the running count into the
        // translation.
        if (count == 1) {
            speakElder(player, "teleport.first");
        } else {
            speakElder(player, "teleport.multiple", count);
        }
        // An extra 8% chance of a humorous line on each rescue.
        if (player.getRandom().nextFloat() < 0.08F) {
            speakRandom(player, state, "teleport.humorous", 3);
        }
        speakLowEnergyAfterUse(player, state);
        saveState(ring, state);
        return true;
    }

    /**
     * Runs on any positive damage taken while an awake ring is worn. It tracks repeated damage
     * types, low-health warnings and the chance of a combat line.
     */
    public static void onPlayerDamaged(
            ServerPlayer player,
            LivingEntity attacker,
            DamageSource source,
            float damage
    ) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty() || damage <= 0.0F) return;

        CompoundTag state = readState(ring);
        long now = player.level().getGameTime();
        // If this call spoke the one-time first-battle line, the regular combat line below is
        // skipped so the two do not stack.
        boolean firstBattleSpoken = beginCombatDialogue(player, state);
        String damageId = source.getMsgId();
        // A hit counts as a repeat only with the same damage message id within 240 ticks of the
        // previous hit. The same_attack line fires exactly on the third repeat, not on later ones.
        if (damageId.equals(state.getString(LAST_DAMAGE_ID))
                && now - state.getLong(LAST_DAMAGE_TIME) <= 240L) {
            int count = state.getInt(SAME_DAMAGE_COUNT) + 1;
            state.putInt(SAME_DAMAGE_COUNT, count);
            if (count == 3) {
                speakElder(player, "combat.same_attack");
            }
        } else {
            state.putString(LAST_DAMAGE_ID, damageId);
            state.putInt(SAME_DAMAGE_COUNT, 1);
        }
        state.putLong(LAST_DAMAGE_TIME, now);

        float health = player.getHealth();
        float maximum = Math.max(1.0F, player.getMaxHealth());
        float ratio = health / maximum;
        // The critical check comes first, so a hit that drops health to 15% or below skips the 30%
        // line. Both warned flags are re-armed in tickConditions once health rises above 25% and
        // 40%, respectively.
        if (ratio <= 0.15F && !state.getBoolean(CRITICAL_HP_WARNED)) {
            state.putBoolean(CRITICAL_HP_WARNED, true);
            // The critical-health line reflects whether a teleport is affordable and off cooldown
            // right now.
            int cost = teleportEnergyCost(player);
            if (getEnergy(state) - cost >= 1
                    && now >= state.getLong(TELEPORT_COOLDOWN)) {
                speakRandom(player, state, "combat.hp15_available", 3);
            } else {
                speakRandom(player, state, "combat.hp15_unavailable", 3);
            }
        } else if (ratio <= 0.30F && !state.getBoolean(LOW_HP_WARNED)) {
            state.putBoolean(LOW_HP_WARNED, true);
            speakRandom(player, state, "combat.hp30", 4);
        }

        // Compares realm indices: the attacker at least one realm above, or the same realm with
        // over 1.25 times the player's max health, picks a stronger-enemy pool; anything else
        // picks the generic entry pool.
        if (attacker != null && !firstBattleSpoken) {
            int level = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
            int enemyLevel = realmIndex(attacker);
            if (enemyLevel - level >= 1) {
                maybeCombatDialogue(player, state, "combat.much_stronger", 4, now);
            } else if (enemyLevel - level == 0
                    && attacker.getMaxHealth() > player.getMaxHealth() * 1.25F) {
                maybeCombatDialogue(player, state, "combat.slightly_stronger", 3, now);
            } else {
                maybeCombatDialogue(player, state, "combat.enter", 4, now);
            }
        }
        saveState(ring, state);
    }

    public static void onPlayerDamagedEnemy(
            ServerPlayer player,
            LivingEntity target,
            float damage
    ) {
        ItemStack ring = findEquippedAwake(player);
        // Self-damage is ignored.
        if (ring.isEmpty() || damage <= 0.0F || target == player) return;

        CompoundTag state = readState(ring);
        long now = player.level().getGameTime();
        boolean firstBattleSpoken = beginCombatDialogue(player, state);
        // Announces a target at 15% health or below once per target UUID. Hitting the same low
        // target again stays silent until a different target is recorded.
        float ratio = target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        if (ratio <= 0.15F) {
            String targetId = target.getUUID().toString();
            if (!targetId.equals(state.getString(LAST_LOW_TARGET))) {
                state.putString(LAST_LOW_TARGET, targetId);
                speakRandom(player, state, "combat.enemy_low", 3);
            }
        }

        int level = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        int enemyLevel = realmIndex(target);
        if (firstBattleSpoken) {
            saveState(ring, state);
            return;
        }
        // A target with at least three times the player's max health counts as a boss before
        // realms are compared.
        if (target.getMaxHealth() >= player.getMaxHealth() * 3.0F) {
            maybeCombatDialogue(player, state, "combat.boss", 4, now);
        } else if (enemyLevel + 1 < level) {
            maybeCombatDialogue(player, state, "combat.far_weaker", 3, now);
        } else {
            maybeCombatDialogue(player, state, "combat.enter", 4, now);
        }
        saveState(ring, state);
    }

    public static void onBlockedAttack(ServerPlayer player, float incomingDamage) {
        ItemStack ring = findEquippedAwake(player);
        // Only blocks of hits worth at least 12% of the player's max health can prompt a line.
        if (ring.isEmpty() || incomingDamage < player.getMaxHealth() * 0.12F) return;

        CompoundTag state = readState(ring);
        maybeCombatDialogue(player, state, "combat.blocked_huge", 3, player.level().getGameTime());
        saveState(ring, state);
    }

    public static void onEntityKilled(ServerPlayer player, LivingEntity target) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty() || target == player) return;

        CompoundTag state = readState(ring);
        long now = player.level().getGameTime();
        // Killing a cultivation NPC with the "fanren" archetype uses a separate pool. Every other
        // kill is judged by realm.
        if (target instanceof PathfinderMob mob
                && target instanceof CultivationNpc cultivator
                && "fanren".equals(cultivator.npcArchetype())) {
            maybeCombatDialogue(player, state, "behavior.harmless_kill", 3, now);
        } else {
            int level = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
            int enemyLevel = realmIndex(target);
            maybeCombatDialogue(
                    player,
                    state,
                    enemyLevel > level ? "combat.kill_stronger" : "combat.kill_equal",
                    enemyLevel > level ? 4 : 3,
                    now
            );
        }
        saveState(ring, state);
    }

    public static void onSpellCast(ServerPlayer player, String spellId) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) return;

        CompoundTag state = readState(ring);
        // The spell id is normalized before comparing, so alias forms of "zibao" also trigger the
        // line.
        if ("zibao".equals(ModSpells.normalizeId(spellId))) {
            speakRandom(player, state, "combat.forbidden", 3);
        }
        saveState(ring, state);
    }

    public static void onSpellProficiencyIncreased(
            ServerPlayer player,
            int oldValue,
            int newValue
    ) {
        // Speaks only when the value crosses into another tier. For example, 99 to 100 moves from
        // tier 0 to tier 1, while 150 to 400 stays in tier 1 and stays silent.
        if (proficiencyTier(oldValue) == proficiencyTier(newValue)) return;
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) return;
        CompoundTag state = readState(ring);
        speakRandom(player, state, "learning.proficiency", 4);
        saveState(ring, state);
    }

    public static void onLearningStarted(ServerPlayer player) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) return;
        CompoundTag state = readState(ring);
        speakRandom(player, state, "learning.begin", 4);
        saveState(ring, state);
    }

    public static void onLearningFailed(ServerPlayer player) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) return;
        CompoundTag state = readState(ring);
        speakRandom(player, state, "learning.failed", 4);
        saveState(ring, state);
    }

    public static void onLearningSucceeded(ServerPlayer player) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) return;
        CompoundTag state = readState(ring);
        speakRandom(player, state, "learning.success", 4);
        saveState(ring, state);
    }

    public static void onBreakthroughAttemptPoor(ServerPlayer player) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) return;
        CompoundTag state = readState(ring);
        speakRandom(player, state, "cultivation.breakthrough_poor", 4);
        saveState(ring, state);
    }

    public static void onBreakthroughFailure(ServerPlayer player) {
        ItemStack ring = findEquippedAwake(player);
        if (ring.isEmpty()) return;
        CompoundTag state = readState(ring);
        long now = player.level().getGameTime();
        // A failure within 2400 ticks of the previous one extends the streak; otherwise the streak
        // restarts at 1. A third failure in a streak, or more, gets the repeated-failure line.
        int count = now - state.getLong(LAST_BREAKTHROUGH_FAILURE) <= 2400L
                ? state.getInt(BREAKTHROUGH_FAILURES) + 1
                : 1;
        state.putLong(LAST_BREAKTHROUGH_FAILURE, now);
        state.putInt(BREAKTHROUGH_FAILURES, count);
        if (count >= 3) {
            speakElder(player, "cultivation.breakthrough_fail_repeated");
        } else {
            speakRandom(player, state, "cultivation.breakthrough_failed", 4);
        }
        saveState(ring, state);
    }

    public static void onBreakthroughSuccess(
            ServerPlayer player,
            String oldLevel,
            String newLevel
    ) {
        // Uses findOwned rather than findEquippedAwake, so a carried but unworn ring still queues
        // its reward.
        ItemStack ring = findOwned(player);
        if (ring.isEmpty()) return;

        CompoundTag state = readState(ring);
        if (!state.getBoolean(AWAKE)) return;

        boolean equipped = !findEquipped(player).isEmpty();
        boolean major = CultivationLevels.getRealmIndex(oldLevel)
                != CultivationLevels.getRealmIndex(newLevel);
        // The reward is queued before any line is spoken; deliverPendingRewards hands it out later
        // on the once-per-second step.
        enqueueReward(player, state, newLevel, major);

        // The breakthrough line is spoken only if the ring is worn and no sequence is running.
        // Otherwise it is deferred through PENDING_UNEQUIPPED_BREAKTHROUGH.
        if (!equipped) {
            state.putBoolean(PENDING_UNEQUIPPED_BREAKTHROUGH, true);
        } else if (state.getString(SEQUENCE).isBlank()) {
            speakBreakthrough(player, state, newLevel, major);
        } else {
            state.putBoolean(PENDING_UNEQUIPPED_BREAKTHROUGH, true);
        }
        saveState(ring, state);
    }

    /**
     * Runs once per stack. Later calls return at once because VERSION is present.
     */
    private static void initialize(ServerPlayer player, CompoundTag state, long now) {
        if (state.contains(VERSION)) return;

        state.putInt(VERSION, 1);
        state.putBoolean(AWAKE, false);
        state.putInt(AWAKENING_PROGRESS, 0);
        // Energy starts at 1, the minimum that getEnergy and setEnergy allow.
        state.putInt(ENERGY, 1);
        // The first ambient line is scheduled at once, and the current dimension is recorded so
        // tickConditions does not announce a dimension change on the first check.
        state.putLong(NEXT_AMBIENT, nextAmbientTime(player, now));
        state.putString(DIMENSION, player.level().dimension().location().toString());
        sendSystem(player, "obtained");
    }

    private static void tickAwakening(
            ServerPlayer player,
            CompoundTag state,
            boolean equipped,
            long now
    ) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);

        // With no qi, absorption pauses and the pause message is sent only once until absorption
        // resumes.
        if (data.qi() <= 0) {
            if (!state.getBoolean(AWAKENING_PAUSED)) {
                state.putBoolean(AWAKENING_PAUSED, true);
                sendSystem(player, "no_qi");
            }
            return;
        }

        // The first absorbing step sends the start message. Steps after a pause send the resume
        // message instead.
        if (!state.getBoolean(AWAKENING_STARTED)) {
            state.putBoolean(AWAKENING_STARTED, true);
            sendSystem(player, "absorption_started");
        } else if (state.getBoolean(AWAKENING_PAUSED)) {
            state.putBoolean(AWAKENING_PAUSED, false);
            sendSystem(player, "absorption_resumed");
        }

        int progress = Mth.clamp(state.getInt(AWAKENING_PROGRESS), 0, AWAKENING_QI);
        // Takes the smallest of 10, the player's qi and the progress still missing. At progress
        // 995 with 50 qi, only 5 is taken.
        int absorption = Math.min(ABSORB_PER_SECOND, Math.min(data.qi(), AWAKENING_QI - progress));
        if (absorption <= 0) {
            return;
        }

        // Writes the reduced qi back to the player's attachment before progress is stored on the
        // ring.
        ModAttachments.setData(player, data.withQi(data.qi() - absorption));
        int previous = progress;
        progress += absorption;
        state.putInt(AWAKENING_PROGRESS, progress);

        int milestones = state.getInt(AWAKENING_MILESTONES);
        // Each milestone fires when progress crosses its mark and its bit is still clear. A single
        // step of at most 10 can cross only one mark.
        if (previous < 250 && progress >= 250 && (milestones & 0b001) == 0) {
            sendSystem(player, "awakening_25");
            milestones |= 0b001;
        }
        if (previous < 500 && progress >= 500 && (milestones & 0b010) == 0) {
            sendSystem(player, "awakening_50");
            milestones |= 0b010;
        }
        if (previous < 750 && progress >= 750 && (milestones & 0b100) == 0) {
            sendSystem(player, "awakening_75");
            milestones |= 0b100;
        }
        state.putInt(AWAKENING_MILESTONES, milestones);

        // On completion, an elder id is assigned and the state is written to the owned stack, then
        // energy is reset to 1 with PENDING_ENERGY_ONE set so the energy.1 line waits for the
        // sequences.
        if (progress >= AWAKENING_QI) {
            state.putBoolean(AWAKE, true);
            ensureElder(player, state);
            saveState(findOwned(player), state);
            state.putInt(ENERGY, 1);
            state.putBoolean(PENDING_ENERGY_ONE, true);
            sendSystem(player, "awakening_complete");
            sendSystem(player, "awakening_status", 1, MAX_ENERGY);
            // When awakening completes unworn, no sequence starts here. handleEquipTransition
            // starts it on the next equip because FIRST_AWAKENING_DONE is still false.
            if (equipped) {
                startSequence(state, "awakening", now);
            }
        }
    }

    private static void handleEquipTransition(
            ServerPlayer player,
            ItemStack ring,
            CompoundTag state,
            boolean equipped,
            boolean wasEquipped,
            long now
    ) {
        // The player flag is updated even for a sleeping ring, so a ring that wakes while already
        // worn does not look like a new equip.
        if (equipped == wasEquipped) return;
        player.getPersistentData().putBoolean(PLAYER_WAS_EQUIPPED, equipped);
        if (!state.getBoolean(AWAKE)) return;

        if (equipped) {
            state.putLong(EQUIPPED_AT, now);
            // Equip order: the awakening sequence until it has completed once, then the
            // first-equip sequence, then ordinary greeting lines.
            if (!state.getBoolean(FIRST_AWAKENING_DONE)) {
                startSequence(state, "awakening", now);
            } else if (!state.getBoolean(FIRST_EQUIP_DONE)) {
                startSequence(state, "first_equip", now);
            } else {
                long away = state.getLong(LAST_UNEQUIPPED);
                // Away for at least 24000 ticks, one in-game day, gets the long-unused line. A
                // LAST_UNEQUIPPED of 0 means it was never removed and counts as a normal equip.
                if (away > 0L && now - away >= 24_000L) {
                    speakRandom(player, state, "equip.long_unused", 3);
                } else {
                    speakRandom(player, state, "equip.normal", 6);
                }
                handleRememberedBreakthrough(player, state);
            }
        } else {
            // Removal within 200 ticks of equipping gets a special quick-removal line.
            long worn = now - state.getLong(EQUIPPED_AT);
            if (worn >= 0L && worn <= 200L) {
                speakElder(player, "remove.quick");
            } else {
                speakRandom(player, state, "remove.normal", 3);
            }
            state.putLong(LAST_UNEQUIPPED, now);
        }
        saveState(ring, state);
    }

    /**
     * Adds one energy per call until MAX_ENERGY. Lines are spoken only while worn and only when
     * the value actually changed.
     */
    private static void tickEnergy(
            ServerPlayer player,
            CompoundTag state,
            boolean equipped
    ) {
        int before = getEnergy(state);
        if (before < MAX_ENERGY) {
            setEnergy(state, before + ENERGY_REGEN_PER_SECOND);
        }
        int now = getEnergy(state);
        if (!equipped || now == before) return;

        // Each threshold line fires on the step that crosses it, so each is spoken once per climb
        // from below.
        if (before < 100 && now >= 100) speakElder(player, "energy.100");
        if (before < 250 && now >= 250) speakElder(player, "energy.250");
        if (before < 500 && now >= 500) speakElder(player, "energy.500");
        if (before < 750 && now >= 750) speakElder(player, "energy.750");
        if (before < MAX_ENERGY && now >= MAX_ENERGY) speakElder(player, "energy.1000");
        int teleportCost = state.getInt(LAST_TELEPORT_COST);
        // Announces once that energy has climbed back above the last teleport cost. With a cost of
        // 3, the step from 3 to 4 triggers it.
        if (teleportCost > 0 && before <= teleportCost
                && now > teleportCost
                && !state.getBoolean(TELEPORT_RECOVERED_SPOKEN)) {
            state.putBoolean(TELEPORT_RECOVERED_SPOKEN, true);
            speakElder(player, "energy.teleport_ready");
        }
    }

    /**
     * Once-per-second checks while worn. Most checks pair a one-shot flag with a re-arm condition,
     * so each warning repeats only after the condition has cleared.
     */
    private static void tickConditions(
            ServerPlayer player,
            CompoundTag state,
            long now
    ) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);

        boolean meditating = data.isMeditating();
        if (meditating && !state.getBoolean(MEDITATING)) {
            speakRandom(player, state, "cultivation.begin", 4);
        }
        state.putBoolean(MEDITATING, meditating);

        // Max qi is the level definition plus bonus, at least 1. With 100 max qi, the full warning
        // fires at 90 and re-arms only below 75.
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                + data.maxQiBonus());
        boolean qiFull = data.qi() >= Math.max(1, maxQi * 9 / 10);
        if (qiFull && !state.getBoolean(QI_FULL_WARNED)) {
            state.putBoolean(QI_FULL_WARNED, true);
            speakRandom(player, state, "cultivation.qi_full", 3);
        } else if (!qiFull && data.qi() < maxQi * 3 / 4) {
            state.putBoolean(QI_FULL_WARNED, false);
        }

        // The low-qi warning needs combat, and it re-arms only once qi rises above max(1, 10% of
        // max qi).
        boolean qiLow = data.qi() <= Math.max(1, maxQi / 10);
        if (CombatStateManager.isInCombat(player) && qiLow
                && !state.getBoolean(QI_LOW_WARNED)) {
            state.putBoolean(QI_LOW_WARNED, true);
            speakRandom(player, state, "combat.qi_low", 3);
        } else if (!qiLow) {
            state.putBoolean(QI_LOW_WARNED, false);
        }

        // Ready means cultivation progress has reached the total needed for the level and qi is at
        // maximum.
        long breakthroughRequirement = CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
        boolean breakthroughReady = data.cultivationProgress() >= breakthroughRequirement
                && data.qi() >= maxQi;
        if (breakthroughReady && !state.getBoolean(BREAKTHROUGH_READY)) {
            state.putBoolean(BREAKTHROUGH_READY, true);
            speakRandom(player, state, "cultivation.breakthrough_ready", 3);
        } else if (!breakthroughReady) {
            state.putBoolean(BREAKTHROUGH_READY, false);
        }

        // Re-arms the damage-time health warnings, using higher thresholds than the ones that
        // trigger them.
        float hpRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
        if (hpRatio > 0.40F) state.putBoolean(LOW_HP_WARNED, false);
        if (hpRatio > 0.25F) state.putBoolean(CRITICAL_HP_WARNED, false);

        boolean inCombat = CombatStateManager.isInCombat(player);
        boolean wasInCombat = state.getBoolean(IN_COMBAT);
        // Entering combat first tries the one-time first-battle line and falls back to a random
        // entry line. Leaving combat may produce a retreat line.
        if (inCombat && !wasInCombat) {
            if (!beginCombatDialogue(player, state)) {
                maybeCombatDialogue(player, state, "combat.enter", 4, now);
            }
        } else if (!inCombat && wasInCombat) {
            maybeCombatDialogue(player, state, "combat.retreat", 3, now);
        }
        state.putBoolean(IN_COMBAT, inCombat);

        String dimension = player.level().dimension().location().toString();
        String previous = state.getString(DIMENSION);
        // A blank stored dimension, from before initialize recorded one, is not treated as a
        // change.
        if (!previous.isBlank() && !previous.equals(dimension)) {
            speakRandom(player, state, "exploration.dimension", 3);
        }
        state.putString(DIMENSION, dimension);

        boolean thundering = player.serverLevel().isThundering();
        if (thundering && !state.getBoolean(WAS_THUNDERING)) {
            speakRandom(player, state, "exploration.thunder", 3);
        }
        state.putBoolean(WAS_THUNDERING, thundering);

        long dayTime = player.serverLevel().getDayTime();
        // The day number and the tick within the day come from the day time. The sunrise line
        // fires during the first 800 ticks of a day, once per day number.
        long day = dayTime / 24_000L;
        long ticks = Math.floorMod(dayTime, 24_000L);
        if (ticks < 800L && state.getLong(LAST_SUNRISE_DAY) != day) {
            state.putLong(LAST_SUNRISE_DAY, day);
            speakRandom(player, state, "exploration.sunrise", 3);
        }

        // Night covers ticks 13000 to 23000 of the day, and its line fires on the first check
        // after night begins.
        boolean night = ticks >= 13_000L && ticks <= 23_000L;
        if (night && !state.getBoolean(WAS_NIGHT)) {
            speakRandom(player, state, "exploration.night", 3);
        }
        state.putBoolean(WAS_NIGHT, night);

        int ambientQi = ServerEvents.ambientQiValue(player);
        // Ambient qi of 25 or more warns once, with 50 or more choosing the spirit-vein pool. The
        // warning re-arms below 10.
        if (ambientQi >= 25 && !state.getBoolean(HIGH_QI_WARNED)) {
            state.putBoolean(HIGH_QI_WARNED, true);
            speakRandom(player, state,
                    ambientQi >= 50 ? "exploration.spirit_vein" : "exploration.high_qi", 3);
        } else if (ambientQi < 10) {
            state.putBoolean(HIGH_QI_WARNED, false);
        }

        int yinQi = YinQiField.sample(player.serverLevel(), player.blockPosition());
        // Yin qi of 8 or more warns once and re-arms below 4.
        if (yinQi >= 8 && !state.getBoolean(CURSED_AREA_WARNED)) {
            state.putBoolean(CURSED_AREA_WARNED, true);
            speakRandom(player, state, "exploration.cursed_area", 3);
        } else if (yinQi < 4) {
            state.putBoolean(CURSED_AREA_WARNED, false);
        }

        int usedSlots = 0;
        int totalSlots = player.getInventory().getContainerSize();
        for (int slot = 0; slot < totalSlots; slot++) {
            if (!player.getInventory().getItem(slot).isEmpty()) {
                usedSlots++;
            }
        }
        // Nearly full means no more than three slots left empty, counted over every slot the
        // inventory's container size reports.
        boolean inventoryNearlyFull = usedSlots >= totalSlots - 3;
        if (inventoryNearlyFull && !state.getBoolean(INVENTORY_WARNED)) {
            state.putBoolean(INVENTORY_WARNED, true);
            speakRandom(player, state, "behavior.inventory_full", 3);
        } else if (!inventoryNearlyFull) {
            state.putBoolean(INVENTORY_WARNED, false);
        }

        tickReturnWarning(player, state, now);
        tickAmbient(player, state, now);
        // A breakthrough deferred earlier is spoken here once no sequence is running.
        if (state.getString(SEQUENCE).isBlank()) {
            handleRememberedBreakthrough(player, state);
        }
    }

    private static void tickAmbient(
            ServerPlayer player,
            CompoundTag state,
            long now
    ) {
        long next = state.getLong(NEXT_AMBIENT);
        // A missing or zero schedule is initialized without speaking.
        if (next <= 0L) {
            state.putLong(NEXT_AMBIENT, nextAmbientTime(player, now));
            return;
        }
        // While a sequence runs, the due time is left unchanged, so the ambient line fires on the
        // first check after the sequence ends.
        if (now < next || !state.getString(SEQUENCE).isBlank()) return;

        state.putLong(NEXT_AMBIENT, nextAmbientTime(player, now));
        // A player who is standing still horizontally (speed squared below 1e-4) and not using an
        // item gets an idle line; otherwise a general ambient line.
        if (player.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4
                && !player.isUsingItem()) {
            speakRandom(player, state, "behavior.idle", 4);
        } else {
            speakRandom(player, state, "ambient", 11);
        }
    }

    private static void tickReturnWarning(
            ServerPlayer player,
            CompoundTag state,
            long now
    ) {
        // The warning applies only within 6000 ticks of a teleport, at most once per teleport, and
        // only in the origin dimension.
        long teleportTime = state.getLong(TELEPORT_TIME);
        if (teleportTime <= 0L || now - teleportTime > RETURN_WARNING_TICKS
                || state.getBoolean(RETURN_WARNING_SPOKEN)) {
            return;
        }

        String originDimension = state.getString(TELEPORT_ORIGIN_DIMENSION);
        if (!player.level().dimension().location().toString().equals(originDimension)) {
            return;
        }

        Vec3 origin = new Vec3(
                state.getDouble(TELEPORT_ORIGIN_X),
                state.getDouble(TELEPORT_ORIGIN_Y),
                state.getDouble(TELEPORT_ORIGIN_Z)
        );
        // Requires being within 64 blocks of the origin and more than 100 ticks after the
        // teleport.
        if (player.position().distanceToSqr(origin) > 64.0 * 64.0
                || now - teleportTime <= 100L) {
            return;
        }

        state.putBoolean(RETURN_WARNING_SPOKEN, true);
        speakRandom(player, state, "teleport.returned", 3);
    }

    private static void startSequence(CompoundTag state, String sequence, long now) {
        // Does nothing while another sequence is running, so a new sequence never overwrites one
        // in progress.
        if (!state.getString(SEQUENCE).isBlank()) return;
        state.putString(SEQUENCE, sequence);
        state.putInt(SEQUENCE_INDEX, 0);
        // The awakening sequence waits 130 ticks before its first line; other sequences start on
        // the next check.
        long delay = "awakening".equals(sequence) ? AWAKENING_SEQUENCE_DELAY_TICKS : 0L;
        state.putLong(SEQUENCE_NEXT, now + delay);
    }

    private static void tickSequence(
            ServerPlayer player,
            CompoundTag state,
            long now
    ) {
        String sequence = state.getString(SEQUENCE);
        if (sequence.isBlank() || now < state.getLong(SEQUENCE_NEXT)) return;

        // The awakening sequence speaks keys .1 to .6 and other sequences .1 to .3, 90 ticks
        // apart. With awakening started at tick 0, lines fall at 130, 220, through 580.
        int max = "awakening".equals(sequence) ? 6 : 3;
        int index = state.getInt(SEQUENCE_INDEX);
        if (index < max) {
            speakElder(player, sequence + "." + (index + 1));
            state.putInt(SEQUENCE_INDEX, index + 1);
            state.putLong(SEQUENCE_NEXT, now + SEQUENCE_INTERVAL_TICKS);
            return;
        }

        // Once the awakening lines are done, it marks them done and chains straight into
        // first_equip after 25 ticks, skipping startSequence.
        if ("awakening".equals(sequence)) {
            state.putBoolean(FIRST_AWAKENING_DONE, true);
            state.putString(SEQUENCE, "first_equip");
            state.putInt(SEQUENCE_INDEX, 0);
            state.putLong(SEQUENCE_NEXT, now + 25L);
            return;
        }

        // End of first_equip: its keys are removed so the sequence reads as blank, and then any
        // energy.1 line and deferred breakthrough are spoken.
        state.putBoolean(FIRST_EQUIP_DONE, true);
        state.remove(SEQUENCE);
        state.remove(SEQUENCE_INDEX);
        state.remove(SEQUENCE_NEXT);
        if (state.getBoolean(PENDING_ENERGY_ONE)) {
            state.putBoolean(PENDING_ENERGY_ONE, false);
            speakElder(player, "energy.1");
        }
        handleRememberedBreakthrough(player, state);
    }

    private static void handleRememberedBreakthrough(
            ServerPlayer player,
            CompoundTag state
    ) {
        // Clears the flag before speaking, so the deferred line is said once.
        if (!state.getBoolean(PENDING_UNEQUIPPED_BREAKTHROUGH)) return;
        state.putBoolean(PENDING_UNEQUIPPED_BREAKTHROUGH, false);
        speakElder(player, "cultivation.breakthrough_while_unequipped");
    }

    private static void speakBreakthrough(
            ServerPlayer player,
            CompoundTag state,
            String newLevel,
            boolean major
    ) {
        // Minor advances draw from a random pool. Major ones compare the new level's realm name
        // against four fixed names and fall back to the higher-realm line.
        if (!major) {
            speakRandom(player, state, "cultivation.minor_advance", 4);
            return;
        }

        String realm = CultivationLevels.getLevelDef(newLevel).realm();
        if ("\u7ec3\u6c14".equals(realm)) {
            speakElder(player, "cultivation.major.lianqi");
        } else if ("筑基".equals(realm)) {
            speakElder(player, "cultivation.major.zhuji");
        } else if ("金丹".equals(realm)) {
            speakElder(player, "cultivation.major.jindan");
        } else if ("元婴".equals(realm)) {
            speakElder(player, "cultivation.major.yuanying");
        } else {
            speakElder(player, "cultivation.major.higher");
        }
    }

    private static void enqueueReward(
            ServerPlayer player,
            CompoundTag state,
            String newLevel,
            boolean major
    ) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Candidates are spells that require exactly the new level, are eligible as random
        // rewards, are not yet known and are known to this ring's elder.
        List<ModSpells.SpellDef> candidates = ModSpells.all().stream()
                .filter(spell -> newLevel.equals(spell.requiredLevel()))
                .filter(spell -> ModSpells.isRandomRewardEligible(spell.id()))
                .filter(spell -> !data.knownSpells().contains(spell.id()))
                .filter(spell -> elderProfiles(player).knows(
                        elderId(player, findOwned(player)),
                        spell.id()
                ))
                .toList();
        // With no candidate, the spell stays blank and a replacement material is reserved instead
        // of the normal one.
        String selectedSpell = candidates.isEmpty()
                ? ""
                : candidates.get(elderChoice(player, candidates.size())).id();
        boolean replacement = candidates.isEmpty();
        MaterialReward material = replacement
                ? replacementMaterialReward(player, newLevel)
                : materialReward(player, newLevel, major);

        CompoundTag pending = new CompoundTag();
        pending.putString("Level", newLevel);
        pending.putBoolean("Major", major);
        pending.putBoolean("NoEligibleSpell", replacement);
        pending.putString("Spell", selectedSpell);
        pending.putString("Material", material.itemId());
        pending.putInt("Count", material.count());
        // Type 10 is the NBT compound type. Entries are appended, so rewards are delivered in
        // breakthrough order.
        ListTag list = state.getList(PENDING_REWARDS, 10);
        list.add(pending);
        state.put(PENDING_REWARDS, list);
    }

    private static MaterialReward materialReward(
            ServerPlayer player,
            String level,
            boolean major
    ) {
        // Realm 1 and below pay 8 to 16 spirit stones. Realms 2 and 3 pay medium stones, and
        // higher realms pay high stones, with major advances drawing from larger ranges.
        int realmIndex = CultivationLevels.getRealmIndex(level);
        String material;
        int count;
        if (realmIndex <= 1) {
            material = "immortal_cultivation_mod:spirit_stone";
            count = elderRange(player, 8, 17);
        } else if (realmIndex <= 3) {
            material = "immortal_cultivation_mod:medium_spirit_stone";
            count = elderRange(player, major ? 6 : 3, major ? 13 : 8);
        } else {
            material = "immortal_cultivation_mod:high_spirit_stone";
            count = elderRange(player, major ? 3 : 1, major ? 7 : 4);
        }
        // The stored count is whatever reserveGift returns for the rolled count, not necessarily
        // the roll itself.
        return new MaterialReward(
                material,
                elderProfiles(player).reserveGift(elderId(player, findOwned(player)), material, count)
        );
    }

    private static MaterialReward replacementMaterialReward(
            ServerPlayer player,
            String level
    ) {
        int realmIndex = CultivationLevels.getRealmIndex(level);
        // Replacement rewards are one tier above the normal material: realm 1 and below gets 4 to
        // 8 medium stones; otherwise high stones, 2 to 5 up to realm 3 and 5 to 10 above it.
        if (realmIndex <= 1) {
            return new MaterialReward(
                    "immortal_cultivation_mod:medium_spirit_stone",
                    reserveReplacement(player, "medium_spirit_stone", 4, 9)
            );
        }
        return new MaterialReward(
                "immortal_cultivation_mod:high_spirit_stone",
                reserveReplacement(
                        player,
                        "high_spirit_stone",
                        realmIndex <= 3 ? 2 : 5,
                        realmIndex <= 3 ? 6 : 11
                )
        );
    }

    /**
     * Delivers at most the head of the queue per call, and nothing while a sequence is running.
     */
    private static void deliverPendingRewards(
            ServerPlayer player,
            CompoundTag state
    ) {
        if (!state.getString(SEQUENCE).isBlank()) return;

        ListTag list = state.getList(PENDING_REWARDS, 10);
        if (list.isEmpty()) return;

        CompoundTag reward = list.getCompound(0);
        String rememberedSpell = ModSpells.normalizeId(reward.getString("Spell"));
        ModSpells.SpellDef knownSpell = rememberedSpell.isBlank()
                ? null
                : ModSpells.get(rememberedSpell);
        ModAttachments.CultivationData preflightData = ModAttachments.getData(player);
        // A queued spell that has since been learned, or counts as innately known, is swapped for
        // a replacement material before delivery, and the swap is marked with ReplacedKnownSpell.
        if (knownSpell != null
                && (preflightData.knownSpells().contains(rememberedSpell)
                || ModSpells.isInnateKnown(rememberedSpell, preflightData))) {
            MaterialReward replacement = replacementMaterialReward(
                    player,
                    reward.getString("Level")
            );
            reward.putString("Material", replacement.itemId());
            reward.putInt("Count", replacement.count());
            reward.putString("Spell", "");
            reward.putBoolean("ReplacedKnownSpell", true);
            list.set(0, reward);
            state.put(PENDING_REWARDS, list);
        }

        String materialId = reward.getString("Material");
        int count = reward.getInt("Count");
        // An unparsable id, an unregistered item or a non-positive count yields no material stack.
        ResourceLocation key = ResourceLocation.tryParse(materialId);
        Item material = key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
        ItemStack remainingMaterial = material == Items.AIR || count <= 0
                ? ItemStack.EMPTY
                : new ItemStack(material, count);
        if (!remainingMaterial.isEmpty()) {
            // Inventory.add shrinks the passed stack by what it placed, so count minus its
            // remaining size is the amount actually delivered and reported to the profiles.
            player.getInventory().add(remainingMaterial);
            elderProfiles(player).delivered(
                    elderId(player, findOwned(player)),
                    materialId,
                    count - remainingMaterial.getCount()
            );
            // Leftover material stays queued with the reduced count, and the call returns before
            // the spell step. The inventory-full line is spoken once per reward entry.
            if (!remainingMaterial.isEmpty()) {
                reward.putInt("Count", remainingMaterial.getCount());
                list.set(0, reward);
                state.put(PENDING_REWARDS, list);
                if (!reward.getBoolean("InventoryWarned")) {
                    reward.putBoolean("InventoryWarned", true);
                    list.set(0, reward);
                    state.put(PENDING_REWARDS, list);
                    speakElder(player, "reward.inventory_full");
                }
                return;
            }
        }

        String spellId = ModSpells.normalizeId(reward.getString("Spell"));
        ModSpells.SpellDef spell = spellId.isBlank() ? null : ModSpells.get(spellId);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        boolean spellGiven = false;
        boolean spellAlreadyKnown = false;
        // The spell is granted only if still unknown. The new list is stored and synced to the
        // client before the elder profile records the teaching.
        if (spell != null) {
            if (!data.knownSpells().contains(spellId)
                    && !ModSpells.isInnateKnown(spellId, data)) {
                List<String> spells = new ArrayList<>(data.knownSpells());
                spells.add(spellId);
                ModAttachments.setData(player, data.withKnownSpells(List.copyOf(spells)));
                ServerEvents.syncPlayerData(player);
                spellGiven = true;
                elderProfiles(player).taught(elderId(player, findOwned(player)), spellId);
            } else {
                spellAlreadyKnown = true;
            }
        }

        // Message priority runs spell plus material, spell only, already-known, no eligible spell,
        // material only, and finally the no-spells line as the fallback.
        if (spellGiven && material != Items.AIR && count > 0) {
            speakElder(player, "reward.both", spell.name(), material.getDescription());
        } else if (spellGiven) {
            speakRandomWithArg(player, state, "reward.spell", 5, spell.name());
        } else if (spellAlreadyKnown || reward.getBoolean("ReplacedKnownSpell")) {
            speakElder(player, "reward.already_known");
        } else if (reward.getBoolean("NoEligibleSpell")) {
            speakElder(player, "reward.no_spells");
        } else if (material != Items.AIR && count > 0) {
            speakRandomWithArg(player, state, "reward.material", 4, material.getDescription());
        } else {
            speakElder(player, "reward.no_spells");
        }

        // The head entry is removed only after full delivery; the partial-delivery path returns
        // earlier.
        list.remove(0);
        state.put(PENDING_REWARDS, list);
    }

    private static void speakLowEnergyAfterUse(ServerPlayer player, CompoundTag state) {
        int energy = getEnergy(state);
        // Exactly 1 energy, the floor, gets its own line; anything under 200 draws a low-energy
        // line.
        if (energy == 1) {
            speakElder(player, "energy.exactly_one");
        } else if (energy < 200) {
            speakRandom(player, state, "energy.low", 3);
        }
    }

    private static void maybeCombatDialogue(
            ServerPlayer player,
            CompoundTag state,
            String pool,
            int choices,
            long now
    ) {
        // Random combat lines are suppressed during sequences, rate-limited to one per 500 ticks
        // and then pass only with a 1/8 chance. The cooldown is stamped only when a line is
        // actually spoken.
        if (!state.getString(SEQUENCE).isBlank()) return;
        if (now - state.getLong(LAST_COMBAT_DIALOGUE) < COMBAT_DIALOGUE_COOLDOWN) return;
        if (player.getRandom().nextFloat() >= NORMAL_COMBAT_DIALOGUE_CHANCE) return;

        state.putLong(LAST_COMBAT_DIALOGUE, now);
        speakRandom(player, state, pool, choices);
    }

    private static boolean beginCombatDialogue(
            ServerPlayer player,
            CompoundTag state
    ) {
        // Returns true only when this call spoke the one-time first-battle line. It also sets
        // IN_COMBAT, which tickConditions compares to detect the start and end of combat.
        if (!CombatStateManager.isInCombat(player) || state.getBoolean(IN_COMBAT)) {
            return false;
        }
        state.putBoolean(IN_COMBAT, true);
        if (state.getBoolean(FIRST_BATTLE_DONE)) return false;
        state.putBoolean(FIRST_BATTLE_DONE, true);
        speakElder(player, "combat.first");
        return true;
    }

    private static void speakRandom(
            ServerPlayer player,
            CompoundTag state,
            String pool,
            int choices
    ) {
        // Same as speakRandomWithArg with no translation arguments.
        speakRandomWithArg(player, state, pool, choices);
    }

    private static void speakRandomWithArg(
            ServerPlayer player,
            CompoundTag state,
            String pool,
            int choices,
            Object... args
    ) {
        // Pools are limited to 1 to 30 lines so the shifted mask stays inside a positive int.
        if (choices <= 0 || choices >= 31) return;

        // Per-pool bitmask of lines already spoken; resets once every line has been used.
        CompoundTag used = state.getCompound(USED_DIALOGUES);
        // Example: with 4 choices the full mask is 0b1111. If 0b0101 is used, the available lines
        // are bits 1 and 3; an offset of 1 selects bit 3, and the key ends in ".4".
        int usedValue = used.getInt(pool);
        int complete = (1 << choices) - 1;
        if ((usedValue & complete) == complete) {
            usedValue = 0;
        }
        int available = complete & ~usedValue;
        int remaining = Integer.bitCount(available);
        // The offset comes from the elder's choice. At least one bit is always available because a
        // full mask is cleared above.
        int selectedOffset = elderChoice(player, remaining);
        int selected = 0;
        for (int i = 0; i < choices; i++) {
            if ((available & (1 << i)) != 0 && selectedOffset-- == 0) {
                selected = i;
                break;
            }
        }

        used.putInt(pool, usedValue | (1 << selected));
        state.put(USED_DIALOGUES, used);
        speakElder(player, pool + "." + (selected + 1), args);
    }

    private static void speakElder(ServerPlayer player, String suffix, Object... args) {
        ItemStack ring = findOwned(player);
        // Uses the elder's profile name for an awake owned ring, and a fixed default name
        // otherwise.
        String elderName = ring.isEmpty() || !readState(ring).getBoolean(AWAKE)
                ? "戒老"
                : elderProfiles(player).profile(elderId(player, ring)).getString("Name");
        // Elder lines are sent gold, prefixed with the bracketed name, with the payload flag true.
        // sendSystem sends grey text with the flag false and the shorter duration.
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundRingDialoguePayload(
                Component.literal("【" + elderName + "】").append(
                        Component.translatable(
                                "dialogue.immortal_cultivation_mod.mysterious_ring." + suffix,
                                args
                        )
                ).withStyle(ChatFormatting.GOLD),
                true,
                ELDER_MESSAGE_DURATION_TICKS
        ));
    }

    private static void sendSystem(ServerPlayer player, String suffix, Object... args) {
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundRingDialoguePayload(
                Component.translatable(
                        "message.immortal_cultivation_mod.mysterious_ring." + suffix,
                        args
                ).withStyle(ChatFormatting.GRAY),
                false,
                SYSTEM_MESSAGE_DURATION_TICKS
        ));
    }

    private static long nextAmbientTime(ServerPlayer player, long now) {
        // Due time is now plus 3600 to 6000 ticks inclusive.
        return now + AMBIENT_MIN_TICKS
                + player.getRandom().nextInt(AMBIENT_EXTRA_TICKS + 1);
    }

    private static int teleportEnergyCost(ServerPlayer player) {
        // One percent of max health, rounded up, with a minimum of 1. For example, 20 max health
        // costs 1 and 150 costs 2.
        return Math.max(1, Mth.ceil(player.getMaxHealth() * 0.01F));
    }

    private static boolean isSpaceLocked(ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        // Checks only the feet block and the block above for the barrier.
        return player.level().getBlockState(feet).is(ModBlocks.SUOKONG_BARRIER.get())
                || player.level().getBlockState(feet.above())
                .is(ModBlocks.SUOKONG_BARRIER.get());
    }

    private static BlockPos findSafeTeleportPosition(
            ServerPlayer player,
            ServerLevel level
    ) {
        int originX = player.getBlockX();
        int originZ = player.getBlockZ();
        // Picks a random angle and a distance uniform in [256, 5000) from the current column, then
        // takes the surface height there. It gives up with null after 24 failed tries.
        for (int attempt = 0; attempt < SAFE_POSITION_ATTEMPTS; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 256.0
                    + player.getRandom().nextDouble() * (TELEPORT_RADIUS - 256.0);
            int x = originX + Mth.floor(Math.cos(angle) * radius);
            int z = originZ + Mth.floor(Math.sin(angle) * radius);
            // The heightmap height is the first position above the highest motion-blocking
            // non-leaf block, so the candidate stands on top of that block.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            if (isSafeTeleportPosition(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    private static boolean isSafeTeleportPosition(
            ServerLevel level,
            BlockPos feet
    ) {
        // Rejects spots outside the world border or within one block of the bottom or two blocks
        // of the top build limit.
        if (!level.getWorldBorder().isWithinBounds(feet)
                || feet.getY() <= level.getMinBuildHeight() + 1
                || feet.getY() >= level.getMaxBuildHeight() - 2) {
            return false;
        }
        BlockPos below = feet.below();
        BlockState floor = level.getBlockState(below);
        BlockState legs = level.getBlockState(feet);
        BlockState head = level.getBlockState(feet.above());

        // Requires no fluid in the floor, leg or head blocks, a sturdy top face on the floor, and
        // no collision at legs or head.
        if (!floor.getFluidState().isEmpty()
                || !legs.getFluidState().isEmpty()
                || !head.getFluidState().isEmpty()
                || !floor.isFaceSturdy(level, below, Direction.UP)
                || !legs.getCollisionShape(level, feet).isEmpty()
                || !head.getCollisionShape(level, feet.above()).isEmpty()) {
            return false;
        }

        // Also excludes damaging floors such as magma, cactus, campfires and fire, and powder snow
        // at leg height.
        return !(floor.is(Blocks.MAGMA_BLOCK)
                || floor.is(Blocks.CACTUS)
                || floor.is(Blocks.CAMPFIRE)
                || floor.is(Blocks.SOUL_CAMPFIRE)
                || floor.is(Blocks.FIRE)
                || floor.is(Blocks.SOUL_FIRE)
                || legs.is(Blocks.POWDER_SNOW));
    }

    private static int realmIndex(LivingEntity entity) {
        // Players use their cultivation level and cultivation NPCs use their profile realm. Any
        // other entity counts as realm 0.
        if (entity instanceof ServerPlayer player) {
            return CultivationLevels.getRealmIndex(
                    ModAttachments.getData(player).cultivationLevel()
            );
        }
        if (entity instanceof PathfinderMob mob
                && entity instanceof CultivationNpc cultivator) {
            return CultivationLevels.getRealmIndex(NpcProfile.realm(
                    mob,
                    cultivator.npcArchetype()
            ));
        }
        return 0;
    }

    private static int proficiencyTier(int value) {
        // Tier boundaries are 100, 500, 1000 and 10000.
        if (value >= 10_000) return 4;
        if (value >= 1_000) return 3;
        if (value >= 500) return 2;
        return value >= 100 ? 1 : 0;
    }

    public static ItemStack findEquippedAwake(ServerPlayer player) {
        ItemStack stack = findEquipped(player);
        // Returns the worn ring only if it is awake; otherwise an empty stack.
        return !stack.isEmpty() && readState(stack).getBoolean(AWAKE)
                ? stack
                : ItemStack.EMPTY;
    }

    public static ItemStack findTalkRing(ServerPlayer player) {
        // Checks the main hand, then the off hand, for an awake ring, then falls back to the worn
        // one.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.is(ModItems.MYSTERIOUS_RING.get())
                    && readState(held).getBoolean(AWAKE)) {
                return held;
            }
        }
        return findEquippedAwake(player);
    }

    public static ItemStack findConversationRing(
            ServerPlayer player,
            UUID elderId
    ) {
        // Search order is held, worn, main inventory, then offhand. A null elderId accepts the
        // first awake ring found, and a non-null one requires that ring's elder id to match.
        ItemStack held = findTalkRing(player);
        if (!held.isEmpty()
                && (elderId == null || elderId.equals(elderId(player, held)))) {
            return held;
        }
        ItemStack equipped = findEquippedAwake(player);
        if (!equipped.isEmpty()
                && (elderId == null || elderId.equals(elderId(player, equipped)))) {
            return equipped;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(ModItems.MYSTERIOUS_RING.get())
                    && readState(stack).getBoolean(AWAKE)
                    && (elderId == null || elderId.equals(elderId(player, stack)))) {
                return stack;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(ModItems.MYSTERIOUS_RING.get())
                    && readState(stack).getBoolean(AWAKE)
                    && (elderId == null || elderId.equals(elderId(player, stack)))) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    public static String elderLiveRingFacts(
            ServerPlayer player,
            ItemStack ring
    ) {
        CompoundTag state = readState(ring);
        // Remaining cooldown is floored at 0, so an expired cooldown reads 0 rather than negative.
        long remaining = Math.max(
                0L,
                state.getLong(TELEPORT_COOLDOWN) - player.level().getGameTime()
        );
        return "Stored ring energy=" + getEnergy(state) + "/" + MAX_ENERGY
                + "; emergency teleport cooldown remaining ticks=" + remaining
                + "; emergency rescues=" + state.getInt(TELEPORT_COUNT) + ".";
    }

    private static ItemStack findEquipped(ServerPlayer player) {
        // Finds the first curio of this item and accepts it only if it sits in the ring slot.
        return CuriosApi.getCuriosInventory(player)
                .flatMap(inventory -> inventory.findFirstCurio(ModItems.MYSTERIOUS_RING.get()))
                .filter(result -> RING_SLOT.equals(result.slotContext().identifier()))
                .map(SlotResult::stack)
                .orElse(ItemStack.EMPTY);
    }

    private static ItemStack findOwned(ServerPlayer player) {
        ItemStack equipped = findEquipped(player);
        if (!equipped.isEmpty()) {
            return equipped;
        }

        // Returns the first ring by inventory slot index.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.MYSTERIOUS_RING.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static int getEnergy(CompoundTag state) {
        // A missing key reads as 0 and is clamped up to 1.
        return Mth.clamp(state.getInt(ENERGY), 1, MAX_ENERGY);
    }

    private static UUID ensureElder(ServerPlayer player, CompoundTag state) {
        // Generates a random elder id only if none is stored. RingElderProfiles.profile is called
        // for the id before returning.
        if (!state.hasUUID(ELDER_ID)) {
            state.putUUID(ELDER_ID, UUID.randomUUID());
        }
        UUID elderId = state.getUUID(ELDER_ID);
        elderProfiles(player).profile(elderId);
        return elderId;
    }

    public static UUID elderId(ServerPlayer player, ItemStack ring) {
        CompoundTag state = readState(ring);
        // Throws for an empty or sleeping ring, so callers must check first; findEquippedAwake and
        // findConversationRing already filter for awake rings. A newly created id is saved to this
        // stack.
        if (ring.isEmpty() || !state.getBoolean(AWAKE)) {
            throw new IllegalArgumentException("Ring must be awake");
        }
        boolean hadElder = state.hasUUID(ELDER_ID);
        UUID elderId = ensureElder(player, state);
        if (!hadElder) saveState(ring, state);
        return elderId;
    }

    private static RingElderProfiles elderProfiles(ServerPlayer player) {
        return RingElderProfiles.get(player.server);
    }

    private static int elderChoice(ServerPlayer player, int bound) {
        // The elder's profile makes the choice for the ring found by findOwned; the result is
        // expected within [0, bound).
        return elderProfiles(player).choose(elderId(player, findOwned(player)), bound);
    }

    private static int elderRange(
            ServerPlayer player,
            int inclusiveMinimum,
            int exclusiveMaximum
    ) {
        // Lower bound inclusive, upper exclusive: elderRange(player, 8, 17) yields 8 to 16.
        return inclusiveMinimum + elderChoice(
                player,
                exclusiveMaximum - inclusiveMinimum
        );
    }

    private static int reserveReplacement(
            ServerPlayer player,
            String suffix,
            int minimum,
            int maximum
    ) {
        // Rolls the count first, then reserves it against the elder's profile, which supplies the
        // final count.
        return elderProfiles(player).reserveGift(
                elderId(player, findOwned(player)),
                "immortal_cultivation_mod:" + suffix,
                elderRange(player, minimum, maximum)
        );
    }

    private static void setEnergy(CompoundTag state, int energy) {
        // Clamped like getEnergy, so spending can never drive energy below 1.
        state.putInt(ENERGY, Mth.clamp(energy, 1, MAX_ENERGY));
    }

    private static CompoundTag readState(ItemStack stack) {
        // Returns a detached copy. Edits have no effect on the stack until saveState writes them
        // back.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(STATE_TAG, Tag.TAG_COMPOUND)
                ? tag.getCompound(STATE_TAG).copy()
                : new CompoundTag();
    }

    private static void saveIfChanged(
            ItemStack stack,
            CompoundTag before,
            CompoundTag after
    ) {
        // Compares the full tags, so any change, including used-dialogue masks, triggers a write.
        if (!before.equals(after)) {
            saveState(stack, after);
        }
    }

    private static void saveState(ItemStack stack, CompoundTag state) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag oldState = tag.getCompound(STATE_TAG);
        // If the incoming state lacks an elder id but the stack already has one, the stored id is
        // carried over so it is not dropped.
        if (!state.hasUUID(ELDER_ID) && oldState.hasUUID(ELDER_ID)) {
            state.putUUID(ELDER_ID, oldState.getUUID(ELDER_ID));
        }
        // Stores a copy so later edits to the caller's tag do not leak into the stack.
        tag.put(STATE_TAG, state.copy());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static final String ELDER_ID = "ElderId";

    /**
     * A material reward: a registry id string plus the reserved count.
     */
    private record MaterialReward(String itemId, int count) {}
}
