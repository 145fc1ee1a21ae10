/*
 * Spawns ambient accent particles around spirit flame entities and recorded flame blocks that lie
 * within 48 blocks of the camera. observeBlock records or refreshes a flame block position. Each
 * client tick, tick gathers live flame entities and still-valid recorded blocks into one list of
 * sources. It walks that list from a rotating start and lets emitSource pick particle shapes from
 * a per-source phase. Every spawn passes through admitParticle, which applies the particle density
 * setting and a per-game-tick budget. All state is static and shared, and each entry point first
 * calls resetForLevel so that state never outlives the level it was built for.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.block.QiFireBlock;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameClientEffects {
    /**
     * Package-visible particle group built with a limit of 384.
     */
    static final ParticleGroup PARTICLE_GROUP = new ParticleGroup(384);
    /**
     * Cap on particles admitted per game tick, counted across every admitParticle call in that
     * tick.
     */
    private static final int MAX_EMISSIONS_PER_TICK = 24;
    /**
     * When a 97th block is recorded, the least recently observed one is evicted.
     */
    private static final int MAX_TRACKED_BLOCKS = 96;
    /**
     * Limits both how many entities are collected and how many sources are visited in one tick.
     */
    private static final int MAX_SOURCES_PER_TICK = 64;
    /**
     * Kept squared so that it compares directly with distanceToSqr without a square root.
     */
    private static final double NEAR_DISTANCE_SQUARED = 48.0D * 48.0D;
    /**
     * Keyed by BlockPos.asLong. Insertion order doubles as observation order, because observeBlock
     * re-inserts on every refresh.
     */
    private static final Map<Long, ObservedBlock> BLOCKS = new LinkedHashMap<>();
    private static ClientLevel activeLevel;
    /**
     * The game time that admitted belongs to. Long.MIN_VALUE means no tick has been counted yet,
     * so the first admit always starts a fresh budget.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int admitted;
    /**
     * Counts calls that pass the distance check, whether or not they are admitted, and drives the
     * density stride.
     */
    private static int densitySequence;

    private FlameClientEffects() {
    }

    /**
     * Ignores positions in unloaded chunks or farther than 48 blocks from the camera. Otherwise it
     * stamps the position with the current game time, so tick keeps it for up to 10 more ticks.
     */
    public static void observeBlock(BlockPos pos, FlameKind kind) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        resetForLevel(level);
        if (level == null || minecraft.player == null || minecraft.isPaused() || !level.hasChunkAt(pos)) {
            return;
        }
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        if (camera.distanceToSqr(Vec3.atCenterOf(pos)) > NEAR_DISTANCE_SQUARED) {
            return;
        }
        long key = pos.asLong();
        // Removing before putting moves an existing key to the end of the LinkedHashMap. A bare
        // put on an existing key would keep its old position, and the entry could be evicted as if
        // it were stale.
        BLOCKS.remove(key);
        // immutable() keeps the stored key position from changing if the caller passed a mutable
        // BlockPos.
        BLOCKS.put(key, new ObservedBlock(pos.immutable(), kind, level.getGameTime()));
        // A single eviction is enough, because each call adds at most one entry.
        if (BLOCKS.size() > MAX_TRACKED_BLOCKS) {
            BLOCKS.remove(BLOCKS.keySet().iterator().next());
        }
    }

    /**
     * Returns true only when a particle at this point may be spawned now, and consumes one unit of
     * budget when it does.
     */
    static boolean admitParticle(double x, double y, double z) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        resetForLevel(level);
        if (level == null || minecraft.player == null || minecraft.isPaused()) {
            return false;
        }
        if (minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z) > NEAR_DISTANCE_SQUARED) {
            return false;
        }
        long time = level.getGameTime();
        // The budget resets lazily on the first call in a new game tick.
        if (time != budgetTick) {
            budgetTick = time;
            admitted = 0;
        }
        ParticleStatus density = minecraft.options.particles().get();
        // With MINIMAL the stride is 6, so only calls 0, 6, 12 and so on of the sequence pass.
        // With DECREASED every second call passes, and with any other setting every call does.
        int stride = density == ParticleStatus.MINIMAL ? 6 : density == ParticleStatus.DECREASED ? 2 : 1;
        // The sequence advances even when the budget is exhausted. floorMod keeps the test
        // non-negative if the counter ever wraps past Integer.MAX_VALUE.
        if (Math.floorMod(densitySequence++, stride) != 0 || admitted >= MAX_EMISSIONS_PER_TICK) {
            return false;
        }
        admitted++;
        return true;
    }

    /**
     * Levels are compared by identity, and a change to null also counts, so leaving a world clears
     * the tracked blocks and all counters.
     */
    private static void resetForLevel(ClientLevel level) {
        if (activeLevel == level) {
            return;
        }
        activeLevel = level;
        BLOCKS.clear();
        budgetTick = Long.MIN_VALUE;
        admitted = 0;
        densitySequence = 0;
    }

    /**
     * Entities are collected first (up to 64), then every surviving block (up to 96), so the list
     * can hold 160 sources. Only the first 64 from the rotating start are visited.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        resetForLevel(level);
        if (level == null || minecraft.player == null || minecraft.isPaused()) {
            return;
        }
        long time = level.getGameTime();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        List<Source> sources = new ArrayList<>(160);
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof SpiritFlameEntity flame && flame.isAlive()
                    && camera.distanceToSqr(flame.position()) <= NEAR_DISTANCE_SQUARED) {
                // Entity sources sit 0.65 above the entity position, and their seed is the entity
                // id.
                sources.add(new Source(flame.position().add(0.0D, 0.65D, 0.0D), flame.kind(), flame.getId()));
                if (sources.size() >= MAX_SOURCES_PER_TICK) {
                    break;
                }
            }
        }
        // Drops a record once it is older than 10 ticks, is stamped in the future after game time
        // went backwards, sits in an unloaded chunk, no longer holds a matching flame block, or
        // has left the 48-block range.
        BLOCKS.values().removeIf(block -> time - block.lastSeen() > 10L
                || time < block.lastSeen()
                || !level.hasChunkAt(block.position())
                || !matchesBlock(level, block)
                || (camera.distanceToSqr(Vec3.atCenterOf(block.position())) > NEAR_DISTANCE_SQUARED));
        for (ObservedBlock block : BLOCKS.values()) {
            // Block sources are centred on the block horizontally and 0.60 up, and their seed is
            // the packed position.
            sources.add(new Source(Vec3.atLowerCornerOf(block.position()).add(0.5D, 0.60D, 0.5D),
                    block.kind(), block.position().asLong()));
        }
        if (sources.isEmpty()) {
            return;
        }
        // The start index moves by 7 each tick so that skipped sources get a turn later. For
        // example, with 100 sources at time 20, the start is 140 mod 100 = 40, and the loop visits
        // 40 to 99 and then 0 to 3.
        int start = Math.floorMod(time * 7L, sources.size());
        for (int i = 0; i < Math.min(MAX_SOURCES_PER_TICK, sources.size()); i++) {
            // Stop once this tick's emission budget is used up.
            if (budgetTick == time && admitted >= MAX_EMISSIONS_PER_TICK) {
                return;
            }
            Source source = sources.get((start + i) % sources.size());
            emitSource(level, source, time);
        }
    }

    /**
     * The seed offsets the phase by 0 to 156 ticks so that sources of the same kind do not fire
     * together. For example, at time 102 a seed of 160 gives a phase of 105, and 105 % 3 == 0
     * emits an ember for MORTAL. Any kind not listed emits nothing.
     */
    private static void emitSource(ClientLevel level, Source source, long time) {
        long phase = time + Math.floorMod(source.seed(), 157);
        switch (source.kind()) {
            case MORTAL, CRIMSON -> {
                if (phase % 3L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.EMBER);
                }
                // Each of the two bursts is admitted on its own, so the budget can cut the pair to
                // one.
                if (phase % 31L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.BURST);
                    spawn(level, source, FlameAccentParticle.Shape.BURST);
                }
            }
            case EARTH -> {
                if (phase % 7L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.MOLTEN);
                }
                if (phase % 17L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.SMOKE);
                }
            }
            case WOOD -> {
                if (phase % 5L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.MOTE);
                }
                if (phase % 23L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.LEAF);
                }
            }
            case SOLAR -> {
                if (phase % 13L == 0L) {
                    // Each of the four sparks takes its own budget check.
                    for (int i = 0; i < 4; i++) {
                        spawn(level, source, FlameAccentParticle.Shape.SOLAR_SPARK);
                    }
                }
            }
            case NETHER -> {
                if (phase % 9L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.GHOST);
                }
                if (phase % 17L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.SOUL);
                }
                if (phase % 29L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.MIST);
                }
            }
            case THUNDER -> {
                if (phase % 4L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.CHARGED);
                }
                if (phase % 11L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.ELECTRIC);
                }
            }
            case DRAGON -> {
                if (phase % 4L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.SCALE);
                }
                if (phase % 7L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.EMBER);
                }
                if (phase % 37L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.BURST);
                }
            }
            case HEAVENLY -> {
                if (phase % 7L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.STAR);
                }
                if (phase % 43L == 0L) {
                    spawn(level, source, FlameAccentParticle.Shape.PULSE);
                }
            }
        }
    }

    /**
     * A spirit flame block must hold the recorded kind. A QiFireBlock matches only a MORTAL
     * record, and any other block fails, which makes tick prune the entry.
     */
    private static boolean matchesBlock(ClientLevel level, ObservedBlock source) {
        Block block = level.getBlockState(source.position()).getBlock();
        return block instanceof SpiritFlameBlock flame
                ? flame.kind() == source.kind()
                : block instanceof QiFireBlock && source.kind() == FlameKind.MORTAL;
    }

    /**
     * Admission is checked at the source centre, where the particle is created.
     */
    private static void spawn(ClientLevel level, Source source, FlameAccentParticle.Shape shape) {
        Vec3 center = source.center();
        if (!admitParticle(center.x, center.y, center.z)) {
            return;
        }
        Minecraft.getInstance().particleEngine.add(new FlameAccentParticle(level, center,
                source.kind(), shape,
                source.kind() == FlameKind.MORTAL ? 0x73EDFF : -1));
    }

    private record Source(Vec3 center, FlameKind kind, long seed) {
    }

    /**
     * lastSeen is the game time of the most recent observeBlock call for this position.
     */
    private record ObservedBlock(BlockPos position, FlameKind kind, long lastSeen) {
    }
}
