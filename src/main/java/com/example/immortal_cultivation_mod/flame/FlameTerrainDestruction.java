/*
 * Removes terrain inside a sphere around a charged flame's impact point on behalf of its owner.
 * Block columns are visited in a square spiral outward from the centre. In each column, removable
 * blocks from the surface down to the sphere's floor are collected in batches of 128. Each batch
 * is posted through an explosion detonate event so listeners can remove protected positions.
 * Blocks that survive that filter and are unchanged since collection are erased through
 * SpellDestruction under the flame-vessel breaking category.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class FlameTerrainDestruction {
    /**
     * A batch is flushed as soon as it reaches this size, so one event never carries more than 128
     * positions.
     */
    private static final int BATCH_SIZE = 128;

    private FlameTerrainDestruction() {}

    /** Visits block columns in a square spiral growing outward from the center. */
    static final class Columns {
        private final int count;
        private int visited;
        private int x;
        private int z;
        private int dx;
        /**
         * Starting heading; the first call turns it to +x, so the walk runs (0,0), (1,0), (1,1),
         * (0,1), (-1,1), (-1,0) and so on, one ring at a time.
         */
        private int dz = -1;

        Columns(double radius) {
            // The walk covers a square of side 2*ceil(radius)+1; radius 5 gives 11 by 11, or 121
            // columns, enough to contain the circle.
            int span = ((int) Math.ceil(radius)) * 2 + 1;
            this.count = span * span;
        }

        boolean hasNext() {
            return this.visited < this.count;
        }

        BlockPos next(BlockPos center) {
            BlockPos result = center.offset(this.x, 0, this.z);
            // Turns left at each corner of the current ring so that every ring is fully closed
            // before the walk moves outward.
            if (this.x == this.z
                    || this.x < 0 && this.x == -this.z
                    || this.x > 0 && this.x == 1 - this.z) {
                int turn = this.dx;
                this.dx = -this.dz;
                this.dz = turn;
            }
            this.x += this.dx;
            this.z += this.dz;
            this.visited++;
            return result;
        }
    }

    static void destroy(ServerLevel level, ServerPlayer owner, FlameShotEntity flame, Vec3 center, float rawRadius) {
        if (!BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.FLAME_VESSELS)) return;
        // Radii that are non-finite, not positive or above 60 are rejected, as are owners that
        // cannot build or are gone, dead, spectating or in another level.
        if (!Float.isFinite(rawRadius) || rawRadius <= 0.0F
                || rawRadius > 60.0F || !owner.isAlive() || owner.isRemoved()
                || owner.isSpectator() || owner.level() != level || !owner.getAbilities().mayBuild) {
            return;
        }
        double radius = rawRadius;
        // The explosion is never detonated here; it only supplies the event and its block list,
        // with the flame and owner as the source.
        Explosion explosion = new Explosion(level, flame, level.damageSources().source(DamageTypes.FIREBALL, flame, owner),
                null, center.x, center.y, center.z, rawRadius, false, Explosion.BlockInteraction.DESTROY,
                ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER, SoundEvents.GENERIC_EXPLODE);
        Columns columns = new Columns(radius);
        ArrayList<Candidate> batch = new ArrayList<>(BATCH_SIZE);
        BlockPos anchor = BlockPos.containing(center);
        double radiusSqr = rawRadius * rawRadius;
        while (columns.hasNext()) {
            BlockPos column = columns.next(anchor);
            double dx = column.getX() + 0.5 - center.x;
            double dz = column.getZ() + 0.5 - center.z;
            double remaining = radiusSqr - dx * dx - dz * dz;
            // Columns whose block centre lies outside the circle, or which are unloaded or beyond
            // the world border, are skipped.
            if (remaining < 0.0 || !level.hasChunkAt(column) || !level.getWorldBorder().isWithinBounds(column)) continue;
            // Half-height of the sphere at this column: radius 5 at horizontal distance 3 leaves
            // 25 - 9 = 16, so blocks whose centres lie within 4 of the centre's height.
            double vertical = Math.sqrt(remaining);
            int minY = Math.max(level.getMinBuildHeight(), (int) Math.ceil(center.y - vertical - 0.5));
            int maxY = Math.min(level.getMaxBuildHeight() - 1, (int) Math.floor(center.y + vertical - 0.5));
            // The heightmap gives the first free y above the column, so subtracting 1 caps the
            // scan at the top block and nothing above the surface is visited.
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, column.getX(), column.getZ()) - 1;
            maxY = Math.min(maxY, surface);
            for (int y = maxY; y >= minY; y--) {
                BlockPos target = new BlockPos(column.getX(), y, column.getZ());
                BlockState state = level.getBlockState(target);
                // Air, blocks with block entities and unbreakable blocks (negative destroy speed)
                // are never collected.
                if (state.isAir() || state.hasBlockEntity() || state.getDestroySpeed(level, target) < 0.0F) {
                    continue;
                }
                batch.add(new Candidate(target, state));
                if (batch.size() == BATCH_SIZE) eraseBatch(level, owner, explosion, batch);
            }
        }
        // Flushes the last partial batch; an empty batch returns at once.
        eraseBatch(level, owner, explosion, batch);
    }

    private static void eraseBatch(ServerLevel level, ServerPlayer owner, Explosion explosion, List<Candidate> batch) {
        if (batch.isEmpty()) return;
        // The explosion's own block list carries the batch into the event, and it is cleared
        // before and after use.
        List<BlockPos> positions = explosion.getToBlow();
        positions.clear();
        batch.forEach(candidate -> positions.add(candidate.pos));
        // Listeners of the detonate event may remove positions they protect.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, new ArrayList<>()));
        // Whatever positions remain after the event are the ones listeners allowed.
        HashSet<BlockPos> allowed = new HashSet<>(positions);
        for (Candidate candidate : batch) {
            // Each block is rechecked at erase time: still loaded, still interactable by the
            // owner, and still the exact state collected, since earlier erasures may have changed
            // it.
            if (allowed.contains(candidate.pos) && level.hasChunkAt(candidate.pos) && level.mayInteract(owner, candidate.pos)
                    && level.getBlockState(candidate.pos) == candidate.expected) {
                BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.FLAME_VESSELS, owner,
                        () -> SpellDestruction.eraseImpactBlockNow(level, candidate.pos, owner));
            }
        }
        positions.clear();
        batch.clear();
    }

    private record Candidate(BlockPos pos, BlockState expected) {}
}
