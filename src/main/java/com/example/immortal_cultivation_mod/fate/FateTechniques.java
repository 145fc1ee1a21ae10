/*
 * Implements five Luck techniques, keyed by string id, that a server player casts by spending Qi.
 * start refuses while a "Channel" entry exists or the id's cooldown deadline is in the future.
 * Sight, blessing and ward resolve at once; theft and avoid store a channel that tick advances
 * each tick until it completes or fail clears it. Large damage and logout call fail. Timed effects
 * are game-time deadlines in the same LuckSystem tag, so tick must run every tick to expire the
 * blessing bonus and draw particles.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateTechniques {
    public static final String THEFT = "jietian_duoyun_shu";
    public static final String AVOID = "bijie_shu";
    public static final String SIGHT = "guanyun_shu";
    public static final String BLESSING = "yinfu_shu";
    public static final String MISFORTUNE_WARD = "bihuo_jue";

    /**
     * Durations and cooldowns are in ticks, e.g. 20 * 60 = 1200 ticks, one minute at 20 ticks per
     * second.
     */
    private static final int BLESSING_QI = 35;
    private static final int BLESSING_LUCK = 3;
    private static final int BLESSING_DURATION = 20 * 60;
    private static final int BLESSING_COOLDOWN = 20 * 30;
    private static final int MISFORTUNE_WARD_QI = 60;
    private static final int MISFORTUNE_WARD_DURATION = 20 * 45;
    private static final int MISFORTUNE_WARD_COOLDOWN = 20 * 45;
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.65f, 0.45f, 0.12f), 0.7f);
    private static final DustParticleOptions PALE_GOLD = new DustParticleOptions(new Vector3f(0.88f, 0.80f, 0.48f), 0.65f);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.50f, 0.02f, 0.02f), 0.8f);

    private FateTechniques() {
    }

    /**
     * A null id returns false, because equals is called on the constants.
     */
    public static boolean isTechnique(String id) {
        return THEFT.equals(id) || AVOID.equals(id) || SIGHT.equals(id)
                || BLESSING.equals(id) || MISFORTUNE_WARD.equals(id);
    }

    /**
     * Returns the entity with Luck whose box, inflated by 0.25, is hit nearest along the eye ray
     * of the given length and is in line of sight, or null. distance starts at range squared, so
     * hits past the range are rejected, and each accepted hit shrinks it so the closest one wins.
     */
    public static LivingEntity lookedAt(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(range));
        LivingEntity best = null;
        double distance = range * range;
        // The search box is the player's box stretched along the look vector and grown by 1, so
        // only entities near the ray are clip-tested.
        for (LivingEntity candidate : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(player.getLookAngle().scale(range)).inflate(1),
                entity -> entity != player && entity.isAlive() && LuckSystem.hasLuck(entity))) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.25).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < distance && player.hasLineOfSight(candidate)) {
                best = candidate;
                distance = start.distanceToSqr(hit.get());
            }
        }
        return best;
    }

    public static boolean start(ServerPlayer player, String id) {
        CompoundTag tag = LuckSystem.data(player);
        long now = player.serverLevel().getGameTime();
        // Only one channel may run at a time. A missing cooldown key reads as 0, so the first use
        // passes.
        if (tag.contains("Channel") || now < tag.getLong("Cooldown_" + id)) {
            return false;
        }
        ModAttachments.CultivationData stats = ModAttachments.getData(player);
        // Realms are compared by their maxQi, so the caster's level must allow at least the
        // required level's Qi. Sight has no requirement.
        String requirement = THEFT.equals(id) ? "金丹后期" : AVOID.equals(id) ? "筑基后期"
                : BLESSING.equals(id) ? "练气中期" : "";
        if (MISFORTUNE_WARD.equals(id)) requirement = "练气后期";
        if (!requirement.isEmpty() && CultivationLevels.getLevelDef(stats.cultivationLevel()).maxQi() < CultivationLevels.getLevelDef(requirement).maxQi()) {
            return false;
        }
        // Only theft and sight pick a target, at most 8 blocks ahead.
        LivingEntity target = THEFT.equals(id) || SIGHT.equals(id) ? lookedAt(player, 8) : null;
        if (SIGHT.equals(id)) {
            if (stats.qi() < 100) {
                return false;
            }
            ModAttachments.setData(player, stats.withQi(stats.qi() - 100));
            // With nothing in view, sight inspects the caster.
            LuckSystem.inspect(player, target == null ? player : target, true);
            cooldown(player, id, 100);
            ServerEvents.syncPlayerData(player);
            return true;
        }
        if (BLESSING.equals(id)) return castBlessing(player, stats, tag, now);
        if (MISFORTUNE_WARD.equals(id)) return castMisfortuneWard(player, stats, tag, now);
        if (THEFT.equals(id) && !validTarget(player, target)) {
            return false;
        }

        // Theft needs 1800 Qi on hand but takes only 900 now; tick re-checks and takes the other
        // 900 when it completes. Avoid takes its full 500 up front.
        int fullCost = THEFT.equals(id) ? 1800 : 500;
        if (stats.qi() < fullCost) {
            return false;
        }

        ModAttachments.setData(player, stats.withQi(stats.qi() - (THEFT.equals(id) ? 900 : 500)));
        CompoundTag channel = new CompoundTag();
        channel.putString("Id", id);
        channel.putLong("Start", now);
        // Stored so tick can fail the channel if the player changes dimension.
        channel.putString("Dimension", player.level().dimension().location().toString());
        if (target != null) {
            channel.putUUID("Target", target.getUUID());
        }
        tag.put("Channel", channel);
        DebugEyeDiagnostics.note(player, "action", id, "channel started; upfront Qi paid");
        ServerEvents.syncPlayerData(player);
        return true;
    }

    private static boolean castBlessing(ServerPlayer player, ModAttachments.CultivationData stats,
                                        CompoundTag tag, long now) {
        if (stats.qi() < BLESSING_QI) {
            return false;
        }
        // Recasting while active only refreshes the deadline and keeps the stored bonus, so Luck
        // is not raised twice.
        boolean alreadyActive = tag.getLong("BlessingUntil") > now;
        int appliedBonus = alreadyActive ? Math.max(0, tag.getInt("BlessingBonus")) : 0;
        ModAttachments.setData(player, stats.withQi(stats.qi() - BLESSING_QI));
        if (!alreadyActive) {
            int currentLuck = LuckSystem.luck(player);
            // The bonus is capped so Luck stays within 100: at Luck 99, min(3, 1) gives +1. It is
            // stored so expiry removes exactly what was added.
            appliedBonus = Math.max(0, Math.min(BLESSING_LUCK, 100 - currentLuck));
            if (appliedBonus > 0) {
                LuckSystem.change(player, appliedBonus);
            }
            tag.putInt("BlessingBonus", appliedBonus);
        }
        tag.putLong("BlessingUntil", now + BLESSING_DURATION);
        cooldown(player, BLESSING, BLESSING_COOLDOWN);
        DebugEyeDiagnostics.note(player, "action", BLESSING,
                alreadyActive ? "duration refreshed; Luck bonus remains +" + appliedBonus
                        : "Luck +" + appliedBonus + " for " + BLESSING_DURATION + " ticks");
        ring(player, GOLD, 0.9, now * 0.03);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    private static boolean castMisfortuneWard(ServerPlayer player, ModAttachments.CultivationData stats,
                                              CompoundTag tag, long now) {
        if (stats.qi() < MISFORTUNE_WARD_QI) {
            return false;
        }
        ModAttachments.setData(player, stats.withQi(stats.qi() - MISFORTUNE_WARD_QI));
        tag.putLong("MisfortuneWardUntil", now + MISFORTUNE_WARD_DURATION);
        cooldown(player, MISFORTUNE_WARD, MISFORTUNE_WARD_COOLDOWN);
        DebugEyeDiagnostics.note(player, "action", MISFORTUNE_WARD,
                "negative Luck-event chance x0.75 for " + MISFORTUNE_WARD_DURATION + " ticks");
        ring(player, PALE_GOLD, 0.9, -now * 0.025);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * 64 is 8 blocks squared. theftAmount must be positive, which rejects a caster with Luck 95 or
     * more and a target with Luck 26 or less.
     */
    private static boolean validTarget(ServerPlayer caster, LivingEntity target) {
        return target != null
                && target.isAlive()
                && caster.distanceToSqr(target) <= 64
                && (target instanceof Player || target instanceof CultivationNpc || LuckSystem.boss(target))
                && !target.getTags().contains("icm_no_fortune_theft")
                && !LuckSystem.scarred(target)
                && (!(target instanceof Player p) || !p.isCreative() && !p.isSpectator())
                && LuckRules.theftAmount(LuckSystem.luck(caster), LuckSystem.luck(target), LuckSystem.boss(target)) > 0;
    }

    /**
     * Expiry runs first, so a lapsed blessing is removed before the interval rings are drawn and
     * the channel is advanced.
     */
    public static void tick(ServerPlayer player) {
        CompoundTag tag = LuckSystem.data(player);
        long now = player.serverLevel().getGameTime();
        expireBlessingIfNeeded(player, now);
        if (tag.getLong("AvoidUntil") > now && player.tickCount % 12 == 0) {
            ring(player, GOLD, 0.8, now * 0.02);
        }
        if (tag.getLong("BlessingUntil") > now && player.tickCount % 15 == 0) {
            ring(player, GOLD, 0.72, now * 0.025);
        }
        if (tag.getLong("MisfortuneWardUntil") > now && player.tickCount % 15 == 0) {
            ring(player, PALE_GOLD, 0.82, -now * 0.02);
        }
        if (!tag.contains("Channel")) {
            return;
        }
        CompoundTag channel = tag.getCompound("Channel");
        String id = channel.getString("Id");
        long age = now - channel.getLong("Start");
        // The target is looked up by UUID each tick. It is null if it is not found or not living,
        // and validTarget then fails a theft channel.
        LivingEntity target = channel.hasUUID("Target") && player.serverLevel().getEntity(channel.getUUID("Target")) instanceof LivingEntity living
                ? living : null;
        // Avoid has no target, so it fails only on death, spectator mode or a dimension change.
        if (!player.isAlive() || player.isSpectator()
                || !player.level().dimension().location().toString().equals(channel.getString("Dimension"))
                || THEFT.equals(id) && (!validTarget(player, target) || player.distanceToSqr(target) > 64)) {
            fail(player);
            return;
        }

        // Visuals are drawn every 4 ticks. For theft, the cloud over the target appears from age
        // 40 and the thread back to the caster from age 60.
        if (age % 4 == 0) {
            ring(player, THEFT.equals(id) ? GOLD : new DustParticleOptions(new Vector3f(0.72f, 0.72f, 0.64f), 0.7f), 1.2,
                    -age * 0.04);
            if (target != null && age >= 40) {
                Vec3 cloud = target.position().add(0, target.getBbHeight() + 0.5, 0);
                player.serverLevel().sendParticles(GOLD, cloud.x, cloud.y, cloud.z, 12, 0.4, 0.1, 0.4, 0.02);
                if (age >= 60) {
                    thread(player, cloud, player.position().add(0, 1, 0), GOLD);
                }
            } else if (AVOID.equals(id)) {
                Vec3 origin = player.position().add(2, 1, 0);
                thread(player, origin, player.position().add(0.5, 1.5, 1.5), RED);
            }
        }

        // Theft completes at 120 ticks and the other channel at 30. Only theft and avoid reach
        // this point, since the other techniques return early in start.
        if (age < (THEFT.equals(id) ? 120 : 30)) {
            return;
        }
        if (THEFT.equals(id)) {
            // The amount is recomputed here because either Luck may have changed during the
            // channel.
            int before = LuckSystem.luck(target);
            int amount = LuckRules.theftAmount(LuckSystem.luck(player), before, LuckSystem.boss(target));
            ModAttachments.CultivationData stats = ModAttachments.getData(player);
            // The second half of theft's Qi must still be available; otherwise the channel fails
            // and the first 900 is not returned.
            if (amount <= 0 || stats.qi() < 900) {
                fail(player);
                return;
            }
            ModAttachments.setData(player, stats.withQi(stats.qi() - 900));
            LuckSystem.change(target, -amount);
            LuckSystem.change(player, amount);
            LuckSystem.addKarma(player, LuckRules.theftKarma(amount, before));
            DebugEyeDiagnostics.note(player, "action", id, "transferred " + amount + " Luck; added "
                    + LuckRules.theftKarma(amount, before) + " Karma");
            // 20L keeps the arithmetic in long. The scar lasts 168000 ticks. Next drift comes
            // 48000 ticks ahead if the target's Luck is now below 50, otherwise 24000.
            LuckSystem.data(target).putLong("ScarUntil", now + 20L * 60 * 20 * 7);
            LuckSystem.data(target).putLong("NextDrift", now + 20L * 60 * 20 * (LuckSystem.luck(target) < 50 ? 2 : 1));
            player.serverLevel().sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 1, target.getZ(),
                    40, 0.7, 1, 0.2, 0.15);
            ring(player, GOLD, 1.7, -age * 0.06);
            if (before >= 90) {
                thread(player, player.position().add(-5, 12, 0), player.position().add(5, 14, 1), RED);
            }
            cooldown(player, id, 20 * 60 * 5);
        } else {
            // Avoidance lasts 2400 ticks, and the success cooldown is 4800 ticks.
            tag.putLong("AvoidUntil", now + 20 * 120);
            DebugEyeDiagnostics.note(player, "action", id, "avoidance active for " + (20 * 120) + " ticks");
            cooldown(player, id, 20 * 60 * 4);
        }
        // Only a completed channel reaches here. Every other exit leaves the removal to fail.
        tag.remove("Channel");
        ServerEvents.syncPlayerData(player);
    }

    private static void expireBlessingIfNeeded(ServerPlayer player, long now) {
        CompoundTag tag = LuckSystem.data(player);
        long until = tag.getLong("BlessingUntil");
        // A missing key reads 0, so no blessing means nothing to undo. Returns while the blessing
        // is still running.
        if (until <= 0 || until > now) {
            return;
        }
        int appliedBonus = Math.max(0, tag.getInt("BlessingBonus"));
        tag.remove("BlessingUntil");
        tag.remove("BlessingBonus");
        if (appliedBonus > 0) {
            LuckSystem.change(player, -appliedBonus);
        }
        DebugEyeDiagnostics.note(player, "action", BLESSING,
                "temporary Luck bonus expired; removed " + appliedBonus);
        ServerEvents.syncPlayerData(player);
    }

    public static boolean hasBlessing(ServerPlayer player) {
        return LuckSystem.data(player).getLong("BlessingUntil") > player.serverLevel().getGameTime();
    }

    public static boolean hasMisfortuneWard(ServerPlayer player) {
        return LuckSystem.data(player).getLong("MisfortuneWardUntil") > player.serverLevel().getGameTime();
    }

    /**
     * While the ward is active, the chance is scaled by 0.75: 0.40 becomes 0.30.
     */
    public static double applyMisfortuneWard(ServerPlayer player, double baseChance) {
        return hasMisfortuneWard(player) ? LuckRules.misfortuneWardChance(baseChance) : baseChance;
    }

    /**
     * This does nothing without a channel, so the hurt and logout handlers are harmless otherwise.
     * Qi paid at start is not refunded. A failed theft cools down 1200 ticks and avoid 4800.
     */
    public static void fail(ServerPlayer player) {
        CompoundTag tag = LuckSystem.data(player);
        if (!tag.contains("Channel")) {
            return;
        }
        String id = tag.getCompound("Channel").getString("Id");
        DebugEyeDiagnostics.note(player, "action", id, "channel interrupted; failure cooldown applied");
        tag.remove("Channel");
        cooldown(player, id, THEFT.equals(id) ? 20 * 60 : 20 * 60 * 4);
        player.displayClientMessage(Component.translatable("luck.immortal_cultivation_mod.interrupted"), true);
    }

    /**
     * Stores an absolute deadline for start to check, and sends the relative duration to the
     * client.
     */
    private static void cooldown(ServerPlayer player, String id, int ticks) {
        LuckSystem.data(player).putLong("Cooldown_" + id, player.serverLevel().getGameTime() + ticks);
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundSpellCooldownPayload(id, ticks));
    }

    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        // Only hits above 10% of max health interrupt: at 20 max health, more than 2 damage.
        if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > player.getMaxHealth() * 0.10f) {
            fail(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            fail(player);
        }
    }

    /**
     * 24 points spaced PI/12 (15°) apart make one full circle just above the feet. Changing the
     * phase with time rotates the ring between calls.
     */
    public static void ring(ServerPlayer player, DustParticleOptions particle, double radius, double phase) {
        for (int i = 0; i < 24; i++) {
            double a = phase + i * Math.PI / 12;
            player.serverLevel().sendParticles(particle, player.getX() + Math.cos(a) * radius, player.getY() + 0.12,
                    player.getZ() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    private static void thread(ServerPlayer player, Vec3 from, Vec3 to, DustParticleOptions particle) {
        // The loop is inclusive, so 25 points cover both endpoints.
        for (int i = 0; i <= 24; i++) {
            Vec3 p = from.lerp(to, i / 24.0);
            player.serverLevel().sendParticles(particle, p.x, p.y, p.z, 1, 0.025, 0.025, 0.025, 0);
        }
    }
}
