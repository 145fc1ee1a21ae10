/*
 * Runs a timed lightning trial on one weapon stack whose tier progress is 72 and whose tier is
 * below 7. If the trial succeeds, the stack goes to WeaponRestrictionSystem.evolve. start writes a
 * trial UUID into the stack's custom data and stores a Trial in WeaponTribulationData. On every
 * server tick, find locates the tagged stack in a living player's inventory, on their cursor or as
 * a ground item; then position, chunk tickets and the strike schedule are updated. Strikes hurt
 * the holder while the weapon is in a hand; otherwise they wear its durability and shatter it when
 * it would break. Death, logout and server stop drop the stack as a protected item, and TICKETS
 * holds in-memory chunk tickets keyed by trial id.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.flame.FlameAcquisition;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class WeaponTribulation {
    /**
     * Custom-data key whose compound holds the trial UUID under "id"; a stack carrying it is
     * treated as being in a trial.
     */
    public static final String TAG = "immortal_cultivation_mod.weapon_tribulation";
    /**
     * Upper bound after the tier multiplier: the untiered cap of 2,000 times the largest
     * multiplier 64 (tier 6) gives exactly 128,000.
     */
    static final float MAX_STRIKE_DAMAGE = 128_000.0F;
    private static final DustParticleOptions PALE = new DustParticleOptions(new Vector3f(0.65F, 0.82F, 1.0F), 1.3F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.18F), 1.2F);
    /**
     * Level and anchor of a region ticket, kept so releaseTicket can remove it with the same
     * arguments it was added with.
     */
    private record Ticket(ServerLevel level, BlockPos position) {}
    /**
     * One entry per trial id at most; not persisted, so tickets are rebuilt from trial positions
     * by tick after a restart.
     */
    private static final Map<UUID, Ticket> TICKETS = new HashMap<>();
    private WeaponTribulation() {}

    /**
     * Reads from a copy of the custom data; an empty stack or one without the tag yields null,
     * which callers treat as "no trial".
     */
    public static UUID token(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(TAG);
        return t.hasUUID("id") ? t.getUUID("id") : null;
    }
    public static boolean active(ItemStack stack) { return token(stack) != null; }

    /**
     * Rebuilds the whole custom-data compound and sets it back; passing null removes the tag and
     * leaves other custom data untouched.
     */
    private static void mark(ItemStack stack, UUID id) {
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (id == null) root.remove(TAG);
        else { CompoundTag t = new CompoundTag(); t.putUUID("id", id); root.put(TAG, t); }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Scores a weapon from attack, speed, durability, qi, restrictions, enchantments, other
     * modifiers and forged stats. Example: base attack 10, no stats or modifiers, max damage 250,
     * no qi: attack 10, speed 4.0, so 10*4*4 + 250*0.02 = 165.
     */
    public static double power(ItemStack s) {
        double attack = QiInfusedWeapon.baseAttackDamage(s)
                * (1.0 + WeaponRestrictionSystem.count(s, WeaponRestrictionSystem.RestrictionType.SHARPNESS) / 100.0),
                speedAdd = 0.0, speedBase = 0.0, speedTotal = 1.0, otherModifiers = 0.0;
        int flameDamage = ForgingSystem.forgedStat(s, "flame_sharpness_percent")
                + ForgingSystem.forgedStat(s, "flame_spirit_damage_percent")
                + ForgingSystem.forgedStat(s, "flame_lightning_damage_percent")
                + ForgingSystem.forgedStat(s, "flame_heavenly_quality_percent");
        // The four flame damage stats are summed before multiplying, so they add; fire affinity is
        // a separate factor that compounds with them.
        attack *= 1.0 + flameDamage / 100.0;
        attack *= 1.0 + ForgingSystem.forgedStat(s, "flame_fire_affinity_percent") / 100.0;
        for (ItemAttributeModifiers.Entry e : s.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY).modifiers()) {
            // Only modifiers that apply in the main hand, or in any slot, count.
            if (e.slot() != EquipmentSlotGroup.MAINHAND && e.slot() != EquipmentSlotGroup.ANY) continue;
            AttributeModifier m = e.modifier();
            // Attack speed follows the three attribute operation stages; attack damage modifiers
            // are skipped; any other attribute adds twice its absolute amount.
            if (e.attribute().is(Attributes.ATTACK_SPEED)) switch (m.operation()) {
                case ADD_VALUE -> speedAdd += m.amount();
                case ADD_MULTIPLIED_BASE -> speedBase += m.amount();
                case ADD_MULTIPLIED_TOTAL -> speedTotal *= 1.0 + m.amount();
            } else if (!e.attribute().is(Attributes.ATTACK_DAMAGE)) otherModifiers += Math.abs(m.amount()) * 2.0;
        }
        // Starts from a base of 4 attacks per second; for example, a single ADD_VALUE of -2.4
        // gives 1.6. The clamp keeps the value between 0.1 and 20.
        double aps = Math.clamp((4.0 + speedAdd) * (1.0 + speedBase) * speedTotal, 0.1, 20.0),
                restrictions = 0.0, enchantments = 0.0;
        // SHARPNESS is already in attack and STURDY is excluded; every other restriction adds 0.15
        // per effective count.
        for (WeaponRestrictionSystem.RestrictionType r : WeaponRestrictionSystem.RestrictionType.values())
            if (r != WeaponRestrictionSystem.RestrictionType.SHARPNESS
                    && r != WeaponRestrictionSystem.RestrictionType.STURDY)
                restrictions += WeaponRestrictionSystem.effectiveCount(s, r) * 0.15;
        // Each enchantment level adds 2.
        for (Object2IntMap.Entry<Holder<Enchantment>> e : s.getOrDefault(DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY).entrySet()) enchantments += e.getIntValue() * 2;
        double result = attack * aps * 4.0 + Math.max(0, s.getMaxDamage()) * 0.02
                + Math.max(0.0, QiInfusedWeapon.getQi(s)) / 100.0 + restrictions + enchantments + otherModifiers
                + ForgingSystem.forgedStat(s, "flame_soul_damage") * 2
                + ForgingSystem.forgedStat(s, "flame_qi_burn_chance_percent") * 0.5;
        // NaN or infinite results map to the 1,000,000 ceiling; finite results are clamped to
        // 1..1,000,000.
        return Double.isFinite(result) ? Math.clamp(result, 1.0, 1_000_000.0) : 1_000_000.0;
    }

    /**
     * Example: power 165 gives log1p ≈ 5.11, halved and truncated to 2, so 8 strikes. Power is
     * capped at 1,000,000, where log1p ≈ 13.8, so at most 12 strikes occur in practice.
     */
    public static int strikeCount(double p) { return Math.clamp(6 + (int) (Math.log1p(p) / 2.0), 6, 16); }
    /**
     * In ticks. Example: power 165 gives 200 + 8*35 + (int)(12.85*4) = 200 + 280 + 51 = 531.
     */
    public static int duration(double p) {
        return Math.clamp(200 + strikeCount(p) * 35 + (int) (Math.sqrt(p) * 4.0), 200, 2400);
    }
    /**
     * Example: power 165 gives 4 + 12.85*1.3 ≈ 20.7.
     */
    public static float strikeDamage(double p) {
        return (float) Math.clamp(4.0 + Math.sqrt(p) * 1.3, 4.0, 2_000.0);
    }
    /**
     * Negative power becomes 0 and non-finite power becomes 1,000,000. The tier is clamped to 0..6
     * and doubles damage per tier, so tier 3 multiplies 20.7 by 8 to about 165.6.
     */
    public static float strikeDamage(double power, int originalTier) {
        double safePower = Double.isFinite(power) ? Math.max(0.0, power) : 1_000_000.0;
        int multiplier = 1 << Math.clamp(originalTier, 0, 6);
        return Math.clamp(strikeDamage(safePower) * multiplier, 4.0F, MAX_STRIKE_DAMAGE);
    }

    /**
     * Returns false with nothing changed unless the stack is a single damageable weapon at
     * progress 72 below tier 7, not already tagged. There must also be fewer than 64 trials, none
     * of them owned by this player.
     */
    public static boolean start(ServerPlayer player, ItemStack stack) {
        if (!WeaponRestrictionSystem.isWeapon(stack) || !stack.isDamageableItem() || stack.getCount() != 1
                || WeaponRestrictionSystem.tierProgress(stack) != 72
                || WeaponRestrictionSystem.tier(stack) >= 7 || active(stack))
            return false;
        WeaponTribulationData data = WeaponTribulationData.get(player.server);
        if (data.trials.size() >= 64 || data.trials.values().stream()
                .anyMatch(t -> t.owner.equals(player.getUUID()))) return false;
        WeaponTribulationData.Trial trial = new WeaponTribulationData.Trial(UUID.randomUUID(), player.getUUID(),
                player.serverLevel().dimension().location(), player.position());
        trial.originalTier = WeaponRestrictionSystem.tier(stack);
        trial.power = power(stack);
        trial.strikes = strikeCount(trial.power);
        trial.duration = duration(trial.power);
        trial.damage = strikeDamage(trial.power, trial.originalTier);
        // Tier, power and the derived numbers are fixed here for the whole trial; the stack is
        // tagged before the trial is stored.
        DaoGuidanceObservations.record(player, "weapon_trial_started");
        mark(stack, trial.id);
        data.trials.put(trial.id, trial);
        data.setDirty();
        // Stacks are compared by identity. A stack in neither hand is removed from the inventory
        // and dropped 0.8 above the player, so its strikes wear the weapon instead of hurting the
        // player.
        if (player.getMainHandItem() != stack && player.getOffhandItem() != stack) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++)
                if (player.getInventory().getItem(i) == stack) player.getInventory().setItem(i, ItemStack.EMPTY);
            spawn(player.serverLevel(), trial, stack, player.position().add(0, .8, 0));
        }
        // The second argument is the duration in seconds (ticks / 20).
        player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.weapon_trial.begin",
                trial.strikes, trial.duration / 20));
        overlay(player, 0, trial.duration, .65F);
        return true;
    }

    /**
     * Drops the stack as an item only the owner can pick up, with unlimited lifetime and
     * invulnerable. It records the entity id and position on the trial so the chunk can be
     * ticketed.
     */
    private static ItemEntity spawn(ServerLevel level, WeaponTribulationData.Trial trial, ItemStack stack, Vec3 p) {
        ItemEntity e = new ItemEntity(level, p.x, p.y, p.z, stack);
        e.setDefaultPickUpDelay();
        e.setTarget(trial.owner);
        e.setUnlimitedLifetime();
        e.setInvulnerable(true);
        level.addFreshEntity(e);
        trial.entity = e.getUUID();
        updatePosition(trial, level, p);
        return e;
    }
    private static void updatePosition(WeaponTribulationData.Trial trial, ServerLevel level, Vec3 position) {
        trial.dimension = level.dimension().location();
        trial.position = position;
    }
    /**
     * Keeps one PORTAL region ticket of radius 2 at the trial's chunk while needed. The old ticket
     * is released when no longer needed, or when the level or chunk changed. Otherwise it is
     * re-added at its stored anchor on every call. The first add also loads the chunk at once. An
     * unknown dimension gets no ticket.
     */
    private static void ticket(WeaponTribulationData.Trial trial, MinecraftServer server, boolean needed) {
        Ticket old = TICKETS.get(trial.id);
        BlockPos pos = BlockPos.containing(trial.position);
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, trial.dimension));
        if (old != null && (!needed || old.level != level
                || !new ChunkPos(old.position).equals(new ChunkPos(pos)))) releaseTicket(trial.id);
        if (needed && level != null) {
            Ticket existing = TICKETS.get(trial.id);
            BlockPos anchor = existing != null ? existing.position : pos;
            level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(anchor), 2, anchor);
            if (existing == null) {
                level.getChunk(anchor);
                TICKETS.put(trial.id, new Ticket(level, anchor));
            }
        }
    }
    /**
     * No-op when no ticket is held for this id.
     */
    private static void releaseTicket(UUID id) {
        Ticket ticket = TICKETS.remove(id);
        if (ticket != null) ticket.level.getChunkSource()
                .removeRegionTicket(TicketType.PORTAL, new ChunkPos(ticket.position), 2, ticket.position);
    }

    /**
     * carrier is set only for a living player and item only for a ground entity; held is true only
     * when the stack is in a main or off hand.
     */
    private record Target(ItemStack stack, ServerPlayer carrier, ItemEntity item, boolean held) {}

    /**
     * Searches each online player's inventory, then their cursor stack, then every item entity in
     * every level, and returns the first stack tagged with this trial. A living holder clears the
     * entity id and groundOnly. A dead player's stack is moved to the ground, so the result then
     * has an item. Returns null when the stack is nowhere.
     */
    private static Target find(MinecraftServer server, WeaponTribulationData.Trial trial) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!trial.id.equals(token(stack))) continue;
                if (player.isAlive()) {
                    trial.entity = null;
                    trial.groundOnly = false;
                    return new Target(stack, player, null,
                        player.getMainHandItem() == stack || player.getOffhandItem() == stack);
                }
                player.getInventory().setItem(i, ItemStack.EMPTY);
                return new Target(stack, null,
                        spawn(player.serverLevel(), trial, stack, player.position().add(0, .5, 0)), false);
            }
            ItemStack carried = player.containerMenu.getCarried();
            if (trial.id.equals(token(carried))) {
                if (player.isAlive()) {
                    trial.entity = null;
                    trial.groundOnly = false;
                    return new Target(carried, player, null, false);
                }
                player.containerMenu.setCarried(ItemStack.EMPTY);
                return new Target(carried, null,
                    spawn(player.serverLevel(), trial, carried, player.position().add(0, .5, 0)), false);
            }
        }
        // A full entity scan of all levels; this is also how a ground item is found again after a
        // restart.
        for (ServerLevel level : server.getAllLevels()) for (Entity e : level.getAllEntities())
            if (e instanceof ItemEntity item && item.isAlive() && trial.id.equals(token(item.getItem()))) {
                trial.entity = item.getUUID();
                return new Target(item.getItem(), null, item, false);
            }
        return null;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) { tick(event.getServer()); }

    /**
     * Iterates over a copy because finish removes trials from the map during the loop.
     */
    public static void tick(MinecraftServer server) {
        WeaponTribulationData data = WeaponTribulationData.get(server);
        // The orphan sweep runs once every 20 ticks rather than every tick.
        if (server.getTickCount() % 20 == 0) cleanOrphans(server, data);
        for (WeaponTribulationData.Trial trial : new ArrayList<>(data.trials.values())) {
            // Uses last tick's position and ground flag so a ground item's chunk is kept loaded
            // before find scans entities.
            ticket(trial, server, trial.entity != null);
            Target target = find(server, trial);
            if (target == null) {
                // After 200 consecutive ticks without finding the stack, the trial fails with no
                // target to untag.
                if (++trial.missingTicks >= 200) finish(server, trial, null, false);
                continue;
            }
            trial.missingTicks = 0;
            ServerLevel level = target.carrier != null ? target.carrier.serverLevel() : (ServerLevel) target.item.level();
            Vec3 p = target.carrier != null ? target.carrier.position() : target.item.position();
            updatePosition(trial, level, p);
            // Second call moves or drops the ticket to match the position just found.
            ticket(trial, server, target.item != null);
            if (target.item != null) {
                target.item.setUnlimitedLifetime();
                target.item.setInvulnerable(true);
            }
            // Any tier or progress change during the trial ends it as a failure.
            if (WeaponRestrictionSystem.tier(target.stack) != trial.originalTier
                    || WeaponRestrictionSystem.tierProgress(target.stack) != 72) {
                finish(server, trial, target, false);
                continue;
            }
            trial.age++;
            if (trial.age % 5 == 0) clouds(level, p, trial);
            // Strikes are spread evenly from tick 60 to duration - 40. Example: duration 531 and 8
            // strikes give a gap of 431/8, so the first strike falls at 60 + 53 = 113 and the
            // eighth at 60 + 431 = 491.
            int due = 60 + (trial.hits + 1) * (trial.duration - 100) / trial.strikes;
            if (trial.hits < trial.strikes && trial.age >= due) {
                trial.hits++;
                lightning(level, p, trial);
                // A held weapon shields itself; the carrier takes the strike, reduced by the
                // weapon's tribulation resistance.
                if (target.held) {
                    overlay(target.carrier, 1, 7, 0.5F);
                    target.carrier.hurt(level.damageSources().lightningBolt(),
                            trial.damage * flameResistanceMultiplier(target.stack));
                    // If the carrier died, this trial is skipped for the rest of this tick; it
                    // stays stored and continues next tick.
                    if (!target.carrier.isAlive()) { data.setDirty(); continue; }
                } else if (!damageWeapon(target.stack)) {
                    shatter(level, p, target.stack);
                    if (target.item != null) target.item.discard();
                    finish(server, trial, null, false);
                    continue;
                } else if (target.item != null) target.item.setItem(target.stack.copy());
            }
            // Success needs both the full duration and every scheduled strike.
            if (trial.age >= trial.duration && trial.hits >= trial.strikes) finish(server, trial, target, true);
        }
        // Age and hit counts change every tick, so stored data is marked dirty whenever any trial
        // exists.
        if (!data.trials.isEmpty()) data.setDirty();
    }

    /**
     * Removes tags that point to trials no longer in the data, from inventories, cursors and
     * ground items. Tagged ground items go back to normal damage and an extended rather than
     * unlimited lifetime.
     */
    private static void cleanOrphans(MinecraftServer server, WeaponTribulationData data) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                UUID id = token(stack);
                if (id != null && !data.trials.containsKey(id)) mark(stack, null);
            }
            ItemStack carried = player.containerMenu.getCarried();
            UUID id = token(carried);
            if (id != null && !data.trials.containsKey(id)) mark(carried, null);
        }
        for (ServerLevel level : server.getAllLevels()) for (Entity e : level.getAllEntities())
            if (e instanceof ItemEntity item) {
                UUID id = token(item.getItem());
                if (id != null && !data.trials.containsKey(id)) {
                    mark(item.getItem(), null);
                    item.setItem(item.getItem().copy());
                    item.setInvulnerable(false);
                    item.setExtendedLifetime();
                }
            }
    }

    /**
     * Each hit costs ceil(max * (100 - resistance) / 1000) durability, at least 1. Example: max
     * 250 at 0% costs 25; at 50% it costs (12,500 + 999) / 1000 = 13. The stack is unchanged when
     * the hit would reach max. Long arithmetic avoids int overflow.
     */
    public static boolean damageWeapon(ItemStack stack) {
        int max = stack.getMaxDamage(), used = stack.getDamageValue();
        int resistance = flameResistancePercent(stack);
        long loss = Math.max(1L, ((long) max * (100 - resistance) + 999L) / 1000L),
                next = used + loss;
        if (next >= max) return false;
        stack.setDamageValue((int) next);
        return true;
    }

    public static float flameResistanceMultiplier(ItemStack stack) {
        int resistance = flameResistancePercent(stack);
        // Example: 50% resistance gives 0.5; zero returns exactly 1.0.
        return resistance == 0 ? 1.0F : 1.0F - resistance / 100.0F;
    }

    private static int flameResistancePercent(ItemStack stack) {
        // The forged resistance stat is clamped to 0..50 percent.
        return Math.clamp(ForgingSystem.forgedStat(stack, "tribulation_resistance_percent"), 0, 50);
    }

    /**
     * Untags the stack and drops its shards at p, falling back to one plain weapon shard when the
     * split yields none. Count 0 empties the original stack wherever it is held.
     */
    private static void shatter(ServerLevel level, Vec3 p, ItemStack stack) {
        mark(stack, null);
        List<ItemStack> shards = WeaponShardSystem.split(stack, level.registryAccess());
        if (shards.isEmpty()) shards = List.of(new ItemStack(ModItems.WEAPON_SHARD.get()));
        for (ItemStack shard : shards) {
            ItemEntity entity = new ItemEntity(level, p.x, p.y, p.z, shard);
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);
        }
        stack.setCount(0);
        level.playSound(null, BlockPos.containing(p), SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1.4F, .65F);
    }

    /**
     * With a target, untags the stack, evolves it on success and returns a ground item to normal
     * lifetime and damage. Rewards need a real evolution, an owner who is online, alive and never
     * died during the trial. The flame reward also needs the owner to be in the trial's dimension.
     * The trial is always removed and its ticket released.
     */
    private static void finish(MinecraftServer server, WeaponTribulationData.Trial trial, Target target, boolean success) {
        boolean advanced = false;
        if (target != null) {
            mark(target.stack, null);
            if (success) advanced = WeaponRestrictionSystem.evolve(target.stack);
            if (target.item != null) {
                target.item.setItem(target.stack.copy());
                target.item.setInvulnerable(false);
                target.item.setExtendedLifetime();
            }
            // trial.position was refreshed this tick, so the effects play where the weapon is.
            if (advanced) successEffects(target.carrier != null
                    ? target.carrier.serverLevel() : (ServerLevel) target.item.level(), trial.position);
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(trial.owner);
        if (owner != null) {
            if (advanced && !trial.ownerDied && owner.isAlive())
                DaoGuidanceObservations.record(owner, "weapon_trial_survived");
            if (advanced && !trial.ownerDied && owner.isAlive()
                    && owner.serverLevel().dimension().location().equals(trial.dimension))
                FlameAcquisition.onPowerfulTribulationSurvived(owner, trial.position, trial.id,
                        trial.originalTier, trial.power);
            overlay(owner, 5, 0, 0);
            owner.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.weapon_trial."
                    + (advanced ? "success" : "failure")));
        }
        WeaponTribulationData data = WeaponTribulationData.get(server);
        data.trials.remove(trial.id);
        data.setDirty();
        releaseTicket(trial.id);
    }

    /**
     * Unknown ids are ignored; find may move a dead player's stack to the ground before failing
     * the trial.
     */
    static void abort(MinecraftServer server, UUID id) {
        WeaponTribulationData.Trial trial = WeaponTribulationData.get(server).trials.get(id);
        if (trial != null) finish(server, trial, find(server, trial), false);
    }

    /**
     * On death, marks every trial this player owns as ownerDied, which later blocks rewards. Then
     * drops each inventory or cursor stack whose tag matches a stored trial; untagged stacks look
     * up null and are left alone.
     */
    public static void forceDrop(ServerPlayer player, boolean death) {
        WeaponTribulationData data = WeaponTribulationData.get(player.server);
        if (death) for (WeaponTribulationData.Trial active : data.trials.values())
            if (active.owner.equals(player.getUUID())) active.ownerDied = true;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            var trial = data.trials.get(token(stack));
            if (trial != null) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
                forceDrop(player, stack, trial, death);
            }
        }
        ItemStack carried = player.containerMenu.getCarried();
        var carriedTrial = data.trials.get(token(carried));
        if (carriedTrial != null) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            forceDrop(player, carried, carriedTrial, death);
        }
        data.setDirty();
    }

    private static void forceDrop(ServerPlayer player, ItemStack stack,
            WeaponTribulationData.Trial trial, boolean death) {
        // A death with hits already landed takes one hit back, so one more strike is scheduled on
        // the dropped weapon.
        trial.groundOnly = true;
        if (death && trial.hits > 0) trial.hits--;
        spawn(player.serverLevel(), trial, stack, player.position().add(0, .5, 0));
        overlay(player, 5, 0, 0);
    }

    /**
     * Runs after other handlers, so a death they cancel drops nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) forceDrop(player, true);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forceDrop(player, false);
    }
    /**
     * For a trial weapon in either hand, moves the trial to the new dimension and resends the
     * overlay with the remaining ticks (at least 1).
     */
    @SubscribeEvent public static void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        WeaponTribulationData data = WeaponTribulationData.get(player.server);
        for (WeaponTribulationData.Trial trial : data.trials.values())
            if (trial.id.equals(token(player.getMainHandItem())) || trial.id.equals(token(player.getOffhandItem()))) {
                updatePosition(trial, player.serverLevel(), player.position());
                overlay(player, 0, Math.max(1, trial.duration - trial.age), .65F);
                data.setDirty();
            }
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        // Drops trial stacks on the ground for every online player, so the stacks are stored as
        // protected items rather than carried.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) forceDrop(player, false);
    }
    /**
     * Held tickets refer to levels of the stopped server, so the map is emptied instead of
     * releasing each one.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { TICKETS.clear(); }

    /**
     * Event codes used here are 0 at start and on dimension change, 1 on a held strike and 5 when
     * a trial ends or the weapon is dropped.
     */
    private static void overlay(ServerPlayer player, int event, int duration, float strength) {
        PacketDistributor.sendToPlayer(player,
                new ModPayloads.ClientboundJindanTribulationPayload(event, duration, strength));
    }
    /**
     * Cloud radius is 2 + min(6, log1p(power)); for example, power 165 gives about 7.1. Eight pale
     * dust points circle 7 blocks above p and rotate as age grows.
     */
    private static void clouds(ServerLevel level, Vec3 p, WeaponTribulationData.Trial trial) {
        double radius = 2.0 + Math.min(6.0, Math.log1p(trial.power));
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 7.0, p.z, 8, radius, .5, radius, .005);
        for (int i = 0; i < 8; i++) {
            double a = trial.age * 0.025 + i * Math.PI / 4.0;
            level.sendParticles(PALE, p.x + Math.cos(a) * radius, p.y + 7.0 + Math.sin(a * 3.0) * .4,
                    p.z + Math.sin(a) * radius, 1, .05, .1, .05, 0);
        }
    }
    /**
     * The bolt is visual only, so it does no damage itself; strike damage is applied separately in
     * tick.
     */
    private static void lightning(ServerLevel level, Vec3 p, WeaponTribulationData.Trial trial) {
        FlameAcquisition.onWeaponLightning(level, p);
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) { bolt.moveTo(p); bolt.setVisualOnly(true); level.addFreshEntity(bolt); }
        level.playSound(null, BlockPos.containing(p), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 2.0F, .7F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y + .6, p.z, 40, .8, 1.5, .8, .15);
        level.sendParticles(ParticleTypes.FLASH, p.x, p.y + .6, p.z, 1, 0, 0, 0, 0);
    }
    private static void successEffects(ServerLevel level, Vec3 p) {
        level.sendParticles(GOLD, p.x, p.y + .5, p.z, 100, 1.5, 1.3, 1.5, .08);
        level.sendParticles(ParticleTypes.END_ROD, p.x, p.y + .5, p.z, 55, 1.0, 1.5, 1.0, .05);
        level.playSound(null, BlockPos.containing(p), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.5F, .8F);
    }
}
