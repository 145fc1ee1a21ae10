/*
 * A harmful effect that, on the server and only when its amplifier is above zero, drains qi from
 * the affected entity about once per second. Each drain is about a fiftieth of the target's
 * maximum qi, rounded up and at least one. Players lose it through their cultivation attachment,
 * which is then synced, and cultivation NPCs through their profile. A game-time stamp in the
 * entity's persistent data spaces the drains across repeated ticks.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class QiFireBurnEffect extends MobEffect {
    public QiFireBurnEffect() {
        super(MobEffectCategory.HARMFUL, 0x1B4DFF);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // With amplifier 0 the per-tick logic never runs, and applyEffectTick repeats the same
        // check.
        return amplifier > 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.level().isClientSide || amplifier <= 0) return true;
        long now = entity.level().getGameTime();
        CompoundTag tag = entity.getPersistentData();
        String key = "icmDragonQiBurnTick";
        // getLong gives 0 for a missing key, so the contains check below tells a first tick apart
        // from a stored time of zero; a stored time ahead of now fails the now >= last test and is
        // overwritten.
        long last = tag.getLong(key);
        // Drain at most once per second, even when the effect is applied repeatedly
        if (tag.contains(key) && now >= last && now - last < 20L) return true;
        // The stamp is written before the entity type is checked, so creative players and other
        // entities also use up the one-second window.
        tag.putLong(key, now);
        if (entity instanceof ServerPlayer player && !player.isCreative() && !player.isSpectator()) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // The realm cap plus bonus is summed in long so a large bonus cannot overflow int, and
            // is floored at 1.
            long maxQi = Math.max(1L, (long) CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
            // Ceiling of maxQi / 50: maxQi 1000 gives 1049 / 50 = 20, and maxQi 1 gives 1.
            int drain = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (maxQi + 49L) / 50L));
            // Qi is clamped at zero rather than going negative.
            ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - drain)));
            ServerEvents.syncPlayerData(player);
        } else if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            // Only entities that are both a PathfinderMob and a CultivationNpc lose qi; any other
            // entity just gets the stamp.
            int maxQi = NpcProfile.maxQi(mob, npc.npcArchetype());
            int drain = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, (maxQi + 49L) / 50L));
            NpcProfile.drainQi(mob, npc.npcArchetype(), drain);
        }
        return true;
    }
}
