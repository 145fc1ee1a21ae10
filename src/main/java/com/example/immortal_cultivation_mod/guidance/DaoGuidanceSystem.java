/*
 * Tracks each player's progress through guidance chapters and objectives, and stores it as a
 * compound tag under ROOT_TAG in the player's persistent data. NeoForge events (login, tick,
 * damage, entity interaction, clone, logout) and public calls such as record, discover and track
 * turn gameplay into action strings. The record method advances each discovered chapter's current
 * objective, completes chapters, unlocks the next chapter in a fixed chain and may hand out
 * starter items. Every change is read as a copy, edited, written back and then pushed to the
 * client by sync. Two in-memory maps hold per-player tick snapshots and hint cooldowns, and both
 * are cleared on logout.
 */
package com.example.immortal_cultivation_mod.guidance;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DaoGuidanceSystem {
    /**
     * Key of the compound tag in the player's persistent data that holds all guidance state. It is
     * also the key copied across in onClone.
     */
    public static final String ROOT_TAG = "ImmortalCultivationDaoGuidance";
    /**
     * Keys inside the ROOT_TAG compound. DISCOVERED, COMPLETED, OBJECTIVE_INDEX, PROGRESS and
     * REWARDS are sub-compounds keyed by chapter id or reward id. TRACKED is the id of the tracked
     * chapter, and the blank string means none.
     */
    private static final String INITIALIZED = "Initialized";
    private static final String DISCOVERED = "Discovered";
    private static final String COMPLETED = "Completed";
    private static final String OBJECTIVE_INDEX = "ObjectiveIndex";
    private static final String PROGRESS = "Progress";
    private static final String REWARDS = "Rewards";
    private static final String TRACKED = "Tracked";
    private static final String TRACKING_ENABLED = "TrackingEnabled";
    private static final String CHAPTER_ZERO_MIGRATED = "ChapterZeroMigrated";
    private static final String CAVE_TARGET_DIMENSION = "CaveTargetDimension";
    private static final String CAVE_TARGET_X = "CaveTargetX";
    private static final String CAVE_TARGET_Z = "CaveTargetZ";
    private static final String CAVE_SEARCH_AFTER = "CaveSearchAfter";
    private static final String CAVE_SEARCH_ATTEMPT = "CaveSearchAttempt";
    private static final String CAVE_SEARCH_ORIGIN_X = "CaveSearchOriginX";
    private static final String CAVE_SEARCH_ORIGIN_Z = "CaveSearchOriginZ";
    /**
     * The search radius of 256 chunks is 4096 blocks, so spiral origins 8192 blocks apart give
     * search areas that just touch at their edges.
     */
    private static final int CAVE_SEARCH_RADIUS_CHUNKS = 256;
    private static final int CAVE_SEARCH_STRIDE_BLOCKS = 8_192;
    /**
     * Minimum game-time gap between two structure searches for the same player. It is also the
     * largest lead a stored next-search time may have over the current time.
     */
    private static final long CAVE_SEARCH_RETRY_TICKS = 200L;
    private static final TagKey<Structure> TUTORIAL_CAVES = TagKey.create(Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "tutorial_cave"));
    private static final ResourceLocation PATCHOULI_GUIDE_ITEM_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book");
    private static final ResourceLocation PATCHOULI_BOOK_COMPONENT_ID = ResourceLocation.fromNamespaceAndPath("patchouli", "book");
    private static final ResourceLocation MAGIC_RITUAL_GUIDE_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "guide_book");
    /**
     * Per-player snapshot of the values seen on the previous tick. onPlayerTick compares against
     * it to spot changes, such as qi gained or a new level.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();
    /**
     * Maps each "guide_" action to its objective target. If the same action appears in several
     * objectives, Math::max keeps the larger target. For example, targets 3 and 5 store 5. record
     * uses this to cap observation counts.
     */
    private static final Map<String, Integer> ACTION_TARGETS = DaoGuidanceContent.chapters().stream()
            .flatMap(chapter -> chapter.objectives().stream())
            .filter(objective -> objective.action().startsWith("guide_"))
            .collect(Collectors.toUnmodifiableMap(
                    DaoGuidanceContent.Objective::action,
                    DaoGuidanceContent.Objective::target,
                    Math::max));
    /**
     * Per-player map from hint id to the game time before which that id is suppressed. hint and
     * notice share it.
     */
    private static final Map<UUID, Map<String, Long>> HINT_COOLDOWNS = new HashMap<>();
    /**
     * Curios slot ids that count as worn equipment in hasRelevantEquipment, alongside the four
     * vanilla armor slots.
     */
    private static final List<String> EQUIPMENT_CURIO_SLOTS = List.of(
            "hair",
            "hair_accessory",
            "head_accessory",
            "neck_accessory",
            "inner_clothes",
            "outer_clothes",
            "cloak",
            "back_accessory",
            "waist_accessory",
            "ring");
    private DaoGuidanceSystem() {
    }

    public static void record(ServerPlayer player, String action) {
        record(player, action, 1);
    }

    /**
     * Ignores null players, blank actions and non-positive amounts. Any change is written, synced
     * and then passed to DaoGuidanceObservations.notice. At most one completion notice is sent per
     * call, naming the last chapter completed in this call.
     */
    public static void record(ServerPlayer player, String action, int amount) {
        if (player == null || action == null || action.isBlank() || amount <= 0) {
            return;
        }
        CompoundTag state = read(player);
        boolean changed = initialize(state);
        // A "guide_" action is counted in the "Observed" compound, capped at its target. For
        // example, with target 3, a current count of 2 and an amount of 5, the stored count
        // becomes 3. A second call after that returns early.
        if (action.startsWith("guide_")) {
            int target = ACTION_TARGETS.getOrDefault(action, 0);
            // A guide action with no objective returns before anything is written. This includes
            // defaults that initialize may just have filled in.
            if (target == 0) {
                return;
            }
            CompoundTag observations = state.getCompound("Observed").copy();
            if (observations.getInt(action) >= target) {
                return;
            }
            observations.putInt(action, Math.min(target, observations.getInt(action) + amount));
            state.put("Observed", observations);
            changed = true;
        }
        // Runs before the sub-compounds below are copied, so a chapter discovered here already
        // takes part in both passes.
        changed |= discoverForAction(player, state, action);
        boolean progressChanged = false;
        String completedChapter = "";
        String unlockedChapter = "";
        // The passes edit these copies. They go back into state only when progressChanged is set,
        // and every completion or unlock in the passes sets it.
        CompoundTag discovered = state.getCompound(DISCOVERED).copy();
        CompoundTag completed = state.getCompound(COMPLETED).copy();
        CompoundTag indices = state.getCompound(OBJECTIVE_INDEX).copy();
        CompoundTag progress = state.getCompound(PROGRESS).copy();
        // First pass: only a discovered, incomplete chapter whose current objective is exactly
        // this action gains progress. An index past the last objective is skipped and is not
        // treated as completion here.
        for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
            if (!discovered.getBoolean(chapter.id()) || completed.getBoolean(chapter.id())) {
                continue;
            }
            int index = Math.max(0, indices.getInt(chapter.id()));
            if (index >= chapter.objectives().size()) {
                continue;
            }
            DaoGuidanceContent.Objective objective = chapter.objectives().get(index);
            if (!objective.action().equals(action)) {
                continue;
            }
            // Progress is capped at the target, and reaching it resets progress to 0. Any surplus
            // amount is not carried to the next objective. For example, progress 2 plus 5 against
            // target 3 advances the index, and the progress stored is 0.
            int nextProgress = Math.min(objective.target(), progress.getInt(chapter.id()) + amount);
            progress.putInt(chapter.id(), nextProgress);
            progressChanged = true;
            if (nextProgress >= objective.target()) {
                index++;
                indices.putInt(chapter.id(), index);
                progress.putInt(chapter.id(), 0);
                if (index >= chapter.objectives().size()) {
                    completed.putBoolean(chapter.id(), true);
                    completedChapter = chapter.id();
                    // Finishing a chapter unlocks the next chapter in the fixed chain only if it
                    // is not yet discovered, and grants its starter item. If the finished chapter
                    // was tracked, tracking moves to the next chapter, or is cleared when the
                    // chain ends.
                    DaoGuidanceContent.Chapter next = automaticNextChapter(chapter.id());
                    if (next != null && !discovered.getBoolean(next.id())) {
                        discovered.putBoolean(next.id(), true);
                        unlockedChapter = next.id();
                        grantChapterStarter(player, state, next.id());
                    }
                    if (chapter.id().equals(state.getString(TRACKED))) {
                        state.putString(TRACKED, next == null ? "" : next.id());
                    }
                }
            }
        }
        ModAttachments.CultivationData currentData = ModAttachments.getData(player);
        // Second pass: skips forward over objectives that are already satisfied, either as counted
        // observations or as facts readable from the player's current state. This lets several
        // objectives complete in one call. A chapter unlocked above is also visited here if it
        // comes later in the chapter list.
        for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
            if (!discovered.getBoolean(chapter.id()) || completed.getBoolean(chapter.id())) {
                continue;
            }
            int index = Math.max(0, indices.getInt(chapter.id()));
            while (index < chapter.objectives().size()
                    && (DaoGuidanceObservations.observed(
                    state,
                    chapter.objectives().get(index).action(),
                    chapter.objectives().get(index).target())
                    || durableFactSatisfied(player, currentData, chapter.objectives().get(index).action()))) {
                index++;
                indices.putInt(chapter.id(), index);
                progress.putInt(chapter.id(), 0);
                progressChanged = true;
            }
            // Reached both by the loop above and by a chapter whose stored index was already past
            // its last objective. Either way the chapter is marked complete, using the same unlock
            // and tracking rules as the first pass.
            if (index >= chapter.objectives().size()) {
                completed.putBoolean(chapter.id(), true);
                completedChapter = chapter.id();
                DaoGuidanceContent.Chapter next = automaticNextChapter(chapter.id());
                if (next != null && !discovered.getBoolean(next.id())) {
                    discovered.putBoolean(next.id(), true);
                    unlockedChapter = next.id();
                    grantChapterStarter(player, state, next.id());
                }
                if (chapter.id().equals(state.getString(TRACKED))) {
                    state.putString(TRACKED, next == null ? "" : next.id());
                }
            }
        }
        if (progressChanged) {
            state.put(OBJECTIVE_INDEX, indices);
            state.put(PROGRESS, progress);
            state.put(COMPLETED, completed);
            state.put(DISCOVERED, discovered);
            changed = true;
        }
        if (!changed) {
            return;
        }
        write(player, state);
        sync(player);
        DaoGuidanceObservations.notice(player, action);
        if (!completedChapter.isBlank() && state.getBoolean(TRACKING_ENABLED)) {
            PacketDistributor.sendToPlayer(player, new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("complete", completedChapter, unlockedChapter));
        }
    }

    /**
     * Unknown chapter ids are ignored. Saving and syncing happen even if only initialize changed
     * the state. The unlock notice is sent only when tracking is enabled.
     */
    public static void discover(ServerPlayer player, String chapterId) {
        if (DaoGuidanceContent.chapter(chapterId) == null) {
            return;
        }
        CompoundTag state = read(player);
        boolean changed = initialize(state);
        if (markDiscovered(state, chapterId)) {
            changed = true;
            grantChapterStarter(player, state, chapterId);
            if (state.getBoolean(TRACKING_ENABLED)) {
                PacketDistributor.sendToPlayer(player, new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("unlock", chapterId, ""));
            }
        }
        if (changed) {
            write(player, state);
            sync(player);
        }
    }

    /**
     * A blank id switches tracking off and clears the tracked chapter. A non-blank id switches
     * tracking on, but only for a known chapter that is discovered and not completed. Any other id
     * leaves the state as it is. The id must not be null.
     */
    public static void track(ServerPlayer player, String chapterId) {
        CompoundTag state = read(player);
        boolean changed = initialize(state);
        if (chapterId.isBlank()) {
            if (state.getBoolean(TRACKING_ENABLED)) {
                state.putBoolean(TRACKING_ENABLED, false);
                changed = true;
            }
            if (!state.getString(TRACKED).isBlank()) {
                state.putString(TRACKED, "");
                changed = true;
            }
        } else if (DaoGuidanceContent.chapter(chapterId) != null
                && state.getCompound(DISCOVERED).getBoolean(chapterId)
                && !state.getCompound(COMPLETED).getBoolean(chapterId)) {
            if (!state.getBoolean(TRACKING_ENABLED)) {
                state.putBoolean(TRACKING_ENABLED, true);
                changed = true;
            }
            if (!state.getString(TRACKED).equals(chapterId)) {
                state.putString(TRACKED, chapterId);
                changed = true;
            }
        }
        if (changed) {
            write(player, state);
            sync(player);
        }
    }

    /**
     * Reads state without initializing it, so a player with no saved state has nothing discovered
     * and gets false. A negative stored index is treated as having no current objective.
     */
    public static boolean isCurrentObjective(ServerPlayer player, String action) {
        CompoundTag state = read(player);
        for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
            if (!state.getCompound(DISCOVERED).getBoolean(chapter.id())
                    || state.getCompound(COMPLETED).getBoolean(chapter.id())) {
                continue;
            }
            int index = state.getCompound(OBJECTIVE_INDEX).getInt(chapter.id());
            if (index >= 0 && index < chapter.objectives().size()
                    && chapter.objectives().get(index).action().equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a client hint payload at most once per 200 game ticks for each hint id, and only while
     * tracking is enabled. The cooldown lives in memory only.
     */
    public static void hint(ServerPlayer player, String hintId) {
        if (player == null || hintId == null || hintId.isBlank()) {
            return;
        }
        CompoundTag state = read(player);
        if (!state.getBoolean(TRACKING_ENABLED)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        Map<String, Long> cooldowns = HINT_COOLDOWNS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        if (cooldowns.getOrDefault(hintId, 0L) > now) {
            return;
        }
        cooldowns.put(hintId, now + 200L);
        PacketDistributor.sendToPlayer(player, new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("hint", hintId, ""));
    }

    /**
     * Like hint, but it shows a translated action-bar message built from the hint id and
     * arguments. It shares the same cooldown map, so a hint and a notice with the same id suppress
     * each other.
     */
    public static void notice(ServerPlayer player, String hintId, Object... arguments) {
        if (player == null || !read(player).getBoolean(TRACKING_ENABLED)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        Map<String, Long> cooldowns = HINT_COOLDOWNS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        if (cooldowns.getOrDefault(hintId, 0L) > now) {
            return;
        }
        cooldowns.put(hintId, now + 200L);
        player.displayClientMessage(Component.translatable("guidance.immortal_cultivation_mod.hint." + hintId, arguments), true);
    }

    /**
     * initialize runs on a local copy that is never written back. This only makes sure an unsaved
     * state still yields default values in the payload. The cave target fields are blank and 0
     * until ensureCaveTarget finds a cave.
     */
    public static void sync(ServerPlayer player) {
        CompoundTag state = read(player);
        initialize(state);
        List<DaoGuidancePayloads.ChapterState> chapters = DaoGuidanceContent.chapters().stream()
                .map(chapter -> {
                    boolean discovered = state.getCompound(DISCOVERED).getBoolean(chapter.id());
                    boolean complete = state.getCompound(COMPLETED).getBoolean(chapter.id());
                    return new DaoGuidancePayloads.ChapterState(
                            chapter.id(),
                            discovered,
                            complete,
                            state.getCompound(OBJECTIVE_INDEX).getInt(chapter.id()),
                            state.getCompound(PROGRESS).getInt(chapter.id()));
                })
                .toList();
        PacketDistributor.sendToPlayer(player, new DaoGuidancePayloads.ClientboundDaoGuidanceSyncPayload(
                state.getString(TRACKED),
                chapters,
                state.getString(CAVE_TARGET_DIMENSION),
                state.getInt(CAVE_TARGET_X),
                state.getInt(CAVE_TARGET_Z)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag state = read(player);
        // Checked before initialize sets the flag, so the first-join unlock notice for the
        // enlightenment chapter is sent only on the first login with no saved state.
        boolean firstJoin = !state.getBoolean(INITIALIZED);
        boolean changed = initialize(state);
        changed |= migrateChapterZero(player, state);
        changed |= ensureCaveTarget(player, state);
        changed |= refreshAvailability(player, state, false);
        // Written on every login, even when nothing changed.
        write(player, state);
        // Takes a fresh snapshot, so the first tick after login does not count values the player
        // already had as new gains.
        RUNTIME.put(player.getUUID(), RuntimeState.capture(player));
        sync(player);
        if (firstJoin) {
            PacketDistributor.sendToPlayer(player, new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("unlock", "enlightenment", ""));
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.getOriginal().getPersistentData().contains(ROOT_TAG)) {
            return;
        }
        // Copies the guidance state onto the new player entity so that progress carries over to
        // the clone.
        event.getEntity().getPersistentData().put(ROOT_TAG, event.getOriginal().getPersistentData().getCompound(ROOT_TAG).copy());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Drops the in-memory snapshot and cooldowns. The next login starts with no hint cooldowns
        // and a new snapshot.
        RUNTIME.remove(id);
        HINT_COOLDOWNS.remove(id);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RuntimeState runtime = RUNTIME.computeIfAbsent(player.getUUID(), ignored -> RuntimeState.capture(player));
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Only qi gained while meditating counts, and the amount recorded is the gain since the
        // last tick.
        if (data.isMeditating() && data.qi() > runtime.qi) {
            record(player, "meditate_qi", data.qi() - runtime.qi);
        }
        // A level change can record several actions at once: entering the first realm past mortal,
        // a higher stage index, and reaching or passing 筑基 or 金丹. Reaching one of those realms
        // also discovers its chapter first.
        if (!data.cultivationLevel().equals(runtime.level)) {
            int oldStage = CultivationLevels.getStageIndex(runtime.level);
            int newStage = CultivationLevels.getStageIndex(data.cultivationLevel());
            if (CultivationLevels.isMortal(runtime.level) && !CultivationLevels.isMortal(data.cultivationLevel())) {
                record(player, "enter_lianqi");
            }
            if (newStage > oldStage) {
                record(player, "breakthrough_success");
            }
            if (newStage >= stage("筑基")) {
                discover(player, "foundation");
                record(player, "reach_zhuji");
            }
            if (newStage >= stage("金丹")) {
                discover(player, "jindan");
                record(player, "reach_jindan");
            }
        }
        if (data.knownSpells().size() > runtime.knownSpells) {
            record(player, "learn_spell", data.knownSpells().size() - runtime.knownSpells);
        }
        // Counts a switch to a method that CultivationMethods knows. Clearing the method or
        // switching to an unknown id records nothing.
        if (!data.activeCultivationMethod().equals(runtime.activeMethod)
                && CultivationMethods.get(data.activeCultivationMethod()) != null) {
            record(player, "activate_method");
        }
        boolean equipped = hasRelevantEquipment(player);
        if (equipped && !runtime.equipped) {
            record(player, "equip_item");
        }
        boolean flying = JindanCreativeFlight.isCultivationFlightActive(player) && !player.onGround();
        if (flying && !runtime.flying) {
            record(player, "start_flight");
        }
        // Counts consecutive airborne ticks under cultivation flight and records flight_tick every
        // 20 of them. Landing or flight ending resets the counter.
        if (flying) {
            runtime.flightTicks++;
            if (runtime.flightTicks % 20 == 0) {
                record(player, "flight_tick");
            }
        } else {
            runtime.flightTicks = 0;
        }
        // Counts consecutive in-combat ticks at 筑基 or above in which qi is at least one fifth of
        // max qi. For example, with max qi 500, qi 100 keeps counting (500 >= 500) and qi 99
        // resets it. After 1200 such ticks the action is recorded and the counter starts again.
        if (CombatStateManager.isInCombat(player) && atLeast(data.cultivationLevel(), "筑基")) {
            int maxQi = Math.max(
                    1,
                    CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
            if (data.qi() * 5 >= maxQi) {
                runtime.foundationControlTicks++;
                if (runtime.foundationControlTicks >= 20 * 60) {
                    record(player, "foundation_control");
                    runtime.foundationControlTicks = 0;
                }
            } else {
                runtime.foundationControlTicks = 0;
            }
        } else {
            runtime.foundationControlTicks = 0;
        }
        // Once every 20 player ticks, runs observation polling, item and menu checks, the
        // migrations, the cave search and the availability refresh. State is written and synced
        // only if one of these changed it.
        if (player.tickCount % 20 == 0) {
            DaoGuidanceObservations.tick(player);
            // The item check only happens while finding the pill is a current objective. This
            // keeps record from being called every second otherwise.
            if (isCurrentObjective(player, "find_enlightenment_pill")
                    && hasItem(player, ModItems.ENLIGHTENMENT_PILL.get())) {
                record(player, "find_enlightenment_pill");
            }
            CompoundTag state = read(player);
            boolean changed = initialize(state);
            changed |= migrateChapterZero(player, state);
            changed |= ensureCaveTarget(player, state);
            changed |= refreshAvailability(player, state, true);
            if (changed) {
                write(player, state);
                sync(player);
            }
            observeOpenMenu(player, runtime);
            if (isBreakthroughReady(data)) {
                record(player, "breakthrough_ready");
            }
            if (isCurrentObjective(player, "reach_vein") && isNearSpiritVein(player)) {
                record(player, "reach_vein");
            }
        }
        // A rise in thoughts counts as restoration only after a guide_thought_spent observation
        // exists for this player.
        if (data.thoughts() > runtime.thoughts
                && read(player).getCompound("Observed").getInt("guide_thought_spent") > 0) {
            DaoGuidanceObservations.record(player, "thought_restored");
        }
        runtime.thoughts = data.thoughts();
        runtime.qi = data.qi();
        runtime.level = data.cultivationLevel();
        runtime.knownSpells = data.knownSpells().size();
        runtime.activeMethod = data.activeCultivationMethod();
        runtime.flying = flying;
        runtime.equipped = equipped;
    }

    @SubscribeEvent
    public static void onNpcInteraction(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getTarget() instanceof CultivationNpc) {
            discover(player, "npc_world");
        }
    }

    @SubscribeEvent
    public static void onDamageApplied(LivingDamageEvent.Post event) {
        // Player attacks count only when the player is also the direct source, which excludes
        // projectiles the player fired. The damage dealt must be above zero. A heavy attack counts
        // even without a combat weapon in the main hand.
        Entity source = event.getSource().getEntity();
        if (event.getNewDamage() > 0.0F
                && source instanceof ServerPlayer player
                && event.getSource().getDirectEntity() == player) {
            boolean heavy = CombatStateManager.isHeavyAttack(event.getSource());
            if (heavy || CombatStateManager.isCombatWeapon(player.getMainHandItem())) {
                discover(player, "cultivator_combat");
                record(player, "weapon_attack");
            }
            if (heavy) {
                record(player, "weapon_technique");
            }
        }
        // A player being hit counts as recognizing an attack when the hit came from a projectile
        // or some of the damage was blocked.
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getSource().getDirectEntity() instanceof Projectile
                || event.getBlockedDamage() > 0.0F)) {
            record(player, "recognize_attack");
        }
    }

    /**
     * Compares the open menu's class name with the last one seen, so a menu stays counted once
     * while it remains open. Because this runs only every 20 ticks, a menu opened and closed
     * within that gap can go unnoticed.
     */
    private static void observeOpenMenu(ServerPlayer player, RuntimeState runtime) {
        String current = player.containerMenu.getClass().getName();
        if (current.equals(runtime.menuClass)) {
            return;
        }
        runtime.menuClass = current;
        if (player.containerMenu instanceof QiPouchMenu) {
            discover(player, "storage_equipment");
            record(player, "open_pouch");
        } else if (player.containerMenu instanceof DingMenu) {
            discover(player, "forging");
            record(player, "open_ding");
        }
    }

    /**
     * Discovers chapters from what the player currently has or has reached, such as realm, known
     * spells, worn items and item ids in the inventory. Only qi_entry and first_spells also get
     * starter rewards. With notify false, as at login, the unlocks are silent.
     */
    private static boolean refreshAvailability(ServerPlayer player, CompoundTag state, boolean notify) {
        boolean changed = false;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationLevels.isMortal(data.cultivationLevel())) {
            changed |= markAndGrant(player, state, "qi_entry", notify);
        }
        if (!data.knownSpells().isEmpty()) {
            changed |= markAndGrant(player, state, "first_spells", notify);
        }
        if (hasRelevantEquipment(player) || hasItemPath(player, "qi_pouch")) {
            changed |= markAvailable(player, state, "storage_equipment", notify);
        }
        if (hasItemContaining(player, "ding") || hasItemContaining(player, "mold")) {
            changed |= markAvailable(player, state, "forging", notify);
        }
        if (hasItemContaining(player, "yujian")) {
            changed |= markAvailable(player, state, "jade_slips", notify);
        }
        if (hasMagicRitualGuide(player)
                || hasItemPath(player, "magic_center_block")
                || hasItemPath(player, "ritual_dagger")) {
            changed |= markAvailable(player, state, "formations", notify);
        }
        // The other ModItems class, in the magic ritual package, decides which items are formation
        // flags.
        if (inventoryStacks(player).stream()
                .anyMatch(stack -> com.example.immortal_cultivation_mod.magicritual.item.ModItems
                        .isFormationFlag(stack.getItem()))) {
            changed |= markAvailable(player, state, "flags", notify);
        }
        if (isBreakthroughReady(data)) {
            changed |= markAvailable(player, state, "breakthrough", notify);
        }
        if (atLeast(data.cultivationLevel(), "筑基")) {
            changed |= markAvailable(player, state, "foundation", notify);
        }
        if (atLeast(data.cultivationLevel(), "金丹")) {
            changed |= markAvailable(player, state, "flight", notify);
            changed |= markAvailable(player, state, "jindan", notify);
        }
        if (hasItemContaining(player, "coffin")
                || hasItemContaining(player, "corpse")
                || hasItemContaining(player, "shihun")) {
            changed |= markAvailable(player, state, "corpse_path", notify);
        }
        // When tracking is on but nothing is tracked, picks the first discovered, incomplete
        // chapter in content order.
        if (state.getBoolean(TRACKING_ENABLED) && state.getString(TRACKED).isBlank()) {
            for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
                if (state.getCompound(DISCOVERED).getBoolean(chapter.id())
                        && !state.getCompound(COMPLETED).getBoolean(chapter.id())) {
                    state.putString(TRACKED, chapter.id());
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    private static boolean markAndGrant(ServerPlayer player, CompoundTag state, String chapterId, boolean notify) {
        boolean changed = markDiscovered(state, chapterId);
        if (changed) {
            grantChapterStarter(player, state, chapterId);
            sendUnlockNotice(player, state, chapterId, notify);
        }
        return changed;
    }

    private static boolean markAvailable(ServerPlayer player, CompoundTag state, String chapterId, boolean notify) {
        boolean changed = markDiscovered(state, chapterId);
        if (changed) {
            sendUnlockNotice(player, state, chapterId, notify);
        }
        return changed;
    }

    /**
     * An unlock notice needs both the caller's notify flag and the player's tracking switch.
     */
    private static void sendUnlockNotice(ServerPlayer player, CompoundTag state, String chapterId, boolean notify) {
        if (notify && state.getBoolean(TRACKING_ENABLED)) {
            PacketDistributor.sendToPlayer(
                    player,
                    new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload(
                            "unlock", chapterId, ""));
        }
    }

    /**
     * Maps an action to the chapter it belongs to and discovers that chapter on first use. Starter
     * items are granted only on this mapped path, and only qi_entry and first_spells have any.
     * Returns whether the discovered set changed.
     */
    private static boolean discoverForAction(ServerPlayer player, CompoundTag state, String action) {
        String chapterId = switch (action) {
            case "find_enlightenment_pill" -> "enlightenment";
            case "open_stats", "enter_lianqi" -> "initial_path";
            case "meditate_qi", "activate_method" -> "qi_entry";
            case "learn_spell", "equip_spell", "cast_spell", "charged_spell" -> "first_spells";
            case "activate_sense", "detect_hidden_living" -> "spiritual_sense";
            case "weapon_attack", "weapon_technique", "manage_qi", "recognize_attack" -> "cultivator_combat";
            case "equip_item", "open_pouch", "pouch_place", "pouch_remove" -> "storage_equipment";
            case "detect_vein", "reach_vein" -> "spirit_vein";
            case "open_ding", "forge_material", "forge_mold", "forge_heat", "forge_melt", "forge_complete" -> "forging";
            case "read_recipe_slip" -> "jade_slips";
            case "place_center", "build_pattern", "activate_formation" -> "formations";
            case "open_flag_gui", "insert_flag" -> "flags";
            case "talk_npc", "trade_npc", "accept_quest" -> "npc_world";
            case "breakthrough_ready", "breakthrough_attempt", "breakthrough_success" -> "breakthrough";
            case "reach_zhuji", "external_qi", "foundation_control" -> "foundation";
            case "start_flight", "flight_tick", "recall_weapon" -> "flight";
            case "reach_jindan", "jindan_sense", "enter_inner_space" -> "jindan";
            case "discover_corpse_path" -> "corpse_path";
            default -> "";
        };
        // An action not in the switch instead discovers every DaoGuidanceExpansion chapter that
        // lists it as an objective. No starter is granted on this path.
        if (chapterId.isBlank()) {
            boolean changed = false;
            for (DaoGuidanceContent.Chapter chapter : DaoGuidanceExpansion.chapters()) {
                if (chapter.objectives().stream().anyMatch(o -> o.action().equals(action))) {
                    boolean added = markDiscovered(state, chapter.id());
                    changed |= added;
                    if (added) {
                        sendUnlockNotice(player, state, chapter.id(), true);
                    }
                }
            }
            return changed;
        }
        boolean changed = markDiscovered(state, chapterId);
        if (changed) {
            grantChapterStarter(player, state, chapterId);
            sendUnlockNotice(player, state, chapterId, true);
        }
        return changed;
    }

    /**
     * A fixed chain of five links from enlightenment to cultivator_combat. Completing any other
     * chapter returns null and unlocks nothing automatically.
     */
    private static DaoGuidanceContent.Chapter automaticNextChapter(String completedChapter) {
        String nextId = switch (completedChapter) {
            case "enlightenment" -> "initial_path";
            case "initial_path" -> "qi_entry";
            case "qi_entry" -> "first_spells";
            case "first_spells" -> "spiritual_sense";
            case "spiritual_sense" -> "cultivator_combat";
            default -> "";
        };
        return nextId.isBlank() ? null : DaoGuidanceContent.chapter(nextId);
    }

    /**
     * Returns true when the state was changed. An existing state gets the expansion migration and
     * a missing tracking switch is set to on. A new state starts with only enlightenment
     * discovered and tracked. Both migration markers are set at that point, so a new state never
     * runs either migration.
     */
    private static boolean initialize(CompoundTag state) {
        if (state.getBoolean(INITIALIZED)) {
            boolean migrated = migrateExpansion(state);
            if (!state.contains(TRACKING_ENABLED)) {
                state.putBoolean(TRACKING_ENABLED, true);
                return true;
            }
            return migrated;
        }
        state.putBoolean(INITIALIZED, true);
        CompoundTag discovered = new CompoundTag();
        discovered.putBoolean("enlightenment", true);
        state.put(DISCOVERED, discovered);
        state.put(COMPLETED, new CompoundTag());
        state.put(OBJECTIVE_INDEX, new CompoundTag());
        state.put(PROGRESS, new CompoundTag());
        state.put(REWARDS, new CompoundTag());
        state.putString(TRACKED, "enlightenment");
        state.putBoolean(TRACKING_ENABLED, true);
        state.putBoolean(CHAPTER_ZERO_MIGRATED, true);
        state.putInt("ExpansionVersion", 1);
        return true;
    }

    /**
     * Runs once for states below ExpansionVersion 1. It shifts saved objective indices in
     * unfinished chapters: storage_equipment moves up by one from index 1 (for example, 1 becomes
     * 2), and forging moves up by two from index 3 (for example, 3 becomes 5). Progress values are
     * left unchanged.
     */
    private static boolean migrateExpansion(CompoundTag state) {
        if (state.getInt("ExpansionVersion") >= 1) {
            return false;
        }
        CompoundTag indices = state.getCompound(OBJECTIVE_INDEX).copy();
        if (!state.getCompound(COMPLETED).getBoolean("storage_equipment")
                && indices.getInt("storage_equipment") >= 1) {
            indices.putInt("storage_equipment", indices.getInt("storage_equipment") + 1);
        }
        if (!state.getCompound(COMPLETED).getBoolean("forging") && indices.getInt("forging") >= 3) {
            indices.putInt("forging", indices.getInt("forging") + 2);
        }
        state.put(OBJECTIVE_INDEX, indices);
        state.putInt("ExpansionVersion", 1);
        return true;
    }

    /**
     * Only reading actions, as decided by DaoGuidanceExpansion.isReading, are recorded, and only
     * while they are a current objective. Otherwise record would also discover chapters through
     * discoverForAction.
     */
    public static void acknowledge(ServerPlayer player, String action) {
        if (DaoGuidanceExpansion.isReading(action) && isCurrentObjective(player, action)) {
            record(player, action);
        }
    }

    /**
     * Runs once for states that predate the enlightenment chapter. That chapter is always marked
     * discovered. It is marked complete if the player is past mortal, has completed initial_path
     * or holds the pill. Otherwise it becomes the tracked chapter, if tracking is on.
     */
    private static boolean migrateChapterZero(ServerPlayer player, CompoundTag state) {
        if (state.getBoolean(CHAPTER_ZERO_MIGRATED)) {
            return false;
        }
        CompoundTag discovered = state.getCompound(DISCOVERED).copy();
        CompoundTag completed = state.getCompound(COMPLETED).copy();
        discovered.putBoolean("enlightenment", true);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        boolean alreadyFoundPill = hasItem(player, ModItems.ENLIGHTENMENT_PILL.get());
        boolean alreadyPastOpening = !CultivationLevels.isMortal(data.cultivationLevel())
                || completed.getBoolean("initial_path")
                || alreadyFoundPill;
        if (alreadyPastOpening) {
            completed.putBoolean("enlightenment", true);
        } else if (state.getBoolean(TRACKING_ENABLED)) {
            state.putString(TRACKED, "enlightenment");
        }
        state.put(DISCOVERED, discovered);
        state.put(COMPLETED, completed);
        state.putBoolean(CHAPTER_ZERO_MIGRATED, true);
        return true;
    }

    /**
     * Finds a tutorial cave in the overworld for the player. This only happens while enlightenment
     * is discovered but not complete and no target has been stored. Searches are throttled to one
     * per 200 ticks, and each search moves one cell further along the spiral. Returns whether the
     * state changed.
     */
    private static boolean ensureCaveTarget(ServerPlayer player, CompoundTag state) {
        if (!state.getCompound(DISCOVERED).getBoolean("enlightenment")
                || state.getCompound(COMPLETED).getBoolean("enlightenment")
                || !state.getString(CAVE_TARGET_DIMENSION).isBlank()) {
            return false;
        }
        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return false;
        }
        long now = overworld.getGameTime();
        // The spiral is anchored at the player's position when the player is in the overworld, and
        // otherwise at the overworld spawn. Only the first call stores this anchor.
        BlockPos currentOrigin = player.serverLevel() == overworld
                ? player.blockPosition()
                : overworld.getSharedSpawnPos();
        boolean changed = false;
        if (!state.contains(CAVE_SEARCH_ATTEMPT)) {
            state.putInt(CAVE_SEARCH_ATTEMPT, 0);
            state.putInt(CAVE_SEARCH_ORIGIN_X, currentOrigin.getX());
            state.putInt(CAVE_SEARCH_ORIGIN_Z, currentOrigin.getZ());
            state.putLong(CAVE_SEARCH_AFTER, now);
            changed = true;
        }
        long searchAfter = state.getLong(CAVE_SEARCH_AFTER);
        // A stored next-search time more than 200 ticks ahead of now is pulled back to now. For
        // example, a stored 5000 with a current time of 100 allows an immediate search rather than
        // a long wait.
        if (searchAfter - now > CAVE_SEARCH_RETRY_TICKS) {
            state.putLong(CAVE_SEARCH_AFTER, now);
            searchAfter = now;
            changed = true;
        }
        if (now < searchAfter) {
            return changed;
        }
        int attempt = Math.max(0, state.getInt(CAVE_SEARCH_ATTEMPT));
        BlockPos anchor = new BlockPos(
                state.getInt(CAVE_SEARCH_ORIGIN_X),
                currentOrigin.getY(),
                state.getInt(CAVE_SEARCH_ORIGIN_Z));
        BlockPos origin = caveSearchOrigin(anchor, attempt);
        // Returns null when no cave is found within 256 chunks of this origin. The attempt counter
        // still advances, so the next try moves to the next spiral cell.
        BlockPos target = overworld.findNearestMapStructure(TUTORIAL_CAVES, origin, CAVE_SEARCH_RADIUS_CHUNKS, false);
        state.putLong(CAVE_SEARCH_AFTER, now + CAVE_SEARCH_RETRY_TICKS);
        // Wraps to 0 instead of overflowing, which restarts the spiral at the anchor.
        state.putInt(CAVE_SEARCH_ATTEMPT, attempt == Integer.MAX_VALUE ? 0 : attempt + 1);
        if (target == null) {
            return true;
        }
        state.putString(CAVE_TARGET_DIMENSION, Level.OVERWORLD.location().toString());
        state.putInt(CAVE_TARGET_X, target.getX());
        state.putInt(CAVE_TARGET_Z, target.getZ());
        return true;
    }

    // Walks outward from the anchor in a square spiral, one grid cell per attempt.
    private static BlockPos caveSearchOrigin(BlockPos anchor, int attempt) {
        // Attempt 0 is the anchor itself. Attempt 1 gives ring 1, offset 9-1-1 = 7 and the last
        // branch, so grid (1, 0): 8192 blocks east. Attempt 2 gives offset 6 and grid (1, 1).
        // Attempt 8 gives offset 0 and grid (1, -1). Attempt 9 starts ring 2 with offset 15 and
        // grid (2, -1).
        if (attempt <= 0) {
            return anchor;
        }
        // The ring is the smallest r for which (2r+1)^2 - 1 is at least the attempt. The offset
        // counts back from the last cell of that ring, and the four branches pick the side of the
        // square it falls on.
        long ring = (long) Math.ceil((Math.sqrt(attempt + 1.0D) - 1.0D) / 2.0D);
        long side = ring * 2L;
        long diameter = side + 1L;
        long offset = diameter * diameter - 1L - attempt;
        long gridX;
        long gridZ;
        if (offset < side) {
            gridX = ring - offset;
            gridZ = -ring;
        } else if (offset < side * 2L) {
            gridX = -ring;
            gridZ = -ring + offset - side;
        } else if (offset < side * 3L) {
            gridX = -ring + offset - side * 2L;
            gridZ = ring;
        } else {
            gridX = ring;
            gridZ = ring - offset + side * 3L;
        }
        // For any int attempt the ring stays below about 23200, so ring times 8192 stays well
        // within int range for toIntExact.
        return anchor.offset(
                Math.toIntExact(gridX * (long) CAVE_SEARCH_STRIDE_BLOCKS),
                0,
                Math.toIntExact(gridZ * (long) CAVE_SEARCH_STRIDE_BLOCKS));
    }

    /**
     * Returns false, changing nothing, for an unknown chapter or one already discovered. This is
     * what lets callers send unlock notices only once.
     */
    private static boolean markDiscovered(CompoundTag state, String chapterId) {
        if (DaoGuidanceContent.chapter(chapterId) == null) {
            return false;
        }
        CompoundTag discovered = state.getCompound(DISCOVERED).copy();
        if (discovered.getBoolean(chapterId)) {
            return false;
        }
        discovered.putBoolean(chapterId, true);
        state.put(DISCOVERED, discovered);
        return true;
    }

    /**
     * Only qi_entry and first_spells have starters. Other chapter ids do nothing.
     */
    private static void grantChapterStarter(ServerPlayer player, CompoundTag state, String chapterId) {
        if ("qi_entry".equals(chapterId)) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            boolean alreadyHasMethod = CultivationMethods.get(data.activeCultivationMethod()) != null
                    || data.methodProficiencies().containsKey("basic_breathing");
            grantOnce(player, state, "basic_method", ModItems.BASIC_BREATHING_METHOD.get(), alreadyHasMethod);
        } else if ("first_spells".equals(chapterId)) {
            // Known spell ids are normalized first, so any id that ModSpells.normalizeId maps to
            // wind_blade counts as already knowing it.
            boolean knowsWindBlade = ModAttachments.getData(player).knownSpells().stream()
                    .map(ModSpells::normalizeId)
                    .anyMatch(spellId -> "wind_blade".equals(spellId));
            grantOnce(player, state, "wind_blade_scroll", ModItems.WIND_BLADE_SCROLL.get(), knowsWindBlade);
        }
    }

    /**
     * The reward flag is set even when no item is handed out because the player already learned it
     * or holds one, so that reward can never be given later. If the inventory is full, the stack
     * is dropped at the player.
     */
    private static void grantOnce(ServerPlayer player, CompoundTag state, String rewardId, Item item, boolean alreadyLearned) {
        CompoundTag rewards = state.getCompound(REWARDS).copy();
        if (rewards.getBoolean(rewardId)) {
            return;
        }
        if (!alreadyLearned && !hasItem(player, item)) {
            ItemStack stack = new ItemStack(item);
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        rewards.putBoolean(rewardId, true);
        state.put(REWARDS, rewards);
    }

    /**
     * Looks in the main inventory and the offhand only, not in armor or Curios slots.
     */
    private static boolean hasItem(ServerPlayer player, Item item) {
        return player.getInventory().items.stream().anyMatch(stack -> stack.is(item))
                || player.getInventory().offhand.stream().anyMatch(stack -> stack.is(item));
    }

    /**
     * Matches an exact item path in the mod's own namespace. For example, "qi_pouch" does not
     * match an item whose path only contains that text.
     */
    private static boolean hasItemPath(ServerPlayer player, String path) {
        return inventoryStacks(player).stream().anyMatch(stack -> {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return id != null
                    && "immortal_cultivation_mod".equals(id.getNamespace())
                    && id.getPath().equals(path);
        });
    }

    /**
     * Substring match on item paths in the mod's namespace. For example, "ding" matches any mod
     * item whose path contains that text anywhere.
     */
    private static boolean hasItemContaining(ServerPlayer player, String fragment) {
        return inventoryStacks(player).stream().anyMatch(stack -> {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return id != null
                    && "immortal_cultivation_mod".equals(id.getNamespace())
                    && id.getPath().contains(fragment);
        });
    }

    private static boolean hasMagicRitualGuide(ServerPlayer player) {
        return inventoryStacks(player).stream().anyMatch(DaoGuidanceSystem::isMagicRitualGuide);
    }

    /**
     * Matches a Patchouli guide_book whose book component equals the mod's guide id. The component
     * type is looked up by id at runtime, so if it is not registered the result is false.
     */
    private static boolean isMagicRitualGuide(ItemStack stack) {
        if (!PATCHOULI_GUIDE_ITEM_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            return false;
        }
        DataComponentType<?> component = BuiltInRegistries.DATA_COMPONENT_TYPE.get(PATCHOULI_BOOK_COMPONENT_ID);
        if (component == null) {
            return false;
        }
        Object bookId = stack.get(component);
        return MAGIC_RITUAL_GUIDE_ID.equals(bookId);
    }

    /**
     * Non-empty stacks from the main inventory and offhand only. Armor and Curios slots are left
     * out.
     */
    private static List<ItemStack> inventoryStacks(ServerPlayer player) {
        return Stream.concat(
                        player.getInventory().items.stream(),
                        player.getInventory().offhand.stream())
                .filter(stack -> !stack.isEmpty())
                .toList();
    }

    /**
     * Any filled vanilla armor slot is enough. Otherwise any non-empty stack in one of the listed
     * Curios slots counts. A missing Curios inventory or slot counts as empty.
     */
    private static boolean hasRelevantEquipment(ServerPlayer player) {
        boolean vanillaArmor = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                || !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                || !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                || !player.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        if (vanillaArmor) {
            return true;
        }
        return CuriosApi.getCuriosInventory(player)
                .map(handler -> EQUIPMENT_CURIO_SLOTS.stream().anyMatch(slotId -> handler.getStacksHandler(slotId)
                        .map(stacksHandler -> {
                            IDynamicStackHandler stacks = stacksHandler.getStacks();
                            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                                if (!stacks.getStackInSlot(slot).isEmpty()) {
                                    return true;
                                }
                            }
                            return false;
                        })
                        .orElse(false)))
                .orElse(false);
    }

    /**
     * Ready means a next stage exists, cultivation progress has reached the total qi needed for
     * the current level, and qi is at its maximum. That maximum includes the bonus and is never
     * below 1.
     */
    private static boolean isBreakthroughReady(ModAttachments.CultivationData data) {
        String next = CultivationLevels.getNextStage(data.cultivationLevel());
        if (next == null) {
            return false;
        }
        long required = CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
        int maxQi = Math.max(
                1,
                CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        return data.cultivationProgress() >= required && data.qi() >= maxQi;
    }

    /**
     * Facts that can be read from the player's current state. They let objectives that were
     * already met when they became current complete without the event happening again. Actions not
     * listed are never satisfied this way.
     */
    private static boolean durableFactSatisfied(ServerPlayer player, ModAttachments.CultivationData data, String action) {
        return switch (action) {
            case "find_enlightenment_pill" -> hasItem(player, ModItems.ENLIGHTENMENT_PILL.get());
            case "enter_lianqi" -> !CultivationLevels.isMortal(data.cultivationLevel());
            case "activate_method" -> CultivationMethods.get(data.activeCultivationMethod()) != null;
            case "learn_spell" -> !data.knownSpells().isEmpty();
            case "equip_item" -> hasRelevantEquipment(player);
            case "breakthrough_ready" -> isBreakthroughReady(data);
            case "reach_zhuji" -> atLeast(data.cultivationLevel(), "筑基");
            case "reach_jindan" -> atLeast(data.cultivationLevel(), "金丹");
            default -> false;
        };
    }

    /**
     * Scans the 9x9x9 cube around the player, 729 block states. It is only called every 20 ticks,
     * and only while reaching a vein is the current objective.
     */
    private static boolean isNearSpiritVein(ServerPlayer player) {
        BlockPos center = player.blockPosition();
        for (BlockPos position : BlockPos.betweenClosed(center.offset(-4, -4, -4), center.offset(4, 4, 4))) {
            if (player.serverLevel().getBlockState(position).is(ModBlocks.SPIRIT_VEIN_CENTER.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stage index of the realm name with 前期 appended. atLeast compares a level's index against it.
     */
    private static int stage(String realm) {
        return CultivationLevels.getStageIndex(realm + "前期");
    }

    private static boolean atLeast(String level, String realm) {
        return CultivationLevels.getStageIndex(level) >= stage(realm);
    }

    /**
     * Returns a copy so callers can edit freely. Edits take effect only through write, which
     * stores another copy.
     */
    private static CompoundTag read(ServerPlayer player) {
        return player.getPersistentData().contains(ROOT_TAG)
                ? player.getPersistentData().getCompound(ROOT_TAG).copy()
                : new CompoundTag();
    }

    private static void write(ServerPlayer player, CompoundTag state) {
        player.getPersistentData().put(ROOT_TAG, state.copy());
    }

    /**
     * Snapshot of the player values seen on the previous tick. The constructor fills it from the
     * current state, so a fresh snapshot records no differences.
     */
    private static final class RuntimeState {
        private int qi;
        private int thoughts;
        private String level;
        private int knownSpells;
        private String activeMethod;
        private boolean flying;
        private int flightTicks;
        private int foundationControlTicks;
        /**
         * Class name of the last menu seen by observeOpenMenu.
         */
        private String menuClass;
        private boolean equipped;

        private RuntimeState(ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            qi = data.qi();
            thoughts = data.thoughts();
            level = data.cultivationLevel();
            knownSpells = data.knownSpells().size();
            activeMethod = data.activeCultivationMethod();
            flying = JindanCreativeFlight.isCultivationFlightActive(player) && !player.onGround();
            menuClass = player.containerMenu.getClass().getName();
            equipped = hasRelevantEquipment(player);
        }

        private static RuntimeState capture(ServerPlayer player) {
            return new RuntimeState(player);
        }
    }
}
