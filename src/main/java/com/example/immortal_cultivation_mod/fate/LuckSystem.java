/*
 * Tracks a fate-luck score and a karma count for players and mobs, and uses luck to decide whether
 * a fatal blow is turned into a rescue. Player luck lives in the cultivation attachment; mob luck,
 * karma, trend and timers live in an NBT compound under the entity's persistent data, created on
 * first access. Server tick handlers let luck drift back toward 50 once per in-game day. The death
 * handler teleports eligible victims to a spot found by a spiral search, charges them luck and
 * cancels the death.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.FateAlchemyFormulaItem;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class LuckSystem {
    private LuckSystem() {
    }

    public static final String DATA = "icmFate";
    /**
     * One in-game day in ticks; SCAR_DURATION is seven such days.
     */
    public static final long DAY = 24000L;
    public static final long SCAR_DURATION = 168_000L;

    /**
     * Creates the compound on first access so callers can write into the returned tag directly
     * without checking for it.
     */
    public static CompoundTag data(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData();
        if (!root.contains(DATA)) root.put(DATA, new CompoundTag());
        return root.getCompound(DATA);
    }

    public static boolean hasLuck(LivingEntity entity) {
        return entity instanceof Player || entity instanceof Mob;
    }

    /**
     * Players read from the synced attachment; other entities roll a base value the first time and
     * persist it so it stays stable.
     */
    public static int luck(LivingEntity entity) {
        if (entity instanceof Player player) {
            return LuckRules.clamp(ModAttachments.getData(player).luck());
        }
        CompoundTag tag = data(entity);
        if (!tag.contains("Luck")) {
            // nextInt(11) gives 0–10, so ordinary entities start at 45–55; the tag checks below
            // are ordered, so a destiny child also tagged prodigy still rolls 95–100.
            int base = 45 + entity.getRandom().nextInt(11);
            if (entity.getTags().contains("icm_destiny_child")) base = 95 + entity.getRandom().nextInt(6);
            else if (entity.getTags().contains("icm_prodigy")) base = 75 + entity.getRandom().nextInt(16);
            else if (entity.getTags().contains("icm_story_character")) base = 75 + entity.getRandom().nextInt(11);
            else if (entity instanceof CultivationNpc npc && !npc.npcArchetype().equals("fanren")) base = 40 + entity.getRandom().nextInt(21);
            tag.putInt("Luck", base);
        }
        return LuckRules.clamp(tag.getInt("Luck"));
    }

    /**
     * Returns the delta actually applied after clamping, which can be smaller than requested or
     * zero when luck is already at a bound.
     */
    public static int change(LivingEntity entity, int requested) {
        int old = luck(entity);
        int updated = LuckRules.clamp(old + requested);
        if (entity instanceof Player player) {
            ModAttachments.CultivationData current = ModAttachments.getData(player);
            ModAttachments.setData(player, current.withLuck(updated));
            // Player changes are pushed to the client straight away so displayed luck matches.
            if (player instanceof ServerPlayer server) ServerEvents.syncPlayerData(server);
        } else {
            data(entity).putInt("Luck", updated);
        }
        // Only a real change sets the trend arrow, which stays valid for one day and is read by
        // inspect.
        if (updated != old) {
            DebugEyeDiagnostics.note(entity, "luck_change", old, updated, updated - old);
            data(entity).putInt("Trend", Integer.signum(updated - old));
            data(entity).putLong("TrendUntil", entity.level().getGameTime() + DAY);
        }
        return updated - old;
    }

    public static int karma(LivingEntity entity) { return Math.max(0, data(entity).getInt("Karma")); }

    public static void addKarma(LivingEntity entity, int amount) {
        // Summing in long and clamping to 0..Integer.MAX_VALUE keeps large or negative amounts
        // from wrapping or driving karma below zero.
        data(entity).putInt("Karma", (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) karma(entity) + amount)));
    }

    public static boolean scarred(LivingEntity entity) { return data(entity).getLong("ScarUntil") > entity.level().getGameTime(); }

    /**
     * Counts as a boss if tagged, a vanilla Wither or Ender Dragon, or any entity type whose
     * registry path contains one of the listed substrings, which can match types from any
     * namespace.
     */
    public static boolean boss(LivingEntity entity) {
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        return entity.getTags().contains("icm_fate_boss") || entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || path.contains("general") || path.contains("flood_dragon") || path.contains("guardian");
    }

    public static Component state(int value) {
        return Component.translatable("luck.immortal_cultivation_mod.state." + LuckRules.state(value));
    }

    public static Component ownDisplay(Player player, int luck) {
        // Exact numbers are shown only to a player carrying the mirror item or knowing the
        // guanyun_shu spell.
        boolean precise = player != null && (player.getInventory().contains(new ItemStack(ModItems.PRECISE_FORTUNE_MIRROR.get()))
                || ModAttachments.getData(player).knownSpells().contains("guanyun_shu"));
        return precise ? Component.literal(luck + " · ").append(state(luck)) : state(luck);
    }

    public static void inspect(ServerPlayer observer, LivingEntity target, boolean precise) {
        int actual = luck(target);
        // Imprecise readings show the 15-wide band: luck 47 gives 47/15*15 = 45, shown as 45–59.
        Component amount = precise ? Component.literal(Integer.toString(actual))
                : Component.literal(Math.max(0, (actual / 15) * 15) + "–" + Math.min(100, (actual / 15) * 15 + 14));
        observer.sendSystemMessage(Component.translatable("luck.immortal_cultivation_mod.reading", target.getDisplayName(), state(actual), amount));
        if (precise) {
            // A trend older than its TrendUntil is shown as flat.
            int trend = data(target).getLong("TrendUntil") > target.level().getGameTime() ? data(target).getInt("Trend") : 0;
            observer.sendSystemMessage(Component.translatable("luck.immortal_cultivation_mod.detail",
                    trend > 0 ? "↑" : trend < 0 ? "↓" : "—", karma(target)));
        }
        if (scarred(target)) observer.sendSystemMessage(Component.translatable("luck.immortal_cultivation_mod.scar"));
    }

    public static void rewardOnce(ServerPlayer player, String key, int amount) {
        // The fetched compound is written back below so a freshly created Resolved tag is actually
        // stored; each key pays out at most once per entity.
        CompoundTag resolved = data(player).getCompound("Resolved");
        if (resolved.getBoolean(key)) return;
        resolved.putBoolean(key, true);
        data(player).put("Resolved", resolved);
        change(player, amount);
    }

    public static void drift(LivingEntity entity) {
        if (!hasLuck(entity) || entity.getTags().contains("icm_fate_anchored")) return;
        long now = entity.level().getGameTime();
        CompoundTag tag = data(entity);
        // The first call only schedules the first drift a day ahead.
        if (!tag.contains("NextDrift")) { tag.putLong("NextDrift", now + DAY); return; }
        if (now < tag.getLong("NextDrift")) return;
        // Talisman bonus is subtracted so drift acts on the player's own luck, not the temporary
        // boost.
        int natural = luck(entity) - (entity instanceof Player rewardPlayer ? UtilityTalismanItem.activeLuckBonus(rewardPlayer) : 0);
        // A lamp anchor holds natural luck in 50–65 still until LampAnchorUntil passes.
        boolean anchored = natural >= 50 && natural <= 65 && tag.getLong("LampAnchorUntil") > now;
        // Moves one point per day toward 50, e.g. natural 48 becomes 49.
        if (natural != 50 && !anchored) change(entity, natural < 50 ? 1 : -1);
        // Scarred entities recover from low luck at half speed
        long next = DAY;
        // A scarred entity at natural 48 waits 48000 ticks instead of 24000 before the next step.
        if (natural < 50 && scarred(entity)) next *= 2;
        tag.putLong("NextDrift", now + next);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Only the server assigns luck, so client copies never roll their own values.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof LivingEntity living)) return;
        if (living instanceof ServerPlayer player) {
            CompoundTag tag = data(player);
            if (!tag.getBoolean("Initialized")) {
                // Zero play time plus the default 50 identifies a brand-new player, who gets a
                // one-off -5..+5 roll; the Initialized flag stops it repeating.
                if (player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) == 0 && ModAttachments.getData(player).luck() == 50) {
                    change(player, player.getRandom().nextInt(11) - 5);
                }
                tag.putBoolean("Initialized", true);
            }
        } else if (hasLuck(living)) luck(living);
    }

    @SubscribeEvent public static void playerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Checked once a second; drift itself only acts when its daily timer expires.
            if (player.tickCount % 20 == 0) drift(player);
            FateTechniques.tick(player);
            FateAlchemyFormulaItem.tick(player);
            FateEncounters.tick(player);
        }
    }

    @SubscribeEvent public static void mobTick(EntityTickEvent.Post event) {
        // Mobs check ten times less often than players to keep per-tick cost low.
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide && mob.tickCount % 200 == 0) drift(mob);
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        // Fate data is copied across respawn or dimension change so luck, karma and timers
        // survive.
        if (old.contains(DATA)) event.getEntity().getPersistentData().put(DATA, old.getCompound(DATA).copy());
        CompoundTag tag = data(event.getEntity());
        if (tag.contains("Channel")) {
            String channelId = tag.getCompound("Channel").getString("Id");
            // An interrupted channel becomes a cooldown: 1200 ticks for jietian_duoyun_shu, 4800
            // for any other id.
            long cd = channelId.equals("jietian_duoyun_shu") ? 1200 : 4800;
            tag.putLong("Cooldown_" + channelId, event.getEntity().level().getGameTime() + cd);
            tag.remove("Channel");
        }
        // In-progress alchemy state does not carry over to the new body.
        tag.remove("Alchemy");
        UtilityTalismanItem.copyLuckWard(event.getOriginal(), event.getEntity());
    }

    /**
     * Low priority lets other death handlers cancel first; the isCanceled check then skips an
     * already prevented death.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void miracle(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || !(victim.level() instanceof ServerLevel level) || !hasLuck(victim)
                || !(event.getSource().getEntity() instanceof LivingEntity attacker) || !hasLuck(attacker) || attacker == victim) return;
        int victimLuck = luck(victim); int attackerLuck = luck(attacker);
        if (!LuckRules.rescueEligible(victimLuck, attackerLuck)) { DebugEyeDiagnostics.note(victim, "rescue_blocked", victimLuck, attackerLuck); return; }
        Vec3 deathPos = victim.position();
        Vec3 escapePos = safeEscape(victim, attacker.position());
        // With no safe spot the victim is still saved, but stays where it died.
        if (escapePos == null) {
            escapePos = deathPos;
            DebugEyeDiagnostics.note(victim, "no_escape");
        }

        // Costs 10–15 luck, capped at current luck so change cannot be asked to go further below
        // what the victim has.
        int cost = Math.min(victimLuck, 10 + victim.getRandom().nextInt(6));
        // Restores an eighth of max health, e.g. 2.5 for a 20-health victim, with 0.1 as a floor
        // so the entity is alive.
        victim.setHealth(Math.max(0.1f, victim.getMaxHealth() * 0.125f));
        victim.stopRiding();
        // Immobilising effects and a fuchen binding are cleared so the victim can actually move
        // away after teleporting.
        victim.removeEffect(ModEffects.DINGSHEN);
        victim.removeEffect(ModEffects.DAZE);
        victim.removeEffect(ModEffects.FROZEN);
        FuchenItem.releaseBoundTarget(victim);
        victim.teleportTo(escapePos.x, escapePos.y, escapePos.z);
        victim.setDeltaMovement(Vec3.ZERO);
        // Marks velocity as changed so the zeroed motion reaches clients.
        victim.hurtMarked = true;
        victim.fallDistance = 0.0f;
        // 40 ticks of invulnerability stop the blow that triggered the rescue from being repeated
        // at once.
        victim.invulnerableTime = 40;
        victim.clearFire();
        data(victim).remove("RescueUntil");
        change(victim, -cost);
        // One random index picks both the burst particle type and which miracle message the player
        // sees.
        int visual = victim.getRandom().nextInt(3);
        level.sendParticles(visual == 0 ? ParticleTypes.CLOUD : visual == 1 ? ParticleTypes.ENCHANT : ParticleTypes.END_ROD,
                deathPos.x, deathPos.y + 1.0, deathPos.z, 65, 0.6, 1.0, 0.6, 0.12);
        DustParticleOptions brightGold = new DustParticleOptions(new Vector3f(1.0f, 0.72f, 0.22f), 1.15f);
        for (int i = 0; i < 40; i++) {
            // Step pi/10 over 40 particles makes two turns, rising 0.045 per step to about 1.8
            // blocks.
            double angle = i * Math.PI / 10.0;
            double radius = 0.65 + Math.sin(i * 0.6) * 0.2;
            level.sendParticles(brightGold, escapePos.x + Math.cos(angle) * radius, escapePos.y + 0.15 + i * 0.045,
                    escapePos.z + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (victim instanceof ServerPlayer player) {
            CombatStateManager.clear(player);
            player.sendSystemMessage(Component.translatable("luck.immortal_cultivation_mod.miracle." + visual));
        }
        // Cancelling the death event is what keeps the victim alive; everything above only
        // repositions and heals it.
        event.setCanceled(true);
        DebugEyeDiagnostics.note(victim, "rescued", cost, escapePos.toString());
    }

    public static Vec3 safeEscape(LivingEntity entity, Vec3 danger) {
        // Casts to ServerLevel, so it must only be called server-side.
        ServerLevel level = (ServerLevel) entity.level();
        Vec3 away = entity.position().subtract(danger).multiply(1, 0, 1).normalize();
        // Angle of the horizontal direction away from the danger, used as the spiral's starting
        // heading.
        double base = Math.atan2(away.z, away.x);
        // Spiral outward starting on the side facing away from the danger
        for (int i = 0; i < 48; i++) {
            // 48 steps of pi/12 make four full turns; integer division sets the radius to 4, 5, 6
            // then 7 blocks per turn.
            double angle = base + i * Math.PI / 12.0;
            double distance = 4 + i / 12;
            // Same height is tried first, then one and two blocks up or down.
            for (int yOffset : new int[]{0, 1, -1, 2, -2}) {
                Vec3 candidate = entity.position().add(Math.cos(angle) * distance, yOffset, Math.sin(angle) * distance);
                candidate = new Vec3(candidate.x, Math.floor(candidate.y), candidate.z);
                BlockPos pos = BlockPos.containing(candidate);
                AABB boundingBox = entity.getBoundingBox().move(candidate.subtract(entity.position()));
                // Rejects unloaded chunks, spots outside the world border, no solid floor,
                // collisions and any liquid in the box.
                if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(boundingBox)
                        || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                        || !level.noCollision(entity, boundingBox) || level.containsAnyLiquid(boundingBox)) continue;
                // Box is inflated by 0.1 so hazardous blocks directly touching the entity's sides
                // are also caught.
                boolean hazard = BlockPos.betweenClosedStream(boundingBox.inflate(0.1)).anyMatch(blockPos -> {
                    var block = level.getBlockState(blockPos).getBlock();
                    return block == Blocks.FIRE
                            || block == Blocks.SOUL_FIRE
                            || block == Blocks.MAGMA_BLOCK
                            || block == Blocks.CACTUS
                            || block == Blocks.CAMPFIRE
                            || block == Blocks.POWDER_SNOW;
                });
                if (!hazard) return candidate;
            }
        }
        // Null signals that none of the 240 candidates qualified.
        return null;
    }
}
