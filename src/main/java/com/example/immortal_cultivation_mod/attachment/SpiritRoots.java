package com.example.immortal_cultivation_mod.attachment;

import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Spirit root elements and grades. An element string (of a spell or method) may list several
 * elements separated by commas.
 */
public final class SpiritRoots {
    public static final List<String> ALL_ELEMENTS = List.of("金", "木", "水", "火", "土", "雷", "冰", "风", "光", "暗");
    /**
     * Ordered from highest to lowest grade; sanitizeGrade depends on the last entry being the
     * lowest.
     */
    private static final List<String> GRADES = List.of("天", "地", "玄", "黄");

    private SpiritRoots() {
    }

    /** True when one of the listed elements, trimmed, equals root. */
    public static boolean elementMatches(String element, String root) {
        if (element == null || root == null || element.isBlank()) return false;
        // Each comma-separated part is trimmed, so "金, 木" matches both 金 and 木.
        for (String part : element.split(",")) {
            if (part.trim().equals(root)) return true;
        }
        return false;
    }

    public static boolean matchesAny(List<String> roots, String element) {
        return roots != null && roots.stream().anyMatch(root -> elementMatches(element, root));
    }

    /** The first listed element, or "" when there is none. */
    public static String primaryElement(String element) {
        // Only the text before the first comma counts, trimmed: "火,水" gives "火".
        return element == null || element.isBlank() ? "" : element.split(",")[0].trim();
    }

    /** A spell of one of the player's root elements deals double damage. */
    public static float damageMultiplier(ModAttachments.CultivationData data, ModSpells.SpellDef spell) {
        // The bonus is a flat 2x once any root matches; a spell listing two of the player's
        // elements is still doubled only once.
        return matchesAny(data.spiritRoots(), spell.element()) ? 2.0F : 1.0F;
    }

    /** Keeps known elements only, once each, in their first order. */
    public static List<String> sanitizeRootList(List<String> roots) {
        // LinkedHashSet drops repeats but keeps first-seen order, so ["木","金","木"] becomes
        // ["木","金"].
        Set<String> kept = new LinkedHashSet<>();
        if (roots != null) {
            for (String root : roots) {
                if (ALL_ELEMENTS.contains(root)) kept.add(root);
            }
        }
        // A null input gives an empty list, and the result cannot be modified.
        return List.copyOf(kept);
    }

    /** Unknown grades become the lowest, 黄. */
    public static String sanitizeGrade(String grade) {
        return GRADES.contains(grade) ? grade : GRADES.getLast();
    }
}
