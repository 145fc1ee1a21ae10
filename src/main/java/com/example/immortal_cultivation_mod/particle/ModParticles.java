/*
 * Declares the mod's simple particle types through one DeferredRegister tied to the vanilla
 * particle type registry under the mod namespace. Each public constant is a holder that resolves
 * to its registered type only after register has been called with the mod event bus and the
 * registry event has run. The particle qi effects code picks among the METHOD_QI_ holders by
 * element, falling back to the neutral one. The other groups are plain holders that other code can
 * refer to by field.
 */
package com.example.immortal_cultivation_mod.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModParticles {
    /**
     * Every name given below becomes the registry id immortal_cultivation_mod:<name>. Names must
     * be unique within this register, and renaming one changes the id that anything keyed by it
     * must use.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "immortal_cultivation_mod");

    /**
     * Each call queues one entry and returns its holder right away. The boolean passed to
     * SimpleParticleType is its overrideLimiter flag, and false keeps these particles under the
     * client's normal distance limit.
     */
    private static DeferredHolder<ParticleType<?>, SimpleParticleType> registerSimple(String name) {
        return PARTICLE_TYPES.register(name, () -> new SimpleParticleType(false));
    }

    /**
     * Flame particle holders with the vessel_flame_ prefix; each is a separate type with its own
     * registry id.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_CRIMSON =
            registerSimple("vessel_flame_crimson");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_EARTH =
            registerSimple("vessel_flame_earth");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_WOOD =
            registerSimple("vessel_flame_wood");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_SOLAR =
            registerSimple("vessel_flame_solar");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_NETHER =
            registerSimple("vessel_flame_nether");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_THUNDER =
            registerSimple("vessel_flame_thunder");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_DRAGON =
            registerSimple("vessel_flame_dragon");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VESSEL_FLAME_HEAVENLY =
            registerSimple("vessel_flame_heavenly");

    /**
     * One holder per element name recognised by MethodQiParticleEffects.particleFor. Adding an
     * element means adding a holder here and a case there.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_METAL =
            registerSimple("method_qi_metal");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_WOOD =
            registerSimple("method_qi_wood");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_WATER =
            registerSimple("method_qi_water");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_FIRE =
            registerSimple("method_qi_fire");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_EARTH =
            registerSimple("method_qi_earth");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_THUNDER =
            registerSimple("method_qi_thunder");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_ICE =
            registerSimple("method_qi_ice");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_WIND =
            registerSimple("method_qi_wind");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_LIGHT =
            registerSimple("method_qi_light");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_DARK =
            registerSimple("method_qi_dark");
    /**
     * Used both for blood demon methods and for the element name "blood".
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_BLOOD =
            registerSimple("method_qi_blood");
    /**
     * Fallback for null, blank, "none", "any" or unrecognised element text, and for players with
     * no known active method.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> METHOD_QI_NEUTRAL =
            registerSimple("method_qi_neutral");

    /**
     * These types are registered like the rest; registration gives them no behaviour beyond their
     * id.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DRAGON_EMBER =
            registerSimple("dragon_ember");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DRAGON_SCALE_SPARK =
            registerSimple("dragon_scale_spark");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DRAGON_FIRE_SIGIL =
            registerSimple("dragon_fire_sigil");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLAR_EMBER =
            registerSimple("solar_ember");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLAR_CORE =
            registerSimple("solar_core");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLAR_SIGIL =
            registerSimple("solar_sigil");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_FLAME_CORE =
            registerSimple("black_flame_core");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_FLAME_EDGE =
            registerSimple("black_flame_edge");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_FLAME_ASH =
            registerSimple("black_flame_ash");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLACK_FLAME_SPARK =
            registerSimple("black_flame_spark");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JINDAN_SONIC_RING =
            registerSimple("jindan_sonic_ring");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> JINDAN_SMASH_RING =
            registerSimple("jindan_smash_ring");

    // 环境粒子
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AMBIENT_ASH =
            registerSimple("ambient_ash");


    /**
     * This holder sits apart from the ambient group, but declaration order has no effect on its
     * id.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DING_GOLDEN_STEAM =
            registerSimple("ding_golden_steam");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AMBIENT_LEAF =
            registerSimple("ambient_leaf");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AMBIENT_FROST =
            registerSimple("ambient_frost");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AMBIENT_EMBER =
            registerSimple("ambient_ember");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> AMBIENT_SPIRIT =
            registerSimple("ambient_spirit");

    // 藏经阁效果
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPELL_SPARK =
            registerSimple("spell_library_spark");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPELL_VOID =
            registerSimple("spell_library_void");

    /**
     * Must be called with the mod event bus during mod construction so the queued entries are
     * registered. Calling get() on any holder above before that fails.
     */
    public static void register(IEventBus bus) {
        PARTICLE_TYPES.register(bus);
    }
}
