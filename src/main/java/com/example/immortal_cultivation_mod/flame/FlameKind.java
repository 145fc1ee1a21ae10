/*
 * Describes each spirit flame kind and derives its game values from it. These values are a string
 * id, power, stability, a temperature range, a qi cost, a colour, the placed fire block, the model
 * slot and translation keys. Damage and blast radius are not stored per constant. Each kind names
 * a cultivation level, and shotDamage, contactDamagePerSecond and destructionRadius read that
 * level's definition from CultivationLevels. Unknown or null ids resolve to MORTAL, so lookups by
 * id always yield a kind.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.block.ModBlocks;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public enum FlameKind {
    /**
     * Arguments in order are id, power, stability, minimum temperature, maximum temperature, qi
     * cost and colour; every constant passes 0 as its minimum.
     */
    MORTAL("normal_fire", 100, 45, 0, 4000, 10, 0xFF8C3A),
    CRIMSON("crimson_fire", 320, 78, 0, 5000, 20, 0xFF5A32),
    EARTH("earth_fire", 280, 90, 0, 6000, 18, 0xD78B3C),
    WOOD("wood_fire", 240, 92, 0, 7000, 16, 0x68DC74),
    SOLAR("solar_fire", 560, 85, 0, 7500, 40, 0xFFD45A),
    NETHER("nether_fire", 420, 70, 0, 8000, 30, 0xA25DDD),
    THUNDER("thunder_fire", 500, 65, 0, 9000, 35, 0x7F95FF),
    DRAGON("dragon_fire", 650, 75, 0, 10000, 45, 0xFF492A),
    HEAVENLY("heavenly_fire", 800, 95, 0, 12000, 55, 0xBF72FF);

    private final String id;
    private final int power;
    private final int stability;
    private final int minimum;
    private final int maximum;
    private final int qiCost;
    private final int color;

    FlameKind(String id, int power, int stability, int minimum, int maximum, int qiCost, int color) {
        this.id = id;
        this.power = power;
        this.stability = stability;
        this.minimum = minimum;
        this.maximum = maximum;
        this.qiCost = qiCost;
        this.color = color;
    }

    public String id() { return id; }
    public int power() { return power; }
    public int stability() { return stability; }
    public int minTemperature() { return minimum; }
    public int maxTemperature() { return maximum; }
    public int qiCost() { return qiCost; }
    public int color() { return color; }
    /**
     * MORTAL is the only non-special kind, and FlameShotEntity.placeFire refuses to place any
     * block for it.
     */
    public boolean special() { return this != MORTAL; }

    /**
     * Level name passed to CultivationLevels; the damage and blast-radius methods below all key
     * off this string, so it must match a level that class defines.
     */
    public String damageCultivationLevel() {
        return switch (this) {
            case MORTAL -> "练气前期";
            case CRIMSON -> "筑基前期";
            case EARTH -> "筑基后期";
            case WOOD -> "金丹前期";
            case SOLAR -> "金丹中期";
            case NETHER -> "金丹后期";
            case THUNDER -> "元婴前期";
            case DRAGON -> "元婴中期";
            case HEAVENLY -> "元婴后期";
        };
    }

    public float shotDamage() {
        // A shot deals 15% of the level's max HP, so a level with 200 max HP gives 30 per unscaled
        // hit.
        return CultivationLevels.getLevelDef(damageCultivationLevel()).maxHp() * 0.15f;
    }

    public float contactDamagePerSecond() {
        // Contact burn is a third of the shot value, 5% of max HP per second; 200 max HP gives 10
        // per second.
        return CultivationLevels.getLevelDef(damageCultivationLevel()).maxHp() * 0.05f;
    }

    /**
     * Terrain blast radius, chosen by the realm of this flame's damage level.
     */
    public int destructionRadius() {
        // Realm indexes 2, 3 and 4 map to 5, 15 and 60 blocks, and any other index gives 3; 60 is
        // also the largest radius FlameTerrainDestruction.destroy accepts.
        int radius = switch (CultivationLevels.getRealmIndex(damageCultivationLevel())) {
            case 2 -> 5;
            case 3 -> 15;
            case 4 -> 60;
            default -> 3;
        };
        return radius;
    }

    public static int temperatureCeiling(String flameId) {
        // These two ids are not enum constants, so they get fixed ceilings here instead of going
        // through fromId.
        if ("ling_fire".equals(flameId)) {
            return 4000;
        }
        if ("zhen_fire".equals(flameId)) {
            return 10000;
        }
        // Any other unknown id falls back to MORTAL through fromId and so yields 4000.
        return fromId(flameId).maxTemperature();
    }

    public int modelIndex() {
        // Explicit mapping, so the model slot stays fixed even if the constants are reordered.
        return switch (this) {
            case MORTAL -> 0;
            case CRIMSON -> 1;
            case EARTH -> 2;
            case WOOD -> 3;
            case SOLAR -> 4;
            case NETHER -> 5;
            case THUNDER -> 6;
            case DRAGON -> 7;
            case HEAVENLY -> 8;
        };
    }

    public Component displayName() {
        return Component.translatable(key());
    }

    public Component affinity() {
        return Component.translatable(key() + ".affinity");
    }

    public Component maxGrade() {
        return Component.translatable(key() + ".max_grade");
    }

    private String key() {
        // Base translation key; affinity and maxGrade append a suffix to it.
        return "flame.immortal_cultivation_mod." + this.id;
    }

    public static FlameKind fromId(String id) {
        if (id != null) {
            for (FlameKind kind : values()) {
                if (kind.id.equals(id)) {
                    return kind;
                }
            }
        }
        // Null, empty or unrecognised ids, including old saved values, become MORTAL instead of
        // failing.
        return MORTAL;
    }

    public Block block() {
        return switch (this) {
            // MORTAL places the vanilla fire block; every other kind places its own registered
            // fire block.
            case MORTAL -> Blocks.FIRE;
            case CRIMSON -> ModBlocks.CRIMSON_FIRE.get();
            case EARTH -> ModBlocks.EARTH_FIRE.get();
            case WOOD -> ModBlocks.WOOD_FIRE.get();
            case SOLAR -> ModBlocks.SOLAR_FIRE.get();
            case NETHER -> ModBlocks.NETHER_FIRE.get();
            case THUNDER -> ModBlocks.THUNDER_FIRE.get();
            case DRAGON -> ModBlocks.DRAGON_FIRE.get();
            case HEAVENLY -> ModBlocks.HEAVENLY_FIRE.get();
        };
    }
}
