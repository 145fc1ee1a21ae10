/*
 * Scales beast block-breaking attacks by a destructive tier that is worked out from the beast's
 * type and cultivation state. Every attack shape then passes through one private breaker, which
 * checks that the beast is alive and that the mob-griefing rule is on, and hands the work to
 * SpellDestruction.area under the companions source. At tiers 3 and 4, breakSphere enlarges the
 * radii, block limit and hardness ceiling, and breakBox turns into a sphere. breakBreath carves a
 * tapering tube along a direction. Unloaded chunks and blocks holding any fluid except water are
 * skipped.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BeastMoveBlockBreaker {
    private BeastMoveBlockBreaker() {
    }

    /**
     * Returns a tier from 0 to 4, and only tiers 3 and above turn on the scaling below. A Xuanjin
     * beast at realm stage 10 or more is tier 4, at stages 7 to 9 tier 3, and otherwise tier 2, so
     * stage 8 gives 3.
     */
    public static int destructiveRealm(Mob beast) {
        if (beast instanceof CrimsonSkyFlameFloodDragonEntity
                || beast instanceof BloodApeDemonGeneralEntity) {
            return 4;
        }
        if (beast instanceof PhantomVeilFoxEntity fox) {
            return CultivationLevels.getRealmIndex(fox.cultivationRealm());
        }
        if (beast instanceof XuanjinZhengEntity zheng) {
            int realm = XuanjinRules.stage(zheng.seal()).realmStage();
            return realm >= 10 ? 4 : realm >= 7 ? 3 : 2;
        }
        // && binds tighter than ||, so the owl check applies only to bestiary beasts, while every
        // flame lizard is tier 3.
        if (beast instanceof CrimsonScaleFlameLizardEntity
                || beast instanceof CultivationBestiaryBeastEntity bestiary
                && bestiary.kind() == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL) {
            return 3;
        }
        return 0;
    }

    /**
     * At tier 4 the base is multiplied by 96 and capped at 16384, at tier 3 by 64 and capped at
     * 8192, so base 100 at tier 3 gives min(8192, 6400) = 6400. A negative base becomes 0 at those
     * tiers, and lower tiers return the base unchanged. The multiply is done in long so it cannot
     * overflow before the cap.
     */
    public static int blockLimit(Mob beast, int base) {
        int realm = destructiveRealm(beast);
        return realm >= 3
                ? (int) Math.min(realm >= 4 ? 16_384L : 8_192L, Math.max(0L, base) * (realm >= 4 ? 96L : 64L))
                : base;
    }

    public static int breakSphere(ServerLevel level, Mob beast, Vec3 center,
            double baseHorizontal, double baseVertical, int baseLimit, float baseHardness) {
        if (baseHorizontal <= 0.0 || baseVertical <= 0.0 || baseLimit <= 0 || baseHardness < 0.0F) {
            return 0;
        }
        int realm = destructiveRealm(beast);
        // The radii grow 3x at tier 4, and 2.5x horizontally and 2x vertically at tier 3, capped
        // at 20 and 10. For example, base radii of 4 and 2 at tier 3 become 10 and 4.
        double horizontal = realm >= 3
                ? Math.min(20.0, baseHorizontal * (realm >= 4 ? 3.0 : 2.5)) : baseHorizontal;
        double vertical = realm >= 3
                ? Math.min(10.0, baseVertical * (realm >= 4 ? 3.0 : 2.0)) : baseVertical;
        int limit = blockLimit(beast, baseLimit);
        if (realm >= 3) {
            // An ellipsoid with these radii holds about 4.19·h²·v blocks, so the limit is raised
            // to at least that much; radii of 10 and 4 give ceil(4.2·100·4) = 1680.
            int volume = (int) Math.ceil(4.2 * horizontal * horizontal * vertical);
            limit = Math.min(realm >= 4 ? 16_384 : 8_192, Math.max(limit, volume));
        }
        // A single seed is drawn per blast so that every position tested by the fractured
        // predicate belongs to one consistent pattern.
        long seed = level.random.nextLong();
        AABB bounds = new AABB(center, center).inflate(horizontal, vertical, horizontal);
        // At tier 3 and above the attack origin becomes the beast's own center, and the hardness
        // ceiling is raised to at least 12, or 50 at tier 4.
        return breakBlocks(level, beast, bounds, realm >= 3 ? beast.getBoundingBox().getCenter() : center,
                limit, realm >= 3 ? Math.max(baseHardness, realm >= 4 ? 50.0F : 12.0F) : baseHardness,
                pos -> SpellDestruction.fractured(pos, center, horizontal, vertical, seed));
    }

    public static int breakBox(ServerLevel level, Mob beast, AABB baseBounds, Vec3 attackOrigin,
            int baseLimit, float baseHardness) {
        if (destructiveRealm(beast) >= 3) {
            // The box is turned into radii from half its widest horizontal side and half its
            // height, with the vertical radius at least 2.
            return breakSphere(level, beast, baseBounds.getCenter(),
                    Math.max(baseBounds.getXsize(), baseBounds.getZsize()) * 0.5,
                    Math.max(2.0, baseBounds.getYsize() * 0.5), baseLimit, baseHardness);
        }
        return breakBlocks(level, beast, baseBounds, attackOrigin, baseLimit, baseHardness, pos -> true);
    }

    public static int breakBreath(ServerLevel level, Mob beast, Vec3 origin, Vec3 direction, double range) {
        // A near-zero direction cannot be normalized, so nothing is broken.
        if (range <= 0.0 || direction.lengthSqr() < 1.0E-6) {
            return 0;
        }
        Vec3 forward = direction.normalize();
        Vec3 end = origin.add(forward.scale(range));
        // The inflation of 3.5 covers the widest half-width the predicate allows, which is 2.2 + 1
        // + 0.25 = 3.45.
        AABB bounds = new AABB(origin, end).inflate(3.5);
        return breakBlocks(level, beast, bounds, origin, 8_192, 50.0F, pos -> {
            Vec3 offset = Vec3.atCenterOf(pos).subtract(origin);
            double along = offset.dot(forward);
            if (along < 0.0 || along > range) {
                return false;
            }
            // The half-width widens from 2.2 at the mouth to 3.2 at full range, with a ripple of
            // ±0.25; halfway along, it is 2.7 plus the ripple.
            double halfWidth = 2.2 + along / range + 0.25 * Math.sin(along * 0.9);
            // Compares the squared distance from the breath axis with the squared half-width.
            return offset.subtract(forward.scale(along)).lengthSqr() <= halfWidth * halfWidth;
        });
    }

    private static int breakBlocks(ServerLevel level, Mob beast, AABB bounds, Vec3 attackOrigin,
            int limit, float maxHardness, Predicate<BlockPos> shape) {
        if (limit <= 0 || maxHardness < 0.0F || !beast.isAlive()
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return 0;
        }
        // Only blocks that pass the shape test, sit in a loaded chunk and hold no fluid or only
        // water can be broken.
        return BlockBreakingSettings.withSource(BlockBreakingSettings.Category.COMPANIONS, beast,
                () -> SpellDestruction.area(level, beast, bounds, attackOrigin, limit, maxHardness, pos ->
                        shape.test(pos) && level.hasChunkAt(pos) && (level.getBlockState(pos).getFluidState().isEmpty()
                        || level.getBlockState(pos).getFluidState().is(FluidTags.WATER)), null));
    }
}
