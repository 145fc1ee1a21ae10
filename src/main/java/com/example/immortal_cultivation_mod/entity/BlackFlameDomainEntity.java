/*
 * Runs a black-flame domain that grows from an impact point and consumes blocks, dropped items,
 * projectiles and living entities inside its sphere. The server owns all of the logic. Each tick
 * it advances the radius through an ignition phase and an eased expansion to a base size, then
 * grows it with fuel earned from what it consumes, and copies the radius into synced data. Clients
 * only ease their local radius toward that value. Terrain corrosion uses three shared structures:
 * scanners push packed block positions into corrosionQueue and queuedCorrosion, and
 * processCorrosionQueue adds one hit per visit in corrosion until a block's resistance is reached.
 * The domain discards itself once fuel stops arriving for longer than a starvation window that
 * shrinks as it grows.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.network.BlackFlamePayloads;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 黑焰领域：服务端吞噬方块、实体与掉落物，客户端只平滑显示同步的半径。
 */
public final class BlackFlameDomainEntity extends Entity {
    /**
     * Only the server writes this value, in tick and readAdditionalSaveData. Clients ease their
     * local radius toward it, and shouldRenderAtSqrDistance reads it on either side.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(BlackFlameDomainEntity.class, EntityDataSerializers.FLOAT);

    /**
     * damageLiving runs once every 20 ticks, so this is one second's damage at the normal tick
     * rate. It is also the health threshold at or below which a target enters the pending-death
     * sequence instead of taking a hit.
     */
    public static final float DAMAGE_PER_SECOND = 100.0F;
    /**
     * Radius held during ignition and the value restored data is clamped to at the low end.
     */
    private static final double START_RADIUS = 0.35;
    /**
     * The eased expansion ends at this radius, and fuel is added on top of it.
     */
    private static final double BASE_RADIUS = 5.0;
    /**
     * Caps the activation radius plus fuel, so fuelRadius itself is capped at 48 - 5 = 43.
     */
    private static final double MAX_RADIUS = 48.0;
    private static final int SEAL_IGNITION_TICKS = 12;
    private static final int EXPANSION_TICKS = 50;
    /**
     * 12 + 50 = 62. Corrosion, damage and consumption start on this tick, and fuel growth starts
     * only after it.
     */
    private static final int ACTIVE_TICK = SEAL_IGNITION_TICKS + EXPANSION_TICKS;
    /**
     * Rate at which the radius closes on its fuel target. For example, a gain of 2.0 fuel is fully
     * reached after 25 ticks.
     */
    private static final double FUEL_EXPANSION_PER_TICK = 0.08;
    /**
     * Base scan, work and destruction budgets are scaled by radius / BASE_RADIUS and clamped
     * between their base and max values.
     */
    private static final int BASE_SCAN_PROBES_PER_TICK = 384;
    private static final int MAX_SCAN_PROBES_PER_TICK = 2048;
    private static final int BASE_CORROSION_WORK_PER_TICK = 48;
    private static final int MAX_CORROSION_WORK_PER_TICK = 256;
    private static final int BASE_BLOCK_DESTRUCTIONS_PER_TICK = 18;
    private static final int MAX_BLOCK_DESTRUCTIONS_PER_TICK = 72;
    /**
     * The scanners stop adding new positions once the queue holds this many entries.
     */
    private static final int CORROSION_QUEUE_LIMIT = 8192;
    /**
     * Number of consumeLooseMatter visits an item must survive before it is eaten. That method
     * runs on even ticks only, so this is about 16 ticks.
     */
    private static final int ITEM_CONSUMPTION_TICKS = 8;
    /**
     * The starvation window is 600 ticks at the base radius, minus 6 ticks for each block of
     * growth, with a floor of 200. At radius 25, growth is 20 blocks, so the window is 600 - 120 =
     * 480.
     */
    private static final int STARVATION_TICKS = 600;
    private static final int MIN_STARVATION_TICKS = 200;
    private static final double DURATION_LOSS_PER_GROWTH_BLOCK = 6.0;
    /**
     * Number of processPendingDeaths ticks before a held target is killed. The same value is sent
     * to clients in ClientboundDeathStart.
     */
    private static final int DEATH_SEQUENCE_TICKS = 13;
    /**
     * Per-tick caps on visual entries in the corrosion packet and on particle bursts from queue
     * processing.
     */
    private static final int MAX_BLOCK_VISUALS_PER_TICK = 12;
    private static final int MAX_CORROSION_PARTICLE_EVENTS_PER_TICK = 12;
    private static final int MAX_COLLAPSE_PARTICLE_EVENTS_PER_TICK = 12;

    /**
     * Only the UUID is kept, and owner() resolves it on each use. A null owner, or an owner that
     * is not loaded, makes damage sources carry no attacker entity.
     */
    @Nullable
    private UUID ownerUuid;
    /**
     * On the server this is the authoritative radius, and within tick it only grows. On clients it
     * is the eased display value.
     */
    private double radius = START_RADIUS;
    /**
     * Accumulated fuel, between 0 and 43. The target radius is the activation radius plus this
     * value.
     */
    private double fuelRadius;
    private int destroyedBlocks;
    /**
     * Linear index into the cube around the domain that enqueueInteriorBlocks walks. It persists
     * across ticks and saves so that a sweep spreads over many ticks.
     */
    private long scanCursor;
    /**
     * Cube side the cursor was last reduced for. When the side changes, corrodeTerrain rebases the
     * cursor into the new volume.
     */
    private int scanDiameter;
    /**
     * Tick of the last fuel gain or block destruction. Starvation is measured from here.
     */
    private int lastFuelTick;
    /**
     * Hits accumulated per packed block position, compared against corrosionResistance when the
     * block is processed.
     */
    private final Map<Long, Float> corrosion = new HashMap<>();
    private final ArrayDeque<Long> corrosionQueue = new ArrayDeque<>();
    /**
     * Mirrors the keys in corrosionQueue so that a position is never queued twice. Keys are
     * removed when polled and re-added when re-queued.
     */
    private final Set<Long> queuedCorrosion = new HashSet<>();
    /**
     * Entries are only ever added, so each target grants death fuel at most once per domain.
     */
    private final Set<UUID> creditedDeaths = new HashSet<>();
    /**
     * Visit count per item entity. Entries for items not seen during a pass are pruned every 20
     * ticks.
     */
    private final Map<UUID, Integer> itemConsumption = new HashMap<>();
    /**
     * Last qi seen per entity, used to spark when it drops. The map is cleared once it holds more
     * than 512 entries.
     */
    private final Map<UUID, Integer> lastObservedQi = new HashMap<>();
    /**
     * Targets currently held in the death sequence, keyed by UUID. This map is saved with the
     * entity.
     */
    private final Map<UUID, PendingDeath> pendingDeaths = new HashMap<>();
    /**
     * Growth pulse state, written by addFuelRadius and read by emitGrowthVfx. It holds the ticks
     * remaining, the total length, the strength (0.18 to 1), and the point the fuel came from.
     */
    private int growthPulseTicks;
    private int growthPulseDuration;
    private double growthPulseStrength;
    private Vec3 growthSource = Vec3.ZERO;
    private boolean growthSourceValid;

    /**
     * Gravity and physics are turned off here and again at the start of every tick.
     */
    public BlackFlameDomainEntity(EntityType<? extends BlackFlameDomainEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
        noCulling = true;
    }

    /**
     * create can return null, in which case nothing is spawned. The owner is kept only as a UUID.
     * lastFuelTick starts at 0, so the starvation clock runs from the domain's first tick.
     */
    public static void spawn(ServerLevel level, @Nullable LivingEntity owner, Vec3 impact) {
        BlackFlameDomainEntity domain = ModEntities.BLACK_FLAME_DOMAIN.get().create(level);
        if (domain == null) {
            return;
        }
        domain.ownerUuid = owner == null ? null : owner.getUUID();
        domain.setPos(impact.x, impact.y, impact.z);
        domain.lastFuelTick = 0;
        level.addFreshEntity(domain);
        level.playSound(null, BlockPos.containing(impact), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.PLAYERS, 0.75F, 0.34F);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Takes the larger of the local and synced radius so a client still easing toward a larger
        // value is not culled early. The distance is 5 blocks per radius block plus 128, clamped
        // to 160..384. At radius 20 that is 228, which is squared because the argument is already
        // squared.
        double visibleRadius = Math.max(radius, entityData.get(DATA_RADIUS));
        double renderDistance = Math.max(160.0, Math.min(384.0, visibleRadius * 5.0 + 128.0));
        return distance < renderDistance * renderDistance;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Starts the synced value at the ignition radius so clients do not ease from zero.
        builder.define(DATA_RADIUS, (float) START_RADIUS);
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        noPhysics = true;
        // Clients run none of the server logic below. Each tick closes 28% of the gap to the
        // synced radius.
        if (level().isClientSide) {
            // 服务端半径变化超过阈值时同步；客户端平滑补间。
            radius = Mth.lerp(0.28, radius, entityData.get(DATA_RADIUS));
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // Within a tick the radius only grows: first it is raised to the eased activation radius,
        // then after ACTIVE_TICK it steps 0.08 toward its target. At tick 37, progress is 0.5, the
        // eased value is 0.5, and activation gives 0.35 + 0.5 * 4.65 = 2.675.
        double activationRadius = activationRadius();
        double targetRadius = Math.min(MAX_RADIUS, activationRadius + fuelRadius);
        radius = Math.max(radius, activationRadius);
        if (tickCount > ACTIVE_TICK && radius < targetRadius) {
            radius = Math.min(targetRadius, radius + FUEL_EXPANSION_PER_TICK);
        }
        float syncedRadius = entityData.get(DATA_RADIUS);
        // Writes the synced value only on a change of at least 0.025, which limits how often data
        // updates go out.
        if (Math.abs(syncedRadius - radius) >= 0.025) {
            entityData.set(DATA_RADIUS, (float) radius);
        }
        // Ticks 0..11 show ignition, tick 12 fires the one-shot rupture, and the expansion front
        // shows through tick 62.
        if (tickCount < SEAL_IGNITION_TICKS) {
            emitSealIgnitionVfx(level);
        } else {
            if (tickCount == SEAL_IGNITION_TICKS) {
                emitRuptureVfx(level);
            }
            emitDomainVfx(level);
            if (tickCount <= ACTIVE_TICK) {
                emitExpansionFrontVfx(level);
            }
        }
        // On the last pulse tick the strength and source are reset, so the next addFuelRadius
        // starts a fresh pulse.
        if (growthPulseTicks > 0) {
            emitGrowthVfx(level);
            growthPulseTicks--;
            if (growthPulseTicks == 0) {
                growthPulseStrength = 0.0;
                growthSourceValid = false;
            }
        }
        // From activation on, held deaths advance every tick, terrain corrodes every tick, loose
        // matter is eaten on even ticks, entity effects run every 6 ticks, and damage is dealt
        // every 20 ticks.
        if (tickCount >= ACTIVE_TICK) {
            processPendingDeaths(level);
            corrodeTerrain(level);
            if ((tickCount & 1) == 0) {
                consumeLooseMatter(level);
            }
            if (tickCount % 6 == 0) {
                emitAffectedEntityVfx(level);
            }
            if (tickCount % 20 == 0) {
                damageLiving(level);
            }
        }

        // Both conditions must hold: the domain is past ACTIVE_TICK plus the window, and it has
        // gone longer than the window without fuel. The window is recomputed from the current
        // radius. A domain at radius 5 that never eats is discarded at tick 663.
        int remainingDuration = starvationDurationTicks();
        if (tickCount > ACTIVE_TICK + remainingDuration
                && tickCount - lastFuelTick > remainingDuration) {
            level.sendParticles(blackAsh(), getX(), getY(), getZ(), 45,
                    radius * 0.35, 0.45, radius * 0.35, 0.015);
            discard();
        }
    }

    /**
     * Stays at START_RADIUS through ignition, then eases with smoothstep (3p² - 2p³) over
     * EXPANSION_TICKS to BASE_RADIUS.
     */
    private double activationRadius() {
        if (tickCount <= SEAL_IGNITION_TICKS) {
            return START_RADIUS;
        }
        double progress = Mth.clamp((tickCount - SEAL_IGNITION_TICKS) / (double) EXPANSION_TICKS, 0.0, 1.0);
        double eased = progress * progress * (3.0 - 2.0 * progress);
        return Mth.lerp(eased, START_RADIUS, BASE_RADIUS);
    }

    /**
     * Each block grown past the base radius costs 6 ticks, rounded up, with a floor of 200. At
     * radius 48, growth is 43 blocks, so the cost is 258 and the window is 342.
     */
    private int starvationDurationTicks() {
        double grownRadius = Math.max(0.0, radius - BASE_RADIUS);
        int expansionCost = Mth.ceil(grownRadius * DURATION_LOSS_PER_GROWTH_BLOCK);
        return Math.max(MIN_STARVATION_TICKS, STARVATION_TICKS - expansionCost);
    }

    /**
     * Handles at most 24 items and 32 projectiles per call inside the sphere. The counter is
     * incremented before the check, so the 25th item ends the loop.
     */
    private void consumeLooseMatter(ServerLevel level) {
        AABB bounds = getBoundingBox().inflate(radius);
        double radiusSquared = radius * radius;
        Set<UUID> touchedItems = new HashSet<>();
        int processedItems = 0;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, bounds,
                candidate -> candidate.isAlive() && candidate.position().distanceToSqr(position()) <= radiusSquared)) {
            if (processedItems++ >= 24) {
                break;
            }
            UUID itemId = item.getUUID();
            touchedItems.add(itemId);
            // Each visit adds one to the item's count, and the item is eaten on the eighth visit.
            int progress = itemConsumption.merge(itemId, 1, Integer::sum);
            emitItemConsumptionVfx(level, item, progress);
            if (progress < ITEM_CONSUMPTION_TICKS) {
                continue;
            }
            // Fuel grows with the square root of the stack size and is multiplied by 1.75 for this
            // mod's items. A stack of 64 gives 0.15 * 8 = 1.2, or 2.1 for a mod item.
            int count = item.getItem().getCount();
            String namespace = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getNamespace();
            double spiritualMultiplier = "immortal_cultivation_mod".equals(namespace) ? 1.75 : 1.0;
            emitConsumedItemVfx(level, item.position());
            addFuelRadius(0.15 * Math.sqrt(Math.max(1, count)) * spiritualMultiplier, item.position());
            itemConsumption.remove(itemId);
            item.discard();
        }
        // Keeps progress only for items touched this call, so an item that left the sphere starts
        // again from zero. 20 is even, so this check lines up with the even-tick calls.
        if (tickCount % 20 == 0) {
            itemConsumption.keySet().retainAll(touchedItems);
        }

        // Projectiles are erased at once for 0.025 fuel each. That amount is below the pulse
        // threshold but still resets the starvation clock.
        int processedProjectiles = 0;
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, bounds,
                candidate -> candidate.isAlive() && candidate.position().distanceToSqr(position()) <= radiusSquared)) {
            if (processedProjectiles++ >= 32) {
                break;
            }
            Vec3 source = projectile.position();
            level.sendParticles(blackCore(), source.x, source.y, source.z, 5, 0.12, 0.12, 0.12, 0.01);
            projectile.discard();
            addFuelRadius(0.025, source);
        }
    }

    /**
     * Measures distance from each target's mid-height to the domain's position. Targets already
     * held in a death sequence are excluded, so they are not hit again while held.
     */
    private void damageLiving(ServerLevel level) {
        AABB bounds = getBoundingBox().inflate(radius);
        double radiusSquared = radius * radius;
        LivingEntity owner = owner();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate.isAlive()
                        && !pendingDeaths.containsKey(candidate.getUUID())
                        && candidate.position().add(0, candidate.getBbHeight() * 0.5, 0).distanceToSqr(position()) <= radiusSquared)) {
            if (target.isInvulnerable()) {
                continue;
            }
            // Equipment is worn down before the health check, so held targets lose durability too.
            corrodeEquipment(target);
            // Clears burning on every pulse, and beginPendingDeath and processPendingDeaths clear
            // it again while a target is held.
            target.setRemainingFireTicks(0);
            // A target at or below 100 health is held for the death sequence instead of taking
            // this hit.
            if (target.getHealth() <= DAMAGE_PER_SECOND) {
                beginPendingDeath(level, target);
                continue;
            }

            boolean aliveBefore = target.isAlive();
            target.hurt(damageSources().indirectMagic(this, owner), DAMAGE_PER_SECOND);
            // Credits fuel only when this hit turned a living target dead. creditedDeaths.add
            // returns false for a UUID that was already credited.
            if (aliveBefore && (!target.isAlive() || target.getHealth() <= 0.0F)
                    && creditedDeaths.add(target.getUUID())) {
                Vec3 source = target.position().add(0, target.getBbHeight() * 0.5, 0);
                emitConsumedDeathVfx(level, target, source);
                addFuelRadius(killFuel(target), source);
            }
        }
    }

    /**
     * Records the target's invulnerability, gravity and AI flags before overwriting them so that
     * restoreFlags can put them back. The target's fuel and center are computed here, at the start
     * of the sequence.
     */
    private void beginPendingDeath(ServerLevel level, LivingEntity target) {
        UUID targetId = target.getUUID();
        if (pendingDeaths.containsKey(targetId)) {
            return;
        }
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);
        PendingDeath death = new PendingDeath(
                target.isInvulnerable(),
                target.isNoGravity(),
                target instanceof Mob mob && mob.isNoAi(),
                killFuel(target),
                center);
        pendingDeaths.put(targetId, death);
        // Health is lowered to at most 1 and the target is made invulnerable, so nothing else
        // finishes it during the sequence.
        target.setHealth(Math.min(target.getHealth(), 1.0F));
        target.setInvulnerable(true);
        target.setNoGravity(true);
        target.setDeltaMovement(Vec3.ZERO);
        target.setRemainingFireTicks(0);
        if (target instanceof Mob mob) {
            mob.setNoAi(true);
        }
        // Tells tracking clients, and the target itself when it is a player, to play the client
        // side of the sequence for 13 ticks.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new BlackFlamePayloads.ClientboundDeathStart(target.getId(), DEATH_SEQUENCE_TICKS));
    }

    /**
     * Each tick it counts the hold, pins the target in place and emits stage effects. On tick 13
     * it restores the target's flags, drops the entry, and kills the target unless it was
     * invulnerable before the hold.
     */
    private void processPendingDeaths(ServerLevel level) {
        Iterator<Map.Entry<UUID, PendingDeath>> iterator = pendingDeaths.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingDeath> entry = iterator.next();
            Entity found = level.getEntity(entry.getKey());
            // A target that is not currently loaded keeps its entry, so the sequence resumes when
            // it returns. The entry is dropped if the target is removed or is no longer living.
            if (found == null) {
                continue;
            }
            if (!(found instanceof LivingEntity target) || target.isRemoved()) {
                iterator.remove();
                continue;
            }
            PendingDeath death = entry.getValue();
            death.ticks++;
            target.setDeltaMovement(Vec3.ZERO);
            target.setNoGravity(true);
            target.setRemainingFireTicks(0);
            if (target instanceof Mob mob) {
                mob.setNoAi(true);
            }
            emitPendingDeathVfx(level, target, death);
            if (death.ticks < DEATH_SEQUENCE_TICKS) {
                continue;
            }

            // Flags are restored before the killing hit so that the invulnerability set for the
            // hold no longer blocks damage.
            death.restoreFlags(target);
            iterator.remove();
            // A target that was invulnerable before the hold is released unharmed and grants no
            // fuel.
            if (death.wasInvulnerable) {
                continue;
            }

            // If the maximum-damage hit leaves the target alive, its health is set to zero
            // directly.
            target.hurt(damageSources().indirectMagic(this, owner()), Float.MAX_VALUE);
            if (target.isAlive()) {
                target.setHealth(0.0F);
            }
            if (creditedDeaths.add(target.getUUID())) {
                emitConsumedDeathVfx(level, target, death.center);
                addFuelRadius(death.fuel, death.center);
            }
        }
    }

    /**
     * Restores flags on every held target that is currently loaded, then forgets all entries.
     */
    private void releasePendingDeaths(ServerLevel level) {
        for (Map.Entry<UUID, PendingDeath> entry : pendingDeaths.entrySet()) {
            if (level.getEntity(entry.getKey()) instanceof LivingEntity target) {
                entry.getValue().restoreFlags(target);
            }
        }
        pendingDeaths.clear();
    }

    /**
     * Any removal gives the pending targets their flags back. An unloaded domain has saved its
     * pending deaths, so their sequences resume when it loads again.
     */
    @Override
    public void onRemovedFromLevel() {
        if (level() instanceof ServerLevel level) {
            releasePendingDeaths(level);
        }
        super.onRemovedFromLevel();
    }

    /**
     * The stages run by tick count: 1-4 ash over the body, 5-6 a core ring at the feet, 7-9
     * sparks, then 10-13 fragments drawn inward.
     */
    private void emitPendingDeathVfx(ServerLevel level, LivingEntity target, PendingDeath death) {
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);
        if (death.ticks <= 4) {
            level.sendParticles(blackAsh(), center.x, center.y, center.z, 3,
                    target.getBbWidth() * 0.45, target.getBbHeight() * 0.42,
                    target.getBbWidth() * 0.45, 0.003);
            return;
        }
        if (death.ticks <= 6) {
            level.sendParticles(blackCore(), center.x, target.getY() + 0.04, center.z, 5,
                    target.getBbWidth() * 0.38, 0.025, target.getBbWidth() * 0.38, 0.004);
            return;
        }
        if (death.ticks <= 9) {
            level.sendParticles(blackSpark(), center.x, center.y, center.z, 5,
                    target.getBbWidth() * 0.28, target.getBbHeight() * 0.3,
                    target.getBbWidth() * 0.28, 0.012);
            return;
        }

        // The fragment spread shrinks from 0.8 of the body size at tick 10 to 0.2 at tick 13.
        double shrink = 1.0 - (death.ticks - 9) / 5.0;
        for (int fragment = 0; fragment < 8; fragment++) {
            Vec3 start = center.add((random.nextDouble() - 0.5) * target.getBbWidth() * shrink,
                    (random.nextDouble() - 0.5) * target.getBbHeight() * shrink,
                    (random.nextDouble() - 0.5) * target.getBbWidth() * shrink);
            Vec3 inward = center.subtract(start);
            movingParticle(level, fragment % 3 == 0 ? blackSpark() : blackCore(),
                    start, inward.lengthSqr() < 1.0E-5 ? Vec3.ZERO : inward.normalize().scale(0.08));
        }
    }

    /**
     * Each damageable item in any slot loses 2% of its maximum durability, rounded up, with a
     * minimum of 2. An item with 1561 maximum durability loses 32 per pulse.
     */
    private static void corrodeEquipment(LivingEntity target) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = target.getItemBySlot(slot);
            if (stack.isDamageableItem()) {
                int durabilityBurn = Math.max(2, Mth.ceil(stack.getMaxDamage() * 0.02));
                stack.hurtAndBreak(durabilityBurn, target, slot);
            }
        }
    }

    /**
     * Realm index 1, 2 and 3 gives 1, 2 and 4 fuel, and index 4 or higher gives 7 plus 2 per step.
     * Up to 2 more comes from maximum health / 10000 and up to 1 from qi / 100000. Index 5 with
     * 500 health and 20000 qi gives 9 + 0.05 + 0.2 = 9.25.
     */
    private double killFuel(LivingEntity target) {
        int realm = 0;
        int qi = 0;
        if (target instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            realm = CultivationLevels.getRealmIndex(data.cultivationLevel());
            qi = data.qi();
        } else if (target instanceof CultivationNpc npc) {
            realm = CultivationLevels.getRealmIndex(npc.npcRealm());
            qi = npc.npcQi();
        } else if (target instanceof CrimsonSkyFlameFloodDragonEntity
                || target instanceof BloodApeDemonGeneralEntity
                || target instanceof EscapedYuanyingCoreEntity) {
            realm = 4;
        } else if (target instanceof CrimsonScaleFlameLizardEntity) {
            realm = 3;
        } else if (target instanceof KongmingBeetleEntity) {
            realm = 2;
        }
        double realmFuel = switch (realm) {
            case 1 -> 1.0;
            case 2 -> 2.0;
            case 3 -> 4.0;
            default -> realm >= 4
                    ? 7.0 + (realm - 4) * 2.0
                    : 0.0;
        };
        // With a realm index of 0 or below, the fallback is 0.5 for animals, 0.7 for enemies, and
        // otherwise maximum health / 80 clamped to 0.25..0.7. Twenty health gives 0.25.
        if (realmFuel > 0.0) {
            return realmFuel + Math.min(2.0, target.getMaxHealth() / 10000.0) + Math.min(1.0, qi / 100000.0);
        }
        if (target instanceof Animal) {
            return 0.5;
        }
        if (target instanceof Enemy) {
            return 0.7;
        }
        return Mth.clamp(target.getMaxHealth() / 80.0, 0.25, 0.7);
    }

    private void corrodeTerrain(ServerLevel level) {
        // The cube side is 2 * ceil(radius) + 1, so radius 5 gives side 11 and volume 1331. The
        // cursor is rebased only when the side changes.
        int wholeRadius = Math.max(1, Mth.ceil(radius));
        int diameter = wholeRadius * 2 + 1;
        int volume = diameter * diameter * diameter;
        if (scanDiameter != diameter) {
            scanDiameter = diameter;
            scanCursor = Math.floorMod(scanCursor, (long) volume);
        }

        int scanBudget = terrainScanBudget();
        // At radius 5 the frontier may add 12 + 5 = 17 blocks, and its random pass gets 384 / 10 =
        // 38 probes.
        int frontierAddLimit = Mth.clamp(12 + Mth.ceil(radius * 0.92), 16, 56);
        enqueueFrontierBlocks(level, Math.max(12, scanBudget / 10), frontierAddLimit);
        // The frontier is queued before the interior so that its priority entries sit at the front
        // of the queue this tick.
        enqueueInteriorBlocks(level, wholeRadius, diameter, volume, scanBudget);

        List<BlackFlamePayloads.BlockVisual> visuals = new ArrayList<>(MAX_BLOCK_VISUALS_PER_TICK);
        processCorrosionQueue(level, visuals);
        if (!visuals.isEmpty()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(this,
                    new BlackFlamePayloads.ClientboundBlockCorrosion(List.copyOf(visuals)));
        }
    }

    /**
     * Two passes, both queued with priority. The first walks a ring of columns at 96.5% of the
     * radius that rotates 0.431 radians per tick, taking the top three blocks of each column that
     * lie inside the sphere. The second probes random points at most min(1.1, 0.2 * radius) inside
     * the shell.
     */
    private void enqueueFrontierBlocks(ServerLevel level, int probes, int addLimit) {
        int added = 0;
        int columns = Mth.clamp(addLimit * 2, 24, 96);
        double horizontalRadius = Math.max(0.5, radius * 0.965);
        double phase = tickCount * 0.431;
        double radiusSquared = radius * radius;
        for (int column = 0; column < columns && added < addLimit; column++) {
            double angle = phase + column * Mth.TWO_PI / columns;
            int x = Mth.floor(getX() + Math.cos(angle) * horizontalRadius);
            int z = Mth.floor(getZ() + Math.sin(angle) * horizontalRadius);
            BlockPos columnProbe = new BlockPos(x, blockPosition().getY(), z);
            // Columns in unloaded chunks are skipped so the heightmap is never read from them.
            if (!level.hasChunkAt(columnProbe)) {
                continue;
            }
            // The heightmap gives the first free height above the surface, so subtracting 1 gives
            // the topmost block, with leaves ignored.
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            for (int depth = 0; depth < 3 && added < addLimit; depth++) {
                BlockPos block = new BlockPos(x, surfaceY - depth, z);
                double dx = block.getX() + 0.5 - getX();
                double dy = block.getY() + 0.5 - getY();
                double dz = block.getZ() + 0.5 - getZ();
                if (dx * dx + dy * dy + dz * dz > radiusSquared) {
                    continue;
                }
                if (enqueueCorrosion(level, block, true)) {
                    added++;
                }
            }
        }

        for (int probe = 0; probe < probes && added < addLimit && corrosionQueue.size() < CORROSION_QUEUE_LIMIT; probe++) {
            Vec3 direction = randomUnitVector();
            double depth = random.nextDouble() * Math.min(1.1, radius * 0.2);
            double distance = Math.max(0.0, radius - depth);
            BlockPos block = blockPosition().offset(
                    (int) Math.round(direction.x * distance),
                    (int) Math.round(direction.y * distance),
                    (int) Math.round(direction.z * distance));
            if (enqueueCorrosion(level, block, true)) {
                added++;
            }
        }
    }

    /**
     * Decodes the cursor with x varying fastest, then z, then y, each centred on the domain. With
     * side 11, index 130 gives x = 4, z = -5, y = -4. Cells outside the sphere are skipped, and a
     * pass over 1331 cells takes about 3.5 ticks at 384 probes.
     */
    private void enqueueInteriorBlocks(ServerLevel level, int wholeRadius, int diameter, int volume, int probes) {
        double radiusSquared = radius * radius;
        for (int probe = 0; probe < probes && corrosionQueue.size() < CORROSION_QUEUE_LIMIT; probe++) {
            int index = (int) Math.floorMod(scanCursor++, (long) volume);
            int x = index % diameter - wholeRadius;
            int z = (index / diameter) % diameter - wholeRadius;
            int y = index / (diameter * diameter) - wholeRadius;
            if (x * x + y * y + z * z > radiusSquared) {
                continue;
            }
            enqueueCorrosion(level, blockPosition().offset(x, y, z), false);
        }
    }

    /**
     * Returns true only when a new position was queued. It refuses positions that are already
     * queued, in unloaded chunks, or outside the world border, and it clears stale progress for
     * air.
     */
    private boolean enqueueCorrosion(ServerLevel level, BlockPos block, boolean priority) {
        long positionKey = block.asLong();
        if (queuedCorrosion.contains(positionKey)
                || !level.hasChunkAt(block)
                || !level.getWorldBorder().isWithinBounds(block)) {
            return false;
        }

        BlockState state = level.getBlockState(block);
        if (state.isAir()) {
            corrosion.remove(positionKey);
            return false;
        }
        queuedCorrosion.add(positionKey);
        // Priority blocks start at their resistance minus 1, capped at 4, so frontier blocks fall
        // quickly. Hardness 1.5 gives resistance 4.75, which is primed to 3.75, so the next visit
        // destroys the block.
        if (priority) {
            float resistance = corrosionResistance(level, block, state);
            float primed = Math.min(4.0F, Math.max(0.0F, resistance - 1.0F));
            if (primed > corrosion.getOrDefault(positionKey, 0.0F)) {
                corrosion.put(positionKey, primed);
            }
        }
        // Priority and fluid blocks go to the front of the queue, and all others go to the back.
        if (priority || !state.getFluidState().isEmpty()) {
            corrosionQueue.addFirst(positionKey);
        } else {
            corrosionQueue.addLast(positionKey);
        }
        return true;
    }

    /**
     * Work is limited to the entries present at the start, so keys re-queued at the back are not
     * visited again in the same tick when the queue is short. Each visit adds one hit. A block
     * short of its resistance, or blocked because the destruction budget is spent, keeps its
     * progress and goes to the back.
     */
    private void processCorrosionQueue(ServerLevel level, List<BlackFlamePayloads.BlockVisual> visuals) {
        int availableAtStart = corrosionQueue.size();
        int work = Math.min(availableAtStart, corrosionWorkBudget());
        int destructionBudget = blockDestructionBudget();
        int destroyedThisTick = 0;
        int corrosionParticleEvents = 0;
        int collapseParticleEvents = 0;
        for (int index = 0; index < work; index++) {
            Long boxedKey = corrosionQueue.pollFirst();
            if (boxedKey == null) {
                break;
            }
            long positionKey = boxedKey;
            queuedCorrosion.remove(positionKey);
            BlockPos block = BlockPos.of(positionKey);
            if (!level.hasChunkAt(block) || !level.getWorldBorder().isWithinBounds(block)) {
                corrosion.remove(positionKey);
                continue;
            }

            BlockState state = level.getBlockState(block);
            if (state.isAir()) {
                corrosion.remove(positionKey);
                continue;
            }

            // A resistance-1 block such as leaves or a fluid reaches its resistance on its first
            // visit.
            float next = corrosion.getOrDefault(positionKey, 0.0F) + 1.0F;
            float resistance = corrosionResistance(level, block, state);
            float progress = Mth.clamp(next / resistance, 0.0F, 1.0F);
            if (visuals.size() < MAX_BLOCK_VISUALS_PER_TICK) {
                visuals.add(new BlackFlamePayloads.BlockVisual(positionKey, progress));
            }
            if (next < resistance || destroyedThisTick >= destructionBudget) {
                // Progress is capped at the resistance, so a block held back only by the budget is
                // destroyed on its next visit.
                corrosion.put(positionKey, Math.min(next, resistance));
                enqueueKnownCorrosion(positionKey);
                if (corrosionParticleEvents < MAX_CORROSION_PARTICLE_EVENTS_PER_TICK) {
                    emitBlockCorrosionVfx(level, block, state, progress);
                    corrosionParticleEvents++;
                }
                continue;
            }

            corrosion.remove(positionKey);
            Vec3 consumedAt = Vec3.atCenterOf(block);
            // The fluid state is read before the erase, because afterwards the block is gone.
            boolean containsFluid = !level.getFluidState(block).isEmpty();
            boolean consumed = SpellDestruction.eraseNow(level, block, owner());
            if (consumed) {
                if (collapseParticleEvents < MAX_COLLAPSE_PARTICLE_EVENTS_PER_TICK) {
                    emitBlockCollapseVfx(level, block, state, containsFluid);
                    collapseParticleEvents++;
                }
                destroyedThisTick++;
                destroyedBlocks++;
                // Destroying a block counts as feeding and resets the starvation clock even when
                // no fuel is added.
                lastFuelTick = tickCount;
                // Every 50th destroyed block adds 0.25 fuel, and each block from this mod adds
                // 0.02.
                if (destroyedBlocks % 50 == 0) {
                    addFuelRadius(0.25, consumedAt);
                }
                if ("immortal_cultivation_mod".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) {
                    addFuelRadius(0.02, consumedAt);
                }
            } else {
                // A failed erase leaves the block at full resistance, so it is retried on its next
                // visit.
                corrosion.put(positionKey, resistance);
                enqueueKnownCorrosion(positionKey);
            }
        }
    }

    /**
     * Re-queues a key at the back unless it is already queued.
     */
    private void enqueueKnownCorrosion(long positionKey) {
        if (queuedCorrosion.add(positionKey)) {
            corrosionQueue.addLast(positionKey);
        }
    }

    /**
     * The three budgets scale with radius / 5. At radius 20 (scale 4), scanning gets 1536 probes,
     * work is 48 * 4 * 2 = 384 clamped to 256, and destruction is 72 clamped to 72.
     */
    private int terrainScanBudget() {
        double scale = Math.max(1.0, radius / BASE_RADIUS);
        return Mth.clamp(Mth.ceil(BASE_SCAN_PROBES_PER_TICK * scale),
                BASE_SCAN_PROBES_PER_TICK, MAX_SCAN_PROBES_PER_TICK);
    }

    private int corrosionWorkBudget() {
        double scale = Math.max(1.0, radius / BASE_RADIUS);
        return Mth.clamp(Mth.ceil(BASE_CORROSION_WORK_PER_TICK * scale * Math.sqrt(scale)),
                BASE_CORROSION_WORK_PER_TICK, MAX_CORROSION_WORK_PER_TICK);
    }

    private int blockDestructionBudget() {
        double scale = Math.max(1.0, radius / BASE_RADIUS);
        return Mth.clamp(Mth.ceil(BASE_BLOCK_DESTRUCTIONS_PER_TICK * scale),
                BASE_BLOCK_DESTRUCTIONS_PER_TICK, MAX_BLOCK_DESTRUCTIONS_PER_TICK);
    }

    /**
     * Fluids, fire, soul fire, leaves and flowers take one visit, unbreakable blocks 24, and logs
     * 3. Everything else takes 1 + 2.5 × hardness, clamped to 1..18, so hardness 3 gives 8.5 and
     * any hardness of 6.8 or more gives 18.
     */
    private static float corrosionResistance(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.getFluidState(pos).isEmpty()
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)) {
            return 1.0F;
        }
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0.0F) {
            return 24.0F;
        }
        if (state.is(BlockTags.LOGS)) {
            return 3.0F;
        }
        return Mth.clamp(1.0F + hardness * 2.5F, 1.0F, 18.0F);
    }

    /**
     * Ignores non-positive amounts. The starvation clock resets even when the cap leaves no gain.
     * A pulse starts only for gains of 0.05 or more, lasting 12 ticks from 0.5 up and 6 ticks
     * below that. Strength is gain / 4 clamped to 0.18..1, so a gain of 1.2 gives 0.3.
     */
    private void addFuelRadius(double amount, Vec3 source) {
        if (amount <= 0.0) {
            return;
        }
        double previous = fuelRadius;
        fuelRadius = Math.min(MAX_RADIUS - BASE_RADIUS, fuelRadius + amount);
        double gained = fuelRadius - previous;
        lastFuelTick = tickCount;
        if (gained < 0.05) {
            return;
        }
        int duration = gained >= 0.5 ? 12 : 6;
        boolean startingPulse = growthPulseTicks <= 0;
        // The trail source moves to this fuel's position only when its pulse lasts at least as
        // long as the time already remaining.
        if (duration >= growthPulseTicks) {
            growthSource = source;
            growthSourceValid = true;
        }
        growthPulseTicks = Math.max(growthPulseTicks, duration);
        // The total length is kept so that emitGrowthVfx can compute elapsed ticks as the total
        // minus the remaining ticks.
        growthPulseDuration = startingPulse ? growthPulseTicks : Math.max(growthPulseDuration, growthPulseTicks);
        growthPulseStrength = Math.max(growthPulseStrength, Mth.clamp(gained / 4.0, 0.18, 1.0));
    }

    /**
     * Particles spiral inward from a shell of radius 2.2 + 0.09 × tick, with 8 + tick / 2 points.
     * Both grow as ignition proceeds.
     */
    private void emitSealIgnitionVfx(ServerLevel level) {
        Vec3 center = position();
        level.sendParticles(blackCore(), center.x, center.y, center.z, 2, 0.025, 0.025, 0.025, 0.002);
        int points = 8 + tickCount / 2;
        double shell = 2.2 + tickCount * 0.09;
        for (int point = 0; point < points; point++) {
            Vec3 direction = sphereDirection(point, points, tickCount * 0.11);
            Vec3 start = center.add(direction.scale(shell)).add(0.0, Math.sin(point * 1.7 + tickCount * 0.2) * 0.18, 0.0);
            Vec3 inward = center.subtract(start).normalize().scale(0.075 + tickCount * 0.0025);
            movingParticle(level, point % 3 == 0 ? violetEdge() : blackCore(), start, inward);
        }
        if (tickCount % 3 == 0) {
            level.sendParticles(blackAsh(), center.x, center.y, center.z, 3, 0.12, 0.12, 0.12, 0.005);
        }
    }

    /**
     * Three shells of 16, 20 and 24 points at radii 0.65, 1.27 and 1.89 burst outward, faster on
     * the outer shells.
     */
    private void emitRuptureVfx(ServerLevel level) {
        Vec3 center = position();
        for (int shell = 0; shell < 3; shell++) {
            int points = 16 + shell * 4;
            double shellRadius = 0.65 + shell * 0.62;
            for (int point = 0; point < points; point++) {
                Vec3 direction = sphereDirection(point, points, shell * 0.73);
                Vec3 start = center.add(direction.scale(shellRadius));
                ParticleOptions particle = paletteParticle(point + shell * 17);
                movingParticle(level, particle, start, direction.scale(0.12 + shell * 0.025));
            }
        }
        level.sendParticles(blackAsh(), center.x, center.y, center.z, 18, 0.28, 0.28, 0.28, 0.018);
        level.playSound(null, blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.65F, 0.27F);
    }

    /**
     * Every 4 ticks, 12..28 points ride the current radius outward. Three of every nine indices
     * are skipped, and the skipped ones shift every 2 ticks, which leaves moving gaps in the
     * front.
     */
    private void emitExpansionFrontVfx(ServerLevel level) {
        if (tickCount % 4 != 0) {
            return;
        }
        int points = Mth.clamp(12 + Mth.ceil(radius * 0.8), 12, 28);
        double phase = tickCount * 0.19;
        for (int point = 0; point < points; point++) {
            int fragment = Math.floorMod(point + tickCount / 2, 9);
            if (fragment == 0 || fragment == 4 || fragment == 5) {
                continue;
            }
            Vec3 direction = sphereDirection(point, points, phase);
            Vec3 front = position().add(direction.scale(radius));
            movingParticle(level, paletteParticle(point + tickCount), front,
                    direction.scale(0.08));
        }
    }

    /**
     * Every 4 ticks the boundary gets 18 + ceil(2.2 × radius) points, clamped to 24..128, so
     * radius 10 gives 40. Two of every 13 are skipped, the edge wobbles by ±0.17, and each
     * particle curls sideways while drifting randomly in or out.
     */
    private void emitDomainVfx(ServerLevel level) {
        double phase = tickCount * 0.11;
        if (tickCount % 4 == 0) {
            int boundaryPoints = Mth.clamp(18 + Mth.ceil(radius * 2.2), 24, 128);
            for (int point = 0; point < boundaryPoints; point++) {
                int fragment = Math.floorMod(point + tickCount / 3, 13);
                if (fragment == 0 || fragment == 7) {
                    continue;
                }
                Vec3 direction = sphereDirection(point, boundaryPoints, phase);
                double brokenEdge = radius + Math.sin(point * 1.91 + phase) * 0.17;
                Vec3 edge = position().add(direction.scale(brokenEdge));
                Vec3 curl = new Vec3(-direction.z, direction.y * 0.15, direction.x)
                        .scale(0.018);
                movingParticle(level, paletteParticle(point + tickCount / 2), edge,
                        curl.add(direction.scale(random.nextBoolean() ? -0.018 : 0.026)));
            }
        }

        // Every 6 ticks, points between 18% and 84% of the radius drift inward with a sideways
        // swirl, and one spark marks a random interior point.
        if (tickCount % 6 == 0) {
            int inner = Mth.clamp(4 + Mth.ceil(radius * 0.42), 6, 26);
            for (int point = 0; point < inner; point++) {
                Vec3 direction = randomUnitVector();
                double distance = radius * (0.18 + random.nextDouble() * 0.66);
                Vec3 start = position().add(direction.scale(distance));
                Vec3 tangent = new Vec3(-direction.z, direction.y * 0.2, direction.x).scale(0.025);
                Vec3 inward = position().subtract(start).normalize().scale(0.018);
                movingParticle(level, point % 3 == 0 ? violetEdge() : blackCore(), start, inward.add(tangent));
            }
            Vec3 distortion = position().add(randomUnitVector().scale(radius * (0.35 + random.nextDouble() * 0.45)));
            level.sendParticles(blackSpark(), distortion.x, distortion.y, distortion.z, 1, 0.02, 0.02, 0.02, 0.012);
        }
        if (tickCount % 12 == 0) {
            emitPredatoryTendrils(level);
        }
        if (tickCount % 12 == 0) {
            level.sendParticles(blackAsh(), getX(), getY(), getZ(), Mth.clamp(4 + Mth.ceil(radius * 0.42), 5, 26),
                    radius * 0.58, radius * 0.28, radius * 0.58, 0.003);
        }
        if (tickCount % 18 == 0) {
            level.playSound(null, blockPosition(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.44F,
                    0.31F + random.nextFloat() * 0.08F);
        }
    }

    /**
     * Each tendril places 4 particles from 25% to 87% of the radius along a random direction,
     * bowing sideways by up to 7.5% of the radius at its middle. Radius 20 and up gives three
     * tendrils.
     */
    private void emitPredatoryTendrils(ServerLevel level) {
        int tendrils = radius >= 20.0 ? 3 : 2;
        for (int tendril = 0; tendril < tendrils; tendril++) {
            Vec3 direction = randomUnitVector();
            Vec3 tangent = new Vec3(-direction.z, direction.y * 0.3, direction.x);
            for (int segment = 0; segment < 4; segment++) {
                double progress = segment / 3.0;
                double distance = radius * (0.25 + progress * 0.62);
                double curl = Math.sin(progress * Math.PI) * radius * 0.075;
                Vec3 point = position().add(direction.scale(distance)).add(tangent.scale(curl));
                Vec3 lash = direction.scale(segment == 4 ? 0.065 : -0.012)
                        .add(tangent.normalize().scale(0.018));
                movingParticle(level, segment < 3 && tendril != 0 ? blackCore() : violetEdge(), point, lash);
            }
        }
    }

    /**
     * For the first two ticks of a pulse the shell pulls inward, and after that it bursts outward.
     * Both are scaled by strength. The sound plays on elapsed tick 2.
     */
    private void emitGrowthVfx(ServerLevel level) {
        int elapsed = Math.max(0, growthPulseDuration - growthPulseTicks);
        // A 12-tick pulse contracts on elapsed ticks 0 and 1, because this method runs before tick
        // decrements the counter.
        boolean contraction = elapsed < 2;
        int basePoints = growthPulseStrength >= 0.5 ? 28 : 18;
        int points = Mth.clamp(basePoints + Mth.ceil(radius * 0.95), basePoints, 76);
        for (int point = 0; point < points; point++) {
            int fragment = Math.floorMod(point + tickCount, 8);
            if (fragment == 2 || fragment == 6) {
                continue;
            }
            Vec3 direction = sphereDirection(point, points, tickCount * 0.23);
            double shell = Math.max(0.35, radius - (contraction ? 0.30 + growthPulseStrength * 0.55 : 0.0));
            Vec3 edge = position().add(direction.scale(shell));
            Vec3 velocity = direction.scale(contraction
                    ? -(0.07 + growthPulseStrength * 0.04)
                    : (0.08 + growthPulseStrength * 0.08));
            movingParticle(level, paletteParticle(point + elapsed * 7), edge, velocity);
        }
        // Four particles along the line from the fuel source toward the center show where the
        // growth came from.
        if (growthSourceValid) {
            Vec3 towardCenter = position().subtract(growthSource);
            if (towardCenter.lengthSqr() > 0.01) {
                Vec3 velocity = towardCenter.normalize().scale(0.055 + growthPulseStrength * 0.05);
                for (int trail = 1; trail <= 4; trail++) {
                    Vec3 point = growthSource.lerp(position(), trail / 5.0);
                    movingParticle(level, trail >= 3 ? violetEdge() : blackCore(), point, velocity);
                }
            }
        }
        if (elapsed == 2) {
            level.playSound(null, blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS,
                    0.8F + (float) growthPulseStrength * 0.45F,
                    0.32F + (float) (1.0 - growthPulseStrength) * 0.12F);
        }
    }

    /**
     * Marks up to 20 living targets in the sphere with inward-moving patches. It also sparks any
     * player or cultivation NPC whose qi fell since the last check.
     */
    private void emitAffectedEntityVfx(ServerLevel level) {
        AABB bounds = getBoundingBox().inflate(radius);
        double radiusSquared = radius * radius;
        int processed = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate.isAlive()
                        && !pendingDeaths.containsKey(candidate.getUUID())
                        && candidate.position().add(0, candidate.getBbHeight() * 0.5, 0).distanceToSqr(position()) <= radiusSquared)) {
            if (processed++ >= 20) {
                break;
            }
            Vec3 bodyCenter = target.position().add(0, target.getBbHeight() * 0.52, 0);
            for (int patch = 0; patch < 3; patch++) {
                Vec3 direction = randomUnitVector();
                Vec3 start = bodyCenter.add(
                        direction.x * Math.max(0.18, target.getBbWidth() * 0.46),
                        direction.y * Math.max(0.30, target.getBbHeight() * 0.44),
                        direction.z * Math.max(0.18, target.getBbWidth() * 0.46));
                Vec3 inward = bodyCenter.subtract(start).normalize().scale(0.038);
                movingParticle(level, patch == 0 ? blackCore() : violetEdge(), start, inward);
            }
            int qi = observedQi(target);
            if (qi >= 0) {
                Integer previous = lastObservedQi.put(target.getUUID(), qi);
                if (previous != null && qi < previous) {
                    level.sendParticles(blackSpark(), bodyCenter.x, bodyCenter.y, bodyCenter.z, 9,
                            target.getBbWidth() * 0.45, target.getBbHeight() * 0.35,
                            target.getBbWidth() * 0.45, 0.025);
                }
            }
        }
        // The map is bounded by clearing it, so the next pass only records qi and sparks nothing.
        if (lastObservedQi.size() > 512) {
            lastObservedQi.clear();
        }
    }

    /**
     * Returns -1 for entities without qi, which the caller skips.
     */
    private static int observedQi(LivingEntity target) {
        if (target instanceof Player player) {
            return ModAttachments.getData(player).qi();
        }
        if (target instanceof CultivationNpc npc) {
            return npc.npcQi();
        }
        return -1;
    }

    private void emitItemConsumptionVfx(ServerLevel level, ItemEntity item, int progress) {
        Vec3 center = item.position().add(0, 0.18, 0);
        if (progress % 2 == 0) {
            // The ring shrinks as the count rises: 0.38 × (1 − progress / 11), so it is 0.104 at
            // the eighth visit. Ring particles appear only on even counts.
            double ring = 0.38 * (1.0 - progress / 11.0);
            for (int point = 0; point < 4; point++) {
                double angle = point * Math.PI * 0.5 + tickCount * 0.38;
                Vec3 start = center.add(Math.cos(angle) * ring, Math.sin(tickCount * 0.3 + point) * 0.05,
                        Math.sin(angle) * ring);
                movingParticle(level, point % 2 == 0 ? violetEdge() : blackCore(), start,
                        center.subtract(start).normalize().scale(0.035));
            }
        }
        level.sendParticles(violetEdge(), center.x, center.y, center.z, 1, 0.035, 0.035, 0.035, 0.002);
    }

    private void emitConsumedItemVfx(ServerLevel level, Vec3 source) {
        level.sendParticles(blackCore(), source.x, source.y + 0.15, source.z, 7, 0.16, 0.16, 0.16, 0.015);
        level.sendParticles(blackAsh(), source.x, source.y + 0.15, source.z, 5, 0.1, 0.1, 0.1, 0.01);
        // A single particle streaks from the eaten item toward the domain, unless the item sits at
        // the center.
        Vec3 inward = position().subtract(source);
        if (inward.lengthSqr() > 0.01) {
            movingParticle(level, violetEdge(), source, inward.normalize().scale(0.12));
        }
    }

    /**
     * Thirty fragments scattered over the body are pulled toward the domain center at 0.09..0.16
     * speed, then a sound plays at the death point.
     */
    private void emitConsumedDeathVfx(ServerLevel level, LivingEntity target, Vec3 source) {
        Vec3 flameCenter = position();
        for (int fragment = 0; fragment < 30; fragment++) {
            Vec3 start = source.add((random.nextDouble() - 0.5) * target.getBbWidth(),
                    (random.nextDouble() - 0.5) * target.getBbHeight() * 0.9,
                    (random.nextDouble() - 0.5) * target.getBbWidth());
            Vec3 pull = flameCenter.subtract(start);
            Vec3 velocity = pull.lengthSqr() < 1.0E-5 ? Vec3.ZERO
                    : pull.normalize().scale(0.09 + random.nextDouble() * 0.07);
            ParticleOptions particle = fragment % 5 == 0 ? blackSpark()
                    : fragment % 2 == 0 ? violetEdge() : blackAsh();
            movingParticle(level, particle, start, velocity);
        }
        level.playSound(null, BlockPos.containing(source), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.PLAYERS, 0.9F, 0.23F);
    }

    private void emitBlockCorrosionVfx(ServerLevel level, BlockPos block, BlockState state, float progress) {
        boolean fluid = !level.getFluidState(block).isEmpty();
        // The chance to emit is 22% for fluids, 16% once progress reaches 0.55, and 5.5% below
        // that. This keeps effects sparse across many visits.
        float chance = fluid ? 0.22F : progress >= 0.55F ? 0.16F : 0.055F;
        if (random.nextFloat() >= chance) {
            return;
        }
        Vec3 center = Vec3.atCenterOf(block);
        // The particle type follows the block's progress: ash below 0.30, core below 0.68, edge
        // above that.
        ParticleOptions stageParticle = progress < 0.30F ? blackAsh()
                : progress < 0.68F ? blackCore() : violetEdge();
        level.sendParticles(stageParticle, center.x, center.y, center.z, 1, 0.31, 0.31, 0.31, 0.004);
        if (progress >= 0.72F || fluid) {
            Vec3 towardDomain = position().subtract(center);
            if (towardDomain.lengthSqr() > 0.01) {
                movingParticle(level, fluid ? violetEdge() : blackCore(),
                        center.add(randomUnitVector().scale(0.38)),
                        towardDomain.normalize().scale(0.035));
            }
        }
    }

    private void emitBlockCollapseVfx(ServerLevel level, BlockPos block, BlockState state, boolean containedFluid) {
        Vec3 center = Vec3.atCenterOf(block);
        level.sendParticles(blackCore(), center.x, center.y, center.z, 2, 0.34, 0.34, 0.34, 0.012);
        // Ash is added for every third destroyed block only, counted over the domain's life.
        if (destroyedBlocks % 3 == 0) {
            level.sendParticles(blackAsh(), center.x, center.y, center.z, 3, 0.35, 0.35, 0.35, 0.012);
        }
        if (containedFluid) {
            ParticleOptions fluidEdge = state.is(Blocks.LAVA) ? blackSpark() : violetEdge();
            level.sendParticles(fluidEdge, center.x, center.y, center.z, 5, 0.42, 0.22, 0.42, 0.015);
            level.sendParticles(blackAsh(), center.x, center.y, center.z, 3, 0.28, 0.18, 0.28, 0.008);
        }
    }

    private ParticleOptions paletteParticle(int seed) {
        // 黑/紫作为本体比例高，高亮火花只做点缀。
        int palette = Math.floorMod(seed, 50);
        if (palette < 14) return blackCore();
        if (palette < 43) return violetEdge();
        if (palette < 48) return blackSpark();
        return blackAsh();
    }

    private static SimpleParticleType blackCore() {
        return ModParticles.BLACK_FLAME_CORE.get();
    }

    private static SimpleParticleType violetEdge() {
        return ModParticles.BLACK_FLAME_EDGE.get();
    }

    private static SimpleParticleType blackAsh() {
        return ModParticles.BLACK_FLAME_ASH.get();
    }

    private static SimpleParticleType blackSpark() {
        return ModParticles.BLACK_FLAME_SPARK.get();
    }

    /**
     * Spreads count points over a sphere. y steps evenly from near 1 to near −1, and the angle
     * advances by a fixed step per index plus the phase. Taking the max with 1 keeps a zero count
     * from dividing by zero.
     */
    private Vec3 sphereDirection(int index, int count, double phase) {
        double y = 1.0 - (2.0 * (index + 0.5) / Math.max(1, count));
        double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double angle = index * 2.399963229728653 + phase;
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    /**
     * A uniform height with a uniform angle gives directions spread evenly over the sphere's
     * surface.
     */
    private Vec3 randomUnitVector() {
        double y = random.nextDouble() * 2.0 - 1.0;
        double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double angle = random.nextDouble() * Mth.TWO_PI;
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    private static void movingParticle(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 velocity) {
        // With a count of 0, sendParticles uses the offset as a direction scaled by the speed
        // argument, so each particle moves with exactly this velocity.
        level.sendParticles(particle, start.x, start.y, start.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
    }

    @Nullable
    private LivingEntity owner() {
        if (ownerUuid == null || !(level() instanceof ServerLevel level)) {
            return null;
        }
        Entity entity = level.getEntity(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    public float visualRadius(float partialTick) {
        // The partial tick is not used. The result is the local radius, floored at the ignition
        // radius.
        return (float) Math.max(START_RADIUS, radius);
    }

    /**
     * Holds what a target looked like before its death sequence, plus its fuel and center, which
     * are computed once at the start. ticks counts processPendingDeaths calls.
     */
    private static final class PendingDeath {
        private final boolean wasInvulnerable;
        private final boolean wasNoGravity;
        private final boolean wasNoAi;
        private final double fuel;
        private final Vec3 center;
        private int ticks;

        private PendingDeath(boolean wasInvulnerable, boolean wasNoGravity, boolean wasNoAi,
                             double fuel, Vec3 center) {
            this.wasInvulnerable = wasInvulnerable;
            this.wasNoGravity = wasNoGravity;
            this.wasNoAi = wasNoAi;
            this.fuel = fuel;
            this.center = center;
        }

        /**
         * Restores the invulnerability, gravity and AI flags saved before the hold. AI is touched
         * only for mobs.
         */
        private void restoreFlags(LivingEntity target) {
            target.setInvulnerable(wasInvulnerable);
            target.setNoGravity(wasNoGravity);
            if (target instanceof Mob mob) {
                mob.setNoAi(wasNoAi);
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUuid = tag.getUUID("Owner");
        }
        radius = Mth.clamp(tag.getDouble("Radius"), START_RADIUS, MAX_RADIUS);
        fuelRadius = Mth.clamp(tag.getDouble("FuelRadius"), 0.0, MAX_RADIUS - BASE_RADIUS);
        destroyedBlocks = Math.max(0, tag.getInt("DestroyedBlocks"));
        scanCursor = Math.max(0L, tag.getLong("ScanCursor"));
        tickCount = Math.max(0, tag.getInt("Age"));
        lastFuelTick = Mth.clamp(tag.getInt("LastFuelTick"), 0, tickCount);
        pendingDeaths.clear();
        ListTag pending = tag.getList("PendingDeaths", Tag.TAG_COMPOUND);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag entry = pending.getCompound(i);
            if (!entry.hasUUID("Target")) continue;
            PendingDeath death = new PendingDeath(entry.getBoolean("WasInvulnerable"),
                    entry.getBoolean("WasNoGravity"), entry.getBoolean("WasNoAi"), entry.getDouble("Fuel"),
                    new Vec3(entry.getDouble("CenterX"), entry.getDouble("CenterY"), entry.getDouble("CenterZ")));
            death.ticks = entry.getInt("Ticks");
            pendingDeaths.put(entry.getUUID("Target"), death);
        }
        // Sets the synced value so clients start from the saved size instead of the ignition
        // radius.
        entityData.set(DATA_RADIUS, (float) radius);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUuid != null) {
            tag.putUUID("Owner", ownerUuid);
        }
        tag.putDouble("Radius", radius);
        tag.putDouble("FuelRadius", fuelRadius);
        tag.putInt("DestroyedBlocks", destroyedBlocks);
        tag.putLong("ScanCursor", scanCursor);
        tag.putInt("Age", tickCount);
        tag.putInt("LastFuelTick", lastFuelTick);
        ListTag pending = new ListTag();
        pendingDeaths.forEach((targetId, death) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Target", targetId);
            entry.putBoolean("WasInvulnerable", death.wasInvulnerable);
            entry.putBoolean("WasNoGravity", death.wasNoGravity);
            entry.putBoolean("WasNoAi", death.wasNoAi);
            entry.putDouble("Fuel", death.fuel);
            entry.putDouble("CenterX", death.center.x);
            entry.putDouble("CenterY", death.center.y);
            entry.putDouble("CenterZ", death.center.z);
            entry.putInt("Ticks", death.ticks);
            pending.add(entry);
        });
        tag.put("PendingDeaths", pending);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
