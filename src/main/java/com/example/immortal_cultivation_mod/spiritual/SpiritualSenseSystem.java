/*
 * Runs a server-side spiritual sense that periodically tells each active player what they can feel
 * around them. `setActive` puts a `SenseState` into the shared `ACTIVE` map keyed by player UUID,
 * and the post-tick handler calls `sendScan` at most once every four game ticks while that entry
 * exists. Each scan grows the radius from 3 blocks toward the realm's maximum, computes the
 * viewer's detection power, and gathers candidates from living entities, distant talisman-marked
 * targets, dropped mod items and a cached environment list. It ranks them by score, trims them to
 * the realm's target budget and sends them in one payload. For each candidate, detection power is
 * divided by the target's hiding value and the ratio picks a tier, and the tier decides how exact
 * the reported position, distance and details are. The logout, dimension-change and respawn
 * handlers remove the map entry.
 */
package com.example.immortal_cultivation_mod.spiritual;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.compat.UltramarineClayDollCompat;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.EscapedYuanyingCoreEntity;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.SpiritVeinCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.poi.ModPoiTypes;
import com.example.immortal_cultivation_mod.network.SpiritualSensePayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Spiritual sense: periodically scans around active players and sends the sensed signatures to the client.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritualSenseSystem {
    /**
     * Put in front of a description id in a signature's name field, so the field carries a
     * translation key instead of display text; unnamed non-player entities and enchanted clay
     * dolls use it.
     */
    public static final String TRANSLATED_NAME_PREFIX = "@translation:";
    /**
     * Kind codes written into each signature; `livingKind` only yields living, hostile, cultivator
     * or soul, while the environment and item scans produce treasure, vein, formation and
     * formation-node, and `scoreFor` gives each kind its own base score.
     */
    public static final int KIND_LIVING = 0;
    public static final int KIND_HOSTILE = 1;
    public static final int KIND_CULTIVATOR = 2;
    public static final int KIND_TREASURE = 3;
    public static final int KIND_VEIN = 4;
    public static final int KIND_FORMATION = 5;
    public static final int KIND_SOUL = 6;
    public static final int KIND_FORMATION_NODE = 7;

    /**
     * Tiers come from `detectionTier`; presence gives a direction snapped to 45 degrees and a
     * distance rounded to 5 blocks, identification adds the major realm and a jittered position,
     * and insight gives the exact position, names, Qi and health.
     */
    public static final int TIER_PRESENCE = 1;
    public static final int TIER_IDENTIFICATION = 2;
    public static final int TIER_INSIGHT = 3;

    /**
     * Each flag is a distinct bit OR-ed into `Signature.flags`, so a moving hostile target carries
     * `FLAG_HOSTILE | FLAG_MOVING`, which is 3.
     */
    public static final int FLAG_HOSTILE = 1;
    public static final int FLAG_MOVING = 1 << 1;
    public static final int FLAG_INJURED = 1 << 2;
    public static final int FLAG_CONCEALED = 1 << 3;
    public static final int FLAG_ACTIVE = 1 << 4;
    public static final int FLAG_CASTING = 1 << 5;
    public static final int FLAG_INTERFERENCE = 1 << 6;
    public static final int FLAG_DENSE_INTERFERENCE = 1 << 7;
    public static final int FLAG_PRESSURE = 1 << 8;
    public static final int FLAG_SENSE_ACTIVE = 1 << 9;
    public static final int FLAG_COUNTER_PRESSURE = 1 << 10;
    public static final int FLAG_QI_FLOW = 1 << 11;
    public static final int FLAG_SUPPRESSED_QI_PARTICLES = 1 << 12;
    public static final int FLAG_TALISMAN_MARK = 1 << 13;

    /**
     * The gap in game ticks between entity scans, checked in `onPlayerTick`; a scan at tick 100
     * means the next one runs at tick 104 or later.
     */
    private static final int ENTITY_SCAN_INTERVAL = 4;
    /**
     * The environment list is rebuilt at most every 20 ticks unless the radius has grown by more
     * than 6 blocks, because block-entity and POI searches cover a much larger volume than the
     * entity scan.
     */
    private static final int ENVIRONMENT_SCAN_INTERVAL = 20;
    /**
     * Caps the block-entity and POI search radius even though realm ranges reach 900 blocks;
     * signatures beyond 256 blocks come only from entities and talisman marks.
     */
    private static final int MAX_ENVIRONMENT_RADIUS = 256;
    /**
     * Keys in an entity's persistent data holding a percent-point bonus; a missing key reads as
     * 0.0 through `getDouble`, which means no bonus.
     */
    private static final String CONCEALMENT_BONUS_TAG = "ImmortalCultivationSpiritualConcealment";
    private static final String SENSE_BONUS_TAG = "ImmortalCultivationSpiritualSenseBonus";
    /**
     * A key in this map means the player's sense is on, and entries are removed on stop, logout,
     * dimension change, respawn, or when the tick check finds the player dead, spectating or
     * mortal.
     */
    private static final Map<UUID, SenseState> ACTIVE = new ConcurrentHashMap<>();

    private SpiritualSenseSystem() {
    }

    /**
     * With `active` false this only stops the sense, reporting it as not unavailable. Dead,
     * spectating or mortal players are refused with `unavailable` set to true. Otherwise the state
     * is created or reused and an immediate scan is sent.
     */
    public static void setActive(ServerPlayer player, boolean active, boolean directionalFocus) {
        if (!active) {
            stop(player, false);
            return;
        }
        if (!player.isAlive() || player.isSpectator()
                || CultivationLevels.isMortal(ModAttachments.getData(player).cultivationLevel())) {
            ACTIVE.remove(player.getUUID());
            sendInactive(player, true);
            return;
        }
        // `computeIfAbsent` keeps an existing `SenseState`, so calling again while already active
        // only changes the focus mode and does not restart the radius expansion from `startedAt`.
        ACTIVE.computeIfAbsent(player.getUUID(), ignored -> new SenseState(player.serverLevel().getGameTime()));
        SenseState state = ACTIVE.get(player.getUUID());
        if (state != null) {
            state.directionalFocus = directionalFocus;
            // Resetting both timestamps to the sentinel makes the scan below rebuild the
            // environment list at once instead of reusing a cache made with the other focus mode.
            state.lastEntityScan = Long.MIN_VALUE;
            state.lastEnvironmentScan = Long.MIN_VALUE;
            sendScan(player, state);
            DaoGuidanceSystem.record(player, "activate_sense");
            // A second guidance event is recorded only when the player's stage index is at or
            // above that of the fixed realm string compared here.
            if (CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel())
                    >= CultivationLevels.getStageIndex("\u91d1\u4e39\u524d\u671f")) {
                DaoGuidanceSystem.record(player, "jindan_sense");
            }
        }
    }

    /**
     * `unavailable` is passed to the client as is, so the client can tell a refused or forced stop
     * (true) from an ordinary switch-off (false).
     */
    public static void stop(ServerPlayer player, boolean unavailable) {
        ACTIVE.remove(player.getUUID());
        sendInactive(player, unavailable);
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /**
     * An inactive payload carries zero radius, range, focus and power values and an empty
     * signature list.
     */
    private static void sendInactive(ServerPlayer player, boolean unavailable) {
        PacketDistributor.sendToPlayer(player, new SpiritualSensePayloads.ClientboundSpiritualSensePayload(
                false, unavailable, 0, 0, 0, false, 0, 0, false, List.of()));
    }

    /**
     * Only `ServerPlayer` instances are handled, so any client-side tick returns at once. A player
     * who died, entered spectator mode or became mortal since activation is stopped with
     * `unavailable` true.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SenseState state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (!player.isAlive() || player.isSpectator()
                || CultivationLevels.isMortal(ModAttachments.getData(player).cultivationLevel())) {
            stop(player, true);
            return;
        }
        long now = player.serverLevel().getGameTime();
        // The full scan runs once at least 4 ticks have passed since the last one, because
        // `sendScan` stamps `lastEntityScan` with the current game time at its end.
        if (now - state.lastEntityScan >= ENTITY_SCAN_INTERVAL) {
            sendScan(player, state);
        }
    }

    /**
     * No payload is sent on logout, since the player is leaving; removing the entry keeps the map
     * from holding states of offline players.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // An inactive packet is sent only when an entry was actually removed, so players whose
        // sense was off get no extra packet on a dimension change.
        if (event.getEntity() instanceof ServerPlayer player && ACTIVE.remove(player.getUUID()) != null) {
            sendInactive(player, false);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawning ends an active sense the same way as a dimension change, and the player must
        // switch it on again.
        if (event.getEntity() instanceof ServerPlayer player && ACTIVE.remove(player.getUUID()) != null) {
            sendInactive(player, false);
        }
    }

    /**
     * The radius grows with time since activation. With a 20-block range and 26 expansion ticks,
     * 13 ticks in gives progress 0.5, smooth-step 0.5, and a radius of 3 + 0.5 × 17 = 11.5 blocks.
     * Every scan rebuilds the living, talisman and dropped-item detections, while environment
     * detections come from the cache in `state`.
     */
    private static void sendScan(ServerPlayer player, SenseState state) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        SenseProfile profile = profile(data.cultivationLevel());
        // Clamped at zero so a state whose start time is ahead of the current game time behaves as
        // just started instead of giving negative progress.
        float age = Math.max(0.0F, now - state.startedAt);
        float progress = Mth.clamp(age / profile.expansionTicks(), 0.0F, 1.0F);
        float focusProgress = smoothStep(progress);
        float radius = Mth.lerp(focusProgress, 3.0F, profile.maxRange());
        double detectorPower = baseDetectionPower(player, data, focusProgress);
        List<Detected> detections = new ArrayList<>();
        scanLivingSignatures(player, data, profile, radius, focusProgress, state.directionalFocus,
                detectorPower, detections);
        scanDistantTalismanMarks(player, radius, detections);
        scanDroppedTreasure(player, radius, focusProgress, state.directionalFocus, detectorPower, detections);
        // The sentinel is tested first because `now` minus `Long.MIN_VALUE` would overflow to a
        // negative number. Growth rebuilds too: a cache made at radius 10 is rebuilt once the
        // radius exceeds 16, so newly covered ground is not missed for up to 20 ticks.
        if (state.lastEnvironmentScan == Long.MIN_VALUE || now - state.lastEnvironmentScan >= ENVIRONMENT_SCAN_INTERVAL
                || radius > state.environmentRadius + 6.0F) {
            state.environment = scanEnvironment(player, profile, radius, focusProgress,
                    state.directionalFocus, detectorPower);
            state.environmentRadius = radius;
            state.lastEnvironmentScan = now;
        }
        // Cached environment entries are appended each time, so formations, veins and treasure
        // blocks stay in the payload between rebuilds with the positions and tiers of the last
        // rebuild.
        detections.addAll(state.environment);
        // Sorted by descending score before truncating, so the budget keeps talisman marks first,
        // then clay dolls, then entries by tier, kind bonus, ratio and nearness.
        detections.sort(Comparator.comparingDouble(Detected::score).reversed());
        // The budget is the smaller of the payload's signature cap and the realm's target count;
        // for example, a profile of 42 targets keeps at most 42 signatures even if more were
        // detected.
        int budget = Math.min(SpiritualSensePayloads.MAX_SIGNATURES, profile.maxTargets());
        List<SpiritualSensePayloads.Signature> payload = detections.stream()
                .limit(budget)
                .map(Detected::signature)
                .toList();
        // Besides the signatures, the client receives the current and maximum radius, expansion
        // progress, focus mode, detector power, the viewer's ambient Qi value and whether the
        // viewer is drawing or using Qi.
        PacketDistributor.sendToPlayer(player, new SpiritualSensePayloads.ClientboundSpiritualSensePayload(
                true, false, radius, profile.maxRange(), focusProgress, state.directionalFocus,
                (float) detectorPower, ServerEvents.ambientQiValue(player),
                ServerEvents.isDrawingOrUsingQi(player), payload));
        // Stamped only after the payload is built, and `onPlayerTick` measures the 4-tick interval
        // from this value.
        state.lastEntityScan = now;
    }

    private static void scanLivingSignatures(ServerPlayer viewer, ModAttachments.CultivationData viewerData,
            SenseProfile profile, float radius, float progress, boolean directional, double detectorPower,
            List<Detected> output) {
        // The bounding box is a cube inflated by the radius; the `distanceTo` check below trims
        // the results to a sphere around the viewer's position.
        AABB box = viewer.getBoundingBox().inflate(radius);
        for (LivingEntity target : viewer.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
                living -> living != viewer && living.isAlive() && !(living instanceof ArmorStand))) {
            double distance = viewer.distanceTo(target);
            if (distance > radius) {
                continue;
            }
            // Looked up before the tier test because a talisman mark can raise an undetected
            // target to presence and pins the reported position to the true center.
            boolean talismanMarked = TalismanMarkSystem.isMarkedBy(viewer, target);
            TargetInfo info = targetInfo(target);
            int kind = livingKind(target, info);
            int detectorStage = CultivationLevels.getStageIndex(viewerData.cultivationLevel());
            int targetStage = CultivationLevels.getStageIndex(info.realm());
            // Only cultivators with a stage index above zero count as having definite Qi flow;
            // other kinds and zero-stage cultivators never get the Qi-flow fallback or flag.
            boolean definiteQiFlow = kind == KIND_CULTIVATOR && targetStage > 0;
            Vec3 targetCenter = target.position().add(0, target.getBbHeight() * 0.5D, 0);
            double hiding = livingConcealment(viewer, target, info, kind);
            Interference interference = materialInterference(viewer, targetCenter);
            // Detection power is the distance falloff times the kind multiplier, the realm-gap
            // multiplier, the first-block interference and the focus multiplier; each factor
            // scales the result, so halving any one halves the ratio.
            double power = powerAtDistance(detectorPower, progress, distance, radius)
                    * detectionTargetMultiplier(kind)
                    * detectionRealmMultiplier(detectorStage, targetStage, info.realm())
                    * interference.multiplier() * directionalFocusMultiplier(viewer, targetCenter, directional);
            // The hiding value is floored at 1 so the ratio stays finite and does not grow without
            // limit when concealment comes out very small.
            double ratio = power / Math.max(1.0D, hiding);
            int tier = detectionTier(ratio);
            // Within two stages, a cultivator's Qi flow is felt even when concealment would otherwise hide it.
            // This represents "can feel the Qi movement", not full target identification.
            boolean qiFlowSenseable = definiteQiFlow
                    && Math.abs(detectorStage - targetStage) <= 2
                    && (interference.flags() & FLAG_DENSE_INTERFERENCE) == 0;
            // The Qi-flow and talisman fallbacks only lift a tier-0 result to presence; they never
            // add realm, Qi or health details.
            if (tier == 0 && qiFlowSenseable) {
                tier = TIER_PRESENCE;
            }
            if (tier == 0 && talismanMarked) {
                tier = TIER_PRESENCE;
            }
            if (tier == 0) {
                // The hint is given only for near misses, ratios from 0.45 up to the 0.72 presence
                // threshold, and only when the target is invisible or out of line of sight.
                if (ratio >= 0.45D && (target.isInvisible() || !viewer.hasLineOfSight(target))) {
                    DaoGuidanceSystem.hint(viewer, "sense_resisted");
                }
                continue;
            }
            // Recorded only for targets the sense found at tier 1 or above while the viewer had no
            // line of sight to them.
            if (!viewer.hasLineOfSight(target)) {
                DaoGuidanceSystem.record(viewer, "detect_hidden_living");
            }
            // The UUID hash seeds the jitter, so an unmarked target's identification-tier offset
            // stays the same between scans instead of jumping each time.
            Vec3 perceived = talismanMarked ? targetCenter
                    : perceivedPosition(viewer, targetCenter, target.getUUID().hashCode(), tier, distance);
            // Interference flags are merged in so the client can show that the signal passed
            // through a block, or through a dense one.
            int flags = livingFlags(viewer, target, kind) | interference.flags();
            if (talismanMarked) {
                flags |= FLAG_TALISMAN_MARK;
            }
            if (definiteQiFlow) {
                flags |= FLAG_QI_FLOW;
            }
            // A target that barely yields to the sense, or outranks the viewer, exerts pressure.
            boolean pressure = ratio < 1.18D || targetStage > detectorStage;
            if (pressure) {
                flags |= FLAG_PRESSURE;
            }
            // A player whose own sense is active pushes back when they are at the viewer's stage
            // or above, or when their mental attack is at least the viewer's. A mob does so only
            // while targeting the viewer at an equal or higher stage.
            if (target instanceof ServerPlayer otherPlayer && ACTIVE.containsKey(otherPlayer.getUUID())) {
                flags |= FLAG_SENSE_ACTIVE;
                ModAttachments.CultivationData otherData = ModAttachments.getData(otherPlayer);
                if (CultivationLevels.getStageIndex(otherData.cultivationLevel()) >= detectorStage
                        || otherData.mentalAttack() >= viewerData.mentalAttack()) {
                    flags |= FLAG_COUNTER_PRESSURE;
                }
            } else if (target instanceof Mob mob && mob.getTarget() == viewer && targetStage >= detectorStage) {
                flags |= FLAG_COUNTER_PRESSURE;
            }
            // At identification only the major realm from the level definition is shown; insight
            // shows the full realm string.
            String realm = tier >= TIER_IDENTIFICATION
                    ? approximateRealm(info.realm(), tier) : "";
            // Qi is rounded to 10% steps and health to 5% steps, and -1 means not revealed; health
            // uses a maximum of at least 1 so a zero max health cannot be divided by.
            int qi = tier >= TIER_INSIGHT
                    ? percentage(info.qi(), info.maxQi(), 10) : -1;
            int health = tier >= TIER_INSIGHT
                    ? percentage(Math.round(target.getHealth()), Math.max(1, Math.round(target.getMaxHealth())), 5) : -1;
            // The held item's name needs more than insight tier: the ratio must also reach 2.1.
            String artifact = tier >= TIER_INSIGHT && ratio >= 2.1D ? sensedArtifact(target) : "";
            // The second field is a grouping id that formations, their nodes and veins fill in;
            // living signatures leave it at 0.
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    target.getId(), 0, kind, tier, perceived.x, perceived.y, perceived.z,
                    approximateDistance(distance, tier), spiritualIntensity(target, info, kind), flags,
                    tier >= TIER_INSIGHT ? sensedEntityName(viewer, target) : "", realm, qi, health,
                    tier >= TIER_INSIGHT ? info.elements() : "", tier >= TIER_INSIGHT ? info.method() : "", artifact);
            output.add(new Detected(signature, scoreFor(signature, ratio, distance)));
        }
    }

    /**
     * Talisman-marked targets beyond the normal sense radius, up to 300 blocks away, are looked up by UUID
     * and always reported at presence tier.
     */
    private static void scanDistantTalismanMarks(ServerPlayer viewer, float normalRadius,
            List<Detected> output) {
        // The range limit is squared so it can be compared with `distanceToSqr` without a square
        // root per target.
        ServerLevel level = viewer.serverLevel();
        double maxDistanceSq = TalismanMarkSystem.RANGE * TalismanMarkSystem.RANGE;
        for (UUID targetId : TalismanMarkSystem.targetsMarkedBy(viewer)) {
            Entity entity = level.getEntity(targetId);
            // Marks are checked again per entity, so UUIDs still listed but no longer marked, dead
            // or unloaded in this level are skipped.
            if (!(entity instanceof LivingEntity target) || !target.isAlive() || target == viewer
                    || !TalismanMarkSystem.isMarkedBy(viewer, target)) {
                continue;
            }
            double distanceSq = viewer.distanceToSqr(target);
            // Targets inside the normal radius are skipped because `scanLivingSignatures` already
            // reports them, which avoids two signatures for one entity.
            if (distanceSq <= normalRadius * normalRadius || distanceSq > maxDistanceSq) {
                continue;
            }
            double distance = Math.sqrt(distanceSq);
            TargetInfo info = targetInfo(target);
            int kind = livingKind(target, info);
            Vec3 targetCenter = target.position().add(0, target.getBbHeight() * 0.5D, 0);
            Interference interference = materialInterference(viewer, targetCenter);
            int flags = livingFlags(viewer, target, kind) | interference.flags()
                    | FLAG_TALISMAN_MARK;
            // Uses the same Qi-flow rule as the living scan: a cultivator with a stage index above
            // zero.
            if (kind == KIND_CULTIVATOR && CultivationLevels.getStageIndex(info.realm()) > 0) {
                flags |= FLAG_QI_FLOW;
            }
            // Reported at the true center and rounded to a 5-block distance step, with no name,
            // realm, Qi, health, elements, method or artifact.
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    target.getId(), 0, kind, TIER_PRESENCE, targetCenter.x, targetCenter.y,
                    targetCenter.z, approximateDistance(distance, TIER_PRESENCE), spiritualIntensity(target, info, kind),
                    flags, "", "", -1, -1, "", "", "");
            // Resolved mark targets rank above every ordinary sense result; distance chooses the nearest marked target.
            output.add(new Detected(signature, 250_000.0D - distance));
        }
    }

    private static void scanDroppedTreasure(ServerPlayer viewer, float radius, float progress,
            boolean directional, double detectorPower, List<Detected> output) {
        AABB box = viewer.getBoundingBox().inflate(radius);
        // Only living item entities are fetched; namespace and distance filtering follow per item.
        for (ItemEntity itemEntity : viewer.serverLevel().getEntitiesOfClass(ItemEntity.class, box,
                Entity::isAlive)) {
            ItemStack stack = itemEntity.getItem();
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Only this mod's dropped items count as treasure; spawn eggs are excluded.
            if (stack.isEmpty() || itemId == null
                    || !"immortal_cultivation_mod".equals(itemId.getNamespace())
                    || itemId.getPath().endsWith("spawn_egg")) {
                continue;
            }
            double distance = viewer.distanceTo(itemEntity);
            if (distance > radius) {
                continue;
            }
            // The sampled point is raised a quarter block above the item's position so the
            // line-of-sight clip is not taken right at ground level.
            Vec3 target = itemEntity.position().add(0, 0.25D, 0);
            Interference interference = materialInterference(viewer, target);
            double power = powerAtDistance(detectorPower, progress, distance, radius)
                    * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.DROPPED_TREASURE)
                    * interference.multiplier()
                    * directionalFocusMultiplier(viewer, target, directional);
            // Dropped treasure has a fixed hiding value of 55, so its tier depends only on
            // distance, interference and focus.
            double ratio = power / 55.0D;
            int tier = detectionTier(ratio);
            if (tier == 0) {
                continue;
            }
            Vec3 perceived = perceivedPosition(viewer, target, itemEntity.getUUID().hashCode(), tier, distance);
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    itemEntity.getId(), 0, KIND_TREASURE, tier, perceived.x, perceived.y, perceived.z,
                    approximateDistance(distance, tier), Mth.clamp(0.65F + stack.getCount() * 0.025F, 0.65F, 1.6F),
                    interference.flags(), tier >= TIER_INSIGHT ? stack.getHoverName().getString() : "",
                    "", -1, -1, "", "", "");
            output.add(new Detected(signature, scoreFor(signature, ratio, distance)));
        }
    }

    /**
     * Builds the cached environment list in four passes: formation centers with their nodes, then
     * vein centers and treasure blocks, then vein POIs not already seen, then enchanted clay
     * dolls. The first three passes filter by the sense radius, so the search radius only limits
     * what can be found.
     */
    private static List<Detected> scanEnvironment(ServerPlayer viewer, SenseProfile profile, float radius,
            float progress, boolean directional, double detectorPower) {
        ServerLevel level = viewer.serverLevel();
        int maxTargets = profile.maxTargets();
        // The search radius is the sense radius rounded up, at least 4 and at most 256; a radius
        // of 11.5 searches 12 blocks.
        int scanRadius = Math.min(MAX_ENVIRONMENT_RADIUS, Math.max(4, Mth.ceil(radius)));
        List<BlockEntity> loadedEntities = MagicCenterBlockEntity.getLoadedBlockEntitiesNear(
                level, viewer.blockPosition(), scanRadius);
        List<Detected> result = new ArrayList<>();
        // Records vein positions already handled by block entity, so the POI pass does not add a
        // second signature for the same vein.
        Set<Long> addedVeins = new HashSet<>();
        for (BlockEntity loaded : loadedEntities) {
            if (!(loaded instanceof MagicCenterBlockEntity center)) {
                continue;
            }
            double distance = Vec3.atCenterOf(center.getBlockPos()).distanceTo(viewer.position());
            if (distance > radius) {
                continue;
            }
            // Inactive formations hide better. A formation of radius 10 has hiding 82 + 7 = 89
            // when active but 118 + 11 = 129 when inactive.
            double hiding = center.isActive() ? 82.0D + center.getRadius() * 0.7D
                    : 118.0D + center.getRadius() * 1.1D;
            Vec3 formationCenter = Vec3.atCenterOf(center.getBlockPos());
            Interference interference = materialInterference(viewer, formationCenter);
            double power = powerAtDistance(detectorPower, progress, distance, radius)
                    * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.FORMATION)
                    * interference.multiplier()
                    * directionalFocusMultiplier(viewer, formationCenter, directional);
            double ratio = power / hiding;
            int tier = detectionTier(ratio);
            if (tier == 0) {
                continue;
            }
            BlockPos centerPos = center.getBlockPos();
            // The position hash is shared by the formation and all its node signatures, so the
            // client can group them.
            int formationId = centerPos.hashCode();
            Vec3 position = perceivedPosition(viewer, formationCenter, formationId, tier, distance);
            int flags = (center.isActive() ? FLAG_ACTIVE : 0) | interference.flags();
            SpiritualSensePayloads.Signature formationSignature = new SpiritualSensePayloads.Signature(
                    blockId(centerPos), formationId, KIND_FORMATION, tier, position.x, position.y, position.z,
                    approximateDistance(distance, tier), Mth.clamp(0.75F + center.getRadius() / 30.0F,
                    0.75F, 2.4F), flags, tier >= TIER_INSIGHT ? center.getCenterTypeId().getPath() : "",
                    "", -1, -1, "", "", "");
            // The extra 420 raises formations above same-tier entries without a bonus; it does not
            // lift them over a higher tier, which is worth 10,000.
            double score = scoreFor(formationSignature, ratio, distance) + 420.0D;
            result.add(new Detected(formationSignature, score));
            // Rescales the formation ratio from the formation multiplier to the node multiplier.
            // The 0.01 floor keeps a zero formation multiplier from dividing by zero, and nodes
            // are listed only when the rescaled ratio reaches insight.
            double nodePower = ratio
                    * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.FORMATION_NODE)
                    / Math.max(0.01D,
                    SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.FORMATION));
            int nodeTier = detectionTier(nodePower);
            if (nodeTier >= TIER_INSIGHT) {
                int nodes = 0;
                // A magic circle counts as a node of this center only if it lies within the
                // center's own radius, compared in squared blocks.
                double maxNodeDistanceSq = (double) center.getRadius() * center.getRadius();
                for (BlockEntity node : loadedEntities) {
                    if (!(node instanceof MagicCircleBlockEntity)) {
                        continue;
                    }
                    BlockPos nodePos = node.getBlockPos();
                    if (nodePos.distToCenterSqr(centerPos.getX() + 0.5D, centerPos.getY() + 0.5D,
                            centerPos.getZ() + 0.5D) > maxNodeDistanceSq) {
                        continue;
                    }
                    // The counter is tested before it is incremented, so at most 28 nodes are
                    // added per formation. The first node's score is the formation score minus 9,
                    // and each later one ranks one point lower.
                    if (nodes++ >= 28) {
                        break;
                    }
                    Vec3 nodeCenter = Vec3.atCenterOf(nodePos);
                    SpiritualSensePayloads.Signature nodeSignature = new SpiritualSensePayloads.Signature(
                            blockId(nodePos), formationId, KIND_FORMATION_NODE, TIER_INSIGHT,
                            nodeCenter.x, nodeCenter.y, nodeCenter.z, (float) nodeCenter.distanceTo(viewer.position()),
                            0.62F, flags, "", "", -1, -1, "", "", "");
                    result.add(new Detected(nodeSignature, score - 8.0D - nodes));
                }
            }
        }

        // Formation centers and magic circles are excluded from the treasure test, because the
        // pass above already handles them.
        for (BlockEntity loaded : loadedEntities) {
            BlockPos pos = loaded.getBlockPos();
            double distance = Vec3.atCenterOf(pos).distanceTo(viewer.position());
            if (distance > radius) {
                continue;
            }
            if (loaded instanceof SpiritVeinCenterBlockEntity) {
                // The position is recorded before the detection test, so a vein found too weak
                // here is not tried again through its POI.
                addedVeins.add(pos.asLong());
                addVeinSignature(viewer, pos, distance, radius, progress, directional, detectorPower, result);
            } else if (!(loaded instanceof MagicCenterBlockEntity)
                    && !(loaded instanceof MagicCircleBlockEntity) && isSpiritualTreasure(loaded)) {
                addTreasureBlockSignature(viewer, loaded, distance, radius, progress, directional,
                        detectorPower, result);
            }
        }

        // Catches vein centers known as POIs but absent from the loaded block-entity list. The
        // limit of the larger of 8 and a third of the target budget (12 for a budget of 38)
        // applies before the duplicate and radius checks.
        level.getPoiManager().getInRange(holder -> holder.value() == ModPoiTypes.SPIRIT_VEIN_CENTER_POI.get(),
                        viewer.blockPosition(), scanRadius, PoiManager.Occupancy.ANY)
                .limit(Math.max(8L, maxTargets / 3L))
                .forEach(record -> {
                    BlockPos pos = record.getPos();
                    // `Set.add` returns false for a position the block-entity pass already
                    // handled, so that vein is skipped.
                    if (!addedVeins.add(pos.asLong())) {
                        return;
                    }
                    double distance = Vec3.atCenterOf(pos).distanceTo(viewer.position());
                    if (distance <= radius) {
                        addVeinSignature(viewer, pos, distance, radius, progress, directional, detectorPower, result);
                    }
                });
        addEnchantedClayDollSignatures(viewer, scanRadius, radius, result);
        return result;
    }

    /**
     * Enchanted clay dolls inside the sense radius are always reported at identification tier,
     * regardless of detection power or blocks in between.
     */
    private static void addEnchantedClayDollSignatures(ServerPlayer viewer, int scanRadius,
            float senseRadius, List<Detected> result) {
        // Dolls are searched within the integer search radius and then filtered by the exact sense
        // radius.
        ServerLevel level = viewer.serverLevel();
        for (BlockPos pos : UltramarineClayDollCompat.enchantedDollsNear(
                level, viewer.blockPosition(), scanRadius)) {
            Vec3 center = Vec3.atCenterOf(pos);
            double distance = center.distanceTo(viewer.position());
            if (distance > senseRadius) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            SpiritualSensePayloads.Signature signature =
                    new SpiritualSensePayloads.Signature(blockId(pos), 0, KIND_TREASURE, TIER_IDENTIFICATION,
                            center.x, center.y, center.z, approximateDistance(distance, TIER_IDENTIFICATION),
                            1.15F, FLAG_ACTIVE,
                            TRANSLATED_NAME_PREFIX + state.getBlock().getDescriptionId(), "", -1, -1,
                            "", "", "");
            // A score of 100,000 minus distance puts dolls above every tier-based score, which
            // stays near 30,000 plus bonuses, and below talisman-marked targets.
            result.add(new Detected(signature, 100_000.0D - distance));
        }
    }

    /**
     * Veins hide with a fixed value of 42. Once found at any tier they are reported at their exact
     * center, not a blurred position, and their ranking gets an extra 360.
     */
    private static void addVeinSignature(ServerPlayer viewer, BlockPos pos, double distance,
            float radius, float progress, boolean directional, double detectorPower, List<Detected> result) {
        Vec3 center = Vec3.atCenterOf(pos);
        Interference interference = materialInterference(viewer, center);
        double power = powerAtDistance(detectorPower, progress, distance, radius)
                * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.SPIRIT_VEIN)
                * interference.multiplier()
                * directionalFocusMultiplier(viewer, center, directional);
        double ratio = power / 42.0D;
        int tier = detectionTier(ratio);
        if (tier == 0) {
            return;
        }
        // Recorded each time a vein passes detection, which is on every environment rebuild in
        // which it is found.
        DaoGuidanceSystem.record(viewer, "detect_vein");
        Vec3 position = center;
        SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                blockId(pos), pos.hashCode(), KIND_VEIN, tier, position.x, position.y, position.z,
                approximateDistance(distance, tier), 1.65F,
                FLAG_ACTIVE | interference.flags(),
                tier >= TIER_INSIGHT ? "spirit_vein_center" : "", "", -1, -1, "", "", "");
        result.add(new Detected(signature, scoreFor(signature, ratio, distance) + 360.0D));
    }

    /**
     * Treasure blocks hide with a fixed value of 68, use the blurred position for their tier, and
     * add 170 to the ranking score; the block's display name is revealed only at insight.
     */
    private static void addTreasureBlockSignature(ServerPlayer viewer, BlockEntity block, double distance,
            float radius, float progress, boolean directional, double detectorPower, List<Detected> result) {
        Vec3 center = Vec3.atCenterOf(block.getBlockPos());
        Interference interference = materialInterference(viewer, center);
        double power = powerAtDistance(detectorPower, progress, distance, radius)
                * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.SPIRITUAL_TREASURE_BLOCK)
                * interference.multiplier()
                * directionalFocusMultiplier(viewer, center, directional);
        double ratio = power / 68.0D;
        int tier = detectionTier(ratio);
        if (tier == 0) {
            return;
        }
        BlockPos pos = block.getBlockPos();
        Vec3 position = perceivedPosition(viewer, center, pos.hashCode(), tier, distance);
        SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                blockId(pos), 0, KIND_TREASURE, tier, position.x, position.y, position.z,
                approximateDistance(distance, tier), 1.05F, interference.flags(),
                tier >= TIER_INSIGHT ? block.getBlockState().getBlock().getName().getString() : "", "", -1, -1, "", "", "");
        result.add(new Detected(signature, scoreFor(signature, ratio, distance) + 170.0D));
    }

    /**
     * Only blocks of this mod qualify, and the keywords are matched as substrings anywhere in the
     * registry path, so for example a path containing "core" also matches "ore".
     */
    private static boolean isSpiritualTreasure(BlockEntity block) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block.getBlockState().getBlock());
        if (key == null || !"immortal_cultivation_mod".equals(key.getNamespace())) {
            return false;
        }
        String path = key.getPath();
        return path.contains("ding") || path.contains("restriction") || path.contains("stele")
                || path.contains("motherstone") || path.contains("crystal") || path.contains("jade")
                || path.contains("ore") || path.contains("spirit") || path.contains("heart");
    }

    /**
     * Collects the realm, Qi, element and method text that signatures reveal. Players read their
     * attachment, with maximum Qi as the level maximum plus bonus, floored at 1. NPCs report their
     * own fields, and other creatures get only a realm, with Qi of -1 so no Qi percentage is
     * shown.
     */
    private static TargetInfo targetInfo(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + data.maxQiBonus());
            return new TargetInfo(data.cultivationLevel(), data.qi(), maxQi,
                    String.join("/", data.spiritRoots()), data.activeCultivationMethod(),
                    data.mentalAttack());
        }
        if (target instanceof CultivationNpc npc) {
            return new TargetInfo(npc.npcRealm(), npc.npcQi(), npc.npcMaxQi(),
                    npc.npcSpiritRoots(), npc.npcCultivationMethod(), 0);
        }
        // Some creature types carry a fixed realm string and others report their own; any other
        // entity gets a blank realm, which skips realm scaling in detection.
        String realm = switch (target) {
            case CrimsonSkyFlameFloodDragonEntity ignored -> "\u5143\u5a74\u4e2d\u671f";
            case BloodApeDemonGeneralEntity ignored -> "\u5143\u5a74\u524d\u671f";
            case KongmingBeetleEntity ignored -> "\u7b51\u57fa\u540e\u671f";
            case ThunderhornRockBadgerEntity badger -> badger.cultivationRealm();
            case FrostspineCaveBearEntity bear -> bear.cultivationRealm();
            case PhantomVeilFoxEntity fox -> fox.cultivationRealm();
            case CrimsonScaleFlameLizardEntity ignored -> "\u91d1\u4e39\u524d\u671f";
            case EscapedYuanyingCoreEntity ignored -> "\u5143\u5a74\u4e2d\u671f";
            case JindanEntity ignored -> "\u91d1\u4e39\u524d\u671f";
            case VaultGuardianEntity guardian -> guardian.cultivationRealm();
            default -> "";
        };
        return new TargetInfo(realm, -1, -1, "", "", 0);
    }

    /**
     * The checks run in order, so the soul-type entities become souls even if they also implement
     * `Enemy`, and players and NPCs count as cultivators before any hostility check.
     */
    private static int livingKind(LivingEntity target, TargetInfo info) {
        if (target instanceof SoulEntity || target instanceof EscapedYuanyingCoreEntity
                || target instanceof JindanEntity) {
            return KIND_SOUL;
        }
        if (target instanceof Player || target instanceof CultivationNpc) {
            return KIND_CULTIVATOR;
        }
        if (target instanceof Enemy) {
            return KIND_HOSTILE;
        }
        return KIND_LIVING;
    }

    /**
     * Players always show their real name; other entities show a custom name if set, otherwise a
     * prefixed translation key for their type.
     */
    private static String sensedEntityName(ServerPlayer viewer, LivingEntity target) {
        if (target instanceof Player) {
            return target.getName().getString();
        }
        if (target.hasCustomName() && target.getCustomName() != null) {
            return target.getCustomName().getString();
        }
        return TRANSLATED_NAME_PREFIX + target.getType().getDescriptionId();
    }

    /**
     * Player targets go to `playerHidingValue`. Others start from a base by kind: a stage-3 NPC
     * cultivator gets 58 + 90 = 148, a hostile mob with 100 max health 58 + 2 × 14 = 86, and a
     * 20-health animal about 36 + 1.3 × 5 = 42.5. Each condition that holds then multiplies in its
     * hiding factor.
     */
    private static double livingConcealment(ServerPlayer viewer, LivingEntity target, TargetInfo info,
            int kind) {
        if (target instanceof ServerPlayer other) {
            return playerHidingValue(viewer, other);
        }
        int realmIndex = CultivationLevels.getStageIndex(info.realm());
        double value = switch (kind) {
            case KIND_CULTIVATOR -> 58.0D + realmIndex * 30.0D + info.mentalResistance() * 15.0D;
            case KIND_HOSTILE -> 58.0D + Math.log10(Math.max(2.0D, target.getMaxHealth())) * 14.0D;
            case KIND_SOUL -> 76.0D + realmIndex * 26.0D;
            default -> 36.0D + Math.log10(Math.max(2.0D, target.getMaxHealth())) * 5.0D;
        };
        if (target.isInvisible()) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.INVISIBLE);
        }
        if (target.isCrouching()) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.SNEAKING);
        }
        if (!target.level().canSeeSky(target.blockPosition())) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.UNDER_COVER);
        }
        if (target.isInWater()) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.IN_WATER);
        }
        if (disguiseMaskConcealsFrom(viewer, target)) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.DISGUISE_MASK);
        }
        if (ServerEvents.isDrawingOrUsingQi(target)) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.ACTIVELY_USING_QI);
        }
        // A target is exposed if its squared velocity exceeds 0.08 (about 0.28 blocks per tick),
        // it is swinging or using an item, or the viewer was the last mob to hurt it.
        boolean exposed = target.getDeltaMovement().lengthSqr() > 0.08D
                || target.swinging
                || target.isUsingItem()
                || target.getLastHurtByMob() == viewer;
        if (exposed) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.EXPOSED_BY_ACTION);
        }
        // Persistent concealment bonus, in percent points.
        double bonus = target.getPersistentData().getDouble(CONCEALMENT_BONUS_TAG);
        // The bonus factor is floored at 0.1, so even a large negative bonus leaves a tenth of the
        // hiding value.
        return value * Math.max(0.1D, 1.0D + bonus * SpiritualSenseMultipliers.PERSISTENT_BONUS_PER_POINT);
    }

    /**
     * Uses full expansion progress, so this is the player's detection power with the sense fully
     * expanded, not the value during expansion.
     */
    public static double playerDetectionValue(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        return baseDetectionPower(player, data, 1.0F);
    }

    /**
     * Player hiding starts from the base plus mental attack (negatives count as zero), scaled by
     * the stage gap from target to viewer and by the target's luck, then by the same condition
     * factors as other entities. The muffle talisman applies here only, and the result is floored
     * at 1.
     */
    public static double playerHidingValue(ServerPlayer viewer, ServerPlayer target) {
        ModAttachments.CultivationData viewerData = ModAttachments.getData(viewer);
        ModAttachments.CultivationData targetData = ModAttachments.getData(target);
        double value = SpiritualSenseMultipliers.HIDING_BASE + Math.max(0, targetData.mentalAttack()) * SpiritualSenseMultipliers.HIDING_PER_MENTAL;
        int viewerStage = CultivationLevels.getStageIndex(viewerData.cultivationLevel());
        int targetStage = CultivationLevels.getStageIndex(targetData.cultivationLevel());
        value *= SpiritualSenseMultipliers.realmMultiplier(targetStage - viewerStage, SpiritualSenseMultipliers.HIDING_REALM_MULTIPLIER_PER_STAGE);
        value *= SpiritualSenseMultipliers.luckMultiplier(targetData.luck());
        if (target.isInvisible()) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.INVISIBLE);
        }
        if (target.isCrouching()) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.SNEAKING);
        }
        if (!target.level().canSeeSky(target.blockPosition())) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.UNDER_COVER);
        }
        if (target.isInWater()) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.IN_WATER);
        }
        if (disguiseMaskConcealsFrom(viewer, target)) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.DISGUISE_MASK);
        }
        if (UtilityTalismanItem.isMuffleActive(target)) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.MUFFLE_TALISMAN);
        }
        if (ServerEvents.isDrawingOrUsingQi(target)) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.ACTIVELY_USING_QI);
        }
        boolean exposed = target.getDeltaMovement().lengthSqr() > 0.08D
                || target.swinging
                || target.isUsingItem()
                || target.getLastHurtByMob() == viewer;
        if (exposed) {
            value *= SpiritualSenseMultipliers.hiding(
                    SpiritualSenseMultipliers.HidingSource.EXPOSED_BY_ACTION);
        }
        double bonus = target.getPersistentData().getDouble(CONCEALMENT_BONUS_TAG);
        return Math.max(1.0D, value * Math.max(
                0.1D, 1.0D + bonus * SpiritualSenseMultipliers.PERSISTENT_BONUS_PER_POINT));
    }

    /**
     * Kinds other than cultivator, hostile and soul fall back to the normal-living multiplier;
     * only living kinds reach this method.
     */
    private static double detectionTargetMultiplier(int kind) {
        SpiritualSenseMultipliers.DetectionTarget target = switch (kind) {
            case KIND_CULTIVATOR -> SpiritualSenseMultipliers.DetectionTarget.CULTIVATOR;
            case KIND_HOSTILE -> SpiritualSenseMultipliers.DetectionTarget.HOSTILE;
            case KIND_SOUL -> SpiritualSenseMultipliers.DetectionTarget.SOUL;
            default -> SpiritualSenseMultipliers.DetectionTarget.NORMAL_LIVING;
        };
        return SpiritualSenseMultipliers.detection(target);
    }

    /**
     * A blank or null realm means a creature with no cultivation, which gets no realm scaling;
     * otherwise the multiplier depends on the detector's stage minus the target's.
     */
    private static double detectionRealmMultiplier(int detectorStage, int targetStage, String realm) {
        if (realm == null || realm.isBlank()) {
            return 1.0D;
        }
        return SpiritualSenseMultipliers.realmMultiplier(detectorStage - targetStage, SpiritualSenseMultipliers.DETECTION_REALM_MULTIPLIER_PER_STAGE);
    }

    /**
     * Starts from the base plus mental attack, scaled by method proficiency when the active method
     * is known: proficiency 99 gives log10(100) = 2 times the scale, within the cap. The
     * clear-heart method multiplies further. Expansion scales power from 76% at activation to 100%
     * at full, and the persistent bonus factor is floored at 0.1.
     */
    private static double baseDetectionPower(ServerPlayer player, ModAttachments.CultivationData data,
            float progress) {
        double power = SpiritualSenseMultipliers.DETECTION_BASE + Math.max(0, data.mentalAttack()) * SpiritualSenseMultipliers.DETECTION_PER_MENTAL;
        String activeMethod = data.activeCultivationMethod();
        if (CultivationMethods.get(activeMethod) != null) {
            int proficiency = Math.max(0, data.methodProficiency(activeMethod));
            power *= 1.0D + Math.min(SpiritualSenseMultipliers.METHOD_PROFICIENCY_MAX_BONUS, Math.log10(proficiency + 1.0D) * SpiritualSenseMultipliers.METHOD_PROFICIENCY_LOG_SCALE);
        }
        if ("clear_heart".equals(activeMethod)) {
            power *= SpiritualSenseMultipliers.CLEAR_HEART_METHOD;
        }
        power *= 0.76D + progress * 0.24D;
        // Persistent detection bonus, in percent points.
        double bonus = player.getPersistentData().getDouble(SENSE_BONUS_TAG);
        return power * Math.max(0.1D, 1.0D + bonus * SpiritualSenseMultipliers.PERSISTENT_BONUS_PER_POINT);
    }

    /**
     * The look vector is compared with the direction to the target. A dot product of at least 0.94
     * (within about 20 degrees) is a tight aim and at least 0.80 (about 37 degrees) a loose aim;
     * anything wider counts as outside view.
     */
    private static double directionalFocusMultiplier(ServerPlayer viewer, Vec3 target, boolean active) {
        if (!active) {
            return 1.0D;
        }
        Vec3 toTarget = target.subtract(viewer.getEyePosition());
        // A target at the eye position has no direction to normalise, so it gets its own
        // multiplier.
        if (toTarget.lengthSqr() < 1.0E-6D) {
            return SpiritualSenseMultipliers.DIRECTIONAL_AT_SAME_POINT;
        }
        double alignment = viewer.getLookAngle().dot(toTarget.normalize());
        if (alignment >= 0.94D) {
            return SpiritualSenseMultipliers.DIRECTIONAL_TIGHT_AIM;
        }
        if (alignment >= 0.80D) {
            return SpiritualSenseMultipliers.DIRECTIONAL_LOOSE_AIM;
        }
        return SpiritualSenseMultipliers.DIRECTIONAL_OUTSIDE_VIEW;
    }

    /**
     * Attenuation by the first block between the viewer's eyes and the target; this mod's restriction,
     * force field and formation blocks weaken the sense the most, dense or unbreakable blocks more than others.
     */
    private static Interference materialInterference(ServerPlayer viewer, Vec3 target) {
        // Targets within one block of the eyes are never attenuated.
        Vec3 eye = viewer.getEyePosition();
        if (eye.distanceToSqr(target) < 1.0D) {
            return Interference.NONE;
        }
        // The clip uses collision shapes and ignores fluids, so water and lava never count as
        // interference.
        BlockHitResult hit = viewer.serverLevel().clip(new ClipContext(
                eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        // A hit within 0.6 blocks of the target counts as reaching it, so the target's own block
        // or standing surface does not weaken the signal.
        if (hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 0.36D) {
            return Interference.NONE;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState blockState = viewer.serverLevel().getBlockState(pos);
        if (blockState.isAir()) {
            return Interference.NONE;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        String path = key == null ? "" : key.getPath();
        boolean opaqueSpiritual = key != null && "immortal_cultivation_mod".equals(key.getNamespace())
                && (path.contains("restriction") || path.contains("forcefield")
                || path.contains("force_field") || path.contains("magic_circle")
                || path.contains("magic_center"));
        // Unbreakable blocks (negative destroy speed) and blocks with explosion resistance of 6 or
        // more count as dense; dense hits set the extra flag that turns off the Qi-flow fallback
        // in the living scan.
        float explosionResistance = blockState.getBlock().getExplosionResistance();
        float destroySpeed = blockState.getDestroySpeed(viewer.serverLevel(), pos);
        boolean dense = opaqueSpiritual || destroySpeed < 0.0F || explosionResistance >= 6.0F;
        int flags = FLAG_INTERFERENCE | (dense ? FLAG_DENSE_INTERFERENCE : 0);
        return new Interference(opaqueSpiritual ? SpiritualSenseMultipliers.SPIRIT_BLOCKING_INTERFERENCE : dense ? SpiritualSenseMultipliers.DENSE_SOLID_INTERFERENCE : SpiritualSenseMultipliers.NORMAL_SOLID_INTERFERENCE, flags);
    }

    /**
     * Distance is taken as a fraction of the radius, with the radius floored at 1 and the fraction
     * clamped to the 0 to 1 range. The falloff curve is multiplied by an expansion factor that
     * rises from 0.82 at activation to 1.0 at full expansion.
     */
    private static double powerAtDistance(double basePower, float progress, double distance, float radius) {
        double ratio = Mth.clamp(distance / Math.max(1.0F, radius), 0.0D, 1.0D);
        // Strongest near the observer; at the edge of the radius 38% of the power remains.
        double spread = SpiritualSenseMultipliers.DISTANCE_EFFICIENCY_MIN + SpiritualSenseMultipliers.DISTANCE_EFFICIENCY_RANGE * (1.0D - Math.pow(ratio, SpiritualSenseMultipliers.DISTANCE_CURVE_POWER));
        double expansion = 0.82D + progress * 0.18D;
        return basePower * spread * expansion;
    }

    /**
     * For example, a ratio of 0.7 is undetected, 1.0 is presence, 1.2 is identification and 1.65
     * or more is insight.
     */
    private static int detectionTier(double ratio) {
        if (ratio < 0.72D) {
            return 0;
        }
        if (ratio < 1.05D) {
            return TIER_PRESENCE;
        }
        if (ratio < 1.65D) {
            return TIER_IDENTIFICATION;
        }
        return TIER_INSIGHT;
    }

    /**
     * Presence keeps only a rough bearing: the horizontal angle is snapped to 45 degrees (30
     * degrees rounds to 45), the point is placed the full distance out along it, and the height
     * offset is capped at 4 blocks. Identification shifts the true point by a seeded offset.
     * Insight returns it unchanged.
     */
    private static Vec3 perceivedPosition(ServerPlayer viewer, Vec3 actual, int seed, int tier, double distance) {
        Vec3 eye = viewer.getEyePosition();
        if (tier == TIER_PRESENCE) {
            Vec3 delta = actual.subtract(eye);
            double horizontal = Math.max(0.001D, Math.sqrt(delta.x * delta.x + delta.z * delta.z));
            double baseAngle = Math.atan2(delta.z, delta.x);
            double step = Math.PI / 4.0D;
            double quantized = Math.round(baseAngle / step) * step;
            return eye.add(Math.cos(quantized) * distance, Mth.clamp(delta.y, -4.0D, 4.0D),
                    Math.sin(quantized) * distance).add(0, horizontal * 0.0D, 0);
        }
        if (tier == TIER_IDENTIFICATION) {
            // A linear congruential step on the seed picks one of 3600 tenth-degree angles;
            // because it depends only on the seed, the same target gets the same offset every
            // scan.
            double angle = (Math.floorMod((long) seed * 1103515245L + 12345L, 3600L)) * Math.PI / 1800.0D;
            // The error radius is 4.5% of the distance, kept between 0.65 and 3.25 blocks; a
            // target 40 blocks away is shown 1.8 blocks off.
            double error = Mth.clamp(distance * 0.045D, 0.65D, 3.25D);
            // The vertical offset uses bits above the lowest five of the seed and ranges from
            // -0.48 to 0.48 in steps of 0.12.
            double y = ((Math.floorMod(seed >>> 5, 9)) - 4) * 0.12D;
            return actual.add(Math.cos(angle) * error, y, Math.sin(angle) * error);
        }
        return actual;
    }

    /**
     * Rounds to 5, 2 or 0.5 blocks by tier and never reports less than one step; at presence 12.3
     * becomes 10 and 1.2 becomes 5.
     */
    private static float approximateDistance(double exact, int tier) {
        double step = tier == TIER_PRESENCE ? 5.0D : tier == TIER_IDENTIFICATION ? 2.0D : 0.5D;
        return (float) Math.max(step, Math.round(exact / step) * step);
    }

    /**
     * A mask conceals only when the viewer's cultivation level is not enough for Qi sense to see
     * through it, as `DisguiseMaskItem` decides.
     */
    private static boolean disguiseMaskConcealsFrom(ServerPlayer viewer, LivingEntity target) {
        ItemStack mask = DisguiseMaskItem.getEquippedMask(target);
        if (mask.isEmpty()) {
            return false;
        }
        ModAttachments.CultivationData detectorData = ModAttachments.getData(viewer);
        return !DisguiseMaskItem.canQiSenseReveal(detectorData.cultivationLevel(), mask);
    }

    private static int livingFlags(ServerPlayer viewer, LivingEntity target, int kind) {
        int flags = 0;
        if (kind == KIND_HOSTILE) {
            flags |= FLAG_HOSTILE;
        }
        // The moving threshold is a squared velocity of 0.012, about 0.11 blocks per tick, which
        // is lower than the 0.08 exposure threshold used for hiding.
        if (target.getDeltaMovement().lengthSqr() > 0.012D) {
            flags |= FLAG_MOVING;
        }
        // Injured means health below 72% of maximum.
        if (target.getHealth() < target.getMaxHealth() * 0.72F) {
            flags |= FLAG_INJURED;
        }
        if (target.isInvisible() || target.isCrouching() || disguiseMaskConcealsFrom(viewer, target)) {
            flags |= FLAG_CONCEALED;
        }
        // `&&` binds tighter than `||`, so this holds when the target uses an item, is a player
        // preparing a spell, or is an NPC with casting ticks left.
        if (target.isUsingItem() || target instanceof ServerPlayer spellCaster
                && CombatStateManager.isPreparingSpell(spellCaster)
                || target instanceof CultivationNpc npc && npc.npcCastingTicks() > 0) {
            flags |= FLAG_CASTING;
        }
        if (ServerEvents.isDrawingOrUsingQi(target)) {
            flags |= FLAG_ACTIVE;
            // Marks players who are using Qi while their Qi-use particles are hidden, so the
            // client can still tell the sense found them.
            if (target instanceof ServerPlayer qiPlayer
                    && !MethodQiParticleEffects.showQiUseParticles(qiPlayer)) {
                flags |= FLAG_SUPPRESSED_QI_PARTICLES;
            }
        }
        return flags;
    }

    /**
     * Intensity combines log10 of max health times 0.14 with a cultivation term. A player with 20
     * health at realm 3 gets 0.55 + 0.18 + 0.51 = 1.24, within the 0.55 to 2.8 clamp.
     */
    private static float spiritualIntensity(LivingEntity target, TargetInfo info, int kind) {
        int realm = CultivationLevels.getRealmIndex(info.realm());
        float maxHealth = (float) Math.log10(Math.max(2.0D, target.getMaxHealth())) * 0.14F;
        float cultivation = kind == KIND_CULTIVATOR || kind == KIND_SOUL ? realm * 0.17F
                : kind == KIND_HOSTILE ? 0.25F : 0.0F;
        return Mth.clamp(0.55F + maxHealth + cultivation, 0.55F, 2.8F);
    }

    /**
     * The main hand is preferred; the offhand item is used only when the main hand is empty.
     */
    private static String sensedArtifact(LivingEntity target) {
        ItemStack main = !target.getMainHandItem().isEmpty() ? target.getMainHandItem() : target.getOffhandItem();
        if (main.isEmpty()) {
            return "";
        }
        return main.getHoverName().getString();
    }

    /**
     * Blank or null realms yield an empty string, so creatures without cultivation show no realm
     * at any tier.
     */
    private static String approximateRealm(String realm, int tier) {
        if (realm == null || realm.isBlank()) {
            return "";
        }
        return tier >= TIER_INSIGHT ? realm : CultivationLevels.getLevelDef(realm).realm();
    }

    /**
     * Unknown values (negative value or non-positive maximum) return -1. Otherwise the percentage
     * is rounded to the step: 37 of 120 Qi is 31%, which becomes 30 at a step of 10.
     */
    private static int percentage(int value, int max, int step) {
        if (value < 0 || max <= 0) {
            return -1;
        }
        int percent = Mth.clamp(Math.round(value * 100.0F / max), 0, 100);
        return Mth.clamp(Math.round(percent / (float) step) * step, 0, 100);
    }

    /**
     * Tier dominates at 10,000 per level, then the kind base plus casting and talisman bonuses,
     * then up to 400 from the ratio capped at 4, minus distance. An identification-tier cultivator
     * at ratio 1.3 and 12 blocks scores 20000 + 520 + 130 - 12 = 20,638.
     */
    private static double scoreFor(SpiritualSensePayloads.Signature signature, double ratio, double distance) {
        double kind = switch (signature.kind()) {
            case KIND_CULTIVATOR -> 520.0D;
            case KIND_FORMATION -> 410.0D;
            case KIND_SOUL -> 450.0D;
            case KIND_HOSTILE -> 480.0D;
            case KIND_VEIN -> 380.0D;
            case KIND_TREASURE -> 260.0D;
            default -> 80.0D;
        };
        if ((signature.flags() & FLAG_CASTING) != 0) {
            kind += 220.0D;
        }
        // Talisman-marked targets outrank every other signature.
        if ((signature.flags() & FLAG_TALISMAN_MARK) != 0) {
            kind += 200_000.0D;
        }
        return signature.tier() * 10_000.0D + kind + Math.min(4.0D, ratio) * 100.0D - distance;
    }

    /**
     * Block signatures get negative ids from the position hash. `Integer.MIN_VALUE` is handled on
     * its own because its absolute value is still negative, and a zero hash becomes -1.
     */
    private static int blockId(BlockPos pos) {
        int id = pos.hashCode();
        if (id == Integer.MIN_VALUE) {
            return -Integer.MAX_VALUE;
        }
        return -Math.max(1, Math.abs(id));
    }

    /**
     * The realm index picks the range row and the stage index the column within it. Realm 3 at
     * substage 1 gives 52 blocks, 34 - 12 - 2 = 20 expansion ticks and 8 + 30 + 4 = 42 targets.
     * Unknown realm indexes get range 0; expansion never drops below 7 ticks and targets never
     * exceed 160.
     */
    private static SenseProfile profile(String realm) {
        int realmIndex = CultivationLevels.getRealmIndex(realm);
        int stageIndex = CultivationLevels.getStageIndex(realm);
        // Stage indexes run in groups of three per realm, so stages 1, 2, 3 map to substages 0, 1,
        // 2; stage 0 or below uses substage 0.
        int substage = stageIndex <= 0 ? 0 : (stageIndex - 1) % 3;
        float range = switch (realmIndex) {
            case 1 -> new float[]{8.0F, 12.0F, 15.0F}[substage];
            case 2 -> new float[]{20.0F, 28.0F, 35.0F}[substage];
            case 3 -> new float[]{40.0F, 52.0F, 65.0F}[substage];
            case 4 -> new float[]{80.0F, 100.0F, 120.0F}[substage];
            case 5 -> new float[]{150.0F, 180.0F, 210.0F}[substage];
            case 6 -> new float[]{240.0F, 270.0F, 300.0F}[substage];
            case 7 -> new float[]{340.0F, 380.0F, 420.0F}[substage];
            case 8 -> new float[]{480.0F, 540.0F, 600.0F}[substage];
            case 9 -> new float[]{700.0F, 800.0F, 900.0F}[substage];
            default -> 0.0F;
        };
        int expansion = Math.max(7, 34 - realmIndex * 4 - substage * 2);
        int targets = Math.min(160, 8 + realmIndex * 10 + substage * 4);
        return new SenseProfile(range, expansion, targets);
    }

    /**
     * A smooth-step eases expansion in and out: progress 0.25 gives 0.15625, 0.5 gives 0.5, and 1
     * gives 1.
     */
    private static float smoothStep(float progress) {
        float p = Mth.clamp(progress, 0.0F, 1.0F);
        return p * p * (3.0F - 2.0F * p);
    }

    /**
     * Per-player scan state. `startedAt` times the radius expansion, and `environment` holds the
     * last environment detections together with the radius and tick they were built at.
     */
    private static final class SenseState {
        private final long startedAt;
        private boolean directionalFocus;
        private long lastEntityScan = Long.MIN_VALUE;
        private long lastEnvironmentScan = Long.MIN_VALUE;
        private float environmentRadius;
        private List<Detected> environment = List.of();

        private SenseState(long startedAt) {
            this.startedAt = startedAt;
        }
    }

    /**
     * Pairs a signature with its ranking score; the score is used only for sorting and truncation
     * and is not sent to the client.
     */
    private record Detected(SpiritualSensePayloads.Signature signature, double score) {
    }

    /**
     * Qi and max Qi are -1 when unknown, and `mentalResistance` is the player's mental attack;
     * NPCs and creatures use 0.
     */
    private record TargetInfo(String realm, int qi, int maxQi, String elements, String method,
            int mentalResistance) {
    }

    /**
     * Carries the multiplier and flags of the first block in the way; `NONE` means no attenuation
     * and no flags.
     */
    private record Interference(double multiplier, int flags) {
        private static final Interference NONE = new Interference(1.0D, 0);
    }

    /**
     * Range in blocks, ticks to reach full range, and the most signatures a scan may send before
     * the payload cap applies.
     */
    private record SenseProfile(float maxRange, int expansionTicks, int maxTargets) {
    }
}
