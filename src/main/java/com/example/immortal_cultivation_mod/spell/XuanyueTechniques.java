/*
 * Launches the four techniques of one cultivation method as trigger projectiles and turns each
 * projectile's impact into terrain and area effects. A player or a mob casts through castActor,
 * which spawns a SpellTriggerProjectileEntity carrying the normalized spell id and charge. The
 * projectile calls tickTriggerProjectile for its trail, and on impact activateTriggeredSpell sends
 * it to one builder: a wall, stone blades, a gravity ring or a burial zone. Each builder sizes its
 * effect from realmPower, collects block cells in insertion order and places them as temporary
 * terrain under the technique block-breaking category.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.TemporaryTerrainEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class XuanyueTechniques {
    /**
     * Ids are stored normalized, so every lookup must pass through ModSpells.normalizeId first.
     */
    private static final Set<String> SPELLS = Set.of(
            "xuanyue_bi",
            "jinyan_shengfeng",
            "shansuo_zhenyu",
            "wanfeng_yuezang");

    private XuanyueTechniques() {
    }

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * An id outside the set returns false with no message. The action-bar message is shown only
     * when the id belongs here but the active method is a different one.
     */
    public static boolean canCast(ServerPlayer player, String spellId) {
        if (!isTechnique(spellId)) {
            return false;
        }
        if (!CultivationMethods.isXuanyueSuifengJue(ModAttachments.getData(player).activeCultivationMethod())) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.xuanyue_wrong_method"), true);
            return false;
        }
        return true;
    }

    /**
     * The player path passes a null target, so castActor aims along the look vector. The project
     * callback receives the projectile before it is added to the world.
     */
    public static boolean cast(ServerPlayer player, String spellId, float chargePower, Consumer<Entity> project) {
        return canCast(player, spellId) && castActor(player, null, spellId, chargePower, project);
    }

    /**
     * A mob must have the method, always casts at charge 1, and passes a no-op callback.
     */
    public static boolean cast(PathfinderMob caster, LivingEntity target, String spellId) {
        return XuanyueSuifengJue.hasMethod(caster)
                && castActor(caster, target, spellId, 1f, projectile -> {
                });
    }

    private static boolean castActor(
            LivingEntity caster,
            LivingEntity target,
            String spellId,
            float chargePower,
            Consumer<Entity> project) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(normalized) || !(caster.level() instanceof ServerLevel level)) {
            return false;
        }
        // With a target, the shot aims from the caster's eyes to the centre of the target's
        // bounding box, not to its feet.
        Vec3 direction = target == null
                ? caster.getLookAngle().normalize()
                : target.getBoundingBox().getCenter().subtract(caster.getEyePosition()).normalize();
        // The blade technique flies faster, at 2.6 against 1.75, and also gets the higher sound
        // pitch below.
        float speed = "jinyan_shengfeng".equals(normalized) ? 2.6f : 1.75f;
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, caster, normalized, chargePower);
        // Spawning 0.72 blocks ahead of the eyes keeps the projectile out of the caster's own
        // hitbox. The zero inaccuracy makes the shot exact.
        Vec3 spawn = caster.getEyePosition().add(direction.scale(0.72));
        projectile.setPos(spawn.x, spawn.y, spawn.z);
        projectile.shoot(direction.x, direction.y, direction.z, speed, 0f);
        project.accept(projectile);
        castingVfx(level, caster, normalized);
        level.playSound(null, caster.blockPosition(), SoundEvents.STONE_PLACE, SoundSource.PLAYERS,
                0.9f, "jinyan_shengfeng".equals(normalized) ? 1.65f : 0.82f);
        // The result reflects only whether the projectile entered the world. The particles and
        // sound have already played by then.
        return level.addFreshEntity(projectile);
    }

    public static void activateTriggeredSpell(
            ServerLevel level,
            LivingEntity caster,
            String spellId,
            Vec3 impactPosition,
            LivingEntity directHit,
            float chargePower) {
        String normalized = ModSpells.normalizeId(spellId);
        // A direct hit anchors the effect at the victim's feet position instead of the impact
        // point. The wall ignores this anchor and the charge, and always uses the impact point.
        Vec3 anchor = directHit == null ? impactPosition : directHit.position();
        switch (normalized) {
            case "xuanyue_bi" -> raiseWall(level, caster, impactPosition);
            case "jinyan_shengfeng" -> growMetalBlades(level, caster, anchor, chargePower);
            case "shansuo_zhenyu" -> createGravityDomain(level, caster, anchor, chargePower);
            case "wanfeng_yuezang" -> createBurial(level, caster, anchor, chargePower);
            default -> {
            }
        }
    }

    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!isTechnique(projectile.spellId()) || !(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        // A nearly motionless projectile, with squared speed under 1e-6, falls back to +Z so that
        // normalize never sees a zero vector.
        Vec3 forward = projectile.getDeltaMovement().lengthSqr() < 1.0e-6
                ? new Vec3(0, 0, 1)
                : projectile.getDeltaMovement().normalize();
        // forward × up is horizontal and perpendicular to travel. It becomes zero when the flight
        // is straight up or down, hence the +X fallback.
        Vec3 side = forward.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Four points sit 90° apart on a 0.22-block circle in the plane of the side axis and world
        // up. The circle turns 0.55 rad per tick, and metal and earth particles alternate.
        double angle = projectile.tickCount * 0.55;
        for (int index = 0; index < 4; index++) {
            double phase = angle + index * Math.PI * 0.5;
            Vec3 point = projectile.position()
                    .add(side.scale(Math.cos(phase) * 0.22))
                    .add(0, Math.sin(phase) * 0.22, 0);
            level.sendParticles(index % 2 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get(),
                    point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Unknown ids get base 0. The burial technique has the highest base, at 820.
     */
    public static float triggerBarrierDamage(String spellId, float chargePower) {
        float base = switch (ModSpells.normalizeId(spellId)) {
            case "jinyan_shengfeng" -> 360;
            case "shansuo_zhenyu" -> 180;
            case "wanfeng_yuezang" -> 820;
            case "xuanyue_bi" -> 200;
            default -> 0;
        };
        return SpellCharge.damage(base, chargePower);
    }

    public static float qiCostMultiplier(LivingEntity caster) {
        // Casters counted as ground-connected pay 90% of the qi cost.
        return XuanyueSuifengJue.isGroundConnected(caster) ? 0.90f : 1f;
    }

    private static void raiseWall(ServerLevel level, LivingEntity caster, Vec3 impactPosition) {
        // The wall grows with realm tier. Tier 2 gives a width of 9, so lateral runs from -4 to 4,
        // and a height of 6.
        int power = realmPower(caster);
        int width = 5 + power * 2;
        int height = 4 + power;
        Vec3 look = caster.getLookAngle();
        // Only the horizontal part of the look is used, and looking straight up or down falls back
        // to +Z. The side vector is that direction turned 90° about the vertical.
        Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        // The search starts 3 above the impact and scans 10 up and down.
        BlockPos center = findSurface(level, BlockPos.containing(impactPosition).above(3), 10);
        Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
        for (int lateral = -width / 2; lateral <= width / 2; lateral++) {
            // Each column searches its own surface, so the wall follows uneven ground instead of
            // staying flat.
            BlockPos base = findSurface(level, BlockPos.containing(Vec3.atCenterOf(center).add(side.scale(lateral))).above(2), 7);
            for (int y = 1; y <= height; y++) {
                cells.put(base.above(y), wallState(power, lateral, y));
            }
        }
        // From tier 1, wings run back toward the caster from both wall ends, at ±width/2. At tier
        // 1 the ends are at ±3.5, and each wing is 3 deep and max(3, 5-1) = 4 tall.
        if (power >= 1) {
            int wing = 2 + power;
            for (int sign : new int[] {-1, 1}) {
                Vec3 anchor = Vec3.atCenterOf(center).add(side.scale(sign * width / 2.0));
                for (int depth = 1; depth <= wing; depth++) {
                    BlockPos base = findSurface(level, BlockPos.containing(anchor.subtract(flat.scale(depth))).above(2), 7);
                    for (int y = 1; y <= Math.max(3, height - 1); y++) {
                        cells.put(base.above(y), wallState(power, depth, y));
                    }
                }
            }
        }
        // The 300 here is the lifetime passed to the temporary terrain. The blades use 100 and the
        // ring uses 160.
        BlockBreakingSettings.runWithSource(
                BlockBreakingSettings.Category.TECHNIQUES,
                caster,
                () -> TemporaryTerrainEntity.place(level, cells, 300));
        // The wall area always gets charge 1, whatever the cast charge was. create may return
        // null, so the result is checked before spawning.
        MethodTechniqueAreaEntity wallArea = MethodTechniqueAreaEntity.create(
                level,
                caster,
                MethodTechniqueAreaEntity.Kind.XUANYUE_WALL,
                Vec3.atCenterOf(center.above()),
                flat,
                1f,
                power);
        if (wallArea != null) {
            level.addFreshEntity(wallArea);
        }
        Vec3 start = new Vec3(caster.getX(), center.getY() + 1.08, caster.getZ());
        Vec3 end = Vec3.atCenterOf(center).add(0, 0.58, 0);
        Vec3 route = end.subtract(start);
        // The trail runs from the caster to the wall centre with about 2.2 points per block and
        // never fewer than 8 steps. A 10-block route gives ceil(22) = 22 steps, so 23 points, and
        // every fourth point is metal.
        int steps = Math.max(8, (int) Math.ceil(route.length() * 2.2));
        for (int step = 0; step <= steps; step++) {
            Vec3 point = start.add(route.scale(step / (double) steps));
            level.sendParticles(step % 4 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get(),
                    point.x, point.y, point.z, 1, 0, 0.015, 0, 0);
        }
        SpellImpactParticles.shockRing(level, Vec3.atCenterOf(center), ModParticles.METHOD_QI_EARTH.get(), 0.7, 46, 0.22);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_DEEPSLATE.defaultBlockState()),
                center.getX() + 0.5,
                center.getY() + 1.0,
                center.getZ() + 0.5,
                70,
                width * 0.42,
                height * 0.42,
                0.45,
                0.12);
        level.sendParticles(ModParticles.METHOD_QI_METAL.get(), center.getX() + 0.5, center.getY() + height * 0.55,
                center.getZ() + 0.5, 35, width * 0.42, height * 0.40, 0.38, 0.035);
    }

    private static BlockState wallState(int power, int lateral, int y) {
        // When |lateral| + y is a multiple of 7, the cell becomes a gilded blackstone accent. For
        // example, lateral -3 with y 4 gives 7. Wing cells pass depth as lateral.
        if ((Math.abs(lateral) + y) % 7 == 0) {
            return Blocks.GILDED_BLACKSTONE.defaultBlockState();
        }
        return switch (power) {
            case 0 -> Blocks.STONE_BRICKS.defaultBlockState();
            case 1 -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case 2 -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            // Tiers above 2 all use obsidian.
            default -> Blocks.OBSIDIAN.defaultBlockState();
        };
    }

    private static void growMetalBlades(ServerLevel level, LivingEntity caster, Vec3 impactPosition, float chargePower) {
        Map<BlockPos, BlockState> blades = new LinkedHashMap<>();
        BlockPos center = BlockPos.containing(impactPosition);
        // At most 28 + 8·tier blades, so tier 3 gives 52. Blades rise from stone in an 11×9×11 box
        // around the impact.
        int maximum = 28 + realmPower(caster) * 8;
        for (BlockPos stone : BlockPos.betweenClosed(center.offset(-5, -4, -5), center.offset(5, 4, 5))) {
            // Once the cap is reached the loop keeps scanning but adds nothing more.
            if (blades.size() >= maximum || !isStone(level.getBlockState(stone))) {
                continue;
            }
            BlockPos bladeBase = stone.above();
            if (TemporaryTerrainEntity.canReplace(level, bladeBase)) {
                // betweenClosed reuses one mutable cursor, so the key is made immutable before it
                // is stored.
                blades.put(bladeBase.immutable(), Blocks.POINTED_DRIPSTONE.defaultBlockState());
            }
        }
        // With no usable stone nearby, blades form a checkerboard on the surface. The even-sum
        // cells of the 7×7 grid give 25 blades. Java's negative remainder is -1 for odd sums, so
        // those cells are skipped correctly. This fallback checks neither the cap nor canReplace.
        if (blades.isEmpty()) {
            BlockPos ground = findSurface(level, center.above(3), 10);
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    if ((x + z) % 2 == 0) {
                        blades.put(ground.offset(x, 1, z), Blocks.POINTED_DRIPSTONE.defaultBlockState());
                    }
                }
            }
        }
        BlockBreakingSettings.runWithSource(
                BlockBreakingSettings.Category.TECHNIQUES,
                caster,
                () -> TemporaryTerrainEntity.place(level, blades, 100));
        MethodTechniqueAreaEntity effect = MethodTechniqueAreaEntity.create(
                level,
                caster,
                MethodTechniqueAreaEntity.Kind.JINYAN_SPIKES,
                impactPosition,
                caster.getLookAngle(),
                chargePower,
                realmPower(caster));
        if (effect != null) {
            level.addFreshEntity(effect);
        }
        level.sendParticles(ModParticles.METHOD_QI_METAL.get(), impactPosition.x, impactPosition.y + 0.7,
                impactPosition.z, 55, 3.4, 1.0, 3.4, 0.15);
    }

    private static boolean isStone(BlockState state) {
        // The wall's block types count as stone here too, so a raised wall can seed blades.
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Blocks.STONE_BRICKS)
                || state.is(Blocks.DEEPSLATE_BRICKS)
                || state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.GILDED_BLACKSTONE);
    }

    private static void createGravityDomain(ServerLevel level, LivingEntity caster, Vec3 impactPosition, float chargePower) {
        BlockPos ground = findSurface(level, BlockPos.containing(impactPosition).above(3), 10);
        int power = realmPower(caster);
        MethodTechniqueAreaEntity effect = MethodTechniqueAreaEntity.create(
                level,
                caster,
                MethodTechniqueAreaEntity.Kind.SHANSUO_DOMAIN,
                Vec3.atCenterOf(ground.above()),
                caster.getLookAngle(),
                chargePower,
                power);
        if (effect != null) {
            level.addFreshEntity(effect);
        }
        Map<BlockPos, BlockState> ring = new LinkedHashMap<>();
        // The ring radius is 6 at tiers 0 and 1 and grows by 1.5 per tier above 1, reaching 9 at
        // tier 3.
        double radius = 6.0 + Math.max(0, power - 1) * 1.5;
        // 28 evenly spaced points, 7 of them gilded, each dropped onto its own surface. Points
        // that land on the same block collapse into one map entry.
        for (int index = 0; index < 28; index++) {
            double angle = Math.PI * 2 * index / 28.0;
            BlockPos column = findSurface(level, BlockPos.containing(Vec3.atCenterOf(ground)
                    .add(Math.cos(angle) * radius, 2.0, Math.sin(angle) * radius)), 7);
            ring.put(column.above(), index % 4 == 0
                    ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                    : Blocks.COBBLED_DEEPSLATE.defaultBlockState());
        }
        BlockBreakingSettings.runWithSource(
                BlockBreakingSettings.Category.TECHNIQUES,
                caster,
                () -> TemporaryTerrainEntity.place(level, ring, 160));
        SpellImpactParticles.shockRing(level, Vec3.atCenterOf(ground), ModParticles.METHOD_QI_EARTH.get(), 1.0, 54, 0.30);
    }

    private static void createBurial(ServerLevel level, LivingEntity caster, Vec3 impactPosition, float chargePower) {
        // The burial search starts higher and reaches wider, 4 up and 12 either way. It places no
        // blocks, only the area entity.
        BlockPos center = findSurface(level, BlockPos.containing(impactPosition).above(4), 12);
        MethodTechniqueAreaEntity effect = MethodTechniqueAreaEntity.create(
                level,
                caster,
                MethodTechniqueAreaEntity.Kind.WANFENG_BURIAL,
                Vec3.atCenterOf(center.above()),
                caster.getLookAngle(),
                chargePower,
                realmPower(caster));
        if (effect != null) {
            level.addFreshEntity(effect);
        }
    }

    private static int realmPower(LivingEntity caster) {
        // Tiers are tested from highest to lowest, so the first match wins and gives 3, 2, 1 or 0.
        if (XuanyueSuifengJue.isAtLeast(caster, "化神前期")) {
            return 3;
        }
        if (XuanyueSuifengJue.isAtLeast(caster, "元婴前期")) {
            return 2;
        }
        if (XuanyueSuifengJue.isAtLeast(caster, "金丹前期")) {
            return 1;
        }
        return 0;
    }

    private static BlockPos findSurface(ServerLevel level, BlockPos start, int maximumDrop) {
        // The scan runs from maximumDrop above the start down to maximumDrop below it, covering
        // 2·maximumDrop+1 blocks. It returns the topmost solid, fluid-free block with a sturdy top
        // face and a replaceable block above it.
        for (int offset = maximumDrop; offset >= -maximumDrop; offset--) {
            BlockPos candidate = start.offset(0, offset, 0);
            BlockState state = level.getBlockState(candidate);
            if (!state.isAir() && state.getFluidState().isEmpty()
                    && state.isFaceSturdy(level, candidate, Direction.UP)
                    && TemporaryTerrainEntity.canReplace(level, candidate.above())) {
                return candidate;
            }
        }
        // When nothing qualifies, the fallback is the block just below the start, and it is not
        // validated.
        return start.below();
    }

    private static void castingVfx(ServerLevel level, LivingEntity caster, String spellId) {
        Vec3 center = caster.getBoundingBox().getCenter();
        level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), center.x, center.y, center.z,
                14, 0.45, 0.7, 0.45, 0.04);
        level.sendParticles(ModParticles.METHOD_QI_METAL.get(), center.x, center.y, center.z,
                "wanfeng_yuezang".equals(spellId) ? 28 : 14, 0.52, 0.75, 0.52, 0.055);
    }
}
