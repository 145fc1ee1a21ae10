/*
 * Keeps a life-force reserve between 0 and 100 in the player's cultivation attachment and turns it
 * into healing, damage absorption, faster qi regeneration, cheaper wood spells, stronger healing
 * and plant growth. Each change to the reserve is read with ModAttachments.getData and written
 * back with setData. tick drives the cycle. While the method is active it gathers environmental
 * gain every 40 ticks, spends reserve on healing and bonemeals nearby plants. While the method is
 * inactive the reserve drains instead. Other systems call absorbWithLifeForce and the multiplier
 * getters, whose bonuses step up at reserves of 60 and 80.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ChangqingJue {
    public static final float MAX_LIFE_FORCE = 100.0F;
    /**
     * At 60 or more the smaller bonus tier, periodic top-up healing and plant growth apply; at 80
     * or more the larger tier and an extra heal every 60 ticks apply.
     */
    public static final float FLOURISHING_THRESHOLD = 60.0F;
    public static final float EVERGREEN_BREATH_THRESHOLD = 80.0F;

    private static final int ENVIRONMENT_SCAN_INTERVAL = 40;
    /**
     * Persistent-data key holding the game time before which the lethal-hit save cannot fire
     * again; 3600 ticks is three minutes at 20 ticks per second.
     */
    private static final String REVIVAL_COOLDOWN_UNTIL = "ChangqingRevivalCooldownUntil";
    private static final int REVIVAL_COOLDOWN_TICKS = 3600;
    private static final float REVIVAL_LIFE_COST = 35.0F;

    private ChangqingJue() {
    }

    /**
     * Players are judged by their active method. Mobs are judged by NpcProfile.methodId for their
     * archetype, with "fanren" for any mob that is not a CultivationNpc. Any other entity is
     * false.
     */
    public static boolean hasMethod(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationMethods.isChangqingJue(
                ModAttachments.getData(player).activeCultivationMethod()
            );
        }
        if (entity instanceof PathfinderMob mob) {
            String archetype = mob instanceof CultivationNpc npc ? npc.npcArchetype() : "fanren";
            return CultivationMethods.isChangqingJue(NpcProfile.methodId(mob, archetype));
        }
        return false;
    }

    public static float lifeForce(ServerPlayer player) {
        return CultivationMethods.changqingLifeForce(ModAttachments.getData(player));
    }

    /**
     * Only positive amounts for holders of the method count, and the total is clamped to 100. A
     * write is skipped when the clamped change is under 0.005; for example, a reserve of 99.998
     * plus 1 clamps to 100, a change of 0.002, so nothing is written.
     */
    public static void addLifeForce(ServerPlayer player, float amount) {
        if (amount <= 0.0F || !hasMethod(player)) {
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float current = CultivationMethods.changqingLifeForce(data);
        float next = Mth.clamp(current + amount, 0.0F, MAX_LIFE_FORCE);
        if (Math.abs(next - current) >= 0.005F) {
            ModAttachments.setData(player, CultivationMethods.withChangqingLifeForce(data, next));
        }
    }

    /**
     * Takes no more than is stored and returns the amount actually taken, so callers scale effects
     * by the return value. With a reserve of 5 and a request of 12 it returns 5 and leaves 0.
     * Unlike addLifeForce it does not check hasMethod.
     */
    public static float consumeLifeForce(ServerPlayer player, float requested) {
        if (requested <= 0.0F) {
            return 0.0F;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float current = CultivationMethods.changqingLifeForce(data);
        float spent = Math.min(current, requested);
        if (spent > 0.0F) {
            ModAttachments.setData(
                player,
                CultivationMethods.withChangqingLifeForce(data, current - spent)
            );
        }
        return spent;
    }

    public static void tick(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Without the method, a positive reserve decays by 0.25 on every 40th tick and nothing
        // else runs.
        if (!CultivationMethods.isChangqingJue(data.activeCultivationMethod())) {
            if (player.tickCount % ENVIRONMENT_SCAN_INTERVAL == 0
                && CultivationMethods.changqingLifeForce(data) > 0.0F) {
                ModAttachments.setData(
                    player,
                    CultivationMethods.withChangqingLifeForce(
                        data,
                        CultivationMethods.changqingLifeForce(data) - 0.25F
                    )
                );
            }
            return;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        if (player.tickCount % ENVIRONMENT_SCAN_INTERVAL == 0) {
            float gathered = environmentalGain(player, level);
            addLifeForce(player, gathered);
        }

        float reserve = lifeForce(player);
        // The divisor is at least 1, so a zero max health cannot divide by zero.
        float healthRatio = player.getHealth() / Math.max(1.0F, player.getMaxHealth());
        // Emergency healing runs once per second below 40% health. It spends 2.5 below 20%, 1.5
        // below 30% and 0.75 otherwise. Because 40 is a multiple of 20, on low-health scan ticks
        // the emergency branch runs and the top-up heal is skipped.
        if (player.tickCount % 20 == 0 && healthRatio < 0.40F && reserve > 0.0F) {
            float spend = healthRatio < 0.20F ? 2.5F : healthRatio < 0.30F ? 1.5F : 0.75F;
            healFromReserve(player, spend, 0.0045F);
        } else if (player.tickCount % ENVIRONMENT_SCAN_INTERVAL == 0
            && reserve >= FLOURISHING_THRESHOLD
            && player.getHealth() < player.getMaxHealth()) {
            healFromReserve(player, 0.45F, 0.0035F);
        }
        // The reserve is read again because the heals above may already have spent some of it; on
        // ticks divisible by 120 this heal can stack with the other two.
        if (player.tickCount % 60 == 0
            && lifeForce(player) >= EVERGREEN_BREATH_THRESHOLD
            && player.getHealth() < player.getMaxHealth()) {
            healFromReserve(player, 1.25F, 0.005F);
        }
        if (player.tickCount % 200 == 0 && lifeForce(player) >= FLOURISHING_THRESHOLD) {
            spreadVegetation(level, player);
        }
    }

    /**
     * Returns the damage that should actually be applied. It acts only when the hit would leave
     * less than 35% of max health. With max 20, health 10 and damage 8: the threshold is 7 and
     * projected health is 2. hpPerLife is max(1, 0.1) = 1, so it requests 5 life force; if 5 is
     * spent, 3 damage remains.
     */
    public static float absorbWithLifeForce(ServerPlayer player, float incomingDamage) {
        if (incomingDamage <= 0.0F || !hasMethod(player) || lifeForce(player) <= 0.0F) {
            return incomingDamage;
        }

        float thresholdHealth = player.getMaxHealth() * 0.35F;
        float projectedHealth = player.getHealth() - incomingDamage;
        if (projectedHealth >= thresholdHealth) {
            return incomingDamage;
        }

        // Below 200 max health each point of life force blocks exactly 1 health; one hit spends at
        // most 12 points on absorption.
        float hpPerLife = Math.max(1.0F, player.getMaxHealth() * 0.005F);
        float pressure = thresholdHealth - projectedHealth;
        float requestedLife = Math.min(12.0F, pressure / hpPerLife);
        float spent = consumeLifeForce(player, requestedLife);
        float remaining = Math.max(0.0F, incomingDamage - spent * hpPerLife);

        // Lethal hit: spend a large chunk of life force to cancel it, then go on cooldown
        if (remaining >= player.getHealth()
            && lifeForce(player) >= REVIVAL_LIFE_COST
            && player.level().getGameTime() >= player.getPersistentData().getLong(REVIVAL_COOLDOWN_UNTIL)) {
            // The save is checked after the absorption spend, so 35 must still remain once that
            // spend is taken. A missing key reads as 0, so the first save is always off cooldown.
            // The save heals 12% of max health, at least 1, and cancels all damage.
            consumeLifeForce(player, REVIVAL_LIFE_COST);
            player.getPersistentData().putLong(
                REVIVAL_COOLDOWN_UNTIL,
                player.level().getGameTime() + REVIVAL_COOLDOWN_TICKS
            );
            float recovery = Math.max(1.0F, player.getMaxHealth() * 0.12F);
            player.heal(recovery);
            player.displayClientMessage(
                Component.translatable("message.immortal_cultivation_mod.kumu_fengchun"),
                true
            );
            return 0.0F;
        }
        return remaining;
    }

    /**
     * Results are rounded with a floor of 1, so 4 becomes 5 at the 1.25 tier, while 1 times 1.12
     * rounds back to 1.
     */
    public static int adjustQiRegen(ServerPlayer player, int amount) {
        if (amount <= 0 || !hasMethod(player)) {
            return amount;
        }
        float reserve = lifeForce(player);
        if (reserve >= EVERGREEN_BREATH_THRESHOLD) {
            return Math.max(1, Math.round(amount * 1.25F));
        }
        return reserve >= FLOURISHING_THRESHOLD ? Math.max(1, Math.round(amount * 1.12F)) : amount;
    }

    public static float woodQiCostMultiplier(ServerPlayer player) {
        if (!hasMethod(player)) {
            return 1.0F;
        }
        float reserve = lifeForce(player);
        // A cost multiplier below 1 lowers wood qi costs: 0.85 at 80 or more, 0.90 at 60 or more.
        return reserve >= EVERGREEN_BREATH_THRESHOLD ? 0.85F
            : reserve >= FLOURISHING_THRESHOLD ? 0.90F : 1.0F;
    }

    public static float healingMultiplier(LivingEntity caster) {
        if (!(caster instanceof ServerPlayer player) || !hasMethod(player)) {
            return 1.0F;
        }
        float reserve = lifeForce(player);
        return reserve >= EVERGREEN_BREATH_THRESHOLD ? 1.30F
            : reserve >= FLOURISHING_THRESHOLD ? 1.15F : 1.0F;
    }

    /**
     * Healing someone else yields restored/35 life force, clamped to 0.25..4. Restoring 7 health
     * gives 0.2, raised to 0.25; restoring 140 or more gives 4. Self-healing yields nothing.
     */
    public static void onHealingOther(LivingEntity caster, LivingEntity target, float restoredHealth) {
        if (!(caster instanceof ServerPlayer player)
            || target == caster
            || restoredHealth <= 0.0F
            || !hasMethod(player)) {
            return;
        }
        addLifeForce(player, Mth.clamp(restoredHealth / 35.0F, 0.25F, 4.0F));
    }

    public static void nourishFromGrowthField(ServerPlayer player, float amount) {
        if (hasMethod(player)) {
            addLifeForce(player, amount);
        }
    }

    /**
     * Scans a 15x6x15 box around the player and keeps only blocks within squared distance 64 of
     * the player's block. Gain is 0.08 + terrain*0.025 (terrain capped at 65) + 0.12 per
     * non-undead living entity (capped at 1.2) + ambient qi/35 (capped at 2). For example, terrain
     * 40, three mobs and ambient 70 give 0.08+1.0+0.36+2.0 = 3.44.
     */
    private static float environmentalGain(ServerPlayer player, ServerLevel level) {
        BlockPos center = player.blockPosition();
        float terrain = 0.0F;
        // Being on fire counts as four sources. Any fire source cuts the gain to 55%, and five or
        // more cut it to 25%, so a burning player beside one lava block gets 25%.
        int fireSources = player.isOnFire() ? 4 : 0;
        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-7, -2, -7),
            center.offset(7, 3, 7)
        )) {
            if (pos.distSqr(center) > 64.0D) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            if (state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.LAVA)
                || state.is(Blocks.MAGMA_BLOCK)) {
                fireSources++;
            }
            terrain += lifeValue(state);
        }
        terrain = Math.min(65.0F, terrain);

        AABB livingBounds = player.getBoundingBox().inflate(8.0D, 4.0D, 8.0D);
        int living = level.getEntitiesOfClass(
            LivingEntity.class,
            livingBounds,
            entity -> entity != player && entity.isAlive() && !entity.getType().is(EntityTypeTags.UNDEAD)
        ).size();
        float livingGain = Math.min(1.2F, living * 0.12F);

        // Negative ambient qi is treated as zero.
        float ambientGain = Math.min(2.0F, Math.max(0, ServerEvents.ambientQiValue(player)) / 35.0F);
        float gain = 0.08F + terrain * 0.025F + livingGain + ambientGain;
        if (fireSources > 0) {
            gain *= fireSources >= 5 ? 0.25F : 0.55F;
        }
        return gain;
    }

    /**
     * Checks run in order and the first match wins, so the mod's own plants are valued before the
     * vanilla tags that might also match them.
     */
    private static float lifeValue(BlockState state) {
        if (state.is(ModBlocks.LINGMU.get())) {
            return 2.0F;
        }
        if (state.is(ModBlocks.LINGMU_LEAVES.get())) {
            return 0.65F;
        }
        if (state.is(ModBlocks.LINGMU_LOG.get())) {
            return 0.40F;
        }
        if (state.is(ModBlocks.QINGLING_GRASS.get())
            || state.is(ModBlocks.CHIYAN_FLOWER.get())
            || state.is(ModBlocks.NINGLU_ZHI.get())
            || state.is(ModBlocks.XUANBING_LOTUS.get())
            || state.is(ModBlocks.ZIYUN_VINE.get())
            || state.is(ModBlocks.SHIHUN_GRASS.get())
            || state.is(ModBlocks.JIUYE_XIANLAN.get())) {
            return 1.25F;
        }
        if (state.is(BlockTags.FLOWERS)) {
            return 0.55F;
        }
        if (state.is(BlockTags.SAPLINGS)) {
            return 0.50F;
        }
        if (state.is(BlockTags.LEAVES)) {
            return 0.16F;
        }
        if (state.is(BlockTags.LOGS)) {
            return 0.10F;
        }
        // Catches crops outside the CROPS tag by block class.
        if (state.is(BlockTags.CROPS) || state.getBlock() instanceof CropBlock) {
            return 0.28F;
        }
        if (state.is(Blocks.SHORT_GRASS)
            || state.is(Blocks.TALL_GRASS)
            || state.is(Blocks.FERN)
            || state.is(Blocks.LARGE_FERN)) {
            return 0.22F;
        }
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MOSS_BLOCK)) {
            return 0.035F;
        }
        return 0.0F;
    }

    /**
     * Converts reserve into health at maxHealthPerLife of max health per point, with at least 0.5
     * per point. The request is capped to what the missing health needs. With max 20 at rate
     * 0.0045, a point is worth 0.5; if 1 health is missing, a 2.5 request spends only 2 and heals
     * 1.
     */
    private static void healFromReserve(
        ServerPlayer player,
        float requestedLife,
        float maxHealthPerLife
    ) {
        float missing = player.getMaxHealth() - player.getHealth();
        if (missing <= 0.0F) {
            return;
        }
        float hpPerLife = Math.max(0.5F, player.getMaxHealth() * maxHealthPerLife);
        float needed = Math.min(requestedLife, missing / hpPerLife);
        float spent = consumeLifeForce(player, needed);
        if (spent <= 0.0F) {
            return;
        }
        player.heal(Math.min(missing, spent * hpPerLife));
    }

    /**
     * Tries up to 18 random spots in a 13x5x13 box around the player and stops after 3 successes.
     * Each spot must be a valid bonemeal target and pass the block's own success roll.
     */
    private static void spreadVegetation(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.blockPosition();
        int grown = 0;
        for (int attempt = 0; attempt < 18 && grown < 3; attempt++) {
            BlockPos pos = center.offset(
                level.random.nextInt(13) - 6,
                level.random.nextInt(5) - 2,
                level.random.nextInt(13) - 6
            );
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof BonemealableBlock growable
                && growable.isValidBonemealTarget(level, pos, state)
                && growable.isBonemealSuccess(level, level.random, pos, state)) {
                growable.performBonemeal(level, level.random, pos, state);
                level.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    pos.getX() + 0.5D,
                    pos.getY() + 0.7D,
                    pos.getZ() + 0.5D,
                    6,
                    0.25D,
                    0.25D,
                    0.25D,
                    0.02D
                );
                grown++;
            }
        }
    }
}
