/*
 * Breaks blocks for spell effects under a per-tick budget that all dimensions share. Single breaks
 * happen at once or are deferred as points, and area effects are queued as jobs that the server
 * tick handler drains. Every removal goes through remove, which checks chunk, border, build
 * height, the guards in allowed and a BreakEvent. It then sets the block without immediate
 * neighbour updates and queues the position as a Neighbor. Each post-tick, tick visits dimensions
 * in rotating order and runs jobs, then points, then a capped batch of neighbour updates. The
 * counters and completingImpact are static, so budgets reset together when the server tick count
 * changes.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.event.DeadRuinProtection;
import com.example.immortal_cultivation_mod.event.SmallSectProtection;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Bounded block destruction for spell effects. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpellDestruction {
    /**
     * Per-tick ceilings: MAX_BREAKS caps successful block changes and MAX_PROBES caps positions
     * examined, both shared across all dimensions; MAX_JOBS caps queued area jobs per dimension.
     */
    public static final int MAX_BREAKS = 16_384;
    public static final int MAX_PROBES = 65_536;
    public static final int MAX_JOBS = 128;

    /**
     * Upper bound on deferred single-block points per dimension; breakBlock refuses new points
     * beyond it.
     */
    private static final int MAX_POINTS = 8192;
    /**
     * Wall-clock budget of 12 ms per server tick, charged by removals and neighbour updates.
     */
    private static final long MAX_WORK_NANOS = 12_000_000;
    /**
     * Per-dimension queues, created lazily by work and dropped on level unload or server stop.
     */
    private static final Map<ServerLevel, Work> WORLDS = new LinkedHashMap<>();
    /**
     * Server tick count the counters below belong to; starting at MIN_VALUE makes the first reset
     * zero them.
     */
    private static int tick = Integer.MIN_VALUE;
    private static int changes;
    private static int probes;
    private static int particles;
    private static int drops;
    private static long spent;
    private static int dimensionTurn;
    /**
     * While true, hasBudget always reports budget, so remove runs past the tick's limits; tick
     * sets it around each job and eraseImpactBlockNow around one call.
     */
    private static boolean completingImpact;

    private SpellDestruction() {
    }

    /**
     * A deferred single break; expected is the state seen when queued, so the later removal is
     * skipped if the block changed, and source is replayed with runWithSource when it runs.
     */
    private record Point(BlockPos pos, BlockState expected, Entity owner, Vec3 origin,
            boolean drops, boolean externalQi, BlockBreakingSettings.Source source) {
    }

    /**
     * A changed position and its prior state, kept so tick can run the neighbour updates that
     * remove's setBlock skipped.
     */
    private record Neighbor(BlockPos pos, BlockState old) {
    }

    /**
     * Points and neighbours are keyed by packed BlockPos; a repeated neighbour change replaces the
     * earlier entry, while breakBlock refuses a repeated point.
     */
    private static final class Work {
        final ArrayDeque<Job> jobs = new ArrayDeque<>();
        final LinkedHashMap<Long, Point> points = new LinkedHashMap<>();
        final LinkedHashMap<Long, Neighbor> neighbors = new LinkedHashMap<>();
    }

    /**
     * One queued area break: positions supplies candidates, shape filters them, and a job dequeued
     * after game time expires is finished without running.
     */
    private static final class Job {
        final Iterator<BlockPos> positions;
        final Predicate<BlockPos> shape;
        final Entity owner;
        final BlockBreakingSettings.Source source;
        final Vec3 origin;
        final float hardness;
        final Consumer<BlockPos> onBreak;
        final IntConsumer onFinish;
        final long expires;
        /**
         * remaining starts at the accepted limit and counts down per counted break; broken counts
         * up and is what onFinish receives.
         */
        int remaining, broken;

        Job(Iterator<BlockPos> positions, Predicate<BlockPos> shape, Entity owner, Vec3 origin,
                float hardness, int limit, long expires, Consumer<BlockPos> onBreak, IntConsumer onFinish,
                BlockBreakingSettings.Source source) {
            this.positions = positions;
            this.shape = shape;
            this.owner = owner;
            this.origin = origin;
            this.hardness = hardness;
            this.remaining = limit;
            this.expires = expires;
            this.onBreak = onBreak;
            this.onFinish = onFinish;
            this.source = source;
        }
    }

    private static Work work(ServerLevel level) {
        return WORLDS.computeIfAbsent(level, ignored -> new Work());
    }

    /**
     * Zeroes all shared counters on the first call in a new server tick, so calls from any
     * dimension in the same tick share one set.
     */
    private static void reset(ServerLevel level) {
        int now = level.getServer().getTickCount();
        if (tick != now) {
            tick = now;
            changes = probes = particles = drops = 0;
            spent = 0;
        }
    }

    public static boolean hasBudget(ServerLevel level) {
        reset(level);
        return completingImpact || (changes < MAX_BREAKS && probes < MAX_PROBES
                && spent < MAX_WORK_NANOS);
    }

    /**
     * Resolves the acting entity through BlockBreakingSettings and, for a projectile with an
     * owner, returns that owner so guards judge the shooter.
     */
    private static Entity caster(Entity entity) {
        Entity actor = BlockBreakingSettings.source(BlockBreakingSettings.Category.SPELLS, entity).actor();
        return actor instanceof Projectile projectile
                && projectile.getOwner() != null ? projectile.getOwner() : actor;
    }

    private static boolean allowed(ServerLevel level, BlockPos pos, BlockState state, Entity owner,
            Vec3 origin, float hardness) {
        return allowed(level, pos, state, owner, origin, hardness, false);
    }

    /**
     * Guard chain, cheapest rejections first: category enabled, block type and hardness,
     * protection locks, owner dimension, mob griefing, player interaction rights, then the
     * forcefield route from origin to the block centre. A null owner skips the owner-based checks.
     */
    private static boolean allowed(ServerLevel level, BlockPos pos, BlockState state, Entity owner,
            Vec3 origin, float hardness, boolean externalQi) {
        var source = BlockBreakingSettings.source(externalQi
                ? BlockBreakingSettings.Category.EXTERNAL_QI
                : BlockBreakingSettings.Category.SPELLS, owner);
        if (!BlockBreakingSettings.enabled(source.actor(), source.category())) return false;
        // Blocks in this mod's namespace count as mod blocks only for external Qi, which may also
        // break obsidian and crying obsidian despite the dragon-immune tag.
        boolean modBlock = externalQi && BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .getNamespace().equals("immortal_cultivation_mod");
        boolean qiBreakable = externalQi && (modBlock || state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.CRYING_OBSIDIAN));
        // Air is never broken, block entities only when they are mod blocks under external Qi, and
        // dragon-immune blocks only when qiBreakable.
        if (state.isAir() || state.hasBlockEntity() && !modBlock
                || state.is(BlockTags.DRAGON_IMMUNE) && !qiBreakable) return false;
        float strength = state.getDestroySpeed(level, pos);
        // Water skips the strength test; otherwise unbreakable blocks (negative speed) and blocks
        // harder than hardness are refused, e.g. obsidian at 50 against a hardness of 10.
        if (!state.is(Blocks.WATER) && (strength < 0.0F || strength > hardness)
                || SmallSectProtection.isLocked(level, pos)
                || DeadRuinProtection.isLocked(level, pos)) {
            return false;
        }
        // caster is applied again so callers that pass a projectile are still judged by its owner.
        owner = caster(owner);
        if (owner != null && owner.level() != level) return false;
        if (owner instanceof Mob && !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }
        // The responsible player comes from BlockBreakingSettings, or is the owner itself; it must
        // be allowed to interact and to use its main-hand item at the position.
        Player player = BlockBreakingSettings.playerOwner(owner);
        if (player == null && owner instanceof Player direct) player = direct;
        if (player != null && (!level.mayInteract(player, pos) || !player.mayUseItemAt(
                pos, Direction.UP, player.getMainHandItem()))) {
            return false;
        }
        // Non-living owners, null included, pass; living owners fail if a forcefield blocks the
        // line from origin to the block centre.
        return !(owner instanceof LivingEntity living)
                || !CenterEffectSupport.isForcefieldRouteBlocked(
                living, origin, Vec3.atCenterOf(pos));
    }

    /** Performs a normal cultivation break immediately, with guards and block particles. */
    public static boolean breakNow(Level world, BlockPos position, boolean loot, Entity entity) {
        // Client levels never break blocks. Without an owner the origin is the block centre; the
        // break is not deferred, so it fails once the tick budget is spent.
        if (!(world instanceof ServerLevel level)) return false;
        Entity owner = caster(entity);
        return remove(level, position, loot, owner, owner == null
                ? Vec3.atCenterOf(position) : owner.position(), Float.MAX_VALUE, null, false);
    }

    /** Breaks one guarded block without dropping its item. */
    public static boolean eraseNow(ServerLevel level, BlockPos pos, Entity entity) {
        // erase makes the replacement air instead of the block's fluid, so a waterlogged block
        // leaves no water behind.
        Entity owner = caster(entity);
        return remove(level, pos, false, owner, owner == null
                ? Vec3.atCenterOf(pos) : owner.position(), Float.MAX_VALUE, null, true);
    }

    /** Erases one guarded block while ignoring the per-tick budget. */
    public static boolean eraseImpactBlockNow(
            ServerLevel level, BlockPos pos, LivingEntity owner) {
        // The previous value is restored rather than cleared, so a call made inside a running job
        // leaves that job's flag set.
        boolean previous = completingImpact;
        completingImpact = true;
        try {
            return remove(
                    level, pos, false, owner, owner.position(), Float.MAX_VALUE, null, true);
        } finally {
            completingImpact = previous;
        }
    }

    /** Returns whether one spell may safely destroy a block under current guards. */
    public static boolean canBreakBlock(
            ServerLevel level, BlockPos position, LivingEntity owner) {
        // Applies the same guards breakBlock uses at this moment; the tick budget is not
        // considered.
        return level.hasChunkAt(position)
                && level.getWorldBorder().isWithinBounds(position)
                && !level.isOutsideBuildHeight(position)
                && allowed(level, position, level.getBlockState(position),
                owner, owner.position(), Float.MAX_VALUE);
    }

    /** Returns whether explicit external Qi may destroy one block. */
    public static boolean canExternalQiBreakBlock(
            ServerLevel level, BlockPos position, LivingEntity owner) {
        return level.hasChunkAt(position)
                && level.getWorldBorder().isWithinBounds(position)
                && !level.isOutsideBuildHeight(position)
                && allowed(level, position, level.getBlockState(position),
                owner, owner.position(), Float.MAX_VALUE, true);
    }

    /** Breaks one block by external Qi, which may also break mod-owned blocks with block entities. */
    public static boolean breakExternalQiBlock(
            Level world, BlockPos position, boolean loot, Entity entity) {
        return breakBlock(world, position, loot, entity, true);
    }

    /**
     * Breaks one block now, or queues the removal when the tick budget or loot rate is exhausted.
     */
    public static boolean breakBlock(Level world, BlockPos position, boolean loot, Entity entity) {
        return breakBlock(world, position, loot, entity, false);
    }

    private static boolean breakBlock(Level world, BlockPos position, boolean loot, Entity entity,
            boolean externalQi) {
        // Unloaded chunks are refused before anything is queued.
        if (!(world instanceof ServerLevel level) || !level.hasChunkAt(position)) return false;
        Entity owner = caster(entity);
        Vec3 origin = owner == null ? Vec3.atCenterOf(position) : owner.position();
        if (!allowed(level, position, level.getBlockState(position), owner, origin,
                Float.MAX_VALUE, externalQi)) return false;
        // When the budget is spent, or a looting call finds 24 drops already made this tick, the
        // break is deferred as a point and reported as success.
        if (!hasBudget(level) || loot && drops >= 24) {
            Work work = work(level);
            long key = position.asLong();
            // An already queued position, or a full queue of 8192 points, makes the call fail
            // rather than overwrite.
            if (work.points.containsKey(key) || work.points.size() >= MAX_POINTS) return false;
            work.points.put(key, new Point(position.immutable(), level.getBlockState(position),
                    owner, origin, loot, externalQi, BlockBreakingSettings.source(externalQi
                    ? BlockBreakingSettings.Category.EXTERNAL_QI
                    : BlockBreakingSettings.Category.SPELLS, entity)));
            return true;
        }
        return remove(level, position, loot, owner, origin, Float.MAX_VALUE, null, false, false,
                externalQi);
    }

    private static boolean remove(
            ServerLevel level, BlockPos pos, boolean loot, Entity owner, Vec3 origin,
            float hardness, BlockState expected, boolean erase) {
        return remove(level, pos, loot, owner, origin, hardness, expected, erase, false);
    }

    private static boolean remove(
            ServerLevel level, BlockPos pos, boolean loot, Entity owner, Vec3 origin,
            float hardness, BlockState expected, boolean erase, boolean drainOnly) {
        return remove(
                level, pos, loot, owner, origin, hardness, expected, erase, drainOnly, false);
    }

    private static boolean remove(
            ServerLevel level, BlockPos pos, boolean loot, Entity owner, Vec3 origin,
            float hardness, BlockState expected, boolean erase, boolean drainOnly,
            boolean externalQi) {
        // Refuses once the budget is spent or 24 drops happened this tick; every call past this
        // line counts a probe and charges its time to spent, even on early return.
        if (!hasBudget(level) || loot && drops >= 24) return false;
        long start = System.nanoTime();
        ++probes;
        try {
            if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                    || level.isOutsideBuildHeight(pos)) return false;
            BlockState state = level.getBlockState(pos);
            // Identity comparison works because block states are shared canonical instances.
            if (expected != null && state != expected) return false;
            boolean water = state.getFluidState().is(FluidTags.WATER);
            // A block that fails under the given hardness can still be drained if it holds water
            // and passes with unlimited hardness.
            if (!allowed(level, pos, state, owner, origin, hardness, externalQi)) {
                if (!water || !allowed(
                        level, pos, state, owner, origin, Float.MAX_VALUE, externalQi)) {
                    return false;
                }
                drainOnly = true;
            }
            Work work = work(level);
            // Drain-only on a block without water does nothing; this is how jobs past their limit
            // leave solid blocks alone.
            if (drainOnly && !water) return false;
            // Erased or water-holding blocks become air; otherwise the block is replaced by its
            // fluid's block, e.g. a block with no fluid becomes air.
            BlockState replacement = erase || water
                    ? Blocks.AIR.defaultBlockState()
                    : state.getFluidState().createLegacyBlock();
            // Draining a waterlogged block keeps the block and only clears its waterlogged flag.
            if (drainOnly && state.hasProperty(BlockStateProperties.WATERLOGGED)) {
                replacement = state.setValue(BlockStateProperties.WATERLOGGED, false);
            }
            // Nothing would change, such as a fluid block whose legacy block is itself, so no
            // break is counted.
            if (state == replacement) return false;
            ServerPlayer player = BlockBreakingSettings.playerOwner(owner);
            // Only player-owned breaks post a BreakEvent; if any listener cancels it the block
            // stays.
            if (player != null && NeoForge.EVENT_BUS.post(
                    new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
                return false;
            }
            // The flags send the change to clients while skipping neighbour shape updates and
            // replacement drops; the shape updates are replayed later from work.neighbors and loot
            // is dropped just below.
            if (!level.setBlock(pos, replacement, 2 | 16 | 32)) return false;
            ++changes;
            // Source water never drops items; each drop uses one of the tick's 24 drop slots.
            if (loot && !state.is(Blocks.WATER)) {
                ++drops;
                Block.dropResources(state, level, pos, null, owner, ItemStack.EMPTY);
            }
            work.neighbors.put(pos.asLong(), new Neighbor(pos.immutable(), state));
            // Particles go to at most 8 changes per tick, the 1st, 33rd, 65th and so on counted
            // this tick, and never to water.
            if (!water && particles < 8 && changes % 32 == 1) {
                ++particles;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        4, 0.30, 0.25, 0.30, 0.08);
            }
            return true;
        } finally {
            spent += System.nanoTime() - start;
        }
    }

    /** Queues a bounded area using the caller's spell-specific fracture shape. */
    public static int area(ServerLevel level, Entity owner, AABB bounds, Vec3 origin,
            int limit, float hardness, Predicate<BlockPos> shape, Consumer<BlockPos> onBreak) {
        return area(level, owner, bounds, origin, limit, hardness, shape, onBreak, null);
    }

    /** Queues a bounded area and reports how many blocks were eventually broken. */
    public static int area(ServerLevel level, Entity owner, AABB bounds, Vec3 origin,
            int limit, float hardness, Predicate<BlockPos> shape, Consumer<BlockPos> onBreak,
            IntConsumer onFinish) {
        Work work = work(level);
        // Returns 0 and queues nothing for a non-positive limit, a full queue of 128 jobs, or
        // disabled spell breaking.
        if (limit <= 0 || work.jobs.size() >= MAX_JOBS) return 0;
        var source = BlockBreakingSettings.source(
                BlockBreakingSettings.Category.SPELLS, owner);
        if (!BlockBreakingSettings.enabled(source.actor(), source.category())) return 0;
        // Caps one job at 131,072 counted breaks; the return value is this cap, not how many will
        // break.
        int accepted = Math.min(131_072, limit);
        // The traversal is seeded per job; a job still waiting 400 game ticks after queuing is
        // dropped when dequeued.
        work.jobs.add(new Job(new SpellFractureTraversal(bounds, level.random.nextLong()),
                shape, caster(owner), origin, hardness, accepted,
                level.getGameTime() + 400L, onBreak, onFinish, source));
        return accepted;
    }

    /** Starts a paced crater-shaped burst without allocating its full volume. */
    public static int burst(ServerLevel level, Entity owner, Vec3 center, double radius,
            double vertical, int limit, float hardness) {
        // Radius is clamped to 0.5..48 and vertical to 0.5..96, e.g. 60 becomes 48; the seed is
        // fixed here so every shape test sees the same crater.
        double r = Math.max(0.5, Math.min(48.0, radius));
        double v = Math.max(0.5, Math.min(96.0, vertical));
        long seed = level.random.nextLong();
        AABB bounds = new AABB(center, center).inflate(r, v, r);
        return area(level, owner, bounds, center, limit, hardness,
                pos -> fractured(pos, center, r, v, seed), null);
    }

    /**
     * Tests whether pos lies in a noisy crater around c: a horizontal rim scaled by a noise-driven
     * edge factor, a bowl floor deepening toward the centre, and a dome top of height vertical at
     * the centre.
     */
    public static boolean fractured(BlockPos pos, Vec3 c, double radius,
            double vertical, long seed) {
        double x = pos.getX() + 0.5 - c.x;
        double z = pos.getZ() + 0.5 - c.z;
        double y = pos.getY() + 0.5 - c.y;
        // noise stays within -1..1, so edge lies between 0.79 and 1.03; the coarse term shapes
        // lobes of the rim and the fine term roughens it.
        double edge = 0.910 + 0.085 * noise(x / (radius * 0.45), z / (radius * 0.45), seed)
                + 0.035 * noise(x / 2.7, z / 2.7, seed + 31L);
        // radial is 0 on the centre axis and 1 at the rim; e.g. radius 10, edge 1 and offset x=6,
        // z=0 give 0.36.
        double radial = (x * x + z * z) / (radius * radius * edge * edge);
        if (radial >= 1.0) return false;
        double bowl = 1.0 - radial;
        // Continuing with vertical 10: bowl is 0.64, floor is about -6.5*0.64^0.7 = -4.76 plus or
        // minus about 0.5 of noise, and the top is 10*0.8 = 8.
        double floor = -vertical * 0.65 * Math.pow(bowl, 0.7)
                + Math.min(1.0, vertical * 0.08) * noise(x / 3.5, z / 3.5,
                seed + 79L) * bowl;
        return y >= floor && y <= vertical * Math.sqrt(bowl);
    }

    /**
     * Smooth-stepped bilinear interpolation of grain values at the four surrounding integer
     * corners, so the result is continuous and stays within -1..1.
     */
    private static double noise(double x, double z, long seed) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double tx = x - ix, tz = z - iz;
        tx = tx * tx * (3.0 - 2.0 * tx);
        tz = tz * tz * (3.0 - 2.0 * tz);
        double a = grain(ix, iz, seed), b = grain(ix + 1, iz, seed);
        double c = grain(ix, iz + 1, seed), d = grain(ix + 1, iz + 1, seed);
        return (a + (b - a) * tx) * (1.0 - tz) + (c + (d - c) * tx) * tz;
    }

    /**
     * Hashes a lattice corner with the seed into a repeatable value from -1 to 1 taken from the
     * low 16 bits.
     */
    private static double grain(int x, int z, long seed) {
        long v = seed ^ x * 73856093L ^ z * 83492791L;
        v = (v ^ v >>> 30) * -4658895280553007687L;
        v = (v ^ v >>> 27) * -7723592293110705685L;
        return ((v ^ v >>> 31) & 65535L) / 32767.5 - 1.0;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Rotate the starting dimension across ticks for fairness.
        ArrayList<ServerLevel> levels = new ArrayList<>(WORLDS.keySet());
        if (levels.isEmpty()) return;
        Collections.rotate(levels, dimensionTurn++ % levels.size());
        for (ServerLevel level : levels) {
            // Counters are shared, so a dimension later in the order only gets what earlier ones
            // left this tick.
            reset(level);
            Work work = WORLDS.get(level);
        // Jobs run first-in first-out while budget remains; once started, a job runs to the end of
        // its positions this tick because completingImpact lifts the budget inside it.
        while (!work.jobs.isEmpty() && hasBudget(level)) {
            Job job = work.jobs.removeFirst();
            // Expired or disabled jobs are dropped but still report their broken count, which is 0
            // since they never ran, to onFinish.
            if (job.expires < level.getGameTime()) {
                if (job.onFinish != null) job.onFinish.accept(job.broken);
                continue;
            }
            if (!BlockBreakingSettings.enabled(job.source.actor(), job.source.category())) {
                if (job.onFinish != null) job.onFinish.accept(job.broken);
                continue;
            }
            completingImpact = true;
            try {
                // The source captured at queue time is made current for the nested guard checks.
                BlockBreakingSettings.runWithSource(job.source.category(),
                        job.source.actor(), () -> {
            while (job.positions.hasNext()) {
                BlockPos pos = job.positions.next();
                ++probes;
                if (!level.hasChunkAt(pos) || !job.shape.test(pos)) continue;
                BlockState state = level.getBlockState(pos);
                boolean water = state.getFluidState().is(FluidTags.WATER);
                // After the limit is reached the job keeps scanning but only drains water, passing
                // drainOnly so solid blocks stay.
                if (job.remaining <= 0 && !water) continue;
                boolean pureWater = state.is(Blocks.WATER);
                // A break counts only if the block was not source water, the limit was not yet
                // reached and the position is air afterwards, so drained waterlogged blocks and
                // fluid-filled replacements do not use up the limit.
                if (remove(level, pos, false, job.owner, job.origin,
                        job.hardness, null, false, job.remaining <= 0)
                        && !pureWater && job.remaining > 0 && level.getBlockState(pos).isAir()) {
                    --job.remaining;
                    ++job.broken;
                    if (job.onBreak != null) job.onBreak.accept(pos.immutable());
                }
            }
                });
            } finally {
                completingImpact = false;
            }
            if (job.onFinish != null) job.onFinish.accept(job.broken);
        }
            // Deferred points are retried in queue order while budget remains, under their
            // recorded source, and each is dropped after one attempt whether or not it broke.
            for (var it = work.points.entrySet().iterator(); it.hasNext() && hasBudget(level);) {
                Point p = it.next().getValue();
                // Stops at the first looting point once 24 drops are used, leaving it at the head
                // for the next tick.
                if (p.drops && drops >= 24) break;
                BlockBreakingSettings.runWithSource(p.source.category(), p.source.actor(),
                        () -> remove(level, p.pos, p.drops, p.owner, p.origin,
                        Float.MAX_VALUE, p.expected, false, false, p.externalQi));
                it.remove();
            }
            // Neighbour notifications are expensive; cap them per world and tick by count and time.
            var neighbors = work.neighbors.entrySet().iterator();
            int notified = 0;
            long neighborStart = System.nanoTime();
            // notified is incremented in the condition, so at most 256 entries run; each entry is
            // removed before its chunk is checked, so entries in unloaded chunks are discarded.
            while (neighbors.hasNext() && notified++ < 256
                    && System.nanoTime() - neighborStart < 2_000_000L) {
                Neighbor n = neighbors.next().getValue();
                neighbors.remove();
                if (level.hasChunkAt(n.pos)) {
                    long start = System.nanoTime();
                    int flags = 2 | 32;
                    BlockState current = level.getBlockState(n.pos);
                    // Replays what setBlock skipped: indirect shape updates for the old state,
                    // shape and indirect updates for the current one, then neighbour updates
                    // naming the old block; the time is charged to spent.
                    n.old.updateIndirectNeighbourShapes(level, n.pos, flags, 16);
                    current.updateNeighbourShapes(level, n.pos, flags, 16);
                    current.updateIndirectNeighbourShapes(level, n.pos, flags, 16);
                    level.updateNeighborsAt(n.pos, n.old.getBlock());
                    spent += System.nanoTime() - start;
                }
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Dropping the queues discards pending jobs without calling their onFinish.
        WORLDS.remove(event.getLevel());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Resetting tick makes the first budget check after a restart zero the counters.
        WORLDS.clear();
        tick = Integer.MIN_VALUE;
        completingImpact = false;
    }

    public record Stats(int broken, int checked, int queuedJobs, int queuedPoints) {
    }

    /**
     * broken and checked are this tick's counters shared across all dimensions; the queue sizes
     * are this dimension's. Calling this creates the queues if absent.
     */
    public static Stats stats(ServerLevel level) {
        Work work = work(level);
        return new Stats(changes, probes, work.jobs.size(), work.points.size());
    }

    /** Bounded explosion crater without fire. */
    public static Explosion explode(Level world, Entity owner, double x, double y,
            double z, float power, Level.ExplosionInteraction interaction) {
        return explode(world, owner, x, y, z, power, false, interaction);
    }

    /**
     * Runs the real explosion mechanics for entity, knockback and sound behavior, but breaks
     * blocks through the paced area queue instead of the vanilla block list.
     */
    public static Explosion explode(Level world, Entity owner, double x, double y,
            double z, float power, boolean fire, Level.ExplosionInteraction interaction) {
        return explode(world, owner, null, null, new Vec3(x, y, z), power, fire, interaction);
    }

    public static Explosion explode(Level world, Entity owner, DamageSource damage,
            ExplosionDamageCalculator original, Vec3 center, float power, boolean fire,
            Level.ExplosionInteraction interaction) {
        // Client levels and explosions that do not touch blocks go straight to vanilla.
        if (!(world instanceof ServerLevel level)
                || interaction == Level.ExplosionInteraction.NONE) {
            return world.explode(owner, damage, original, center, power, fire, interaction);
        }
        // Entity rules come from the supplied calculator, else an entity-based one for an owner,
        // else the default.
        ExplosionDamageCalculator rules = original != null ? original : owner == null
                ? new ExplosionDamageCalculator() : new EntityBasedExplosionDamageCalculator(owner);
        boolean[] started = new boolean[1];
        // Reports infinite resistance for every block so vanilla breaks none, records that block
        // resistance was queried, and delegates entity damage and knockback to rules.
        ExplosionDamageCalculator quick = new ExplosionDamageCalculator() {
            @Override
            public Optional<Float> getBlockExplosionResistance(Explosion explosion,
                    BlockGetter blocks, BlockPos pos, BlockState state, FluidState fluid) {
                started[0] = true;
                return Optional.of(Float.MAX_VALUE);
            }

            @Override
            public boolean shouldDamageEntity(Explosion explosion, Entity target) {
                return rules.shouldDamageEntity(explosion, target);
            }

            @Override
            public float getEntityDamageAmount(Explosion explosion, Entity target) {
                return rules.getEntityDamageAmount(explosion, target);
            }

            @Override
            public float getKnockbackMultiplier(Entity target) {
                return rules.getKnockbackMultiplier(target);
            }
        };
        // Vanilla fire is always off; requested fire is placed by this method's onBreak callback.
        Explosion explosion = world.explode(owner, damage, quick, center, power, false,
                Level.ExplosionInteraction.NONE);
        // No crater is queued if vanilla never queried a block, or if a mob-interaction
        // explosion's owner may not grief.
        if (!started[0]
                || interaction == Level.ExplosionInteraction.MOB
                && !EventHooks.canEntityGrief(level, owner)) {
            return explosion;
        }
        // The crater shape uses a random seed, so same-size craters still differ.
        int[] fires = new int[1];
        // Crater radius is 1.35 times power clamped to 1..48, e.g. power 4 gives 5.4, and serves
        // as the vertical extent too.
        double radius = Math.max(1.0, Math.min(48.0, power * 1.35));
        long seed = level.random.nextLong();
        area(level, owner, new AABB(center, center).inflate(radius), center,
                131_072, Float.MAX_VALUE, pos -> {
                    // Water is always accepted so it gets drained; other fluids are never broken;
                    // solids must resist less than power*6 (24 at power 4) under rules and pass
                    // shouldBlockExplode.
                    if (!fractured(pos, center, radius, radius, seed)
                            || !level.hasChunkAt(pos)) return false;
                    BlockState state = level.getBlockState(pos);
                    if (state.getFluidState().is(FluidTags.WATER)) return true;
                    return state.getFluidState().isEmpty()
                            && rules.getBlockExplosionResistance(explosion, level, pos,
                            state, state.getFluidState()).orElse(0.0F) < power * 6.0F
                            && rules.shouldBlockExplode(explosion, level, pos, state, power);
                }, fire ? pos -> {
                    // Each broken position has a 1 in 12 chance of fire if it is now air above a
                    // solid-rendering block, capped at 24 fires per explosion.
                    if (fires[0] < 24 && level.random.nextInt(12) == 0
                            && level.getBlockState(pos).isAir()
                            && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                        level.setBlock(pos, BaseFireBlock.getState(level, pos), 3);
                        ++fires[0];
                    }
                } : null);
        return explosion;
    }

}
