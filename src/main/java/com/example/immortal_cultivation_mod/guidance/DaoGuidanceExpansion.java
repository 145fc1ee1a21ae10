/*
 * Adds a second set of chapters, each flagged secret, whose objectives are named step_1 onward and
 * mix event actions with "read:<chapter>:<step>" actions. DaoGuidanceContent.chapters() appends
 * this list after the built-in chapters, so these chapters also reach its id lookup. isReading
 * checks an action against every chapter from both sets. chapterFor searches only this file's
 * chapters and returns the first one whose objectives use the action.
 */
package com.example.immortal_cultivation_mod.guidance;

import java.util.List;

/**
 * Static-only: the private constructor stops instances, and the chapter list is fixed at class
 * initialization.
 */
public final class DaoGuidanceExpansion {

    private DaoGuidanceExpansion() {}

    /**
     * Objectives here use the Objective constructor and so bypass DaoGuidanceContent.objective's
     * clamp; the only target other than 1 is 3, for life_simulation's step_3. Some actions recur:
     * guide_special_forge ends both special_flames and spirit_forging, and guide_flame_charged
     * appears in flame_vessel and giant_fireball. guide_forge_fire is also the built-in forging
     * chapter's supply_flame action. guide_weapon_trial_started backs weapon_growth's step_4 and
     * step_5 and opens weapon_trial.
     */
    private static final List<DaoGuidanceContent.Chapter> CHAPTERS = List.of(
            new DaoGuidanceContent.Chapter("special_flames", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_flame_seen", 1),
                    new DaoGuidanceContent.Objective("step_2", "read:special_flames:step_2", 1),
                    new DaoGuidanceContent.Objective("step_3", "read:special_flames:step_3", 1),
                    new DaoGuidanceContent.Objective("step_4", "read:special_flames:step_4", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_special_forge", 1))),
            new DaoGuidanceContent.Chapter("flame_vessel", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_vessel_obtained", 1),
                    new DaoGuidanceContent.Objective("step_2", "guide_flame_captured", 1),
                    new DaoGuidanceContent.Objective("step_3", "read:flame_vessel:step_3", 1),
                    new DaoGuidanceContent.Objective("step_4", "guide_flame_released", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_flame_shot", 1),
                    new DaoGuidanceContent.Objective("step_6", "guide_flame_charged", 1),
                    new DaoGuidanceContent.Objective("step_7", "guide_giant_shot", 1))),
            new DaoGuidanceContent.Chapter("spirit_forging", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_forge_fire", 1),
                    new DaoGuidanceContent.Objective("step_2", "read:spirit_forging:step_2", 1),
                    new DaoGuidanceContent.Objective("step_3", "read:spirit_forging:step_3", 1),
                    new DaoGuidanceContent.Objective("step_4", "read:spirit_forging:step_4", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_special_forge", 1))),
            new DaoGuidanceContent.Chapter("giant_fireball", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_flame_charged", 1),
                    new DaoGuidanceContent.Objective("step_2", "guide_giant_impact", 1),
                    new DaoGuidanceContent.Objective("step_3", "read:giant_fireball:step_3", 1),
                    new DaoGuidanceContent.Objective("step_4", "read:giant_fireball:step_4", 1),
                    new DaoGuidanceContent.Objective("step_5", "read:giant_fireball:step_5", 1))),
            new DaoGuidanceContent.Chapter("weapon_growth", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "read:weapon_growth:step_1", 1),
                    new DaoGuidanceContent.Objective("step_2", "guide_restriction_added", 1),
                    new DaoGuidanceContent.Objective("step_3", "guide_restriction_cycle", 1),
                    new DaoGuidanceContent.Objective("step_4", "guide_weapon_trial_started", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_weapon_trial_started", 1))),
            new DaoGuidanceContent.Chapter("weapon_trial", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_weapon_trial_started", 1),
                    new DaoGuidanceContent.Objective("step_2", "guide_weapon_trial_held", 1),
                    new DaoGuidanceContent.Objective("step_3", "guide_weapon_trial_survived", 1),
                    new DaoGuidanceContent.Objective("step_4", "read:weapon_trial:step_4", 1),
                    new DaoGuidanceContent.Objective("step_5", "read:weapon_trial:step_5", 1),
                    new DaoGuidanceContent.Objective("step_6", "read:weapon_trial:step_6", 1))),
            new DaoGuidanceContent.Chapter("weapon_shards", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_shard_obtained", 1),
                    new DaoGuidanceContent.Objective("step_2", "read:weapon_shards:step_2", 1),
                    new DaoGuidanceContent.Objective("step_3", "guide_shards_complete", 1),
                    new DaoGuidanceContent.Objective("step_4", "guide_reforge_ready", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_weapon_reforged", 1),
                    new DaoGuidanceContent.Objective("step_6", "guide_shard_forge", 1))),
            new DaoGuidanceContent.Chapter("core_recovery", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_core_failed", 1),
                    new DaoGuidanceContent.Objective("step_2", "read:core_recovery:step_2", 1),
                    new DaoGuidanceContent.Objective("step_3", "read:core_recovery:step_3", 1),
                    new DaoGuidanceContent.Objective("step_4", "guide_core_ready", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_core_retry", 1))),
            new DaoGuidanceContent.Chapter("pill_use", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_pill_obtained", 1),
                    new DaoGuidanceContent.Objective("step_2", "read:pill_use:step_2", 1),
                    new DaoGuidanceContent.Objective("step_3", "guide_pill_used", 1),
                    new DaoGuidanceContent.Objective("step_4", "guide_pill_effect", 1),
                    new DaoGuidanceContent.Objective("step_5", "read:pill_use:step_5", 1),
                    new DaoGuidanceContent.Objective("step_6", "read:pill_use:step_6", 1))),
            new DaoGuidanceContent.Chapter("thought_resistance", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_control_pressure", 1),
                    new DaoGuidanceContent.Objective("step_2", "guide_thought_spent", 1),
                    new DaoGuidanceContent.Objective("step_3", "read:thought_resistance:step_3", 1),
                    new DaoGuidanceContent.Objective("step_4", "read:thought_resistance:step_4", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_thought_restored", 1),
                    new DaoGuidanceContent.Objective("step_6", "read:thought_resistance:step_6", 1))),
            new DaoGuidanceContent.Chapter("life_simulation", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_life_started", 1),
                    new DaoGuidanceContent.Objective("step_2", "guide_life_choice", 1),
                    new DaoGuidanceContent.Objective("step_3", "guide_life_event", 3),
                    new DaoGuidanceContent.Objective("step_4", "read:life_simulation:step_4", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_life_settled", 1),
                    new DaoGuidanceContent.Objective("step_6", "guide_life_finished", 1))),
            new DaoGuidanceContent.Chapter("hair_styling", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "guide_hair_opened", 1),
                    new DaoGuidanceContent.Objective("step_2", "read:hair_styling:step_2", 1),
                    new DaoGuidanceContent.Objective("step_3", "read:hair_styling:step_3", 1),
                    new DaoGuidanceContent.Objective("step_4", "read:hair_styling:step_4", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_hair_saved", 1))),
            new DaoGuidanceContent.Chapter("accessories", true, List.of(
                    new DaoGuidanceContent.Objective("step_1", "read:accessories:step_1", 1),
                    new DaoGuidanceContent.Objective("step_2", "guide_coin_equipped", 1),
                    new DaoGuidanceContent.Objective("step_3", "guide_ring_triggered", 1),
                    new DaoGuidanceContent.Objective("step_4", "guide_pendant_triggered", 1),
                    new DaoGuidanceContent.Objective("step_5", "guide_leaf_triggered", 1),
                    new DaoGuidanceContent.Objective("step_6", "read:accessories:step_6", 1)))
    );

    /**
     * Returns the same unmodifiable list on each call, unlike DaoGuidanceContent.chapters(), which
     * builds a fresh combined list.
     */
    public static List<DaoGuidanceContent.Chapter> chapters() {
        return CHAPTERS;
    }

    /**
     * True only when a non-null action starts with "read:" and also equals an objective action in
     * some chapter of either set. "read:forging:check_flame" passes through the built-in forging
     * chapter, while "read:forging:unknown" has the prefix but matches nothing and gives false.
     */
    public static boolean isReading(String action) {
        // The null and prefix checks short-circuit, so actions without the prefix never trigger
        // the scan. A "read:" action rebuilds the combined chapter list and streams objectives
        // until the first equal action.
        return action != null && action.startsWith("read:")
                && DaoGuidanceContent.chapters().stream()
                .flatMap(c -> c.objectives().stream())
                .anyMatch(o -> o.action().equals(action));
    }

    /**
     * Returns the id of the first chapter in this file's list with an objective using this action,
     * or an empty string when none does. Built-in chapters are never searched, so
     * FIND_ENLIGHTENMENT_PILL yields an empty string here.
     */
    public static String chapterFor(String action) {
        // List order decides shared actions: guide_special_forge yields special_flames,
        // guide_flame_charged yields flame_vessel, guide_weapon_trial_started yields
        // weapon_growth, and guide_forge_fire yields spirit_forging. A null action never equals a
        // stored one, so it also yields an empty string.
        return CHAPTERS.stream()
                .filter(c -> c.objectives().stream().anyMatch(o -> o.action().equals(action)))
                .map(DaoGuidanceContent.Chapter::id)
                .findFirst()
                .orElse("");
    }
}
