/*
 * Schedules natural asteroid spawning in the cosmic void dimension and clears out asteroids that
 * have stopped ticking, all from the server level's post-tick event. Every 20 ticks it discards
 * natural asteroids whose position is no longer entity-ticking. Every 100 ticks, if the level
 * holds fewer than 12 asteroids and a 35% roll succeeds, it picks a random living non-spectator
 * player as the anchor. It then makes up to four attempts at a random point in a ring 72–128
 * blocks out and within 48 blocks vertically, clamped inside the build height. The first candidate
 * that is loaded, entity-ticking and free of collisions gets the asteroid.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.entity.AsteroidEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** 宇界自然小行星生成调度器。 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class AsteroidSpawnEvents {
    private AsteroidSpawnEvents() {
    }

    public static final ResourceKey<Level> COSMIC_VOID = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "cosmic_void"));

    public static final int MAX_NATURAL_ASTEROIDS = 12;
    public static final int SPAWN_INTERVAL_TICKS = 100;
    public static final float SPAWN_CHANCE = 0.35F;
    public static final double MIN_SPAWN_DISTANCE = 72.0D;
    public static final double MAX_SPAWN_DISTANCE = 128.0D;
    public static final double MAX_VERTICAL_OFFSET = 48.0D;
    public static final int SPAWN_ATTEMPTS = 4;

    private static final int CLEANUP_INTERVAL_TICKS = 20;
    private static final int BUILD_HEIGHT_MARGIN = 32;

    @SubscribeEvent
    public static void onLevelTickPost(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(COSMIC_VOID)) {
            return;
        }
        // Every spawn tick is also a cleanup tick, because 100 is a multiple of 20. Cleanup runs
        // first, so freed slots count before the cap check below.
        if (level.getGameTime() % CLEANUP_INTERVAL_TICKS == 0L) {
            discardInactiveNaturalAsteroids(level);
        }
        // The cap counts every AsteroidEntity, not only natural ones, so asteroids from other
        // sources also hold back spawning.
        if (level.getGameTime() % SPAWN_INTERVAL_TICKS != 0L || countAsteroids(level) >= MAX_NATURAL_ASTEROIDS) {
            return;
        }

        List<ServerPlayer> players = activePlayers(level);
        if (players.isEmpty()) {
            return;
        }
        // The first player's random source drives the chance roll, the anchor pick and every spawn
        // attempt.
        RandomSource random = players.get(0).getRandom();
        if (random.nextFloat() >= SPAWN_CHANCE) {
            return;
        }
        ServerPlayer anchor = players.get(random.nextInt(players.size()));
        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            Vec3 position = randomSpawnPosition(level, anchor, random);
            BlockPos blockPos = BlockPos.containing(position);
            // Candidates in unloaded or non-ticking chunks are skipped and use up one of the four
            // attempts.
            if (!level.hasChunkAt(blockPos) || !level.isPositionEntityTicking(blockPos)) {
                continue;
            }
            AsteroidEntity asteroid = AsteroidEntity.createRandom(level, position, random);
            // createRandom may return null, which also wastes an attempt. noCollision rejects an
            // asteroid whose box overlaps blocks or entities.
            if (asteroid != null && level.noCollision(asteroid)) {
                level.addFreshEntity(asteroid);
                return;
            }
        }
    }

    public static int countAsteroids(ServerLevel level) {
        int count = 0;
        for (Entity entity : level.getAllEntities()) {
            // The scan stops as soon as the cap is reached, so the result is at most
            // MAX_NATURAL_ASTEROIDS even when more asteroids exist.
            if (entity instanceof AsteroidEntity && ++count >= MAX_NATURAL_ASTEROIDS) {
                return count;
            }
        }
        return count;
    }

    private static void discardInactiveNaturalAsteroids(ServerLevel level) {
        // Matches are gathered first and discarded after the scan, so entities are not removed
        // while the level's entity view is being iterated.
        List<AsteroidEntity> inactive = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof AsteroidEntity asteroid
                    && asteroid.isNaturalSpawn()
                    && !level.isPositionEntityTicking(asteroid.blockPosition())) {
                inactive.add(asteroid);
            }
        }
        inactive.forEach(Entity::discard);
    }

    private static List<ServerPlayer> activePlayers(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator()) {
                players.add(player);
            }
        }
        return players;
    }

    public static Vec3 randomSpawnPosition(ServerLevel level, ServerPlayer anchor, RandomSource random) {
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // A roll of 0.5 gives a distance of 100 blocks. The distance applies only horizontally, so
        // the 3D distance can be larger.
        double distance = Mth.lerp(random.nextDouble(), MIN_SPAWN_DISTANCE, MAX_SPAWN_DISTANCE);
        double x = anchor.getX() + Math.cos(angle) * distance;
        double z = anchor.getZ() + Math.sin(angle) * distance;
        // This maps the roll into [-48, 48]. For example, 0.75 gives a point 24 blocks above the
        // anchor.
        double requestedY = anchor.getY() + (random.nextDouble() * 2.0D - 1.0D) * MAX_VERTICAL_OFFSET;
        // This keeps a 32-block margin from both build limits. With limits of 0 and 256, y stays
        // between 32 and 224.
        double y = Mth.clamp(requestedY,
                level.getMinBuildHeight() + BUILD_HEIGHT_MARGIN,
                level.getMaxBuildHeight() - BUILD_HEIGHT_MARGIN);
        return new Vec3(x, y, z);
    }
}
