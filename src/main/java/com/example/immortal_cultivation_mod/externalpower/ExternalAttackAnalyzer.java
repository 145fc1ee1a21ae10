package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.externalpower.ExternalAttackProfile.Estimate;
import com.example.immortal_cultivation_mod.externalpower.ExternalAttackProfile.Observation;
import com.example.immortal_cultivation_mod.externalpower.ExternalAttackProfile.Traits;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Estimates the power tier of an external attack from independent evidence. Raw damage is opaque
 * (other mods scale their numbers freely), so on its own it reaches at most tier 2; blast size and
 * attacker stats count separately. Defense bypasses raise only penetration, never power.
 */
public final class ExternalAttackAnalyzer {
    /**
     * Upper bound on distinct attack keys kept; past it the least recently analysed key is
     * evicted.
     */
    private static final int CACHE_SIZE = 512;
    /** Matching observations of one attack needed before its estimate is reused. */
    private static final int STABLE_SAMPLES = 5;
    /** Damage scores up to this are mortal strength (100 damage with the default thresholds). */
    private static final double MORTAL_SCORE = 3.0;
    /** How far damage may lift the tier above what other evidence supports. */
    private static final double UNCORROBORATED = 2.0;

    /**
     * Settings are stored so that any change to the configuration makes the cached estimate stale.
     */
    private record Cached(Observation observation, ExternalPowerConfig.Settings settings, Estimate estimate, int samples) {}

    /** Access-ordered, so the least recently analysed attack is evicted first. */
    private final LinkedHashMap<ExternalAttackProfile.Key, Cached> cache = new LinkedHashMap<>(16, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<ExternalAttackProfile.Key, Cached> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * Not synchronized, and even get() reorders this access-ordered map, so every call must come
     * from one thread.
     */
    public Estimate analyze(Observation observation, ExternalPowerConfig.Settings settings) {
        Cached entry = cache.get(observation.key());
        // Matching means the same settings and every size within a factor of two of the stored
        // observation.
        boolean stable = entry != null && entry.settings().equals(settings) && similar(entry.observation(), observation);
        // Once five matching samples exist, the estimate is frozen and the stored observation is
        // no longer replaced, so later drift is measured against that fifth observation.
        if (stable && entry.samples() >= STABLE_SAMPLES) return entry.estimate();
        // A dramatic change restarts the sample count, so the attack is reclassified until stable again.
        int samples = stable ? entry.samples() + 1 : 1;
        Estimate estimate = estimate(observation, settings, samples);
        cache.put(observation.key(), new Cached(observation, settings, estimate, samples));
        return estimate;
    }

    public int size() { return cache.size(); }
    public void clear() { cache.clear(); }

    /**
     * With default thresholds and no stats or blast, 1,000 damage scores 4 and gives tier 1, while
     * 100,000 damage scores 6 but is held to tier 2.
     */
    public static Estimate estimate(Observation o, ExternalPowerConfig.Settings settings, int samples) {
        Traits t = o.traits();
        // A burst of repeated hits counts as one hit of its summed damage.
        double damage = o.burstHits() > 1 ? Math.max(o.rawDamage(), o.burstDamage()) : o.rawDamage();
        double score = damageScore(damage, settings.thresholds());
        // Attacker stats: the stronger of its attack damage and a quarter of its max health.
        boolean stats = o.attackerMaxHealth() > 0 || o.attackerAttackDamage() > 0;
        double fromStats = stats ? damageScore(Math.max(o.attackerAttackDamage(), o.attackerMaxHealth() / 4),
                settings.thresholds()) - MORTAL_SCORE : 0;
        // fromStats is negative for an attacker weaker than mortal, so it is clamped to 0 here and
        // damage alone can still lift the tier up to 2.
        double fromDamage = Math.min(score - MORTAL_SCORE, Math.max(0, fromStats) + UNCORROBORATED);
        // Blast size: tier 1 at TNT size (radius 4), one more per doubling.
        double radius = Math.max(o.explosionRadius(), o.observedBlockRadius());
        // Radius 4 gives 1 and radius 8 gives 2. Unknown (-1) gives 0, and radii under 2 go
        // negative until clamped below.
        double fromBlast = radius > 0 ? Math.log(radius / 2) / Math.log(2) : 0;
        int power = (int) Math.floor(Math.max(0, Math.max(fromDamage, Math.max(fromStats, fromBlast))));
        double penetration = (t.bypassArmor() ? 1 : 0) + (t.bypassEffects() ? 1 : 0) + (t.bypassEnchantments() ? 0.5 : 0)
                + (t.bypassInvulnerability() ? 1.5 : 0) + (t.specialKill() ? 2 : 0);
        // Each independent kind of evidence, and each repeat up to eight, adds confidence.
        double confidence = Math.min(0.95, 0.2 + 0.025 * Math.min(samples, 8) + (radius > 0 ? 0.3 : 0)
                + (stats ? 0.15 : 0) + (o.burstHits() > 1 ? 0.1 : 0));
        // The penetration tier stacks on the power tier, and any bypass adds at least one: a lone
        // 0.5 enchantment bypass rounds up to +1.
        return new Estimate(score, penetration, power, power + (int) Math.ceil(penetration), confidence);
    }

    /** Logarithmic: with the default thresholds 1 damage scores 1 and each tenfold adds 1. */
    public static double damageScore(double damage, ExternalPowerConfig.Thresholds thresholds) {
        // The negated test also sends NaN to 0, along with zero and negative damage.
        if (!(damage > 0)) return 0;
        // Damage below base scores under 1 and is floored at 0; with defaults, 0.1 damage scores
        // 0.
        return Math.max(0, 1 + Math.log10(damage / thresholds.base()) / Math.log10(thresholds.factor()));
    }

    /** Same traits and every size within a factor of two; an unknown value only matches unknown. */
    private static boolean similar(Observation a, Observation b) {
        return a.traits().equals(b.traits()) && close(a.rawDamage(), b.rawDamage()) && close(a.burstDamage(), b.burstDamage())
                && close(a.explosionRadius(), b.explosionRadius()) && close(a.observedBlockRadius(), b.observedBlockRadius())
                && close(a.attackerMaxHealth(), b.attackerMaxHealth()) && close(a.attackerAttackDamage(), b.attackerAttackDamage());
    }

    private static boolean close(double a, double b) {
        // Zero or negative counts as unknown, so an unknown size never matches a known one.
        if (a <= 0 || b <= 0) return (a <= 0) == (b <= 0);
        return Math.max(a, b) <= 2 * Math.min(a, b);
    }
}
