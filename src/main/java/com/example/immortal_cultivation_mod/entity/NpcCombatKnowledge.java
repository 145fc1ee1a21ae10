/*
 * Keeps, for each cultivation NPC, a memory of every enemy it has watched, stored as one compound
 * tag per enemy UUID inside the NPC's cultivation profile. `observe` samples a visible enemy over
 * time and turns changes between samples into counters, estimates and timed opening windows. The
 * damage and projectile event handlers add what nearby NPCs see in hits. `view`, `failurePenalty`,
 * `recentDamage` and `newThreat` read that memory back for decisions. `entry` prunes stale entries
 * and caps their number on every access.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.companion.XuanjinCombat;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Evidence-based memory an NPC keeps of each enemy's observed combat behavior. Entries expire and are evicted. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatKnowledge {
    private static final String TAG = "CombatKnowledge";
    /**
     * TTL is in game ticks: an entry not refreshed for 6000 ticks is dropped. At most 12 enemies
     * are remembered per NPC.
     */
    private static final int TTL = 6_000, MAX_ENEMIES = 12;

    public enum Confidence { UNKNOWN, SUSPECTED, OBSERVED, CONFIRMED }

    /**
     * A read-only snapshot built by `view`. An entry that does not exist yields zero counts,
     * health 1, qi -1, no flags and a null position.
     */
    public record View(int observations, int realmDelta, float health, float qi, boolean opening, boolean ranged,
                       boolean mobile, boolean healing, boolean frenzy, int dodgeSide, Vec3 lastPosition, long lastSeen) {
        /**
         * Buckets the evidence count: 0 gives UNKNOWN, 1–2 SUSPECTED, 3–6 OBSERVED, and 7 or more
         * CONFIRMED.
         */
        public Confidence confidence() {
            return observations == 0 ? Confidence.UNKNOWN : observations < 3 ? Confidence.SUSPECTED
                    : observations < 7 ? Confidence.OBSERVED : Confidence.CONFIRMED;
        }
    }

    private NpcCombatKnowledge() { }

    private static CompoundTag memories(PathfinderMob npc) {
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        // The sub-tag is put into the profile first, so that the compound returned below is the
        // stored one and writes to it persist.
        if (!profile.contains(TAG)) profile.put(TAG, new CompoundTag());
        return profile.getCompound(TAG);
    }

    /**
     * Every call first prunes the NPC's whole memory. With `create` false, an unknown enemy gets a
     * detached empty tag, so writes to it are lost.
     */
    private static CompoundTag entry(PathfinderMob npc, LivingEntity enemy, boolean create) {
        CompoundTag all = memories(npc); long now = npc.level().getGameTime();
        // The keys are copied so entries can be removed while looping. A LastSeen later than now
        // can only come from a changed clock, so that entry is discarded too.
        for (String key : List.copyOf(all.getAllKeys()))
            if (now - all.getCompound(key).getLong("LastSeen") > TTL || all.getCompound(key).getLong("LastSeen") > now) all.remove(key);
        String key = enemy.getUUID().toString();
        if (!all.contains(key) && create) {
            // When 12 entries already exist, the one with the smallest LastSeen is evicted to make
            // room.
            if (all.size() >= MAX_ENEMIES) all.getAllKeys().stream().min(Comparator.comparingLong(k -> all.getCompound(k).getLong("LastSeen"))).ifPresent(all::remove);
            // A new entry starts with full health and a qi estimate of -1, which means "no
            // estimate yet".
            CompoundTag m = new CompoundTag(); m.putLong("FirstSeen", now); m.putLong("LastSeen", now); m.putFloat("Health", 1); m.putFloat("QiEstimate", -1); all.put(key, m);
        }
        return all.getCompound(key);
    }

    public static View view(PathfinderMob npc, LivingEntity enemy) {
        CompoundTag e = entry(npc, enemy, false); long now = npc.level().getGameTime();
        // The opening and frenzy flags hold only while their stored expiry tick is still ahead of
        // now. dodgeSide is right-dodges minus left-dodges, so its sign gives the habitual side.
        return new View(e.getInt("Observations"), e.getInt("RealmDelta"), e.contains("Health") ? e.getFloat("Health") : 1,
                e.contains("QiEstimate") ? e.getFloat("QiEstimate") : -1, e.getLong("OpeningUntil") > now,
                e.getBoolean("Ranged"), e.getInt("MobilityUses") > 0, e.getInt("HealingUses") > 0,
                e.getLong("FrenzySeenUntil") > now, e.getInt("DodgeRight") - e.getInt("DodgeLeft"),
                e.contains("X") ? new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z")) : null, e.getLong("LastSeen"));
    }

    /**
     * Each piece of evidence raises both the total Observations and its own kind counter, and both
     * are capped at 100.
     */
    private static void evidence(CompoundTag e, String kind) { e.putInt("Observations", Math.min(100, e.getInt("Observations") + 1)); e.putInt(kind, Math.min(100, e.getInt(kind) + 1)); }

    static boolean newThreat(PathfinderMob npc, LivingEntity enemy) { return entry(npc, enemy, false).getLong("NewThreatUntil") > npc.level().getGameTime(); }

    /**
     * Copies fresh sightings from nearby allies into the recipient's own entry. It runs at most
     * once per 60 ticks for each recipient and enemy, and the cooldown is set even when no ally is
     * found.
     */
    static void shareObserved(PathfinderMob recipient, LivingEntity enemy) {
        CompoundTag own = entry(recipient, enemy, true); long now = recipient.level().getGameTime(); if (own.getLong("ShareAfter") > now) return;
        own.putLong("ShareAfter", now + 60);
        for (PathfinderMob ally : recipient.level().getEntitiesOfClass(PathfinderMob.class, recipient.getBoundingBox().inflate(12),
                a -> a != recipient && a instanceof CultivationNpc && a.isAlive() && recipient.hasLineOfSight(a) && NpcProfile.areCombatAllies(recipient, a))) {
            CompoundTag source = entry(ally, enemy, false);
            // Only an ally's sample no older than 40 ticks counts.
            if (source.contains("SampleTick") && now - source.getLong("SampleTick") <= 40) {
                if (source.getBoolean("Ranged")) own.putBoolean("Ranged", true);
                if (source.getInt("RealmDelta") > own.getInt("ReportedRealmDelta")) {
                    own.putInt("ReportedRealmDelta", source.getInt("RealmDelta"));
                    // An ally's report is trusted only by half, using integer division. An ally
                    // delta of 5 raises the recipient's own to at least 2, and only when 5 exceeds
                    // the largest delta already reported.
                    own.putInt("RealmDelta", Math.max(own.getInt("RealmDelta"), source.getInt("RealmDelta") / 2));
                }
            }
        }
    }

    /**
     * Compares the enemy's current state with the previous sample and records what changed. All
     * the Was*, Weapon, Health and position fields are overwritten at the end so the next call
     * diffs against this one.
     */
    public static View observe(PathfinderMob npc, LivingEntity enemy, boolean casting, boolean recovering, boolean blocking) {
        // An enemy out of sight leaves memory untouched and creates no entry.
        if (!npc.hasLineOfSight(enemy)) return view(npc, enemy);
        CompoundTag e = entry(npc, enemy, true); long now = npc.level().getGameTime();
        // Samples taken within 4 ticks of the last one are ignored, which keeps the diffs below
        // from firing on tiny steps.
        if (e.contains("SampleTick") && now - e.getLong("SampleTick") < 4) return view(npc, enemy);
        long previous = e.getLong("LastSeen"); boolean hadPosition = e.contains("X");
        // Visible health is only judged coarsely, rounded up to fifths.
        float hp = Mth.clamp((float) Math.ceil(enemy.getHealth() / Math.max(1, enemy.getMaxHealth()) * 5) / 5, 0.05f, 1);
        // A fifth-step rounded health that rises more than 0.1 counts as healing. For example,
        // 7/20 health gives ceil(1.75)/5 = 0.4, so a later 0.6 counts. No previous sample means no
        // comparison.
        if (e.contains("SampleTick") && hp > e.getFloat("Health") + 0.1f) { evidence(e, "HealingUses"); e.putBoolean("HealingBelowThird", e.getFloat("Health") <= 0.4f); }

        if (casting && !e.getBoolean("WasCasting")) {
            evidence(e, "Casts"); float q = e.getFloat("QiEstimate");
            // The first cast seen assumes 85% qi. Each later cast start lowers it by 0.08, with a
            // floor of 0.08, for example 0.85 to 0.77.
            e.putFloat("QiEstimate", q < 0 ? 0.85f : Math.max(0.08f, q - 0.08f)); e.putLong("CastStarted", now);
        }
        if (recovering && !e.getBoolean("WasRecovering")) {
            // A recovery under Qi Gathering means qi is low. Otherwise it is counted as healing.
            // Either way a 40-tick opening follows.
            evidence(e, "Recoveries"); if (enemy.hasEffect(ModEffects.QI_GATHERING)) e.putFloat("QiEstimate", 0.15f); else evidence(e, "HealingUses");
            e.putLong("OpeningUntil", now + 40);
        } else if (enemy.hasEffect(ModEffects.QI_GATHERING)) e.putFloat("QiEstimate", Math.min(0.8f, e.getFloat("QiEstimate") + 0.02f));

        // Only edges are counted: raising a shield is a defense. Losing one is a broken defense
        // and opens a 45-tick window.
        boolean shield = blocking || DielangShield.remaining(enemy) > 0 || NpcCombatResources.shield(enemy) > 0;
        if (shield && !e.getBoolean("WasShielded")) evidence(e, "Defenses");
        if (!shield && e.getBoolean("WasShielded")) { evidence(e, "BrokenDefenses"); e.putLong("OpeningUntil", now + 45); }

        String weapon = BuiltInRegistries.ITEM.getKey(enemy.getMainHandItem().getItem()).toString();
        // A weapon change is ignored on the first sample. Switching to an empty hand opens a
        // window, while switching to another item flags a new threat for 60 ticks.
        if (e.contains("Weapon") && !e.getString("Weapon").equals(weapon)) {
            evidence(e, "EquipmentChanges");
            if (enemy.getMainHandItem().isEmpty()) e.putLong("OpeningUntil", now + 60);
            else e.putLong("NewThreatUntil", now + 60);
        }

        // Movement is judged only when the previous sample is at most 12 ticks old, so long gaps
        // are not mistaken for dashes.
        if (hadPosition && now - previous <= 12) {
            Vec3 old = new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z")), now3 = enemy.position(), d = now3.subtract(old);
            // More than 2.5 blocks between samples counts as a mobility skill. The opening lasts
            // half the interval since the last one, clamped to 20–60 ticks. An 80-tick interval
            // gives 40, and with no prior use the interval reads 0, which gives 20.
            if (d.lengthSqr() > 6.25) { long last = e.getLong("MobilityAt"); if (last > 0) e.putLong("MobilityInterval", now - last); evidence(e, "MobilityUses"); e.putLong("MobilityAt", now); e.putLong("OpeningUntil", now + Mth.clamp(e.getLong("MobilityInterval") / 2, 20L, 60L)); }
            // Horizontal moves over about 0.28 blocks are split by the sign of the 2D cross
            // product of the NPC-to-enemy direction and the displacement. The two counters are
            // capped at 20 each.
            if (d.horizontalDistanceSqr() > 0.08) { Vec3 toNpc = old.subtract(npc.position()).normalize(); double side = toNpc.x * d.z - toNpc.z * d.x; if (Math.abs(side) > 0.15) e.putInt(side > 0 ? "DodgeRight" : "DodgeLeft", Math.min(20, e.getInt(side > 0 ? "DodgeRight" : "DodgeLeft") + 1)); }
        }
        // Only visible effects are read. The movement flag is set but never cleared here, and
        // immobilizing effects give a 20-tick opening.
        for (MobEffectInstance fx : enemy.getActiveEffects()) { if (!fx.isVisible()) continue;
            if (fx.getEffect() == MobEffects.MOVEMENT_SPEED || fx.getEffect() == MobEffects.LEVITATION) e.putBoolean("MovementEffect", true);
            if (fx.getEffect() == ModEffects.DINGSHEN || fx.getEffect() == ModEffects.FROZEN || fx.getEffect() == ModEffects.SPIRIT_SEAL) e.putLong("OpeningUntil", now + 20);
        }
        if (enemy.getPersistentData().getLong("NpcVisibleFrenzyUntil") > now) e.putLong("FrenzySeenUntil", now + 60);
        e.putString("Weapon", weapon); e.putFloat("Health", hp); e.putBoolean("WasCasting", casting);
        e.putBoolean("WasRecovering", recovering); e.putBoolean("WasShielded", shield); e.putDouble("X", enemy.getX());
        e.putDouble("Y", enemy.getY()); e.putDouble("Z", enemy.getZ()); e.putLong("LastSeen", now); e.putLong("SampleTick", now);

        // Pending spell attempts, as a compound list. Expired ones count as a miss, capped at 6,
        // but only when the enemy was also sampled within the last 12 ticks. Otherwise they are
        // dropped without blame.
        ListTag pending = e.getList("Attempts", 10);
        // The loop runs backwards so that removing an element does not shift entries not yet
        // visited.
        for (int i = pending.size() - 1; i >= 0; i--) { CompoundTag a = pending.getCompound(i); if (a.getLong("Until") <= now) { if (now - previous < 12) { String key = "Miss." + a.getString("Spell"); e.putInt(key, Math.min(6, e.getInt(key) + 1)); } pending.remove(i); } }
        return view(npc, enemy);
    }

    /**
     * Queues a spell cast at a visible enemy as a pending attempt that resolves as a miss 80 ticks
     * later unless a hit removes it first.
     */
    public static void attempted(PathfinderMob npc, LivingEntity enemy, String spell) {
        if (enemy == null || !npc.hasLineOfSight(enemy)) return; CompoundTag e = entry(npc, enemy, true); ListTag a = e.getList("Attempts", 10);
        // If the damage handler already logged a hit with this spell in this same tick, no attempt
        // is queued.
        if (e.contains("Hit." + spell) && e.getLong("Hit." + spell) == npc.level().getGameTime()) return;
        // Up to 8 attempts are kept, and the oldest is dropped. The list is put back because
        // getList returns a detached empty list when the key is absent.
        if (a.size() >= 8) a.remove(0); CompoundTag t = new CompoundTag(); t.putString("Spell", spell); t.putLong("Until", npc.level().getGameTime() + 80); a.add(t); e.put("Attempts", a);
    }

    /**
     * Weighs misses at 18 and resistances at 12. Two misses and three resists give 36 + 36 = 72,
     * and the largest possible value is 6·18 + 5·12 = 168.
     */
    public static double failurePenalty(PathfinderMob npc, LivingEntity enemy, String spell, String element) {
        CompoundTag e = entry(npc, enemy, false); return e.getInt("Miss." + spell) * 18 + e.getInt("Resisted." + normalizeElement(element)) * 12;
    }

    /**
     * Maps single-character element names to the English keys used in Resisted.* lookups. Anything
     * else passes through unchanged.
     */
    private static String normalizeElement(String element) { return switch (element) { case "金" -> "metal"; case "木" -> "wood"; case "水" -> "water"; case "火" -> "fire"; case "土" -> "earth"; case "风" -> "wind"; case "雷" -> "lightning"; case "冰" -> "ice"; case "光" -> "light"; case "暗" -> "dark"; case "毒" -> "poison"; case "魂" -> "soul"; default -> element; }; }

    @SubscribeEvent public static void launched(EntityJoinLevelEvent event) { if (event.getLevel().isClientSide) return;
        // Tags a projectile spawned by a cultivation NPC with the spell it is releasing, so that
        // `damage` can credit the later hit to that spell.
        if (event.getEntity() instanceof Projectile p && p.getOwner() instanceof PathfinderMob npc && npc instanceof CultivationNpc) { String spell = npc.getPersistentData().getString("NpcReleasingSpell"); if (!spell.isBlank()) p.getPersistentData().putString("NpcAttemptSpell", spell); } }

    /**
     * A spell stays revealed for 1200 ticks after `reveal` stamps it.
     */
    public static boolean wasRevealed(PathfinderMob npc, String spell) { CompoundTag a = NpcProfile.cultivationProfile(npc).getCompound("RevealedCombatArts"); return a.contains(spell) && a.getLong(spell) > npc.level().getGameTime() - 1_200; }
    public static void reveal(PathfinderMob npc, String spell) { CompoundTag p = NpcProfile.cultivationProfile(npc); if (!p.contains("RevealedCombatArts")) p.put("RevealedCombatArts", new CompoundTag()); p.getCompound("RevealedCombatArts").putLong(spell, npc.level().getGameTime()); }
    /**
     * Each cultivation NPC within 32 blocks, other than the "fanren" archetype, that can see both
     * parties learns from the hit. The attacker learns about the victim, and everyone else learns
     * about the attacker.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        if (!(event.getEntity().level() instanceof ServerLevel level) || !(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        LivingEntity victim = event.getEntity(); String element = XuanjinCombat.element(event.getSource());
        for (PathfinderMob observer : level.getEntitiesOfClass(PathfinderMob.class, victim.getBoundingBox().inflate(32),
                n -> n instanceof CultivationNpc c && !"fanren".equals(c.npcArchetype()))) {
            if (!observer.hasLineOfSight(victim) || !observer.hasLineOfSight(attacker)) continue;
            CompoundTag e = entry(observer, observer == attacker ? victim : attacker, true);
            if (observer != attacker) { evidence(e, "Attacks"); e.putInt("Element." + element, Math.min(100, e.getInt("Element." + element) + 1)); }
            // A direct entity different from the attacker, such as a projectile, marks the
            // attacker as ranged.
            if (observer != attacker && event.getSource().getDirectEntity() != attacker) e.putBoolean("Ranged", true);
            // The victim infers a realm gap from the share of its max health lost. 4 damage
            // against 20 max health is 0.2, which gives band 3. The gap only ever rises. Recent
            // damage adds this hit to the decayed earlier total.
            if (observer == victim) { float ratio = event.getNewDamage() / Math.max(1, observer.getMaxHealth()); int band = ratio > 0.35f ? 5 : ratio > 0.15f ? 3 : ratio > 0.07f ? 1 : 0; e.putInt("RealmDelta", Math.max(e.getInt("RealmDelta"), band)); e.putFloat("RecentDamage", recentDamage(observer, attacker) + ratio); e.putLong("DamageAt", level.getGameTime()); }
            if (observer == attacker) {
                CompoundTag target = entry(observer, victim, true); evidence(target, "Exchanges"); ListTag attempts = target.getList("Attempts", 10);
                // A melee hit takes the attacker's current spell, and a projectile hit takes the
                // spell tagged at launch. A null direct entity gives no spell.
                String spell = event.getSource().getDirectEntity() == attacker ? attacker.getPersistentData().getString("NpcReleasingSpell") : event.getSource().getDirectEntity() == null ? "" : event.getSource().getDirectEntity().getPersistentData().getString("NpcAttemptSpell");
                if (!spell.isBlank()) { target.putLong("Hit." + spell, level.getGameTime());
                    // A hit clears one matching pending attempt and takes one miss off the count,
                    // with a floor of 0.
                    for (int i = 0; i < attempts.size(); i++) if (attempts.getCompound(i).getString("Spell").equals(spell)) { attempts.remove(i); break; }
                    target.putInt("Miss." + spell, Math.max(0, target.getInt("Miss." + spell) - 1)); }
                // A hit that was mostly blocked or did no damage raises resistance to that
                // element, up to 5. A clean hit lowers it by one.
                if (event.getBlockedDamage() > event.getNewDamage() || event.getNewDamage() <= 0) target.putInt("Resisted." + element, Math.min(5, target.getInt("Resisted." + element) + 1));
                else target.putInt("Resisted." + element, Math.max(0, target.getInt("Resisted." + element) - 1));
            }
        }
    }

    /**
     * Recent damage is capped at 1 and fades linearly to 0 over 60 ticks, so 0.5 taken 30 ticks
     * ago reads 0.25.
     */
    public static float recentDamage(PathfinderMob npc, LivingEntity enemy) { CompoundTag e = entry(npc, enemy, false); long age = npc.level().getGameTime() - e.getLong("DamageAt"); return age < 60 ? Math.min(1, e.getFloat("RecentDamage")) * (1 - age / 60f) : 0; }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void witnessedDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CrimsonSkyFlameFloodDragonEntity dragon) || !(dragon.level() instanceof ServerLevel level)) return;
        // Only NPCs within 40 blocks that were targeting the dragon and could see it record its
        // UUID, with a 220-tick window to confirm the kill.
        for (PathfinderMob npc : level.getEntitiesOfClass(PathfinderMob.class, dragon.getBoundingBox().inflate(40), e -> e instanceof CultivationNpc && e.getTarget() == dragon && e.hasLineOfSight(dragon))) {
            CompoundTag p = NpcProfile.cultivationProfile(npc); p.putUUID("WitnessedDragonDeath", dragon.getUUID()); p.putLong("ConfirmKillUntil", level.getGameTime() + 220);
        }
    }
    /**
     * True only inside that window, when the core's original dragon is the one witnessed and the
     * core is in sight.
     */
    static boolean witnessedCore(PathfinderMob npc, EscapedYuanyingCoreEntity core) { CompoundTag p = NpcProfile.cultivationProfile(npc); return p.hasUUID("WitnessedDragonDeath") && p.getLong("ConfirmKillUntil") > npc.level().getGameTime() && p.getUUID("WitnessedDragonDeath").equals(core.originalDragon()) && npc.hasLineOfSight(core); }
}
