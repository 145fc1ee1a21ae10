/*
 * Every 20 ticks, scans the column. The owner and excluded players get spirit sight and are
 * otherwise skipped. Others the circle affects get glowing and, for certain identities or Enemy
 * mobs, a coloured mark above the head. Soul and cultivator corpse entities in the column get
 * their own marks. Revealed players are stored per level and block position in presentByCenter,
 * and each one absent on the previous pulse is announced to the online owner by name and realm.
 * Arrival tracking lives in this instance, so it only works while the same behavior object serves
 * the center across ticks.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** Makes affected entities glow, marks souls, corpses and evil identities, and warns the owner of newly arrived players. */
public final class DetectionCenterBehavior implements MagicCenterBehavior {
    private static final DustParticleOptions SOUL_MARK = new DustParticleOptions(new Vector3f(0.35F, 0.85F, 1.0F), 0.9F);
    private static final DustParticleOptions EVIL_MARK = new DustParticleOptions(new Vector3f(0.65F, 0.08F, 0.7F), 0.9F);
    private static final DustParticleOptions CORPSE_MARK = new DustParticleOptions(new Vector3f(0.35F, 0.8F, 0.28F), 0.9F);
    private static final DustParticleOptions DEMONIC_MARK = new DustParticleOptions(new Vector3f(0.7F, 0.05F, 0.12F), 0.9F);
    /**
     * The outer map is weakly keyed by level; the inner map is keyed by the packed block position,
     * so centers sharing this instance keep separate sets; each pulse replaces the set.
     */
    private final Map<ServerLevel, Map<Long, Set<UUID>>> presentByCenter = new WeakHashMap<>();

    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            return;
        }
        AABB column = CenterBehaviorUtil.effectColumn(context);
        Set<UUID> nowPresent = new HashSet<>();
        // The owner is resolved only when online; a null owner turns off the realm hiding check
        // and the arrival messages.
        ServerPlayer owner = context.center().getOwnerUuid() == null ? null
                : context.level().getServer().getPlayerList().getPlayer(context.center().getOwnerUuid());
        for (LivingEntity entity : CenterBehaviorUtil.livingEntities(context)) {
            // This runs before isAffectedByCircle, so owner and excluded players always get sight
            // and never glow or count as arrivals.
            if (entity instanceof ServerPlayer player && (context.center().isOwner(player) || context.center().isPlayerExcluded(player))) {
                player.addEffect(new MobEffectInstance(ModEffects.SPIRIT_SIGHT, 50, 0, true, false, true));
                continue;
            }
            if (!context.center().isAffectedByCircle(entity)) {
                continue;
            }
            // Invisible players two or more realms above the owner stay hidden.
            if (entity instanceof ServerPlayer hiddenPlayer && hiddenPlayer.isInvisible() && owner != null) {
                int targetRealm = CultivationLevels.getRealmIndex(CenterEffectSupport.realmName(hiddenPlayer));
                int ownerRealm = CultivationLevels.getRealmIndex(CenterEffectSupport.realmName(owner));
                // For example, with an owner at realm index 1, invisible players at index 3 or
                // more stay hidden, while those at index 2 are revealed.
                if (targetRealm >= ownerRealm + 2) {
                    continue;
                }
            }
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0, true, false, true));
            if (entity instanceof ServerPlayer player) {
                // Only revealed players enter nowPresent, so a hidden player is announced on the
                // first pulse they become revealed.
                nowPresent.add(player.getUUID());
            }
            DustParticleOptions mark = identityMarker(entity);
            // An identity mark wins when present; an Enemy without one gets EVIL_MARK, and other
            // entities get no particles.
            if (mark != null || entity instanceof Enemy) {
                context.level().sendParticles(mark == null ? EVIL_MARK : mark,
                        entity.getX(), entity.getY() + entity.getBbHeight(), entity.getZ(), 4, 0.2, 0.2, 0.2, 0.01);
            }
        }
        // A general entity query with no excluded entity finds souls and corpses by type, and the
        // same cylinder test as livingEntities keeps only those inside.
        for (Entity entity : context.level().getEntities((Entity) null, column,
                candidate -> (candidate instanceof SoulEntity || candidate instanceof CultivatorCorpseEntity)
                        && CenterBehaviorUtil.insideEffectColumn(context, candidate))) {
            context.level().sendParticles(entity instanceof SoulEntity ? SOUL_MARK : CORPSE_MARK,
                    entity.getX(), entity.getY() + 0.6, entity.getZ(), 4, 0.2, 0.25, 0.2, 0.01);
        }
        Map<Long, Set<UUID>> levelPresence = presentByCenter.computeIfAbsent(context.level(), ignored -> new HashMap<>());
        // A missing entry counts as empty, so on a center's first pulse every revealed player is
        // new.
        Set<UUID> previous = levelPresence.getOrDefault(context.pos().asLong(), Set.of());
        if (owner != null) {
            for (UUID id : nowPresent) {
                // If the previous set was {A} and now is {A, B}, only B is announced; if B leaves
                // and later returns, B is announced again.
                if (!previous.contains(id)) {
                    ServerPlayer intruder = context.level().getServer().getPlayerList().getPlayer(id);
                    if (intruder != null) {
                        owner.displayClientMessage(Component.translatable(
                                "message.immortal_cultivation_mod.center_intruder",
                                intruder.getName(),
                                CultivationLevels.displayName(CenterEffectSupport.realmName(intruder))
                        ), false);
                    }
                }
            }
        }
        // The set is stored even with the owner offline, so players already present when the owner
        // comes online are not announced.
        levelPresence.put(context.pos().asLong(), nowPresent);
    }

    private static DustParticleOptions identityMarker(LivingEntity entity) {
        // Players and cultivation NPCs supply their identity string; any other entity falls to the
        // default branch and gets no mark.
        String identity = entity instanceof ServerPlayer player
                ? IdentityItems.ensurePlayerIdentity(player)
                : entity instanceof CultivationNpc npc ? npc.npcIdentity() : "";
        return switch (identity) {
            case "demonic_cultivator", "evil_cultivator" -> DEMONIC_MARK;
            case "corpse_cultivator" -> CORPSE_MARK;
            default -> null;
        };
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 2;
    }

    @Override
    public boolean supportsHostileMobSetting() {
        return true;
    }

    @Override
    public boolean supportsPassiveMobSetting() {
        return true;
    }
}
