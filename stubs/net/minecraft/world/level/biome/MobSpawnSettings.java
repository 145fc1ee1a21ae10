// Stand-in for Minecraft's MobSpawnSettings: only what this project calls, with plain behaviour.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * getMobs always gives an empty list here, and SpawnerData discards its weight argument, unlike
 * Minecraft.
 */
public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) { return WeightedRandomList.create(spawners.getOrDefault(category, List.of())); }
    public static class SpawnerData {
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;
        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) { this.type = type; this.minCount = minCount; this.maxCount = maxCount; }
    }
}
