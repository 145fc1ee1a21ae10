/*
 * Holds the herb and pill-recipe tables of the alchemy system and works out what a given
 * ingredient mix brews into. The static block fills the PLANTS registry and FORMULAS list. matches
 * checks an ingredient map against a recipe. brew then averages the plants' elements, applies
 * trait adjustments, derives conflict, toxicity and stability, folds surplus ingredients in as
 * additives, and scales the recipe's base doses into a Batch. The remaining static methods are the
 * rule helpers that brew consults.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Deterministic rules for the alchemy system. */
public final class AlchemyChemistry {
    /**
     * brew averages element values per ingredient unit, and conflict and compatible compare them
     * in pairs.
     */
    public enum Element { METAL, WOOD, WATER, FIRE, EARTH, THUNDER, ICE, WIND, LIGHT, DARK }

    /**
     * brew counts traits once per ingredient unit. KINDLE, CONDENSE_WATER and LOCK_QI act when
     * present at all, while HARMONIZE, PURIFY and CATALYZE scale with their count.
     */
    public enum Trait {
        HARMONIZE,
        PURIFY,
        LOCK_QI,
        CATALYZE,
        KINDLE,
        CONDENSE_WATER
    }

    public enum Effect {
        HEALTH,
        QI,
        CULTIVATION,
        SENSE,
        ATTACK,
        DEFENSE,
        SPEED,
        DURATION,                // positive percent
        FIRE_DAMAGE,
        COLD_RESIST,
        FIRE_RESIST,
        KNOCKBACK_RESIST,
        CULTIVATION_GAIN,
        BREAKTHROUGH,
        DETOX,
        STABILITY,
        TOXICITY,
        CLEAR_MIND,
        CLEAR_FIRE,
        QI_MULTIPLIER,           // percent additive into QI
        NIGHT_VISION,
        MIND_SHIELD,
        WATER_BREATHING,
        NEXT_MELEE,
        EMERGENCY_REGEN,
        IRON_BONES,
        WITHER_SHIELD,
        NEXT_QI_SPELL
    }

    /**
     * The constructor rejects NaN, infinite or negative amounts and durations outside 0..72000
     * ticks, which is why brew caps ticks at 72000 before building a Dose.
     */
    public record Dose(double amount, int ticks) {
        public Dose { if (!Double.isFinite(amount) || amount < 0 || ticks < 0 || ticks > 72000) throw new IllegalArgumentException("Invalid medicinal dose"); }
    }
    /**
     * Map.copyOf and Set.copyOf make the record immutable and throw on null keys or values.
     */
    public record Plant(Map<Element, Double> elements, Map<Effect, Double> effects, double strength, double stability, Set<Trait> traits) {
        public Plant { elements = Map.copyOf(elements); effects = Map.copyOf(effects); traits = Set.copyOf(traits); }
    }
    public record Formula(String id, Map<String, Integer> required, Map<Effect, Dose> effects, int yield, double conflictReduction, double toxicityReduction) { public Formula { required = Map.copyOf(required); effects = Map.copyOf(effects); } }
    /**
     * count receives the formula's yield, not the number of ingredients put in, and a failed batch
     * is still returned with failed set to true.
     */
    public record Batch(String formula, int count, Map<Element, Double> elements, Map<Effect, Dose> effects, double stability, double conflict, String quality, boolean failed) { public Batch { elements = Map.copyOf(elements); effects = Map.copyOf(effects); } }

    /**
     * Registry keyed by plant id in insertion order; matches uses it to reject unknown ingredients
     * and brew to look plants up.
     */
    public static final Map<String, Plant> PLANTS = new LinkedHashMap<>();
    public static final List<Formula> FORMULAS = new ArrayList<>();

    static {
        // Arguments are elements, effect values in plant units, strength (percent applied to
        // additive effects), base stability, then traits.
        plant("qingling_grass", Map.of(Element.WOOD, 70d, Element.WATER, 20d), Map.of(Effect.QI, 35d, Effect.CULTIVATION, 8d), 100, 82);
        plant("chiyan_flower", Map.of(Element.FIRE, 80d, Element.WOOD, 15d), Map.of(Effect.FIRE_DAMAGE, 12d, Effect.COLD_RESIST, 25d), 105, 70, Trait.KINDLE);
        plant("ninglu_zhi", Map.of(Element.WATER, 75d, Element.WOOD, 25d), Map.of(Effect.HEALTH, 20d, Effect.QI, 15d), 100, 85, Trait.CONDENSE_WATER);
        plant("xuanbing_lotus", Map.of(Element.WATER, 90d, Element.METAL, 20d), Map.of(Effect.FIRE_RESIST, 35d, Effect.CLEAR_MIND, 20d), 100, 86);
        plant("ziyun_vine", Map.of(Element.WOOD, 60d, Element.EARTH, 35d), Map.of(Effect.DEFENSE, 15d, Effect.HEALTH, 20d), 100, 88);
        plant("shihun_grass", Map.of(Element.METAL, 50d, Element.WATER, 40d), Map.of(Effect.SENSE, 30d, Effect.TOXICITY, 20d), 110, 45);
        plant("jiuye_xianlan", Map.of(Element.WOOD, 90d, Element.WATER, 50d, Element.EARTH, 20d), Map.of(Effect.CULTIVATION, 40d, Effect.QI, 100d, Effect.STABILITY, 25d), 120, 95, Trait.HARMONIZE, Trait.LOCK_QI);
        plant("jinwen_fruit", Map.of(Element.METAL, 60d, Element.WOOD, 40d), Map.of(Effect.QI, 25d, Effect.CULTIVATION, 10d), 105, 85, Trait.LOCK_QI);
        plant("fugu_tai", Map.of(Element.WOOD, 45d, Element.EARTH, 25d, Element.DARK, 20d), Map.of(Effect.ATTACK, 12d, Effect.TOXICITY, 25d), 110, 45, Trait.CATALYZE);
        plant("huanxia_si", Map.of(Element.WIND, 45d, Element.WOOD, 35d, Element.WATER, 20d), Map.of(Effect.SENSE, 20d, Effect.DURATION, 15d, Effect.CLEAR_MIND, 15d), 100, 80, Trait.HARMONIZE);

        plant("lingquan_leaf", Map.of(Element.WATER, 65d, Element.WOOD, 30d), Map.of(Effect.QI, 20d), 100, 90, Trait.PURIFY);
        plant("ningling_flower", Map.of(Element.WOOD, 55d, Element.WATER, 35d), Map.of(Effect.QI_MULTIPLIER, 25d), 100, 90);
        plant("harmonizing_herb", Map.of(Element.EARTH, 40d, Element.WOOD, 20d), Map.of(Effect.STABILITY, 30d, Effect.DETOX, 30d), 100, 95, Trait.HARMONIZE);
        plant("catalyst_blossom", Map.of(Element.WIND, 35d, Element.LIGHT, 25d), Map.of(Effect.DURATION, 10d), 100, 75, Trait.CATALYZE);

        // Arguments are required counts, base doses, yield, conflict reduction and an optional
        // toxicity reduction that defaults to 0.
        formula("qingling", Map.of("qingling_grass", 2, "ninglu_zhi", 1), Map.of(Effect.QI, new Dose(3, 200), Effect.CULTIVATION, new Dose(.1, 0)), 5, 0);
        formula("huichun", Map.of("ninglu_zhi", 2, "ziyun_vine", 1), Map.of(Effect.HEALTH, new Dose(6, 120)), 5, 0);
        formula("chiyan", Map.of("chiyan_flower", 2, "qingling_grass", 1), Map.of(Effect.FIRE_DAMAGE, new Dose(5, 1200), Effect.COLD_RESIST, new Dose(2, 1200)), 5, 5);
        formula("bingxin", Map.of("xuanbing_lotus", 2, "ninglu_zhi", 1), Map.of(Effect.CLEAR_FIRE, new Dose(100, 0), Effect.FIRE_RESIST, new Dose(5, 1200)), 5, 10);
        formula("guyuan", Map.of("ziyun_vine", 2, "ninglu_zhi", 1), Map.of(Effect.DEFENSE, new Dose(5, 1800), Effect.KNOCKBACK_RESIST, new Dose(20, 1800)), 5, 0);
        formula("yangshen", Map.of("shihun_grass", 1, "jiuye_xianlan", 1, "xuanbing_lotus", 1), Map.of(Effect.SENSE, new Dose(5, 200)), 5, 15);
        formula("juling", Map.of("jiuye_xianlan", 1, "qingling_grass", 3, "ninglu_zhi", 2), Map.of(Effect.CULTIVATION_GAIN, new Dose(10, 2400), Effect.QI, new Dose(2, 400)), 6, 0);
        formula("huiling", Map.of("qingling_grass", 2, "lingquan_leaf", 1), Map.of(Effect.QI, new Dose(5, 200)), 5, 0);
        formula("mingmu", Map.of("qingling_grass", 2, "jiuye_xianlan", 1), Map.of(Effect.NIGHT_VISION, new Dose(100, 3600)), 5, 0);
        formula("dingshen", Map.of("ninglu_zhi", 2, "jiuye_xianlan", 1), Map.of(Effect.MIND_SHIELD, new Dose(100, 900)), 5, 0);
        formula("bishui", Map.of("xuanbing_lotus", 1, "ninglu_zhi", 2), Map.of(Effect.WATER_BREATHING, new Dose(100, 3600)), 5, 0);
        // With two chiyan_flower and one shihun_grass the raw toxicity is 20, which the reduction
        // of 30 brings to 0.
        formula("pozhang", Map.of("chiyan_flower", 2, "shihun_grass", 1), Map.of(Effect.NEXT_MELEE, new Dose(25, 600)), 5, 25, 30);
        formula("xumai", Map.of("jiuye_xianlan", 1, "ziyun_vine", 2), Map.of(Effect.EMERGENCY_REGEN, new Dose(20, 900)), 5, 0);
        formula("tiegu", Map.of("ziyun_vine", 2, "xuanbing_lotus", 1), Map.of(Effect.IRON_BONES, new Dose(100, 900)), 5, 0);
        formula("bixie", Map.of("shihun_grass", 2, "qingling_grass", 1), Map.of(Effect.WITHER_SHIELD, new Dose(100, 1200)), 5, 15, 50);
        formula("ningqi", Map.of("qingling_grass", 2, "xuanbing_lotus", 1, "ninglu_zhi", 1), Map.of(Effect.NEXT_QI_SPELL, new Dose(10, 1200)), 5, 0);
    }

    /**
     * Set.of throws if the same trait is passed twice.
     */
    private static void plant(String id, Map<Element, Double> e, Map<Effect, Double> eff, double strength, double stability, Trait... traits) { PLANTS.put(id, new Plant(e, eff, strength, stability, Set.of(traits))); }
    private static void formula(String id, Map<String, Integer> req, Map<Effect, Dose> eff, int yield, double conflict) { formula(id, req, eff, yield, conflict, 0); }
    private static void formula(String id, Map<String, Integer> req, Map<Effect, Dose> eff, int yield, double conflict, double toxicity) { FORMULAS.add(new Formula(id, req, eff, yield, conflict, toxicity)); }

    /**
     * Linear search by id that throws NoSuchElementException for an unknown id.
     */
    public static Formula formula(String id) { return FORMULAS.stream().filter(f -> f.id().equals(id)).findFirst().orElseThrow(); }
    public static boolean matches(Formula formula, Map<String, Integer> ingredients) {
        // Counts are summed as long so large values cannot overflow; more than 64 units in total,
        // any zero or negative count, or an empty map is a mismatch.
        if (ingredients.isEmpty() || ingredients.values().stream().anyMatch(n -> n <= 0) || ingredients.values().stream().mapToLong(Integer::longValue).sum() > 64) return false;
        // Extra units and extra known plants beyond the recipe are allowed and become additives in
        // brew. Only unknown plant ids or a shortfall of a required plant fail.
        return ingredients.keySet().stream().allMatch(PLANTS::containsKey) && formula.required().entrySet().stream().allMatch(e -> ingredients.getOrDefault(e.getKey(), 0) >= e.getValue());
    }

    public static Batch brew(Formula formula, Map<String, Integer> ingredients) {
        if (!matches(formula, ingredients)) throw new IllegalArgumentException("Missing recipe ingredients or invalid additives");
        var elements = new EnumMap<Element, Double>(Element.class);
        var additions = new EnumMap<Effect, Double>(Effect.class);
        var traits = new EnumMap<Trait, Integer>(Trait.class);
        // Cannot overflow and is at least 1, because matches has already bounded the total to
        // 1..64.
        int count = ingredients.values().stream().mapToInt(Integer::intValue).sum();
        double stability = 0, toxicity = 0, stabilization = 0;
        boolean incompatibleAdditive = false;

        // Sorting by plant id fixes the order of floating-point sums, so equal inputs give
        // bit-identical results.
        for (var item : new TreeMap<>(ingredients).entrySet()) {
            var plant = PLANTS.get(item.getKey());
            int n = item.getValue();
            // Only units beyond the recipe's requirement count as additive. Required units still
            // contribute elements, traits, stability and toxicity above.
            int extra = n - formula.required().getOrDefault(item.getKey(), 0);
            plant.elements().forEach((e, v) -> elements.merge(e, v * n, Double::sum));
            plant.traits().forEach(t -> traits.merge(t, n, Integer::sum));
            stability += plant.stability() * n;
            stabilization += plant.effects().getOrDefault(Effect.STABILITY, 0d) * n;
            toxicity += plant.effects().getOrDefault(Effect.TOXICITY, 0d) * n;
            // Continuing here means only surplus units add effects and can mark the batch
            // incompatible.
            if (extra <= 0) continue;
            if (!compatibleAdditive(formula, plant)) incompatibleAdditive = true;
            plant.effects().forEach((e, v) -> {
                // Example: one extra qingling_grass in qingling adds QI 35/10 × 1 × 100/100 = 3.5
                // and CULTIVATION 8/20 = 0.4.
                if (allowedAdditive(formula, e)) additions.merge(e, percentAmount(e, v) * extra * plant.strength() / 100.0, Double::sum);
            });
        }
        // Turns element totals into per-unit averages. For exact qingling, WOOD (140+25)/3 = 55
        // and WATER (40+75)/3 ≈ 38.33.
        elements.replaceAll((e, v) -> v / count);
        // KINDLE moves 10% of the averaged WOOD into FIRE, which can create WATER–FIRE conflict.
        if (traits.containsKey(Trait.KINDLE)) { double transfer = elements.getOrDefault(Element.WOOD, 0d) * 0.10; elements.merge(Element.WOOD, -transfer, Double::sum); elements.merge(Element.FIRE, transfer, Double::sum); }
        // Continuing the qingling example, ninglu_zhi's CONDENSE_WATER raises WATER from about
        // 38.33 to about 41.4.
        if (traits.containsKey(Trait.CONDENSE_WATER)) elements.computeIfPresent(Element.WATER, (k, v) -> v * 1.08);

        double rawConflict = conflict(elements);
        // Each HARMONIZE unit subtracts 18, and average STABILITY effect subtracts 60% of itself.
        double reduction = formula.conflictReduction() + traits.getOrDefault(Trait.HARMONIZE, 0) * 18 + (stabilization / count) * 0.6;
        double conflict = Math.max(0, rawConflict - reduction);
        // Unlike stability, toxicity is not averaged: totals are reduced by the formula, the full
        // stabilization total, 15 per HARMONIZE unit and any DETOX from additives, floored at 0.
        toxicity = Math.max(0, toxicity - formula.toxicityReduction() - stabilization - traits.getOrDefault(Trait.HARMONIZE, 0) * 15 - additions.getOrDefault(Effect.DETOX, 0d));
        // Exact qingling gives (82·2+85)/3 = 83 with no conflict or toxicity, which later rates as
        // fine.
        stability = clamp(stability / count + stabilization / count + traits.getOrDefault(Trait.PURIFY, 0) * 5 - conflict * 1.5 - toxicity * .6, 0, 100);
        // Failure is reported on the batch rather than thrown, so callers still receive doses and
        // metrics.
        boolean failed = incompatibleAdditive || conflict >= 35 || stability < 20 || toxicity >= 60;

        // Copies the recipe's base doses into an EnumMap so the fixed Effect order also holds for
        // the output.
        var effects = new EnumMap<Effect, Dose>(Effect.class); effects.putAll(formula.effects());
        // Each CATALYZE unit adds 10%, capped at +50%.
        double catalyst = 1 + Math.min(.5, traits.getOrDefault(Trait.CATALYZE, 0) * .10);
        // Capped at +15%. Exact qingling's WATER–WOOD overlap of about 41.4 gives about 0.0414.
        double compatibility = Math.min(.15, compatible(elements) / 1000.0);
        for (var add : additions.entrySet()) {
            var effect = add.getKey();
            // These effects either acted earlier or become multipliers below, and effects absent
            // from the recipe have no base dose to add to.
            if (effect == Effect.STABILITY || effect == Effect.TOXICITY || effect == Effect.DETOX || effect == Effect.QI_MULTIPLIER || effect == Effect.DURATION || !formula.effects().containsKey(effect)) continue;
            var base = effects.get(effect);
            // Continuing the extra-grass example, QI gains 3.5 × (1 + compatibility) on top of the
            // base 3.
            double gain = add.getValue() * (1 + compatibility);
            effects.put(effect, new Dose(base.amount() + gain, base.ticks()));
        }
        // QI_MULTIPLIER and DURATION are percentages turned into factors, capped at ×4 and ×3
        // respectively.
        double qiMultiplier = 1 + Math.min(3, additions.getOrDefault(Effect.QI_MULTIPLIER, 0d) / 100.0);
        double duration = 1 + Math.min(2, additions.getOrDefault(Effect.DURATION, 0d) / 100.0);
        // Exact recipes and any LOCK_QI plant keep full strength. Otherwise the loss follows
        // stability, e.g. 52/65 = 0.8, never below half.
        double retention = traits.containsKey(Trait.LOCK_QI) || ingredients.equals(formula.required()) ? 1 : clamp(stability / 65.0, .5, 1);
        // Activation effects are capped at 100 and skip catalyst, QI multiplier and retention, but
        // their ticks are still scaled by duration.
        effects.replaceAll((effect, dose) -> new Dose(round(activation(effect) ? Math.min(100, dose.amount()) : dose.amount() * catalyst * (effect == Effect.QI ? qiMultiplier : 1) * retention), Math.min(72000, (int) Math.round(dose.ticks() * duration))));
        // Replaces any recipe TOXICITY dose with the residual toxicity as a fixed 200-tick effect.
        if (toxicity > 0) effects.put(Effect.TOXICITY, new Dose(round(toxicity), 200));
        elements.replaceAll((e, v) -> round(v));
        // Uses unrounded stability, so 89.996 is common-rated fine even though it rounds to 90.
        String quality = stability >= 90 ? "superior" : stability >= 70 ? "fine" : "common";
        return new Batch(formula.id(), formula.yield(), elements, effects, round(stability), round(conflict), quality, failed);
    }

    /**
     * Each term is the smaller of two averaged element values, so a pair adds conflict only when
     * both are present. The metal–wood, earth–water and thunder–earth pairs weigh less than half.
     */
    public static double conflict(Map<Element, Double> e) { return opposing(e, Element.WATER, Element.FIRE) + opposing(e, Element.ICE, Element.FIRE) + opposing(e, Element.LIGHT, Element.DARK) + .45 * opposing(e, Element.METAL, Element.WOOD) + .45 * opposing(e, Element.EARTH, Element.WATER) + .40 * opposing(e, Element.THUNDER, Element.EARTH); }
    /**
     * Sums the overlap of six element pairs. brew scales this into a bonus on additive gains, not
     * into stability.
     */
    public static double compatible(Map<Element, Double> e) { return opposing(e, Element.METAL, Element.WATER) + opposing(e, Element.WATER, Element.WOOD) + opposing(e, Element.WOOD, Element.FIRE) + opposing(e, Element.FIRE, Element.EARTH) + opposing(e, Element.EARTH, Element.METAL) + opposing(e, Element.WIND, Element.THUNDER); }
    /**
     * Returns the smaller of the two values, treating absent elements as 0.
     */
    private static double opposing(Map<Element, Double> e, Element a, Element b) { return Math.min(e.getOrDefault(a, 0d), e.getOrDefault(b, 0d)); }

    /**
     * Decides whether a surplus plant's effect is folded into the batch for this recipe.
     */
    public static boolean allowedAdditive(Formula formula, Effect effect) {
        return switch (effect) {
            case STABILITY, DETOX, TOXICITY -> true;
            // DURATION only helps recipes with at least one timed dose, plus any recipe with
            // EMERGENCY_REGEN.
            case DURATION -> formula.effects().values().stream().anyMatch(d -> d.ticks() > 0) || formula.effects().containsKey(Effect.EMERGENCY_REGEN);
            case QI_MULTIPLIER -> formula.effects().containsKey(Effect.QI);
            default -> formula.effects().containsKey(effect);
        };
    }

    /** Stabilizers/managed-toxicity additives never make a recipe failed merely because they are unsuited. */
    public static boolean compatibleAdditive(Formula formula, Plant plant) {
        // Stays true while the plant shows only stabilizing, detoxifying or toxic effects.
        boolean onlyChemistry = true;
        for (var e : plant.effects().entrySet()) {
            // Non-positive values and the three chemistry effects never decide compatibility.
            if (e.getValue() <= 0 || e.getKey() == Effect.STABILITY || e.getKey() == Effect.DETOX || e.getKey() == Effect.TOXICITY) continue;
            onlyChemistry = false;
            // One allowed effect is enough, so the outcome does not depend on map iteration order.
            if (allowedAdditive(formula, e.getKey())) return true;
        }
        // Reached when no positive non-chemistry effect was allowed: true for pure stabilizers
        // such as harmonizing_herb, false for e.g. surplus chiyan_flower in qingling.
        return onlyChemistry;
    }
    /**
     * True for HEALTH, QI, SENSE, CULTIVATION and EMERGENCY_REGEN.
     */
    public static boolean recovery(Effect effect) { return effect == Effect.HEALTH || effect == Effect.QI || effect == Effect.SENSE || effect == Effect.CULTIVATION || effect == Effect.EMERGENCY_REGEN; }
    /**
     * These effects are on/off or flat amounts, so brew caps them at 100 instead of scaling them.
     */
    public static boolean activation(Effect effect) { return switch (effect) { case DETOX, TOXICITY, CLEAR_MIND, CLEAR_FIRE, NIGHT_VISION, MIND_SHIELD, WATER_BREATHING, IRON_BONES, WITHER_SHIELD -> true; default -> false; }; }
    /**
     * Converts a plant's effect value into recipe dose units, e.g. QI 35 → 3.5, HEALTH 20 → 100, a
     * toggle value of 0.5 → 50, capped at 100.
     */
    public static double percentAmount(Effect effect, double legacy) { return switch (effect) { case HEALTH -> legacy * 5.0; case QI -> legacy / 10.0; case CULTIVATION -> legacy / 20.0; case NIGHT_VISION, MIND_SHIELD, WATER_BREATHING, IRON_BONES, WITHER_SHIELD, CLEAR_FIRE -> Math.min(100, legacy * 100); case EMERGENCY_REGEN -> legacy * 90.0; default -> legacy; }; }
    /**
     * Rounds to two decimals with Math.round's half-up rule, e.g. 38.333 → 38.33 and 2.675 as
     * stored → 2.67 or 2.68 depending on binary representation.
     */
    public static double round(double value) { return Math.round(value * 100.0) / 100.0; }
    /**
     * Bounds value to min..max, assuming min ≤ max.
     */
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}
