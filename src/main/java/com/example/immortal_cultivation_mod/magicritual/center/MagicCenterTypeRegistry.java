/*
 * Holds the fixed set of magic center types, built once in a static initializer and keyed by
 * namespaced id. Each type pairs translation keys derived from its id path with a visual pattern
 * name and one behavior instance, so every center of a type shares the same behavior object.
 * Lookups either return an Optional or fall back to the blank type.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.center.behavior.BlankCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.DecayCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.DetectionCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.FogCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.FrostCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.InvertedCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ReforgeBladeCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.SanctuaryCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ScorchingCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.TeleportCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ThunderCenterBehavior;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class MagicCenterTypeRegistry {
    public static final ResourceLocation BLANK = id("blank");
    public static final ResourceLocation FOG = id("fog");
    public static final ResourceLocation FORCEFIELD = id("forcefield");
    public static final ResourceLocation INVERTED = id("inverted");
    public static final ResourceLocation SCORCHING = id("scorching");
    public static final ResourceLocation SANCTUARY = id("sanctuary");
    public static final ResourceLocation FROST = id("frost");
    public static final ResourceLocation DECAY = id("decay");
    public static final ResourceLocation THUNDER = id("thunder");
    public static final ResourceLocation DETECTION = id("detection");
    public static final ResourceLocation REFORGE_BLADE = id("reforge_blade");
    public static final ResourceLocation TELEPORT = id("teleport");

    /**
     * Insertion-ordered so values() lists types in registration order, with BLANK first.
     */
    private static final Map<ResourceLocation, MagicCenterType> TYPES = new LinkedHashMap<>();

    static {
        // BLANK has to be registered because getOrBlank uses it as the fallback. The second
        // argument is the visual pattern; only fog, forcefield and inverted use their own pattern,
        // and the rest share "normal".
        register(BLANK, "normal", new BlankCenterBehavior());
        register(FOG, "fog", new FogCenterBehavior());
        register(FORCEFIELD, "forcefield", new ForcefieldCenterBehavior());
        register(INVERTED, "inverted", new InvertedCenterBehavior());
        register(SCORCHING, "normal", new ScorchingCenterBehavior());
        register(SANCTUARY, "normal", new SanctuaryCenterBehavior());
        register(FROST, "normal", new FrostCenterBehavior());
        register(DECAY, "normal", new DecayCenterBehavior());
        register(THUNDER, "normal", new ThunderCenterBehavior());
        register(DETECTION, "normal", new DetectionCenterBehavior());
        register(REFORGE_BLADE, "normal", new ReforgeBladeCenterBehavior());
        register(TELEPORT, "normal", new TeleportCenterBehavior());
    }

    private MagicCenterTypeRegistry() {}

    /**
     * Registering the same id twice replaces the earlier type. For FOG the keys become
     * center_type.immortal_cultivation_mod.fog and
     * center_type.immortal_cultivation_mod.fog.description.
     */
    private static void register(ResourceLocation id, String visualPattern, MagicCenterBehavior behavior) {
        String path = id.getPath();
        TYPES.put(id, new MagicCenterType(
                id,
                "center_type.immortal_cultivation_mod."+path,
                "center_type.immortal_cultivation_mod."+path+".description",
                visualPattern,
                behavior
        ));
    }

    /**
     * Empty when the id is unknown, for callers that must tell unknown ids apart from real ones.
     */
    public static Optional<MagicCenterType> get(ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    /**
     * Any id not in the map, null included, resolves to the blank type, so the result always
     * carries a behavior.
     */
    public static MagicCenterType getOrBlank(ResourceLocation id) {
        return TYPES.getOrDefault(id, TYPES.get(BLANK));
    }

    public static boolean contains(ResourceLocation id) {
        return TYPES.containsKey(id);
    }

    /**
     * Returned in registration order; this is the map's own values view, not a copy.
     */
    public static Collection<MagicCenterType> values() {
        return TYPES.values();
    }

    /**
     * Every id shares the immortal_cultivation_mod namespace, so the constants compare equal to
     * ids parsed from saved data in that namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
