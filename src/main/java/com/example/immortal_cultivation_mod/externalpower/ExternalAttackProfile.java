/*
 * Bundles one analysed external hit: the observation taken from the damage event, the estimate
 * worked out from it, and a flag marking an override, with nested records for the hit's flags, its
 * identity, its raw measurements and its scored result. The outer record keeps its three parts as
 * given. Its accessors read straight through to the key, traits, observation or estimate, so
 * callers never unpack the nested records. ExternalAttackAnalyzer takes an Observation and returns
 * the Estimate kept here.
 */
package com.example.immortal_cultivation_mod.externalpower;

import net.minecraft.resources.ResourceLocation;

/** One analysed external hit: what was observed, what was estimated, and whether an override decided it. */
public record ExternalAttackProfile(Observation observation, Estimate estimate, boolean manualOverride) {
    /**
     * Kinds of hit, then defense bypasses. In the analyzer only the four bypass flags and
     * specialKill add penetration (armor 1, effects 1, enchantments 0.5, invulnerability 1.5,
     * special kill 2). The kind flags count only through record equality when two observations are
     * compared, so changing any single flag restarts that attack's sample count.
     */
    public record Traits(boolean explosion, boolean projectile, boolean melee, boolean magic, boolean fire,
                         boolean lightning, boolean environmental, boolean bypassArmor, boolean bypassEffects,
                         boolean bypassEnchantments, boolean bypassInvulnerability, boolean specialKill) {}

    /** Identifies one kind of attack; projectile repeats the direct entity only for projectile hits. */
    public record Key(String modId, ResourceLocation damageType, ResourceLocation attacker, ResourceLocation direct,
                      ResourceLocation item, ResourceLocation projectile) {}

    /** Explosion radius, distance and observed block radius are -1 when unknown. */
    public record Observation(Key key, Traits traits, float rawDamage, float finalDamage, double attackerMaxHealth,
                              double attackerAttackDamage, double explosionRadius, double explosionDistance,
                              double observedBlockRadius, int burstHits, double burstDamage, double hitsPerSecond) {}

    /**
     * damageScore is the logarithmic damage score and powerTier is the floor of the strongest
     * evidence, never below 0. penetrationTier is powerTier plus the penetration score rounded up,
     * so an armor plus enchantment bypass (1.5) adds 2 tiers. confidence is capped at 0.95.
     */
    public record Estimate(double damageScore, double penetrationScore, int powerTier, int penetrationTier,
                           double confidence) {}

    /**
     * Stores the three arguments as given, with no checks.
     */
    public static ExternalAttackProfile from(Observation observation, Estimate estimate, boolean manualOverride) {
        return new ExternalAttackProfile(observation, estimate, manualOverride);
    }

    public String modId() { return observation.key().modId(); }
    public ResourceLocation damageType() { return observation.key().damageType(); }
    public ResourceLocation attackerEntity() { return observation.key().attacker(); }
    public ResourceLocation directEntity() { return observation.key().direct(); }
    public ResourceLocation weaponItem() { return observation.key().item(); }
    /**
     * The single hit's damage; when burstHits is above 1 the analyzer uses the larger of this and
     * burstDamage.
     */
    public float rawDamage() { return observation.rawDamage(); }
    public float finalVanillaDamage() { return observation.finalDamage(); }
    public boolean explosion() { return observation.traits().explosion(); }
    public boolean projectile() { return observation.traits().projectile(); }
    public boolean melee() { return observation.traits().melee(); }
    public boolean magic() { return observation.traits().magic(); }
    public boolean fire() { return observation.traits().fire(); }
    public boolean lightning() { return observation.traits().lightning(); }
    public boolean environmental() { return observation.traits().environmental(); }
    public boolean bypassArmor() { return observation.traits().bypassArmor(); }
    public boolean bypassEffects() { return observation.traits().bypassEffects(); }
    public boolean bypassEnchantments() { return observation.traits().bypassEnchantments(); }
    public boolean bypassInvulnerability() { return observation.traits().bypassInvulnerability(); }
    public boolean specialKill() { return observation.traits().specialKill(); }
    public double attackerMaxHealth() { return observation.attackerMaxHealth(); }
    public double attackerAttackDamage() { return observation.attackerAttackDamage(); }
    /**
     * Any value of 0 or less, including the -1 for unknown, counts as no blast evidence in the
     * analyzer.
     */
    public double explosionRadius() { return observation.explosionRadius(); }
    public double explosionDistance() { return observation.explosionDistance(); }
    public double observedBlockRadius() { return observation.observedBlockRadius(); }
    /**
     * Above 1, the burst is scored as one hit of its summed damage and adds 0.1 confidence.
     */
    public int burstHits() { return observation.burstHits(); }
    public double burstDamage() { return observation.burstDamage(); }
    public double hitsPerSecond() { return observation.hitsPerSecond(); }
    public double damageScore() { return estimate.damageScore(); }
    public double penetrationScore() { return estimate.penetrationScore(); }
    /**
     * Reads Estimate.powerTier under a longer name.
     */
    public int estimatedPowerTier() { return estimate.powerTier(); }
    public int penetrationTier() { return estimate.penetrationTier(); }
    public double confidence() { return estimate.confidence(); }
}
