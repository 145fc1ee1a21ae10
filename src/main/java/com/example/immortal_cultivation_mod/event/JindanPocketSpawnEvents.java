/*
 * Blocks naturally spawned and chunk-generation mobs in any dimension that
 * JindanPocketWorlds.isJindanDimension accepts. Other spawn types pass through unchanged.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.world.JindanPocketWorlds;

import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class JindanPocketSpawnEvents {
    private JindanPocketSpawnEvents() {}

    /**
     * Lowest priority makes this listener run after the others, so its FAIL overwrites any result
     * they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preventAutomaticMobSpawns(MobSpawnEvent.SpawnPlacementCheck event) {
        MobSpawnType spawnType = event.getSpawnType();
        // Only automatic spawn types are blocked; spawners, commands and spawn eggs still work
        // inside these dimensions.
        if ((spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION)
                && JindanPocketWorlds.isJindanDimension(event.getLevel().getLevel().dimension())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }
}
