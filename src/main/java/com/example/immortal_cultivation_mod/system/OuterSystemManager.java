/*
 * Runs the server side of a player's outer system: it binds one system item to players whose body
 * type matches a fixed string, keeps that item equipped, and routes screen actions to the daily
 * sign-in, shop, gacha, life-simulation and kill-growth logic. Game events drive it. Every 20
 * ticks a player tick re-checks binding, resyncs the client when the equipped state flips and
 * advances the daily state for the current type, while damage and death events feed kill credit.
 * Persistent per-player state lives in the tag read and saved through OuterSystemData. An
 * in-memory set and two maps keyed by player UUID track open screens, spawned manifest entities
 * and the last equipped flag sent to the client.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.SystemManifestEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class OuterSystemManager {
    /**
     * Keys inside the stored system state and its Quest compound; RECENT_DAMAGE instead names a
     * compound kept in the victim entity's persistent data.
     */
    private static final String RECENT_DAMAGE="ImmortalOuterSystemDamage", ACTIVE="Active", COMPLETED="Completed",
            NEXT_AT="NextAt", TARGET_X="TargetX", TARGET_Y="TargetY", TARGET_Z="TargetZ", TARGET_NAME="TargetName",
            KIND="Kind", TIER="Tier", SEED="Seed", DIMENSION="Dimension";
    /**
     * 20 minutes between claiming a sign-in quest and the next one becoming available, compared
     * against wall-clock milliseconds rather than game time.
     */
    private static final long QUEST_INTERVAL_MS = 1_200_000L;
    /**
     * Window, also 20 minutes of wall-clock time, during which killing the same player again earns
     * no kill-growth progress.
     */
    private static final long REPEAT_PLAYER_KILL_MS = 1_200_000L;
    /**
     * UUIDs of players whose system screen is open. While a UUID is present, the tick handler
     * resends screen state every 20 ticks and action handlers refresh it. The set lives only in
     * memory.
     */
    private static final Set<UUID> OPEN_SCREENS = new HashSet<>();
    /**
     * Maps an owner's UUID to the UUID of the manifest entity spawned for that owner's open
     * screen, so it can be found and discarded on close.
     */
    private static final Map<UUID, UUID> MANIFESTS = new HashMap<>();
    /**
     * Last equipped flag sent to each player by sync, so the tick handler only sends a sync packet
     * when the flag changes or the player has no entry yet.
     */
    private static final Map<UUID, Boolean> LAST_EQUIPPED = new HashMap<>();

    private OuterSystemManager() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The work runs once every 20 ticks per player, and only for server-side players.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        ensureBinding(player);
        boolean equipped = OuterSystemData.equipped(player).isPresent();
        // A missing entry counts as a change, so the first check after logout cleared the entry
        // always syncs.
        if (!LAST_EQUIPPED.containsKey(player.getUUID()) || LAST_EQUIPPED.get(player.getUUID()) != equipped)
            sync(player);
        // Only the equipped system's own periodic state is advanced; an unequipped player gets
        // none of these calls.
        if (equipped && OuterSystemData.type(player) == OuterSystemType.DAILY_SIGN_IN) {
            ensureQuest(player);
            checkQuestCompletion(player);
        } else if (equipped && OuterSystemData.type(player) == OuterSystemType.SYSTEM_SHOP) {
            SystemShop.ensureDay(player);
        } else if (equipped && OuterSystemData.type(player) == OuterSystemType.DIVINE_GACHA) {
            DivineGachaSystem.ensureDay(player);
        } else if (equipped && OuterSystemData.type(player) == OuterSystemType.LIFE_SIMULATION) {
            LifeSimulationSystem.ensureDay(player);
        }
        // Refreshes an open screen without the catalog, which is only included when the screen is
        // first opened.
        if (OPEN_SCREENS.contains(player.getUUID())) sendScreenState(player, false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ensureBinding(player);
            sync(player);
        }
    }

    /**
     * Copies the system state from the old player entity to the new one when the player entity is
     * recreated, so binding flags and quest data carry over.
     */
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        OuterSystemData.copy(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Closing also tries to discard the manifest entity, so a logged-out player keeps no
            // open-screen or manifest entry.
            closeScreen(player);
            LAST_EQUIPPED.remove(player.getUUID());
        }
    }

    // Tracks recent damage by a single player so indirect deaths can still be credited to them.
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        ServerPlayer player = attackingPlayer(event.getSource());
        // Damage to oneself, zero or negative damage, and damage with no player behind it are not
        // tracked.
        if (event.getNewDamage() <= 0 || player == null || event.getEntity() == player) return;
        CompoundTag data = event.getEntity().getPersistentData().getCompound(RECENT_DAMAGE).copy();
        // The record restarts when another player hits or the last hit was more than 200 ticks
        // ago. Example: player A hits at tick 1000 for 5, then at tick 1150 for 3, giving Damage
        // 8; a hit at tick 1400 would start over with its own amount.
        if (!data.hasUUID("Player") || !player.getUUID().equals(data.getUUID("Player"))
                || data.getLong("At") + 200L < player.serverLevel().getGameTime()) {
            data = new CompoundTag();
            data.putUUID("Player", player.getUUID());
            data.putFloat("Damage", 0);
        }
        // The amount accumulates on a copy, so the whole compound is written back afterwards.
        data.putFloat("Damage", data.getFloat("Damage") + event.getNewDamage());
        data.putLong("At", player.serverLevel().getGameTime());
        event.getEntity().getPersistentData().put(RECENT_DAMAGE, data);
    }

    /**
     * Lowest priority runs this after other listeners; because it does not ask to receive
     * cancelled events, a death cancelled earlier credits nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide) return;
        ServerPlayer killer = resolveKiller(event);
        // Kill credit needs both an equipped system and the kill-growth type; other systems ignore
        // deaths.
        if (killer == null || OuterSystemData.equipped(killer).isEmpty()) return;
        if (OuterSystemData.type(killer) != OuterSystemType.KILL_GROWTH) return;
        creditKill(killer, event.getEntity());
    }

    public static boolean isScreenOpen(ServerPlayer player) { return OPEN_SCREENS.contains(player.getUUID()); }
    public static void openScreen(ServerPlayer player) {
        // Without an equipped system the screen is not opened; the client only receives a sync so
        // it can show the unequipped state.
        if (OuterSystemData.equipped(player).isEmpty()) { sync(player); return; }
        // Prepares the same per-type state as the tick handler, so the first packet sent below
        // already holds a current quest, shop day, gacha day or life day.
        if (OuterSystemData.type(player) == OuterSystemType.DAILY_SIGN_IN) ensureQuest(player);
        else if (OuterSystemData.type(player) == OuterSystemType.SYSTEM_SHOP) SystemShop.ensureDay(player);
        else if (OuterSystemData.type(player) == OuterSystemType.DIVINE_GACHA) DivineGachaSystem.ensureDay(player);
        else if (OuterSystemData.type(player) == OuterSystemType.LIFE_SIMULATION) LifeSimulationSystem.ensureDay(player);
        OPEN_SCREENS.add(player.getUUID());
        // Spawns a manifest entity for the open screen or reuses an existing one; its UUID is kept
        // in MANIFESTS.
        spawnManifest(player);
        sendScreenState(player, true);
    }
    public static void closeScreen(ServerPlayer player) {
        OPEN_SCREENS.remove(player.getUUID());
        UUID manifestId = MANIFESTS.remove(player.getUUID());
        // The manifest is looked up in the player's current level only.
        if (manifestId != null && player.level() instanceof ServerLevel level) {
            Entity entity = level.getEntity(manifestId);
            if (entity != null) entity.discard();
        }
    }

    /**
     * Does nothing unless the manifest has an owner who is online on the same server.
     */
    public static void destroySystem(SystemManifestEntity manifest) {
        UUID playerId = manifest.ownerId().orElse(null);
        if (playerId == null || !(manifest.level() instanceof ServerLevel level)) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null) return;
        // The screen entries are cleared without discarding the manifest, which is still used
        // below to drop the shard.
        OPEN_SCREENS.remove(playerId); MANIFESTS.remove(playerId);
        OuterSystemData.removeEquipped(player); OuterSystemData.removeSlot(player);
        // The Destroyed flag makes ensureBinding keep removing the item and slot on later calls,
        // until setDebugSystem or endBodyBinding clears it.
        CompoundTag state = OuterSystemData.read(player); state.putBoolean("Destroyed", true);
        OuterSystemData.save(player, state);
        // The shard drops at the manifest's position, not at the player's.
        manifest.spawnAtLocation(new ItemStack(ModItems.GREAT_CREATION_SHARD.get()));
        sync(player);
    }

    public static void claimQuest(ServerPlayer player) {
        if (OuterSystemData.type(player) != OuterSystemType.DAILY_SIGN_IN) return;
        // The quest is copied, so changes reach storage only through the save below.
        CompoundTag state = OuterSystemData.read(player), quest = state.getCompound("Quest").copy();
        if (!quest.getBoolean(ACTIVE) || !quest.getBoolean(COMPLETED)) return;
        // Rewards are rebuilt from the stored tier and seed, so they match the summary shown on
        // screen as long as the set of eligible scrolls has not changed.
        for (ItemStack reward : rewards(player, quest.getInt(TIER), quest.getLong(SEED))) {
            // A reward that does not fit in the inventory is dropped at the player's feet instead,
            // so nothing is lost. giveOrDrop works on a copy, so the stack in the list is never
            // changed by the add.
            QiPouchStorage.giveOrDrop(player, reward);
        }
        // The claimed quest is replaced by one that holds only the next time, with Active unset,
        // so ensureQuest generates a new quest once that time passes. Example: a claim at time T
        // allows the next quest at T + 1,200,000 ms.
        quest = new CompoundTag(); quest.putLong(NEXT_AT, System.currentTimeMillis() + QUEST_INTERVAL_MS);
        state.put("Quest", quest); OuterSystemData.save(player, state);
        player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.system.quest_claimed"), true);
        sendScreenState(player, false);
    }

    public static void buyShopItem(ServerPlayer player, String itemId) { buyShopItem(player, itemId, false); }
    /**
     * Each shop, gacha and life action hands off to its system, then resends screen state only if
     * the screen is open.
     */
    public static void buyShopItem(ServerPlayer player, String itemId, boolean bulk) {
        SystemShop.buy(player, itemId, bulk); refreshOpenScreen(player);
    }
    public static void recycleShopItem(ServerPlayer player, int slot) {
        SystemShop.recycle(player, slot); refreshOpenScreen(player);
    }
    public static void submitShopRequest(ServerPlayer player, int slot) {
        SystemShop.submitRequest(player, slot); refreshOpenScreen(player);
    }

    public static void drawGacha(ServerPlayer player) {
        DivineGachaSystem.draw(player);
        refreshOpenScreen(player);
    }

    public static void claimGachaRewards(ServerPlayer player) {
        DivineGachaSystem.claimPending(player);
        refreshOpenScreen(player);
    }

    public static void handleLifeAction(ServerPlayer player, String action) {
        LifeSimulationSystem.handleAction(player, action);
        refreshOpenScreen(player);
    }

    /**
     * A body type change goes through the same binding check as the tick, so binding or unbinding
     * happens at once.
     */
    public static void onBodyTypeChanged(ServerPlayer player) { ensureBinding(player); }
    /**
     * Resolves the type from the debug override first, then from the equipped item's type, then
     * from the stored Type string.
     */
    public static OuterSystemType debugSystemType(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player);
        String debugType = state.getString("DebugType");
        if (!debugType.isBlank()) return OuterSystemType.byId(debugType);
        return OuterSystemData.equipped(player).map(OuterSystemItem::getType)
                .orElseGet(() -> OuterSystemType.byId(state.getString("Type")));
    }
    /**
     * Forces a system type. The debug id overrides the random choice in ensureBinding, and the
     * previous type is kept as PreviousType when it differs.
     */
    public static void setDebugSystem(ServerPlayer player, OuterSystemType type) {
        if (type == null) return;
        CompoundTag state = OuterSystemData.read(player);
        String previous = OuterSystemData.equipped(player).map(OuterSystemItem::getType).map(OuterSystemType::id)
                .orElse(state.getString("Type"));
        state.putString("DebugType", type.id()); state.putString("Type", type.id()); state.putBoolean("Destroyed", false);
        if (!previous.isBlank() && !previous.equals(type.id())) state.putString("PreviousType", previous);
        // Only a player whose body type equals this string has the item swapped at once; other
        // players just keep the stored override for a later binding.
        boolean outerBody = "天外之魔".equals(ModAttachments.getData(player).bodyType());
        if (outerBody) {
            closeScreen(player); OuterSystemData.ensureSlot(player); OuterSystemData.removeEquipped(player);
            // Binding flags are set only when equip succeeds, so a failed equip leaves EverBound
            // unchanged.
            if (OuterSystemData.equip(player, OuterSystemItem.create(type))) {
                state.putBoolean("EverBound", true); state.putBoolean("BootShown", true);
            }
        }
        OuterSystemData.save(player, state); sync(player);
    }

    /**
     * Decides whether the player should hold a system item. Players without the matching body type
     * are unbound, destroyed systems are stripped, a first binding picks and equips a type, and
     * later calls re-equip a missing item.
     */
    private static void ensureBinding(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player);
        boolean outerBody = "天外之魔".equals(ModAttachments.getData(player).bodyType());
        if (!outerBody) {
            // Unbinding happens only if the player was ever bound or still has an item, so players
            // who never had a system are left alone.
            if (state.getBoolean("EverBound") || OuterSystemData.equipped(player).isPresent()) endBodyBinding(player, state);
            return;
        }
        // A destroyed system stays removed on every call, and nothing in this method clears
        // Destroyed.
        if (state.getBoolean("Destroyed")) {
            OuterSystemData.removeEquipped(player);
            OuterSystemData.removeSlot(player);
            return;
        }
        if (outerBody && !state.getBoolean("EverBound")) {
            // Without a debug override, the new type is random but differs from PreviousType when
            // one was recorded.
            OuterSystemType type = state.getString("DebugType").isBlank()
                    ? rerollSystem(player.getRandom(), state.getString("PreviousType"))
                    : OuterSystemType.byId(state.getString("DebugType"));
            OuterSystemData.ensureSlot(player);
            // If the item cannot be equipped nothing is saved, so the next call retries the first
            // binding.
            if (!OuterSystemData.equip(player, OuterSystemItem.create(type))) return;
            state.putBoolean("EverBound", true);
            state.putBoolean("Destroyed", false); state.putString("Type", type.id()); state.putBoolean("BootShown", true);
            // The boot packet is sent only on first binding, before the sync.
            PacketDistributor.sendToPlayer(player, new OuterSystemPayloads.ClientboundBoot(type.id()));
            OuterSystemData.save(player, state); sync(player); return;
        }
        OuterSystemData.ensureSlot(player);
        // Re-equips the stored type when the item is missing, except for players with
        // instant-build abilities as in creative mode.
        if (outerBody && state.getBoolean("EverBound") && !state.getBoolean("Destroyed")
                && !player.getAbilities().instabuild && OuterSystemData.equipped(player).isEmpty())
            OuterSystemData.equip(player, OuterSystemItem.create(OuterSystemType.byId(state.getString("Type"))));
    }

    /**
     * Reverses a binding: it closes the screen, removes the item and slot, and resets all binding
     * flags, so a later matching body type triggers a fresh first binding.
     */
    private static void endBodyBinding(ServerPlayer player, CompoundTag state) {
        String previous = OuterSystemData.equipped(player).map(OuterSystemItem::getType).map(OuterSystemType::id)
                .orElse(state.getString("Type"));
        closeScreen(player);
        OuterSystemData.removeEquipped(player); OuterSystemData.removeSlot(player);
        state.putBoolean("EverBound", false); state.putBoolean("Destroyed", false); state.putBoolean("BootShown", false);
        state.remove("Type");
        // Remembers the current type so that the next binding rerolls to a different one.
        if (!previous.isBlank()) state.putString("PreviousType", previous);
        OuterSystemData.save(player, state); sync(player);
    }

    /**
     * A blank or missing previous id gives a plain random pick; otherwise draws repeat until the
     * result differs from the previous type.
     */
    private static OuterSystemType rerollSystem(RandomSource random, String previousId) {
        if (previousId == null || previousId.isBlank()) return OuterSystemType.random(random);
        OuterSystemType previous = OuterSystemType.byId(previousId), next;
        do next = OuterSystemType.random(random); while (next == previous);
        return next;
    }

    /**
     * Sends the type and the equipped flag. When unequipped it sends the stored Type string
     * instead, which is empty after endBodyBinding has removed it.
     */
    private static void sync(ServerPlayer player) {
        boolean equipped = OuterSystemData.equipped(player).isPresent();
        LAST_EQUIPPED.put(player.getUUID(), equipped);
        String type = equipped ? OuterSystemData.type(player).id() : OuterSystemData.read(player).getString("Type");
        PacketDistributor.sendToPlayer(player, new OuterSystemPayloads.ClientboundSync(type, equipped));
    }
    /**
     * Reuses the recorded manifest if a manifest entity with that UUID still exists in the
     * player's level; otherwise it creates a new one, initialises it with the owner and system
     * type, and records it.
     */
    private static void spawnManifest(ServerPlayer player) {
        UUID existing = MANIFESTS.get(player.getUUID());
        if (existing != null && player.level() instanceof ServerLevel level
                && level.getEntity(existing) instanceof SystemManifestEntity) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        SystemManifestEntity manifest = ModEntities.SYSTEM_MANIFEST.get().create(level);
        if (manifest == null) return;
        manifest.initialize(player, OuterSystemData.type(player));
        level.addFreshEntity(manifest); MANIFESTS.put(player.getUUID(), manifest.getUUID());
    }

    private static void refreshOpenScreen(ServerPlayer player) {
        if (OPEN_SCREENS.contains(player.getUUID())) sendScreenState(player, false);
    }

    public static void refreshScreen(ServerPlayer player) {
        refreshOpenScreen(player);
    }

    /**
     * includeCatalog reaches only the shop's client state; the other types do not take it.
     */
    private static void sendScreenState(ServerPlayer player, boolean includeCatalog) {
        PacketDistributor.sendToPlayer(player,
                new OuterSystemPayloads.ClientboundOpen(createClientState(player, includeCatalog)));
    }

    /**
     * Builds the compound the client screen reads: type and cultivation progress for every system,
     * plus fields for the current type.
     */
    private static CompoundTag createClientState(ServerPlayer player, boolean includeCatalog) {
        CompoundTag result = new CompoundTag(); OuterSystemType type = OuterSystemData.type(player);
        result.putString("Type", type.id());
        ModAttachments.CultivationData cultivation = ModAttachments.getData(player);
        result.putLong("Progress", cultivation.cultivationProgress());
        result.putLong("ProgressRequired", CultivationLevels.getTotalQiNeeded(cultivation.cultivationLevel()));
        if (type == OuterSystemType.DAILY_SIGN_IN) {
            CompoundTag quest = OuterSystemData.read(player).getCompound("Quest");
            boolean active = quest.getBoolean(ACTIVE);
            result.putBoolean("QuestActive", active); result.putBoolean("QuestCompleted", quest.getBoolean(COMPLETED));
            // Seconds left until the next quest, truncated and never negative. Example: NextAt
            // 90,500 ms ahead gives 90, and a time already past gives 0.
            result.putLong("QuestNextSeconds", Math.max(0, (quest.getLong(NEXT_AT)
                    - System.currentTimeMillis()) / 1000));
            if (active) {
                result.putInt("QuestX", quest.getInt(TARGET_X)); result.putInt("QuestY", quest.getInt(TARGET_Y));
                result.putInt("QuestZ", quest.getInt(TARGET_Z));
                result.putString("QuestTargetName", quest.getString(TARGET_NAME));
                result.putString("QuestKind", quest.getString(KIND));
                result.putInt("QuestTier", quest.getInt(TIER));
                // Distance ignores height, because the target is moved to the player's Y before
                // measuring.
                int distance = (int) Math.round(Math.sqrt(player.blockPosition().distSqr(new net.minecraft.core.BlockPos(
                        quest.getInt(TARGET_X), player.blockPosition().getY(), quest.getInt(TARGET_Z)))));
                result.putInt("QuestDistance", distance);
                // The summary uses the same tier and seed that claimQuest uses.
                result.putString("QuestRewardSummary", rewardSummary(player, quest.getInt(TIER), quest.getLong(SEED)));
            }
        } else if (type == OuterSystemType.SYSTEM_SHOP) {
            SystemShop.writeClientState(player, result, includeCatalog);
        } else if (type == OuterSystemType.DIVINE_GACHA) {
            DivineGachaSystem.writeClientState(player, result);
        } else if (type == OuterSystemType.LIFE_SIMULATION) {
            LifeSimulationSystem.writeClientState(player, result);
        }
        return result;
    }

    // Falls back to a player who recently dealt at least 20% of the victim's max health.
    private static ServerPlayer resolveKiller(LivingDeathEvent event) {
        ServerPlayer direct = attackingPlayer(event.getSource());
        if (direct != null) return direct;
        CompoundTag data = event.getEntity().getPersistentData().getCompound(RECENT_DAMAGE);
        // Example: a victim with 20 max health needs at least 4 recorded damage from one player,
        // with the last hit within 200 ticks of death.
        if (!data.hasUUID("Player") || data.getFloat("Damage") < event.getEntity().getMaxHealth() * 0.2F
                || data.getLong("At") + 200L < event.getEntity().level().getGameTime()) return null;
        // Returns null when the recorded player is no longer online.
        return event.getEntity().getServer().getPlayerList().getPlayer(data.getUUID("Player"));
    }

    /**
     * A player counts as the attacker when they are the source's entity, own the projectile that
     * hit, or own the ownable entity that dealt the damage.
     */
    private static ServerPlayer attackingPlayer(DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer player) return player;
        if (source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer player) return player;
        if (source.getDirectEntity() instanceof OwnableEntity ownable
                && ownable.getOwner() instanceof ServerPlayer player) return player;
        return null;
    }

    private static void creditKill(ServerPlayer player, LivingEntity victim) {
        // Armor stands, animals, owned tamables, the killer itself and repeat player kills give
        // nothing.
        if (victim == player || victim instanceof ArmorStand || victim instanceof Animal) return;
        if (victim instanceof TamableAnimal tamable && tamable.getOwnerUUID() != null) return;
        // The repeat check also records this kill, and it runs only for player victims.
        if (victim instanceof ServerPlayer victimPlayer && isRepeatedPlayerKill(player, victimPlayer)) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Progress is measured against the total qi needed for the current level, at least 1 so
        // the gain stays positive.
        long max = Math.max(1, CultivationLevels.getTotalQiNeeded(data.cultivationLevel()));
        double rate = killFraction(player, victim);
        // Bosses double the rate, and then every rate is capped at 0.16 of the level total.
        if (victim instanceof WitherBoss || victim instanceof EnderDragon) rate *= 2.0;
        rate = Math.min(0.16D, rate); if (rate <= 0) return;
        // The gain is rounded and at least 1, and progress stops at the level total. Example: max
        // 10,000 and a same-stage kill at 0.01 give 100; a higher-realm boss gets 0.08 doubled to
        // 0.16, so 1,600.
        long gain = Math.max(1L, Math.round(max * rate));
        long progress = Math.min(max, data.cultivationProgress() + gain);
        ModAttachments.setData(player, data.withCultivationProgress(progress));
        ServerEvents.syncPlayerData(player);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.system.kill_progress", gain), true);
    }

    /**
     * Players and cultivation NPCs are scored by realm and stage; any other victim scores only if
     * its category is MONSTER.
     */
    private static double killFraction(ServerPlayer player, LivingEntity victim) {
        String victimRealm = null;
        if (victim instanceof ServerPlayer victimPlayer) victimRealm = ModAttachments.getData(victimPlayer).cultivationLevel();
        else if (victim instanceof CultivationNpc npc) victimRealm = npc.npcRealm();
        if (victimRealm != null) {
            int playerStage = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
            int victimStage = CultivationLevels.getStageIndex(victimRealm);
            int playerRealm = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
            int victimRealmIndex = CultivationLevels.getRealmIndex(victimRealm);
            // Any victim in a higher realm gives 0.08 whatever its stage.
            if (victimRealmIndex > playerRealm) return 0.08D;
            // Keyed by victim stage minus player stage: -1 gives 0.0025, 0 gives 0.01, 1 gives
            // 0.02, 2 gives 0.04, and any other difference gives 0.0005.
            return switch (victimStage - playerStage) {
                case -1 -> 0.0025D; case 0 -> 0.01D; case 1 -> 0.02D; case 2 -> 0.04D; default -> 0.0005D;
            };
        }
        if (victim.getType().getCategory() != MobCategory.MONSTER) return 0D;
        // Scales with max health, with the added part capped at 0.0015. Example: 20 max health
        // adds 0.0002 for a rate of 0.0007; 300 would add 0.003, which is capped, for 0.002.
        return 0.0005D + Math.min(0.0015D, victim.getMaxHealth() / 100_000D);
    }

    /**
     * The last victim and time are overwritten on every player kill, repeated or not, so killing
     * the same player again restarts the 20 minutes. Example: with kills at minutes 0, 15 and 30,
     * the second and third are both repeated, since each comes 15 minutes after the one before.
     */
    private static boolean isRepeatedPlayerKill(ServerPlayer killer, ServerPlayer victim) {
        CompoundTag state = OuterSystemData.read(killer); long now = System.currentTimeMillis();
        boolean repeated = state.hasUUID("LastPlayerVictim")
                && victim.getUUID().equals(state.getUUID("LastPlayerVictim"))
                && now - state.getLong("LastPlayerKillAt") < REPEAT_PLAYER_KILL_MS;
        state.putUUID("LastPlayerVictim", victim.getUUID()); state.putLong("LastPlayerKillAt", now);
        OuterSystemData.save(killer, state);
        return repeated;
    }

    /**
     * A quest is generated when none is active and NextAt has passed. A fresh state reads NextAt
     * as 0, so the first call generates one at once, and a completed but unclaimed quest stays
     * active.
     */
    private static void ensureQuest(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player), quest = state.getCompound("Quest").copy();
        if (quest.getBoolean(ACTIVE) || System.currentTimeMillis() < quest.getLong(NEXT_AT)) return;
        quest = generateQuest(player); state.put("Quest", quest); OuterSystemData.save(player, state);
    }

    /**
     * Picks a destination and stores its position, name, kind, a tier from horizontal distance, a
     * reward seed and the dimension.
     */
    private static CompoundTag generateQuest(ServerPlayer player) {
        CompoundTag quest = new CompoundTag(); RandomSource random = player.getRandom();
        ServerLevel level = player.serverLevel(); net.minecraft.core.BlockPos target = null;
        String targetName = ""; String kind = "biome";
        // 35% of quests try a structure from one of five tags; if none is found, the quest falls
        // back to a random biome point.
        if (random.nextFloat() < 0.35F) {
            List<StructureTarget> structures = List.of(
                    new StructureTarget(StructureTags.ON_WOODLAND_EXPLORER_MAPS, "screen.immortal_cultivation_mod.system.destination.woodland"),
                    new StructureTarget(StructureTags.ON_OCEAN_EXPLORER_MAPS, "screen.immortal_cultivation_mod.system.destination.ocean"),
                    new StructureTarget(StructureTags.VILLAGE, "screen.immortal_cultivation_mod.system.destination.village"),
                    new StructureTarget(StructureTags.MINESHAFT, "screen.immortal_cultivation_mod.system.destination.mineshaft"),
                    new StructureTarget(StructureTags.RUINED_PORTAL, "screen.immortal_cultivation_mod.system.destination.ruined_portal"));
            StructureTarget selected = structures.get(random.nextInt(structures.size()));
            target = level.findNearestMapStructure(selected.tag(), player.blockPosition(), 256, false);
            if (target != null) { targetName = selected.name(); kind = "structure"; }
        }
        if (target == null) {
            // Fallback targets lie 500 to 9,500 blocks away in a random direction, at sea level.
            double distance = 500 + random.nextDouble() * 9000, angle = random.nextDouble() * Math.PI * 2;
            int x = player.getBlockX() + Mth.floor(Math.cos(angle) * distance);
            int z = player.getBlockZ() + Mth.floor(Math.sin(angle) * distance);
            int y = level.getSeaLevel(); target = new net.minecraft.core.BlockPos(x, y, z);
            // The name is a biome translation key built from the biome the generator's biome
            // source gives at that point, or an unknown-destination key when the biome has no key.
            targetName = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                            level.getChunkSource().randomState().sampler())
                    .unwrapKey().map(key -> "biome." + key.location().getNamespace() + "." + key.location().getPath())
                    .orElse("screen.immortal_cultivation_mod.system.destination.unknown");
        }
        int distance = (int) Math.round(Math.sqrt(player.blockPosition().distSqr(
                new net.minecraft.core.BlockPos(target.getX(), player.blockPosition().getY(), target.getZ()))));
        // The tier comes from the horizontal distance to the target at the time the quest is
        // generated.
        int tier = tierForDistance(distance);
        quest.putBoolean(ACTIVE, true); quest.putBoolean(COMPLETED, false);
        quest.putInt(TARGET_X, target.getX()); quest.putInt(TARGET_Y, target.getY()); quest.putInt(TARGET_Z, target.getZ());
        quest.putString(TARGET_NAME, targetName); quest.putString(KIND, kind); quest.putInt(TIER, tier);
        // The seed fixes the reward roll, so the summary and the claim produce the same items.
        quest.putLong(SEED, random.nextLong());
        quest.putString(DIMENSION, level.dimension().location().toString()); return quest;
    }

    /**
     * Completes the active quest when the player is in the quest's dimension and within 48 blocks
     * of the target horizontally; height is ignored.
     */
    private static void checkQuestCompletion(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player), quest = state.getCompound("Quest").copy();
        if (!quest.getBoolean(ACTIVE) || quest.getBoolean(COMPLETED)
                || !player.level().dimension().location().toString().equals(quest.getString(DIMENSION))) return;
        double dx = player.getX() - quest.getInt(TARGET_X), dz = player.getZ() - quest.getInt(TARGET_Z);
        if (dx * dx + dz * dz > 48 * 48) return;
        quest.putBoolean(COMPLETED, true); state.put("Quest", quest); OuterSystemData.save(player, state);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.system.quest_complete"), true);
    }

    /**
     * Example: 3,200 blocks gives tier 3, anything under 1,000 gives 1, and 8,000 or more gives 5.
     */
    private static int tierForDistance(int distance) {
        if (distance >= 8_000) return 5; if (distance >= 5_000) return 4; if (distance >= 2_500) return 3;
        if (distance >= 1_000) return 2; return 1;
    }

    /**
     * Builds the reward list from a generator seeded with the quest seed, so the same tier, seed
     * and eligible scrolls give the same items every time; tiers outside 1 to 5 are clamped.
     */
    private static List<ItemStack> rewards(ServerPlayer player, int tier, long seed) {
        RandomSource random = RandomSource.create(seed); List<ItemStack> rewards = new ArrayList<>();
        switch (Mth.clamp(tier, 1, 5)) {
            case 1 -> { rewards.add(new ItemStack(ModItems.COPPER_COIN.get(), 12 + random.nextInt(13)));
            rewards.add(random.nextBoolean() ? new ItemStack(net.minecraft.world.item.Items.BREAD, 4 + random.nextInt(5))
                    : new ItemStack(ModItems.LOW_QI_RECOVERY_PILL.get(), 1 + random.nextInt(2))); }
            case 2 -> { rewards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 8 + random.nextInt(9)));
            rewards.add(random.nextBoolean() ? eligibleScroll(player, random)
                    : new ItemStack(ModItems.LOW_SWORD_GRINDSTONE.get(), 1 + random.nextInt(2))); }
            case 3 -> { rewards.add(new ItemStack(ModItems.MIDDLE_QI_RECOVERY_PILL.get(), 2 + random.nextInt(3)));
            rewards.add(random.nextBoolean() ? new ItemStack(ModItems.RESTRICTION_INSIGHT.get())
                    : new ItemStack(ModBlocks.MOXUAN_IRON.get().asItem(), 2 + random.nextInt(3))); }
            case 4 -> { rewards.add(eligibleScroll(player, random));
            rewards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.MEDIUM_SPIRIT_STONE.get(), 12 + random.nextInt(13)));
            rewards.add(new ItemStack(ModItems.LINGJIAO_SCALE.get(), 1 + random.nextInt(2))); }
            default -> { rewards.add(eligibleScroll(player, random));
            rewards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(), 3 + random.nextInt(4)));
            rewards.add(random.nextInt(100) == 0 ? new ItemStack(ModItems.PROTECTIVE_JADE_PENDANT.get())
                    : new ItemStack(random.nextBoolean() ? ModItems.FEIJIAN_YUJIAN.get()
                    : ModItems.JINGTIE_SPEAR_YUJIAN.get())); }
        }
        // Empty stacks are removed so they neither appear in the summary nor get given.
        rewards.removeIf(ItemStack::isEmpty); return rewards;
    }

    private static ItemStack eligibleScroll(ServerPlayer player, RandomSource random) {
        String level = ModAttachments.getData(player).cultivationLevel();
        // Collects scroll items whose spell exists and whose requirement the player's level meets,
        // sorted by registry key so that a seeded index picks the same item on every call.
        List<net.minecraft.world.item.Item> scrolls = BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof ModItems.SpellScrollItem scroll
                        && ModSpells.get(scroll.spellId()) != null
                        && ModSpells.meetsRequirement(level, ModSpells.get(scroll.spellId()))).sorted(Comparator.comparing(
                        item -> BuiltInRegistries.ITEM.getKey(item).toString())).toList();
        // With no eligible scroll, two low qi recovery pills are given instead.
        if (scrolls.isEmpty()) return new ItemStack(ModItems.LOW_QI_RECOVERY_PILL.get(), 2);
        return new ItemStack(scrolls.get(random.nextInt(scrolls.size())));
    }

    /**
     * Joins each reward as "Name xN", separated by commas, or gives "-" when there are no rewards.
     */
    private static String rewardSummary(ServerPlayer player, int tier, long seed) {
        return rewards(player, tier, seed).stream()
                .map(stack -> stack.getHoverName().getString() + " x" + stack.getCount())
                .reduce((a, b) -> a + ", " + b).orElse("-");
    }

    /**
     * Pairs a structure tag with the translation key shown as the destination name.
     */
    private record StructureTarget(TagKey<Structure> tag, String name) {}
}
