/*
 * Collects diagnostic data for players who have the debug eye enabled and packs it into a snapshot
 * of six text sections, which is sent to that player's client. Other game code calls note and roll
 * to record events and probability rolls into a per-player session. The tick handler calls sync
 * every 20 ticks, and sync builds and sends the snapshot. A session is dropped when the eye is
 * switched off or the player logs out. The snapshot reads fate NBT, the cultivation attachment,
 * attributes, effects and the entity being looked at, and turns nested NBT into flat lines.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcCultivation;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DebugEyeDiagnostics {
    /**
     * Weak keys let a session go once its player object is no longer referenced, and logout and
     * disabling also remove sessions explicitly.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private DebugEyeDiagnostics() {}

    /**
     * The history is stored newest-first and capped at 64 entries. Roll counters are keyed by kind
     * in a TreeMap, so they are listed alphabetically, and each kind holds four counters.
     */
    private static final class Session {
        final Deque<Component> history = new ArrayDeque<>();
        final Map<String, int[]> rolls = new TreeMap<>();
    }

    /**
     * Component and String arguments pass through unchanged, and anything else goes through
     * String.valueOf, so true becomes "true" and null becomes "null".
     */
    public static Component text(String key, Object... arguments) {
        Object[] localized = Arrays.stream(arguments)
                .map(value -> value instanceof Component || value instanceof String ? value : String.valueOf(value))
                .toArray();
        return Component.translatable("debug.immortal_cultivation_mod." + key, localized);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, so 3.14159
     * becomes "3.14".
     */
    public static String number(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Takes a fraction, not a percentage: 0.125 becomes "12.50%".
     */
    public static String percent(double value) {
        return number(value * 100.0) + "%";
    }

    /**
     * Returns silently for non-players and for players without the eye, so callers can call it
     * unconditionally. Each entry is prefixed with the game time and pushed to the front, and the
     * oldest entries are dropped past 64.
     */
    public static void note(LivingEntity entity, String key, Object... arguments) {
        if (!(entity instanceof ServerPlayer player) || !ModPayloads.isDebugEyeEnabled(player)) return;
        Deque<Component> history = SESSIONS.computeIfAbsent(player, ignored -> new Session()).history;
        history.addFirst(Component.literal("[" + player.level().getGameTime() + "] ").append(text(key, arguments)));
        while (history.size() > 64) history.removeLast();
    }

    /**
     * The outcome is always value < adjusted, whether or not anyone is debugging. For example,
     * baseline 0.10, adjusted 0.15 and value 0.12 passes, would have failed at baseline, and so
     * counts as changed.
     */
    public static boolean roll(LivingEntity entity, String kind, double baseline, double adjusted, double value) {
        boolean result = value < adjusted;
        if (entity instanceof ServerPlayer player && ModPayloads.isDebugEyeEnabled(player)) {
            // counters: total rolls, baseline passes, adjusted passes, rolls whose outcome luck changed
            int[] counters = SESSIONS.computeIfAbsent(player, ignored -> new Session()).rolls
                    .computeIfAbsent(kind, ignored -> new int[4]);
            counters[0]++;
            if (value < baseline) counters[1]++;
            if (result) counters[2]++;
            // Comparison binds tighter than !=, so this reads as (value < baseline) != result,
            // which is true when luck flipped the outcome.
            boolean fateDecided = value < baseline != result;
            if (fateDecided) counters[3]++;
            note(player, "roll", text("roll." + kind), percent(baseline), percent(adjusted),
                    percent(value), result ? text("pass") : text("miss"), fateDecided ? text("changed") : text("same"));
        }
        return result;
    }

    /**
     * A disabled player loses the session and gets nothing. An enabled player gets a session
     * first, so later notes and rolls have somewhere to go.
     */
    public static void sync(ServerPlayer player) {
        if (!ModPayloads.isDebugEyeEnabled(player)) {
            SESSIONS.remove(player);
            return;
        }
        SESSIONS.computeIfAbsent(player, ignored -> new Session());
        PacketDistributor.sendToPlayer(player, snapshot(player));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // The modulo uses each player's own tickCount, so players refresh about once a second but
        // not all on the same tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        if (!ModPayloads.isDebugEyeEnabled(player)) {
            // The debug eye state is sent only when a session actually existed, so the client
            // hears about the switch-off once rather than every second.
            if (SESSIONS.remove(player) != null) ModPayloads.syncDebugEyeState(player);
            return;
        }
        sync(player);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity()); }

    /**
     * Checks run in priority order and return the first reason that applies. For example, standing
     * 20 blocks from the last exploration point gives the movement reason with "20.00", because at
     * least 32 blocks are required.
     */
    public static Component explorationGate(ServerPlayer player) {
        CompoundTag fate = player.getPersistentData().getCompound("icmFate");
        if (!player.isAlive()) return text("gate.dead");
        if (player.isSpectator()) return text("gate.spectator");
        if (player.isCreative()) return text("gate.creative");
        if (fate.contains("LastExplore")) {
            double distance = Math.sqrt(player.blockPosition().distSqr(BlockPos.of(fate.getLong("LastExplore"))));
            if (distance < 32.0) return text("gate.movement", number(distance));
        }
        // With no NextCheck stored, the gate is reported as initializing rather than as ready.
        if (!fate.contains("NextCheck")) return text("gate.initializing");
        return fate.getLong("NextCheck") > player.level().getGameTime()
                ? text("gate.timer", remaining(fate, "NextCheck", player))
                : text("gate.ready");
    }

    /**
     * Returns "—" when the key is absent. Otherwise it converts the ticks left to seconds and
     * clamps them at zero: a stored 1300 at game time 1000 gives 300 ticks, which is "15.00s", and
     * past times give "0.00s".
     */
    private static String remaining(CompoundTag data, String key, LivingEntity owner) {
        if (!data.contains(key)) return "—";
        return number(Math.max(0L, data.getLong(key) - owner.level().getGameTime()) / 20.0) + "s";
    }

    private static Component header(String key) { return text(key).copy().withStyle(ChatFormatting.GOLD); }

    /**
     * The hud list is a short summary, and fortune starts as a copy of it. The newest history line
     * is added to hud only at the end, so fortune never includes it.
     */
    public static DebugEyePayloads.Snapshot snapshot(ServerPlayer player) {
        CompoundTag fate = player.getPersistentData().getCompound("icmFate");
        ModAttachments.CultivationData cultivation = ModAttachments.getData(player);
        int luck = cultivation.luck();
        int temporaryLuck = UtilityTalismanItem.activeLuckBonus(player);
        double rareMultiplier = LuckRules.rareMultiplier(luck);
        double misfortune = LuckRules.misfortuneChance(luck);
        long now = player.level().getGameTime();
        boolean avoiding = fate.getLong("AvoidUntil") > now;

        List<Component> hud = new ArrayList<>(), fortune = new ArrayList<>();
        List<Component> stats = new ArrayList<>(), target = new ArrayList<>();
        // Subtracting the talisman bonus shows the player's luck without the temporary boost.
        hud.add(text("luck", luck, LuckSystem.state(luck), temporaryLuck,
                luck - temporaryLuck, LuckSystem.karma(player)));
        hud.add(text("chances", number(rareMultiplier),
                percent(LuckRules.opportunityChance(luck)), percent(misfortune)));
        hud.add(explorationGate(player));
        hud.add(text("next_check", remaining(fate, "NextCheck", player)));
        hud.add(text("active_encounter", fate.contains("Encounter")
                ? fate.getCompound("Encounter").getString("Kind") : "—"));

        fortune.addAll(hud);
        fortune.add(text("probability_note"));
        fortune.add(text("loot_scope"));
        // Integer division truncates toward zero, so luck 73 gives 2 and luck 44 gives 0.
        fortune.add(text("example_drop", percent(LuckRules.rareChance(0.05, luck)), (luck - 50) / 10));
        fortune.add(text("craft_chances", percent(0.035 * rareMultiplier), percent(0.008 * rareMultiplier)));
        fortune.add(text("pill_chances", percent(0.035 * rareMultiplier),
                percent(0.012 * rareMultiplier), percent(0.002 * rareMultiplier)));
        int alchemy = cultivation.methodProficiency("craft_alchemy");
        // Alchemy shows 80% plus 0.5% per proficiency point, capped at 100%: proficiency 20 gives
        // 90%, and 40 or more gives 100%.
        fortune.add(text("alchemy_skill", alchemy, percent(Math.min(1.0, 0.8 + alchemy * 0.005))));
        // While avoidance is active, the three levels 0 to 2 show their avoidance chances.
        // Otherwise the plain misfortune chance is shown three times.
        fortune.add(text("avoidance", avoiding, remaining(fate, "AvoidUntil", player),
                percent(avoiding ? LuckRules.avoidanceChance(misfortune, 0) : misfortune),
                percent(avoiding ? LuckRules.avoidanceChance(misfortune, 1) : misfortune),
                percent(avoiding ? LuckRules.avoidanceChance(misfortune, 2) : misfortune)));
        fortune.add(text("drift", remaining(fate, "NextDrift", player),
                remaining(fate, "ScarUntil", player),
                fate.getLong("TrendUntil") > now ? fate.getInt("Trend") : 0));
        fortune.add(text("lamp", remaining(fate, "LampAnchorUntil", player),
                remaining(fate, "NextLampGain", player)));
        fortune.add(text("rescue"));
        fortune.add(text("reckoning", LuckSystem.karma(player) >= 100, remaining(fate, "NextReckoning", player)));
        for (String id : List.of("jietian_duoyun_shu", "bijie_shu", "guanyun_shu")) {
            fortune.add(text("cooldown", Component.translatable("spell.immortal_cultivation_mod." + id),
                    remaining(fate, "Cooldown_" + id, player)));
        }
        // Reports false both when the coin is not equipped and when the player has no curios
        // inventory.
        fortune.add(text("coin", CuriosApi.getCuriosInventory(player)
                .flatMap(inventory -> inventory.findFirstCurio(ModItems.FORTUNE_GUARD_COIN.get())).isPresent()));
        fortune.add(header("state_detail"));
        for (String key : List.of("Channel", "Alchemy", "Encounter")) {
            fortune.add(Component.literal(key));
            // Starting with an empty path keeps these keys relative to the section label printed
            // just above.
            if (fate.contains(key)) flatten(fortune, "", fate.get(key), 0);
            else fortune.add(text("none"));
        }
        fortune.add(Component.literal("Five Mountains"));
        Tag fiveLuck = player.getPersistentData().get("immortal_cultivation_mod:five_mountains_luck");
        if (fiveLuck != null) flatten(fortune, "", fiveLuck, 0);
        else fortune.add(text("none"));

        stats.add(text("vitals", number(player.getHealth()), number(player.getMaxHealth()),
                cultivation.qi(), CultivationLevels.getLevelDef(cultivation.cultivationLevel()).maxQi()
                        + cultivation.maxQiBonus(), number(PlayerShieldManager.totalAmount(player))));
        stats.add(text("posture", number(CombatStateManager.peekPosture(player)),
                number(CombatStateManager.maxPosture(player)),
                CombatStateManager.isPostureBroken(player)));
        stats.add(text("location", player.level().dimension().location(), player.blockPosition().toShortString(),
                player.gameMode.getGameModeForPlayer().getName(), now));
        stats.add(header("cultivation"));
        ModPayloads.ModPayloadsHandler.debugSpellCooldowns(player)
                .forEach((id, ticks) -> stats.add(text("cooldown", id, number(ticks / 20.0) + "s")));
        // If the codec fails to encode the attachment, the result is empty and no cultivation
        // lines are added.
        ModAttachments.CultivationData.CODEC.encodeStart(NbtOps.INSTANCE, cultivation).result()
                .ifPresent(tag -> flatten(stats, "", tag, 0));
        stats.add(header("attributes"));
        // Every registered attribute is tried, and the ones the player does not have come back
        // null and are skipped.
        for (var holder : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance attribute = player.getAttribute(holder);
            if (attribute != null) {
                stats.add(Component.literal(holder.key().location() + ": " + number(attribute.getValue())
                        + " (base " + number(attribute.getBaseValue()) + ")"));
            }
        }
        stats.add(header("effects"));
        for (MobEffectInstance effect : player.getActiveEffects()) {
            // The amplifier is zero-based, so adding one shows the effect level: amplifier 0
            // displays as x1.
            stats.add(Component.literal(BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value())
                    + " x" + (effect.getAmplifier() + 1) + " " + effect.getDuration() + " ticks"));
        }

        // Looks for a living target within 32 blocks.
        LivingEntity looked = FateTechniques.lookedAt(player, 32.0);
        if (looked == null) {
            target.add(text("target_none"));
        } else {
            target.add(looked.getDisplayName());
            target.add(Component.literal(BuiltInRegistries.ENTITY_TYPE.getKey(looked.getType())
                    + " | " + looked.getUUID()));
            int enemyLuck = LuckSystem.luck(looked);
            target.add(text("target_stats", number(player.distanceTo(looked)),
                    number(looked.getHealth()), number(looked.getMaxHealth()), enemyLuck, LuckSystem.karma(looked)));
            // Rescue eligibility is checked in both directions, player over target and target over
            // player.
            target.add(text("target_fate", luck - enemyLuck,
                    LuckRules.rescueEligible(luck, enemyLuck),
                    LuckRules.rescueEligible(enemyLuck, luck),
                    LuckRules.theftAmount(luck, enemyLuck, LuckSystem.boss(looked))));
            target.add(text("target_note"));
            target.add(Component.literal("boss=" + LuckSystem.boss(looked) + " scar=" + LuckSystem.scarred(looked)
                    + " tags=" + looked.getTags()));
            // Only entities that are both pathfinder mobs and cultivation NPCs add their
            // cultivation lines.
            if (looked instanceof PathfinderMob mob && mob instanceof CultivationNpc) {
                target.addAll(NpcCultivation.debugLines(mob));
            }
            flatten(target, "fate", looked.getPersistentData().getCompound("icmFate"), 0);
        }

        List<Component> history = new ArrayList<>(), raw = new ArrayList<>();
        Session session = SESSIONS.get(player);
        history.add(text("history_note"));
        if (session != null) {
            session.rolls.forEach((kind, counts) -> history.add(text("roll_counts",
                    text("roll." + kind), counts[0], counts[1], counts[2], counts[3])));
            history.addAll(session.history);
        }
        raw.add(text("raw_note"));
        flatten(raw, "fate", fate, 0);
        raw.add(header("held_item"));
        raw.add(player.getMainHandItem().getHoverName());
        flatten(raw, "item", FateCrafting.tags(player.getMainHandItem()), 0);
        raw.add(header("persistent"));
        // Works on a copy so that removing icmFate here leaves the player's real data intact.
        // icmFate is removed because it was already flattened at the top of the raw section.
        CompoundTag persistent = player.getPersistentData().copy();
        persistent.remove("icmFate");
        flatten(raw, "player", persistent, 0);

        // Adds the newest history entry to hud only after fortune has copied it.
        if (session != null && !session.history.isEmpty()) hud.add(session.history.getFirst());
        return new DebugEyePayloads.Snapshot(now, bounded(hud), bounded(fortune), bounded(stats),
                bounded(target), bounded(history), bounded(raw));
    }

    /**
     * Caps each section at 240 lines and returns an immutable copy.
     */
    private static List<Component> bounded(List<Component> lines) {
        return List.copyOf(lines.subList(0, Math.min(240, lines.size())));
    }

    /**
     * Walks the NBT depth-first with keys sorted, building dotted paths such as
     * fate.Encounter.Kind. It stops adding once the list holds 230 lines, although adds made
     * elsewhere can still push it past that. Leaves, and compounds reached at depth 5, are printed
     * whole through toString and cut to 512 characters.
     */
    private static void flatten(List<Component> lines, String path, Tag tag, int depth) {
        if (tag == null || lines.size() >= 230) return;
        if (!(tag instanceof CompoundTag compound) || depth >= 5) {
            String value = tag.toString();
            if (value.length() > 512) value = value.substring(0, 512) + " …";
            lines.add(Component.literal(path + " = " + value));
            return;
        }
        for (String key : new TreeSet<>(compound.getAllKeys())) {
            flatten(lines, path.isEmpty() ? key : path + "." + key, compound.get(key), depth + 1);
        }
    }
}
