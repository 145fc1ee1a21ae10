/*
 * Keeps one NPC's battle memory against a single opponent. begin starts a fresh record when the
 * opponent changes. Each update call recomputes confidence, mode, momentum and phase from a
 * Situation snapshot, and failedEscape and escaped feed the gate for DEATH_FRENZY mode. The
 * remaining methods turn that state into qi rules: how much to keep in reserve, how much a costly
 * move that shows a technique is penalised, and whether a cost may be paid.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.util.Mth;

/**
 * Persistent observe-counter-pressure battle memory.
 */
public final class NpcBattlePlan {
    public enum Mode {
        NORMAL,
        SURVIVAL,
        DEATH_FRENZY
    }

    public enum Phase {
        OBSERVE,
        PROBE,
        COUNTER,
        PRESSURE,
        FINISH
    }

    public enum Momentum {
        DOMINATING,
        ADVANTAGE,
        EVEN,
        DISADVANTAGE,
        COLLAPSING
    }

    public record Situation(float health, float qi, int debuffs, int allies, int enemies,
                            int realmGap, float enemyHealth, float enemyQi, boolean opening,
                            boolean escapeRoute, boolean escapeAbility, boolean healing,
                            boolean defense, boolean trapped, float recentDamage,
                            boolean sparring) {
    }

    private UUID opponent;
    private Mode mode = Mode.NORMAL;
    private Phase phase = Phase.OBSERVE;
    private Momentum momentum = Momentum.EVEN;
    private float confidence = 1.0F;
    private float experience;
    private long began;
    /**
     * A value of -1 means unset in these time fields.
     */
    private long blockedSince = -1;
    private long lastFailure = -1;
    private long lastSafe = -1;
    private int escapeFailures;
    private String personality = "cautious";

    public void begin(UUID enemy, long now, int selfRealm, String personality) {
        // Calling again with the same opponent keeps the accumulated state. A null enemy throws
        // here.
        if (enemy.equals(opponent)) return;
        reset();
        opponent = enemy;
        began = now;
        this.personality = personality;
        // Realm 0 gives experience 0, realm 13 or higher gives 1, and realm 13 is the point where
        // it saturates.
        experience = Mth.clamp(selfRealm / 13.0F, 0.0F, 1.0F);
    }

    /**
     * began, experience and personality are not cleared here; begin sets them right after.
     */
    public void reset() {
        opponent = null;
        mode = Mode.NORMAL;
        phase = Phase.OBSERVE;
        momentum = Momentum.EVEN;
        confidence = 1.0F;
        blockedSince = -1;
        lastFailure = -1;
        lastSafe = -1;
        escapeFailures = 0;
    }

    public void failedEscape(long now) {
        // Failures are counted at most once per 12 time units. For example, calls at 100, 105 and
        // 112 count only at 100 and 112.
        if (lastFailure < 0 || now - lastFailure >= 12) {
            ++escapeFailures;
            lastFailure = now;
        }
    }

    public void escaped(long now) {
        escapeFailures = 0;
        blockedSince = -1;
        lastSafe = now;
    }

    public void reassess(long now) {
        began = now;
        // update may still move the phase straight to PRESSURE or FINISH.
        phase = Phase.OBSERVE;
    }

    public void update(Situation situation, long now, int recentObservations) {
        // A positive caution lowers confidence and raises the health level that counts as
        // disadvantaged: 0.36 for cautious, 0.16 for aggressive.
        float archetypeCaution = personality.equals("cautious") || personality.equals("cowardly")
                ? 0.12F
                : personality.equals("aggressive") || personality.equals("proud") ? -0.08F : 0.0F;
        // Example with no personality modifier: health 0.5, qi 0.4, an escape route, 1 enemy, 0
        // allies, and nothing else gives 0.20 + 0.06 + 0.22 = 0.48. The enemy term is zero,
        // because a single unmatched enemy is free.
        float ceiling = situation.health() * 0.40F
                + situation.qi() * 0.15F
                + (situation.escapeRoute() ? 0.22F : 0.0F)
                + (situation.escapeAbility() ? 0.30F : 0.0F)
                + (situation.healing() ? 0.16F : 0.0F)
                + (situation.defense() ? 0.08F : 0.0F)
                + Math.min(0.16F, situation.allies() * 0.04F)
                - Math.max(0, situation.enemies() - situation.allies() - 1) * 0.07F
                - Math.max(0, situation.realmGap()) * 0.045F
                - situation.debuffs() * 0.04F
                - (situation.trapped() ? 0.16F : 0.0F)
                - Math.min(0.32F, situation.recentDamage() * 0.70F)
                - archetypeCaution;
        confidence = Mth.clamp(ceiling, 0.0F, 1.0F);
        boolean disadvantaged = situation.health() < 0.24F + archetypeCaution || situation.qi() < 0.10F
                || (situation.realmGap() >= 3 && situation.allies() < situation.enemies() + 1)
                || confidence < 0.28F
                || situation.debuffs() >= 3
                || situation.recentDamage() > 0.32F;
        boolean cornered = !situation.escapeRoute() && !situation.escapeAbility() && !situation.healing();
        if (cornered && disadvantaged) {
            // Only the first update that is both cornered and disadvantaged stamps the time. Any
            // update that breaks either condition clears it, so the 60-unit wait must run without
            // a break.
            if (blockedSince < 0) blockedSince = now;
        } else {
            blockedSince = -1;
        }

        boolean lethal = situation.health() < 0.18F || (situation.health() < 0.50F
                && (situation.realmGap() >= 4 || situation.recentDamage() > 0.28F || situation.trapped()));
        // Frenzy needs every condition together: not sparring, lethal, confidence at most 0.12,
        // cornered for at least 60 units, and 3 counted escape failures.
        boolean trulyNoExit = !situation.sparring() && lethal && confidence <= 0.12F && cornered
                && blockedSince >= 0 && now - blockedSince >= 60 && escapeFailures >= 3;
        if (trulyNoExit) {
            mode = Mode.DEATH_FRENZY;
        } else if (mode == Mode.DEATH_FRENZY && (situation.escapeRoute() || situation.escapeAbility()
                || situation.healing() || !lethal)) {
            mode = Mode.SURVIVAL;
        } else if (mode != Mode.DEATH_FRENZY) {
            if (disadvantaged) {
                mode = Mode.SURVIVAL;
            } else if (mode == Mode.SURVIVAL && confidence > 0.52F
                    && situation.health() > 0.38F && situation.qi() > 0.18F) {
                mode = Mode.NORMAL;
            }
        }

        // Advantage weighs health, qi, realm gap, numbers and openings rather than health alone.
        float opportunity = (situation.health() - situation.enemyHealth()) * 0.65F
                + (situation.qi() - Math.max(0.30F, situation.enemyQi())) * 0.20F
                - situation.realmGap() * 0.06F
                + (situation.allies() - situation.enemies() + 1) * 0.06F
                + (situation.opening() ? 0.27F : 0.0F);
        momentum = opportunity > 0.40F ? Momentum.DOMINATING
                : opportunity > 0.15F ? Momentum.ADVANTAGE
                : opportunity < -0.40F ? Momentum.COLLAPSING
                : opportunity < -0.15F ? Momentum.DISADVANTAGE : Momentum.EVEN;
        // For experience 0.5 and a cautious personality: 60 + 50 + 60 = 170.
        long observeTime = (long) (60.0F + experience * 100.0F
            + (personality.equals("cautious") ? 60 : personality.equals("aggressive") ? -30 : 0));
        long minimum = 20L;
        // Checks run in priority order: FINISH once the enemy is at or below 0.20, then PRESSURE
        // on an opening or an advantage backed by 3 observations, then OBSERVE for the first 20
        // units, then PROBE until both observeTime and 3 observations are reached, and after that
        // COUNTER.
        phase = situation.enemyHealth() <= 0.20F ? Phase.FINISH
                : situation.opening() || (opportunity > 0.15F && recentObservations >= 3) ? Phase.PRESSURE
                : now - began < minimum ? Phase.OBSERVE
                : now - began < observeTime || recentObservations < 3 ? Phase.PROBE : Phase.COUNTER;
    }

    public Mode mode() { return mode; }
    public Phase phase() { return phase; }
    public Momentum momentum() { return momentum; }
    public float confidence() { return confidence; }
    public int escapeFailures() { return escapeFailures; }
    public float experience() { return experience; }
    public boolean probing() { return phase == Phase.OBSERVE || phase == Phase.PROBE; }
    public boolean pressure() { return phase == Phase.PRESSURE || phase == Phase.FINISH; }
    public boolean frenzy() { return mode == Mode.DEATH_FRENZY; }
    public boolean loyal() { return personality.equals("gentle") || personality.equals("loyal"); }
    public boolean cunning() { return personality.equals("scholarly") || personality.equals("scheming") || personality.equals("wandering"); }

    public float reserveFraction() {
        // A reserve is kept only in NORMAL mode. A cautious NPC at experience 1 keeps 0.12 + 0.13
        // + 0.08 = 0.33.
        return mode == Mode.NORMAL ? 0.12F + experience * 0.13F
            + (personality.equals("cautious") ? 0.08F : 0.0F) : 0.0F;
    }

    public double revealPenalty(double costFraction, boolean revealed, boolean emergency) {
        // No penalty applies outside NORMAL mode, in an emergency, for an already revealed move,
        // or below 5% cost.
        if (mode != Mode.NORMAL || emergency) return 0.0;
        if (revealed) return 0.0;
        if (costFraction < 0.05) return 0.0;
        double base = costFraction >= 0.18 ? 45.0 : 18.0;
        double phaseScale = probing() ? 1.5 : pressure() ? 0.3 : 1.0;
        // Example: cost 0.2 while probing at experience 0.5 gives 45 × 1.5 × 1.0 = 67.5.
        return base * phaseScale * (0.5 + experience);
    }

    public boolean canSpend(int cost, int currentQi, int maxQi, boolean emergency) {
        // Spending more qi than is held is refused even in an emergency.
        if (cost > currentQi) return false;
        if (frenzy() || mode == Mode.SURVIVAL || emergency || cost == 0) return true;
        int reserve = (int) Math.ceil(maxQi * reserveFraction());
        // Example: maxQi 100 with a fraction of 0.25 gives a reserve of 25. At 60 qi, a cost of 20
        // passes because 40 ≥ 25 and 20 < 24. A cost of 30 passes only under pressure.
        return currentQi - cost >= reserve && (cost < currentQi * 0.40 || pressure());
    }
}
