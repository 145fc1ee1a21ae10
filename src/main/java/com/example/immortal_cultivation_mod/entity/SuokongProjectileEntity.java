/*
 * Projectile that flies without gravity and, on its first hit, fills the air blocks nearest the
 * impact point with barrier blocks, then disappears. blockCount sets how many blocks are placed,
 * using the owner's cultivation realm. A projectile that hits nothing is discarded after 600 ticks
 * with no effect.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile that fills the nearest air blocks around its impact point with suokong
 * barrier blocks; how many depends on the owner's cultivation realm.
 */
public class SuokongProjectileEntity extends ThrowableItemProjectile {

    /**
     * 30 seconds at 20 ticks per second.
     */
    private static final int MAX_LIFETIME_TICKS = 20 * 30;

    public SuokongProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public SuokongProjectileEntity(Level level, ServerPlayer player) {
        super(ModEntities.SUOKONG_PROJECTILE.get(), player, level);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.AIR;
    }

    @Override
    public void tick() {
        this.setNoGravity(true);
        super.tick();
        if (this.level().isClientSide || this.isRemoved()) {
            return;
        }
        // A forcefield intercept ends the tick early, which skips the lifetime check.
        if (ForcefieldCenterBehavior.interceptProjectileImpact(this, this.position())) {
            return;
        }
        if (this.tickCount > MAX_LIFETIME_TICKS) {
            this.discard();
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!this.level().isClientSide) {
            activate(result.getLocation());
        }
    }

    private void activate(Vec3 impactPos) {
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) {
            return;
        }
        int manifestBlocks = blockCount();
        BlockPos center = BlockPos.containing(impactPos);
        List<BlockPos> candidates = new ArrayList<>();
        int radiusLimit = 8;
        // Grows a sphere one block of radius at a time, up to radius 8, and recollects every air
        // position on each pass until there are at least manifestBlocks. With all air around and
        // 10 blocks wanted, radius 1 yields 7 positions and radius 2 yields 33, so the loop stops
        // at radius 2. If radius 8 still falls short, every position found is filled.
        for (int radius = 1; radius <= radiusLimit && candidates.size() < manifestBlocks; radius++) {
            candidates.clear();
            for (BlockPos pos : BlockPos.betweenClosed(
                    center.offset(-radius, -radius, -radius),
                    center.offset(radius, radius, radius))) {
                if (pos.distSqr(center) <= (double) radius * radius && level.isInWorldBounds(pos)
                        && level.getBlockState(pos).isAir()) {
                    // betweenClosed reuses one mutable position, so each kept position must be
                    // copied.
                    candidates.add(pos.immutable());
                }
            }
        }
        // Nearest positions come first, with ties broken by y, then x, then z. Lower blocks at
        // equal distance therefore fill first, and the choice is repeatable.
        candidates.sort(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(center))
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ));
        for (int index = 0; index < Math.min(manifestBlocks, candidates.size()); index++) {
            level.setBlock(candidates.get(index), ModBlocks.SUOKONG_BARRIER.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        this.discard();
    }

    /**
     * Returns 10 when the owner is not a server player.
     */
    private int blockCount() {
        if (!(this.getOwner() instanceof ServerPlayer player)) {
            return 10;
        }
        String realm = CultivationLevels.getLevelDef(ModAttachments.getData(player).cultivationLevel()).realm();
        // Any of these seven realm names gives 100 blocks, one further name gives 50, and any
        // other realm gives 10.
        if ("\u91d1\u4e39".equals(realm) || "\u5143\u5a74".equals(realm)
                || "\u5316\u795e".equals(realm) || "\u70bc\u865a".equals(realm)
                || "\u5408\u4f53".equals(realm) || "\u5927\u4e58".equals(realm)
                || "\u6e21\u52ab".equals(realm)) {
            return 100;
        }
        return "\u7b51\u57fa".equals(realm) ? 50 : 10;
    }
}
