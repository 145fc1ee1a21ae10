package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 威压: a cultivator's realm pressure. A sphere whose radius grows with every stage (12 blocks at
 * the first stage, 64 at the last) suppresses every creature of a lower stage inside it. Held
 * pressure costs 2% of maximum Qi a second; timed pressure (from talismans) is free.
 */
public final class Weiya {
    private static final String ACTIVE = "icmWeiyaActive";
    /** Game time a timed pressure ends; absent for held pressure. */
    private static final String UNTIL = "icmWeiyaUntil";
    private static final double MIN_RADIUS = 12.0;
    private static final double MAX_RADIUS = 64.0;
    /**
     * The effect lasts 40 ticks and is renewed every 20-tick pulse, so suppression does not lapse
     * between pulses.
     */
    private static final int SUPPRESS_TICKS = 40;

    private Weiya() {}

    public static double radius(String level) {
        return radiusForStage(CultivationLevels.getStageIndex(level));
    }

    /** 0 for mortals; stage 1 reaches 12 blocks, each stage adds 2, capped at 64. */
    public static double radiusForStage(int stage) {
        if (stage <= 0) return 0.0;
        // Stage 5 gives 12 + 8 = 20 blocks, and stage 27 reaches the 64 cap. Clamping the stage at
        // 1,000 keeps the arithmetic bounded.
        return Math.min(MAX_RADIUS, MIN_RADIUS + (Math.min(stage, 1_000) - 1) * 2.0);
    }

    public static int qiCostPerSecond(ModAttachments.CultivationData data) {
        int maxQi = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi();
        // At least 1. A max Qi of 1,000 costs 20 a second, and 30 costs ceil(0.6) = 1.
        return Math.max(1, (int) Math.ceil(maxQi * 0.02));
    }

    /** True distance, not a box: corners of the bounding box lie outside. */
    public static boolean contains(Vec3 center, double radius, Vec3 point) {
        return radius > 0.0 && center.distanceToSqr(point) <= radius * radius;
    }

    /**
     * Height of the pressure dome over column (x, z), where rain stops; negative infinity
     * outside the field or for a field without radius.
     */
    public static double rainCeiling(Vec3 center, double radius, double x, double z) {
        double dx = x - center.x;
        double dz = z - center.z;
        double horizontal = dx * dx + dz * dz;
        if (radius <= 0.0 || horizontal > radius * radius) return Double.NEGATIVE_INFINITY;
        // Example: radius 10 and a horizontal offset of 6 put the dome at center.y + 8.
        return center.y + Math.sqrt(radius * radius - horizontal);
    }

    /** Suppresses every lower-stage creature inside the sphere of the given realm around the block. */
    public static void applyAmbientPressure(ServerLevel level, BlockPos origin, String realm) {
        applyPressure(level, Vec3.atBottomCenterOf(origin), realm, null);
    }

    public static void toggle(Player player) {
        if (player.getPersistentData().getBoolean(ACTIVE)) {
            clear(player);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Mortals cannot raise pressure, and the first second is paid before it turns on.
        if (radius(data.cultivationLevel()) <= 0.0
                || !ServerEvents.spendSustainedQiOrBlood(player, data, qiCostPerSecond(data))) return;
        player.getPersistentData().putBoolean(ACTIVE, true);
        // A missing UNTIL marks held pressure, which tick charges for.
        player.getPersistentData().remove(UNTIL);
        refresh(player);
    }

    public static void activateTimed(Player player, int ticks) {
        if (radius(ModAttachments.getData(player).cultivationLevel()) <= 0.0) return;
        player.getPersistentData().putBoolean(ACTIVE, true);
        // This replaces any end time and turns held pressure into free timed pressure.
        player.getPersistentData().putLong(UNTIL, player.level().getGameTime() + ticks);
        refresh(player);
    }

    public static void clear(Player player) {
        player.getPersistentData().remove(ACTIVE);
        player.getPersistentData().remove(UNTIL);
        player.removeEffect(ModEffects.WEIYA);
    }

    /** Per tick: ends expired or unpaid pressure, charges held pressure once a second and presses down. */
    public static void tick(Player player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.getBoolean(ACTIVE)) return;
        boolean timed = tag.contains(UNTIL);
        // Death or a reached end time ends the pressure before anything is charged.
        if (!player.isAlive() || timed && player.level().getGameTime() >= tag.getLong(UNTIL)) {
            clear(player);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Charging and pressing happen once a second, but refresh runs every tick.
        if (player.tickCount % 20 == 0) {
            if (!timed && !ServerEvents.spendSustainedQiOrBlood(player, data, qiCostPerSecond(data))) {
                clear(player);
                return;
            }
            if (player.level() instanceof ServerLevel level) {
                applyPressure(level, player.position(), data.cultivationLevel(), player);
            }
        }
        refresh(player);
    }

    /** The effect's amplifier carries the stage so clients draw the same radius. */
    private static void refresh(Player player) {
        int stage = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        // The amplifier is at least 1, so the client draws a radius even for stage 0.
        player.addEffect(new MobEffectInstance(ModEffects.WEIYA, 40, Math.max(1, stage), false, false, true));
    }

    private static void applyPressure(ServerLevel level, Vec3 center, String realm, LivingEntity source) {
        double radius = radius(realm);
        int stage = CultivationLevels.getStageIndex(realm);
        if (radius <= 0.0) return;
        // The box query is coarse. The predicate trims it to the sphere and leaves out the source.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                entity -> entity != source && entity.isAlive() && contains(center, radius, entity.position()))) {
            int targetStage = CultivationLevels.getStageIndex(levelOf(target));
            // Equal or higher stages are unaffected, and so are creative and spectator players.
            if (targetStage >= stage || target instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            // Amplifier 0..2 grows with the realm gap; the client turns it into 1/3, 2/3 or full weight.
            int gap = CultivationLevels.getRealmIndex(realm) - Math.max(0, CultivationLevels.getRealmIndex(levelOf(target)));
            // A gap of 1 or less gives 0, a gap of 2 gives 1, and 3 or more gives 2. A target
            // realm index below 0 counts as 0.
            target.addEffect(new MobEffectInstance(ModEffects.WEIYA_SUPPRESSED, SUPPRESS_TICKS,
                    Math.max(0, Math.min(2, gap - 1)), false, true, true), source);
        }
    }

    private static String levelOf(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return ModAttachments.getData(player).cultivationLevel();
        // Players read their attachment, cultivation NPCs their profile, and undead their rank.
        // Everything else is mortal.
        if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            return NpcProfile.realm(mob, npc.npcArchetype());
        }
        if (UndeadControl.hasUndeadPowers(entity)) return UndeadControl.levelFor(entity);
        return "凡人";
    }
}
