/*
 * Keeps a per-level registry of active magic centers, refreshed by track from each center block
 * entity, and answers whether an entity or point lies inside a center's area, optionally filtered
 * by center type and by the target policy. These lookups drive the changes to spell qi cost,
 * natural qi regeneration, fire damage and healing. A thread-local cast context ties those changes
 * to the spell being cast, so beginSpellCast and endSpellCast must be paired on the same thread.
 * Qi reads and writes go to the attachment data for server players and to the NPC profile for
 * cultivation NPCs. Entries not refreshed within two ticks are dropped during lookups or by the
 * periodic sweep in track.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.HanlanTechniques;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.XuanyueSuifengJue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class CenterEffectSupport {
    /**
     * Keys in entity persistent data: the tick until which thunder suppression halves qi
     * regeneration, and the element and game tick of the player's last spell, which
     * isRecentSpellElement reads back.
     */
    private static final String THUNDER_SUPPRESSION_UNTIL = "MagicCenterThunderSuppressionUntil";
    private static final String LAST_SPELL_ELEMENT = "MagicCenterLastSpellElement";
    private static final String LAST_SPELL_TIME = "MagicCenterLastSpellTime";

    /**
     * Per level, active centers keyed by the packed BlockPos long; weak keys let a ServerLevel
     * that is no longer referenced elsewhere drop out together with all its entries.
     */
    private static final Map<ServerLevel, Map<Long, ActiveCenter>> ACTIVE_CENTERS = new WeakHashMap<>();
    /**
     * Holds caster, spell id and element for the duration of one cast on the current thread; until
     * endSpellCast removes it, cost and element checks for that player keep matching it.
     */
    private static final ThreadLocal<SpellCastContext> SPELL_CAST = new ThreadLocal<>();

    private CenterEffectSupport() {
    }

    /**
     * An active center is stored again with lastSeen set to the current game time, and an inactive
     * one is removed, so the registry follows the center's state on every call.
     */
    public static void track(MagicCenterBlockEntity center) {
        if (!(center.getLevel() instanceof ServerLevel level)) return;
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.computeIfAbsent(level, ignored -> new HashMap<>());
        long key = center.getBlockPos().asLong();
        if (center.isActive()) {
            // An immutable copy of the position keeps the stored entry stable even if the block
            // entity's position object is mutable.
            centers.put(key, new ActiveCenter(center.getBlockPos().immutable(), center.getCenterTypeId(), center.getRadius(), level.getGameTime()));
        } else {
            centers.remove(key);
        }
        // Every 200 ticks, stale entries are swept even when no lookup runs; for example, at game
        // time 400 entries last seen before tick 398 are removed.
        if (level.getGameTime() % 200L == 0L) {
            centers.values().removeIf(entry -> entry.lastSeen() < level.getGameTime() - 2L);
        }
    }

    /**
     * Each of the three membership checks is true if any active center of the given type whose
     * area contains the entity also passes a test: the circle's own affect check, or the harmful
     * or beneficial target policy.
     */
    public static boolean isInside(LivingEntity entity, ResourceLocation type) {
        return findCenter(entity, type, center -> center.isAffectedByCircle(entity)) != null;
    }

    public static boolean isInsideHarmful(LivingEntity entity, ResourceLocation type) {
        return findCenter(entity, type, center -> CenterTargetPolicy.receivesHarmfulEffect(center, entity)) != null;
    }

    public static boolean isInsideBeneficial(LivingEntity entity, ResourceLocation type) {
        return findCenter(entity, type, center -> CenterTargetPolicy.receivesBeneficialEffect(center, entity)) != null;
    }

    /**
     * Lists every active center of any type whose area contains the entity.
     */
    public static List<MagicCenterBlockEntity> centersContaining(Entity entity) {
        return centersContaining(entity, null);
    }

    /** 判断该位置是否处于会对实体生效的危险法阵范围内。*/
    public static boolean isDangerousPosition(LivingEntity entity, Vec3 position) {
        // Unlike centersContaining, this tests an arbitrary position rather than the entity's own,
        // only for the four dangerous types, and then applies the harmful-target policy of the
        // live block entity.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.get(level);
        if (centers == null || centers.isEmpty()) return false;
        for (var iterator = centers.values().iterator(); iterator.hasNext(); ) {
            ActiveCenter entry = iterator.next();
            // A stale entry, not tracked in the last two ticks, is removed through the iterator so
            // the map can be changed while iterating.
            if (entry.lastSeen() < level.getGameTime() - 2L) {
                iterator.remove();
                continue;
            }
            if (!isDangerousType(entry.type())) continue;
            // The area is a vertical cylinder open upward: a point at or above the block's Y and
            // within radius of the block centre horizontally counts. Example: radius 5, center
            // block at (0,64,0), point (3.5,70,3.5) gives dx=dz=3, and 18 <= 25, so it is inside.
            if (position.y < entry.pos().getY()) continue;
            double dx = position.x - (entry.pos().getX() + 0.5);
            double dz = position.z - (entry.pos().getZ() + 0.5);
            if (dx * dx + dz * dz > (double) entry.radius() * entry.radius()) continue;
            if (level.getBlockEntity(entry.pos()) instanceof MagicCenterBlockEntity center
                    && center.isActive()
                    && CenterTargetPolicy.receivesHarmfulEffect(center, entity)) {
                return true;
            }
        }
        return false;
    }

    /** 判断从起点到终点的路线是否穿越实体无法通过的障碍法阵边界。*/
    public static boolean isForcefieldRouteBlocked(LivingEntity entity, Vec3 start, Vec3 end) {
        // Unlike the cylinder test used elsewhere, the forcefield is treated as a sphere around
        // the block centre, and only live forcefields that the entity may not cross are checked.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.get(level);
        if (centers == null || centers.isEmpty()) return false;
        for (var iterator = centers.values().iterator(); iterator.hasNext(); ) {
            ActiveCenter entry = iterator.next();
            if (entry.lastSeen() < level.getGameTime() - 2L) {
                iterator.remove();
                continue;
            }
            if (!MagicCenterTypeRegistry.FORCEFIELD.equals(entry.type())) continue;
            if (!(level.getBlockEntity(entry.pos()) instanceof MagicCenterBlockEntity center) || !center.isActive()) continue;
            if (CenterTargetPolicy.mayCrossForcefield(center, entity)) continue;
            Vec3 centerPoint = Vec3.atCenterOf(entry.pos());
            double radiusSqr = (double) entry.radius() * entry.radius();
            boolean startInside = start.distanceToSqr(centerPoint) <= radiusSqr;
            boolean endInside = end.distanceToSqr(centerPoint) <= radiusSqr;
            // A route is blocked if it crosses the boundary with one end inside and one outside,
            // or if both ends are outside but the segment passes through the sphere; a route fully
            // inside is not blocked. Example: radius 4 at the origin, route from (-6,0,0) to
            // (6,0,0) is blocked.
            if (startInside != endInside || !startInside && intersectsSphere(start, end, centerPoint, entry.radius())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拥有者与被排除的玩家不算敌对目标，其余由法阵的影响范围判定。
     */
    public static boolean isHostileTarget(MagicCenterBlockEntity center, LivingEntity entity) {
        if (entity instanceof Player player && (center.isOwner(player) || center.isPlayerExcluded(player))) {
            return false;
        }
        return center.isAffectedByCircle(entity);
    }

    /**
     * Stores the cast both in the thread-local and in the player's persistent data, so an indirect
     * hit up to 100 ticks later can still be credited to this element; an unknown spell id stores
     * an empty element.
     */
    public static void beginSpellCast(ServerPlayer player, String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        String element = spell == null ? "" : spell.element();
        SPELL_CAST.set(new SpellCastContext(player.getUUID(), spellId, element));
        player.getPersistentData().putString(LAST_SPELL_ELEMENT, element);
        player.getPersistentData().putLong(LAST_SPELL_TIME, player.level().getGameTime());

        // 在寒域中施放火属性法术时，冻结真气效果缩短 40 刻。
        if (SpiritRoots.elementMatches(element, "火") && isInside(player, MagicCenterTypeRegistry.FROST)) {
            MobEffectInstance frozenQi = player.getEffect(ModEffects.FROZEN_QI);
            if (frozenQi != null) {
                // The effect is removed and added again with the shorter duration and the same
                // amplifier. Example: 100 ticks left becomes 60; with 40 or fewer left the effect
                // is only removed.
                int remaining = frozenQi.getDuration() - 40;
                int amplifier = frozenQi.getAmplifier();
                player.removeEffect(ModEffects.FROZEN_QI);
                if (remaining > 0) {
                    player.addEffect(new MobEffectInstance(ModEffects.FROZEN_QI, remaining, amplifier, false, true, true));
                }
            }
        }
    }

    public static void endSpellCast() {
        SPELL_CAST.remove();
    }

    /**
     * Gives the cast element only while the given caster is the player of the current thread's
     * cast; otherwise, or for a null caster, it gives an empty string.
     */
    public static String currentSpellElement(Entity caster) {
        SpellCastContext cast = SPELL_CAST.get();
        return cast != null && caster != null && cast.playerId().equals(caster.getUUID()) ? cast.element() : "";
    }

    /**
     * Uses the spell of the current cast when the player matches; outside a cast, or for another
     * player, it only clamps a negative cost to zero.
     */
    public static int adjustSpellQiCost(Player player, int cost) {
        SpellCastContext cast = SPELL_CAST.get();
        return cast != null && cast.playerId().equals(player.getUUID())
                ? adjustSpellQiCost(player, cost, cast.spellId())
                : Math.max(0, cost);
    }

    /**
     * Multipliers stack by multiplying, and the result is rounded up and never below 1 for a
     * nonzero cost; zero cost and non-server players skip all modifiers. Example: a healing
     * technique costing 20 in a beneficial sanctuary and a harmful decay zone gives
     * 20*0.75*1.25=18.75, which becomes 19.
     */
    public static int adjustSpellQiCost(Player player, int cost, String spellId) {
        int adjusted = Math.max(0, cost);
        if (adjusted == 0 || !(player instanceof ServerPlayer serverPlayer)) return adjusted;
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        String element = spell == null ? "" : spell.element();
        double multiplier = 1;
        if ("regeneration".equals(spellId) || HealingTechniques.isTechnique(spellId)) {
            if (isInsideBeneficial(serverPlayer, MagicCenterTypeRegistry.SANCTUARY)) {
                multiplier *= 0.75;
            }
            if (isInsideHarmful(serverPlayer, MagicCenterTypeRegistry.DECAY)) {
                multiplier *= 1.25;
            }
        }
        if (SpiritRoots.elementMatches(element, "冰") && isInsideHarmful(serverPlayer, MagicCenterTypeRegistry.SCORCHING)) {
            multiplier *= 1.15;
        }
        if (isInsideHarmful(serverPlayer, MagicCenterTypeRegistry.FROST)) {
            // Frost raises every spell's cost, but less for practitioners whose method lists the
            // ice element.
            multiplier *= hasMethodElement(serverPlayer, "冰") ? 1.1 : 1.2;
        }

        var data = ModAttachments.getData(serverPlayer);
        if (CultivationMethods.isXuanyueSuifengJue(data.activeCultivationMethod())
                && SpiritRoots.elementMatches(element, "土")
                && XuanyueSuifengJue.isGroundConnected(serverPlayer)) {
            multiplier *= 0.9;
        }
        if (CultivationMethods.isHanlanNingyuanJing(data.activeCultivationMethod())
                && SpiritRoots.elementMatches(element, "冰")) {
            multiplier *= HanlanTechniques.qiCostMultiplier(serverPlayer);
        }
        if (CultivationMethods.isChangqingJue(data.activeCultivationMethod())
                && SpiritRoots.elementMatches(element, "木")) {
            multiplier *= ChangqingJue.woodQiCostMultiplier(serverPlayer);
        }
        // Example: cost 1 with multiplier 0.9 gives ceil(0.9)=1, and the floor of 1 stops any paid
        // spell from becoming free.
        return Math.max(1, (int) Math.ceil(adjusted * multiplier));
    }

    /**
     * Sanctuary adds 25% using integer math and gives at least 1, even from 0; frost and thunder
     * suppression then each halve the amount, rounding down. Example: 10 becomes 12, then 6 with
     * frost, then 3 with suppression as well.
     */
    public static int adjustNaturalQiRegen(LivingEntity player, int amount) {
        int adjusted = Math.max(0, amount);
        if (isInsideBeneficial(player, MagicCenterTypeRegistry.SANCTUARY)) {
            adjusted = Math.max(1, adjusted * 125 / 100);
        }
        if (isInsideHarmful(player, MagicCenterTypeRegistry.FROST)) {
            adjusted /= 2;
        }
        if (hasThunderSuppression(player)) {
            adjusted /= 2;
        }
        return Math.max(0, adjusted);
    }

    /**
     * Adds 15% only when the amount is positive, the target is in a harmful scorching zone, and
     * the damage is tagged as fire or comes from the attacker's fire-element spell.
     */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        return amount <= 0
                || !isInsideHarmful(target, MagicCenterTypeRegistry.SCORCHING)
                || !(isRecentSpellElement(source, "火") || source.is(DamageTypeTags.IS_FIRE))
                ? amount
                : amount * 1.15f;
    }

    /**
     * Scorching sets healing to half, or to three quarters for fire-method users; decay then
     * multiplies again by half, or by three quarters with blood or corpse affinity. Example: 8
     * with both zones and no affinity gives 8*0.5*0.5=2; negative results become 0.
     */
    public static float adjustHealing(LivingEntity entity, float amount) {
        float adjusted = amount;
        if (isInsideHarmful(entity, MagicCenterTypeRegistry.SCORCHING)) {
            adjusted = amount * (hasMethodElement(entity, "火") ? 0.75f : 0.5f);
        }
        if (isInsideHarmful(entity, MagicCenterTypeRegistry.DECAY)) {
            adjusted *= hasBloodOrCorpseAffinity(entity) ? 0.75f : 0.5f;
        }
        return Math.max(0, adjusted);
    }

    /**
     * For players this is the realm's maximum plus the bonus, floored at 0; NPCs report their own
     * maximum, and other entities have no qi.
     */
    public static int maxQi(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            var data = ModAttachments.getData(player);
            return Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        }
        if (entity instanceof CultivationNpc npc) return npc.npcMaxQi();
        return 0;
    }

    public static int currentQi(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return ModAttachments.getData(player).qi();
        if (entity instanceof CultivationNpc npc) return npc.npcQi();
        return 0;
    }

    /**
     * Takes at most the qi available and returns the amount actually drained, so callers can scale
     * effects by it. Example: a request of 30 from a player with 12 qi drains 12 and leaves 0.
     */
    public static int drainQi(LivingEntity entity, int amount) {
        int requested = Math.max(0, amount);
        if (requested == 0) return 0;
        if (entity instanceof ServerPlayer player) {
            var data = ModAttachments.getData(player);
            int drained = Math.min(requested, data.qi());
            ModAttachments.setData(player, data.withQi(data.qi() - drained));
            return drained;
        }
        if (entity instanceof CultivationNpc npc) {
            int drained = Math.min(requested, npc.npcQi());
            com.example.immortal_cultivation_mod.entity.NpcProfile.drainQi(
                    npc.asNpcMob(),
                    npc.npcArchetype(),
                    drained);
            return drained;
        }
        return 0;
    }

    /**
     * Player qi is capped at maxQi; for NPCs the amount is handed to NpcProfile unchanged.
     */
    public static void restoreQi(LivingEntity entity, int amount) {
        int restored = Math.max(0, amount);
        if (restored == 0) return;
        if (entity instanceof ServerPlayer player) {
            var data = ModAttachments.getData(player);
            ModAttachments.setData(player, data.withQi(Math.min(maxQi(player), data.qi() + restored)));
        } else if (entity instanceof CultivationNpc npc) {
            com.example.immortal_cultivation_mod.entity.NpcProfile.restoreQi(
                    npc.asNpcMob(),
                    npc.npcArchetype(),
                    restored);
        }
    }

    /**
     * A method's element field may list several elements separated by commas, and each entry is
     * compared exactly; an entity without a known method has no element.
     */
    public static boolean hasMethodElement(LivingEntity entity, String element) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId(entity));
        if (method == null) return false;
        for (String methodElement : method.element().split(",")) {
            if (element.equals(methodElement)) return true;
        }
        return false;
    }

    /**
     * True for the blood-demon and Jiuyou methods, or for the corpse_cultivator identity; for
     * players the identity is read through ensurePlayerIdentity.
     */
    public static boolean hasBloodOrCorpseAffinity(LivingEntity entity) {
        String methodId = methodId(entity);
        if (CultivationMethods.isBloodDemon(methodId) || CultivationMethods.isJiuyouLianshiJue(methodId)) return true;
        return entity instanceof ServerPlayer player
                ? "corpse_cultivator".equals(IdentityItems.ensurePlayerIdentity(player))
                : entity instanceof CultivationNpc npc && "corpse_cultivator".equals(npc.npcIdentity());
    }

    /**
     * Stores an absolute expiry tick at least one tick ahead, so no per-tick countdown is needed.
     * Example: at tick 1000 with 60 ticks, suppression holds while game time is below 1060; with
     * the key missing it reads 0 and suppression never applies.
     */
    public static void suppressQiRegeneration(LivingEntity entity, int ticks) {
        entity.getPersistentData().putLong(THUNDER_SUPPRESSION_UNTIL, entity.level().getGameTime() + Math.max(1, ticks));
    }

    public static boolean hasThunderSuppression(LivingEntity entity) {
        return entity.getPersistentData().getLong(THUNDER_SUPPRESSION_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Entities that are neither players nor cultivation NPCs get a fixed realm name.
     */
    public static String realmName(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return ModAttachments.getData(player).cultivationLevel();
        if (entity instanceof CultivationNpc npc) return npc.npcRealm();
        return "凡人";
    }

    private static String methodId(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return ModAttachments.getData(player).activeCultivationMethod();
        if (entity instanceof CultivationNpc npc) {
            return com.example.immortal_cultivation_mod.entity.NpcProfile.methodId(
                    npc.asNpcMob(),
                    npc.npcArchetype());
        }
        return "";
    }

    /**
     * A spell counts if the attacker is in an active cast with that element. Otherwise only
     * indirect damage, where the direct entity differs from the attacker, falls back to the stored
     * last spell if it was cast within 100 ticks, so a player's own melee hit shortly after a fire
     * spell does not count.
     */
    private static boolean isRecentSpellElement(DamageSource source, String element) {
        Entity attacker = source.getEntity();
        if (!(attacker instanceof ServerPlayer player)) return false;
        SpellCastContext cast = SPELL_CAST.get();
        if (cast != null && cast.playerId().equals(player.getUUID())
                && SpiritRoots.elementMatches(cast.element(), element)) {
            return true;
        }
        if (source.getDirectEntity() == attacker) return false;
        return SpiritRoots.elementMatches(player.getPersistentData().getString(LAST_SPELL_ELEMENT), element)
                && player.level().getGameTime() - player.getPersistentData().getLong(LAST_SPELL_TIME) <= 100L;
    }

    /**
     * Returns the first containing center that passes the predicate, or null; the order follows
     * HashMap iteration, so which of several passing centers is returned is not fixed.
     */
    private static MagicCenterBlockEntity findCenter(
            LivingEntity entity,
            ResourceLocation type,
            java.util.function.Predicate<MagicCenterBlockEntity> predicate) {
        for (MagicCenterBlockEntity center : centersContaining(entity, type)) {
            if (predicate.test(center)) return center;
        }
        return null;
    }

    /**
     * A null requiredType matches every type. Only centers whose block entity is still present and
     * active are returned, so an entry whose block is gone is skipped here but only removed once
     * it goes stale.
     */
    private static List<MagicCenterBlockEntity> centersContaining(Entity entity, ResourceLocation requiredType) {
        if (!(entity.level() instanceof ServerLevel level)) return List.of();
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.get(level);
        if (centers == null || centers.isEmpty()) return List.of();

        List<MagicCenterBlockEntity> result = new ArrayList<>();
        for (var iterator = centers.values().iterator(); iterator.hasNext(); ) {
            ActiveCenter entry = iterator.next();
            if (entry.lastSeen() < level.getGameTime() - 2L) {
                iterator.remove();
                continue;
            }
            if (requiredType != null && !requiredType.equals(entry.type())) continue;
            double dx = entity.getX() - (entry.pos().getX() + 0.5);
            double dz = entity.getZ() - (entry.pos().getZ() + 0.5);
            if (entity.getY() < entry.pos().getY()) continue;
            if (dx * dx + dz * dz > (double) entry.radius() * entry.radius()) continue;
            if (level.getBlockEntity(entry.pos()) instanceof MagicCenterBlockEntity center && center.isActive()) {
                result.add(center);
            }
        }
        return result;
    }

    private static boolean isDangerousType(ResourceLocation type) {
        return MagicCenterTypeRegistry.SCORCHING.equals(type)
                || MagicCenterTypeRegistry.FROST.equals(type)
                || MagicCenterTypeRegistry.DECAY.equals(type)
                || MagicCenterTypeRegistry.THUNDER.equals(type);
    }

    /**
     * Projects the sphere centre onto the segment and clamps t to [0,1] to get the closest point;
     * a segment shorter than about 3e-4 is treated as a single point. Example: from (-6,0,0) to
     * (6,0,0) with the centre at the origin, t=0.5 and the closest point is the origin.
     */
    private static boolean intersectsSphere(Vec3 start, Vec3 end, Vec3 center, double radius) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared < 1.0E-7) return start.distanceToSqr(center) <= radius * radius;
        double t = Math.max(0, Math.min(1, center.subtract(start).dot(segment) / lengthSquared));
        return start.add(segment.scale(t)).distanceToSqr(center) <= radius * radius;
    }

    /**
     * Snapshot taken at track time, used only to filter by type, position and radius; lookups read
     * the block entity again for its live state.
     */
    private record ActiveCenter(BlockPos pos, ResourceLocation type, int radius, long lastSeen) {
    }

    private record SpellCastContext(UUID playerId, String spellId, String element) {
    }
}
